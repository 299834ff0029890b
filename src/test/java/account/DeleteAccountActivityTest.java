/*
 * Drives the account deletion screen against the stub server from ServerRule. Each test taps the
 * delete button and confirms the alert. One test then waits for the activity to finish. The other
 * starts with the server marking the account as deleted and waits for the dialog that reports it.
 */
package account;

import static account.AccountTestSupport.await;
import static account.AccountTestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.DeleteAccountActivity;
import stubs.server.ServerRule;

/** Account deletion: confirm, delete on the server, result 115; a deleted account says so. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {
    /**
     * Gives each test a stub server whose device account the screen reads and writes and the test
     * inspects.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Shared start: builds and shows the activity, taps its button and presses the positive button
     * of the latest dialog, which must be an AndroidX AlertDialog; the server work that follows is
     * not awaited here.
     */
    private DeleteAccountActivity deleteAfterConfirm() throws Exception {
        ActivityController<DeleteAccountActivity> controller =
                Robolectric.buildActivity(DeleteAccountActivity.class).setup();
        DeleteAccountActivity activity = controller.get();
        activity.findViewById(R.id.btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void confirmedDeletionDeletesTheAccountAndReports115() throws Exception {
        DeleteAccountActivity activity = deleteAfterConfirm();
        // Deletion completes asynchronously, so the test waits for the activity to finish before
        // reading its result code.
        await(activity::isFinishing);
        assertEquals(115, shadowOf(activity).getResultCode());
        assertTrue(server.deviceAccount().getBoolean("deleted"));
    }

    @Test
    public void anAlreadyDeletedAccountGetsItsDialog() throws Exception {
        // Setting the flag before the request makes the server report the account as already
        // deleted.
        server.deviceAccount().put("deleted", true);
        DeleteAccountActivity activity = deleteAfterConfirm();
        // The dialog is found by its fragment tag; the activity must stay open while it shows.
        await(() -> dialog(activity, "already_account_delete") != null);
        assertFalse(activity.isFinishing());
        // getDialog is non-null only once the fragment has created its dialog.
        assertNotNull(dialog(activity, "already_account_delete").getDialog());
    }
}
