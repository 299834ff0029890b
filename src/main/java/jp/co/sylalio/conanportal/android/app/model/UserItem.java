/*
 * Represents the device and user record exchanged as JSON: device and app identifiers and
 * versions, a push token, birth day, gender and a list of purchases. The JSON constructor reads
 * every scalar with optString or optInt, so missing keys become empty strings or 0. It then builds
 * a Purchase for each entry in the purchases array, and toJsonObject writes the same keys back,
 * nesting each purchase's own JSON object. Purchase is a non-static inner class, so each instance
 * belongs to an enclosing UserItem and uses its key constants.
 */
package jp.co.sylalio.conanportal.android.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserItem {
    static final String JSON_KEY_UUID = "uuid";
    static final String JSON_KEY_OS_ID = "os_id";
    static final String JSON_KEY_OS_VERSION = "os_version";
    static final String JSON_KEY_DEVICE = "device";
    static final String JSON_KEY_APP_VERSION = "app_version";
    static final String JSON_KEY_PUSH_TOKEN = "push_token";
    static final String JSON_KEY_BIRTH_DAY = "birth_day";
    static final String JSON_KEY_GENDER = "gender";
    static final String JSON_KEY_PURCHASES = "purchases";

    static final String JSON_KEY_PRODUCT_ID = "product_id";
    static final String JSON_KEY_CONTENT_GENRE_ID = "content_genre_id";
    static final String JSON_KEY_CONTENT_ID = "content_id";
    static final String JSON_KEY_CONTENT_TITLE = "content_title";

    public String uuid;
    public int os_id;
    public String os_version;
    public String device;
    public String app_version;
    public String push_token;
    public String birth_day;
    public int gender;
    public List<Purchase> purchases;

    public UserItem(String uuid, int os_id, String os_version
            , String device, String app_version, String push_token, int gender, String birth_day
            , List<Purchase> purchases) {
        this.uuid = uuid;
        this.os_id = os_id;
        this.os_version = os_version;
        this.device = device;
        this.app_version = app_version;
        this.push_token = push_token;
        this.gender = gender;
        this.birth_day = birth_day;
        this.purchases = purchases;
    }

    public UserItem(JSONObject json) throws JSONException {
        // optString returns an empty string for a missing key and optInt returns 0, so a sparse
        // object still yields a UserItem without throwing at this point.
        this.uuid = json.optString(JSON_KEY_UUID);
        this.os_id = json.optInt(JSON_KEY_OS_ID);
        this.os_version = json.optString(JSON_KEY_OS_VERSION);
        this.device = json.optString(JSON_KEY_DEVICE);
        this.app_version = json.optString(JSON_KEY_APP_VERSION);
        this.push_token = json.optString(JSON_KEY_PUSH_TOKEN);
        this.gender = json.optInt(JSON_KEY_GENDER, 0);
        this.birth_day = json.optString(JSON_KEY_BIRTH_DAY);
        // A fresh list is always created here, so after parsing, purchases is non-null even when
        // the array is empty.
        this.purchases = new ArrayList<UserItem.Purchase>();

        JSONArray jsonPurchases = json.optJSONArray(JSON_KEY_PURCHASES);
        for(int i = 0; i < jsonPurchases.length(); i++) {
           // getJSONObject throws JSONException when an entry of the purchases array is not an
           // object.
           JSONObject jsonObject = jsonPurchases.getJSONObject(i);
           this.purchases.add(new Purchase(jsonObject));
        }
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public JSONObject toJsonObject() throws JSONException {
        // org.json drops a key when put is given a null value, so any null string field is left
        // out of the output instead of being written as null.
        JSONObject jsObj = new JSONObject();
        jsObj.put(JSON_KEY_UUID, this.uuid);
        jsObj.put(JSON_KEY_OS_ID, this.os_id);
        jsObj.put(JSON_KEY_OS_VERSION, this.os_version);
        jsObj.put(JSON_KEY_DEVICE, this.device);
        jsObj.put(JSON_KEY_APP_VERSION, this.app_version);
        jsObj.put(JSON_KEY_PUSH_TOKEN, this.push_token);
        jsObj.put(JSON_KEY_GENDER, this.gender);
        jsObj.put(JSON_KEY_BIRTH_DAY, this.birth_day);

        JSONArray jsonPurchases = new JSONArray();
        // Each purchase is nested as its own object, so the output matches the shape the JSON
        // constructor reads; an empty list writes an empty array.
        for(Purchase purchase : this.purchases) {
            jsonPurchases.put(purchase.toJsonObject());
        }
        jsObj.put(JSON_KEY_PURCHASES, jsonPurchases);

        return jsObj;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserItem)) {
            return false;
        }

        UserItem userItem = (UserItem) o;

        if (!uuid.equals(userItem.uuid))                        return false;
        if (os_id != userItem.os_id)                            return false;
        if (!os_version.equals(userItem.os_version))            return false;
        if (gender != userItem.gender)                          return false;
        if (!device.equals(userItem.device))                    return false;
        if (!app_version.equals(userItem.app_version))          return false;
        if (!push_token.equals(userItem.push_token))            return false;
        if (gender != userItem.gender)                          return false;
        // birth_day is compared null-aware: two nulls are equal.
        if (birth_day != null ? !birth_day.equals(userItem.birth_day) : userItem.birth_day != null) return false;
        // List.equals compares purchases in order through Purchase.equals, so the same purchases
        // in another order make the users unequal.
        return purchases.equals(userItem.purchases);

    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, with multiplier 31; purchases contributes
        // through List.hashCode, which depends on element order.
        int result = uuid.hashCode();
        result = 31 * result + os_id;
        result = 31 * result + os_version.hashCode();
        result = 31 * result + device.hashCode();
        result = 31 * result + app_version.hashCode();
        result = 31 * result + push_token.hashCode();
        result = 31 * result + gender;
        result = 31 * result + birth_day.hashCode();
        result = 31 * result + purchases.hashCode();
        return result;
    }

    /**
     * One purchased product, identified by product id, content genre id and content id, with a
     * title for display.
     */
    public class Purchase {
        public String product_id;
        public int content_genre_id;
        public int content_id;

        public String content_title;

        public Purchase(String product_id, int content_genre_id, int content_id, String content_title) {
            this.product_id = product_id;
            this.content_genre_id = content_genre_id;
            this.content_id = content_id;
            this.content_title = content_title;
        }

        public Purchase(JSONObject json) throws JSONException {
            // Missing keys become an empty string or 0, as in the outer JSON constructor.
            this.product_id = json.optString(JSON_KEY_PRODUCT_ID);
            this.content_genre_id = json.optInt(JSON_KEY_CONTENT_GENRE_ID);
            this.content_id = json.optInt(JSON_KEY_CONTENT_ID);
            this.content_title = json.optString(JSON_KEY_CONTENT_TITLE);
        }


        public String toJsonString() throws JSONException {
            return toJsonObject().toString();
        }

        /**
         * Writes the four keys the JSON constructor reads; a null product_id or content_title is
         * left out.
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject jsObj = new JSONObject();
            jsObj.put(JSON_KEY_PRODUCT_ID, this.product_id);
            jsObj.put(JSON_KEY_CONTENT_GENRE_ID, this.content_genre_id);
            jsObj.put(JSON_KEY_CONTENT_ID, this.content_id);
            jsObj.put(JSON_KEY_CONTENT_TITLE, this.content_title);

            return jsObj;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Purchase)) {
                return false;
            }

            Purchase purchase = (Purchase) o;

            // Two purchases are equal only when all four fields match.
            if (!product_id.equals(purchase.product_id))             return false;
            if (content_genre_id != purchase.content_genre_id)      return false;
            if (content_id != purchase.content_id)                  return false;
            return content_title.equals(purchase.content_title);

        }

        @Override
        public int hashCode() {
            // Hashes the same four fields equals compares, so equal purchases give equal hashes.
            int result = product_id.hashCode();
            result = 31 * result + content_genre_id;
            result = 31 * result + content_id;
            result = 31 * result + content_title.hashCode();
            return result;
        }
    }
}
