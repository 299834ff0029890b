/*
 * Builds a one-button alert from the fragment's arguments, joining the list under "data" into the
 * message text. The OK button has no listener, so pressing it only dismisses the dialog.
 */
package app.home;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * The root page's last pop-up: the events that the server names (argument "data", a list).
 */
public class EventInfoDialogFragment extends DialogFragment {

    /**
     * Returns a fragment with no arguments, so setArguments with a Bundle holding "data" must
     * follow before it is shown, as requireArguments throws without one.
     */
    public static EventInfoDialogFragment newInstance() {
        return new EventInfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<?> items = (List<?>) requireArguments().getSerializable("data");
        // Each item's toString goes on its own line; for example, ["A", "B"] becomes "A\nB".
        return new AlertDialog.Builder(requireContext())
                .setTitle(jp.co.sylalio.conanportal.android.R.string.event_info_title)
                .setMessage(TextUtils.join("\n", items))
                .setPositiveButton(jp.co.sylalio.conanportal.android.R.string.ok, null)
                .create();
    }
}
