/*
 * Models a stamp scene on top of ThumbItem, with a title, header image URL, an optional decoded
 * header Bitmap and a list of its StampItems. JSON supplies only the title and header URL. Stamps
 * are attached later through setContents or addContents, and toJsonString writes back only the id,
 * title, thumbnail and header URL.
 */
package jp.co.sylalio.conanportal.android.app.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// スタンプのシーンアイテム用
public class StampSceneItem extends ThumbItem {
    static final String JSON_KEY_TITLE = "title";
    static final String JSON_KEY_HEADER_URL = "img_header_url";

    public String title_name;
    /**
     * null until stamps are attached; addContents creates the list on first use.
     */
    public List<StampItem> contents = null;

    public String header_url = null;

    /**
     * No constructor here sets it.
     */
    public Bitmap header_image = null;

    public StampSceneItem() {
    }
    public StampSceneItem(int _id, String _title, String thumbnailUrl, String _headerUrl) {
        super(_id, thumbnailUrl);
        this.title_name = _title;
        this.header_url = _headerUrl;
    }

    /**
     * Both keys are required; getString throws JSONException when either one is missing.
     */
    public StampSceneItem(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        title_name = jsonObject.getString(JSON_KEY_TITLE);
        header_url = jsonObject.getString(JSON_KEY_HEADER_URL);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // title_name and header_url are dereferenced here and in equals, so both must be non-null.
        result = 31 * result + title_name.hashCode();
        result = 31 * result + ((contents != null) ? contents.hashCode() : 0);
        result = 31 * result + header_url.hashCode();
        // Hashes the Bitmap by size only, as 31 * width + height, so a 10x20 image adds 330.
        // equals uses sameAs, and bitmaps it finds equal have the same size, which keeps the two
        // consistent.
        result = 31 * result + ((header_image != null) ? 31 * header_image.getWidth() + header_image.getHeight() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StampSceneItem)) return false;
        if(!super.equals(o)) return false;

        StampSceneItem that = (StampSceneItem) o;

        if(!title_name.equals(that.title_name)) return false;
        if(contents != null ? !contents.equals(that.contents) : that.contents != null)
            return false;
        if(!header_url.equals(that.header_url)) return false;
        return header_image != null ? header_image.sameAs(that.header_image) : that.header_image == null;
    }

    public List<StampItem> getContents() {
        return contents;
    }

    /**
     * Stores the caller's list itself, so addContents then appends to that same list.
     */
    public void setContents(List<StampItem> contents_list) {
        this.contents = contents_list;
    }

    public void addContents(StampItem item) {
        if(contents == null)
            contents = new ArrayList<StampItem>();
        contents.add(item);
    }

    public String toJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put(JSON_KEY_TITLE, title_name);
        jsonObject.put("thumbnail_url", thumbnailUrl);
        jsonObject.put(JSON_KEY_HEADER_URL, header_url);
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // Lists only the child stamp ids, so stamps 3 and 7 print as [3,7]; with no contents this
        // part stays empty.
        String scenes_string = "";
        if(contents != null) {
            int index = 0;
            scenes_string += "[";
            for(StampItem scene_item : contents) {
                if(index>0) scenes_string += ",";
                scenes_string += scene_item.id;
                index++;
            }
            scenes_string += "]";
        }

        return "StampSceneItem{" +
                "id=" + id +
                ", title_name='" + title_name + '\'' +
                ", header_url='" + header_url + '\'' +
                ", contents='" + scenes_string + '\'' +
                '}';
    }
}
