/*
 * Runs Play Billing product queries and post-purchase verification for the activities that extend
 * it. attachBilling registers this activity with the shared BillingManager. After setup succeeds,
 * queryProducts asks for product details, and the reply comes back through
 * onPurchaseHistoryResponse or onSkuDetailsResponse, both of which call handleQueryResult. That
 * method refreshes the stored PurchaseItem records and sorts the returned purchases into lists. It
 * then consumes purchases, starts a verification task held in currentFlow, re-queries for "subs",
 * or hands the results to billingListener. Task results come back through onResult, and consume
 * and acknowledge results through onPurchaseConsumed and onPurchaseAcknowledged, which reset
 * stored state or forward it.
 */
package app.billing;

import app.db.ConanStore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.billing2.BillingManager;
import app.billing2.PurchaseCallbacks;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.type.DialogCallback;
import app.dialog.type.DialogButtonType;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.purchase.InAppPurchaseTask;
import app.purchase.SubscriptionPurchaseTask;
import app.purchase.PurchaseQueryResult;
import app.api.error.ApiCallback;
import app.api.error.ApiSchemeException;
import app.api.error.AsyncWebApi;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;

/**
 * Subclasses supply canQueryPurchases. The activity itself is the listener for billing callbacks,
 * dialog buttons and verification-task results.
 */
public abstract class BillingActivity extends BaseActivity implements PurchaseCallbacks, DialogCallback, ApiCallback {

    /**
     * Non-null only while a dialog added by setLoading(true) is showing. Callers check it before
     * showing one, because setLoading(true) itself always adds another.
     */
    protected ProgressDialogFragment loadingDialog2 = null;
    protected boolean showLoading = true;
    /**
     * When true, every PURCHASED non-subscription purchase in a query reply is collected for
     * consumption instead of being sorted by its stored state.
     */
    protected boolean restoreAll = false;
    /**
     * When true, the purchase loop stops at the first PURCHASED product that matches the intent's
     * product_id extra, and only that purchase is consumed.
     */
    protected boolean singleProductMode = false;
    /**
     * Selects the title prefix used for in-app verification, and lets collected deliveries go to
     * startPurchaseFlow without being consumed first.
     */
    protected boolean showRestoreDialog = false;
    /**
     * Gates whether the purchases collected in verifyPurchases are sent to subscription
     * verification at all.
     */
    protected boolean verifySubscriptions = false;
    /**
     * Set when a query had to start billing setup first. onBillingSetupFinished clears it when it
     * runs the deferred query.
     */
    protected boolean waitingForConnection = false;

    private PurchaseCallbacks billingListener;
    protected DialogCallback dialogCallback;

    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null means queryProducts falls back to getDefaultProductIds.
     */
    protected ArrayList productIds = null;
    /**
     * Positive only after openPageAt or a subclass sets it. A positive value is written onto saved
     * purchase records, scopes the InAppPurchaseTask, and makes completed non-subscription
     * purchases get consumed.
     */
    protected int contentId = 0;

    /**
     * Replaced with an empty list on every query reply. It is passed to InAppPurchaseTask when
     * contentId is not positive.
     */
    public ArrayList subscriptionIds = null;
    /**
     * Filled with PURCHASED subscription-item purchases that have no purchased record yet; rebuilt
     * on every query reply.
     */
    protected ArrayList pendingPurchases = null;
    /**
     * Holds purchases whose id AppUtils.isSubscriptionSku accepts. completePurchase clears it.
     */
    protected ArrayList verifyPurchases = null;

    /**
     * Set when an "inapp" query includes either default subscription id, so that handleQueryResult
     * issues exactly one follow-up "subs" query.
     */
    private boolean queryingSubs = false;

    /**
     * The verification task whose result is awaited. While it is null, onResult and
     * onSessionExpired return at once, and onDialogButton skips reporting a flow result.
     */
    protected AsyncWebApi currentFlow = null;

    /**
     * Stores the purchase JSON under its first product id, creating the record if it is missing,
     * and leaves it marked not purchased. contentId is written only when positive, so a zero keeps
     * any stored value.
     */
    private void savePurchaseRecord(ConanStore db, Purchase currentPurchase) {
        String productId = currentPurchase.getProducts().get(0);
        PurchaseItem p = db.getPurchase(productId);
        if (p == null) {
            p = new PurchaseItem(productId);
        }
        if (contentId > 0) {
            p.contentId = contentId;
        }
        p.jsonPurchase = currentPurchase.getOriginalJson();
        p.isPurchased = false;
        db.savePurchase(p);
    }

