/*
 * Models a comic entry, either a single item or a set, built from a JSON object on top of the
 * ComicData fields. The indexed constructor reads the product id, author, purchase flags,
 * temporary URL and content ids. The ids come either from a plain id array, which marks the item
 * as a set, or from an array of child objects. The plain constructor reads only the product id,
 * author, flags, detail and title. toJsonString writes the item back; getSetId and the cached
 * contentsJsonString give the set form of the id and the content ids as JSON array text.
 */
package jp.co.sylalio.conanportal.android.app.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obraria.android.comicviewer.model.ComicData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicItem extends ComicData {
    /**
     * Key whose array of plain ints makes an item a set; toJsonString also writes the contents
     * list back under this key.
     */
    static final String JSON_KEY_CONTENTS = "set_contents";
    /**
     * Key whose array holds child objects, each with its own "id"; reading it fills contents but
     * leaves isSet false.
     */
    static final String JSON_KEY_CONTENTS2 = "inner_contents";

    static final String JSON_KEY_SKU = "product_id";
    static final String JSON_KEY_AUTHOR = "author";
    static final String JSON_KEY_PURCHASE_FLAG = "is_purchase";
    static final String JSON_KEY_SET_PURCHASE_FLAG = "is_set_purchase";
    static final String JSON_KEY_TEMPORARY_URL = "browse_binary_url";

    /**
     * Position given by the indexed constructor; createContentsListFromJson passes -1 for child
     * items, and the plain constructor leaves it at 0.
     */
    public int index = 0;

    public String sku = null;
    public String author = null;
    public String temp_url = null;
    public boolean isPurchased = false;
    public boolean isSetPurchased = false;

    public boolean isSet = false;
    public List<Integer> contents = null;
    /**
     * Cached JSON array text of contents, filled by getContentsJsonString; it takes no part in
     * equals or hashCode.
     */
    public String contentsJsonString = null;

    public ComicItem() {
    }

    public ComicItem(int _id, int gid, String _sku, String _title, String _detail, String _author) {
        this.id = _id;
        this.group_id = gid;
        this.title = _title;
        this.detail = _detail;
        this.sku = _sku;
        this.author = _author;
    }

    /**
     * Reads each optional key in turn and leaves a field at its default when its key is absent; a
     * purchase flag counts as true for any nonzero int.
     */
    public ComicItem(JSONObject jsonObject, int _index) throws JSONException {
        super(jsonObject);

        if(jsonObject.has(JSON_KEY_SKU))
            sku = jsonObject.getString(JSON_KEY_SKU);
        if(jsonObject.has(JSON_KEY_AUTHOR))
            author = jsonObject.getString(JSON_KEY_AUTHOR);
        if(jsonObject.has(JSON_KEY_PURCHASE_FLAG)) {
            if(jsonObject.getInt(JSON_KEY_PURCHASE_FLAG) != 0)
                isPurchased = true;
        }
        if(jsonObject.has(JSON_KEY_SET_PURCHASE_FLAG)) {
            if(jsonObject.getInt(JSON_KEY_SET_PURCHASE_FLAG) != 0) {
                isSetPurchased = true;
            }
        }
        if(jsonObject.has(JSON_KEY_TEMPORARY_URL))
            temp_url = jsonObject.getString(JSON_KEY_TEMPORARY_URL);


        if(jsonObject.has(JSON_KEY_CONTENTS)) {
            // a set lists the ids of its contents directly
            JSONArray jsonContents = jsonObject.getJSONArray(JSON_KEY_CONTENTS);
            int contentNum = jsonContents.length();
            contents = new ArrayList<Integer>(contentNum);
            for (int i = 0; i < contentNum; i++) {
                contents.add(new Integer(jsonContents.getInt(i)));
            }
            isSet = true;
        } else if(jsonObject.has(JSON_KEY_CONTENTS2)) {
            // inner contents are objects; only their ids are kept
            JSONArray jsonContents = jsonObject.getJSONArray(JSON_KEY_CONTENTS2);
            int contentNum = jsonContents.length();
            contents = new ArrayList<>(contentNum);
            for(int i = 0; i < contentNum; i++) {
                JSONObject jsonContent = jsonContents.getJSONObject(i);
                contents.add(new Integer(jsonContent.getInt("id")));
            }
        }
        // a set's id has the form "set" + number
        if(isSet) {
            contentsJsonString = getContentsJsonString();
            // Drops the three-character prefix, so "set12" gives id 12, which getSetId turns back
            // into "set12"; contentsJsonString is built just before, from the ids read above.
            id = Integer.valueOf(jsonObject.getString("id").substring(3));
        }


        index = _index;
    }

    /**
     * Reads only the product id, author and purchase flags on top of ComicData, then detail and
     * title through optString, which yields an empty string instead of failing when a key is
     * absent; contents, temp_url and index keep their defaults.
     */
    public ComicItem(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        if(jsonObject.has(JSON_KEY_SKU))
            sku = jsonObject.getString(JSON_KEY_SKU);
        if(jsonObject.has(JSON_KEY_AUTHOR))
            author = jsonObject.getString(JSON_KEY_AUTHOR);
        if(jsonObject.has(JSON_KEY_PURCHASE_FLAG)) {
            if(jsonObject.getInt(JSON_KEY_PURCHASE_FLAG) != 0)
                isPurchased = true;
        }
        if(jsonObject.has(JSON_KEY_SET_PURCHASE_FLAG)) {
            if(jsonObject.getInt(JSON_KEY_SET_PURCHASE_FLAG) != 0) {
                isSetPurchased = true;
            }
        }

        detail = jsonObject.optString("detail");
        title = jsonObject.optString("title");

    }

    /**
     * Parses int array text such as "[1,2]" into [1, 2]. A parse error is printed and swallowed:
     * text that is not an array returns null, and a bad element returns the ids read before it.
     */
    public static List<Integer> getContents(String json) {
        List<Integer> contents = null;
        try {
            JSONArray jsonContents = new JSONArray(json);
            contents = new ArrayList<>(jsonContents.length());
            for(int i = 0; i < jsonContents.length(); i++) {
                contents.add(new Integer(jsonContents.getInt(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contents;
    }

    /**
     * Builds one ComicItem with index -1 for each child object under inner_contents, using the
     * indexed constructor; it reads no state of this item and returns an empty list when the key
     * is missing.
     */
    public List<ComicItem>   createContentsListFromJson(JSONObject jsonObject) throws JSONException {
        List<ComicItem> contentsCache = new ArrayList<>();
        if (jsonObject.has(JSON_KEY_CONTENTS2)) {
            JSONArray jsonContents = jsonObject.getJSONArray(JSON_KEY_CONTENTS2);
            int contentNum = jsonContents.length();
            for (int i = 0; i < contentNum; i++) {
                JSONObject jsonContent = jsonContents.getJSONObject(i);
                ComicItem item = new ComicItem(jsonContent, -1);
                contentsCache.add(item);
            }
        }
        return contentsCache;
    }


    /**
     * Builds the text only when none is cached and contents exist, and keeps it once built;
     * returns null while contents is null.
     */
    public String getContentsJsonString() {
        if(contentsJsonString == null && contents != null) {
            JSONArray jsonContents = new JSONArray();
            for (Integer i : contents) {
                jsonContents.put(i);
            }
            contentsJsonString = jsonContents.toString();
        }
        return contentsJsonString;
    }

    /**
     * Non-set items give null; a set with id 12 gives "set12".
     */
    public String getSetId() {
        return isSet ? "set"+id : null;
    }

    @Override
    public int hashCode() {
        // Folds the ComicData hash with each field that equals compares, using the usual 31
        // multiplier.
        int result = super.hashCode();
        result = 31 * result + index;
        result = 31 * result + ((sku != null) ? sku.hashCode() : 0);
        result = 31 * result + ((author != null) ? author.hashCode() : 0);
        result = 31 * result + ((temp_url != null) ? temp_url.hashCode() : 0);
        result = 31 * result + (isPurchased ? 1 : 0);
        result = 31 * result + (isSetPurchased ? 1 : 0);
        result = 31 * result + (isSet ? 1 : 0);
        result = 31 * result + ((contents != null) ? contents.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComicItem)) return false;
        // ComicData equality must hold before this class's own fields are compared.
        if(!super.equals(o)) return false;

        ComicItem that = (ComicItem) o;

        if (index != that.index) return false;
        if (isPurchased != that.isPurchased) return false;
        if (isSetPurchased != that.isSetPurchased) return false;
        if (isSet != that.isSet) return false;
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (temp_url != null ? !temp_url.equals(that.temp_url) : that.temp_url != null)
            return false;
        return contents != null ? contents.equals(that.contents) : that.contents == null;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Starts from the ComicData JSON and adds or overrides this class's keys; flags go out as
        // 1 or 0, the form the constructors read back.
        JSONObject jsonObject = new JSONObject(super.toJsonString());
        // a set is written with its "set" + number id
        if(isSet) {
            jsonObject.put("id", getSetId());
        }

        jsonObject.put(JSON_KEY_SKU, sku);
        jsonObject.put(JSON_KEY_AUTHOR, author);
        jsonObject.put(JSON_KEY_PURCHASE_FLAG, isPurchased ? 1 : 0);
        jsonObject.put(JSON_KEY_SET_PURCHASE_FLAG, isSetPurchased ? 1 : 0);
        if(temp_url != null)
            jsonObject.put(JSON_KEY_TEMPORARY_URL, temp_url);

        // Contents read from either source key are written under set_contents.
        if(contents != null) {
            JSONArray jsonArray = new JSONArray();
            for(Integer l : contents) {
                jsonArray.put(l);
            }
            jsonObject.put(JSON_KEY_CONTENTS, jsonArray);
        }

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // Sets print their id in set form, so a set with id 12 shows id=set12.
        return "ComicItem{" +
                "id=" + (isSet ? getSetId() : id) +
                ", index='" + index + '\'' +
                ", sku='" + sku + '\'' +
                ", author='" + author + '\'' +
                ", isPurchased=" + isPurchased +
                ", isSet=" + isSet +
                ", contents=" + contents +
                '}';
    }

    /**
     * Arrays.asList gives a fixed-size list over the varargs array, so a later add or remove on
     * contents throws; the JSON text is then built if none is cached yet.
     */
    public void setContents(Integer... list) {
        contents = Arrays.asList(list);
        getContentsJsonString();
    }

}
