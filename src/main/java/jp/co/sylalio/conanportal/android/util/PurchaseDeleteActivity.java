/*
 * Clears local records of in-app purchases. On creation it registers with BillingManager, queries
 * in-app purchases once setup succeeds, sends every purchase in state 1 for consumption, then
 * marks the consumed products as not purchased in ConanStore and finishes. Both query callbacks
 * funnel into one handler. Completion comes either per item, by counting acknowledgement callbacks
 * against the request list, or all at once through the batch callback. A failure at any step shows
 * a toast and finishes the activity.
 */
package jp.co.sylalio.conanportal.android.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import app.billing2.BillingManager;
import app.billing2.PurchaseCallbacks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.db.ConanStore;

import app.log.Logger2;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

public final class PurchaseDeleteActivity extends FragmentActivity implements PurchaseCallbacks {
    /**
     * Purchases sent for consumption; its size is the number of per-item results awaited.
     */
    private List<Purchase> purchasedItems = new ArrayList<>();
    /**
     * Results received so far, one entry per callback; null marks a failed item that still counts
     * toward completion but is skipped when updating the store.
     */
    private List<Purchase> consumedItems = new ArrayList<>();

    /**
     * Purchase updates are ignored; this screen only reacts to query and consumption results.
     */
    @Override
    public void onPurchasesUpdated(List items) {
    }

    @Override
    public void onPurchaseAcknowledged(Purchase purchase, BillingResult res) {
        if (res != null && purchase != null) {
            if (res.getResponseCode() != 0) {
                Logger2.log("PurchaseDeleteActivity#onConsumeItemFinished: result filaed. " + res.getResponseCode() + " " + res.getDebugMessage());
                // Response code 8 is still treated as done, so the product is cleared locally;
                // other failing codes add null.
                if (res.getResponseCode() == 8) {
                    this.consumedItems.add(purchase);
                } else {
                    this.consumedItems.add(null);
                }
            } else {
                Logger2.log("PurchaseDeleteActivity#onConsumeItemFinished: consumed. " + purchase.getOrderId() + ", " + (String)purchase.getSkus().get(0));
                this.consumedItems.add(purchase);
            }
        } else {
            Logger2.log("PurchaseDeleteActivity#onConsumeItemFinished: result filaed. " + (res != null ? res.getResponseCode() : null) + ' ' + (res != null ? res.getDebugMessage() : null));
            Toast.makeText((Context)this.getApplicationContext(), "購入履歴の削除に失敗しました", 0).show();
            this.consumedItems.add((Purchase)null);
        }

        Logger2.log("PurchaseDeleteActivity#onConsumeItemFinished: consumed: " + this.consumedItems.size() + ", Request: " + this.purchasedItems.size());
        // Completion is by count. Example: with 3 requested purchases, the third callback,
        // successful or not, brings the size to 3 and triggers the store update and finish;
        // earlier callbacks only record their result.
        if (this.consumedItems.size() >= this.purchasedItems.size()) {
            this.deletePurchaseHistory();
            Toast.makeText((Context)this.getApplicationContext(), "購入履歴を削除しました", 0).show();
            this.finish();
        }

    }

    @Override
    public void onPurchaseConsumed(BillingResult res, Purchase purchase) {
    }

    @Override
    public void onBillingSetupFinished(BillingResult res) {
        // Setup must succeed before querying; a non-zero code ends the screen.
        if (res.getResponseCode() != 0) {
            Logger2.log("PurchaseDeleteActivity#onSetupFinished: result filaed. " + res.getDebugMessage());
            Toast.makeText((Context)this.getApplicationContext(), "GBLの接続に失敗しました", 0).show();
            this.finish();
        } else {
            BillingManager.instance.queryPurchasesByType("inapp");
        }

    }