    /**
     * Defers startInAppFlow by 10 ms on the main looper, so it runs after the current callback has
     * returned.
     */
    private void verifyLater(BillingResult result, ArrayList purchases) {
        app.log.Logger2.log("定期購読のverifyを行います");
        mainHandler.postDelayed(() -> startInAppFlow(result, purchases), 10);
    }

    /**
     * Replaces currentFlow, so onResult() and onDialogButton() read results from this
     * SubscriptionPurchaseTask.
     */
    private void startInAppFlow(BillingResult result, ArrayList allPurchases) {
        // Adds a progress dialog only if none is showing, so a chain of flows keeps a single
        // dialog.
        if (loadingDialog2 == null) setLoading(true);
        SubscriptionPurchaseTask flow = new SubscriptionPurchaseTask(getApplication());
        flow.setListener(this);
        flow.setPrefix(getString(2131886343));
        currentFlow = flow;
        flow.startVerification(result, allPurchases);
    }

    /**
     * Builds an InAppPurchaseTask scoped to contentId when that is positive, otherwise to the
     * subscriptionIds of the last query. It then makes the task currentFlow so that onResult and
     * onDialogButton can read its result.
     */
    private void startSubscriptionFlow(BillingResult result, ArrayList allPurchases) {
        if (loadingDialog2 == null) setLoading(true);
        InAppPurchaseTask flow;
        if (contentId > 0) {
            flow = new InAppPurchaseTask(getApplication(), contentId);
        } else {
            flow = new InAppPurchaseTask(getApplication(), subscriptionIds);
        }
        flow.setListener(this);
        // Restore mode uses its own title prefix; otherwise getFlowTitle, which subclasses may
        // override, supplies the prefix.
        if (showRestoreDialog) {
            flow.setTitlePrefix(getString(2131886330));
        } else {
            flow.setTitlePrefix(getFlowTitle());
        }
        currentFlow = flow;
        flow.startVerification(result, allPurchases);
    }

    /**
     * Reads currentFlow when the posted call runs. It is posted from onResult, which leaves
     * currentFlow set on that path.
     */
    private void showFlowMessage() {
        showErrorDialog(currentFlow.getErrorMessage());
    }

