/*
 * Wraps the Play Billing client in static state shared by a single PurchaseActions object, which
 * connects to the service, looks up products, launches purchase and subscription flows, and
 * consumes or acknowledges purchases. initialize must run first: it builds the client with the
 * purchase-update listener, starts the connection and creates the main-thread handler and result
 * lists that later steps read. Setup runs a feature check that decides whether lookups and
 * launches use ProductDetails or the older SkuDetails calls. Library callbacks land in listeners
 * held as static fields, which record results in the shared lists and post outcomes to the
 * registered PurchaseCallbacks on the main looper.
 */
package app.billing2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the billing state in static fields with static accessors, so the client, flags, lists and
 * callback target are shared by the nested actions and the anonymous library listeners below.
 */
public abstract class BillingManager {
    /**
     * The only PurchaseActions object, since its constructor is private; the library listeners
     * call back into it.
     */
    public static final PurchaseActions instance = new PurchaseActions();

    /**
     * Entry points for callers plus the private steps of each asynchronous chain; it has no fields
     * of its own and reads and writes state through BillingManager's static accessors.
     */
    public static final class PurchaseActions{
        private PurchaseActions(){

        }

        /**
         * Error branch of the ProductDetails lookup: the details list goes to
         * onPurchaseHistoryResponse with a null purchase list, from a runnable posted to the main
         * looper.
         */
        private static final void queryProductDetailsResult(BillingResult billingResult,List productDetailsList){
            PurchaseCallbacks listener = getListener();
            listener.onPurchaseHistoryResponse(billingResult,(ArrayList)productDetailsList,null);
        }

        /**
         * Success branch of the ProductDetails lookup: the BillingResult passed on is the one from
         * the purchases query, not the one from the details query.
         */
        private static final void postProductDetails(List productDetailsList,BillingResult billingResult,List purchaseList){
            Handler handle = getMainHandler();
            handle.post(() -> deliverProductDetails(billingResult,productDetailsList,purchaseList));
        }

        /**
         * Runs on the main looper and delivers details and owned purchases together in one
         * onPurchaseHistoryResponse call.
         */
        private static final void deliverProductDetails(BillingResult billingResult,List productDetailsList,List purchaseList){
            PurchaseCallbacks listener = getListener();
            listener.onPurchaseHistoryResponse(billingResult,(ArrayList)productDetailsList,(ArrayList)purchaseList);
        }

