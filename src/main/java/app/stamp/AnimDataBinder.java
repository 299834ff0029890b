package app.stamp;

import android.view.View;
import android.widget.ImageView;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.AnimData;

/**
 * Binds one anime row (an episode or a season) to the list views: texts, flags and its images.
 */
public class AnimDataBinder {

    private final AnimData data;

    public AnimDataBinder(AnimData data) {
        this.data = data;
    }

    /**
     * The product id, which is also the key of the store's price; season skus contain
     * "animeseason".
     */
    public String getKey() {
        return data.product_id != null ? data.product_id : "";
    }

    public String getTitle() {
        return data.title;
    }

    public String getSubtitle() {
        return data.sub_title;
    }

    /**
     * The records carry no release flag, so no row is marked new by itself.
     */
    public boolean isNew() {
        return false;
    }

    public boolean isPurchased() {
        return data.isPurchased || data.is_viewing;
    }

    public boolean isFree() {
        return data.is_free;
    }

    public long getDate() {
        return data.expired;
    }

    public int getId() {
        return data.id;
    }

    /**
     * 0 for an episode, 1 for a season.
     */
    public int getType() {
        return data.itemType;
    }

    /**
     * Loads the thumbnail with progress shown while it loads, and sets the badge for free or
     * owned rows.
     */
    public void bindImages(AsyncUrlImageView image, ImageView badge, View progress) {
        bindBadge(badge);
        AnimThumbBinder.loadThumbnail(image, data.thumbnail, data.thumbnailUrl, progress, null);
    }

    /**
     * Loads the thumbnail; placeholder shows when it can't be loaded.
     */
    public void bind(AsyncUrlImageView image, ImageView badge, View placeholder) {
        bindBadge(badge);
        AnimThumbBinder.loadThumbnail(image, data.thumbnail, data.thumbnailUrl, null, placeholder);
    }

    private void bindBadge(ImageView badge) {
        if (badge == null) {
            return;
        }
        if (isFree()) {
            badge.setImageResource(R.drawable.anim_badge_free);
            badge.setVisibility(View.VISIBLE);
        } else if (isPurchased()) {
            badge.setImageResource(R.drawable.anim_badge_owned);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.INVISIBLE);
        }
    }
}
