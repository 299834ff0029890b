package app.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.sylalio.conanportal.android.R;

/**
 * The root page's news pop-up: the server's pop-up texts (argument "data", a list). Its target
 * fragment hears when it closes, and goes on to the event pop-up.
 */
public class PopupInfoDialogFragment extends DialogFragment {

    public interface Listener {
        void onPopupDialogClosed();
    }

    public static PopupInfoDialogFragment newInstance() {
        return new PopupInfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<?> items = (List<?>) requireArguments().getSerializable("data");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.popup_info_title)
                .setMessage(TextUtils.join("\n\n", items))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment target = getTargetFragment();
        if (target instanceof Listener) {
            ((Listener) target).onPopupDialogClosed();
        }
    }
}
