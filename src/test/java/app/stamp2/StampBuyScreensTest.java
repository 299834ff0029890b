/*
 * Opens BuyActivity with int extras that pick a screen (buy_title for a shop, stamp_set_id for one
 * set) or with an intent made by StampActivity, then clicks through and checks the server account.
 * PlayBillingForTests holds static purchase state, so it is reset before and after each test, as
 * is the StampDataManager singleton. Purchases are switched on with setPaid, and waitFor runs the
 * main looper until the loaders' results show on screen or reach the account.
 */
package app.stamp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayBillingForTests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import app.stamp.ChallengeItemView;
import app.stamp.StampDataManager;
import app.stamp.task.StampSyncTask;
import app.pref.AppSettings;
import app.util.DateUtil;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** The stamp screens of the buy screen, and its two shops, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StampBuyScreensTest {
    /**
     * Product ids that these tests compare with the product_id recorded in the account's
     * purchases.
     */
    private static final String SET2 = "jp.co.sylalio.conanportal.android.stamp.set2";
    private static final String CHALLENGE1 = "jp.co.sylalio.conanportal.android.challenge1";
    private static final String SCHEDULE_STAMP = "jp.co.sylalio.conanportal.android.schedulestamp";
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Billing state is static, so it is cleared before each test so that a paid flag set earlier
     * does not carry over.
     */
    @Before
    public void start() {
        PlayBillingForTests.reset();
    }

    @After
    public void stop() {
        StampDataManager.reset();
        PlayBillingForTests.reset();
    }

    /**
     * setup() and visible() run the activity through resume and attach its views, so fragments
     * found by tag have views to read.
     */
    private static BuyActivity open(Intent intent) {
        return Robolectric.buildActivity(BuyActivity.class, intent).setup().visible().get();
    }

    /**
     * Opens the buy screen with a single int extra, such as buy_title or stamp_set_id.
     */
    private static BuyActivity open(String key, int value) {
        return open(new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra(key, value));
    }

    /**
     * An account with no registrations yet gets an empty object here, so has() and length() can be
     * called before anything is registered.
     */
    private JSONObject registered() {
        JSONObject registered = server.deviceAccount().optJSONObject("registered_stamps");
        return registered == null ? new JSONObject() : registered;
    }

    @Test
    public void setListAndAFreeSetRegisteredWithoutPayment() throws Exception {
        // buy_title 1 opens the set list, which shows the three sets once the catalogue has
        // loaded.
        BuyActivity activity = open("buy_title", 1);
        ListView sets = activity.getSupportFragmentManager().findFragmentByTag("StampBuyListFragment").getView().findViewById(R.id.list);
        waitFor(() -> sets.getAdapter() != null && sets.getAdapter().getCount() == 3);

        activity = open("stamp_set_id", 1);
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("StampBuySetFragment");
        TextView title = detail.getView().findViewById(R.id.detail_title);
        waitFor(() -> "Welcome set".contentEquals(title.getText()));
        GridView stamps = detail.getView().findViewById(R.id.stamp_gallery);
        waitFor(() -> stamps.getAdapter() != null && stamps.getAdapter().getCount() == 2);
        detail.getView().findViewById(R.id.favorite_button).performClick();
        // Set 1 is taken without payment: both of its stamps are registered, and the purchases
        // array stays empty.
        waitFor(() -> registered().has("1") && registered().has("2"));
        assertEquals(0, server.deviceAccount().getJSONArray("purchases").length());
    }

    @Test
    public void paidSetNotOwnedIsBoughtThenRegistered() throws Exception {
        // The free right is turned off in the account so the button leads to the store purchase
        // and not to the free-get offer.
        server.deviceAccount().put("can_get_stamp_free", false);
        BuyActivity activity = open("stamp_set_id", 2);
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("StampBuySetFragment");
        TextView price = detail.getView().findViewById(R.id.detail_price);
        // The price text comes from the billing product details, so it is polled until it starts
        // with "¥480".
        waitFor(() -> price.getText().toString().startsWith("¥480"));

        // The store answers unpaid: the flow ends without a purchase, nothing is registered.
        detail.getView().findViewById(R.id.favorite_button).performClick();
        // A condition that is already true makes waitFor run one round of the main looper, enough
        // to let the unpaid store answer finish.
        waitFor(() -> true);
        assertEquals(0, server.deviceAccount().getJSONArray("purchases").length());
        assertEquals(0, registered().length());

        // With paid answers on, the second click completes the purchase, and both stamps of set 2
        // are then registered.
        PlayBillingForTests.setPaid(true);
        detail.getView().findViewById(R.id.favorite_button).performClick();
        waitFor(() -> registered().has("3") && registered().has("4"));
        // The screen's own end of the purchase (its toast), so that nothing of it runs in a later test.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The single purchase recorded on the account is that of set 2.
        assertEquals(SET2, server.deviceAccount().getJSONArray("purchases").getJSONObject(0).getString("product_id"));
    }

    @Test
    public void freeRedemptionTakesTheSetWithoutPayment() throws Exception {
        BuyActivity activity = open("stamp_set_id", 2);
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("StampBuySetFragment");
        TextView title = detail.getView().findViewById(R.id.detail_title);
        waitFor(() -> "Detective set".contentEquals(title.getText()));
        detail.getView().findViewById(R.id.favorite_button).performClick();
        // With the account's free right untouched, the click opens StampFreeGetDialog instead of
        // the store flow.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("StampFreeGetDialog") != null);
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StampFreeGetDialog");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting registers stamps 3 and 4 of set 2, records a purchase of type "free" and
        // clears the account's free right.
        waitFor(() -> registered().has("3") && registered().has("4"));
        JSONArray purchases = server.deviceAccount().getJSONArray("purchases");
        assertEquals("free", purchases.getJSONObject(0).getString("type"));
        assertEquals(false, server.deviceAccount().getBoolean("can_get_stamp_free"));
    }

    @Test
    public void freeRedemptionIsOfferedAgainOnlyAMonthAfterTheLast() throws Exception {
        // The sync is run first, and the local free flag is then cleared, so the offer here
        // depends on the stored date of the last free redemption.
        new StampSyncTask(RuntimeEnvironment.getApplication(), true).execute();
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.setFreeGetStamp(false);
        // Each round opens a new activity with the last redemption moved back by the given months;
        // the offer must appear for 2 months and not for 0.
        for (int monthsAgo : new int[] {0, 2}) {
            Calendar last = DateUtil.getCalendar();
            last.add(Calendar.MONTH, -monthsAgo);
            settings.setFreeGetStampDate(last.getTimeInMillis());
            BuyActivity activity = open("stamp_set_id", 2);
            Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("StampBuySetFragment");
            TextView title = detail.getView().findViewById(R.id.detail_title);
            waitFor(() -> "Detective set".contentEquals(title.getText()));
            // The click waits until the loading dialog is gone, since a click made while it is
            // still showing may not start the flow.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);
            detail.getView().findViewById(R.id.favorite_button).performClick();
            waitFor(() -> true);
            assertEquals(monthsAgo > 1, activity.getSupportFragmentManager().findFragmentByTag("StampFreeGetDialog") != null);
        }
    }

    @Test
    public void stampOfTheCollectionAddedToMyStamp() throws Exception {
        // The activity is not made visible; only its data load and onStampSelected are needed to
        // produce the intent for the buy screen.
        StampActivity collection = Robolectric.buildActivity(StampActivity.class).setup().get();
        waitFor(() -> StampDataManager.getInstance().isLoaded());
        collection.onStampSelected(1);
        Intent shown = shadowOf(collection).getNextStartedActivity();

        // The buy screen is built from the intent StampActivity started, so the stamp detail gets
        // the same extras the collection sends.
        ActivityController<BuyActivity> controller = Robolectric.buildActivity(BuyActivity.class, shown).setup();
        Fragment detail = controller.get().getSupportFragmentManager().findFragmentByTag("StampDetailFragment");
        TextView state = detail.getView().findViewById(R.id.stamp_state);
        assertEquals(controller.get().getString(R.string.stamp_state_owned), state.getText().toString());
        // The action moves the state text from owned to registered once the server has stamp 1.
        detail.getView().findViewById(R.id.stamp_action).performClick();
        waitFor(() -> controller.get().getString(R.string.stamp_state_registered).contentEquals(state.getText()));
        assertTrue(registered().has("1"));

        // Back in the collection the changed My Stamp is told.
        controller.get().finish();
        // Finishing sets RESULT_OK with mystamp_update true, which the collection reads to refresh
        // My Stamp.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(shadowOf(controller.get()).getResultIntent().getBooleanExtra("mystamp_update", false));
    }

    @Test
    public void scheduleStampAndChallengeShopsListAndSell() throws Exception {
        PlayBillingForTests.setPaid(true);
        // buy_title 3 opens the challenge shop, which lists two challenges.
        BuyActivity activity = open("buy_title", 3);
        GridView challenges = activity.getSupportFragmentManager().findFragmentByTag("ChallengeBuyFragment").getView().findViewById(R.id.gridview);
        waitFor(() -> challenges.getAdapter() != null && challenges.getAdapter().getCount() == 2);
        // The adapter's order is not fixed, so the position of CHALLENGE1 is found from the first
        // item's sku.
        int first = CHALLENGE1.equals(challenge(challenges, 0).getSku()) ? 0 : 1;
        challenges.performItemClick(challenges.getAdapter().getView(first, null, challenges), first, first);
        waitFor(() -> challenge(challenges, first).isPurchased());
        // CHALLENGE1 is the first purchase of the account, so index 0 holds it.
        assertEquals(CHALLENGE1, server.deviceAccount().getJSONArray("purchases").getJSONObject(0).getString("product_id"));

        // buy_title 2 opens the schedule stamp shop in a new activity.
        activity = open("buy_title", 2);
        View shop = activity.getSupportFragmentManager().findFragmentByTag("ScheduleStampBuyFragment").getView();
        GridView stamps = shop.findViewById(R.id.gridview);
        // The 32 schedule stamps and a blank cell; the product's price on the buy button's row.
        waitFor(() -> stamps.getAdapter() != null && stamps.getAdapter().getCount() == 33);
        TextView price = shop.findViewById(R.id.stamp_item_price);
        waitFor(() -> price.getText().toString().startsWith("¥480"));
        shop.findViewById(R.id.stamp_item_buy_button).performClick();
        // This is the account's second purchase, after the challenge, so it sits at index 1.
        waitFor(() -> server.deviceAccount().optJSONArray("purchases").length() == 2);
        assertEquals(SCHEDULE_STAMP, server.deviceAccount().getJSONArray("purchases").getJSONObject(1).getString("product_id"));
    }

    /**
     * Builds the row view through the adapter and reads its tag, which the adapter sets to the
     * ChallengeItemView for that position.
     */
    private static ChallengeItemView challenge(GridView grid, int position) {
        return (ChallengeItemView) grid.getAdapter().getView(position, null, grid).getTag();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }
}
