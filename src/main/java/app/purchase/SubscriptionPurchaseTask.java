/*
 * Verifies Play Billing subscription purchases with the app's subscription endpoint and marks them
 * as purchased in the local ConanStore. It follows the same flow as the one-time purchase task:
 * startVerification stores the purchases, and execute sends one POST per purchased item through
 * the base request and saves those that pass, but it carries no content id or comic ids. Error
 * text is prefixed unless the status is 41.
 */
package app.purchase;

import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import app.api.error.ApiSchemeException;
import app.api.error.AsyncWebApi;
import app.db.ConanStore;
import app.log.Logger2;
import app.util.RequestParam;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPurchaseTask extends AsyncWebApi {
    /**
     * Set by startVerification; execute reads its purchase list, so startVerification has to come
     * first.
     */
    PurchaseQueryResult purchaseResult = null;
    protected String prefix;
    protected final String originalJsonKey;
    protected final String purchaseStateKey;
    protected final String purchaseTimeKey;
    protected final String orderIdKey;
    protected final String productIdKey;
    protected final String packageNameKey;
    protected final String purchaseTokenKey;
    protected final String signatureKey;

    @Override
    protected boolean parseResponse() {
        return true;
    }

    @Override
    protected boolean usesPost() {
        return true;
    }

    public SubscriptionPurchaseTask(Context context) {
        super(context, context.getString(R.string.url_subs_verify_purchase));

        signatureKey = "signature";
        purchaseTokenKey = "purchase_token";
        packageNameKey = "package_name";
        productIdKey = "product_id";
        orderIdKey = "order_id";
        purchaseTimeKey = "purchase_time";
        purchaseStateKey = "purchase_state";
        originalJsonKey = "original_json";
    }

    protected ArrayList buildPurchaseParams(Purchase purchase) {
        ArrayList params = new ArrayList();
        params.add(new RequestParam(purchaseTokenKey, purchase.getPurchaseToken()));
        params.add(new RequestParam(signatureKey, purchase.getSignature()));
        params.add(new RequestParam(packageNameKey, purchase.getPackageName()));
        params.add(new RequestParam(productIdKey, purchase.getProducts().get(0)));
        params.add(new RequestParam(orderIdKey, purchase.getOrderId()));
        params.add(new RequestParam(purchaseTimeKey, purchase.getPurchaseTime()));


        // purchase_state is taken from the original JSON, defaulting to 0 when the field is absent
        // or the JSON cannot be parsed.
        int state = 0;

        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            state = json.optInt("purchaseState");
        } catch (JSONException e) {
            Logger2.log("jsonException occurred. " + e.getMessage());
        }

        params.add(new RequestParam(purchaseStateKey, state));
        params.add(new RequestParam(originalJsonKey, purchase.getOriginalJson()));
        return params;
    }


    /**
     * Reuses the stored item for the product when there is one, so fields this task does not set
     * are kept, and overwrites only its JSON and purchased flag.
     */
    protected void savePurchase(ConanStore store, Purchase purchase) {
        String productId = purchase.getProducts().get(0);
        PurchaseItem purchaseItem = store.getPurchase(productId);
        if (purchaseItem == null) {
            purchaseItem = new PurchaseItem(productId);
        }

        purchaseItem.jsonPurchase = purchase.getOriginalJson();
        purchaseItem.isPurchased = true;
        store.savePurchase(purchaseItem);
    }

    @Override
    protected boolean execute() throws ApiSchemeException {
        ConanStore store = new ConanStore(context);
        store.openWritable();
        boolean verifyErrored = false;

        ArrayList<Purchase> purchases = (ArrayList<Purchase>) purchaseResult.purchases;

        for (Purchase purchase : purchases) {

            String productId = purchase.getProducts().get(0);

            // The test subscription is stored without server verification.
            if ("jp.co.sylalio.conanportal.android.item.subscription.test001".equals(productId)) {
                savePurchase(store, purchase);
                // Counts as success without any request for the test product.
                succeeded = Boolean.valueOf(true);

                continue;
            }

            // Only state 1, PURCHASED in the billing library, is sent; pending or unknown
            // subscriptions are skipped and are not errors.
            if (purchase.getPurchaseState() != 1) {
                continue;
            }


            // Each purchase gets a fresh parameter list before the base request runs.
            params = buildPurchaseParams(purchase);

            if (super.execute()) {
                Logger2.log("Verified productId = " + productId);

                savePurchase(store, purchase); continue;
            }
            Logger2.log("Verify ERROR !!! productId = " + productId);

            // The loop continues after a failed verification, so one bad subscription does not
            // block the rest; the overall result is false.
            verifyErrored = true;
        }


        store.close();
        return !verifyErrored;
    }

    @Override
    public String getErrorMessage() {
        // Status 41 has its own fatal message from onFailure and is shown without the prefix;
        // every other message is preceded by prefix from setPrefix.
        if (status == 41) {
            return super.getErrorMessage();
        }
        return prefix + super.getErrorMessage();
    }

    @Override
    protected boolean onFailure() {
        // Returns true only for 90, clearing the message; 99, 41 and 9 each get a fixed message,
        // and any other status leaves errorMessage as it was.
        if (status == 99) {
            errorMessage = context.getString(R.string.msg_error_server);
            return false;
        }
        if (status == 90) {

            errorMessage = null;
            return true;
        }
        if (status == 41) {

            errorMessage = context.getString(R.string.err_msg_fatal);
        } else if (status == 9) {
            errorMessage = context.getString(R.string.msg_service_stopped);
        }
        return false;
    }

    public void startVerification(BillingResult result, ArrayList purchases) {
        purchaseResult = new PurchaseQueryResult(result, purchases);
        super.executeAsync(null);
    }

    public PurchaseQueryResult getPurchaseResult() {
        return purchaseResult;
    }

    public void setPrefix(String value) {
        prefix = value;
    }
}
