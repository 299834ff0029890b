package freestamp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialog.type.DialogCallback;
import jp.co.sylalio.conanportal.android.R;

/**
 * Offers the free stamp set of the month. The answer goes to the target fragment's dialog
 * callback, which starts the redemption on the positive button.
 */
public class StampFreeGetDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public StampFreeGetDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.stamp_free_get_title)
                .setMessage(R.string.stamp_free_get_message)
                .setPositiveButton(R.string.stamp_free_get_ok, this)
                .setNegativeButton(R.string.stamp_free_get_cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment target = getTargetFragment();
        if (target instanceof DialogCallback) {
            ((DialogCallback) target).onDialogButton(dialog, which);
        }
    }
}
