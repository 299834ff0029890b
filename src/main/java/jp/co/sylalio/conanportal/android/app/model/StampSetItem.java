/*
 * Holds one purchasable stamp set read from a JSON object, including its child stamps, and can
 * write it back with toJsonString using the same keys. The JSON constructor first lets ThumbItem
 * read id and thumbnail_url, then reads title, detail and is_purchase, which must be present.
 * Optional keys are copied only when present, so absent ones keep the field defaults. Each entry
 * in inner_contents becomes a StampItem that is given this set's id. equals and hashCode combine
 * the inherited ThumbItem comparison with every field declared here.
 */
package jp.co.sylalio.conanportal.android.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampSetItem extends ThumbItem {
    static final String JSON_KEY_TITLE = "title";
    static final String JSON_KEY_DETAIL = "detail";
    static final String JSON_KEY_SKU = "product_id";
    static final String JSON_KEY_NEW_FLAG = "new_flag";
    static final String JSON_KEY_TOKUTEN_FLAG = "privilege_flag";
    static final String JSON_KEY_FREE_FLAG = "free_flag";
    static final String JSON_KEY_PURCHASE_FLAG = "is_purchase";
    static final String JSON_KEY_CONTENTS = "inner_contents";
    static final String JSON_KEY_ORDER = "disp_order";

    public String title_name;
    public String detail;
    public String sku = null;
    public boolean isPurchased = false;
    public boolean isFree = false;
    public List<StampItem> contents = null;
    public boolean isPrivilege = false;
    public boolean isNew = false;
    public int order = 0;
    public StampSetItem() {}

    public StampSetItem(int id, String name, String detail, String sku, String thumbnailUrl) {
        super(id, thumbnailUrl);

        this.title_name = name;
        this.detail = detail;
        this.sku = sku;
        // A set built without a product id counts as free; the JSON constructor does not apply
        // this rule and takes isFree only from free_flag.
        if(sku == null) isFree = true;
    }

    public StampSetItem(JSONObject json) throws JSONException {
        super(json);
        // getString throws JSONException when title or detail is missing, so those two keys,
        // unlike product_id, are mandatory.
        this.title_name = json.getString(JSON_KEY_TITLE);
        this.detail = json.getString(JSON_KEY_DETAIL);
        if(json.has(JSON_KEY_SKU) == true) {
            this.sku = json.getString(JSON_KEY_SKU);
        }
        // is_purchase is mandatory and any nonzero number counts as purchased, e.g. 2 gives true
        // and 0 gives false.
        this.isPurchased = json.getInt(JSON_KEY_PURCHASE_FLAG) != 0;
        if(json.has(JSON_KEY_CONTENTS) == true)  {
            JSONArray jsonContents = json.getJSONArray(JSON_KEY_CONTENTS);
            int contentsNum = jsonContents.length();

            // The list is presized to the array length; when inner_contents is absent, contents
            // stays null rather than becoming an empty list.
            this.contents = new ArrayList<StampItem>(contentsNum);
            for(int i = 0; i < contentsNum; i++) {
                JSONObject jsonItem = jsonContents.getJSONObject(i);
                // id here is the inherited field that super(json) has already filled, so every
                // child receives the id of this set.
                StampItem item = new StampItem(jsonItem, id); // 親のIDをもたせる
                this.contents.add(item);
            }
        }
        if(json.has(JSON_KEY_FREE_FLAG) == true) {
            this.isFree = json.getInt(JSON_KEY_FREE_FLAG) != 0;
        }
        if(json.has(JSON_KEY_TOKUTEN_FLAG) == true) {
            this.isPrivilege = json.getInt(JSON_KEY_TOKUTEN_FLAG) != 0;
        }
        if(json.has(JSON_KEY_NEW_FLAG) == true) {
            this.isNew = json.getInt(JSON_KEY_NEW_FLAG) != 0;
        }
        if(json.has(JSON_KEY_ORDER) == true) {
            this.order = json.getInt(JSON_KEY_ORDER);
        }
    }

    public void addContents(StampItem item) {
        // The list is created on first use, so adding works after the no-argument constructor or
        // after JSON without inner_contents.
        if(contents == null)    contents = new ArrayList<StampItem>();
        contents.add(item);
    }
    public List<StampItem> getContents() {
        return contents;
    }
    public void setContents(List<StampItem> contents) {
        // Stores the given list reference itself, so later changes made through either reference
        // are seen by both.
        this.contents = contents;
    }

    /**
     * Produces the shape the JSON constructor reads. Booleans are written as 1 or 0 to match its
     * nonzero test. product_id and inner_contents are written only when non-null, so a null sku or
     * null contents reads back as null. free_flag, privilege_flag, new_flag and disp_order are
     * always written.
     */
    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put(JSON_KEY_TITLE, this.title_name);
        json.put(JSON_KEY_DETAIL, this.detail);
        if(this.sku != null)    json.put(JSON_KEY_SKU, this.sku);

        json.put(JSON_KEY_PURCHASE_FLAG, isPurchased ? 1 : 0);
        json.put(JSON_KEY_THUMBNAIL, this.thumbnailUrl);

        if(this.contents != null) {
            JSONArray jsonArray = new JSONArray();

            for (StampItem item : contents) {
                JSONObject jsonItem = item.getJsonObject();
                jsonArray.put(jsonItem);
            }

            json.put(JSON_KEY_CONTENTS, jsonArray);
        }

        json.put(JSON_KEY_FREE_FLAG, isFree ? 1 : 0);
        json.put(JSON_KEY_TOKUTEN_FLAG, isPrivilege ? 1 : 0);
        json.put(JSON_KEY_NEW_FLAG, isNew ? 1 : 0);
        json.put(JSON_KEY_ORDER, order);

        return json.toString();
    }

    @Override
    public String toString() {
        // Lists only the child ids, e.g. children with ids 3 and 7 give "[3,7]"; an empty list
        // gives "[]" and null contents gives an empty string.
        String contentList = "";
        if(this.contents != null) {
            contentList = "[";
            int i = 0;
            for (StampItem item : contents) {
                if(i > 0) contentList += ",";
                contentList += item.id;
                i++;
            }
            contentList += "]";
        }

        return "StampSetItem{" +
                "id=" + id +
                ", title_name='" + title_name + '\'' +
                ", order='" + order + '\'' +
                ", detail='" + detail + '\'' +
                ", sku='" + sku + '\'' +
                ", isPurchased=" + isPurchased +
                ", isFree=" + isFree +
                ", isPrivilege='" + isPrivilege + '\'' +
                ", isNew='" + isNew + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", contents='" + contentList + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StampSetItem)) {
            return false;
        }
        // The ThumbItem check also compares id, thumbnail URL and any loaded bitmap, so two sets
        // with the same fields but differently loaded bitmaps are unequal.
        if (!super.equals(o)) {
            return false;
        }

        StampSetItem that = (StampSetItem) o;

        if (order != that.order)                return false;
        if (isPurchased != that.isPurchased)    return false;
        if (isFree != that.isFree)              return false;
        if (isPrivilege != that.isPrivilege)    return false;
        if (isNew != that.isNew)                return false;
        if (!title_name.equals(that.title_name))  return false;
        if (!detail.equals(that.detail))        return false;
        // sku and contents are compared null-aware: two nulls count as equal, and one null against
        // a value counts as different.
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        // List.equals compares the children element by element in order, so the same stamps in a
        // different order make the sets unequal.
        return !(contents != null ? !contents.equals(that.contents) : that.contents != null);

    }

    @Override
    public int hashCode() {
        // Folds each field into the ThumbItem hash with multiplier 31, covering the same fields
        // equals compares; a null sku or null contents adds 0.
        int result = super.hashCode();
        result = 31 * result + title_name.hashCode();
        result = 31 * result + detail.hashCode();
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (isPurchased ? 1 : 0);
        result = 31 * result + (isFree ? 1 : 0);
        result = 31 * result + (isPrivilege ? 1 : 0);
        result = 31 * result + (isNew ? 1 : 0);
        result = 31 * result + order;
        result = 31 * result + (contents != null ? contents.hashCode() : 0);
        return result;
    }
}
