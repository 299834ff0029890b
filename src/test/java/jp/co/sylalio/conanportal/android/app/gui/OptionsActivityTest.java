package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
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

import app.start.HostDriver;
import jp.co.sylalio.conanportal.android.R;

/** The options web screen that the drawer opens: its page, and the schemes its pages use. */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    private OptionsActivity open(String url) {
        Intent intent = new Intent().setData(Uri.parse(url)).putExtra("screen_name", "Settings");
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
    }

    private static WebView webView(OptionsActivity activity) {
        return activity.findViewById(R.id.webView);
    }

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
        assertEquals(105, shadowOf(activity).getResultCode());
    }

    @Test
    public void confirmSchemeOpensTheLinkInTheBrowserAfterOk() throws Exception {
        OptionsActivity activity = open("http://127.0.0.1:38080/options/sct");
        assertTrue(follow(activity, "conanconfirm://open?url=http://example.org/'law'"));
        HostDriver.runUntil(() -> HostDriver.dialog(activity, "warn_domain") != null, 2000);
        assertTrue(HostDriver.press(activity, "warn_domain", DialogInterface.BUTTON_POSITIVE));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/law", browser.getDataString());
    }
}
