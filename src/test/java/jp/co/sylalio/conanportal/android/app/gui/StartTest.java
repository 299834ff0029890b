/*
 * Checks the start of the app through SplashActivity on the test server. After the terms are
 * agreed and notifications allowed, the splash runs its loading chain and starts MainActivity,
 * passing on any "tab_index". A maintenance message from the server stops the start in a dialog
 * tagged with ResponseCodeApi's simple name. Recreating the splash before or after the terms are
 * agreed still leads to the main screen. launch performs both agreements and returns the splash.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.api.portal.ResponseCodeApi;
import app.pref.AppSettings;
import app.start.HostDriver;
import jp.co.sylalio.conanportal.android.R;
import stubs.server.ServerRule;

/** The start: SplashActivity's chain on the server stand-in, to the main screen or a stop. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private SplashActivity launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The result of allowing notifications is not checked here, unlike the other tests.
        assertTrue(HostDriver.agreeTerms());
        HostDriver.allowNotifications(splash);
        return splash;
    }

    @Test
    public void splashRunsTheLoaderChainAndGoesOnToTheMainScreen() throws Exception {
        // The tab index given to the splash must be copied onto the intent for the main screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .putExtra("tab_index", 2)).setup().get();
        assertTrue(HostDriver.agreeTerms());
        assertTrue(HostDriver.allowNotifications(splash));
        assertTrue(HostDriver.runUntil(splash::isFinishing, 30000));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("tab_index", -1));
        AppSettings settings = new AppSettings(splash);
        // After a full start, the terms are stored as agreed, the first launch is over, the user
        // is not a member, and the server holds a non-empty push token.
        assertTrue(settings.isTerm());
        assertFalse(settings.isFirstLaunch());
        assertFalse(settings.isMember());
        assertFalse(server.deviceAccount().optString("push_token").isEmpty());

        // The main screen is built from the splash's own intent, so tab 2 opens with the search
        // item selected and loads the /app/plain page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(HostDriver.runUntil(() -> main.findTabFragment(2) != null, 5000));
        assertEquals(2, main.getTabIndex());
        assertEquals(R.id.tabSearch, main.getSelectedMenuId());
        WebView page = main.findTabFragment(2).createWebView();
        assertEquals("http://127.0.0.1:38080/app/plain", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void maintenanceStopsTheStartWithTheServerMessage() throws Exception {
        // Any maintenance text in the server's data stops the start; the test expects exactly this
        // text on screen.
        server.data().put("maintenance", "Back at noon.");
        SplashActivity splash = launch();
        String tag = ResponseCodeApi.class.getSimpleName();
        assertTrue(HostDriver.runUntil(() -> HostDriver.dialog(splash, tag) != null, 30000));
        assertTrue(HostDriver.visibleTexts(splash).contains("Back at noon."));
        // The splash stays open behind the dialog instead of going on.
        assertFalse(splash.isFinishing());
        assertNotNull(HostDriver.dialog(splash, tag));
    }

    @Test
    public void aRotationBeforeTheTermsAreAgreedShowsThemAgainAndTheStartGoesOn() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The terms dialog is shown as soon as the splash is set up.
        Dialog firstTerms = ShadowDialog.getLatestDialog();
        assertNotNull(firstTerms);
        // recreate rebuilds the activity as a configuration change would. The terms must come back
        // as a new dialog that is showing, not the old instance.
        SplashActivity splash = controller.recreate().get();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms != firstTerms && terms.isShowing());
        assertTrue(HostDriver.agreeTerms());
        assertTrue(HostDriver.allowNotifications(splash));
        assertTrue(HostDriver.runUntil(splash::isFinishing, 30000));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRotationWhileTheStartLoadsStillGoesOnToTheMainScreen() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        assertTrue(HostDriver.agreeTerms());
        assertTrue(HostDriver.allowNotifications(controller.get()));
        // Recreating after the terms are agreed, while the chain is still loading, must not stop
        // the start.
        SplashActivity splash = controller.recreate().get();
        assertTrue(HostDriver.runUntil(splash::isFinishing, 30000));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
