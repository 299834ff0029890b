/*
 * Drives BuyActivity against ServerRule and finds its screens by fragment tag through shown. The
 * first test walks from the buy top to a title's comic list and a comic's purchase page, then
 * leaves through the bottom tabs. The second sets the account deleted, then puts the server in
 * maintenance, and checks what each screen answers. The third opens the bundle picker and checks
 * that sending needs two picks. RecyclerViews are measured and laid out by hand at 1080 by 4000
 * pixels because findViewHolderForAdapterPosition only finds rows that have been bound and laid
 * out.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static jp.co.sylalio.conanportal.android.app.gui.AnimDownloadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.comic.ComicBuyListFragment;
import app.comic.ComicBuySellerSelectFragment;
import app.comic.SellerPurchaseFragment;
import app.comic.ComicPurchaseFragment;
import jp.co.sylalio.conanportal.android.app.R;
import stubs.server.ServerRule;

/** The shop: the buy top, a title's comic list from the server, a comic's page, the bottom tabs. */
@RunWith(RobolectricTestRunner.class)
public class BuyScreenTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the attached fragment with this tag, or null when there is none.
     */
    private static Fragment shown(BuyActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void buyTopOpensATitlesComicsThenAComicAndTheTabsLeaveWithTheirIndex() throws Exception {
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class, new Intent(context, BuyActivity.class)).setup().get();
        Fragment top = shown(activity, "BuyTopFragment");
        assertNotNull(top);
        // The release status from the server shows the movie-comics entry.
        waitFor(() -> top.getView().findViewById(R.id.buy_movie_comics).getVisibility() == View.VISIBLE);

        // The popular entry opens the comic list for title id 1, as getComicId confirms below.
        top.getView().findViewById(R.id.popular_buy_location).performClick();
        waitFor(() -> {
            Fragment list = shown(activity, "ComicBuyListFragment");
            if (list == null || list.getView() == null) return false;
            RecyclerView rows = list.getView().findViewById(R.id.comic_list);
            return rows.getAdapter() != null;
        });
        ComicBuyListFragment list = (ComicBuyListFragment) shown(activity, "ComicBuyListFragment");
        assertEquals(1, list.getComicId());
        RecyclerView rows = list.getView().findViewById(R.id.comic_list);
        // A header row, then the title's four comics.
        assertEquals(5, rows.getAdapter().getItemCount());
        // Measured and laid out by hand, as laidOut does, so that the holder for position 2
        // exists.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        // Position 0 is the header, so position 2 is the title's second comic.
        RecyclerView.ViewHolder second = rows.findViewHolderForAdapterPosition(2);
        assertEquals("Detective Files 2", ((TextView) second.itemView.findViewById(R.id.list_title)).getText().toString());

        second.itemView.performClick();
        // The detail tag holds a ComicPurchaseFragment here; in the bundle test the same tag holds
        // the seller picker.
        waitFor(() -> shown(activity, "ComicBuyDetailFragment") instanceof ComicPurchaseFragment);

        // Choosing the library tab finishes the shop with result code 107 and tab_index 1 in the
        // result intent.
        activity.bottomNav.setSelectedItemId(R.id.tabLibrary);
        assertTrue(activity.isFinishing());
        assertEquals(107, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("tab_index", -1));
    }

    @Test
    public void buyTopAndATitlesListAnswerADeletedAccountAndMaintenance() throws Exception {
        // With the account deleted, the shop raises already_account_delete, and the list request
        // from the top then ends in the error fragment.
        server.deviceAccount().put("deleted", true);
        BuyActivity deleted = Robolectric.buildActivity(BuyActivity.class, new Intent(context, BuyActivity.class)).setup().get();
        waitFor(() -> shown(deleted, "already_account_delete") != null);
        shown(deleted, "BuyTopFragment").getView().findViewById(R.id.popular_buy_location).performClick();
        waitFor(() -> shown(deleted, "error") != null);

        // The deleted flag is turned off and a maintenance message is set, so a fresh activity's
        // release status check shows that message in its dialog.
        server.deviceAccount().put("deleted", false);
        server.data().put("maintenance", "Back at noon.");
        BuyActivity closed = Robolectric.buildActivity(BuyActivity.class, new Intent(context, BuyActivity.class)).setup().get();
        waitFor(() -> shown(closed, "ReleaseStatusApi") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) shown(closed, "ReleaseStatusApi")).getDialog();
        assertEquals("Back at noon.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button finishes the shop and starts a screen whose intent carries
        // ShelfActivity.maintenanceKey as true.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(closed::isFinishing);
        assertTrue(shadowOf(closed).getNextStartedActivity().getBooleanExtra(ShelfActivity.maintenanceKey, false));
    }

    private static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows;
    }

    @Test
    public void bundleTakesExactlyTwoPicksToItsPurchasePage() throws Exception {
        // multiple_comic opens the seller picker straight under the detail tag, without going
        // through the buy top.
        Intent intent = new Intent(context, BuyActivity.class).putExtra("multiple_comic", true);
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
        Fragment picker = shown(activity, "ComicBuyDetailFragment");
        assertTrue(picker instanceof ComicBuySellerSelectFragment);
        waitFor(() -> {
            RecyclerView rows = picker.getView().findViewById(R.id.seller_item_list);
            // Waits until the picker's list is bound with its four rows.
            return rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4;
        });
        RecyclerView rows = laidOut(picker.getView().findViewById(R.id.seller_item_list));
        View send = picker.getView().findViewById(R.id.send_button);

        // With one pick, send stays disabled, and clicking it opens no purchase fragment.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(send.isEnabled());
        send.performClick();
        assertTrue(shown(activity, "ComicBuySetSellerPurchase") == null);

        // A second pick, at position 2, enables send.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> {
            Fragment buy = shown(activity, "ComicBuySetSellerPurchase");
            if (!(buy instanceof SellerPurchaseFragment) || buy.getView() == null) return false;
            GridView grid = buy.getView().findViewById(R.id.conan_grid);
            return grid.getAdapter() != null;
        });
        GridView grid = shown(activity, "ComicBuySetSellerPurchase").getView().findViewById(R.id.conan_grid);
        // The two picks, in comic id order.
        assertEquals(2, grid.getAdapter().getCount());
        // Picks at positions 0 and 2 come out as comic ids 101 and 103 in this data.
        assertEquals(101, ((app.stamp.ComicBuyItem) grid.getAdapter().getItem(0)).getComicId());
        assertEquals(103, ((app.stamp.ComicBuyItem) grid.getAdapter().getItem(1)).getComicId());
    }
}
