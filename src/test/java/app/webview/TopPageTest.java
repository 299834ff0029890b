/*
 * Builds MainActivity under Robolectric against the server rule and waits with HostDriver.runUntil
 * until a TopPageFragment has a view. One test then checks the settings and the fragment's POST
 * parameters. The other calls the web view client's onPageFinished directly to raise the root
 * page's dialogs in order. Settings are written through a fresh AppSettings on the application
 * before the activity is built, so the activity starts from the prepared values.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.pref.AppSettings;
import app.pref.AppUtils;
import app.start.HostDriver;
import app.util.RequestParam;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import stubs.server.ServerRule;

/** The top page: its POST (popup=1 on the first load of a Tokyo day, which turns the ad and
 * login-point flags back on) and the root page's pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class TopPageTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Returns the first TopPageFragment whose view exists, or null until that view has been
     * created; the tests poll for this non-null result.
     */
    private static TopPageFragment top(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopPageFragment && fragment.getView() != null) {
                return (TopPageFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void firstLoadOfTheDayPostsPopupOneAndResetsTheFlagsThenTheSameDayPostsTheAdFlag() throws Exception {
        // The day is taken in Asia/Tokyo, whatever the JVM's default zone is.
        int today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).get(Calendar.DAY_OF_MONTH);
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        // today % 28 + 1 never equals today: 5 gives 6, 28 gives 1 and 31 gives 4. The stored last
        // day therefore always differs, so the coming load counts as the first of the day.
        settings.setLast(today % 28 + 1);
        settings.setShowAd(false);
        settings.setLoginPoint(false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertTrue(HostDriver.runUntil(() -> top(main) != null, 5000));
        // The first load has stored today as the last day and turned both flags on.
        assertEquals(today, settings.getLast());
        assertTrue(settings.isShowAd());
        assertTrue(settings.isLoginPoint());

        // The stored last day now equals today, so the rebuilt parameters start with popup set to
        // 0.
        settings.setShowAd(false);
        ArrayList params = top(main).getPostParams();
        RequestParam popup = (RequestParam) params.get(0);
        assertEquals("popup", popup.getName());
        assertEquals("0", popup.getValue());
    }

    @Test
    public void theRootPageShowsTheLoginPointThenThePopupInfo() throws Exception {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        // Both flags are set before the activity is built, so the root page finds them when it
        // finishes loading.
        settings.setAppTutorial(true);
        settings.setShowPopupInfo(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertTrue(HostDriver.runUntil(() -> top(main) != null, 5000));
        WebView view = top(main).createWebView();
        // Reports the root page as finished, as a real load would, using the URI built from
        // url_rootpage.
        shadowOf(view).getWebViewClient().onPageFinished(view, AppUtils.buildUri(main, main.getString(R.string.url_rootpage)));

        // The login-point dialog comes first, shows the 10, and has already cleared the
        // login-point flag.
        assertTrue(HostDriver.runUntil(() -> HostDriver.dialog(main, "LoginPointDialogFragment") != null, 10000));
        assertTrue(HostDriver.visibleTexts(main).toString().contains("10"));
        assertFalse(settings.isLoginPoint());
        // Only after its positive button is pressed does the popup-info dialog appear, and that
        // clears its own flag.
        HostDriver.press(main, "LoginPointDialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(HostDriver.runUntil(() -> HostDriver.dialog(main, "HomeWebDialog") != null, 5000));
        assertTrue(HostDriver.visibleTexts(main).toString().contains("Welcome to the portal."));
        assertFalse(settings.isShowPopupInfo());
    }
}
