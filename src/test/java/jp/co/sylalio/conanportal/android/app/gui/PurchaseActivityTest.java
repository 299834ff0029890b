/*
 * Checks PurchaseActivity, which buys the product named by "product_id" or restores purchases when
 * "is_restore" is set, and then finishes. By default the billing helper leaves purchases unpaid,
 * so a buy ends with RESULT_CANCELED and the server records nothing. setPaid lets a buy complete
 * and reach the server. Other tests cover the restore messages, membership being refreshed after a
 * restore from the drawer, an expired subscription token being saved, and a deleted account
 * stopping the buy. await pumps the main looper while background work runs, and the billing helper
 * is reset before each test.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.PlayBillingForTests;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.R;
import stubs.server.ServerRule;

/** Buying and restoring through PurchaseActivity on the billing and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private static final String COMIC = "jp.co.sylalio.conanportal.android.comic101";
    private static final String SUBSCRIPTION = "jp.co.sylalio.conanportal.android.subscription30.500";
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    public void start() throws Exception {
        PlayBillingForTests.reset();
    }

    /**
     * Runs up to 300 rounds. Each round advances the main looper by 50 ms and then sleeps 20 ms of
     * real time so background threads can progress: at most 6 s of sleep. On timeout it simply
     * returns, and the caller's assertions report the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * setClass points any intent at PurchaseActivity, including one the main screen started. The
     * helper returns once the activity is finishing or await gives up.
     */
    private PurchaseActivity open(Intent intent) throws InterruptedException {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), PurchaseActivity.class)).setup().get();
        await(activity::isFinishing);
        return activity;
    }

    private JSONArray serverPurchases() throws Exception {
        // The purchases the server holds for this device's account.
        return server.deviceAccount().getJSONArray("purchases");
    }

    @Test
    public void purchaseEndsUnpaidOnTheStandIn() throws Exception {
        PurchaseActivity activity = open(new Intent().putExtra("product_id", COMIC));
        assertTrue(activity.isFinishing());
        // With the helper's default of unpaid, the buy ends cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, serverPurchases().length());
    }

    @Test
    public void unpaidMembershipLeavesTheMemberFlagOff() throws Exception {
        PurchaseActivity activity = open(new Intent().putExtra("product_id", SUBSCRIPTION));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // An unpaid subscription never turns the member flag on.
        assertFalse(new AppSettings(activity).isMember());
        assertEquals(0, serverPurchases().length());
    }

    @Test
    public void productOrSubscriptionNotOnSaleEndsUnpaid() throws Exception {
        // Both the comic and the subscription must end cancelled; the product ID is the failure
        // message.
        for (String product : new String[] {COMIC, SUBSCRIPTION}) {
            PurchaseActivity activity = open(new Intent().putExtra("product_id", product));
            assertTrue(product, activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void paidPurchaseIsVerifiedByTheServer() throws Exception {
        // Makes the next purchase complete as paid.
        PlayBillingForTests.setPaid(true);
        PurchaseActivity activity = open(new Intent().putExtra("product_id", COMIC));
        // The paid purchase reaches the server, and the screen ends with RESULT_OK.
        assertEquals(COMIC, serverPurchases().getJSONObject(0).getString("product_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void restoreWithNothingOwnedSaysSo() throws Exception {
        // With nothing owned, a restore only shows the no-purchase toast.
        open(new Intent().putExtra("is_restore", true));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.restore_no_purchase),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerRestoreOfAnOwnedPurchaseSaysRestoredAndRefreshesMembership() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The comic is made owned only after the main screen has been built.
        PlayBillingForTests.own(main, "inapp", COMIC);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The reissue drawer item starts the restore intent, which is then run through
        // PurchaseActivity by open.
        main.activityController.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_reissue));
        Intent restore = shadowOf(main).getNextStartedActivity();
        open(restore);
        assertEquals(main.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast());
        // The server now reports membership. Handing the restore result back to the main screen,
        // even as RESULT_CANCELED, is what makes it fetch membership again.
        server.deviceAccount().put("member", true);
        shadowOf(main).receiveResult(restore, Activity.RESULT_CANCELED, null);
        await(() -> new AppSettings(main).isMember());
        assertTrue(new AppSettings(main).isMember());
    }

    @Test
    public void expiredSubscriptionIsReportedOncePerToken() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Purchase subscription = PlayBillingForTests.own(host, "subs", SUBSCRIPTION);
        // The server records this subscription's token as expired.
        serverPurchases().put(new JSONObject().put("type", "subs").put("product_id", SUBSCRIPTION)
                .put("purchase_token", subscription.getPurchaseToken()).put("expired", true));
        // The activity is built directly instead of through open, and the test waits for either an
        // error dialog or a saved expired token.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent(host, PurchaseActivity.class).putExtra("is_restore", true)).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null
                || new AppSettings(host).getExpiredOrderToken() != null);
        // The saved expired token must be this subscription's purchase token; an error dialog
        // alone fails here.
        assertEquals(subscription.getPurchaseToken(), new AppSettings(host).getExpiredOrderToken());
    }

    @Test
    public void deletedAccountStopsThePurchase() throws Exception {
        // The server marks the account deleted, so the buy must stop at the already_account_delete
        // dialog without recording a purchase.
        server.deviceAccount().put("deleted", true);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("product_id", COMIC)).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("already_account_delete") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("already_account_delete"));
        assertEquals(0, serverPurchases().length());
    }
}
