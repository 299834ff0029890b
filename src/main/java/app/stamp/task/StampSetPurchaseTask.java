/*
 * Reports a stamp set purchase by sending its sku as "product_id", with the parameter built once
 * in the constructor. On success, the set and its purchase record are marked purchased in the
 * database, and the free-stamp setting is cleared. On failure, only error code 9 also clears that
 * setting.
 */
package app.stamp.task;

import app.api.ApiResultLoader;
import app.util.RequestParam;
import app.db.ConanStore;
import app.pref.AppSettings;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

public class StampSetPurchaseTask extends ApiResultLoader {

    protected StampSetItem stampSet;

    public StampSetPurchaseTask(Context context, StampSetItem stampSet) {
        super(context, context.getString(2131886913), null);
        this.stampSet = stampSet;
        buildParams();
    }

    @Override
    protected boolean parseResponse() {
        clearAdFlag();

        // purchase
        ConanStore db = new ConanStore(getContext());
        db.openReadable();

        stampSet.isPurchased = true;
        db.updateStampSetPurchased(stampSet.id, true);
        // Reuses the stored purchase record for this sku, or creates a new one, so savePurchase
        // writes it with isPurchased set.
        PurchaseItem item = db.getPurchase(stampSet.sku);
        if(item == null) {
            item = new PurchaseItem(stampSet.sku);
        }
        item.isPurchased = true;
        db.savePurchase(item);
        db.close();
        return true;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        // Every branch returns false; code 9 additionally clears the free-stamp setting.
        if(errorCode == 99) {
            return false;
        } else if(errorCode == 9) {
            clearAdFlag();
            return false;
        }
        return false;
    }

    void buildParams() {
        // A null set or an empty sku leaves params untouched.
        if(stampSet == null || TextUtils.isEmpty(stampSet.sku)) {
            return;
        }

        params = new ArrayList<RequestParam>();
        params.add(new RequestParam("product_id", stampSet.sku));
    }

    void clearAdFlag() {
        AppSettings settings = new AppSettings(getContext());
        settings.setFreeGetStamp(false);
    }
}
