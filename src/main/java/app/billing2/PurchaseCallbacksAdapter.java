/*
 * Gives empty bodies for the billing callbacks so a subclass overrides only the ones it needs.
 * onPurchaseAcknowledged has no body here, so every concrete subclass must still implement it.
 */
package app.billing2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

public abstract class PurchaseCallbacksAdapter implements PurchaseCallbacks {
    @Override
    public void onSkuDetailsResponse(BillingResult result, ArrayList responseCode, ArrayList list) {
    }
    @Override
    public void onPurchasesUpdated(List purchases) {
    }
    @Override
    public void onPurchasesQueried(List purchasesList, List responseCode) {
    }
    @Override
    public void onBillingSetupFinished(BillingResult result) {
    }
    @Override
    public void onPurchaseConsumed(BillingResult result, Purchase purchase) {
    }
    @Override
    public void onPurchaseHistoryResponse(
            BillingResult result, ArrayList skuDetailsList, ArrayList purchaseHistoryRecordList) {
    }
}
