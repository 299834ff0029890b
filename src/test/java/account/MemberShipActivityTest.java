package account;

import static account.AccountTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayBillingForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.app.gui.MemberShipActivity;
import stubs.server.ServerRule;

/** Membership: the page shows the subscription's price; unpaid, the member flag stays off. */
@RunWith(RobolectricTestRunner.class)
public class MemberShipActivityTest {
    private static final String SKU = "jp.co.sylalio.conanportal.android.subscription30.500";
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    public void start() throws Exception {
        PlayBillingForTests.reset();
        PlayBillingForTests.sell("subs", SKU);
    }

    @After
    public void stop() {
        PlayBillingForTests.reset();
    }

    @Test
    public void unpaidMembershipShowsThePriceAndLeavesTheMemberFlagOff() throws Exception {
        MemberShipActivity activity = Robolectric.buildActivity(MemberShipActivity.class).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("MemberShipWebFragment") != null);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("MemberShipWebFragment");
        assertEquals("¥500", page.requireArguments().getString("price"));
        assertFalse(new AppSettings(activity).isMember());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
