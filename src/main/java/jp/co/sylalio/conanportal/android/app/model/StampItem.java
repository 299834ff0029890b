/*
 * Models a stamp on top of ThumbItem's id and thumbnail, adding its parent set, scene, genre,
 * large image URL, registration state, and new and privilege flags. The two JSON constructors
 * differ only in where the parent id comes from, and both then call initFromJson for the optional
 * keys. getJsonObject writes the fields back with parent_id under set_id, so the single-argument
 * constructor can read its own output.
 */
package jp.co.sylalio.conanportal.android.app.model;

import org.json.JSONException;
import org.json.JSONObject;

// スタンプ用
public class StampItem extends ThumbItem {
    /**
     * Keys below are read by initFromJson only when present; otherwise the matching fields keep
     * their defaults.
     */
    static final String JSON_KEY_SCENE_ID = "scene_id";
    static final String JSON_KEY_IMAGE_URL = "large_thumbnail_url";

    static final String JSON_KEY_IS_REGISTERED = "is_registered";
    static final String JSON_KEY_REGISTERED_DATE = "registered";

    static final String JSON_KEY_NEW_FLAG = "new_flag";
    static final String JSON_KEY_TOKUTEN_FLAG = "privilege_flag";

    static final String JSON_KEY_GENRE_ID = "content_genre_id";
    static final String JSON_KEY_SET_ID = "set_id";

    /**
     * Stays 0 when built from JSON without content_genre_id.
     */
    public int genre_id;

    /**
     * -1 unless a constructor supplies a parent; getJsonObject writes it under set_id.
     */
    public int parent_id = -1;
    /**
     * -1 means no scene; the five-argument constructor and JSON without scene_id leave it there.
     */
    public int scene_id = -1;

    public boolean is_registered = false;
    public String registered_date = null;

    public String image_url = null;
    public boolean is_new = false;
    public boolean is_privilege = false;

    public StampItem() {
    }
    /**
     * Leaves scene_id at -1.
     */
    public StampItem(int _id, int genre_id, int _parent_id, String thumbnailUrl, String _imageUrl) {
        super(_id, thumbnailUrl);
        parent_id = _parent_id;
        image_url = _imageUrl;
        this.genre_id = genre_id;
    }

    public StampItem(int _id, int genre_id, int _parent_id, int _scene_id, String thumbnailUrl, String _imageUrl) {
        super(_id, thumbnailUrl);
        parent_id = _parent_id;
        scene_id = _scene_id;
        image_url = _imageUrl;
        this.genre_id = genre_id;
    }

    /**
     * Takes the parent id from the caller, so the JSON does not need set_id.
     */
    public StampItem(JSONObject jsonObject, int parentId) throws JSONException {
        super(jsonObject);
        parent_id = parentId;
        initFromJson(jsonObject);
    }

    /**
     * Requires set_id in the JSON; getInt throws JSONException when it is absent.
     */
    public StampItem(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        parent_id = jsonObject.getInt(JSON_KEY_SET_ID);
        initFromJson(jsonObject);
    }

    /**
     * Every key is optional; a flag counts as true for any nonzero int, so 2 sets it just as 1
     * does.
     */
    private void initFromJson(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has(JSON_KEY_SCENE_ID))
            scene_id = jsonObject.getInt(JSON_KEY_SCENE_ID);

        if(jsonObject.has(JSON_KEY_IS_REGISTERED))
            is_registered = jsonObject.getInt(JSON_KEY_IS_REGISTERED) != 0;
        if(jsonObject.has(JSON_KEY_IMAGE_URL))
            image_url = jsonObject.getString(JSON_KEY_IMAGE_URL);

        if(jsonObject.has(JSON_KEY_NEW_FLAG))
            is_new = jsonObject.getInt(JSON_KEY_NEW_FLAG) != 0;

        if(jsonObject.has(JSON_KEY_GENRE_ID))
            genre_id = jsonObject.getInt(JSON_KEY_GENRE_ID);

        if(jsonObject.has(JSON_KEY_REGISTERED_DATE))
            registered_date = jsonObject.getString(JSON_KEY_REGISTERED_DATE);


        if(jsonObject.has(JSON_KEY_TOKUTEN_FLAG))
            is_privilege = jsonObject.getInt(JSON_KEY_TOKUTEN_FLAG) != 0;
    }

    /**
     * Booleans go out as 1 or 0 to match initFromJson, and registered_date is left out while null.
     */
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put(JSON_KEY_SET_ID, parent_id);
        jsonObject.put(JSON_KEY_GENRE_ID, genre_id);
        jsonObject.put("thumbnail_url", thumbnailUrl);
        jsonObject.put(JSON_KEY_SCENE_ID, scene_id);
        jsonObject.put(JSON_KEY_IS_REGISTERED, is_registered ? 1 : 0);
        if(registered_date != null)
            jsonObject.put(JSON_KEY_REGISTERED_DATE, registered_date);
        jsonObject.put(JSON_KEY_IMAGE_URL, image_url);
        jsonObject.put(JSON_KEY_NEW_FLAG, is_new ? 1 : 0);

        jsonObject.put(JSON_KEY_TOKUTEN_FLAG, is_privilege ? 1 : 0);

        return jsonObject;
    }


    @Override
    public int hashCode() {
        // Starts from ThumbItem's hash and adds each field that equals compares, using the usual
        // 31 multiplier.
        int result = super.hashCode();
        result = 31 * result + genre_id;
        result = 31 * result + parent_id;
        result = 31 * result + scene_id;
        result = 31 * result + (is_registered ? 1 : 0);
        result = 31 * result + ((image_url != null) ? image_url.hashCode() : 0);
        result = 31 * result + (is_new ? 1 : 0);
        result = 31 * result + (is_privilege ? 1 : 0);
        result = 31 * result + ((registered_date != null) ? registered_date.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StampItem)) return false;
        // ThumbItem equality must hold before the stamp fields are compared.
        if(!super.equals(o)) return false;

        StampItem stampItem = (StampItem) o;

        if (genre_id != stampItem.genre_id) return false;
        if (parent_id != stampItem.parent_id) return false;
        if (scene_id != stampItem.scene_id) return false;
        if(is_registered != stampItem.is_registered) return false;
        if(is_new != stampItem.is_new) return false;
        if(is_privilege != stampItem.is_privilege) return false;
        if((image_url != null) ? !image_url.equals(stampItem.image_url) : stampItem.image_url != null) return false;
        return (registered_date!=null) ? registered_date.equals(stampItem.registered_date) : stampItem.registered_date == null;
    }

    @Override
    public String toString() {
        // Prints is_registered under the label is_mystamp.
        return "StampItem{" +
                "id=" + id +
                ", genre_id=" + genre_id +
                ", parent_id=" + parent_id +
                ", scene_id=" + scene_id +
                ", is_mystamp=" + is_registered +
                ", registered_date='" + registered_date + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", image_url='" + image_url + '\'' +
                ", is_new='" + is_new + '\'' +
                ", is_privilege='" + is_privilege + '\'' +
                '}';
    }
}
