package app.stamp;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.model.AnimItem;

/**
 * Binds an episode's thumbnail (the next episode in the detail's recommend panel).
 */
public class AnimThumbBinder {

    private final AnimItem anim;

    public AnimThumbBinder(AnimItem anim) {
        this.anim = anim;
    }

    public void bind(AsyncUrlImageView image, ImageView badge, View placeholder) {
        if (badge != null) {
            badge.setVisibility(View.INVISIBLE);
        }
        loadThumbnail(image, anim.thumbnail, anim.thumbnailUrl, null, placeholder);
    }

    /**
     * A cached bitmap is shown at once; otherwise the url is loaded, with progress shown while it
     * loads and placeholder shown when nothing can be loaded.
     */
    static void loadThumbnail(AsyncUrlImageView image, Bitmap cached, String url, View progress, View placeholder) {
        if (image == null) {
            return;
        }
        if (placeholder != null) {
            placeholder.setVisibility(View.INVISIBLE);
        }
        image.setTag(null);
        if (cached != null) {
            image.setImageBitmap(cached);
            image.setVisibility(View.VISIBLE);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            image.setImageDrawable(null);
            if (placeholder != null) {
                placeholder.setVisibility(View.VISIBLE);
            }
            return;
        }
        // AsyncUrlImageView applies the bitmap only while the view's tag still holds this url.
        image.setTag(url);
        image.load(url, progress, placeholder, 0);
    }
}
