package app.billing2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks for billing results. The lists are raw, so callers and implementers must agree on
 * element types.
 */
public interface PurchaseCallbacks {
    void onSkuDetailsResponse(d_2 result, ArrayList responseCode, ArrayList list);

    void onPurchasesUpdated(List purchases);

    void onPurchasesQueried(List purchasesList, List responseCode);

    void onBillingSetupFinished(d_2 result);

    void onPurchaseConsumed(d_2 result, Purchase purchase);

    void onPurchaseAcknowledged(Purchase purchase, d_2 result);

    void onPurchaseHistoryResponse(
            d_2 result, ArrayList skuDetailsList, ArrayList purchaseHistoryRecordList);
}
