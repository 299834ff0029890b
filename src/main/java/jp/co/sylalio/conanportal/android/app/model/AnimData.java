/*
 * Holds display fields copied from either an episode item or a season item, and records the source
 * in itemType (0 for an episode, 1 for a season). The getters expose the copied values. equals and
 * hashCode use only the instanceof test and the inherited check, so none of the fields declared
 * here affect them.
 */
package jp.co.sylalio.conanportal.android.app.model;

public class AnimData extends ThumbItem {

	public int season_id;
	public String title, sub_title, play_time, dl_path, price, product_id;
	public boolean is_free, is_viewing, isPurchased;
	public long expired;
	public int itemType;

	public AnimData() {
	}
	
	/**
	 * Episode source: each field is copied straight across, with is_purchase mapped to
	 * isPurchased. price is not assigned by either constructor.
	 */
	public AnimData(AnimItem anim) {
        this.itemType = 0;

		this.id = anim.id;
		this.season_id = anim.season_id;
		this.thumbnailUrl = anim.thumbnailUrl;
		this.thumbnail = anim.thumbnail;
		this.title = anim.title;
		this.sub_title = anim.sub_title;
		this.play_time = anim.play_time;
        this.is_free = anim.is_free;
        this.is_viewing = anim.is_viewing;
        this.expired = anim.expired;
        this.product_id = anim.product_id;
        this.isPurchased = anim.is_purchase;
        this.dl_path = anim.dl_path;
	}

    /**
     * A season has no episode-level data. Its id fills both id and season_id, its title fills
     * title and sub_title, volume_range fills play_time and sku fills product_id. The flags,
     * expired and dl_path get fixed defaults.
     */
    public AnimData(AnimSeasonItem anim) {
        this.itemType = 1;

        this.id = anim.id;
        this.season_id = anim.id;
        this.thumbnailUrl = anim.thumbnailUrl;
        this.thumbnail = anim.thumbnail;
        this.title = anim.title;
        this.sub_title = anim.title;
        this.play_time = anim.volume_range;
        this.is_free = false;
        this.is_viewing = false;
        this.expired = 0;
        this.product_id = anim.sku;
        this.isPurchased = false;
        this.dl_path = null;
    }

	public int getId() {
		return id;
	}

	public int getSeasonId() {
		return season_id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return sub_title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public boolean isFree() {
		return is_free;
	}

	public boolean isViewing() {
		return is_viewing;
	}

	public long getExpired() {
		return expired;
	}
	public String getPlayTime(){
		return play_time;
	}
	public String getDlPath(){
		return dl_path;
	}
	
	 /**
	  * Two instances with different titles, seasons or itemType values still compare equal when
	  * the inherited check passes.
	  */
	 @Override
	    public boolean equals(Object o) { if (this == o) return true;
	        if (!(o instanceof AnimData)) return false;
	        if (!super.equals(o)) return false;

	        return true;
	    }
	 
	 @Override
	 public int hashCode() {
	     return super.hashCode();
	 }

	@Override
	public String toString() {
		return "AnimItem{" +
				"id=" + id +
				"'season_id=" + season_id +
				"', title=" + title +
				"', sub_title=" + sub_title +
				"', is_free=" + is_free +
				"', is_viewing='" + is_viewing +
				"', expired='" + expired +
				"', dl_path='" + dl_path +
				"', price='" + price +
				"'}";
	}
}
