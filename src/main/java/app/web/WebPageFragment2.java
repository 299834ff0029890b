/*
 * Shows a web page in a JavaScript-enabled WebView with an optional loading view, progress bar and
 * close button, and chooses its layout from an app-wide flag. onCreateView inflates the layout
 * from getLayoutRes and looks up the views, so loadPage and setLoadingVisible are meant to be
 * called after it. Tapping the close button finishes the hosting activity.
 */
package app.web;

import app.pref.AppUtils;
import app.log.Logger2;
import app.util.NetworkUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import jp.co.sylalio.conanportal.android.R;

// WebView+ProgressBar
public class WebPageFragment2 extends Fragment implements View.OnClickListener {
    WebView webView;
    protected View loadingView = null;
    protected ProgressBar progressBar;

    @Override
    public void onStart() {
        super.onStart();
    }

    // 레이아웃 리소스
    protected int getLayoutRes() {
        // Carrier builds use fragment_web_page and all others use fragment_web_page2; subclasses
        // override this to supply another layout.
        if (AppUtils.isCarrierApp) {
            return R.layout.fragment_web_page;
        }
        return R.layout.fragment_web_page2;
    }

    // URL 로드
    public void loadPage(String url) {
        Logger2.log("LoadingFragment url=" + url);
        // Loads only when the device is online and the URL is non-null; otherwise the WebView is
        // hidden and nothing is loaded.
        if (NetworkUtils.isConnected(getActivity()) && url != null) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } else {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    // 로딩 표시
    public void setLoadingVisible(boolean visible) {
        // Does nothing when the layout has no loading view.
        if (loadingView == null) return;
        if (visible) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    // 프로그레스
    public void onProgress(int total, int downloaded) {

    }

    // initialize
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);

        loadingView = view.findViewById(R.id.loading);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        View buttonClose = view.findViewById(R.id.close);
        // The close button is optional, so layouts without one still work.
        if (buttonClose != null)
            buttonClose.setOnClickListener(this);

        // 웹뷰 설정
        webView = (WebView) view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Unlike the abstract base fragment, this class always turns JavaScript on.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        return view;
    }

    // 클릭리스너
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Closing ends the whole hosting activity, not just this fragment.
        if (id == R.id.close) {
            getActivity().finish();
        }
    }
}
