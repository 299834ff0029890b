package app.stamp;

import android.view.View;
import android.widget.ImageView;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

/**
 * A comic offered for sale with its purchase record (which may be unknown), and the binding of
 * its thumbnail.
 */
public class ComicBuyItem {

    public ComicItem comicItem;
    public PurchaseItem purchaseItem;

    public ComicBuyItem(ComicItem comicItem, PurchaseItem purchaseItem) {
        this.comicItem = comicItem;
        this.purchaseItem = purchaseItem;
    }

    /**
     * Shows the comic's thumbnail; placeholder shows when it can't be loaded.
     */
    public void bind(AsyncUrlImageView image, ImageView badge, View placeholder) {
        if (badge != null) {
            badge.setVisibility(View.INVISIBLE);
        }
        AnimThumbBinder.loadThumbnail(image, comicItem.thumbnail, comicItem.thumbnailUrl, null, placeholder);
    }
}
