/*
 * Wraps the season given at construction in an AnimData and lets a fresh AnimDataBinder fill the
 * cover image, the badge and the progress view.
 */
package anim;

import android.view.View;
import android.widget.ImageView;

import app.stamp.AnimDataBinder;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.model.AnimData;
import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;

/**
 * Binds a season's cover and badge to the season list's header.
 */
public class AnimSeasonBinder {

    private final AnimSeasonItem season;

    public AnimSeasonBinder(AnimSeasonItem season) {
        this.season = season;
    }

    /**
     * Each call builds a new AnimData and binder, so nothing is kept between bindings.
     */
    public void bindImages(AsyncUrlImageView image, ImageView badge, View progress) {
        new AnimDataBinder(new AnimData(season)).bindImages(image, badge, progress);
    }
}
