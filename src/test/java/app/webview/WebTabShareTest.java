package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.pref.AppSettings;
import app.start.HostDriver;
import app.web.HookWebFragment;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import stubs.server.PortalServer;
import stubs.server.ServerRule;

/** The main web tab's share scheme, and the dialogs its pages raise (loading, tutorial). */
@RunWith(RobolectricTestRunner.class)
public class WebTabShareTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private MainActivity main;
    private HookWebFragment tab;

    /**
     * The intent extra tab_index=1 selects the tab. The wait's result is not asserted, so tab is
     * whatever findTabFragment(1) returns after at most 5 s.
     */
    private void openInfoTab() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab_index", 1)).setup().get();
        HostDriver.runUntil(() -> main.findTabFragment(1) != null, 5000);
        tab = main.findTabFragment(1);
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, while Robolectric gives each
     * test a new data directory: empty it before and after this class's shares.
     */
    @Before
    @After
    public void forgetProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * True means the tab's client took the link over instead of letting the view load it.
     */
    private boolean follow(String link) {
        WebView view = tab.createWebView();
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    @Test
    public void shareSchemeSendsTextOrTheFetchedImageThroughTheProvider() throws Exception {
        openInfoTab();
        // The quoted url and message are joined with one space into EXTRA_TEXT, as the next
        // assertions show.
        assertTrue(follow("conanshare://post?url='http://example.org/ep'&message='Episode 3'"));
        // getNextStartedActivity removes the intent it returns, so a later peek sees only starts
        // made after it.
        Intent text = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("http://example.org/ep Episode 3", text.getStringExtra(Intent.EXTRA_TEXT));

        // type=1 makes an image share; the fetched file is stored as ConanPortal/<type>/<code_id>,
        // here ConanPortal/1/3.
        assertTrue(follow("conanshare://post?type=1&code_id=3&message='Episode 3'"));
        // The image arrives asynchronously; peek leaves the intent in place for the read below.
        assertTrue(HostDriver.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent image = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.sylalio.conanportal.android.provider", stream.getAuthority());
        assertTrue(new File(main.getFilesDir(), "ConanPortal/1/3").length() > 0);
        // The loading dialog has been dismissed once the chooser has started.
        assertNull(HostDriver.dialog(main, "LoadingDialog"));
    }

    @Test
    public void twoImageSharesInARowBothOpenTheShareChooser() throws Exception {
        openInfoTab();
        assertTrue(follow("conanshare://post?type=1&code_id=5&message='Episode 5'"));
        assertTrue(HostDriver.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        // Consuming the first start here is what lets the second wait detect only the second
        // share.
        Uri first = ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(first.getPath().endsWith("/1/5"));

        assertTrue(follow("conanshare://post?type=1&code_id=6&message='Episode 6'"));
        assertTrue(HostDriver.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Uri second = ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(second.getPath().endsWith("/1/6"));
    }

    @Test
    public void cancellingTheLoadingDialogCancelsTheShareAndAClosedTutorialStaysClosed() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        server.server().add("api_content_image", req -> {
            held.await(5, TimeUnit.SECONDS);
            return new PortalServer.Binary("image/png", new byte[] {1, 2, 3});
        });
        openInfoTab();
        assertTrue(follow("conanshare://post?type=1&code_id=4&message='Episode 4'"));
        assertTrue(HostDriver.runUntil(() -> HostDriver.dialog(main, "LoadingDialog") != null, 2000));
        // The dialog is cancelled before the response is released. The 1 s run then lets any late
        // result arrive, and none may start a share.
        HostDriver.dialog(main, "LoadingDialog").getDialog().cancel();
        held.countDown();
        HostDriver.runUntil(() -> false, 1000);
        assertNull(shadowOf(main).getNextStartedActivity());

        WebView view = tab.createWebView();
        String challenge = "http://127.0.0.1:38080/app/actualbook/challenge";
        shadowOf(view).getWebViewClient().onPageFinished(view, challenge);
        assertTrue(HostDriver.runUntil(() -> HostDriver.dialog(main, "tutorial") != null, 2000));
        DialogFragment tutorial = HostDriver.dialog(main, "tutorial");
        assertNotNull(((ImageView) tutorial.getDialog().findViewById(R.id.tutorial_image)).getDrawable());
        // Closing the tutorial records the challenge flag, so a second finish of the same page
        // shows no tutorial.
        tutorial.getDialog().findViewById(R.id.tutorial_close_button).performClick();
        HostDriver.runUntil(() -> false, 200);
        assertNull(HostDriver.dialog(main, "tutorial"));
        assertTrue(new AppSettings(main).isChallenge());
        shadowOf(view).getWebViewClient().onPageFinished(view, challenge);
        HostDriver.runUntil(() -> false, 200);
        assertNull(HostDriver.dialog(main, "tutorial"));
    }
}
