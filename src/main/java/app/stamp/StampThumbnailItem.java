/*
 * Represents one stamp, optionally with its parent set, as a grid item. saveThumbnail stores
 * downloaded thumbnails on the stamp and in the database. bindThumbnail loads the full image from
 * image_url into a per-item loadedBitmap cache that is kept only in memory. StampDataManager
 * builds these items with the stamp's set, so the set-based free and purchased flags can be read.
 */
package app.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import app.db.ConanStore;
import list.ListItem;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

public class StampThumbnailItem extends ListItem {
    /**
     * Holds the image fetched by bindThumbnail. It stays null until a load succeeds, and a failed
     * load stores null again.
     */
    private Bitmap loadedBitmap = null;
    /**
     * Weak so the pending listener does not by itself keep the grip view from being garbage
     * collected.
     */
    private WeakReference viewRef = null;
    
    public StampSetItem stampSetItem;
    public StampItem stampItem;

    public StampThumbnailItem(StampItem stamp) {
        this.stampItem = stamp;
    }

    public StampThumbnailItem(StampItem stamp, StampSetItem set) {
        stampItem = stamp;
        stampSetItem = set;
    }

    @Override
    synchronized public void saveThumbnail(Context context, Bitmap bitmap) {
        stampItem.thumbnail = bitmap;

        ConanStore conanDB = new ConanStore(context);
        conanDB.openWritable();

        conanDB.updateStampThumbnail(stampItem.id, bitmap);

        conanDB.close();
    }

    @Override
    protected int getThumbnailType() {
        return 1;
    }

    @Override
    public String getThumbnailUrl() {
        return stampItem.thumbnailUrl;
    }

    @Override
    public Bitmap getThumbnail() {
        return stampItem.thumbnail;
    }
    
    public int getGenreId() {
        return stampItem.genre_id;
    }

    public int getId() {
        return stampItem.id;
    }

    public boolean isRegistered() {
        return stampItem.is_registered;
    }

    public int getParentId() {
        return stampItem.parent_id;
    }

    /**
     * Requires stampSetItem, which only the two-argument constructor sets.
     */
    public boolean isFree() {
        return stampSetItem.isFree;
    }

    public boolean isPurchased() {
        return stampSetItem.isPurchased;
    }
    
    public void setRegistered(boolean is_registered) {
        stampItem.is_registered = is_registered;
    }

    public void bindThumbnail(AsyncUrlImageView thumbnailPresenter,
                              ImageView nonThumbnailPresenter,
                              View progressbar,
                              final View grip) {

        // Hidden in every branch; only the load call is handed the bar.
        progressbar.setVisibility(View.INVISIBLE);
		if (loadedBitmap != null) {
			// 読込済
            thumbnailPresenter.setImageBitmap(loadedBitmap);
            thumbnailPresenter.setVisibility(View.VISIBLE);
            nonThumbnailPresenter.setVisibility(View.INVISIBLE);
        } else {
            // Uses image_url, not the thumbnailUrl that getThumbnailUrl returns.
            String url = stampItem.image_url;
    		if (url != null) {
    			// 読込待ち
                thumbnailPresenter.setVisibility(View.INVISIBLE);
                nonThumbnailPresenter.setVisibility(View.INVISIBLE);

                thumbnailPresenter.setTag(url);

                // Replaced on each bind, so only the latest grip is hidden when a load fails.
                viewRef = new WeakReference(grip);
                thumbnailPresenter.setListener(new AsyncUrlImageView.OnImageLoadListener() {
                    @Override
                    synchronized public void onImageLoaded(Context context, Bitmap bitmap) {
                        loadedBitmap = bitmap;
						// A null bitmap means the load produced no image, so the grip is hidden if
						// its view still exists.
						if (loadedBitmap == null) {
							View v = (View)viewRef.get();
							if (v != null) {
                                v.setVisibility(View.INVISIBLE);
                            }
						}
                    }
                });
				thumbnailPresenter.load(url, progressbar, nonThumbnailPresenter, this.getThumbnailType());
			} else {
    			// サムネイル無し
                thumbnailPresenter.setVisibility(View.INVISIBLE);
                // With no URL the grip is hidden at once, as in the failed-load case.
                grip.setVisibility(View.INVISIBLE);
                nonThumbnailPresenter.setVisibility(View.VISIBLE);
			}
        }
    }
}
