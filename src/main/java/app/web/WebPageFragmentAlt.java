/*
 * Variant of WebPageFragment2 that inflates fragment_web_page3 and keeps its loading view and
 * progress bar in its own fields, loadingView2 and progressBar2.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import jp.co.sylalio.conanportal.android.R;

// WebView+ProgressBar
// WebPageFragment2에서 파생
public class WebPageFragmentAlt extends WebPageFragment2 {
    protected View loadingView2 = null;
    protected ProgressBar progressBar2;

    @Override
    public void onStart() {
        super.onStart();
    }

    // 레이아웃 리소스
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_web_page3;
    }
    
    // 로딩 표시
    @Override
    public void setLoadingVisible(boolean visible) {
        // Works on loadingView2, so the inherited loadingView field is not consulted.
        if (loadingView2 == null) return;
        if (visible) {
            loadingView2.setVisibility(View.VISIBLE);
        } else {
            loadingView2.setVisibility(View.INVISIBLE);
        }
    }

    // initialize
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the parent's onCreateView without calling it. Only loadingView2 and
        // progressBar2 are looked up, and no close-button listener or WebView settings are set
        // here.
        View view = inflater.inflate(getLayoutRes(), container, false);

        loadingView2 = view.findViewById(R.id.loading);
        progressBar2 = (ProgressBar) view.findViewById(R.id.progressBar);

        return view;
    }


}
