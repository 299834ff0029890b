/*
 * Declares the callbacks a billing flow reports back through: setup completion, product-detail and
 * purchase queries, purchase updates, consumption, acknowledgement and purchase history, each
 * carrying the billing library's result where one is given.
 */
package app.billing2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

public interface PurchaseCallbacks {
    void onSkuDetailsResponse(BillingResult result, ArrayList responseCode, ArrayList list);

    void onPurchasesUpdated(List purchases);

    void onPurchasesQueried(List purchasesList, List responseCode);

    void onBillingSetupFinished(BillingResult result);

    void onPurchaseConsumed(BillingResult result, Purchase purchase);

    void onPurchaseAcknowledged(Purchase purchase, BillingResult result);

    void onPurchaseHistoryResponse(
            BillingResult result, ArrayList skuDetailsList, ArrayList purchaseHistoryRecordList);
}
