/*
 * Models one anime episode parsed from a server JSON object, where every key is optional and
 * absent keys leave field defaults. The JSON constructor sets id and thumbnailUrl first, then
 * initFromJson fills the rest. It turns integer flags into booleans and expands the recommended
 * ids into a list through recommendAnimIdsToList. It also builds a nested ComicItem for the
 * recommended comic and reads the next episode's id, season and thumbnail. The raw recommendation
 * JSON is kept next to the converted values so the two getString helpers can hand back its text.
 * equals and hashCode cover every field declared here on top of the inherited check.
 */
package jp.co.sylalio.conanportal.android.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimItem extends ThumbItem {

    /**
     * Wire names differ from field names in places: free_flag feeds is_free, and next_anime holds
     * a nested object rather than a value.
     */
    static final String JSON_KEY_ID = "id";
    static final String JSON_KEY_TITLE = "title";
    static final String JSON_KEY_DETAIL = "detail";
    static final String JSON_KEY_SUB_TITLE = "sub_title";
    static final String JSON_KEY_THUMBNAIL_URL = "thumbnail_url";
    static final String JSON_KEY_IS_FREE = "free_flag";
    static final String JSON_KEY_IS_VIEWING = "is_viewing";
    static final String JSON_KEY_EXPIRED = "expired";
    static final String JSON_KEY_BINARY_URL = "binary_url";
    static final String JSON_KEY_SEASON_ID = "season_id";
    static final String JSON_KEY_PRODUCT_ID = "product_id";
    static final String JSON_KEY_PLAY_TIME= "play_time";
    static final String JSON_KEY_NEXT_ANIM = "next_anime";
    static final String JSON_KEY_TERM = "term";
    static final String JSON_KEY_CONTENT_GENRE_ID = "content_genre_id";
    static final String JSON_KEY_RECOMMEND_ANIM_IDS = "recommend_anime_ids";
    static final String JSON_KEY_RECOMMEND_COMIC = "recommend_comic";

	public int season_id;
	public String title, detail, sub_title,play_time,binary_url,dl_path;
	public boolean is_free;
	public boolean is_viewing;
	public String term;
	public long expired;
	/**
	 * Raw recommendation payloads kept as parsed; recommend_anim_ids and recommend_comic are
	 * derived from them.
	 */
	public JSONArray json_recommend_anim_id_array;
	public JSONObject json_recommend_comic_object;
	public String product_id;
	public int content_genre_id;
	public List<Integer> recommend_anim_ids;
	public ComicItem recommend_comic;
	/**
	 * Not read from JSON by this class; it stays false unless a caller assigns it.
	 */
	public boolean is_purchase;
	/**
	 * These three stay at 0 or null unless next_anime is present and carries the matching key.
	 */
	public int next_anim_id;
	public int next_anim_season_id;
	public String next_thumbnail_url;

    public AnimItem() {
		// season_id starts at -1 and keeps that value when no season is supplied.
		this.season_id = -1;
    }

    public AnimItem(int id, int season_id, String thumbnailUrl) {
        super(id, thumbnailUrl);
        this.season_id = season_id;
    }

    public AnimItem(JSONObject json) throws JSONException {
		// season_id is reset before initFromJson, so a JSON object without season_id yields -1,
		// not 0.
		this.season_id = -1;
		if(json.has(JSON_KEY_ID)) {
			this.id = json.getInt(JSON_KEY_ID);
		}else{
			// A missing id falls back to 1 rather than being left at the default 0.
			this.id = 1;			
		}
        if (json.has(JSON_KEY_THUMBNAIL_URL)) {
            this.thumbnailUrl = json.getString(JSON_KEY_THUMBNAIL_URL);
        }
		// Must follow the id assignment, because initFromJson passes this.id to the recommended
		// ComicItem.
		initFromJson(json);
    }

	/**
	 * Each key is read only when present. A present value that getInt or getLong cannot convert
	 * throws JSONException, which aborts parsing and reaches the constructor's caller.
	 */
	private void initFromJson(JSONObject json) throws JSONException {
		if (json.has(JSON_KEY_SEASON_ID)) {
			this.season_id = json.getInt(JSON_KEY_SEASON_ID);
		}
        if (json.has(JSON_KEY_TITLE)) {
            this.title = json.getString(JSON_KEY_TITLE);
        }
        if (json.has(JSON_KEY_SUB_TITLE)) {
            this.sub_title = json.getString(JSON_KEY_SUB_TITLE);
        }
		if (json.has(JSON_KEY_PLAY_TIME)) {
			this.play_time = json.getString(JSON_KEY_PLAY_TIME);
		}
		if (json.has(JSON_KEY_BINARY_URL)) {
			this.binary_url = json.getString(JSON_KEY_BINARY_URL);
		}
        if (json.has(JSON_KEY_DETAIL)) {
            this.detail = json.getString(JSON_KEY_DETAIL);
        }
        if (json.has(JSON_KEY_IS_FREE)) {
			// Any non-zero number counts as true, so 2 also sets the flag.
			this.is_free = json.getInt(JSON_KEY_IS_FREE) != 0;
        }
		if (json.has(JSON_KEY_IS_VIEWING)) {
			this.is_viewing = json.getInt(JSON_KEY_IS_VIEWING) != 0;
		}
        if (json.has(JSON_KEY_TERM)) {
            this.term = json.getString(JSON_KEY_TERM);
        }
		if (json.has(JSON_KEY_EXPIRED)) {
			this.expired = json.getLong(JSON_KEY_EXPIRED);
		}
		if (json.has(JSON_KEY_CONTENT_GENRE_ID)) {
			this.content_genre_id = json.getInt(JSON_KEY_CONTENT_GENRE_ID);
		}
		if (json.has(JSON_KEY_RECOMMEND_ANIM_IDS)) {
			// getJSONArray throws if the value is not an array. An empty array is stored, but
			// recommend_anim_ids then stays null rather than becoming an empty list.
			this.json_recommend_anim_id_array = json.getJSONArray(JSON_KEY_RECOMMEND_ANIM_IDS);
			if(this.json_recommend_anim_id_array != null && this.json_recommend_anim_id_array.length() > 0) {
                recommendAnimIdsToList();
			}
		}
		if (json.has(JSON_KEY_RECOMMEND_COMIC)) {
			this.json_recommend_comic_object = json.getJSONObject(JSON_KEY_RECOMMEND_COMIC);
			if(this.json_recommend_comic_object != null && this.json_recommend_comic_object.length() > 0) {
				// The comic is built only for a non-empty object and is given this episode's id.
				this.recommend_comic = new ComicItem(this.json_recommend_comic_object, this.id);
			}
		}
		if (json.has(JSON_KEY_PRODUCT_ID)) {
			this.product_id = json.getString(JSON_KEY_PRODUCT_ID);
		}
		if (json.has(JSON_KEY_NEXT_ANIM)) {
			// getJSONObject throws if next_anime is not an object. An empty next_anime object
			// leaves all three next_* fields untouched.
			JSONObject oNextAnim= json.getJSONObject(JSON_KEY_NEXT_ANIM);
			if (oNextAnim.has(JSON_KEY_ID)) {
				this.next_anim_id = oNextAnim.getInt(JSON_KEY_ID);
			}
			if (oNextAnim.has(JSON_KEY_SEASON_ID)) {
				this.next_anim_season_id = oNextAnim.getInt(JSON_KEY_SEASON_ID);
			}
			if (oNextAnim.has(JSON_KEY_THUMBNAIL_URL)) {
				this.next_thumbnail_url = oNextAnim.getString(JSON_KEY_THUMBNAIL_URL);
			}
		}
    }

    @Override
    public boolean equals(Object o) { if(this == o) return true;
    		if(!(o instanceof AnimItem)) return false;
    		if(!super.equals(o)) return false;

    		AnimItem animItem = (AnimItem)o;

    		if(season_id != animItem.season_id) return false;
    		if(is_free != animItem.is_free) return false;
    		if(is_viewing != animItem.is_viewing) return false;
    		if(expired != animItem.expired) return false;
    		if(content_genre_id != animItem.content_genre_id) return false;
    		if(is_purchase != animItem.is_purchase) return false;
    		if(next_anim_id != animItem.next_anim_id) return false;
    		if(next_anim_season_id != animItem.next_anim_season_id) return false;
    		if(title != null ? !title.equals(animItem.title) : animItem.title != null) return false;
    		if(detail != null ? !detail.equals(animItem.detail) : animItem.detail != null) return false;
    		if(sub_title != null ? !sub_title.equals(animItem.sub_title) : animItem.sub_title != null) return false;
    		if(play_time != null ? !play_time.equals(animItem.play_time) : animItem.play_time != null) return false;
    		if(term != null ? !term.equals(animItem.term) : animItem.term != null) return false;
    		if(binary_url != null ? !binary_url.equals(animItem.binary_url) : animItem.binary_url != null) return false;
    		if(product_id != null ? !product_id.equals(animItem.product_id) : animItem.product_id != null) return false;
    		if(recommend_anim_ids != null ? !recommend_anim_ids.equals(animItem.recommend_anim_ids) : animItem.recommend_anim_ids != null)
    			return false;
    		if(recommend_comic != null ? !recommend_comic.equals(animItem.recommend_comic) : animItem.recommend_comic != null)
    			return false;
    		if(json_recommend_anim_id_array != null ? !json_recommend_anim_id_array.equals(animItem.json_recommend_anim_id_array) : animItem.json_recommend_anim_id_array != null)
    			return false;
    		// JSONObject has no value-based equals, so the two comic objects are compared by their
    		// serialized text. hashCode uses the same text so the two methods stay consistent.
    		if(json_recommend_comic_object == null && animItem.json_recommend_comic_object != null)
    			return false;
    		if(json_recommend_comic_object != null && animItem.json_recommend_comic_object == null)
    			return false;
    		if(json_recommend_comic_object != null && animItem.json_recommend_comic_object != null && !json_recommend_comic_object.toString().equals(animItem.json_recommend_comic_object.toString()))
    			return false;
    		if(next_thumbnail_url != null ? !next_thumbnail_url.equals(animItem.next_thumbnail_url) : animItem.next_thumbnail_url != null)
    			return false;
    		if(dl_path != null ? !dl_path.equals(animItem.dl_path) : animItem.dl_path != null) return false;

    		return true;
    	}


    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + season_id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (detail != null ? detail.hashCode() : 0);
        result = 31 * result + (sub_title != null ? sub_title.hashCode() : 0);
        result = 31 * result + (play_time != null ? play_time.hashCode() : 0);
        result = 31 * result + (is_free ? 1 : 0);
        result = 31 * result + (term != null ? term.hashCode() : 0);
        result = 31 * result + (is_viewing ? 1 : 0);
        // Folds the 64-bit expiry into 32 bits by XOR-ing its halves, the same way Long.hashCode
        // does.
        result = 31 * result + (int)(expired ^ (expired >>> 32));
        result = 31 * result + (binary_url != null ? binary_url.hashCode() : 0);
        result = 31 * result + (product_id != null ? product_id.hashCode() : 0);
        result = 31 * result + content_genre_id;
        result = 31 * result + (is_purchase ? 1 : 0);
        result = 31 * result + (recommend_anim_ids != null ? recommend_anim_ids.hashCode() : 0);
        result = 31 * result + (recommend_comic != null ? recommend_comic.hashCode() : 0);
        result = 31 * result + (json_recommend_anim_id_array != null ? json_recommend_anim_id_array.hashCode() : 0);
        result = 31 * result + (json_recommend_comic_object != null ? json_recommend_comic_object.toString().hashCode() : 0);
        result = 31 * result + next_anim_id;
        result = 31 * result + next_anim_season_id;
        result = 31 * result + (next_thumbnail_url != null ? next_thumbnail_url.hashCode() : 0);
        result = 31 * result + (dl_path != null ? dl_path.hashCode() : 0);
        return result;
    }

	/**
	 * Prints the parsed values but leaves out dl_path, the next_* fields and the raw JSON.
	 */
	@Override
    public String toString() {
        return "AnimItem{" +
				"id=" + id +
                "', season_id=" + season_id +
				"', title=" + title +
				"', detail=" + detail +
				"', sub_title=" + sub_title +
				"', play_time=" + play_time +
				"', is_free=" + is_free +
				"', term='" + term +
				"', is_viewing='" + is_viewing +
				"', expired='" + expired +
				"', binary_url='" + binary_url +
				"', product_id='" + product_id +
				"', content_genre_id='" + content_genre_id +
				"', is_purchase='" + is_purchase +
				"', recommend_anim_ids='" + recommend_anim_ids +
				"', recommend_comic='" + recommend_comic +
                "'}";
    }

	/**
	 * Returns null when no array was read; otherwise returns its JSON text, for example [3,5].
	 */
	public String getStringRecommendAnimIds(){
		String str = null;
		if(json_recommend_anim_id_array != null){
			str = json_recommend_anim_id_array.toString();
		}
		return str;
	}

	public String getStringRecommendComic(){
		String str = null;
		if(json_recommend_comic_object != null){
			str = json_recommend_comic_object.toString();
		}
		return str;
	}


	/**
	 * Rebuilds the list from the stored array. An element that is not an int is logged and
	 * skipped, so [4,"x",7] gives [4,7]. A null or empty array leaves any earlier list unchanged.
	 */
	public void recommendAnimIdsToList(){
		if(this.json_recommend_anim_id_array != null && this.json_recommend_anim_id_array.length() > 0) {
            this.recommend_anim_ids = new ArrayList<Integer>();
        	for(int i = 0; i < this.json_recommend_anim_id_array.length(); i++){
        		try {
        			this.recommend_anim_ids.add(this.json_recommend_anim_id_array.getInt(i));
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}
        }
    }

}
