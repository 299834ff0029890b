/*
 * Checks the web pages behind three activities by calling their fragments' getInitialUrl and
 * handleUrl directly, then reading each activity's finishing state, result code and tab_index
 * extra through Robolectric shadows. On the introduction page every route link and footer choice
 * finishes the activity, some even when handleUrl returns false. The present page's download links
 * save an image file and show a toast, and the real-card page opens from a my-page button once
 * that page has loaded.
 */
package app.favor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.FavorCharaIntroductionActivity;
import jp.co.sylalio.conanportal.android.app.gui.FavorCharaPresentActivity;
import jp.co.sylalio.conanportal.android.app.gui.MyPageActivity;
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** The favourite introduction, present and real-card present pages and their links' results. */
@RunWith(RobolectricTestRunner.class)
public class FavorPagesTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs HostDriver.runUntil for up to 15000 ms so background downloads and loads can finish;
     * fails with "timed out" if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }

    /**
     * A fresh activity is built per case because each handled route finishes the one it ran on.
     */
    private static FavorCharaIntroductionActivity intro() {
        return Robolectric.buildActivity(FavorCharaIntroductionActivity.class).setup().get();
    }

    /**
     * Looks the page up by the tag the activity added it under; the cast fails if another fragment
     * holds that tag.
     */
    private static FavorCharaIntroFragment page(FavorCharaIntroductionActivity a) {
        return (FavorCharaIntroFragment) a.getSupportFragmentManager().findFragmentByTag("FavorCharaIntroductionFragment");
    }

    /**
     * A negative tab skips the extra check for results that carry no tab; the -1 default means a
     * missing extra cannot match a real tab.
     */
    private void assertResult(FavorCharaIntroductionActivity a, int code, int tab) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        if (tab >= 0) {
            assertEquals(tab, shadowOf(a).getResultIntent().getIntExtra("tab_index", -1));
        }
    }

    @Test
    public void introductionLinksAndTabsReturn105107Or113() {
        FavorCharaIntroductionActivity a = intro();
        assertEquals("http://127.0.0.1:38080/oshichara/introduction", page(a).getInitialUrl());
        // A link within the introduction returns false and leaves the activity open.
        assertFalse(page(a).handleUrl("http://127.0.0.1:38080/oshichara/introduction/2"));
        assertFalse(a.isFinishing());
        assertTrue(page(a).handleUrl("conanclose://close"));
        assertResult(a, 105, -1);

        a = intro();
        // Gift and the search page both return 107 with tab 3; search returns false yet still
        // finishes.
        assertTrue(page(a).handleUrl("conanroute://gift"));
        assertResult(a, 107, 3);
        a = intro();
        assertTrue(page(a).handleUrl("conanroute://store"));
        assertResult(a, 113, -1);
        a = intro();
        assertFalse(page(a).handleUrl("http://127.0.0.1:38080/oshichara/search"));
        assertResult(a, 107, 3);
        // Picking a footer menu item also finishes with 107, here with tab 2.
        a = intro();
        ((BottomNavigationView) a.findViewById(R.id.footer_navigation)).setSelectedItemId(R.id.menu_clothes);
        assertResult(a, 107, 2);
    }

    @Test
    public void presentLinksEachSaveTheirImageAndCloseWith105() throws Exception {
        // The character's last field is the present page address, which the fragment then reports
        // as its initial URL.
        FavorCharaPresentActivity a = Robolectric.buildActivity(FavorCharaPresentActivity.class,
                FavorCharaPresentActivity.Companion.createIntent(app, new FavorCharacterItem(1, "江戸川コナン",
                        null, "http://127.0.0.1:38080/oshichara/present/1"))).setup().get();
        FavorCharaPresentFragment page = (FavorCharaPresentFragment) a.getSupportFragmentManager()
                .findFragmentByTag("FavorCharaPresentFragment");
        assertEquals("http://127.0.0.1:38080/oshichara/present/1", page.getInitialUrl());

        for (String id : new String[] {"5", "6"}) {
            // Each id's image is expected under images_2 in the app's files directory.
            File image = new File(app.getFilesDir(), "ConanPortal/images_2/" + id);
            // Clearing the toast record lets the wait below react only to this download's toast.
            ShadowToast.reset();
            assertTrue(page.handleUrl("conanbinary://favor2_chara_present_detail?genre_id=2&id=" + id));
            waitFor(() -> image.exists() && ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.message_download_complete), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // Id 0 yields the failure toast; the return value of this call is not checked.
        page.handleUrl("conanbinary://favor2_chara_present_detail?genre_id=2&id=0");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.message_download_fail), ShadowToast.getTextOfLatestToast());

        assertTrue(page.handleUrl("conanclose://close"));
        assertTrue(a.isFinishing());
        assertEquals(105, shadowOf(a).getResultCode());
    }

    @Test
    public void myPagesRealCardButtonOpensTheCardPresentPage() throws Exception {
        server.data().put("device_account", 1);
        new AppSettings(app).setMember(true);
        MyPageActivity a = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        // The button only shows once the my-page load completes with device_account 1 and the
        // local member flag set.
        waitFor(() -> a.findViewById(R.id.realCardPresentButton).isShown());
        a.findViewById(R.id.realCardPresentButton).performClick();
        // Idling the main looper runs the fragment transaction the click posted, so the fragment
        // can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        RealCardPresentFragment card = (RealCardPresentFragment) a.getSupportFragmentManager()
                .findFragmentByTag("MyPageRealCardPresentFragment");
        assertEquals("http://127.0.0.1:38080/mypage/card_present", card.getInitialUrl());
        // Unlike the other pages, close here returns false and leaves MyPageActivity open.
        assertFalse(card.handleUrl("conanclose://close"));
        assertFalse(a.isFinishing());
    }
}
