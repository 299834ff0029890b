/*
 * Web page fragment that shows numeric progress. The bar and text views are looked up in
 * loadingView on first use and cached in fields.
 */
package app.web;

import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.sylalio.conanportal.android.R;

public class ProgressFragment extends WebPageFragment2 {

  TextView progressText = null;

  @Override
  protected int getLayoutRes() {
    return 2131558547;
  }

  @Override
  public void onProgress(int progress, int maxProgress) {
    if (progressBar == null) {
      progressBar = (ProgressBar) loadingView.findViewById(R.id.progress_bar);
    }
    progressBar.setMax(maxProgress);
    progressBar.setProgress(progress);

    if (progressText == null) {
      progressText = (TextView) loadingView.findViewById(R.id.progress_text);
    }
    if (progressText == null) {
      return;
    }
    // Divides as floats and then truncates: progress 30 of max 120 gives 0.25 * 100, shown as 25.
    int percent = (int) (((float) progress / (float) maxProgress) * 100);
    progressText.setText(getString(2131886288, percent));
  }

}
