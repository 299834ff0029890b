/*
 * Opens AnimActivity on ServerRule's anime data and checks the catalogue, a season's list and the
 * episode detail, including which screens the detail's buttons start. Three helpers chain
 * together. open waits until the list has an adapter; detail clicks a row and waits until the
 * detail fragment shows a title; startedBy presses a button and waits for the next started
 * activity. The anime cache is cleared before each test so that one test's data does not carry
 * into the next. The last two tests change the server's account, or reach the detail from a
 * web-tab link and drive a purchase whose outcome depends on PlayBillingForTests' paid flag.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static jp.co.sylalio.conanportal.android.app.gui.AnimDownloadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.PlayBillingForTests;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.anim.AnimDetailFragment;
import app.db.ConanStore;
import app.pref.AppUtils;
import app.stamp.AnimCacheManager;
import app.start.HostDriver;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;
import stubs.server.ServerRule;

/** The anime catalogue, season list and episode detail on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnimScreensTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        AnimCacheManager.clearCache();
    }

    private AnimActivity open(String screen, int seasonId) throws InterruptedException {
        // screen_name picks the fragment by its class name and season_id picks the season; the
        // catalogue tests pass 0.
        Intent intent = new Intent(context, AnimActivity.class).putExtra("screen_name", screen)
                .putExtra("season_id", seasonId).putExtra("no_shop_menu", true);
        AnimActivity activity = Robolectric.buildActivity(AnimActivity.class, intent).setup().get();
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null;
        });
        return activity;
    }

    private AnimDetailFragment detail(AnimActivity activity, int row) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list);
        // performItemClick is given a freshly built row view, with the row number used as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shownDetail(activity);
    }

    private static AnimDetailFragment shownDetail(AnimActivity activity) throws InterruptedException {
        waitFor(() -> {
            // The detail counts as shown only once its title text is non-empty, so the wait covers
            // the data binding and not just the fragment being added.
            AnimDetailFragment f = (AnimDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("AnimDetailFragment");
            return f != null && f.getView() != null
                    && ((TextView) f.getView().findViewById(R.id.animTitle)).getText().length() > 0;
        });
        return (AnimDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("AnimDetailFragment");
    }

    /** The screen that a press of the page's button starts. */
    private static Intent startedBy(AnimActivity activity, View page, int button) throws InterruptedException {
        page.findViewById(button).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can then
        // take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void catalogueOpensAnOwnedEpisodeWhosePlayDownloadsIt() throws Exception {
        AnimActivity activity = open("AnimAllFragment", 0);
        ListView list = activity.findViewById(R.id.list);
        // Six catalogue rows in this data; the "new" mark is visible on row 2 and hidden on row 4.
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(shown(list.getAdapter().getView(2, null, list), R.id.disp_new));
        assertFalse(shown(list.getAdapter().getView(4, null, list), R.id.disp_new));

        // Row 3 of the catalogue is the owned episode whose reload button later starts a download
        // with anim_id 2.
        View page = detail(activity, 3).getView();
        assertEquals("Season 1", ((TextView) page.findViewById(R.id.animTitle)).getText().toString());
        assertEquals("The second case", ((TextView) page.findViewById(R.id.subTitle)).getText().toString());
        // An owned episode shows both the owned marker and its expiry date.
        assertTrue(shown(page, R.id.owned_item));
        assertTrue(shown(page, R.id.expireDate));

        Intent next = startedBy(activity, page, R.id.reloadButton);
        assertEquals(AnimLoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("anim_id", 0));
    }

    @Test
    public void seasonListShowsTheSeasonThenItsEpisodes() throws Exception {
        AnimActivity activity = open("AnimListFragment", 1);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Season 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title_top)).getText().toString());
        assertEquals("Episode 3", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.title_top)).getText().toString());
    }

    @Test
    public void expiredRightShowsTheExpiryDialogAndDownloadedEpisodePlaysWithoutDownload() throws Exception {
        // Creates an empty zip and an ExpireItem whose dlPath points at it before the screen
        // opens, so episode 2 already counts as downloaded.
        File zip = new File(AppUtils.getAnimeZipPath(context, 2));
        zip.getParentFile().mkdirs();
        assertTrue(zip.createNewFile());
        ExpireItem expire = new ExpireItem(2, "20991231");
        expire.dlPath = zip.getPath();
        ConanStore db = new ConanStore(context).openWritable();
        db.saveExpire(expire);
        db.close();

        AnimActivity activity = open("AnimAllFragment", 0);
        View page = detail(activity, 3).getView();
        assertTrue(shown(page, R.id.downloadedIcon));
        // A downloaded episode's button starts AnimZipLoadingActivity with the local zip path
        // instead of downloading again.
        Intent next = startedBy(activity, page, R.id.reloadDownloadButton);
        assertEquals(AnimZipLoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(zip.getPath(), next.getStringExtra("url"));

        // The right runs out on the server before the next play.
        JSONObject right = server.deviceAccount().getJSONArray("anime_rights").getJSONObject(0);
        right.put("days", -1);
        page.findViewById(R.id.reloadDownloadButton).performClick();
        // The next play raises the dialog fragment tagged 82. After that the zip is deleted,
        // dlPath is cleared, and no screen is started.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("82") != null);
        assertFalse(zip.exists());
        db = new ConanStore(context).openReadable();
        assertNull(db.getExpire(2).dlPath);
        db.close();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The anime screen that a link on the main screen's web tab opens. */
    private static AnimActivity followFromWebTab(String link) throws InterruptedException {
        // tab_index 1 opens the web tab. HostDriver.runUntil waits up to 5000 ms for that tab's
        // fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab_index", 1)).setup().get();
        assertTrue(HostDriver.runUntil(() -> main.findTabFragment(1) != null, 5000));
        WebView view = main.findTabFragment(1).createWebView();
        // The client must claim the conanroute link, returning true; the activity it started is
        // then built as an AnimActivity.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        return Robolectric.buildActivity(AnimActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Presses the buy button and answers はい in the dialog; the dialog's message. */
    private static String buy(AnimActivity activity, View page) throws InterruptedException {
        page.findViewById(R.id.buyButton).performClick();
        waitFor(() -> HostDriver.dialog(activity, "buy_button") != null);
        // The confirmation message is read before the positive button is pressed, and it is
        // returned so the test can compare it.
        String message = ((TextView) HostDriver.dialog(activity, "buy_button").getDialog()
                .findViewById(android.R.id.message)).getText().toString();
        assertTrue(HostDriver.press(activity, "buy_button", DialogInterface.BUTTON_POSITIVE));
        return message;
    }

    @Test
    public void anEpisodeOnSaleFromTheWebTabStaysUnboughtUnpaidAndIsBoughtAndPlaysAfterAPaidFlow() throws Exception {
        // Resets the billing helper so that the first buy is not paid.
        PlayBillingForTests.reset();
        // The link's detail is episode 4, as the anim_id check at the end confirms.
        AnimActivity activity = followFromWebTab("conanroute://campaign?path=4&order=2");
        View page = shownDetail(activity).getView();
        assertEquals("Season 2", ((TextView) page.findViewById(R.id.animTitle)).getText().toString());
        assertEquals("¥480／30日", ((TextView) page.findViewById(R.id.animPrice)).getText().toString());
        assertEquals("The fourth caseを¥480で購入しますか？（視聴期間：30日）", buy(activity, page));
        // Twenty rounds of 20 ms sleep plus 200 ms of looper time give the unpaid flow room to
        // finish, because it leaves no visible change to wait for.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        // After the unpaid flow, getFlag(2) stays false, the cached episode 4 stays unpurchased,
        // and the buy button is still shown.
        assertFalse(activity.getFlag(2));
        assertFalse(AnimCacheManager.getInstance().getAnim(4).is_purchase);
        assertTrue(shown(page, R.id.buyButton));

        // With setPaid(true) the same buy goes through and the owned marker appears. The flag is
        // reset straight after so later code starts unpaid.
        PlayBillingForTests.setPaid(true);
        buy(activity, page);
        waitFor(() -> shown(page, R.id.owned_item));
        PlayBillingForTests.reset();
        assertTrue(activity.getFlag(2));
        assertFalse(shown(page, R.id.buyButton));
        Intent next = startedBy(activity, page, R.id.reloadButton);
        assertEquals(AnimLoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("anim_id", 0));
    }
}
