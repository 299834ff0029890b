/*
 * Opens the comic shop's buy screen in Robolectric with a comic id extra, backed by a rule-served
 * server and a billing test class whose static catalogue and paid flag are reset before and after
 * each test. The local await polls up to 300 times, idling the main looper and then sleeping, and
 * finally asserts the condition. Helpers reach the detail fragment's view by its tag and read text
 * views from it. Tests cover a purchase that switches the page from buy to read, a maintenance
 * reply at the version check that sends the user to the shelf, a deleted account's dialog, and a
 * series page listing its volumes.
 */
package app.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayBillingForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.ComicLoadingActivity;
import jp.co.sylalio.conanportal.android.app.gui.ShelfActivity;
import stubs.server.ServerRule;

/** A comic's detail page in the shop on the server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ComicDetailTest {
    private static final String COMIC = "jp.co.sylalio.conanportal.android.comic101";
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    @After
    public void resetBilling() {
        // The billing stand-in's catalogue and paid flag are static: no later test may find them.
        PlayBillingForTests.reset();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 50 ms looper idle plus a 20 ms sleep, about 21 seconds, pass
        // before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Idling lets main-thread callbacks run, and the sleep below gives background threads
            // real time to answer.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private BuyActivity open(String comicId) {
        return Robolectric.buildActivity(BuyActivity.class,
                new Intent(context, BuyActivity.class).putExtra("comic_id", comicId)).setup().get();
    }

    private static View page(BuyActivity activity) {
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("ComicBuyDetailFragment");
        // Null until the fragment is added and its view created, so polling lambdas can call this
        // early.
        return detail == null ? null : detail.getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void comicBoughtOnItsPageThenReadOpensTheDownload() throws Exception {
        BuyActivity activity = open("101");
        // The title appearing in the name view shows the detail reply has been applied to the
        // page.
        await(() -> page(activity) != null && "Detective Files 1".equals(text(page(activity), R.id.detail_comic_name)));
        View page = page(activity);
        assertEquals("Case file number 1.", text(page, R.id.txt_header));
        assertEquals(View.VISIBLE, page.findViewById(R.id.detail_buy_btn).getVisibility());
        // An unbought comic shows the buy button and hides read as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.detail_read_btn).getVisibility());

        // Preview: the trial download of this comic.
        page.findViewById(R.id.detail_preview_link_btn).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicLoadingActivity.class.getName(), preview.getComponent().getClassName());
        // The temp flag and trial=1 in the binary URL mark this start as the trial download.
        assertTrue(preview.getBooleanExtra("temp", false));
        assertTrue(preview.getStringExtra("binary_url").contains("trial=1"));

        // Buy: the version check, then a paid flow that the server verifies; the page offers reading.
        PlayBillingForTests.setPaid(true);
        // The paid flag is set before the click, so the billing flow this click starts completes
        // as paid.
        page.findViewById(R.id.detail_buy_btn).performClick();
        await(() -> page.findViewById(R.id.detail_read_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.detail_buy_btn).getVisibility());
        // The server recorded the purchase: the account's first purchase carries this comic's
        // product id.
        assertEquals(COMIC, server.deviceAccount().getJSONArray("purchases").getJSONObject(0).getString("product_id"));

        page.findViewById(R.id.detail_read_btn).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicLoadingActivity.class.getName(), read.getComponent().getClassName());
        ComicData comic = read.getParcelableExtra("comic_data");
        assertNotNull(comic);
        // The read button hands the loading screen a parcelable comic whose id 101 matches the
        // opened comic.
        assertEquals(101, comic.id);
    }

    /** The showing dialog with the server's maintenance message, or null. */
    private static AlertDialog maintenanceDialog() {
        // Shown dialogs are scanned by message text, since this dialog is looked up without a tag.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (message != null && "Back at noon.".equals(message.getText().toString())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    @Test
    public void maintenanceAtTheVersionCheckStopsTheBuyAndOpensTheShelf() throws Exception {
        BuyActivity activity = open("102");
        await(() -> page(activity) != null && "Detective Files 2".equals(text(page(activity), R.id.detail_comic_name)));
        // Maintenance is set only after the page loaded, so just the buy's version check meets it.
        server.data().put("maintenance", "Back at noon.");
        page(activity).findViewById(R.id.detail_buy_btn).performClick();
        await(() -> maintenanceDialog() != null);
        AlertDialog dialog = maintenanceDialog();
        // The positive button must lead to the shelf with its maintenance flag set.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent shelf = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShelfActivity.class.getName(), shelf.getComponent().getClassName());
        assertTrue(shelf.getBooleanExtra(ShelfActivity.maintenanceKey, false));
        // The stopped buy left the server's purchase list empty.
        assertTrue(server.deviceAccount().getJSONArray("purchases").length() == 0);
    }

    @Test
    public void deletedAccountGetsItsDialogInsteadOfThePage() throws Exception {
        server.deviceAccount().put("deleted", true);
        BuyActivity activity = open("101");
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("already_account_delete") != null);
        // The name view stays empty because the detail was never filled for a deleted account.
        assertEquals("", text(page(activity), R.id.detail_comic_name));
    }

    @Test
    public void seriesPageShowsItsVolumes() throws Exception {
        BuyActivity activity = open("set1");
        await(() -> page(activity) != null && "Detective Files 1-4".equals(text(page(activity), R.id.detail_comic_name)));
        GridView volumes = page(activity).findViewById(R.id.gd_detail_comic_grid);
        await(() -> volumes.getAdapter() != null);
        // The set page's grid must list four volumes.
        assertEquals(4, volumes.getAdapter().getCount());
        // The series page hides its header as GONE, while the single comic page showed text there.
        assertEquals(View.GONE, page(activity).findViewById(R.id.txt_header).getVisibility());
    }
}
