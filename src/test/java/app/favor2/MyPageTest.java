/*
 * Builds MyPageActivity against ServerRule's member data and waits for the background load,
 * treating the rank text turning non-empty as the sign the page is filled. It follows the
 * favourite change from the first slot's button through FavorSelectDialog and FavorConfirmDialog
 * to the oshichara_ids saved on the device account, and checks how the second slot, the member
 * info button and a refused account appear. Each test starts as a member with device_account 1 and
 * edits the rule's JSON before building the activity.
 */
package app.favor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.MyPageActivity;
import jp.co.sylalio.conanportal.android.app.gui.SubscriptionInfoActivity;
import jp.co.sylalio.conanportal.android.app.view.FavorCharacterView;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** My page and the favourite slots, on the server stand-in's member data. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server.data().put("device_account", 1);
        app = RuntimeEnvironment.getApplication();
        // Marks the app as a member locally; the server's device_account still decides what the
        // page shows.
        new AppSettings(app).setMember(true);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }

    private static String text(MyPageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks only the view's own visibility, unlike isShown, which also needs every parent
     * visible.
     */
    private static boolean shows(FavorCharacterView slot, int id) {
        return slot.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void myPageShowsTheMemberAndAFavouriteIsChangedThroughTheListAndTheConfirmation() throws Exception {
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        // The rank text is filled only after the reply arrives, so it serves as the load-complete
        // signal.
        waitFor(() -> text(activity, R.id.memberRankTextView).length() > 0);
        assertEquals(app.getString(R.string.my_page_user_name, "Ran Mouri"), text(activity, R.id.userNameTextView));
        assertEquals("ゴールド", text(activity, R.id.memberRankTextView));
        FavorCharacterView slot1 = activity.findViewById(R.id.layout_favor_1);
        FavorCharacterView slot2 = activity.findViewById(R.id.layout_favor_2);
        assertEquals(1, (int) slot1.getItem().getCharacter().getId());
        // Without black_card the second slot shows its disabled not-set layout.
        assertTrue(shows(slot2, R.id.layout_not_set_disabled));

        slot1.findViewById(R.id.btn_favor_change).performClick();
        // Dialogs appear through fragment transactions, so each step waits for the tag instead of
        // reading it at once.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FavorSelectDialog") != null);
        FavorSelectDialog select = (FavorSelectDialog) activity.getSupportFragmentManager().findFragmentByTag("FavorSelectDialog");
        ListView list = select.getDialog().findViewById(R.id.list_characters);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 of the two choices turns out as character 2, which the slot shows afterwards.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FavorConfirmDialog") != null);
        FavorConfirmDialog confirm = (FavorConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("FavorConfirmDialog");
        confirm.getDialog().findViewById(R.id.btn_confirm_ok).performClick();

        // The slot changes only after the server accepts, and by then the device account holds [2]
        // and the local favourite-init flag is set.
        waitFor(() -> slot1.getItem().getCharacter().getId() == 2);
        assertEquals("[2]", server.deviceAccount().getJSONArray("oshichara_ids").toString());
        assertTrue(new AppSettings(app).isFavorCharaInit());
    }

    @Test
    public void theSecondSlotOpensOnlyForTheBlackCardAndAReplyWithOneFavouriteParses() throws Exception {
        server.data().getJSONObject("my_page").getJSONObject("cards").getJSONObject("member-0002")
                .put("black_card", true);
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.memberRankTextView).length() > 0);
        FavorCharacterView slot2 = activity.findViewById(R.id.layout_favor_2);
        // With black_card the slot shows the enabled not-set layout and no character, since none
        // has been chosen.
        assertTrue(shows(slot2, R.id.layout_not_set_enabled));
        assertFalse(shows(slot2, R.id.layout_character));
    }

    @Test
    public void aMemberWithoutMemberInfoGetsTheInputButtonAndItOpensTheMemberInfoScreen() throws Exception {
        // Removing member_info is what makes the page offer the input button.
        server.deviceAccount().remove("member_info");
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.memberRankTextView).length() > 0);
        View input = activity.findViewById(R.id.memberInfoInputButton);
        assertTrue(input.isShown());
        input.performClick();
        // getNextStartedActivity reads the intent the click started, without launching it.
        assertEquals(SubscriptionInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNonMemberIsRefusedMyPage() throws Exception {
        server.data().put("device_account", 0);
        MyPageActivity activity = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        // Waits for the loading dialog to go instead, because on refusal the rank text never
        // fills.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);
        assertEquals("", text(activity, R.id.memberRankTextView));
        // Both the empty rank and the hidden favourites show that nothing from the refused reply
        // was displayed.
        assertFalse(activity.findViewById(R.id.layout_my_favors).getVisibility() == View.VISIBLE);
    }
}
