/*
 * Base model for items that have an integer id, a thumbnail URL and an optional Bitmap. The JSON
 * constructor reads only id and thumbnail_url, both mandatory, and leaves the bitmap null until it
 * is set from outside. compareTo orders an item against a bare Integer id. equals and hashCode
 * cover id, URL and bitmap.
 */
package jp.co.sylalio.conanportal.android.app.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サムネイル画像型モデル
 */
public class ThumbItem implements Comparable<Integer>{
    static final String JSON_KEY_ID = "id";
    static final String JSON_KEY_THUMBNAIL = "thumbnail_url";

    public int id;
    public String thumbnailUrl = null;
    /**
     * Not read from or written to JSON; it stays null until code assigns a decoded image.
     */
    public Bitmap thumbnail = null;

    public ThumbItem() {}
    public ThumbItem(int id, String thumbnailUrl) {
        this.id = id;
        this.thumbnailUrl = thumbnailUrl;
    }

    public ThumbItem(JSONObject json) throws JSONException {
        this.id = json.getInt(JSON_KEY_ID);
        this.thumbnailUrl = json.getString(JSON_KEY_THUMBNAIL);
    }

    @Override
    public int compareTo(Integer id) {
        // Returns the difference of the ids, e.g. id 5 against 3 gives 2, 3 against 5 gives -2,
        // and equal ids give 0.
        return this.id - id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ThumbItem)) {
            return false;
        }

        ThumbItem thumbItem = (ThumbItem) o;

        if (id != thumbItem.id) return false;

        if (!thumbnailUrl.equals(thumbItem.thumbnailUrl)) return false;
        // Bitmap.sameAs compares dimensions, configuration and pixel data; two null bitmaps count
        // as equal.
        return !(thumbnail != null ? !thumbnail.sameAs(thumbItem.thumbnail) : thumbItem.thumbnail != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + thumbnailUrl.hashCode();
        // Only the bitmap size enters the hash, e.g. 100 by 50 adds 31*100+50 = 3150; bitmaps that
        // are sameAs-equal share a size, so this agrees with equals.
        result = 31 * result + (thumbnail != null ? 31 * thumbnail.getWidth() + thumbnail.getHeight() : 0);
        return result;
    }
}
