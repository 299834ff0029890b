/*
 * Drives StampActivity end to end through Robolectric while ServerRule supplies the account and
 * catalogue the app syncs. Each test builds the activity, then polls with waitFor until the
 * loaders' results reach the adapters, and only then clicks. page() idles the main looper before
 * it searches, so fragments from pending transactions can be found. The shared StampDataManager
 * singleton carries the loaded state between screens and is reset after each test.
 */
package app.stamp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import stamp.StampGridFragment;
import stamp.StampListFragment;
import stamp.StampListFragment2;
import stamp.StampSceneListFragment;
import stamp.StampTabFragment;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** The stamp collection from its start on the server stand-in: catalogue sync, tabs, My Stamp. */
@RunWith(RobolectricTestRunner.class)
public class StampCollectionTest {
    /**
     * A fresh rule per test; tests read and seed its device account directly to set what the app
     * loads and to check what it sent back.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * StampDataManager is one instance for the whole process, so without this reset the next test
     * would start with this test's catalogue already loaded.
     */
    @After
    public void stop() {
        StampDataManager.reset();
    }

    @Test
    public void catalogueIsSyncedAndShownInTheTabs() throws Exception {
        StampActivity activity = Robolectric.buildActivity(StampActivity.class).setup().visible().get();
        StampTabFragment tabs = (StampTabFragment) activity.getSupportFragmentManager().findFragmentByTag("StampMainFragment");
        assertNotNull(tabs);

        // All stamps: the five of the catalogue, the new one first.
        GridView grid = page(activity, StampGridFragment.class).getView().findViewById(R.id.gridView);
        // The sync runs off the main thread, so the adapter can be null or partly filled at first;
        // waiting for the full count of five avoids reading a half-built grid.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
        assertEquals(1, ((StampThumbnailItem) grid.getAdapter().getItem(0)).getId());

        // A stamp of the free set opens in the buy screen; one of a set not owned opens its set.
        grid.performItemClick(null, 0, 0);
        // Clicking position 0 started BuyActivity, and the free stamp's own id travels in the
        // stamp_id extra.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("stamp_id", -1));
        // The loop overwrites notOwned on each match, so it ends on the last item whose isFree()
        // is false.
        int notOwned = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (!((StampThumbnailItem) grid.getAdapter().getItem(i)).isFree()) {
                notOwned = i;
            }
        }
        grid.performItemClick(null, notOwned, notOwned);
        // For a stamp outside the free set, the started intent carries the item's parent id as
        // stamp_set_id instead of the stamp's own id.
        assertEquals(((StampThumbnailItem) grid.getAdapter().getItem(notOwned)).getParentId(),
                shadowOf(activity).getNextStartedActivity().getIntExtra("stamp_set_id", -1));

        // The set tab lists the three sets, the scene tab the two scenes.
        tabs.getView().findViewById(R.id.tab_line).performClick();
        ViewPager2 pager = tabs.getView().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> page(activity, StampListFragment2.class) != null);
        ListView sets = page(activity, StampListFragment2.class).getView().findViewById(R.id.list);
        waitFor(() -> sets.getAdapter() != null && sets.getAdapter().getCount() == 3);

        tabs.getView().findViewById(R.id.tab_scene).performClick();
        waitFor(() -> page(activity, StampSceneListFragment.class) != null);
        ListView scenes = page(activity, StampSceneListFragment.class).getView().findViewById(R.id.list);
        waitFor(() -> scenes.getAdapter() != null && scenes.getAdapter().getCount() == 2);

        // A scene opens over the tabs with its stamps (the first scene has three).
        scenes.performItemClick(null, 0, 0);
        // Both checks are needed: the fragment is added by a transaction first, and its view is
        // created only after the looper runs it, so reading the grid earlier would fail on a null
        // view.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("StampSetDetailFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("StampSetDetailFragment").getView() != null);
        GridView sceneStamps = activity.getSupportFragmentManager().findFragmentByTag("StampSetDetailFragment").getView().findViewById(R.id.gridView);
        waitFor(() -> sceneStamps.getAdapter() != null && sceneStamps.getAdapter().getCount() == 3);
    }

    @Test
    public void myStampEntriesAreDeleted() throws Exception {
        // Seeded before the activity starts so the first sync already reports stamps 1 and 2 as
        // registered, with stamp 2 the later of the two.
        server.deviceAccount().put("registered_stamps",
                new JSONObject().put("1", "2026-12-01 10:00:00").put("2", "2026-12-02 10:00:00"));
        StampActivity activity = Robolectric.buildActivity(StampActivity.class).setup().visible().get();
        StampTabFragment tabs = (StampTabFragment) activity.getSupportFragmentManager().findFragmentByTag("StampMainFragment");
        // The tab is switched only after the data manager has loaded, so the My Stamp list is
        // built from the synced registrations.
        waitFor(() -> StampDataManager.getInstance().isLoaded());
        tabs.getView().findViewById(R.id.tab_free).performClick();
        waitFor(() -> page(activity, StampListFragment.class) != null);
        View view = page(activity, StampListFragment.class).getView();
        GridView mine = view.findViewById(R.id.check_list);
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);

        // Delete with nothing selected: the error message, both stay.
        view.findViewById(R.id.button_select).performClick();
        view.findViewById(R.id.button_delete).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        assertEquals(2, server.deviceAccount().getJSONObject("registered_stamps").length());

        // The newest (stamp 2) selected and deleted, here and on the server.
        mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
        view.findViewById(R.id.button_delete).performClick();
        // The delete goes to the server and back on another thread, so the test polls until the
        // grid shrinks to one row, then checks that stamp 1 is left.
        waitFor(() -> mine.getAdapter().getCount() == 1);
        assertEquals(1, ((StampSelectItem) mine.getAdapter().getItem(0)).getId());
        assertFalse(server.deviceAccount().getJSONObject("registered_stamps").has("2"));
    }

    /**
     * Idles the main looper first so committed fragment transactions take effect, then returns the
     * first fragment of the class that has a view, or null when there is none yet.
     */
    private static <T extends Fragment> T page(StampActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Fails the test with "timed out" when the condition does not hold within 15000 ms of real
     * time while the main looper runs.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }
}
