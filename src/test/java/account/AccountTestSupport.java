/*
 * Helpers for the Robolectric activity tests. await polls a condition while draining the main
 * looper. dialog and press find a dialog fragment by its tag and click one of its buttons.
 */
package account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.function.BooleanSupplier;

/** Waits for the loaders' background work and presses dialog buttons, as a user would. */
final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /**
     * Runs the queued main-thread tasks before each check, so callbacks posted by background work
     * can land; it fails after 15 seconds and polls every 10 ms.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Null when no fragment has the tag; the cast fails if the tagged fragment is not a
     * DialogFragment.
     */
    static DialogFragment dialog(AppCompatActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void press(AppCompatActivity activity, String tag, int which) {
        DialogFragment fragment = dialog(activity, tag);
        assertNotNull("no dialog " + tag, fragment);
        Dialog dialog = fragment.getDialog();
        // Covers both AlertDialog kinds, because a dialog fragment may build either the AndroidX
        // one or the platform one; which is a DialogInterface button constant.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Drains the main looper so the click's effects have run before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
