package app.start;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, which keeps the URLs it loads, keeping also the page that it is asked to
 * POST and the body it would send, so that the start runner can show a posted page.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    private String posted;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posted = "POST " + url + (postData == null ? "" : " " + new String(postData, StandardCharsets.UTF_8));
    }

    public String getLastPosted() {
        return posted;
    }
}
