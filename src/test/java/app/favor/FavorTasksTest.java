/*
 * Drives MyPageTask, FavorCharaListTask and FavorSetTask synchronously through loadInBackground
 * against ServerRule, editing the rule's JSON between calls to steer the replies. The my-page test
 * covers a good reply, a refusal served from the page the first task cached, and a deleted account
 * ending in code 99. The favourite test covers a second-slot set that fails until the member's
 * card gains black_card.
 */
package app.favor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem;
import jp.co.sylalio.conanportal.android.app.model.MyFavorItem;
import jp.co.sylalio.conanportal.android.app.model.MyPageItem;
import stubs.server.ServerRule;

/** The my-page and favourite tasks with their Kotlin models, on the server stand-in's replies. */
@RunWith(RobolectricTestRunner.class)
public class FavorTasksTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts with device_account at 1; setting it to 0 later is what produces the
        // refusal.
        server.data().put("device_account", 1);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void myPageWithOneFavouriteParsesAndItsCacheServesWhenTheServerRefuses() throws Exception {
        MyPageTask task = new MyPageTask(app);
        assertTrue(task.loadInBackground());
        MyPageItem page = task.getMyPage();
        assertEquals("M0000002", page.getMemberId());
        assertTrue(page.isMemberInfoRegistered());
        assertFalse(page.isBlackMember());
        assertEquals(1, page.getFavorList().size());
        assertEquals("江戸川コナン", page.getFavorList().get(0).getCharacter().getName());
        assertNotNull(task.getExplanationUrl());

        // A later refusal (not 99 or 40) falls back to the cached page.
        server.data().put("device_account", 0);
        MyPageTask refused = new MyPageTask(app);
        // loadInBackground still returns true while getErrorCode reports 1, so callers must check
        // the code as well as the result.
        assertTrue(refused.loadInBackground());
        assertEquals(1, refused.getErrorCode());
        assertEquals("M0000002", refused.getMyPage().getMemberId());

        // With deleted set on the device account the task returns false with code 99 instead of
        // using the cached page.
        server.deviceAccount().put("deleted", true);
        MyPageTask deleted = new MyPageTask(app);
        assertFalse(deleted.loadInBackground());
        assertEquals(99, deleted.getErrorCode());
    }

    @Test
    public void theListAndASetSlotAreReadAndTheSecondSlotNeedsTheBlackCard() throws Exception {
        // The reply holds three characters; the third is used for the slot below.
        FavorCharaListTask list = new FavorCharaListTask(app, 1, true);
        assertTrue(list.loadInBackground());
        assertEquals(3, list.getFavorList().size());
        FavorCharacterItem ai = (FavorCharacterItem) list.getFavorList().get(2);

        // Slot 2 with that character is refused with code 1 and a null list while the card has no
        // black_card.
        FavorSetTask second = new FavorSetTask(app, 2, ai);
        assertFalse(second.loadInBackground());
        assertEquals(1, second.getErrorCode());
        assertNull(second.getFavorList());

        // The same task object is loaded again after the flag changes, so a task can be retried
        // after a failure.
        server.data().getJSONObject("my_page").getJSONObject("cards").getJSONObject("member-0002")
                .put("black_card", true);
        assertTrue(second.loadInBackground());
        assertEquals(2, second.getFavorList().size());
        // The reply lists both slots, and the second holds the chosen character.
        assertEquals(ai, ((MyFavorItem) second.getFavorList().get(1)).getCharacter());
    }
}
