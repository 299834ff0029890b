package com.android.billingclient.api;

import android.app.Activity;

import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Test-only access to the billing stand-in: products on sale, paid flows, owned purchases. */
public final class PlayBillingForTests {

    private PlayBillingForTests() {
    }

    public static void reset() {
        BillingClient.resetForTests();
    }

    /** Puts a product that the store's catalog lacks on sale at a price. */
    public static void sell(String type, String productId, String price) {
        BillingClient.addProductForTests(type, productId, price);
    }

    public static void setPaid(boolean paid) {
        BillingClient.setPaidForTests(paid);
    }

    /** Puts a purchase that still waits for its payment (state 4) among the owned ones. */
    public static void ownPending(String type, String productId) throws Exception {
        BillingClient.addOwnedForTests(type, new Purchase("{\"orderId\": \"o9\", \"productId\": \"" + productId
                + "\", \"purchaseState\": 4, \"purchaseToken\": \"p9\"}", ""));
    }

    /** Buys the product on sale through a paid flow of a client of its own; the purchase. */
    public static Purchase own(Activity activity, String type, String productId) throws Exception {
        setPaid(true);
        Purchase[] bought = new Purchase[1];
        BillingClient client = BillingClient.newBuilder(activity).setListener((r, p) -> bought[0] = p.get(0)).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        ProductDetails details = new ProductDetails("{\"productId\": \"" + productId + "\", \"type\": \"" + type + "\"}");
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build());
        ShadowLooper.idleMainLooper();
        setPaid(false);
        return bought[0];
    }
}
