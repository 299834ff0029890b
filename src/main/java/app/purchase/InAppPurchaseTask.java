/*
 * Verifies one-time Play Billing purchases with the app's server and records them in the local
 * ConanStore. A caller hands purchases in through startVerification or verifyPurchase, which store
 * them in purchaseResult and start the base class's asynchronous run; execute walks that list,
 * builds POST parameters per purchase, sends them through the base request and saves each one that
 * passes. Comic id selections travel alongside: a list given to the constructor is sent and also
 * written to the "VerifyApi" preferences under the order id, so a later run with an empty list can
 * read it back.
 */
package app.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseTask extends AsyncWebApi {
    private final String comicIdsKey;
    private final String purchasedComicIdListKey;
    protected final String originalJsonKey;
    protected final String contentIdKey;
    protected final String purchaseStateKey;
    protected final String purchaseTimeKey;
    protected final String orderIdKey;
    protected final String productIdKey;
    protected final String packageNameKey;
    protected final String purchaseTokenKey;
    protected final String signatureKey;
    /**
     * Set by startVerification or verifyPurchase; execute dereferences it, so one of those must
     * run before it.
     */
    PurchaseQueryResult purchaseResult = null;
    /**
     * Positive only when built with a single content id; zero means the content id, if any, comes
     * from the stored PurchaseItem.
     */
    protected int contentId;
    /**
     * null skips the comic id step entirely; an empty list means look up ids saved for the order;
     * a non-empty list is sent once and then replaced with an empty list.
     */
    private ArrayList comicIds = null;
    protected String titlePrefix;

    @Override
    protected boolean parseResponse() {
        return true;
    }

    @Override
    protected boolean usesPost() {
        return true;
    }

    public InAppPurchaseTask(Context context, int contentId) {
        super(context, context.getString(R.string.url_unit_verify_purchase));

        signatureKey = "signature";
        purchaseTokenKey = "purchase_token";
        packageNameKey = "package_name";
        productIdKey = "product_id";
        orderIdKey = "order_id";
        purchaseTimeKey = "purchase_time";
        purchaseStateKey = "purchase_state";
        contentIdKey = "content_id";
        originalJsonKey = "original_json";
        comicIdsKey = "comic_ids";
        purchasedComicIdListKey = "PurchasedComicIdList";
        this.contentId = contentId;
        comicIds = new ArrayList();
    }

    public InAppPurchaseTask(Context context, ArrayList selectedComicIds) {
        super(context, context.getString(R.string.url_unit_verify_purchase));

        signatureKey = "signature";
        purchaseTokenKey = "purchase_token";
        packageNameKey = "package_name";
        productIdKey = "product_id";
        orderIdKey = "order_id";
        purchaseTimeKey = "purchase_time";
        purchaseStateKey = "purchase_state";
        contentIdKey = "content_id";
        originalJsonKey = "original_json";
        comicIdsKey = "comic_ids";
        purchasedComicIdListKey = "PurchasedComicIdList";
        contentId = 0;
        this.comicIds = selectedComicIds;
    }

    protected ArrayList buildPurchaseParams(Purchase purchase) {
        ArrayList params = new ArrayList();
        params.add(new RequestParam(purchaseTokenKey, purchase.getPurchaseToken()));
        params.add(new RequestParam(signatureKey, purchase.getSignature()));
        params.add(new RequestParam(packageNameKey, purchase.getPackageName()));
        params.add(new RequestParam(productIdKey, purchase.getProducts().get(0)));
        params.add(new RequestParam(orderIdKey, purchase.getOrderId()));
        params.add(new RequestParam(purchaseTimeKey, purchase.getPurchaseTime()));

        if (comicIds != null) {
            // An empty list means this task has no selection of its own, so ids saved under this
            // order id by an earlier run are sent instead, if there are any.
            if (comicIds.isEmpty()) {
                String orderId = purchase.getOrderId();

                if (TextUtils.isEmpty(orderId)) {
                    orderId = "";
                }

                comicIds = getPurchasedComicIds(context, orderId);

                if (!comicIds.isEmpty()) {
                    params.add(new RequestParam(comicIdsKey, new JSONArray(comicIds)));
                }
            } else {
                // Sending and saving happen together so a later task for the same order, built
                // with an empty list, can recover the same ids.
                params.add(new RequestParam(comicIdsKey, new JSONArray(comicIds)));
                savePurchasedComicIds(context, purchase);
            }
        }


        // optInt gives 0 when purchaseState is absent, and state also stays 0 if the original JSON
        // fails to parse.
        int state = 0;

        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            state = json.optInt("purchaseState");
        } catch (JSONException e) {
            Logger2.log("jsonException occurred. " + e.getMessage());
        }

        params.add(new RequestParam(purchaseStateKey, state));
        params.add(new RequestParam(originalJsonKey, purchase.getOriginalJson()));
        // Resetting here means only the first purchase handled by this task uses the constructor's
        // ids; with [3, 5] and two purchases, the first sends [3, 5] and the second looks up ids
        // saved under its own order id.
        comicIds = new ArrayList();
        return params;
    }

    protected void savePurchase(ConanStore store, Purchase purchase) {
        String productId = purchase.getProducts().get(0);
        PurchaseItem purchaseItem = store.getPurchase(productId);
        if (purchaseItem == null) {
            purchaseItem = new PurchaseItem(productId);
        }

        // A comic-list task has contentId 0, so it leaves any content id already on the stored
        // item untouched.
        if (this.contentId > 0) {
            purchaseItem.contentId = this.contentId;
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

            // Test products are stored without server verification.
            if ("jp.co.sylalio.conanportal.android.item.test001".equals(productId) || "android.test.purchased".equals(productId)) {

                savePurchase(store, purchase);
                // Marks the run as successful even though no request was sent for this product.
                succeeded = Boolean.valueOf(true);

                continue;
            }

            // State 1 is PURCHASED in the billing library; pending and unknown purchases are
            // skipped without counting as errors.
            if (purchase.getPurchaseState() != 1) {
                continue;
            }


            // params is replaced for every purchase, so each base request carries only this
            // purchase's fields.
            params = buildPurchaseParams(purchase);
            int localContentId = this.contentId;

            PurchaseItem purchaseItem = store.getPurchase(productId);

            // Example: a comic-list task (contentId 0) verifying a product stored earlier with
            // content id 12 sends content_id 12; with no stored item, no content_id is sent.
            if (localContentId <= 0 && purchaseItem != null) {
                localContentId = purchaseItem.contentId;
            }
            if (localContentId > 0) {
                params.add(new RequestParam(contentIdKey, localContentId));
            }


            if (super.execute()) {
                Logger2.log("Verified sku = " + productId);

                savePurchase(store, purchase); continue;
            }
            Logger2.log("Verify ERROR !!! sku = " + productId);

            // A failure does not stop the loop; the remaining purchases are still verified and the
            // method reports false at the end.
            verifyErrored = true;
        }


        store.close();
        return !verifyErrored;
    }

    @Override
    public String getErrorMessage() {
        // titlePrefix comes from setTitlePrefix and is placed in front of every message, including
        // the ones set in onFailure.
        return titlePrefix + super.getErrorMessage();
    }

    @Override
    protected boolean onFailure() {
        // Only status 90 returns true and clears the message; 99 and 9 set their own messages, and
        // any other status leaves errorMessage as it was.
        if (status == 99) {
            errorMessage = context.getString(R.string.msg_error_server);
            return false;
        }
        if (status == 90) {

            errorMessage = null;
            return true;
        }
        if (status == 9) {
            errorMessage = context.getString(R.string.msg_service_stopped);
        }
        return false;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public void startVerification(BillingResult result, ArrayList purchases) {
        purchaseResult = new PurchaseQueryResult(result, purchases);
        super.executeAsync(null);
    }

    public void verifyPurchase(Purchase purchase) {
        // Wraps a single purchase with response code 0, OK in the billing library, so it goes
        // through the same path as a queried list.
        BillingResult result = BillingResult.newBuilder().setResponseCode(0).build();
        ArrayList purchases = new ArrayList();
        purchases.add(purchase);
        purchaseResult = new PurchaseQueryResult(result, purchases);
        super.executeAsync(null);
    }

    /**
     * Reads the JSON saved by savePurchasedComicIds under key and returns its selectComicId
     * entries as Integers; a missing entry gives an empty list, and on any parse error the ids
     * read so far are returned.
     */
    public ArrayList getPurchasedComicIds(Context context, String key) {
        ArrayList comicIds = new ArrayList();

        if (TextUtils.isEmpty(key)) {
            key = "";
        }

        SharedPreferences pref = context.getSharedPreferences("VerifyApi", 0);

        try {
            String purchasedString = pref.getString(key, "");
            Logger2.log("purchasedString" + purchasedString);

            if (!TextUtils.isEmpty(purchasedString)) {
                JSONObject json = new JSONObject(purchasedString);
                JSONArray comicIdArray = json.getJSONArray("selectComicId");

                for (int i = 0; i < comicIdArray.length(); i++) {
                    comicIds.add(Integer.valueOf(comicIdArray.getInt(i)));
                }
            }
        } catch (Exception ex) {
            Logger2.log("VerifyApi#getPurchasedComicIdList is exception." + ex.getMessage());
        }

        return comicIds;
    }

    public PurchaseQueryResult getPurchaseResult() {
        return purchaseResult;
    }

    public void savePurchasedComicIds(Context context, Purchase purchase) {
        // Nothing is stored for an empty selection, so a later lookup for this order finds no
        // entry.
        if (comicIds.isEmpty()) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("VerifyApi", 0);
        SharedPreferences.Editor editor = pref.edit();

        try {
            String orderId = purchase.getOrderId();

            JSONObject purchasedComicJson = new JSONObject();
            JSONArray purchasedComicIdArray = new JSONArray(comicIds);
            purchasedComicJson.put("originalJson", purchase.getOriginalJson());
            purchasedComicJson.put("selectComicId", purchasedComicIdArray);
            // The entry also holds the original purchase JSON and a false verifyed flag;
            // getPurchasedComicIds reads back only selectComicId.
            purchasedComicJson.put("verifyed", false);

            editor.putString(orderId, purchasedComicJson.toString());
            editor.apply();
        } catch (Exception ex) {
            Logger2.log("VerifyApi#setPurchasedComicIdList is exception." + ex.getMessage());
        }
    }

    public void setTitlePrefix(String localizedTitlePrefix) {
        titlePrefix = localizedTitlePrefix;
    }
}