    /**
     * Shared handler for both detail-query callbacks; each passes one of productDetails or
     * skuDetails as null. It rebuilds the stored records for the listed products, walks the
     * purchases to fill the deliver, consume and verify lists, and clears stale subscription-item
     * records. It then takes at most one follow-up action, in the order checked at the end.
     */
    private void handleQueryResult(
            BillingResult billingResult,
            ArrayList<ProductDetails> productDetails,
            ArrayList<SkuDetails> skuDetails,
            ArrayList<Purchase> purchases) {
        app.log.Logger2.log("On query item detail finished.");
        ConanStore db = new ConanStore(this);
        db.openWritable();
        ArrayList<Purchase> toDeliver = new ArrayList<>();
        ArrayList<Purchase> toConsume = new ArrayList<>();
        ArrayList<PurchaseItem> toReset = new ArrayList<>();
        // These lists are replaced on every call, including error replies, so results from an
        // earlier query never carry over.
        subscriptionIds = new ArrayList<>();
        pendingPurchases = new ArrayList<>();
        verifyPurchases = new ArrayList<>();
        ArrayList<Purchase> ownPurchases = new ArrayList<>();
        Purchase currentPurchase = null;
        // A non-zero response code skips all syncing. Only the final dispatch runs, with empty lists.
        if (billingResult.getResponseCode() != 0) {
            app.log.Logger2.log("QueryItemエラー:" + billingResult.getDebugMessage());
        } else {
            if(productDetails != null) {
                long start = System.currentTimeMillis();
                List<PurchaseItem> saveItems = new ArrayList<>();
                for (ProductDetails details : productDetails) {
                    PurchaseItem p;
                    // A one-time product takes its one-time formatted price. Any other type is
                    // read as a subscription and takes the first pricing phase of its first offer.
                    if (details.getProductType().equals("inapp")) {
                        String id = details.getProductId();
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePrice = details.getOneTimePurchaseOfferDetails();
                        app.log.Logger2.log("id=" + id + ":price=" + oneTimePrice.getFormattedPrice());
                        p = new PurchaseItem(details.getProductId(), details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    } else {
                        String id = details.getProductId();
                        ProductDetails.SubscriptionOfferDetails offer = details.getSubscriptionOfferDetails().get(0);
                        ProductDetails.PricingPhases phase = offer.getPricingPhases();
                        ProductDetails.PricingPhase price = phase.getPricingPhaseList().get(0);
                        app.log.Logger2.log("id=" + id + ":price=" + price.getFormattedPrice());
                        p = new PurchaseItem(details.getProductId(), price.getFormattedPrice());
                    }
                    // Copying contentId, isPurchased and jsonPurchase from the stored row keeps
                    // local purchase state while the price is refreshed.
                    PurchaseItem saved = db.getPurchase(p.productId);
                    if (saved != null) {
                        p.contentId = saved.contentId;
                        p.isPurchased = saved.isPurchased;
                        p.jsonPurchase = saved.jsonPurchase;
                    }
                    saveItems.add(p);
                    // A subscription item stored as purchased stays on toReset unless a purchase
                    // for it comes back in this reply.
                    if (isSubscriptionItem(p) && p.isPurchased) {
                        toReset.add(p);
                    }
                }
                // All refreshed records are written in one batch, after the loop.
                db.savePurchases(saveItems);
                app.log.Logger2.log("BillingActivity savePurchaseItem duration = " + (System.currentTimeMillis() - start));
            } else if(skuDetails != null) {
                long start = System.currentTimeMillis();
                List<PurchaseItem> saveItems = new ArrayList<>();
                for (SkuDetails details : skuDetails) {
                    String id = details.getSku();
                    app.log.Logger2.log("id=" + id + ":price=" + details.getPrice());
                    PurchaseItem p = new PurchaseItem(details.getSku(), details.getPrice());
                    PurchaseItem saved = db.getPurchase(p.productId);
                    if (saved != null) {
                        p.contentId = saved.contentId;
                        p.isPurchased = saved.isPurchased;
                        p.jsonPurchase = saved.jsonPurchase;
                    }
                    saveItems.add(p);
                    if (isSubscriptionItem(p) && p.isPurchased) {
                        toReset.add(p);
                    }
                }
                db.savePurchases(saveItems);
                app.log.Logger2.log("BillingActivity savePurchaseItem duration = " + (System.currentTimeMillis() - start));
            }
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    String productId = purchase.getProducts().get(0);
                    PurchaseItem p = db.getPurchase(productId);
                    if (p == null) {
                        p = new PurchaseItem(productId);
                    }
                    // Subscription SKUs skip the rest of the loop, including toReset matching and
                    // the state check, and only wait for verification.
                    if (AppUtils.isSubscriptionSku(productId)) {
                        verifyPurchases.add(purchase);
                        continue;
                    }
                    // The matching is done before the state check. A returned purchase keeps its
                    // stored record even when its state is not PURCHASED.
                    if (toReset.size() > 0) {
                        for (int i = toReset.size() - 1; i >= 0; i--) {
                            PurchaseItem previouslyStored = toReset.get(i);
                            if (previouslyStored.productId.equals(productId)) {
                                toReset.remove(i);
                            }
                        }
                    }
                    if (purchase.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    // This hard-coded product id is added to toDeliver before the mode checks,
                    // whatever its stored state.
                    if (productId.equals("jp.co.sylalio.conanportal.android.multiplecomics")) {
                        toDeliver.add(purchase);
                    }
                    ownPurchases.add(purchase);
                    // A purchase of a non-subscription item already stored as purchased falls
                    // through every branch, and is reported only through ownPurchases.
                    if (restoreAll) {
                        toDeliver.add(purchase);
                    } else if (singleProductMode) {
                        // Only the product requested through the intent is kept
                        if (isRequestedProduct(productId)) {
                            currentPurchase = purchase;
                            // The break ends the loop, so any later purchases are neither sorted
                            // nor added to ownPurchases.
                            break;
                        }
                    } else if (!p.isPurchased) {
                        if (isSubscriptionItem(p)) {
                            pendingPurchases.add(purchase);
                        } else {
                            toDeliver.add(purchase);
                        }
                    } else if (isSubscriptionItem(p)) {
                        toConsume.add(purchase);
                    }
                }
            }
        }
        // Items still on toReset had no purchase in this reply, so their stored state is cleared.
        // For example, a season item stored as purchased with contentId 5 is saved with
        // isPurchased false, no JSON and contentId 0.
        if (toReset.size() > 0) {
            for (PurchaseItem item : toReset) {
                item.isPurchased = false;
                item.jsonPurchase = null;
                item.contentId = 0;
                db.savePurchase(item);
            }
        }
        db.close();
        // From here each early return skips the setLoading(false) at the end. The dialog then
        // stays up for the step that was started.
        if (singleProductMode && currentPurchase != null) {
            BillingManager.instance.consumePurchase(currentPurchase);
            return;
        }

        if (toDeliver.size() > 0) {
            if (restoreAll) {
                // Each consume result arrives in onPurchaseConsumed, which then starts
                // verification for that purchase.
                BillingManager.instance.consumePurchases(toDeliver);
                return;
            } else if (showRestoreDialog) {
                app.log.Logger2.log("購入情報を復元します");
                // Restore sends the purchases straight to verification, without consuming them.
                startPurchaseFlow(billingResult, toDeliver);
                return;
            }
        }
        if(verifyPurchases.size() > 0 && verifySubscriptions) {
            verifyLater(billingResult, verifyPurchases);
            return;
        }
        // The flag is cleared before the "subs" query. That query's reply runs this method again
        // and, with no flag set, reaches the listener.
        if (queryingSubs) {
            queryingSubs = false;
            queryProducts("subs");
            return;
        }
        // productDetails is null here when the reply came through the SKU path.
        if (billingListener != null) {
            billingListener.onPurchaseHistoryResponse(billingResult, productDetails, ownPurchases);
        }
        // Consumption starts only after the listener has been given the owned purchases.
        if (toConsume.size() > 0) {
            BillingManager.instance.consumePurchases(toConsume);
            return;
        }
        setLoading(false);
    }

