/*
 * Covers the comic bookshelf on ServerRule. Before each test, comics 101 and 102 are added to the
 * account's purchases, and their details are fetched into ConanStore and then copied into
 * ComicCache. A tap on a shelf cell starts ComicLoadingActivity. The test builds that screen
 * itself and hands its result back to the shelf through receiveResult, and the shelf then starts
 * ComicActivity. The other tests check that viewer settings are written to a prefs file and
 * applied, that a deleted account sends the user to SplashActivity, and that a comic no longer
 * owned ends the loading screen with result 100.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static jp.co.sylalio.conanportal.android.app.gui.AnimDownloadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import app.api2.ComicDetailApi;
import app.res.IdRes;
import app.start.HostDriver;
import app.db.ConanStore;
import app.viewer.ComicPageFragment;
import cache.ComicCache;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.sylalio.conanportal.android.app.R;
import stubs.server.ServerRule;

/** The bookshelf, the comic download and the viewer on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicShelfTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        for (int id : new int[] {101, 102}) {
            // Each purchase is an inapp entry whose product id ends with the comic id and whose
            // token is "t" followed by the id.
            server.deviceAccount().getJSONArray("purchases").put(new JSONObject().put("type", "inapp")
                    .put("product_id", "jp.co.sylalio.conanportal.android.comic" + id).put("purchase_token", "t" + id));
            // The comic's detail, kept on the shelf as its read button keeps it.
            assertTrue(new ComicDetailApi(context, id, false).loadInBackground());
            // The detail is read back from ConanStore and saved into ComicCache; each store is
            // closed before the next one opens.
            ConanStore store = new ConanStore(context);
            store.openReadable();
            ComicData comic = store.getComic(id);
            store.close();
            ComicCache cache = new ComicCache(context);
            cache.open();
            cache.saveComic(comic);
            cache.close();
        }
    }

    private static ShelfActivity shelf() throws Exception {
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        waitFor(() -> shelf.getSupportFragmentManager().findFragmentByTag("BOOKSHELF") != null);
        return shelf;
    }

    private static GridView grid(ShelfActivity shelf) {
        return shelf.getSupportFragmentManager().findFragmentByTag("BOOKSHELF").getView().findViewById(app.res.IdRes.gridView);
    }

    private static void tap(ShelfActivity shelf, int position) {
        // performItemClick is called with a null view, using the position as the id too.
        grid(shelf).performItemClick(null, position, position);
    }

    /** Runs the loading screen on the shelf's intent and hands its result back to the shelf. */
    private static void download(ShelfActivity shelf, Intent intent) throws Exception {
        ComicLoadingActivity loading = Robolectric.buildActivity(ComicLoadingActivity.class, intent).setup().get();
        waitFor(loading::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        // The loading screen's RESULT_OK and its result intent are delivered to the shelf as the
        // answer to the intent it started, which makes the shelf start the viewer.
        shadowOf(shelf).receiveResult(intent, Activity.RESULT_OK, shadowOf(loading).getResultIntent());
    }

    private static ComicPageFragment pages(ActivityController<ComicActivity> viewer) {
        return (ComicPageFragment) viewer.get().getSupportFragmentManager().findFragmentByTag("page");
    }

    @Test
    public void shelfDownloadsAComicThenReadsItRightToLeftFromItsBookmarkAlsoInMaintenance() throws Exception {
        ShelfActivity shelf = shelf();
        // Both stored comics, then blanks to fill three rows.
        assertEquals(12, grid(shelf).getAdapter().getCount());

        tap(shelf, 0);
        Intent loading = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ComicLoadingActivity.class.getName(), loading.getComponent().getClassName());
        download(shelf, loading);
        Intent open = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ComicActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<ComicActivity> viewer = Robolectric.buildActivity(ComicActivity.class, open).setup();
        // A comic that has just been downloaded opens at page index 0.
        assertEquals(0, pages(viewer).getCurrentPageIndex());
        // The left edge (dir 1) turns to the next page: right to left.
        viewer.get().onEdgeTap(1);
        viewer.get().onEdgeTap(1);
        // Two taps on edge 1 move from page index 0 to page index 2.
        assertEquals(2, pages(viewer).getCurrentPageIndex());
        // Within reach now, the trailing page after the last loads the comic's last-page template.
        ViewGroup pager = pages(viewer).getView().findViewById(IdRes.pager);
        java.util.List<String> loaded = new ArrayList<>();
        // Collects the last URL loaded by each WebView currently in the pager; if none ends with
        // the last-page path, the assertion message lists them all.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = pager.getChildAt(i).findViewById(IdRes.webView);
            if (web != null) loaded.add(shadowOf(web).getLastLoadedUrl());
        }
        assertTrue(loaded.toString(), loaded.stream().anyMatch(u -> u.endsWith("/comic/last_page?comic_id=102&browse=0")));
        // The viewer is paused, stopped and destroyed before the shelf opens again, and the second
        // viewer then opens at page index 2.
        viewer.pause().stop().destroy();

        // Downloaded now: a tap reads it from the bookmark without the loading screen, even while
        // the server is in maintenance (100), when a comic not downloaded stays shut.
        server.data().put("maintenance", "Back at noon.");
        ShelfActivity again = shelf();
        // Cell 1 has not been downloaded, so during maintenance a tap on it starts nothing.
        tap(again, 1);
        assertNull(shadowOf(again).getNextStartedActivity());
        tap(again, 0);
        // Cell 0 starts the viewer directly, without the loading screen.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        viewer = Robolectric.buildActivity(ComicActivity.class, shadowOf(again).getNextStartedActivity()).setup();
        assertEquals(2, pages(viewer).getCurrentPageIndex());
    }

    @Test
    public void viewerSettingsAreKeptInTheirPrefsFileAndApplied() throws Exception {
        ComicData comic = new ComicData();
        comic.id = 101;
        // res_data carries a list with one drawable id for the viewer.
        Intent intent = new Intent(context, ComicActivity.class).putExtra("comic_data", comic)
                .putIntegerArrayListExtra("res_data", new ArrayList<>(Arrays.asList(R.drawable.home)));
        ComicActivity viewer = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        shadowOf(viewer).clickMenuItem(IdRes.menuSettings);
        // The main looper is idled so the settings fragment added by the menu item is attached
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View settings = viewer.getSupportFragmentManager().findFragmentByTag("settings").getView();
        ((CheckBox) settings.findViewById(IdRes.autoScaleCheck)).setChecked(false);
        ((CheckBox) settings.findViewById(IdRes.doublePageCheck)).setChecked(false);
        ((SeekBar) settings.findViewById(IdRes.scaleSeek)).setProgress(40);
        settings.findViewById(IdRes.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button removes the settings fragment once the looper has run.
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("settings"));

        SharedPreferences prefs = context.getSharedPreferences("comic_viwer_settings", Context.MODE_PRIVATE);
        // Each default passed here is the opposite of the value set above, so passing checks show
        // that the values were written.
        assertFalse(prefs.getBoolean("brightness_with", true));
        assertFalse(prefs.getBoolean("spread", true));
        assertEquals(40, prefs.getInt("brightness", 0));
        viewer = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        // A new viewer reads the stored progress of 40 and applies it as window brightness 0.4.
        assertEquals(0.4f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void aDeletedAccountClosesTheShelfAndStartsAgain() throws Exception {
        server.deviceAccount().put("deleted", true);
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        waitFor(() -> HostDriver.dialog(shelf, "already_account_delete") != null);
        // The dialog's neutral button starts SplashActivity and leaves result code 116 on the
        // shelf.
        assertTrue(HostDriver.press(shelf, "already_account_delete", DialogInterface.BUTTON_NEUTRAL));
        assertEquals(SplashActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        assertEquals(116, shadowOf(shelf).getResultCode());
    }

    @Test
    public void aComicNoLongerOwnedEndsTheLoadingScreenWithItsErrorAndNoViewer() throws Exception {
        // An empty purchases array means no comic is owned, while the cached comics still fill the
        // shelf, so cell 0 can still be tapped.
        server.deviceAccount().put("purchases", new org.json.JSONArray());
        ShelfActivity shelf = shelf();
        tap(shelf, 0);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        ComicLoadingActivity loading = Robolectric.buildActivity(ComicLoadingActivity.class, intent).setup().get();
        waitFor(() -> HostDriver.dialog(loading, "error") != null);
        assertTrue(HostDriver.press(loading, "error", DialogInterface.BUTTON_NEUTRAL));
        // The error dialog's neutral button ends loading with result 100, and the shelf, given
        // that result, starts no viewer.
        assertEquals(100, shadowOf(loading).getResultCode());
        shadowOf(shelf).receiveResult(intent, 100, null);
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }
}
