/*
 * Builds the login screen of the takeover flow, with two actions. The login button hands the mail
 * and password to the host TakeoverActivity. The forgot link asks the host to switch to its third
 * step.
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
 * Takeover step on the new device: log in with the registered mail address and password, or go
 * on to reset the password.
 */
public class SecondFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.takeover_second_fragment, container, false);
        TakeoverActivity host = (TakeoverActivity) requireActivity();
        host.setTitleText(getString(R.string.takeover_login_title));
        EditText mail = view.findViewById(R.id.takeover_mail);
        EditText password = view.findViewById(R.id.takeover_password);
        view.findViewById(R.id.takeover_login).setOnClickListener(v -> {
            host.hideKeyboard(v);
            // Only the mail is trimmed; the password reaches the host exactly as typed.
            host.startLoginRequest(mail.getText().toString().trim(), password.getText().toString());
        });
        view.findViewById(R.id.takeover_forgot).setOnClickListener(v -> {
            host.hideKeyboard(v);
            // No field is read here; the host decides what the third step shows.
            host.showThirdFragment();
        });
        return view;
    }
}