    /**
     * Closes the loading dialog and shows the update dialog 10 ms later on the main looper.
     */
    @Override
    public void onSessionExpired() {
        if(currentFlow == null) {
            return;
        }
        setLoading(false);
        mainHandler.postDelayed(this::showUpdateDialog, 10);
    }

    public void openLink(String purchaseToken) {
        BillingManager.instance.launchSubscription(this, purchaseToken);
    }

    /**
     * If billing is not ready, this starts setup and drops the request. onBillingSetupFinished
     * then queries "inapp" only if canQueryPurchases allows it, whatever type was asked for here.
     */
    public void queryProducts(String skuType) {
        if (!isBillingAvailable()) {
            attachBilling();
            waitingForConnection = true;
        } else {
            ArrayList ids = productIds != null ? productIds : getDefaultProductIds();
            if (loadingDialog2 == null && showLoading) {
                setLoading(true);
            }
            // Only an "inapp" query that contains either subscription id schedules the follow-up
            // "subs" query.
            if(skuType.equals("inapp") && (ids.contains("jp.co.sylalio.conanportal.android.subscription30.500") || ids.contains("jp.co.sylalio.conanportal.android.subscription365.5500"))) {
                queryingSubs = true;
            }
            BillingManager.instance.queryProductDetailsList(ids, skuType);
        }
    }

    public void setDialogCallback(DialogCallback callback) {
        this.dialogCallback = callback;
    }

    public void setBillingListener(PurchaseCallbacks billingListener) {
        this.billingListener = billingListener;
    }

    public void setProductIds(ArrayList ids) {
        productIds = ids;
    }

    /**
     * Does nothing once the activity is no longer alive. Showing always creates a new cancelable
     * dialog, and commitAllowingStateLoss lets both show and dismiss run after state has been
     * saved.
     */
    public void setLoading(boolean loading) {
        if(!isActivityAlive()) {return;}
        if(loading) {
            loadingDialog2 = app.dialog.ProgressDialogFragment.newCancelable(true);
            getSupportFragmentManager().beginTransaction().add(loadingDialog2, "LoadingDialog").commitAllowingStateLoss();
        } else if(loadingDialog2 != null) {
            loadingDialog2.dismissAllowingStateLoss();
            loadingDialog2 = null;
        }
    }

