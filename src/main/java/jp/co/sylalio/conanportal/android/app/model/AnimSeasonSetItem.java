/*
 * A season-set entry that adds an optional title to the inherited fields. The title is read from
 * JSON after the inherited constructor runs, or set directly by the three-argument constructor.
 * equals and hashCode use only the instanceof test and the inherited check, so two sets that
 * differ only in title compare equal.
 */
package jp.co.sylalio.conanportal.android.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimSeasonSetItem extends ThumbItem {

    /**
     * The id and thumbnail_url keys are declared, but only title is read in this class.
     */
    static final String JSON_KEY_ID = "id";
    static final String JSON_KEY_TITLE = "title";
    static final String JSON_KEY_THUMBNAIL_URL = "thumbnail_url";

	public String title;

    public AnimSeasonSetItem() {
    }

    public AnimSeasonSetItem(int id, String thumbnailUrl, String title) {
        super(id, thumbnailUrl);
        this.title = title;
    }

    /**
     * The inherited constructor handles the base fields; a missing title key leaves title null.
     */
    public AnimSeasonSetItem(JSONObject json) throws JSONException {
    	super(json);
        initFromJson(json);
    }

	private void initFromJson(JSONObject json) throws JSONException {
        if (json.has(JSON_KEY_TITLE)) {
            this.title = json.getString(JSON_KEY_TITLE);
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof AnimSeasonSetItem)) return false;
        if (!super.equals(o)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AnimItem{" +
                "id=" + id +
                "', title=" + title +
                "', thumbnailUrl=" + thumbnailUrl +
                "'}";
    }
}
