package jp.co.sylalio.conanportal.android.app.gui;

import static jp.co.sylalio.conanportal.android.app.gui.AnimDownloadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;
import stubs.server.ServerRule;

/** The anime catalogue, season list and episode detail on the server stand-in (jobs 1 to 3). */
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
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        waitFor(() -> {
            AnimDetailFragment f = (AnimDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("AnimDetailFragment");
            return f != null && f.getView() != null
                    && ((TextView) f.getView().findViewById(R.id.animTitle)).getText().length() > 0;
        });
        return (AnimDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("AnimDetailFragment");
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void catalogueOpensAnOwnedEpisodeWhosePlayDownloadsIt() throws Exception {
        AnimActivity activity = open("AnimAllFragment", 0);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(shown(list.getAdapter().getView(2, null, list), R.id.disp_new));
        assertFalse(shown(list.getAdapter().getView(4, null, list), R.id.disp_new));

        View page = detail(activity, 3).getView();
        assertEquals("Season 1", ((TextView) page.findViewById(R.id.animTitle)).getText().toString());
        assertEquals("The second case", ((TextView) page.findViewById(R.id.subTitle)).getText().toString());
        assertTrue(shown(page, R.id.owned_item));
        assertTrue(shown(page, R.id.expireDate));

        page.findViewById(R.id.reloadButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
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
        page.findViewById(R.id.reloadDownloadButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimZipLoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(zip.getPath(), next.getStringExtra("url"));

        // The right runs out on the server before the next play.
        JSONObject right = server.deviceAccount().getJSONArray("anime_rights").getJSONObject(0);
        right.put("days", -1);
        page.findViewById(R.id.reloadDownloadButton).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("82") != null);
        assertFalse(zip.exists());
        db = new ConanStore(context).openReadable();
        assertNull(db.getExpire(2).dlPath);
        db.close();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buyingThroughTheUnpaidStoreLeavesTheEpisodeUnbought() throws Exception {
        com.android.billingclient.api.PlayBillingForTests.reset();
        com.android.billingclient.api.PlayBillingForTests.sell("inapp", "jp.co.sylalio.conanportal.android.anime30.4");
        AnimActivity activity = open("AnimAllFragment", 0);
        View page = detail(activity, 5).getView();
        assertTrue(shown(page, R.id.buyButton));
        assertTrue(((TextView) page.findViewById(R.id.animPrice)).getText().toString().startsWith("¥480"));
        page.findViewById(R.id.buyButton).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("buy_button") != null);
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buy_button"))
                .getDialog().findViewById(android.R.id.button1).performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        assertFalse(activity.getFlag(2));
        assertFalse(AnimCacheManager.getInstance().getAnim(4).is_purchase);
        assertTrue(shown(page, R.id.buyButton));
    }
}
