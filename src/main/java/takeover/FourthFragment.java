/*
 * Builds the password screen of the takeover flow and sends the typed password to the host
 * TakeoverActivity, which picks the call by its own isSecondStep flag.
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
 * The password: set for a new registration, or set again in the password reset.
 */
public class FourthFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.takeover_fourth_fragment, container, false);
        TakeoverActivity host = (TakeoverActivity) requireActivity();
        host.setTitleText(getString(R.string.takeover_password_title));
        EditText password = view.findViewById(R.id.takeover_password);
        view.findViewById(R.id.takeover_send).setOnClickListener(v -> {
            host.hideKeyboard(v);
            // The host's flag chooses the call: when isSecondStep is true the password goes to
            // submitPasswordAgain, otherwise to submitPassword.
            if (host.isSecondStep()) {
                // The password is passed untrimmed, so any spaces typed into it are kept, unlike
                // the mail fields of the other steps.
                host.submitPasswordAgain(password.getText().toString());
            } else {
                host.submitPassword(password.getText().toString());
            }
        });
        return view;
    }
}