    private final void onQueryPurchasesFinished(BillingResult res, ArrayList skuDetails, ArrayList purchases, ArrayList purchaseHistory) {
        // The outcome depends only on the response code and the purchase history list.
        if (res.getResponseCode() != 0 || purchaseHistory == null) {
            Logger2.log("PurchaseDeleteActivity#onQueryItemFinished: result filaed. " + res.getResponseCode() + " " + res.getDebugMessage());
            Toast.makeText((Context)this.getApplicationContext(), "購入履歴の取得に失敗しました", 0).show();
            this.finish();
        } else if (purchaseHistory.size() == 0) {
            Logger2.log("PurchaseDeleteActivity#onQueryItemFinished: purchasedItem is nothing.");
            Toast.makeText((Context)this.getApplicationContext(), "購入履歴はありません", 0).show();
            this.finish();
        } else {
            Iterator iterator = purchaseHistory.iterator();

            while(iterator.hasNext()) {
                Purchase purchase = (Purchase)iterator.next();
                Logger2.log("PurchaseDeleteActivity#onQueryItemFinished: " + (String)purchase.getSkus().get(0) + ":" + purchase.getPurchaseState());
                // Only purchases in state 1 are queued; others are just logged.
                if (purchase.getPurchaseState() == 1) {
                    Logger2.log("PurchaseDeleteActivity#onQueryItemFinished: " + purchase.getOrderId());
                    this.purchasedItems.add(purchase);
                }
            }

            // This handler does not finish the activity; finishing is left to the result callbacks
            // onPurchaseAcknowledged and onPurchasesQueried.
            BillingManager.instance.consumePurchases(this.purchasedItems);
            Logger2.log("PurchaseDeleteActivity#onQueryItemFinished: finish.");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering the listener before initialize lets the setup result reach
        // onBillingSetupFinished.
        BillingManager.instance.setListener((PurchaseCallbacks)this);
        BillingManager.instance.initialize((Context)this);
    }

    @Override
    protected void onDestroy() {
        // Tears down the billing connection and empties both lists, because
        // BillingManager.instance is a shared static object.
        BillingManager.instance.destroy();
        this.purchasedItems.clear();
        this.consumedItems.clear();
        Logger2.log("PurchaseDeleteActivity#onDestory");
        super.onDestroy();
    }

    @Override
    public void onSkuDetailsResponse(BillingResult res, ArrayList skuDetails, ArrayList purchaseHistory) {
        // Both query callbacks forward here, and in each of them the purchaseHistory argument is
        // the list that gets consumed.
        this.onQueryPurchasesFinished(res, skuDetails, (ArrayList)null, purchaseHistory);
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult res, ArrayList purchases, ArrayList purchaseHistory) {
        this.onQueryPurchasesFinished(res, (ArrayList)null, purchases, purchaseHistory);
    }

    @Override
    public void onPurchasesQueried(List queriedCompletes, List queryingErrors) {
        // The batch path needs both lists. Errors with a non-zero code are only logged and every
        // completed purchase is recorded. The store update and finish then happen at once, without
        // comparing counts to the request.
        if (queryingErrors != null && queriedCompletes != null) {
            Iterator iterator = queryingErrors.iterator();

            while(iterator.hasNext()) {
                BillingResult res = (BillingResult)iterator.next();
                if (res.getResponseCode() != 0) {
                    Logger2.log("PurchaseDeleteActivity#onConsumeMultiItemFinished: res: " + res.getResponseCode() + ", " + res.getDebugMessage() + ' ');
                }
            }

            iterator = queriedCompletes.iterator();

            while(iterator.hasNext()) {
                Purchase purchase = (Purchase)iterator.next();
                Logger2.log("PurchaseDeleteActivity#onConsumeMultiItemFinished: consumed. " + purchase.getOrderId() + ", ");
                this.consumedItems.add(purchase);
            }

            this.deletePurchaseHistory();
            Toast.makeText((Context)this.getApplicationContext(), "購入履歴を削除しました", 0).show();
            this.finish();
            Logger2.log("PurchaseDeleteActivity#onConsumeMultiItemFinished: finish");
        } else {
            Logger2.log("PurchaseDeleteActivity#onConsumeMultiItemFinished: result filaed. ");
            Toast.makeText((Context)this.getApplicationContext(), "購入履歴の取得に失敗しました", 0).show();
            this.finish();
        }

    }

    // Marks every consumed product as no longer purchased in the local store.
    private final void deletePurchaseHistory() {
        Logger2.log("deletePurchaseHistory: start");
        // The store is opened writable for the whole loop and closed after the last save.
        ConanStore store = new ConanStore((Context)this);
        store.openWritable();

        ArrayList skuList;
        Iterator<Purchase> iterator = this.consumedItems.iterator();

        while(iterator.hasNext()) {
            Purchase purchase = (Purchase)iterator.next();
            String skuId;
            if (purchase != null) {
                skuList = purchase.getSkus();
                // The first SKU of a purchase is taken as its product id; entries that are null or
                // have no SKU list are skipped.
                skuId = (String)(skuList != null ? (String)skuList.get(0) : null);
            } else {
                skuId = null;
            }

            if (skuId != null) {
                Logger2.log("deletePurchaseHistory: " + (String)purchase.getSkus().get(0));
                PurchaseItem item = new PurchaseItem();
                item.productId = (String)purchase.getSkus().get(0);
                item.isPurchased = false;
                store.savePurchase(item);
            }
        }

        store.close();
    }
}
