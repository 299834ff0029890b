package error;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.dialog.MessageDialogFragment;

/**
 * An error message with an OK button. The button reaches the activity's onDialogButton as
 * BUTTON_POSITIVE; a cancel reaches its onDialogCancel.
 */
public class ErrorDialog extends MessageDialogFragment {

    public static ErrorDialog newInstance(int messageResId) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt("message", messageResId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getInt("message"))
                .setPositiveButton(android.R.string.ok, this)
                .create();
    }
}
