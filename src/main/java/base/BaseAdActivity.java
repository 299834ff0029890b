package base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.sylalio.conanportal.android.R;

/**
 * Base of the ad screens: a progress indicator while the ad loads, and an error dialog that
 * closes the screen when it can't be shown.
 */
public class BaseAdActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The ad did not start in time.
     */
    public void onLoadTimeout() {
        showError();
    }

    public void showError() {
        showProgress(false);
        new AlertDialog.Builder(this)
                .setMessage(R.string.ad_movie_error)
                .setCancelable(false)
                .setPositiveButton(R.string.error_dialog_button, (dialog, which) -> finish())
                .show();
    }
}