        /**
         * SkuDetails path of the catalog lookup, used when setup chose the older API. Two calls
         * are chained, details first and then owned purchases of the same type, and both lists
         * reach onSkuDetailsResponse together on the main looper.
         */
        private void queryProductDetails(ArrayList productIds,String type){
            Logger2.log("queryItemDetail start.");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            // For example, 25 ids send only the first 19, while 3 ids give min(3, 19) = 3 and send
            // all of them.
            params.setType(type);
            // at most 19 SKUs are queried
            params.setSkusList(productIds.subList(0,19 >= productIds.size() ? productIds.size() : 19));

            BillingClient clientCopy = getBillingClient();

            clientCopy.querySkuDetailsAsync(params.build(),(result,list) -> {
                // Any code other than 0 (OK) skips the purchases query, and the details list is
                // posted with a null purchase list.
                if(result.getResponseCode() != 0){
                    Handler handle = BillingManager.getMainHandler();
                    handle.post(() -> deliverPurchaseQuery(result,list));
                } else {
                    BillingClient client = getBillingClient();

                    // The result forwarded is the purchases query's, so a details success followed
                    // by a purchases failure reports that failure alongside the details.
                    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),(purchasesResult,purchaseList) -> {
                        Handler handle = BillingManager.getMainHandler();
                        handle.post(() -> {
                            PurchaseCallbacks listener = getListener();
                            listener.onSkuDetailsResponse(purchasesResult,(ArrayList)list,(ArrayList)purchaseList);
                        });
                    });
                }
            });
        }

        /**
         * ProductDetails path of the catalog lookup: each id becomes a Product of the given type,
         * with no cap on count. The chain mirrors queryProductDetails, except that both outcomes
         * go to onPurchaseHistoryResponse.
         */
        private final void queryProductDetailsInApp(ArrayList productIds,String type){
            ArrayList productList = new ArrayList();
            Iterator itr = productIds.iterator();

            while(itr.hasNext()){
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId((String)itr.next()).setProductType(type).build());
            }

            QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder().setProductList(productList);

            BillingClient clientCopy = getBillingClient();

            clientCopy.queryProductDetailsAsync(params.build(),(result,productDetailsList) -> {
                if(result.getResponseCode() != 0){
                    Handler handle = BillingManager.getMainHandler();
                    // A failed details query ends here without querying purchases.
                    handle.post(() -> BillingManager.PurchaseActions.queryProductDetailsResult(result,productDetailsList));
                } else {
                    BillingClient client = getBillingClient();

                    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                            (purchasesResult,purchaseList) -> BillingManager.PurchaseActions.postProductDetails(productDetailsList,purchasesResult,purchaseList));
                }
            });

        }

        /**
         * Called from the consume listener on each response while more than one purchase is
         * tracked, so one batch can produce several updates, each carrying the results gathered so
         * far.
         */
        private final void onMultiConsumptionFinished(List purchases,List results){
            Logger2.log("On multi consumption finished. Purchases: " + purchases + ", results: " + results);
            Handler handle = getMainHandler();
            handle.post(() -> deliverMultiConsumption(results,purchases));
        }

        /**
         * Null results are dropped before delivery; nothing is delivered when no listener is
         * registered.
         */
        private static final void deliverMultiConsumption(List results,List purchases){
            if(getListener() != null){
                List list = new ArrayList<BillingResult>();
                Iterator itr = results.iterator();

                while(itr.hasNext()){
                    BillingResult result = (BillingResult) itr.next();
                    if(result != null){
                        list.add(result);
                    }
                }

                PurchaseCallbacks listener = getListener();
                listener.onPurchasesQueried(purchases,list);
            }
        }

        /**
         * Final step of notifyPurchaseResult, run on the main looper; skipped when no listener is
         * registered.
         */
        private static final void deliverPurchaseResult(BillingResult result, Purchase purchase){
            if(getListener() != null){

                PurchaseCallbacks listener = getListener();

                listener.onPurchaseConsumed(result, purchase);
            }
        }

        /**
         * Only the first returned ProductDetails is bought. The query's response code is not
         * checked here, so any call with an empty list, failed or not, ends in the error branch.
         */
        private static final void launchPurchaseFlow(Activity activity,BillingResult billingResult,List productDetailsList){
            if(productDetailsList.size() > 0){
                List params = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails((ProductDetails)productDetailsList.get(0)).build());
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(params).build();

                BillingClient clientCopy = getBillingClient();

                clientCopy.launchBillingFlow(activity,flowParams);
            } else {
                // no product to buy: reported as an error, as onPurchasesUpdated does for a result with no purchase
                instance.notifyPurchaseResult(BillingResult.newBuilder().setResponseCode(6).setDebugMessage(billingResult.getDebugMessage()).build(),null);
            }
        }

        /**
         * Older-API counterpart: a null or empty list forwards the query's BillingResult
         * unchanged, so the caller sees the library's own code rather than 6.
         */
        private static final void launchSkuPurchase(Activity activity,BillingResult billingResult,List skuDetailsList){
            if(skuDetailsList != null && skuDetailsList.size() > 0){
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails)skuDetailsList.get(0)).build();

                BillingClient clientCopy = getBillingClient();

                clientCopy.launchBillingFlow(activity,flowParams);
            } else {
                instance.notifyPurchaseResult(billingResult,null);
            }

        }

        /**
         * Unlike launchPurchaseFlow, a non-OK query result is forwarded as it is, and only an OK
         * result with no products is turned into code 6.
         */
        private static final void launchSubscriptionFlow(Activity activity,BillingResult billingResult,List productDetailsList){
            if(billingResult.getResponseCode() == 0){
                Logger2.log("PurchaseItem#onProductDetailsResponse. result is OK. message: " + billingResult.getDebugMessage());

                if(productDetailsList.size() > 0){
                    String offerToken = null;
                    // The first subscription offer supplies the offer token that the library needs
                    // to buy a subscription; a null offer list leaves offerToken null.
                    List offerDetails = ((ProductDetails)productDetailsList.get(0)).getSubscriptionOfferDetails();

                    ProductDetails.SubscriptionOfferDetails offerDetail;
                    if(offerDetails != null && (offerDetail = (ProductDetails.SubscriptionOfferDetails)offerDetails.get(0)) != null){
                        offerToken = offerDetail.getOfferToken();
                    }

                    List productDetailsParamsList = Collections.singletonList(offerToken != null ? BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails((ProductDetails)productDetailsList.get(0)).setOfferToken(offerToken).build() : null);
                    BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                    BillingClient clientCopy = getBillingClient();

                    clientCopy.launchBillingFlow(activity,params);
                } else {
                    instance.notifyPurchaseResult(BillingResult.newBuilder().setResponseCode(6).setDebugMessage(billingResult.getDebugMessage()).build(),null);
                }
            } else {
                Logger2.log("responce isn't OK or ProductDetailsList is null. " + billingResult.getDebugMessage());
                instance.notifyPurchaseResult(billingResult,null);
            }
        }

        /**
         * A failed query is forwarded as it is; an OK result with a null or empty list launches
         * nothing and notifies nobody.
         */
        private static final void launchSkuSubscription(Activity activity,BillingResult billingResult,List skuDetailsList){
            if(billingResult.getResponseCode() == 0){
                Logger2.log("PurchaseItem#onProductDetailsResponse. result is OK. message: " + billingResult.getDebugMessage());

                if(skuDetailsList != null && skuDetailsList.size() > 0){
                    Object skuDetailCopy = skuDetailsList.get(0);

                    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails) skuDetailCopy).build();

                    BillingClient clientCopy = getBillingClient();

                    clientCopy.launchBillingFlow(activity,params);


                }
            } else {
                Logger2.log("responce isn't OK or ProductDetailsList is null. " + billingResult.getDebugMessage());
                instance.notifyPurchaseResult(billingResult,null);
            }
        }

        /**
         * Only an OK result reaches the listener; any other code is dropped here without a
         * callback.
         */
        private static final void onPurchasesLoaded(BillingResult billingResult,List purchaseList){
            if(billingResult.getResponseCode() == 0){
                Handler handle = getMainHandler();

                handle.post(() -> deliverLoadedPurchases(billingResult,purchaseList));
            }
        }

        /**
         * Static bridge that lets the consume listener, a static field of the outer class, reach
         * the private consume step.
         */
        public static final void consumeToken(PurchaseActions instance, String purchaseToken){
            instance.consumePurchaseToken(purchaseToken);
        }

        /**
         * Static bridge from the consume listener to the private multi-consumption step.
         */
        public static final void notifyMultiConsumed(PurchaseActions instance, List purchases, List results){
            instance.onMultiConsumptionFinished(purchases,results);
        }

        /**
         * Starts one asynchronous consume. A null or empty token returns with no callback. The
         * result lists are created on demand because the consume listener appends to them without
         * checking.
         */
        private final void consumePurchaseToken(String purchaseToken){
            if(TextUtils.isEmpty(purchaseToken)){
                return;
            }

            if(getConsumedItemList() == null){
                setConsumedItemList(new ArrayList());
            }

            if(getResults() == null){
                setResults(new ArrayList());
            }

            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

            BillingClient clientCopy = getBillingClient();

            clientCopy.consumeAsync(params,getConsumeListener());
        }

        /**
         * True only when the client reports a live connection and setup finished with OK. The
         * ready flag is only ever set to true in this class, so after a disconnect the client
         * check alone decides.
         */
        public final boolean isReady(){
            BillingClient clientCopy = getBillingClient();

            if(!clientCopy.isReady()){
                return false;
            } else {
                return BillingManager.isReady();
            }
        }

        public final boolean isDestroyed(){
            return BillingManager.isDestroyed();
        }

        /**
         * Reached when exactly one purchase is tracked; the consume result goes to
         * onPurchaseAcknowledged.
         */
        public final void onConsumeFinished(Purchase purchase, BillingResult result){
            Logger2.log("On onConsumeItemFinished finished. Purchase: " + purchase + ", result: " + result);
            if(getListener() != null){
                PurchaseCallbacks listener = getListener();
                listener.onPurchaseAcknowledged(purchase, result);
            }
        }

        /**
         * Closes the connection and marks the manager destroyed. The ready flag, handler and lists
         * are left as they are; initialize builds a new client.
         */
        public final void destroy(){
            Logger2.log("Destroying BillingClient.");
            BillingClient clientCopy = getBillingClient();

            clientCopy.endConnection();
            BillingManager.setDestroyed(true);
        }

        /**
         * Error delivery for the SkuDetails lookup: the details list goes to onSkuDetailsResponse
         * with null purchases.
         */
        private static final void deliverPurchaseQuery(BillingResult billingResult, List list){
            PurchaseCallbacks listener = getListener();

            listener.onSkuDetailsResponse(billingResult, (ArrayList)list,null);
        }

        /**
         * Runs from the state listener when the connection attempt ends.
         */
        public final void onSetupFinished(BillingResult result){
            boolean supported = true;
            // Only code 0 (OK) sets the flag; a failed setup leaves it unchanged.
            if(result.getResponseCode() == 0){
                BillingManager.setReady(true);
            }

            BillingClient clientCopy = getBillingClient();

            // "fff" is the product details feature type
            BillingResult feature = clientCopy.isFeatureSupported("fff");

            // Only -2 (FEATURE_NOT_SUPPORTED) selects the SkuDetails path; any other code, errors
            // included, keeps the ProductDetails path.
            if(feature.getResponseCode() == -2){
                supported = false;
            }

            BillingManager.setSubscriptionSupported(supported);
            Logger2.log("Setup finished.");

            PurchaseCallbacks listener = getListener();
            if(listener != null){
                listener.onBillingSetupFinished(result);
            }
        }

        /**
         * Replaces the tracked list with this one purchase, so the consume listener sees a size of
         * 1 and reports through onConsumeFinished.
         */
        public final void consumePurchase(Purchase purchase){
            Logger2.log("We have item:" + purchase.getOriginalJson() + " Consuming it.");
            ArrayList list = getPurchaseList();
            if(list != null){
                list.clear();
            }

            list = getPurchaseList();
            if(list != null){
                list.add(purchase);
            }

            String purchaseToken = purchase.getPurchaseToken();
            consumePurchaseToken(purchaseToken);
        }

        /**
         * Tracks the whole batch in purchaseList and starts one consume per purchase as each is
         * added. For example, three purchases give three consume calls, and responses that arrive
         * while the list holds more than one entry go through the multi-consumption path.
         */
        public final void consumePurchases(List purchases){
            Logger2.log("We have item:" + purchases + " Consuming it.");
            ArrayList list = getPurchaseList();
            if(list != null){
                list.clear();
            }

            Iterator itr = purchases.iterator();
            while(itr.hasNext()){
                Purchase purchase = (Purchase) itr.next();

                list = getPurchaseList();
                if(list != null){
                    list.add(purchase);
                }

                String purchaseToken = purchase.getPurchaseToken();
                consumePurchaseToken(purchaseToken);
            }
        }

        /**
         * Works as a latch: the first result after a launch is posted, and later ones are dropped
         * until a launch clears the flag. For example, an update carrying two purchased items
         * notifies only for the first.
         */
        public final void notifyPurchaseResult(BillingResult result, Purchase purchase){
            if(isPurchaseStarted()){
                return;
            }

            setPurchaseStarted(true);
            Logger2.log("On purchase finished: " + result + ", purchase: " + purchase);

            Handler handle = getMainHandler();
            handle.post(() -> deliverPurchaseResult(result, purchase));
        }

        /**
         * Does nothing until setup has succeeded. launchPurchaseFlow or launchSkuPurchase handles
         * the lookup result, either opening the purchase screen or reporting an error through
         * notifyPurchaseResult; the final outcome arrives later in purchasesUpdatedListener.
         */
        public final void launchPurchase(Activity activity, String itemId){
            if(!BillingManager.isReady()){
                return;
            }

            if(BillingManager.isSubscriptionSupported()) {
                List productList = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(itemId).setProductType("inapp").build());
                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder().setProductList(productList);

                // Clears the notifyPurchaseResult latch before the lookup so the outcome of this
                // flow can be delivered.
                setPurchaseStarted(false);

                BillingClient clientCopy = getBillingClient();

                clientCopy.queryProductDetailsAsync(params.build(),(result,productDetailsList) -> launchPurchaseFlow(activity,result,productDetailsList));
            } else {
                List skuList = new ArrayList();

                // A null or empty id is left out, so the query then runs with an empty SKU list.
                if(!TextUtils.isEmpty(itemId)){
                    skuList.add(itemId);
                }

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                params.setType("inapp");

                BillingClient clientCopy = getBillingClient();

                clientCopy.querySkuDetailsAsync(params.build(),(result,skuDetailsList) -> launchSkuPurchase(activity,result,skuDetailsList));

            }

        }

        /**
         * Subscription counterpart of launchPurchase; here the latch is cleared before either API
         * path is chosen.
         */
        public final void launchSubscription(Activity activity, String itemId){
            if(!BillingManager.isReady()){
                return;
            }

            setPurchaseStarted(false);

            if(BillingManager.isSubscriptionSupported()){
                List productList = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(itemId).setProductType("subs").build());
                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder().setProductList(productList);

                BillingClient clientCopy = getBillingClient();

                clientCopy.queryProductDetailsAsync(params.build(),(result,productDetailsList) -> launchSubscriptionFlow(activity,result,productDetailsList));
            } else {
                ArrayList skuList = new ArrayList();
                skuList.add(itemId);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("subs");

                BillingClient clientCopy = getBillingClient();

                clientCopy.querySkuDetailsAsync(params.build(), (result,skuDetailsList) -> launchSkuSubscription(activity,result,skuDetailsList));
            }
        }

        /**
         * Delivers owned purchases with a null details list; skipped when no listener is
         * registered.
         */
        private static final void deliverLoadedPurchases(BillingResult billingResult,List purchaseList){
            if(getListener() != null){
                PurchaseCallbacks listener = getListener();

                listener.onPurchaseHistoryResponse(billingResult,null,(ArrayList)purchaseList);
            }
        }

        /**
         * Chooses the lookup path by the flag set during setup. If the client is not connected and
         * a listener is set, the listener gets an immediate error with code -1006 and a fixed
         * message, and no query is made; with no listener, the query is still attempted.
         */
        public final void queryProductDetailsList(ArrayList productIdList, String type){
            BillingClient clientCopy = getBillingClient();

            if(!clientCopy.isReady() && getListener() != null) {
                PurchaseCallbacks listener = getListener();

                listener.onPurchaseHistoryResponse(BillingResult.newBuilder().setResponseCode(-1006).setDebugMessage("\u8ab2\u91d1\u30b5\u30fc\u30d3\u30b9\u304c\u521d\u671f\u5316\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002").build(),null,null);
                return;
            }

            if(BillingManager.isSubscriptionSupported()){
                queryProductDetailsInApp(productIdList,type);
            } else {
                queryProductDetails(productIdList,type);
            }
        }

        /**
         * Lists currently owned purchases of one type. The not-ready guard matches
         * queryProductDetailsList, and results come back through onPurchasesLoaded.
         */
        public final void queryPurchasesByType(String type){
            BillingClient clientCopy = getBillingClient();

            if(!clientCopy.isReady() && getListener() != null){
                PurchaseCallbacks listener = getListener();
                listener.onPurchaseHistoryResponse(BillingResult.newBuilder().setResponseCode(-1006).setDebugMessage("\u8ab2\u91d1\u30b5\u30fc\u30d3\u30b9\u304c\u521d\u671f\u5316\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002").build(),null,null);
                return;
            }

            clientCopy = getBillingClient();

            clientCopy.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),(result,purchaseList) -> BillingManager.PurchaseActions.onPurchasesLoaded(result,purchaseList));


        }

        /**
         * Stores the callback target shared by all deliveries; it can be set before or after
         * initialize.
         */
        public final void setListener(PurchaseCallbacks listener) {
            BillingManager.setListener(listener);
        }

        /**
         * Must run before other actions, because they read the client, handler and lists stored
         * here. The connection is asynchronous: the ready flag is set only later, when the state
         * listener reports OK. Calling this again replaces the client and all four lists with new
         * ones.
         */
        public final void initialize(Context context) {
            BillingClient clientCopy = BillingClient.newBuilder(context).setListener(getPurchasesUpdatedListener()).enablePendingPurchases().build();

            BillingManager.setBillingClient(clientCopy);
            BillingManager.setContext(context);

            clientCopy = getBillingClient();

            if(!clientCopy.isReady()){
                clientCopy = getBillingClient();

                clientCopy.startConnection(getBillingStateListener());
            }

            setDestroyed(false);

            // The handler is bound to the main looper, so each posted delivery reaches
            // PurchaseCallbacks on the main thread, whatever thread ran the library callback.
            setMainHandler(new Handler(Looper.getMainLooper()));
            setResults(new ArrayList());
            setPendingResults(new ArrayList());
            setConsumedItemList(new ArrayList());
            setPurchaseList(new ArrayList());
        }

        /**
         * Starts one acknowledge per purchase and expects as many responses; the acknowledge
         * listener calls onPurchasesUpdated once that many results have arrived. An empty list
         * sends nothing, so no callback follows.
         */
        public final void acknowledgePurchases(List purchases){
            setPendingResults(new ArrayList());
            // For example, three purchases set the count to 3, and the callback fires on the third
            // response with all three results.
            setPendingCount(purchases.size());

            Iterator itr = purchases.iterator();
            while(itr.hasNext()){
                Purchase purchase = (Purchase) itr.next();

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                BillingClient clientCopy = getBillingClient();

                clientCopy.acknowledgePurchase(params,BillingManager.getAcknowledgeListener());
            }
        }

        public final ConsumeResponseListener getConsumeListener(){
            return BillingManager.getConsumeListener();
        }

        public final PurchasesUpdatedListener getPurchasesUpdatedListener(){
            return BillingManager.getPurchasesUpdatedListener();
        }
    }


    private static BillingClient billingClient;
    private static boolean ready;
    private static Handler mainHandler;
    private static boolean destroyed;
    private static boolean subscriptionSupported;
    /**
     * Latch for notifyPurchaseResult: true once an outcome has been posted for the current launch.
     */
    private static boolean purchaseStarted;
    private static Context context;
    /**
     * Purchases whose consume came back OK, filled by the consume listener.
     */
    private static ArrayList consumedItemList;
    /**
     * Consume results in arrival order; the multi-consumption callback receives this list.
     */
    private static ArrayList results;
    /**
     * Number of acknowledge responses expected for the batch, compared with the size of
     * acknowledgeResults.
     */
    private static int pendingCount;
    /**
     * Acknowledge results for the current batch, replaced through setPendingResults.
     */
    private static ArrayList acknowledgeResults;
    /**
     * Purchases of the current consume call, matched by token in the consume listener.
     */
    private static ArrayList purchaseList;
    private static PurchaseCallbacks listener;

    /**
     * Collects each acknowledge response and reports the batch once the expected count is reached.
     */
    private static AcknowledgePurchaseResponseListener acknowledgeListener = (new AcknowledgePurchaseResponseListener() {


        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Logger2.log("onAcknowledgePurchaseResponse result is : " + billingResult.getResponseCode());

            if (billingResult.getResponseCode() == 0) {
                Logger2.log("onAcknowledgePurchaseResponse Success.  " + billingResult.getDebugMessage());
            } else {
                Logger2.log("onAcknowledgePurchaseResponse failed.  " + billingResult.getDebugMessage());
            }

            ArrayList resultList = acknowledgeResults;
            if(resultList != null){
                resultList.add(billingResult);
            }

            int pending = pendingCount;
            ArrayList acknowledgeList = acknowledgeResults;

            // With pendingCount 2, the first response makes the size 1 and nothing happens; the
            // second makes it 2, and the listener gets both results.
            if(pending <= acknowledgeList.size()){
                PurchaseCallbacks callbacks = listener;
                callbacks.onPurchasesUpdated(acknowledgeResults);

                pendingCount = 0;
            }
        }
    });
    /**
     * Hands the setup outcome to onSetupFinished; a disconnect is only logged, with no reconnect
     * attempt.
     */
    private static BillingClientStateListener billingStateListener = (new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Logger2.log("onBillingSetupFinished Setup finished.");
            BillingManager.instance.onSetupFinished(billingResult);
        }

        @Override
        public void onBillingServiceDisconnected(){
            Logger2.log("BillingClientStateListener#onBillingServiceDisConnected");
        }
    });
    /**
     * Matches each consume response to the tracked purchases by token, records the result and
     * reports it.
     */
    private static ConsumeResponseListener consumeListener = (new ConsumeResponseListener(){


        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken){
            Logger2.log("onConsumeResponse result is " + billingResult.getResponseCode());

            // On OK, each tracked purchase with the same token is copied to consumedItemList.
            if(billingResult.getResponseCode() == 0){
                List localItemList = purchaseList;

                Iterator itr = localItemList.iterator();
                while(itr.hasNext()){
                    Purchase next = (Purchase) itr.next();
                    if(purchaseToken.equals(next.getPurchaseToken())){
                        ArrayList list = consumedItemList;

                        list.add(next);
                    }
                }
            } else {
                Logger2.log("onConsumeResponse failed." + billingResult.getDebugMessage());
                int billingResponseCode = billingResult.getResponseCode();

                // retry the consumption on a developer error or a generic error
                if(billingResponseCode == 5 || billingResponseCode == 6){
                    // The retry returns before recording, so a retried attempt leaves no entry in
                    // results and triggers no callback; it repeats for as long as responses come
                    // back with 5 or 6.
                    PurchaseActions.consumeToken(instance, purchaseToken);
                    return;
                }
            }

            ArrayList localResultList = results;
            // Each consume response that is not retried is recorded here, successful or not.
            localResultList.add(billingResult);

            List localItemList = purchaseList;

            // One tracked purchase reports through onConsumeFinished; more than one reports the
            // whole list, with all results so far, through notifyMultiConsumed; an empty list
            // reports nothing.
            if(localItemList.size() == 1){
                PurchaseActions instance = BillingManager.instance;

                Object first = localItemList.get(0);

                instance.onConsumeFinished((Purchase) first, billingResult);
            } else {
                localItemList = purchaseList;

                if(localItemList.size() > 1){
                    PurchaseActions instance = BillingManager.instance;

                    List localPurchaseList = purchaseList;

                    List localResultList2 = results;

                    PurchaseActions.notifyMultiConsumed(instance,localPurchaseList,localResultList2);
                }
            }
        }
    });

    /**
     * Receives the outcome of launched flows and turns each into notifyPurchaseResult calls, whose
     * latch lets only the first through per launch.
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener = (new PurchasesUpdatedListener(){
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
            Logger2.log("onPurchasesUpdate. Result: " + billingResult.getResponseCode());
            switch(billingResult.getResponseCode()){
                case 0:
                    if(purchases != null){
                        Logger2.log("onPurchaseUpteded() responce is OK. List is " + purchases.size());

                        Iterator itr = purchases.iterator();
                        while(itr.hasNext()){
                            Purchase purchase = (Purchase)itr.next();
                            PurchaseActions instance;

                            // Purchase state 1 is PURCHASED and is passed on with the original OK
                            // result.
                            if(purchase.getPurchaseState() == 1){
                                Logger2.log("onPurchaseUpteded() purchase is purchased.");
                                Logger2.log("onPurchaseUpteded() orgJson " + purchase.getOriginalJson());
                                instance = BillingManager.instance;

                                instance.notifyPurchaseResult(billingResult, purchase);
                            } else if(purchase.getPurchaseState() == 2){
                                Logger2.log("onPurchaseUpteded() purchase is pending.");
                                Logger2.log("onPurchaseUpteded() orgJson " + purchase.getOriginalJson());

                                instance = BillingManager.instance;

                                BillingResult pendingResult = BillingResult.newBuilder().setResponseCode(1).setDebugMessage(billingResult.getDebugMessage()).build();
                                instance.notifyPurchaseResult(pendingResult, purchase);
                            } else {
                                Logger2.log("onPurchaseUpteded() purchase is error. debugMessage is " +  billingResult.getDebugMessage());
                                instance = BillingManager.instance;

                                BillingResult errorResult = BillingResult.newBuilder().setResponseCode(6).setDebugMessage(billingResult.getDebugMessage()).build();
                                instance.notifyPurchaseResult(errorResult, null);
                            }
                        }
                    } else {
                        Logger2.log("onPurchaseUpteded() purchase is error. debugMessage is " +  billingResult.getDebugMessage());
                        PurchaseActions instance = BillingManager.instance;
                        BillingResult errorResult = BillingResult.newBuilder().setResponseCode(6).setDebugMessage(billingResult.getDebugMessage()).build();
                        instance.notifyPurchaseResult(errorResult, null);
                    }
                    return;
                // Other codes are forwarded unchanged with no purchase.
                default:
                    Logger2.log("onPurchaseUpteded() purchase is error. debugMessage is " +  billingResult.getDebugMessage());
                    instance.notifyPurchaseResult(billingResult, null);
                    return;
                // Code 1 is USER_CANCELED; after notifying, control breaks out to the preference
                // cleanup below.
                case 1:
                    Logger2.log("onPurchaseUpteded() user canceled. debugMessage is " + billingResult.getDebugMessage());
                    if(purchases != null && purchases.size() > 0){
                        Purchase purchase = (Purchase)purchases.get(0);
                    }
                    instance.notifyPurchaseResult(billingResult, null);
                    break;
                // Code 7 is ITEM_ALREADY_OWNED: the owned purchases are consumed, which leads to
                // the consume listener's callbacks, and the caller is told with no purchase.
                case 7:
                    Logger2.log("onPurchaseUpteded() purchaseItem has already. debugMessage is " + billingResult.getDebugMessage());
                    if(purchases != null){
                        instance.consumePurchases(purchases);
                    }
                    instance.notifyPurchaseResult(billingResult, null);
                    return;
            }
            // only reached when the user canceled the purchase
            Context context = BillingManager.context;

            // Mode 0 is Context.MODE_PRIVATE. Reads the "VerifyApi" preferences from the context
            // stored by initialize; a non-empty stored value is removed with a synchronous commit
            // and logged.
            SharedPreferences pref = context.getSharedPreferences("VerifyApi", 0);

            String sharedPre = pref.getString("","");

            if(sharedPre.length() != 0){
                pref.edit().remove("").commit();
                Logger2.log("Billing#onPurchasesUpdated responsecode is user canceled. sharedPre:" + sharedPre);
            }

        }
    });

    /**
     * Plain static accessors; the nested actions and the listeners read and write state through
     * these rather than through the fields directly.
     */
    public static final ArrayList getConsumedItemList(){
        return BillingManager.consumedItemList;
    }

    public static final ArrayList getResults(){
        return BillingManager.results;
    }

    public static final Handler getMainHandler(){
        return BillingManager.mainHandler;
    }

    public static final boolean isReady(){
        return BillingManager.ready;
    }

    public static final AcknowledgePurchaseResponseListener getAcknowledgeListener(){
        return BillingManager.acknowledgeListener;
    }

    public static final BillingClientStateListener getBillingStateListener(){
        return BillingManager.billingStateListener;
    }

    public static final BillingClient getBillingClient(){
        return BillingManager.billingClient;
    }

    public static final ConsumeResponseListener getConsumeListener(){
        return BillingManager.consumeListener;
    }

    public static final PurchaseCallbacks getListener(){
        return BillingManager.listener;
    }

    public static final PurchasesUpdatedListener getPurchasesUpdatedListener(){
        return BillingManager.purchasesUpdatedListener;
    }

    public static final boolean isDestroyed(){
        return BillingManager.destroyed;
    }

    public static final ArrayList getPurchaseList(){
        return BillingManager.purchaseList;
    }

    public static final boolean isSubscriptionSupported(){
        return BillingManager.subscriptionSupported;
    }

    public static final boolean isPurchaseStarted(){
        return BillingManager.purchaseStarted;
    }

    /**
     * Paired with setPendingResults: acknowledgePurchases sets both before it sends any request.
     */
    public static final void setPendingCount(int count){
        BillingManager.pendingCount = count;
    }

    public static final void setPendingResults(ArrayList array){
        BillingManager.acknowledgeResults = array;
    }

    public static final void setConsumedItemList(ArrayList array){
        BillingManager.consumedItemList = array;
    }

    public static final void setResults(ArrayList array){
        BillingManager.results = array;
    }

    public static final void setSubscriptionSupported(boolean supported){
        BillingManager.subscriptionSupported = supported;
    }

    public static final void setMainHandler(Handler handle){
        BillingManager.mainHandler = handle;
    }

    public static final void setReady(boolean bool){
        BillingManager.ready = bool;
    }

    public static final void setBillingClient(BillingClient client){
        BillingManager.billingClient = client;
    }

    public static final void setContext(Context mContext){
        BillingManager.context = mContext;
    }

    public static final void setListener(PurchaseCallbacks listener){
        BillingManager.listener = listener;
    }

    public static final void setDestroyed(boolean bool){
        BillingManager.destroyed = bool;
    }

    public static final void setPurchaseList(ArrayList array){
        BillingManager.purchaseList = array;
    }

    public static final void setPurchaseStarted(boolean bool){
        BillingManager.purchaseStarted = bool;
    }
}
