package app.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import app.db.ConanStore;
import cache.ComicCache;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import list.ListItem;

/**
 * A comic (or a comic set) offered for sale with its purchase record, which may be unknown, and
 * the binding of its thumbnail. The purchase record carries the price once the store has been
 * queried.
 */
public class ComicBuyItem extends ListItem {

    public ComicItem comicItem;
    public PurchaseItem purchaseItem;

    /** Picked in the two-comic bundle's list. */
    private boolean selected = false;

    public ComicBuyItem(ComicItem comicItem, PurchaseItem purchaseItem) {
        this.comicItem = comicItem;
        this.purchaseItem = purchaseItem;
    }

    /**
     * Reads the comic (or the set) that the detail loader stored, with its thumbnail and purchase
     * record; null when it is not stored yet.
     */
    public static ComicBuyItem create(Context context, int comicId, boolean isSet) {
        ConanStore store = new ConanStore(context);
        store.openReadable();
        ComicItem comic = isSet ? store.getComicSeries(comicId) : store.getComic(comicId);
        if (comic == null) {
            store.close();
            return null;
        }
        if (isSet) {
            comic.thumbnail = store.getComicSetThumbnail(comic.id);
        }
        PurchaseItem purchase = comic.sku == null ? null : store.getPurchase(comic.sku);
        store.close();
        if (!isSet) {
            ComicCache cache = new ComicCache(context);
            cache.openReadable();
            comic.thumbnail = cache.getThumbnail(comic.id);
            cache.close();
        }
        return new ComicBuyItem(comic, purchase);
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

    /**
     * Keeps a downloaded thumbnail on the comic; a set's is also stored (a single comic's is
     * stored with the comic on the shelf once it is downloaded).
     */
    @Override
    public void saveThumbnail(Context context, Bitmap bitmap) {
        comicItem.thumbnail = bitmap;
        if (comicItem.isSet) {
            ConanStore store = new ConanStore(context);
            store.openWritable();
            store.saveComicSetThumbnail(comicItem);
            store.close();
        }
    }

    @Override
    protected int getThumbnailType() {
        return 1;
    }

    @Override
    public String getThumbnailUrl() {
        return comicItem.thumbnailUrl;
    }

    @Override
    public Bitmap getThumbnail() {
        return comicItem.thumbnail;
    }

    public ComicItem getComicItem() {
        return comicItem;
    }

    public int getId() {
        return comicItem.id;
    }

    public int getComicId() {
        return comicItem.id;
    }

    public int getGroupId() {
        return comicItem.group_id;
    }

    public String getSku() {
        return comicItem.sku;
    }

    public String getTitle() {
        return comicItem.title;
    }

    public String getAuthor() {
        return comicItem.author;
    }

    /** The comic's overview text from the server. */
    public String getHeader() {
        return comicItem.detail;
    }

    /** Null until the store has been queried for the price. */
    public String getPrice() {
        return purchaseItem == null ? null : purchaseItem.price;
    }

    public boolean isSpreadFlag() {
        return comicItem.openSinglePage;
    }

    /** A set of several volumes (opens as the series grid) rather than one comic. */
    public boolean isMultiVolume() {
        return comicItem.isSet;
    }

    /** The comics of a set; null for a single comic. */
    public List<Integer> getSeriesComicIds() {
        return comicItem.contents;
    }

    /** A trial (preview) download is offered. */
    public boolean isPreview() {
        return comicItem.temp_url != null;
    }

    /** The comic itself can be downloaded. */
    public boolean isAvailable() {
        return comicItem.binary_url != null;
    }

    /** Owned by the server's record or by the stored purchase. */
    public boolean isPurchased() {
        return comicItem.isPurchased || (purchaseItem != null && purchaseItem.isPurchased);
    }

    public void setPurchaseItem(PurchaseItem purchaseItem) {
        this.purchaseItem = purchaseItem;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
