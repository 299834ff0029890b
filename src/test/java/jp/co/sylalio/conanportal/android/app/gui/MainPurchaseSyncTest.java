/*
 * Checks that starting the main screen brings Play billing into line with the server before the
 * user does anything. An owned comic purchase is acknowledged and kept. An owned bundle purchase
 * is sent to the server with the comic IDs stored in the VerifyApi order record, and its order is
 * marked verified; the test then expects exactly one inapp purchase left, so the bundle is
 * consumed. A purchase still pending payment raises a flag, which becomes a dialog once the home
 * page finishes loading. Each test first clears the billing helper, and owned() reads the current
 * inapp purchases back through a separate BillingClient.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayBillingForTests;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.pref.AppUtils;
import app.start.HostDriver;
import jp.co.sylalio.conanportal.android.R;
import stubs.server.ServerRule;

/** The main screen's purchase sync at start, on the billing stand-in set by the test. */
@RunWith(RobolectricTestRunner.class)
public class MainPurchaseSyncTest {
    /**
     * Product IDs used as owned purchases: the test expects the comic to stay owned and
     * acknowledged, and the bundle to be sent to the server and then consumed.
     */
    private static final String COMIC = "jp.co.sylalio.conanportal.android.comic101";
    private static final String BUNDLE = "jp.co.sylalio.conanportal.android.multiplecomics";

    @Rule
    public final ServerRule server = new ServerRule();

    /** The in-app purchases that Play still holds. */
    private static List<Purchase> owned(Activity host) {
        // The purchases listener does nothing because this client is only used to query, never to
        // buy.
        BillingClient client = BillingClient.newBuilder(host).setListener((r, p) -> { }).build();
        // Both connection callbacks are empty. The query below is issued without waiting for setup
        // to finish.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        List<Purchase> list = new ArrayList<>();
        // Only the "inapp" type is queried, so subscriptions never count toward the size checks.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (r, p) -> list.addAll(p));
        // The query answers through a callback. Idling the main looper lets a callback queued
        // there fill the list before it is returned; without this the list could still be empty.
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void startAcknowledgesAnOwnedPurchaseAndVerifiesThenConsumesAComicBundle() throws Exception {
        // Clears purchases left by earlier tests so the two owned below are the only ones.
        PlayBillingForTests.reset();
        // A bare activity gives the billing client and the shared preferences a Context, apart
        // from MainActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayBillingForTests.own(host, "inapp", COMIC);
        PlayBillingForTests.own(host, "inapp", BUNDLE);
        // Stores an unverified order that selects comics 3 and 4. The sync is expected to send
        // these IDs with the bundle and flip "verifyed" to true.
        host.getSharedPreferences("VerifyApi", 0).edit()
                .putString("", "{\"selectComicId\": [3, 4], \"verifyed\": false}").commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls for up to 15000 ms until exactly one inapp purchase remains and it is
        // acknowledged. This holds only once the bundle has been consumed and the comic
        // acknowledged.
        assertTrue(HostDriver.runUntil(() -> owned(host).size() == 1 && owned(host).get(0).isAcknowledged(), 15000));
        assertEquals(COMIC, owned(host).get(0).getProducts().get(0));
        JSONObject record = server.deviceAccount().getJSONArray("purchases").getJSONObject(0);
        assertEquals(BUNDLE, record.getString("product_id"));
        // JSONArray.toString writes no spaces, so the stored selection [3, 4] comes back as
        // "[3,4]".
        assertEquals("[3,4]", record.getJSONArray("comic_ids").toString());
        Map<String, ?> orders = host.getSharedPreferences("VerifyApi", 0).getAll();
        // There is still exactly one order entry, and it is now verified, so the sync rewrote the
        // record rather than adding a second one.
        assertEquals(1, orders.size());
        assertTrue(new JSONObject((String) orders.values().iterator().next()).getBoolean("verifyed"));
        // The next start finds only the acknowledged purchase: the sync moves on to subs and ends
        // (setup idles the main looper, which never empties while the sync queries inapp again).
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void aPendingPurchaseAtStartPromptsForPaymentOnTheHomePage() throws Exception {
        PlayBillingForTests.reset();
        // Unlike own(), the pending purchase is registered without a host activity.
        PlayBillingForTests.ownPending("inapp", COMIC);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sync only sets a flag at start; nothing is shown until the home page finishes
        // loading.
        assertTrue(HostDriver.runUntil(main::hasPendingPurchaseFlag, 10000));
        // Reloads the pager with the root page URL so that tab 0 is created to receive the
        // page-finished event.
        main.resetPagerAdapter(1, AppUtils.buildUri(main, main.getString(R.string.url_rootpage)));
        assertTrue(HostDriver.runUntil(() -> main.findTabFragment(0) != null, 5000));
        WebView view = main.findTabFragment(0).createWebView();
        // The page-finished callback is called by hand with the root URL, because the WebView here
        // does not load pages itself. This is the point where the pending prompt is raised.
        shadowOf(view).getWebViewClient().onPageFinished(view, AppUtils.buildUri(main, main.getString(R.string.url_rootpage)));
        // Lets the dialog posted by the callback be shown before the flag and text are checked.
        ShadowLooper.idleMainLooper();
        // The flag is cleared once the prompt is shown, so a later page load would not prompt
        // again.
        assertFalse(main.hasPendingPurchaseFlag());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(2131886639), message.getText().toString());
        // Clears the pending purchase again after this test.
        PlayBillingForTests.reset();
    }
}
