package list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

/**
 * A list entry with a thumbnail: shown from memory when loaded, else downloaded from its URL
 * and handed to saveThumbnail.
 */
public abstract class ListItem {

    /** Keeps a downloaded thumbnail, in memory and in the store. */
    public abstract void saveThumbnail(Context context, Bitmap bitmap);

    /** The sampling size that the thumbnail is loaded with. */
    protected abstract int getThumbnailType();

    public abstract String getThumbnailUrl();

    public abstract Bitmap getThumbnail();

    /**
     * Shows the thumbnail in thumbnailPresenter; while it loads the progress view shows, and
     * without a thumbnail URL nonThumbnailPresenter shows instead.
     */
    public void bindThumbnail(AsyncUrlImageView thumbnailPresenter, ImageView nonThumbnailPresenter,
                              View progressbar) {
        progressbar.setVisibility(View.INVISIBLE);
        thumbnailPresenter.setTag(null);
        Bitmap thumbnail = getThumbnail();
        if (thumbnail != null) {
            thumbnailPresenter.setImageBitmap(thumbnail);
            thumbnailPresenter.setVisibility(View.VISIBLE);
            nonThumbnailPresenter.setVisibility(View.INVISIBLE);
            return;
        }
        String url = getThumbnailUrl();
        if (url == null) {
            thumbnailPresenter.setVisibility(View.INVISIBLE);
            nonThumbnailPresenter.setVisibility(View.VISIBLE);
            return;
        }
        thumbnailPresenter.setVisibility(View.INVISIBLE);
        nonThumbnailPresenter.setVisibility(View.INVISIBLE);
        thumbnailPresenter.setTag(url);
        thumbnailPresenter.setListener(new AsyncUrlImageView.OnImageLoadListener() {
            @Override
            public void onImageLoaded(Context context, Bitmap bitmap) {
                if (bitmap != null) {
                    saveThumbnail(context, bitmap);
                }
            }
        });
        thumbnailPresenter.load(url, progressbar, nonThumbnailPresenter, getThumbnailType());
    }
}
