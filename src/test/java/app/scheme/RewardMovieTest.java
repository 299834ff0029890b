/*
 * Follows an episode link through a web tab's WebViewClient. The first time, the link starts the
 * ad movie activity; its result, passed back to MainActivity, marks the link's token as rewarded
 * and opens the comic. The second time, the same link opens the comic at once. The ad activity is
 * built from the intent MainActivity started, and its result is delivered by hand with
 * receiveResult.
 */
package app.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.ad.AdRewardHelper;
import app.start.HostDriver;
import app.web.HookWebFragment;
import jp.co.obraria.android.adlibrary.gui.AdfurikunAdMovieActivity;
import jp.co.sylalio.conanportal.android.app.gui.ComicLoadingActivity;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import stubs.server.ServerRule;

/** A web tab's episode link plays the reward movie once, then opens the comic it guards. */
@RunWith(RobolectricTestRunner.class)
public class RewardMovieTest {
    /**
     * The comic_id 3 and token t1 here are the values the assertions check.
     */
    private static final String LINK = "conanroute://episode?comic_id=3&temp=1&token=t1";
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Creates the tab's web view and hands the link to its client; true means the client consumed
     * the link instead of letting the web view load it. Idling the main looper lets queued work
     * start its activity before the next started intent is read.
     */
    private static Intent follow(MainActivity main, HookWebFragment tab) {
        WebView view = tab.createWebView();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, LINK));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Checks that the intent targets ComicLoadingActivity with comic id 3; 0 is the default for a
     * missing extra.
     */
    private static void assertOpensComic3(Intent comic) {
        assertEquals(ComicLoadingActivity.class.getName(), comic.getComponent().getClassName());
        assertEquals(3, comic.getIntExtra("comic_id", 0));
    }

    @Test
    public void theMovieIsWatchedOnceAndTheRewardOpensTheComicWithoutAnotherMovie() throws Exception {
        // Opens the main screen on tab index 3. The result of runUntil is not asserted; the next
        // line reads the tab directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("tab_index", 3)).setup().get();
        HostDriver.runUntil(() -> main.findTabFragment(3) != null, 5000);
        HookWebFragment tab = main.findTabFragment(3);

        Intent movie = follow(main, tab);
        assertEquals(AdfurikunAdMovieActivity.class.getName(), movie.getComponent().getClassName());
        // Built with the intent MainActivity started; one second of looper time lets the ad
        // activity finish on its own.
        AdfurikunAdMovieActivity ad = Robolectric.buildActivity(AdfurikunAdMovieActivity.class, movie).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ad.isFinishing());
        // Hands the ad's result code and data to MainActivity as the result of that intent.
        shadowOf(main).receiveResult(movie, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The reward is recorded under the link's token.
        assertTrue(AdRewardHelper.isRewarded(main, "t1"));
        assertOpensComic3(shadowOf(main).getNextStartedActivity());

        // Following the same link again goes straight to the comic, with no second movie.
        assertOpensComic3(follow(main, tab));
    }
}
