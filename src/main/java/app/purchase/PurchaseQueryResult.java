/*
 * Pairs a billing result with its purchase list so the verification tasks can read the purchases
 * and callers can read both back.
 */
package app.purchase;

import com.android.billingclient.api.BillingResult;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public class PurchaseQueryResult {
    public BillingResult billingResult;
    public ArrayList<Purchase> purchases;

    public PurchaseQueryResult(BillingResult result, ArrayList purchases) {
        this.billingResult = result;
        this.purchases = purchases;
    }
}
