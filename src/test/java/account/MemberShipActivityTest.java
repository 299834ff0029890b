/*
 * Runs the membership screen with a stub server and a test billing double. Each test loads the
 * page the web fragment shows and follows the first link on it through the fragment's
 * WebViewClient. It then checks what the purchase left in the app settings, on the server and in
 * the activity's state. The billing double is reset before and after each test, so a paid flag set
 * by one test cannot leak into the next.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayBillingForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.pref.AppSettings;
import app.start.HostDriver;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.MemberShipActivity;
import stubs.server.ServerRule;

/** Membership: the page shows the subscription's price, and its purchase link starts the subscription. */
@RunWith(RobolectricTestRunner.class)
public class MemberShipActivityTest {
    /**
     * Product id that the server's purchase record must carry after a paid subscription.
     */
    private static final String SKU = "jp.co.sylalio.conanportal.android.subscription30.500";
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    public void start() throws Exception {
        PlayBillingForTests.reset();
    }

    @After
    public void stop() {
        PlayBillingForTests.reset();
    }

    /** Opens the screen and follows the purchase link of the page its web view loaded. */
    private static MemberShipActivity openAndFollowThePurchaseLink() throws Exception {
        MemberShipActivity activity = Robolectric.buildActivity(MemberShipActivity.class).setup().get();
        // The web fragment may appear only after the screen's background work, so the helper waits
        // up to 15 seconds for its tag.
        assertTrue(HostDriver.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MemberShipWebFragment") != null, 15_000));
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("MemberShipWebFragment");
        // The fragment must have been given the subscription's formatted price as its price
        // argument.
        assertEquals("¥500", page.requireArguments().getString("price"));
        WebView view = page.requireView().findViewById(R.id.webView);
        // The shadow web view renders nothing, so the page it last loaded is fetched over the URL
        // itself and its first href attribute is taken as the purchase link.
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            // Calling the client's shouldOverrideUrlLoading directly plays the tap; true means the
            // fragment took the link over instead of loading it.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
        }
        return activity;
    }

    @Test
    public void unpaidSubscriptionFromThePageLinkLeavesTheMemberFlagOff() throws Exception {
        MemberShipActivity activity = openAndFollowThePurchaseLink();
        // With a condition that never holds, this just runs the host for one second so any
        // purchase handling can finish.
        HostDriver.runUntil(() -> false, 1000);
        assertFalse(new AppSettings(activity).isMember());
        assertEquals(0, server.deviceAccount().getJSONArray("purchases").length());
        // The web fragment stays the only fragment, the screen stays open and its result is not
        // RESULT_OK.
        assertEquals("MemberShipWebFragment", activity.getSupportFragmentManager().getFragments().get(0).getTag());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertFalse(activity.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void paidSubscriptionFromThePageLinkMakesAMemberAndEndsTheScreen() throws Exception {
        PlayBillingForTests.setPaid(true);
        MemberShipActivity activity = openAndFollowThePurchaseLink();
        // A paid purchase ends in the dialog tagged sub_owned; by then the server holds the
        // purchase and the member flag, and the local settings agree.
        assertTrue(HostDriver.runUntil(() -> HostDriver.dialog(activity, "sub_owned") != null, 15_000));
        assertEquals(SKU, server.deviceAccount().getJSONArray("purchases").getJSONObject(0).getString("product_id"));
        assertTrue(server.deviceAccount().getBoolean("member"));
        assertTrue(new AppSettings(activity).isMember());
        // Pressing the dialog's neutral button must finish the screen with RESULT_OK.
        assertTrue(HostDriver.press(activity, "sub_owned", DialogInterface.BUTTON_NEUTRAL));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
