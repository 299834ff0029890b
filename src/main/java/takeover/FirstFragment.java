/*
 * Builds the first takeover screen, a single mail field, and passes what was typed to the host
 * activity, which must be a TakeoverActivity or the cast fails.
 */
package takeover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.TakeoverActivity;

/**
 * Takeover step on the old device: the mail address to register for this account (mail check).
 */
public class FirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.takeover_first_fragment, container, false);
        TakeoverActivity host = (TakeoverActivity) requireActivity();
        host.setTitleText(getString(R.string.takeover_register_title));
        EditText mail = view.findViewById(R.id.takeover_mail);
        // Trimming drops leading and trailing spaces from the address; the keyboard is hidden
        // before the address goes to the host's startMailCheck.
        view.findViewById(R.id.takeover_send).setOnClickListener(v -> {
            host.hideKeyboard(v);
            host.startMailCheck(mail.getText().toString().trim());
        });
        return view;
    }
}
