/*
 * Presents a stamp set together with its purchase record as a list item. The two static loaders
 * build one from the database. loadStampSet reads the set, its thumbnail and each contained
 * stamp's thumbnail. loadStampSetWithPurchase takes a set that is already loaded and adds only its
 * purchase record. The purchase-dependent getters fall back to null or false when no record
 * exists.
 */
package app.stamp;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;

import list.ListItem;
import app.db.ConanStore;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

public class StampSetThumbnail extends ListItem {
    public StampSetItem stampSet;
    public PurchaseItem purchase;

    /**
     * Constructor
     */
    public StampSetThumbnail(StampSetItem setItem, PurchaseItem purchaseItem) {
        this.stampSet = setItem;
        this.purchase = purchaseItem;

    }

    /**
     * DBから読み込む
     */
    public static StampSetThumbnail loadStampSet(Context context, int stampSetId) {
        ConanStore conanDB = new ConanStore(context);
        conanDB.openWritable();

        StampSetItem stampSet = conanDB.getStampSet(stampSetId);
        // Closes the store before returning null, so no session stays open when the set ID is
        // unknown.
        if (stampSet == null) {
            conanDB.close();
            return null;
        }

        stampSet.thumbnail = conanDB.getStampSetThumb(stampSetId);
        List contents = stampSet.contents;
        // A set with null contents gets only its own thumbnail loaded.
        if (contents != null) {
            Iterator iterator = contents.iterator();
            while (iterator.hasNext()) {
                StampItem stamp = (StampItem) iterator.next();
                stamp.thumbnail = conanDB.getStampItemThumb(stamp.id);
            }
        }

        PurchaseItem purchase = null;
        // Sets without an SKU get no purchase record, which the getters read as not purchased and
        // no price.
        if (stampSet.sku != null) {
            purchase = conanDB.getPurchase(stampSet.sku);
        }

        StampSetThumbnail stampSetThumbnail = new StampSetThumbnail(stampSet, purchase);
        conanDB.close();

        return stampSetThumbnail;
    }

    /**
     * DBチェックせずにスタンプセットを購入情報を生成。
     */
    public static StampSetThumbnail loadStampSetWithPurchase(Context context, StampSetItem stampSet) {
        ConanStore conanDB = new ConanStore(context);
        conanDB.openWritable();

        PurchaseItem purchase = null;
        // Assumes stampSet is non-null, since it is read directly for its SKU.
        if (stampSet.sku != null) {
            purchase = conanDB.getPurchase(stampSet.sku);
        }

        StampSetThumbnail stampSetThumbnail = new StampSetThumbnail(stampSet, purchase);
        conanDB.close();

        return stampSetThumbnail;
    }

    @Override
    synchronized public void saveThumbnail(Context context, Bitmap bitmap) {
        stampSet.thumbnail = bitmap;

        ConanStore conanDB = new ConanStore(context);
        conanDB.openWritable();

        conanDB.updateStampSetThumbnail(stampSet.id, bitmap);

        conanDB.close();
    }

    @Override
    protected int getThumbnailType() {
        return 1;
    }

    @Override
    public String getThumbnailUrl() {
        return stampSet.thumbnailUrl;
    }

    @Override
    public Bitmap getThumbnail() {
        return stampSet.thumbnail;
    }

    public List getContents() {
        return stampSet.getContents();
    }

    public String getDetail() {
        return stampSet.detail;
    }

    public int getId() {
        return stampSet.id;
    }

    public String getPrice() {
        return purchase == null ? null : purchase.price;
    }

    public String getProductId() {
        return purchase == null ? null : purchase.productId;
    }
    
    public String getTitle() {
        return stampSet.title_name;
    }

    /**
     * The free and new flags come from the set itself, while price and purchase state come from
     * the purchase record.
     */
    public boolean isFree() {
        return stampSet.isFree;
    }

    public boolean isNew() {
        return stampSet.isNew;
    }

    public boolean isPurchased() {
        return purchase == null ? false : purchase.isPurchased;
    }

    /**
     * Replaces the record, so later isPurchased and getPrice calls reflect the new purchase.
     */
    public void setPurchase(PurchaseItem purchase) {
        this.purchase = purchase;
    }
}
