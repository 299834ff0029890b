/*
 * Shows today's login points in a one-button alert and, on any dismissal, tells the target
 * fragment if it implements Listener. The count is read from the int argument "data" and formatted
 * into the login_point_message string.
 */
package app.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.sylalio.conanportal.android.R;

/**
 * The root page's login-point pop-up: the points of today's login (argument "data"). Its target
 * fragment hears when it closes.
 */
public class LoginPointDialogFragment extends DialogFragment {

    /**
     * Implemented by the target fragment to learn that the dialog closed.
     */
    public interface Listener {
        void onLoginPointDialogClosed();
    }

    public static LoginPointDialogFragment newInstance() {
        return new LoginPointDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt yields 0 when "data" is absent, so a missing entry shows zero points rather than
        // failing, but the Bundle itself must be set, as requireArguments throws without it.
        int points = requireArguments().getInt("data");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.login_point_title)
                .setMessage(getString(R.string.login_point_message, points))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * Runs for the OK button and for a cancel alike, since a cancelled dialog is also dismissed. A
     * null target, or one that is not a Listener, is skipped.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment target = getTargetFragment();
        if (target instanceof Listener) {
            ((Listener) target).onLoginPointDialogClosed();
        }
    }
}
