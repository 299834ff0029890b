/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is not
 * served here, and there is no Play Store to pay). It answers unpaid: nothing is owned, and a
 * purchase flow ends as one the user left without paying (USER_CANCELED, no purchase). Product
 * queries answer from the store's catalog, read from stubs/play-catalog.json (system property
 * billing.catalog): each product's id, type (inapp or subs) and formatted price.
 *
 * Only tests may change that, through the package-private *ForTests methods below (no main code
 * is in this package): they add products to the catalog and let a flow end paid, which then
 * records an owned purchase that can be queried, acknowledged and consumed, or hold a purchase
 * still waiting for its payment.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Product id → {type, product JSON}: the catalog file's products, and those tests add. */
    private static final Map<String, String[]> catalog = new LinkedHashMap<>();
    /** The owned purchases, and the product type of each. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<Purchase, String> ownedTypes = new LinkedHashMap<>();
    private static boolean paid;
    private static int orderCount;

    static {
        loadCatalog();
    }

    private static void loadCatalog() {
        File file = new File(System.getProperty("billing.catalog", "stubs/play-catalog.json"));
        try {
            JSONArray products = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                addProduct(product.getString("type"), product.getString("productId"), product.getString("price"));
            }
        } catch (IOException | JSONException e) {
            // A missing or malformed catalog file throws during class initialization, so every
            // later use of this class fails as well. Play Billing reads no file.
            throw new IllegalStateException("no store catalog in " + file.getAbsolutePath(), e);
        }
    }

    /** Puts a product on sale as Play describes it: its one-time offer, or its subscription offer. */
    private static void addProduct(String type, String productId, String price) throws JSONException {
        JSONObject json = new JSONObject().put("productId", productId).put("type", type).put("price", price);
        if ("subs".equals(type)) {
            JSONArray phases = new JSONArray().put(new JSONObject().put("formattedPrice", price));
            json.put("subscriptionOfferDetails", new JSONArray().put(
                    new JSONObject().put("offerIdToken", productId + ".offer").put("pricingPhases", phases)));
        } else {
            json.put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price));
        }
        catalog.put(productId, new String[] {type, json.toString()});
    }

    static synchronized void addProductForTests(String type, String productId, String price) {
        try {
            addProduct(type, productId, price);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static synchronized void setPaidForTests(boolean paidFlows) {
        paid = paidFlows;
    }

    static synchronized void addOwnedForTests(String type, Purchase purchase) {
        owned.add(purchase);
        ownedTypes.put(purchase, type);
    }

    static synchronized void resetForTests() {
        catalog.clear();
        loadCatalog();
        owned.clear();
        ownedTypes.clear();
        paid = false;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        BillingResult result = result(BillingResponseCode.OK, "");
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Any feature is reported as supported while connected. Play Billing answers for each
        // feature and can report FEATURE_NOT_SUPPORTED.
        return ready ? result(BillingResponseCode.OK, "") : disconnected();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        List<SkuDetails> list = new ArrayList<>();
        if (ready) {
            for (String json : lookUp(params.getSkusList(), params.getSkuType())) {
                try {
                    list.add(new SkuDetails(json));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result, list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        List<ProductDetails> list = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (String json : lookUp(java.util.Collections.singletonList(product.getProductId()), product.getProductType())) {
                    try {
                        list.add(new ProductDetails(json));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result, list));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        List<Purchase> list = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                for (Purchase purchase : owned) {
                    if (params.getProductType() == null || params.getProductType().equals(ownedTypes.get(purchase))) {
                        list.add(purchase);
                    }
                }
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result, list));
    }

    /**
     * Starts a purchase flow. Unpaid (always, outside tests), the flow ends as one the user left:
     * the listener gets USER_CANCELED and no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        List<String> ids = params.getProductIds();
        BillingResult flowResult;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (ids.isEmpty() || !catalog.containsKey(ids.get(0))) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
            }
            if (findOwned(ids.get(0)) != null) {
                flowResult = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (!paid) {
                flowResult = result(BillingResponseCode.USER_CANCELED, "The purchase flow ended without payment.");
            } else {
                Purchase purchase = newPurchase(ids.get(0), catalog.get(ids.get(0))[0]);
                owned.add(purchase);
                ownedTypes.put(purchase, catalog.get(ids.get(0))[0]);
                purchases = new ArrayList<>();
                purchases.add(purchase);
                flowResult = result(BillingResponseCode.OK, "");
            }
        }
        List<Purchase> updated = purchases;
        mainHandler.post(() -> listener.onPurchasesUpdated(flowResult, updated));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = ready ? findByToken(params.getPurchaseToken()) : null;
            if (!ready) {
                result = disconnected();
            } else if (purchase == null) {
                result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
            } else {
                owned.remove(purchase);
                ownedTypes.remove(purchase);
                result = result(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = ready ? findByToken(params.getPurchaseToken()) : null;
            if (!ready) {
                result = disconnected();
            } else if (purchase == null) {
                result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
            } else {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    Purchase acknowledged = new Purchase(json.toString(), purchase.getSignature());
                    owned.set(owned.indexOf(purchase), acknowledged);
                    ownedTypes.put(acknowledged, ownedTypes.remove(purchase));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                result = result(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private static synchronized List<String> lookUp(List<String> ids, String type) {
        List<String> found = new ArrayList<>();
        for (String id : ids) {
            String[] entry = catalog.get(id);
            if (entry != null && entry[0].equals(type)) {
                found.add(entry[1]);
            }
        }
        return found;
    }

    private static Purchase findOwned(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase findByToken(String token) {
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            Purchase purchase = it.next();
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private Purchase newPurchase(String productId, String type) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orderCount))
                    .put("packageName", context.getPackageName())
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .put("autoRenewing", "subs".equals(type));
            // The signature is empty, unlike Play purchases, which come signed.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Pending purchases are neither enabled nor required, and build() checks nothing. In Play
         * Billing, build() throws IllegalArgumentException when no purchases listener was set or
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
