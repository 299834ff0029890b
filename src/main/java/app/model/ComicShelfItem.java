/*
 * Represents one comic slot on a bookshelf grid: bindView draws the thumbnail cell and bindDetails
 * fills the detail panel from the wrapped ComicData. A thumbnail already held on the data is shown
 * directly; otherwise a URL load is started with this item as listener, and onImageLoaded stores
 * the bitmap on the data and saves the comic to ComicCache, so a later bind can take the direct
 * path. Download state comes from whether cashPath names an existing file, and it drives the
 * dimming, the cache icon and the buy or delete buttons. An item with null data or id 0 acts as an
 * empty slot.
 */
package app.model;

import util.ResourceUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.IdRes;
import app.ids.LayoutIds;

import java.io.File;

import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;

import cache.ComicCache;

public class ComicShelfItem extends ShelfItemBase {

    public ComicShelfItem() {

    }

    public ComicShelfItem(ComicData data) {
        super(data);
    }

    @Override
    public void onImageLoaded(Context context, Bitmap bitmap) {
        ((ComicData) data).thumbnail = bitmap;
        // The bitmap is stored on the data first so the save includes it; a cache is opened just
        // for this save and closed right after.
        ComicCache cache = new ComicCache(context);
        cache.open();
        cache.saveComic((ComicData) data);
        cache.close();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.shelfItem;
    }

    @Override
    public void bindView(View view, final int position) {
        final AsyncUrlImageView asyncUrlImageView = (AsyncUrlImageView) view
                .findViewById(IdRes.thumbnail);
        final ImageView noImage = (ImageView) view
                .findViewById(IdRes.noImage);
        final TextView title = (TextView) view.findViewById(IdRes.title);
        final View cache = view.findViewById(IdRes.cacheIcon);
        final View cell = view.findViewById(IdRes.cell);
        View indicator = view
                .findViewById(IdRes.indicator);
        title.setVisibility(View.INVISIBLE);
        // num cycles 1 to 4 across positions, for example position 5 gives 2, and is formatted
        // into the background name; the background is set only when the lookup returns a positive
        // id.
        int num = position % 4 + 1;
        int resId = ResourceUtil.getFormattedResourceId(view.getContext(), "%s_%d", "img_bookshelf_width", num);
        if (resId > 0) {
            cell.setBackgroundResource(resId);
        }
        // A recycled view may still be loading an earlier item's URL, so that load is cancelled
        // and its tag cleared before this item binds.
        if (asyncUrlImageView.isLoading()) {
            asyncUrlImageView.cancel();
            asyncUrlImageView.setTag(null);
        }
        indicator.setVisibility(View.INVISIBLE);

        // Id 0 is treated like missing data; all three images stay hidden, and the title was
        // already hidden above.
        if (data == null || ((ComicData) data).id == 0) {
            asyncUrlImageView.setVisibility(View.INVISIBLE);

            noImage.setVisibility(View.INVISIBLE);
            cache.setVisibility(View.INVISIBLE);
        } else {
            if (((ComicData) data).thumbnail != null) {
                asyncUrlImageView.setImageBitmap(((ComicData) data).thumbnail);

                asyncUrlImageView.setVisibility(View.VISIBLE);

                noImage.setVisibility(View.INVISIBLE);
            } else if (((ComicData) data).thumbnailUrl != null) {
                asyncUrlImageView.setVisibility(View.INVISIBLE);
                // The URL is kept as the view's tag, the same tag that is cleared above when a
                // load is cancelled.
                asyncUrlImageView.setTag(((ComicData) data).thumbnailUrl);
                noImage.setVisibility(View.INVISIBLE);
                // Registering this item means a finished load reaches onImageLoaded, which caches
                // the bitmap.
                asyncUrlImageView.setListener(this);
                asyncUrlImageView.load(((ComicData) data).thumbnailUrl, indicator,
                        noImage, 2);
            } else {
                asyncUrlImageView.setVisibility(View.INVISIBLE);
                noImage.setVisibility(View.VISIBLE);
            }
            // Comics not yet downloaded are dimmed and marked
            if (isDownloaded()) {
                asyncUrlImageView.setAlpha(1.0f);
                cache.setVisibility(View.INVISIBLE);
            } else {
                asyncUrlImageView.setAlpha(0.5f);
                cache.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void bindDetails(View view) {
        Button delete = (Button) view.findViewById(IdRes.deleteButton);
        Button buy = (Button) view.findViewById(IdRes.buyButton);
        TextView comicTitle = (TextView) view.findViewById(IdRes.title);
        TextView detail = (TextView) view.findViewById(IdRes.detail);
        // For an empty slot nothing is set, so the panel keeps whatever it showed before.
        if (data != null && ((ComicData) data).id != 0) {
            if (isDownloaded()) {
                buy.setVisibility(View.INVISIBLE);
                delete.setVisibility(View.VISIBLE);
            } else {
                buy.setVisibility(View.VISIBLE);
                delete.setVisibility(View.INVISIBLE);
            }
            view.setTag(this);
            comicTitle.setText(((ComicData) data).title);
            detail.setText(((ComicData) data).detail);
        }
    }

    /**
     * True only when cashPath is set and the file exists on disk, so a path to a deleted file
     * counts as not downloaded; data is dereferenced directly, and both callers check it first.
     */
    public boolean isDownloaded() {
        return ((ComicData) data).cashPath != null
                && new File(((ComicData) data).cashPath).exists();
    }
}
