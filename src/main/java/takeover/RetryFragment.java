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
 * The auth code from the mail, exchanged for a token; the code can be sent again to the same
 * mail address (by the step that sent it).
 */
public class RetryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.takeover_retry_fragment, container, false);
        TakeoverActivity host = (TakeoverActivity) requireActivity();
        host.setTitleText(getString(R.string.takeover_code_title));
        EditText code = view.findViewById(R.id.takeover_code);
        view.findViewById(R.id.takeover_send).setOnClickListener(v -> {
            host.hideKeyboard(v);
            host.loadAuthCode(code.getText().toString().trim());
        });
        view.findViewById(R.id.takeover_resend).setOnClickListener(v -> {
            host.hideKeyboard(v);
            if (host.isResendMode()) {
                host.startMailRegistration(host.getMail());
            } else {
                host.startMailCheck(host.getMail());
            }
        });
        return view;
    }
}
