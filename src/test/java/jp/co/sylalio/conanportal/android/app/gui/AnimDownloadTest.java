/*
 * Checks the episode download path against ServerRule. AnimLoadingActivity fetches an episode's
 * zip and records an ExpireItem in ConanStore. AnimZipLoadingActivity then loads its WebView page
 * and, once that page reports finished, unpacks the zip and returns an ExoPlayerActivity intent
 * for the video. AnimPurchaseIndexApi is loaded synchronously before each test and must succeed.
 * waitFor and findWebView are package-visible so that the other screen tests can reuse them.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.api.AnimPurchaseIndexApi;
import app.db.ConanStore;
import app.pref.AppUtils;
import jp.co.obraria.android.movieplayerlib.activity.ExoPlayerActivity;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;
import stubs.server.ServerRule;

/** An episode's zip is downloaded and recorded, then unpacked for the player. */
@RunWith(RobolectricTestRunner.class)
public class AnimDownloadTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        assertTrue(new AnimPurchaseIndexApi(context).loadInBackground());
    }

    /**
     * Polls up to 300 rounds. Each round sleeps 20 ms of real time for background threads and
     * advances the main looper's clock 100 ms, so the wait is at most about 6 s of wall time and
     * 30 s of looper time. The final assert fails the test if done never turned true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private AnimLoadingActivity download(int animId) throws InterruptedException {
        // The anim_id extra picks the episode: in these tests, 2 downloads and 3 is refused.
        Intent intent = new Intent(context, AnimLoadingActivity.class).putExtra("anim_id", animId);
        AnimLoadingActivity activity = Robolectric.buildActivity(AnimLoadingActivity.class, intent).setup().get();
        // Success finishes the screen, while failure leaves it open with an "error" fragment, so
        // either outcome ends the wait.
        waitFor(() -> activity.isFinishing() || activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        return activity;
    }

    private ExpireItem expire(int animId) {
        ConanStore db = new ConanStore(context).openReadable();
        ExpireItem item = db.getExpire(animId);
        db.close();
        return item;
    }

    @Test
    public void downloadedZipIsRecordedAndUnpackedForThePlayer() throws Exception {
        AnimLoadingActivity loading = download(2);
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        // The zip path from AppUtils must be both where the file lands and what the ExpireItem's
        // dlPath records.
        String zip = AppUtils.getAnimeZipPath(context, 2);
        assertTrue(new File(zip).exists());
        ExpireItem expire = expire(2);
        assertEquals(zip, expire.dlPath);
        assertNotNull(expire.expireDate);

        // The unpack screen takes the zip's file path as "url" and the episode as "id".
        Intent intent = new Intent(context, AnimZipLoadingActivity.class).putExtra("url", zip).putExtra("id", 2);
        AnimZipLoadingActivity unpack = Robolectric.buildActivity(AnimZipLoadingActivity.class, intent).setup().get();
        WebView web = findWebView(unpack.getWindow().getDecorView());
        assertEquals(AppUtils.buildUri(context, context.getString(jp.co.sylalio.conanportal.android.R.string.url_anim_loading)),
                shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView does not load pages itself, so onPageFinished is called by hand to
        // let the unpacking go on.
        client.onPageFinished(web, web.getUrl());
        waitFor(unpack::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(unpack).getResultCode());
        Intent play = shadowOf(unpack).getResultIntent();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        File video = new File(play.getStringExtra("uri"));
        // The video handed to the player must lie under the anime video cache directory.
        assertTrue(video.getPath().startsWith(AppUtils.getAnimeVideoCacheDir(context)));
        // The first four bytes of the unpacked file are decoded as ASCII to check its RIFF header.
        assertEquals("RIFF", new String(java.nio.file.Files.readAllBytes(video.toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void refusedDownloadLeavesNoZipAndShowsTheError() throws Exception {
        AnimLoadingActivity loading = download(3);
        // A refused download shows the error, leaves no file at the zip path, and records no
        // ExpireItem for the episode.
        assertNotNull(loading.getSupportFragmentManager().findFragmentByTag("error"));
        assertFalse(new File(AppUtils.getAnimeZipPath(context, 3)).exists());
        assertNull(expire(3));
    }

    /**
     * Depth-first search of the view tree; returns the first WebView it meets, or null when there
     * is none.
     */
    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
