/*
 * Plain Serializable value holding a store product id with its price, linked content id, purchase
 * JSON and purchased flag.
 */
package jp.co.sylalio.conanportal.android.app.model;

import java.io.Serializable;

public class PurchaseItem implements Serializable {
    public String productId = null;
    public String price = null;

    public int contentId = 0;
    public String jsonPurchase = null;

    public boolean isPurchased = false;


    public PurchaseItem() {
    }

    public PurchaseItem(String _productId) {
        this.productId = _productId;
    }
    public PurchaseItem(String _productId, String _price) {
        this.productId = _productId;
        this.price = _price;
    }
    public PurchaseItem(String _productId, String _price, int _contentId) {
        this.productId = _productId;
        this.price = _price;
        this.contentId = _contentId;
    }

    @Override
    public int hashCode() {
        // productId is dereferenced directly, so it must be set before hashing or comparing.
        // contentId is left out here and in equals, so items that differ only in contentId are
        // equal.
        int result = productId.hashCode();
        result = 31 * result + ((price!=null) ? price.hashCode() : 0);
        result = 31 * result + ((jsonPurchase!=null) ? jsonPurchase.hashCode() : 0);
        result = 31 * result + (isPurchased ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PurchaseItem)) return false;

        PurchaseItem that = (PurchaseItem) o;

        if (isPurchased != that.isPurchased) return false;
        if (!productId.equals(that.productId)) return false;
        if (jsonPurchase != null ? !jsonPurchase.equals(that.jsonPurchase) : that.jsonPurchase != null)
            return false;
        return price != null ? price.equals(that.price) : that.price == null;
    }

    /**
     * Links the purchase to a content id after construction; this has no effect on equality.
     */
    public void setContentId(int contentId) {
        this.contentId = contentId;
    }
}