    /**
     * Registers this activity as the shared manager's listener, then starts setup on it.
     */
    protected void attachBilling() {
        BillingManager.instance.setListener(this);
        BillingManager.instance.initialize(this);
    }

    /**
     * The base class handles the cancel first, then any registered dialogCallback is told.
     */
    @Override
    public void onDialogCancel(DialogInterface dialog) {
        super.onDialogCancel(dialog);
        if(this.dialogCallback != null) {
            this.dialogCallback.onDialogCancel(dialog);
        }
    }

    @Override
    public void onPurchasesQueried(List purchases, List products) {

    }

    /**
     * On success the consumed purchase goes on to verification: subscription SKUs through
     * verifyLater, others through startPurchaseFlow. On failure a PENDING purchase is saved as an
     * unpurchased record that holds its JSON, and the failure is forwarded to billingListener.
     */
    @Override
    public void onPurchaseConsumed(BillingResult result, Purchase purchase) {
        if(result.getResponseCode() == 0) {
            ArrayList consumedPurchase = new ArrayList();
            consumedPurchase.add(purchase);
            if(AppUtils.isSubscriptionSku(purchase.getProducts().get(0))) {
                verifyLater(result, consumedPurchase);
            } else {
                startPurchaseFlow(result, consumedPurchase);
            }
        } else {
            if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                ConanStore db = new ConanStore(this);
                db.openWritable();
                savePurchaseRecord(db, purchase);
            }
            if(billingListener != null) {
                billingListener.onPurchaseConsumed(result, purchase);
            }
        }
    }

    /**
     * A failed setup shows an error dialog containing the result. A successful one queries "inapp"
     * only when the subclass allows it.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        app.log.Logger2.log("Setup finished.");
        if (billingResult.getResponseCode() != 0) {
            showErrorDialog("GooglePlay課金サービスの初期化に失敗しました。: " + billingResult);
        } else {
            if(canQueryPurchases()) {
                waitingForConnection = false;
                queryProducts("inapp");
            }
        }
    }

    @Override
    public void onCancelled() {
    }

    protected abstract boolean canQueryPurchases();

    /**
     * Defers the in-app verification by 10 ms on the main looper. Subclasses may override it.
     */
    protected void startPurchaseFlow(BillingResult result, ArrayList allPurchases) {
        mainHandler.postDelayed(() -> startSubscriptionFlow(result, allPurchases), 10);
    }

    /**
     * Takes the result from whichever task type currentFlow holds. Status 99 shows a
     * non-cancelable dialog whose button restarts the app through onDialogButton. With
     * requiresRefresh the purchase is completed. Status 91 consumes the stored record when
     * contentId is positive. Any other status shows the flow's error message.
     */
    @Override
    public void onResult(boolean requiresRefresh) {
        if(currentFlow == null) {
            return;
        }
        setLoading(false);
        PurchaseQueryResult result;
        boolean isSubscription;
        if(currentFlow instanceof SubscriptionPurchaseTask) {
            result = ((SubscriptionPurchaseTask) currentFlow).getPurchaseResult();
            isSubscription = true;
        } else {
            result = ((InAppPurchaseTask) currentFlow).getPurchaseResult();
            isSubscription = false;
        }
        if(currentFlow.getStatus() == 99) {
            new MessageDialogFragment.Builder()
                    .setTitle(2131886340)
                    .setMessage(getString(2131886967))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false)
                    .build()
                    .show(getSupportFragmentManager(), "already_account_delete");
        } else {
            if (requiresRefresh) {
                if(isSubscription) {
                    // A verified subscription sets the member flag in AppSettings.
                    new AppSettings(this).setMember(true);
                } else {
                    // Returning here leaves currentFlow in place until startInAppFlow replaces it
                    // with the subscription task.
                    if(verifyPurchases != null && verifyPurchases.size() > 0 && verifySubscriptions) {
                        verifyLater(result.billingResult, verifyPurchases);
                        return;
                    }
                }
                completePurchase(result, isSubscription);
            } else if(currentFlow.getStatus() == 91) {
                if (contentId > 0) {
                    consumeProduct(result.purchases.get(0).getProducts().get(0));
                }
            } else {
                // For status 41 on a subscription, the purchase token is remembered, so the error
                // shows once per token. A later result with the same token is completed as a
                // subscription instead.
                if (isSubscription && currentFlow.getStatus() == 41) {
                    AppSettings appSettings = new AppSettings(this);
                    String expiredToken = appSettings.getExpiredOrderToken();
                    Purchase purchase =  result.purchases.get(0);
                    if (purchase.getPurchaseToken().equals(expiredToken)) {
                        app.log.Logger2.log("定期購読期限切れエラーだが過去に表示済みなので無視します");
                        completePurchase(result, true);
                        return;
                    }
                    appSettings.setExpiredOrderToken(purchase.getPurchaseToken());
                }
                mainHandler.postDelayed(this::showFlowMessage, 10);
            }
        }
    }

    /**
     * Reports the first purchase to billingListener, consumes its stored record when needed, and
     * acknowledges all purchases in the result. Without a listener only the cleanup runs.
     * verifyPurchases and currentFlow are always cleared, so later dialog callbacks find no flow.
     */
    protected void completePurchase(PurchaseQueryResult result, boolean isSubscription) {
        if (billingListener != null) {
            // A new BillingResult carries over only the response code and the debug message.
            BillingResult productResult = BillingResult.newBuilder()
                    .setResponseCode(result.billingResult.getResponseCode()).setDebugMessage(result.billingResult.getDebugMessage()).build();
            billingListener.onPurchaseConsumed(productResult, result.purchases.get(0));
            String productId = result.purchases.get(0).getProducts().get(0);
            boolean multipleComics = productId.equals("jp.co.sylalio.conanportal.android.multiplecomics");
            // Consumption happens only for a non-subscription purchase tied to a positive
            // contentId, or for the one hard-coded product.
            if((!isSubscription && contentId > 0) || multipleComics) {
                consumeProduct(result.purchases.get(0).getProducts().get(0));
            }
            if (multipleComics) {
                SharedPreferences pref = getSharedPreferences("VerifyApi", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // A stored value that fails to parse is logged and left unchanged.
                try {
                    String value = pref.getString("","");
                    if (!value.isEmpty()) {
                        JSONObject object = new JSONObject(value);
                        object.put("verifyed", true);
                        editor.putString("", object.toString());
                        editor.apply();
                    }
                } catch (Exception ex) {
                    app.log.Logger2.log("BillingActivity#finishForComplete is Exception. message:" + ex.getMessage());
                }
            }
            // Each acknowledgement result arrives in onPurchaseAcknowledged, which clears the
            // stored record.
            BillingManager.instance.acknowledgePurchases(result.purchases);
        }
        if(verifyPurchases != null) verifyPurchases.clear();
        currentFlow = null;
    }

    public app.dialog.ProgressDialogFragment getLoadingDialog() {
        return loadingDialog2;
    }

    public void openPage(String url) {
        BillingManager.instance.launchPurchase(this, url);
    }

    /**
     * After acknowledgement, the stored record's purchase state, JSON and contentId are cleared,
     * and a missing record is skipped. The method then closes the loading dialog and forwards the
     * result to the listener.
     */
    @Override
    public void onPurchaseAcknowledged(Purchase purchase, BillingResult result) {
        ConanStore db = new ConanStore(this);
        db.openWritable();
        PurchaseItem p = db.getPurchase(purchase.getProducts().get(0));
        if(p != null) {
            p.isPurchased = false;
            p.jsonPurchase = null;
            p.contentId = 0;
            db. savePurchase(p);
        }
        db.close();
        setLoading(false);
        if(billingListener != null) {
            billingListener.onPurchaseAcknowledged(purchase, result);
        }
    }

    /**
     * Returns a new list on each call. Its two subscription ids are the ones queryProducts checks
     * when it decides on a follow-up "subs" query.
     */
    protected ArrayList getDefaultProductIds() {
        ArrayList ids = new ArrayList();
        ids.add("jp.co.sylalio.conanportal.android.schedulestamp");
        ids.add("jp.co.sylalio.conanportal.android.subscription30.500");
        ids.add("jp.co.sylalio.conanportal.android.subscription365.5500");
        return ids;
    }

    public String getFlowTitle() {
        return getString(2131886341);
    }

    public boolean isBillingAvailable() {
        return BillingManager.instance.isReady();
    }

    /**
     * Returns false when the product_id extra is absent, because equals(null) is false.
     */
    boolean isRequestedProduct(String productId) {
        Intent intent = getIntent();
        String requestedProduct = intent.getStringExtra("product_id");
        return productId.equals(requestedProduct);
    }

    /**
     * contentId is set before launch so that records saved and tasks started for this purchase are
     * scoped to it.
     */
    public void openPageAt(String url, int contentId) {
        this.contentId = contentId;
        BillingManager.instance.launchPurchase(this, url);
    }

    /**
     * Rebuilds a Purchase from the stored JSON and asks the manager to consume it. Nothing happens
     * unless the record exists, is marked purchased and holds JSON. Invalid JSON is printed and
     * ignored.
     */
    public void consumeProduct(String productId) {
        ConanStore db = new ConanStore(this);
        db.openReadable();
        PurchaseItem p = db.getPurchase(productId);
        db.close();
        if(p != null && p.isPurchased && p.jsonPurchase != null) {
            try {
                Purchase purchase = new Purchase(p.jsonPurchase, "");
                BillingManager.instance.consumePurchase(purchase);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean isSeasonItem(PurchaseItem item) {
        if (item == null) return false;
        return item.productId.startsWith("jp.co.sylalio.conanportal.android.animeseason");
    }

    protected boolean isAnimeItem(PurchaseItem p) {
        if (p == null) return false;
        return "jp.co.sylalio.conanportal.android.anime30".equals(p.productId) || "jp.co.sylalio.conanportal.android.anime60".equals(p.productId);
    }

    /**
     * Season ids, matched by prefix, and the two anime ids are the items whose stored state
     * handleQueryResult keeps, resets or consumes.
     */
    protected boolean isSubscriptionItem(PurchaseItem p) {
        if(p == null) return false;
        if(isSeasonItem(p)) {
            return true;
        }
        return isAnimeItem(p);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, ArrayList skuDetailsList, ArrayList purchases) {
        handleQueryResult(billingResult, null, skuDetailsList, purchases);
    }

    @Override
    public void onPurchasesUpdated(List purchases) {
        if(billingListener != null) {
            billingListener.onPurchasesUpdated(purchases);
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, ArrayList productDetails, ArrayList historyRecordList) {
        handleQueryResult(billingResult, productDetails, null, historyRecordList);
    }


    /**
     * The result starts as RESULT_CANCELED, so leaving without a later setResult reports a cancel.
     * Billing setup starts at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setResult(RESULT_CANCELED);
        attachBilling();
    }

    /**
     * Cancels a running verification task so that it does not report to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.currentFlow != null) {
            this.currentFlow.cancel();
            this.currentFlow = null;
        }
    }

    /**
     * Reports whether the manager supports subscriptions, not whether the connection is up.
     */
    public boolean isBillingConnected() {
        return BillingManager.isSubscriptionSupported();
    }

    /**
     * The status-99 dialog takes priority and restarts the app. Otherwise, unless the base class
     * handles the button, a pending flow's first purchase is reported to billingListener and the
     * flow is dropped. Finally the button goes to dialogCallback, which decides the return value.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
            restartApp();
            return true;
        }
        if(super.onDialogButton(dialog, which)) {
            return true;
        }
        if(this.currentFlow != null && this.billingListener != null) {
            PurchaseQueryResult result;
            if(currentFlow instanceof SubscriptionPurchaseTask) {
                result = ((SubscriptionPurchaseTask) currentFlow).getPurchaseResult();
            } else {
                result = ((InAppPurchaseTask) currentFlow).getPurchaseResult();
            }
            this.billingListener.onPurchaseConsumed(
                    BillingResult.newBuilder()
                    .setResponseCode(result.billingResult.getResponseCode()).setDebugMessage(result.billingResult.getDebugMessage()).build(),
                    result.purchases.get(0));
            currentFlow = null;
        }
        if(this.dialogCallback != null) {
            return this.dialogCallback.onDialogButton(dialog, which);
        }
        return false;
    }
}
