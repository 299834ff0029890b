/*
 * Holds a purchasable challenge entry that round-trips through JSON. The JSON constructor needs
 * all five keys, and toJsonString writes the same five back, with the purchase flag as 1 or 0.
 * equals and hashCode compare every field.
 */
package jp.co.sylalio.conanportal.android.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeItem {

    static final String JSON_KEY_ID = "id";
    static final String JSON_KEY_TITLE = "title";
    static final String JSON_KEY_DETAIL = "detail";
    static final String JSON_KEY_PURCHASE_FLAG = "is_purchase";
    static final String JSON_KEY_SKU = "product_id";

    public int id;
    public String title_name;
    public String detail;
    public String sku = null;
    /**
     * Set only by the JSON constructor; the four-argument constructor leaves it false.
     */
    public boolean isPurchased = false;

    public ChallengeItem() {
    }

    public ChallengeItem(int id, String title_name, String detail, String sku) {
        this.id = id;
        this.title_name = title_name;
        this.detail = detail;
        this.sku = sku;
    }

    /**
     * Every key is mandatory: a missing key throws JSONException instead of leaving a default. Any
     * non-zero is_purchase value counts as purchased.
     */
    public ChallengeItem(JSONObject json) throws JSONException {
        this.id = json.getInt(JSON_KEY_ID);
        this.title_name = json.getString(JSON_KEY_TITLE);
        this.detail = json.getString(JSON_KEY_DETAIL);
        this.sku = json.getString(JSON_KEY_SKU);
        this.isPurchased = json.getInt(JSON_KEY_PURCHASE_FLAG) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChallengeItem)) {
            return false;
        }

        ChallengeItem that = (ChallengeItem) o;

        if (id != that.id) {
            return false;
        }
        if (isPurchased != that.isPurchased) {
            return false;
        }
        // Requires title_name, detail and sku to be non-null on this object, and hashCode needs
        // the same three.
        if (!title_name.equals(that.title_name)){
            return false;
        }
        if (!detail.equals(that.detail)) {
            return false;
        }
        return sku.equals(that.sku);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + title_name.hashCode();
        result = 31 * result + detail.hashCode();
        result = 31 * result + sku.hashCode();
        result = 31 * result + (isPurchased ? 1 : 0);
        return result;
    }

    public String toJsonString() throws JSONException{

        JSONObject json = new JSONObject();
        json.put(JSON_KEY_ID, id);
        json.put(JSON_KEY_TITLE, title_name);
        json.put(JSON_KEY_DETAIL, detail);
        json.put(JSON_KEY_SKU, sku);
        // Writes the flag as an int so the JSON constructor's getInt can read it back.
        json.put(JSON_KEY_PURCHASE_FLAG, isPurchased ? 1 : 0);

        return json.toString();
    }

    @Override
    public String toString() {
        return "ChallengeItem{" +
                "id=" + id +
                ", title_name='" + title_name + '\'' +
                ", detail='" + detail + '\'' +
                ", sku='" + sku + '\'' +
                ", isPurchased=" + isPurchased +
                '}';
    }
}
