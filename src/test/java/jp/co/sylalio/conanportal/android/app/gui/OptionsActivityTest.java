/*
 * Checks OptionsActivity, a WebView screen that loads the URL given as intent data, with a
 * "screen_name" extra. Its WebViewClient intercepts the pages' custom schemes and store links. A
 * close scheme ends the screen with result code 105, and a confirm scheme opens the browser after
 * a warn_domain dialog. A store link opens BuyActivity, a binary scheme saves a content image
 * under the app's files, and a share scheme sends that image through a chooser. The open helpers
 * build and set up the activity, and follow asks its WebViewClient whether a link is intercepted.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.start.HostDriver;
import jp.co.sylalio.conanportal.android.R;
import stubs.server.PortalServer;

/** The options web screen that the drawer opens: its page, and the schemes its pages use. */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    private OptionsActivity open(String url) {
        // Uses "Settings" as the screen name when none is given.
        return open(url, "Settings");
    }

    private OptionsActivity open(String url, String screenName) {
        // The page URL travels as intent data and the screen name as an extra. setup runs through
        // resume, so the page load has already been requested on return.
        Intent intent = new Intent().setData(Uri.parse(url)).putExtra("screen_name", screenName);
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
    }

    private static WebView webView(OptionsActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * True means the screen handled the link itself instead of letting the WebView load it.
     */
    private static boolean follow(OptionsActivity activity, String link) {
        WebView view = webView(activity);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    @Test
    public void loadsItsPageAndTheCloseSchemeEndsTheScreen() {
        OptionsActivity activity = open("http://127.0.0.1:38080/options/setting");
        assertEquals("http://127.0.0.1:38080/options/setting", shadowOf(webView(activity)).getLastLoadedUrl());

        assertTrue(follow(activity, "conanclose://done"));
        assertTrue(activity.isFinishing());
        // The screen finishes with result code 105 rather than a standard result.
        assertEquals(105, shadowOf(activity).getResultCode());
    }

    @Test
    public void confirmSchemeOpensTheLinkInTheBrowserAfterOk() throws Exception {
        OptionsActivity activity = open("http://127.0.0.1:38080/options/sct");
        assertTrue(follow(activity, "conanconfirm://open?url=http://example.org/'law'"));
        HostDriver.runUntil(() -> HostDriver.dialog(activity, "warn_domain") != null, 2000);
        // The browser is opened only after the positive button of the warn_domain dialog is
        // pressed.
        assertTrue(HostDriver.press(activity, "warn_domain", DialogInterface.BUTTON_POSITIVE));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/law", browser.getDataString());
    }

    @Test
    public void buyPageOpensProductsSavesContentImagesAndSharesThem() throws Exception {
        // This class has no server rule, so the server is started here and stopped in finally,
        // even when an assertion fails.
        PortalServer server = PortalServer.start();
        try {
            OptionsActivity activity = open("http://127.0.0.1:38080/options/shop", "OptionsBuy");
            // A link to another shop page is not intercepted and is left for the WebView to load.
            assertFalse(follow(activity, "http://127.0.0.1:38080/options/shop/2"));

            // A store pattern link opens BuyActivity, with the path's last segment as
            // "stamp_set_id": pattern/7 gives 7.
            assertTrue(follow(activity, "http://127.0.0.1:38080/store/pattern/7"));
            Intent buy = shadowOf(activity).getNextStartedActivity();
            assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
            assertEquals(7, buy.getIntExtra("stamp_set_id", 0));

            // The genre ID goes into the folder name and the content ID is the file name: genre 1,
            // content 2 gives ConanPortal/images_1/2 under the files directory.
            File saved = new File(activity.getFilesDir(), "ConanPortal/images_1/2");
            assertTrue(follow(activity, "conanbinary://content?genre_id=1&content_id=2"));
            // The download runs in the background, so the test waits up to 10 s for the finishing
            // toast.
            assertTrue(HostDriver.runUntil(() -> "The download finished.".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertTrue(saved.length() > 0);

            assertTrue(follow(activity, "conanshare://post?title='Episode 2'&genre_id=1&content_id=3"));
            // Sharing also finishes in the background, so the test peeks until an activity is
            // started before taking it.
            assertTrue(HostDriver.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The chooser wraps the ACTION_SEND intent, whose stream is a content URI from the
            // app's provider authority.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("jp.co.sylalio.conanportal.android.provider", image.getAuthority());
        } finally {
            server.stop();
        }
    }
}
