/*
 * Starts ComicCommentActivity with a message extra. Through the WebView's shadow it checks that
 * the page loaded is the url_comic_comment string, and that the message is kept in the activity's
 * message field.
 */
package jp.co.obraria.android.comicviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res.IdRes;
import jp.co.sylalio.conanportal.android.R;

/** The share page of a comic loads the comment page. */
@RunWith(RobolectricTestRunner.class)
public class ComicCommentActivityTest {

    @Test
    public void sharePageLoadsTheCommentPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicCommentActivity.class)
                .putExtra("message", "Reading volume 1");
        ComicCommentActivity activity = Robolectric.buildActivity(ComicCommentActivity.class, intent).setup().get();
        // The view id comes from IdRes.webView, not from the app's R class.
        WebView webView = activity.findViewById(IdRes.webView);
        // getLastLoadedUrl gives the last URL passed to loadUrl, compared here as an exact string.
        assertEquals(activity.getString(R.string.url_comic_comment), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Reading volume 1", activity.message);
    }
}
