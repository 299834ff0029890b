package app.billing2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Empty defaults so subclasses override only what they need. onPurchaseAcknowledged has no default
 * here, so every concrete subclass must implement it.
 */
public abstract class PurchaseCallbacksAdapter implements PurchaseCallbacks {
    @Override
    public void onSkuDetailsResponse(d_2 result, ArrayList responseCode, ArrayList list) {
    }
    @Override
    public void onPurchasesUpdated(List purchases) {
    }
    @Override
    public void onPurchasesQueried(List purchasesList, List responseCode) {
    }
    @Override
    public void onBillingSetupFinished(d_2 result) {
    }
    @Override
    public void onPurchaseConsumed(d_2 result, Purchase purchase) {
    }
    @Override
    public void onPurchaseHistoryResponse(
            d_2 result, ArrayList skuDetailsList, ArrayList purchaseHistoryRecordList) {
    }
}
