/*
 * Builds the password reset mail screen and passes the trimmed address to the host
 * TakeoverActivity.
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
 * Password reset: the registered mail address that the auth code is sent to.
 */
public class ThirdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.takeover_third_fragment, container, false);
        TakeoverActivity host = (TakeoverActivity) requireActivity();
        host.setTitleText(getString(R.string.takeover_reset_title));
        EditText mail = view.findViewById(R.id.takeover_mail);
        view.findViewById(R.id.takeover_send).setOnClickListener(v -> {
            host.hideKeyboard(v);
            // Uses startMailRegistration, the same call RetryFragment makes when it resends in
            // resend mode, not the startMailCheck of the first step.
            host.startMailRegistration(mail.getText().toString().trim());
        });
        return view;
    }
}
