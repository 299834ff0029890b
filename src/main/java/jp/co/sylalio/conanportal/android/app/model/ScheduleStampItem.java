/*
 * Holds a product id and purchase flag that are read from and written to JSON. The id is fixed at
 * 1; toJsonString writes it out, but the JSON constructor never reads it.
 */
package jp.co.sylalio.conanportal.android.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleStampItem {
    static final String JSON_KEY_ID = "id";
    static final String JSON_KEY_PRODUCT_ID = "product_id";
    static final String JSON_KEY_PURCHASE_FLAG = "is_purchase";

    /**
     * Final constant, so every instance reports id 1 whatever id the JSON held.
     */
    public final int id = 1;
    public String productId = null;
    public boolean isPurchased = false;

    public ScheduleStampItem() {
    }

    public ScheduleStampItem(String productId) {
        this.productId = productId;
    }

    /**
     * Both keys are required: getString and getInt throw JSONException when one is missing, and
     * any nonzero flag means purchased.
     */
    public ScheduleStampItem(JSONObject json) throws JSONException {
        productId = json.getString(JSON_KEY_PRODUCT_ID);
        isPurchased = json.getInt(JSON_KEY_PURCHASE_FLAG) != 0;
    }

    @Override
    public int hashCode() {
        // productId must be non-null here and in equals; the constant id is left out.
        int result = (31 + productId.hashCode());
        result = 31 * result + (isPurchased ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScheduleStampItem)) return false;
        ScheduleStampItem that = ((ScheduleStampItem) o);

        if (isPurchased != that.isPurchased) return false;
        return productId.equals(that.productId);

    }

    /**
     * The flag goes out as 1 or 0, the form the JSON constructor reads back.
     */
    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_ID, id);
        json.put(JSON_KEY_PRODUCT_ID, productId);
        json.put(JSON_KEY_PURCHASE_FLAG, isPurchased ? 1 : 0);
        return json.toString();
    }

    @Override
    public String toString() {
        return "ScheduleStampItem{" +
                "id=" + id +
                ", productId='" + productId + '\'' +
                ", isPurchased=" + isPurchased +
                '}';
    }
}
