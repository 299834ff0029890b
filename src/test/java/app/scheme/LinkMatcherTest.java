/*
 * Checks the LinkMatcher predicates on sample URLs. Store paths count as valid links, app paths
 * are sorted into root, first-array and suffix links, and null or mailto input matches none of the
 * predicates tested for it. The ad-free check also clears the mypage init flag in AppSettings.
 */
package app.scheme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pref.AppSettings;

/** The link rules that the web tabs route by: store links and tab links. */
@RunWith(RobolectricTestRunner.class)
public class LinkMatcherTest {
    /**
     * The application context that both matchers and AppSettings are built on.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fresh matcher for each URL, so nothing from an earlier setUrl carries over.
     */
    private LinkMatcher match(String url) {
        LinkMatcher matcher = new LinkMatcher(context);
        matcher.setUrl(url);
        return matcher;
    }

    @Test
    public void storeLinksAndTabLinksAreToldApart() {
        assertTrue(match("http://127.0.0.1:38080/store/book/12/").isValidLink());
        assertTrue(match("http://127.0.0.1:38080/store/ranking").isRankingLink());
        // Unlike the store paths above, an app path is not a valid link.
        assertFalse(match("http://127.0.0.1:38080/app/home").isValidLink());
        // The home path with a trailing slash counts as the root or default link.
        assertTrue(match("http://127.0.0.1:38080/app/home/").isRootOrDefaultLink());
        assertTrue(match("http://127.0.0.1:38080/app/stamp").isFirstArrayLink());
        assertTrue(match("http://127.0.0.1:38080/app/info/notice").isSuffixLink());
        // A null URL gives false rather than an exception.
        assertFalse(match(null).isHomeLink());

        AppSettings settings = new AppSettings(context);
        // Set first, so the assert after the ad-free check shows that the check reset it.
        settings.setMypageInit(true);
        assertTrue(match("http://127.0.0.1:38080/app/mypage/adfree").isAdFreeLink());
        assertFalse(settings.isMypageInit());
    }

    @Test
    public void aMailtoLinkOnAPageIsNotOneOfTheAppsLinks() {
        LinkMatcher mail = match("mailto:info@example.com");
        assertFalse(mail.isValidLink());
        assertFalse(mail.isHomeLink());
        assertFalse(mail.isRootOrDefaultLink());
        assertFalse(mail.isAdFreeLink());
    }
}
