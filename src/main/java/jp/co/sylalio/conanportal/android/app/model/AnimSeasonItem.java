/*
 * Models an anime season parsed from JSON. The inherited constructor runs first, then initFromJson
 * reads the title, title image URL, term, product id (as sku), genre and volume range, each only
 * when present. toJsonString writes those keys out along with id and thumbnail_url. title_image is
 * a bitmap held only in memory; it is never parsed or serialized.
 */
package jp.co.sylalio.conanportal.android.app.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimSeasonItem extends ThumbItem {

    static final String JSON_KEY_ID = "id";
    static final String JSON_KEY_TITLE = "title";
    static final String JSON_KEY_TITLE_IMAGE_URL = "title_season_img_url";
    static final String JSON_KEY_TERM = "term";
    static final String JSON_KEY_CONTENT_GENRE_ID = "content_genre_id";
    static final String JSON_KEY_VOLUME_RANGE = "volume_range";
    static final String JSON_KEY_SKU = "product_id";

	public String title;
	public String title_season_img_url;
	public String term;
	public int content_genre_id;
	/**
	 * Null until a product_id key is read; toJsonString leaves the key out while it stays null.
	 */
	public String sku = null;
	public String volume_range;
	/**
	 * equals compares the bitmap's pixels through sameAs, while hashCode uses only whether a
	 * bitmap is present. Since sameAs is true only for two non-null bitmaps, equal objects still
	 * hash alike.
	 */
	public Bitmap title_image;

    public AnimSeasonItem() {
    }

    public AnimSeasonItem(JSONObject json) throws JSONException {
    	super(json);
    	initFromJson(json);
    }

	/**
	 * Keys absent from the JSON leave the matching fields at their current values, so title, term
	 * and the others can remain null.
	 */
	private void initFromJson(JSONObject json) throws JSONException {
        if (json.has(JSON_KEY_TITLE)) {
            this.title = json.getString(JSON_KEY_TITLE);
        }
        if (json.has(JSON_KEY_TITLE_IMAGE_URL)) {
            this.title_season_img_url = json.getString(JSON_KEY_TITLE_IMAGE_URL);
        }
        if (json.has(JSON_KEY_TERM)) {
            this.term = json.getString(JSON_KEY_TERM);
        }
        if (json.has(JSON_KEY_SKU)) {
        	this.sku = json.getString(JSON_KEY_SKU);
        }
        if (json.has(JSON_KEY_CONTENT_GENRE_ID)) {
        	this.content_genre_id = json.getInt(JSON_KEY_CONTENT_GENRE_ID);
        }
        if (json.has(JSON_KEY_VOLUME_RANGE)) {
        	this.volume_range = json.getString(JSON_KEY_VOLUME_RANGE);
        }
    }

    @Override
    public boolean equals(Object o) {

        // Requires title, title_season_img_url, term and volume_range to be non-null on this
        // object, because they are dereferenced directly. title_image is compared by content
        // through Bitmap.sameAs.
        if (this == o) return true;
        if (!(o instanceof AnimSeasonItem)) return false;
        if (!super.equals(o)) return false;

        AnimSeasonItem that = (AnimSeasonItem) o;

        if (content_genre_id != that.content_genre_id) return false;
        if (!title.equals(that.title)) return false;
        if (!title_season_img_url.equals(that.title_season_img_url)) return false;
        if (title_image != null ? !title_image.sameAs(that.title_image) : that.title_image != null) return false;
        if (!term.equals(that.term)) return false;
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        return volume_range.equals(that.volume_range);

    }

    /**
     * Shares the precondition of equals: title, title_season_img_url, term and volume_range are
     * dereferenced, so they must be non-null.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + title_season_img_url.hashCode();
        result = 31 * result + (title_image != null ? 1 : 0);
        result = 31 * result + term.hashCode();
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + content_genre_id;
        result = 31 * result + volume_range.hashCode();
        return result;
    }

    /**
     * org.json's put with a null value removes the key, so a null title, term, image URL or volume
     * range is simply missing from the output.
     */
    public String toJsonString() throws JSONException{

        JSONObject json = new JSONObject();
        json.put(JSON_KEY_ID, id);
        json.put(JSON_KEY_TITLE, title);
        // Written under a literal key because this class declares no constant for thumbnail_url.
        json.put("thumbnail_url", thumbnailUrl);
        json.put(JSON_KEY_TITLE_IMAGE_URL, title_season_img_url);
        json.put(JSON_KEY_TERM, term);
        if(null != sku) {
            json.put(JSON_KEY_SKU, sku);
        }
        json.put(JSON_KEY_CONTENT_GENRE_ID, content_genre_id);
        json.put(JSON_KEY_VOLUME_RANGE, volume_range);

        return json.toString();
    }

    @Override
    public String toString() {
        return "StampSetItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", title_season_img_url='" + title_season_img_url + '\'' +
                ", term='" + term + '\'' +
                ", sku='" + sku + '\'' +
                ", content_genre_id=" + content_genre_id +
                ", volume_range='" + volume_range + '\'' +
                '}';
    }

}
