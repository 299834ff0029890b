/*
 * Checks the main screen's behaviour under Robolectric. It covers which tab the "tab_index" launch
 * extra and the bottom menu select, and which URL each tab loads from the top page. It checks
 * where the web tabs' WebViewClient sends store, mypage, custom-scheme and unknown links. It
 * checks how the drawer's items depend on membership, and how a page's file chooser first asks for
 * the camera permission. openOnTab launches on a tab and waits for its fragment. follow asks a
 * tab's installed WebViewClient whether it intercepts a link; true means the app handled the link
 * itself.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.pref.AppSettings;
import app.pref.AppUtils;
import app.start.HostDriver;
import app.web.HookWebFragment;
import jp.co.sylalio.conanportal.android.R;
import stubs.server.ServerRule;

/** The main screen: its tabs, the links and schemes of its web tabs, and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The result of runUntil is not checked, so a tab fragment that never appears shows up as a
     * later assertion failure.
     */
    private MainActivity openOnTab(int tab) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("tab_index", tab)).setup().get();
        HostDriver.runUntil(() -> main.findTabFragment(tab) != null, 5000);
        return main;
    }

    private static boolean follow(HookWebFragment tab, String link) {
        WebView view = tab.createWebView();
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    @Test
    public void launchTabIndexAndTheBottomMenuSelectTheTab() throws Exception {
        MainActivity main = openOnTab(3);
        ViewPager2 pager = main.findViewById(R.id.viewPager);
        // Launching with a tab index skips the top page.
        assertFalse(main.isShowTop());
        assertEquals(3, pager.getCurrentItem());
        assertNotNull(main.findTabFragment(3));

        BottomNavigationView menu = main.findViewById(R.id.menuBottom);
        // The search item maps to pager index 2, as the next assertions require.
        menu.setSelectedItemId(R.id.tabSearch);
        // The condition is never true, so this just pumps for 300 ms while the page change
        // settles.
        HostDriver.runUntil(() -> false, 300);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, main.getTabIndex());
    }

    @Test
    public void fromTheTopPageTheBottomMenuShowsEachTabsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertTrue(main.isShowTop());
        BottomNavigationView menu = main.findViewById(R.id.menuBottom);
        // These are parallel arrays. Item i selects tab i+1, whose WebView must last have loaded
        // page i; for example, tabSearch gives tab 2 and url_plain_top.
        int[] items = {R.id.tabLibrary, R.id.tabSearch, R.id.tabProfile};
        int[] pages = {R.string.url_info, R.string.url_plain_top, R.string.url_mypage_top};
        for (int i = 0; i < items.length; i++) {
            int tab = i + 1;
            String page = AppUtils.buildUri(main, main.getString(pages[i]));
            menu.setSelectedItemId(items[i]);
            // The page URL is the failure message. The check waits until the tab exists and its
            // WebView's last loaded URL matches exactly.
            assertTrue(page, HostDriver.runUntil(() -> main.findTabFragment(tab) != null
                    && page.equals(shadowOf(main.findTabFragment(tab).createWebView()).getLastLoadedUrl()), 5000));
            assertEquals(tab, main.getTabIndex());
        }
    }

    @Test
    public void webTabLinksReachTheirScreens() throws Exception {
        MainActivity main = openOnTab(1);
        HookWebFragment info = main.findTabFragment(1);

        // A store book link is intercepted and opens BuyActivity, with the same URL passed through
        // as intent data.
        assertTrue(follow(info, "http://127.0.0.1:38080/store/book/12"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("http://127.0.0.1:38080/store/book/12", store.getDataString());

        // The adfree mypage link is intercepted and switches the screen to tab 3 once the looper
        // is pumped.
        assertTrue(follow(info, "http://127.0.0.1:38080/app/mypage/adfree"));
        HostDriver.runUntil(() -> false, 300);
        assertEquals(3, main.getTabIndex());

        // The mypage scheme is also intercepted; the screen stays on tab 3.
        assertTrue(follow(info, "conanmypage://open"));
        assertEquals(3, main.getTabIndex());
        // An unknown scheme is not intercepted and starts no activity; the store intent was
        // already taken above.
        assertFalse(follow(info, "unknown://nothing"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drawerItemsFollowMembership() throws Exception {
        MainActivity main = openOnTab(0);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        MenuItem myPage = drawer.getMenu().findItem(R.id.menu_my_page);
        // For a non-member, My Page is hidden from the drawer.
        assertFalse(myPage.isVisible());

        // Selecting the item anyway only shows the non-member toast and starts nothing.
        main.activityController.onNavigationItemSelected(myPage);
        assertEquals("非会員です", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        new AppSettings(main).setMember(true);
        // Setting the member flag alone changes nothing on screen; onRestoreDone is what refreshes
        // the drawer so the item becomes visible.
        main.onRestoreDone();
        assertTrue(myPage.isVisible());
        main.activityController.onNavigationItemSelected(myPage);
        assertEquals(MyPageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The settings item opens OptionsActivity with the options setting page as its data URL.
        main.activityController.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_pref));
        Intent options = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("http://127.0.0.1:38080/options/setting", options.getDataString());
    }

    @Test
    public void drawerAndItsHeaderOpenTheAccountScreens() throws Exception {
        MainActivity main = openOnTab(0);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // These are parallel arrays: each drawer item must start the screen at the same index. The
        // reissue item, for example, opens PurchaseActivity.
        int[] items = {R.id.menu_delete_account, R.id.menu_take_over, R.id.menu_reissue};
        Class<?>[] screens = {DeleteAccountActivity.class, PersonalInfoActivity.class, PurchaseActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.activityController.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The takeover view sits in the drawer header rather than the menu, so it is clicked
        // directly.
        drawer.getHeaderView(0).findViewById(R.id.nav_header_takeover).performClick();
        assertEquals(TakeoverActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileChooserAsksForTheCameraThenOpensTheChooserWhoseAnswerReachesThePage() throws Exception {
        MainActivity main = openOnTab(2);
        WebView view = main.findTabFragment(2).createWebView();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // The chooser request is claimed (true) even without the camera permission. Only the
        // warning dialog appears, and no activity starts.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        assertTrue(HostDriver.runUntil(() -> HostDriver.dialog(main, "call_camera_permission_warning_1") != null, 2000));
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The same callback is passed again after granting, so the waiting first request gets its
        // answer.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
        assertEquals(1, answers.size()); // the first request, left waiting, is answered when replaced
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // (A picked file goes through WebView's own parseResult, which has no provider here.)
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Cancelling the chooser still answers the second request, with null.
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
