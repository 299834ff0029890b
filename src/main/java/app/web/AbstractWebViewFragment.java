/*
 * Provides an abstract fragment that sets up a WebView, loads a starting page by GET or POST, and
 * keeps the toolbar's back arrow in step with the WebView's history. Subclasses supply the initial
 * URL, POST parameters, the GET/POST choice and URL interception through the abstract methods.
 * They can also override the header, history, SSL-dialog and JavaScript hooks. initView wires the
 * client, settings and cookies, then either restores saved state or loads the first page, and
 * onPageLoaded runs after each finished page to update the toolbar. The webView field is assigned
 * in initView and released in onDestroyView, so the lifecycle methods that run between those two
 * depend on it.
 */
package app.web;

import app.log.Logger2;
import app.util.PostBodyBuilder;
import app.util.CrashLogger;
import app.dialog.SslErrorDialog;
import app.scheme.LinkMatcher;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 웹뷰 초기화 및 기본적인 구성 담당
 */
public abstract class AbstractWebViewFragment extends BaseFragment implements View.OnKeyListener {
    /**
     * Assigned in initView and set to null in onDestroyView; loading, reload, history and
     * pause/resume calls go through it.
     */
    protected WebView webView;
    /**
     * Optional: setProgressVisible2 ignores calls while it is null.
     */
    View progressView;
    /**
     * Holds the headers last fetched by loadUrl2 for a GET load.
     */
    private HashMap extraHeaders;
    /**
     * When true, the next onPageLoaded under MainActivity hides the up arrow and clears the
     * history, then resets this flag to false.
     */
    boolean historyPending = false;
    boolean firstLoad = true;

    // extraHeaders
    public HashMap getExtraHeaders() {
        // Default of no extra headers; loadUrl2 passes whatever this returns to WebView.loadUrl on
        // each GET load.
        return null;
    }

    // 옵션
    protected boolean isHistoryEnabled() {
        // Gates both goBack and the up arrow in onPageLoaded; returning false turns off in-page
        // back navigation.
        return true;
    }

    // setup
    abstract protected ArrayList getPostParams();

    /**
     * Used by initView on a fresh start and by onResume when the WebView has no URL yet.
     */
    abstract protected String getInitialUrl();

    /**
     * Checked on every loadUrl2 call: true sends a POST with the body from buildPostBody, false
     * sends a GET with the extra headers.
     */
    abstract protected boolean shouldPostUrl();

    // WebViewClient
    final WebViewClient webViewClient = new WebViewClient() {
        /**
         * URL 처리
         * @param webView
         * @param request
         * @return  true : 웹뷰에서 로딩 처리X
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // handleUrl gets the first say; returning true stops the WebView from loading this
            // URL, so the subclass takes over.
            if (handleUrl(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(webView, request);
        }

        /**
         * URL 처리
         * @param webView
         * @param url
         * @return  true : 웹뷰에서 로딩 처리X
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            // Older-API variant of the same check, so interception works whichever overload the
            // WebView calls.
            if(handleUrl(url)) return  true;

            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            // This forwards to the legacy overload so both callbacks share one error path. This
            // variant also fires for subresources such as images and iframes, so only main-frame
            // failures are forwarded.
            if (request.isForMainFrame()) {
                onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        // Shared error path for main-frame failures: the progress view is hidden first, then the
        // action depends on the error code.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String logMessage = "errorCode:" + errorCode + " URL:" + failingUrl + " description:" + description;

            // 상황별 처리
            setProgressVisible2(false);
            if(errorCode == WebViewClient.ERROR_HOST_LOOKUP) { // -2
                // A failed DNS lookup shows the bundled error page in place of the WebView's own
                // error screen.
                view.loadUrl("file:///android_asset/error/error.html");
                setProgressVisible2(false);
            } else if (errorCode == WebViewClient.ERROR_UNKNOWN // -1
                    || errorCode == WebViewClient.ERROR_TIMEOUT) { // -8
                // Logged, then the fragment's webView field, not the view argument, is reloaded.
                CrashLogger.INSTANCE.logError(logMessage);
                // 알 수 없는 에러 또는 타임아웃인 경우 리로드
                webView.reload();
            } else {
                // Any other code is only logged, and the page stays as the WebView left it.
                CrashLogger.INSTANCE.logError(logMessage);
                setProgressVisible2(false);
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides progress before onPageLoaded runs the toolbar update for the finished URL.
            setProgressVisible2(false);
            super.onPageFinished(view, url);
            onPageLoaded(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger2.log(getClass().getSimpleName() + " onPageStarted:url=" + url);
            // Shown on each page start and hidden on finish or error, so the bar tracks the
            // current load.
            setProgressVisible2(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(
                final WebView view, final SslErrorHandler handler, final SslError error) {

            Logger2.log(error.toString());

            // Subclasses can suppress this dialog by overriding shouldShowSslError; the warning
            // log and the cancel below run either way.
            if (shouldShowSslError()) {
                new SslErrorDialog(handler, error, getActivity()).show();
            }

            String logMessage = "errorCode:" + error.getPrimaryError() + " URL:" + error.getUrl();
            CrashLogger.INSTANCE.logWarning(logMessage);
            // Cancelling stops the load of the page that has the certificate error.
            handler.cancel();
        }
    };

    // 프로그레스 표시
    protected void setProgressVisible2(boolean visible) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout when it is hidden.
        if (progressView == null) return;
        if (visible) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    // Post Body 생성
    private byte[] buildPostBody() {
        // Serialises the subclass's parameters to JSON through PostBodyBuilder and encodes them
        // with the platform default charset. On a JSONException it logs and returns null, and
        // postUrl then receives null as the body.
        ArrayList params = getPostParams();
        PostBodyBuilder builder = new PostBodyBuilder(getAppContext());
        try {
            return builder.buildJsonBody(params).getBytes();
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        return null;
    }

    // onResume
    @Override
    public void onResume() {
        super.onResume();
        Logger2.log(getClass().getSimpleName() + ":onResume");
        webView.onResume();
        // Only the first page of MainActivity loads on resume. Because loadUrl2 ignores a URL
        // equal to the current one, this normally does nothing unless the WebView has no URL yet,
        // in which case the initial URL is loaded.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isFirstPage()) {
            String url = webView.getUrl();
            if (TextUtils.isEmpty(url)) {
                url = getInitialUrl();
            }
            loadUrl2(url);
        }
    }

    // saveState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the bundle that initView later passes to
        // restoreState.
        webView.saveState(outState);
    }

    // webview 취득
    public WebView createWebView() {
        // Looks up the WebView already in the inflated layout rather than building one, and
        // returns null before the root view exists.
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return (WebView) view.findViewById(R.id.webView);
    }

    // initialize
    @Override
    public int getLayoutResId() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        Logger2.log(getClass().getSimpleName() + ":initView");
        progressView = rootView.findViewById(R.id.progressBar);

        // The client, listeners and settings below are set before any load starts, which is why
        // loading comes last in this method.
        webView = createWebView();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setOnKeyListener(this);

        WebSettings webSettings = webView.getSettings();
        // JavaScript stays off unless a subclass overrides isJavaScriptEnabled.
        webSettings.setJavaScriptEnabled(isJavaScriptEnabled());
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        // 파일 업로드(FileChooser) 설정
        try {
            // MainActivity에 WebView 전달
            MainActivity mainActivity = (MainActivity) getActivity();
            // Any failure here, including a ClassCastException when the host is not a
            // MainActivity, is logged and the rest of the setup continues.
            mainActivity.setupWebChromeClient(webView);
        } catch (Exception e) {
            Logger2.log("Cannot set WebViewFileChooser");
        }

        // 쿠키 설정
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Third-party cookies are accepted for this WebView, and cookies are accepted app-wide
        // through the shared CookieManager.
        CookieManager.getInstance().setAcceptCookie(true);

        // 롱클릭이벤트 방지
        webView.setLongClickable(false);
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // restore or loadUrl
        if (savedInstanceState != null) {
            // A saved bundle restores the previous history and page instead of loading the initial
            // URL again.
            webView.restoreState(savedInstanceState);
        } else {
            // 첫번째 페이지가 아닌데 여기 들어왔다면 리턴
            if (getActivity() instanceof MainActivity && !((MainActivity) getActivity()).isFirstPage()) {
                return;
            }
            loadInitialUrl();
        }
    }

    /**
     * Overridable hook for the first load; the default goes through loadUrl2, so the same null and
     * duplicate checks and the GET/POST choice apply.
     */
    protected void loadInitialUrl() {
        loadUrl2(getInitialUrl());
    }

    // overrideUrl
    protected abstract boolean handleUrl(String url);

    // loadUrl
    public void loadUrl2(String url) {
        // A null URL is ignored.
        if (url == null){
            return;
        }
        Logger2.log(getClass().getSimpleName() + ":lastUrl=" + webView.getUrl());
        // Loading the page already shown is skipped; reload() is the way to refresh it.
        if (url.equals(webView.getUrl())) {
            return;
        }

        // An in-flight load is stopped only when the WebView already has a URL.
        if (webView.getUrl() != null){
            webView.stopLoading();
        }

        // Headers are fetched again on each call, so a subclass can vary them per load.
        extraHeaders = getExtraHeaders();

        Logger2.log(getClass().getSimpleName() + ":loadUrl=" + url);
        if(shouldPostUrl()) {
            webView.postUrl(url, buildPostBody());
        } else {
            webView.loadUrl(url, extraHeaders);
        }
    }

    // 브라우저history back이 가능하고, canGoBack()이면 back 후 true 리턴
    public boolean goBack() {
        // Returns true only when history is enabled and the WebView had a page to go back to, so
        // callers can fall back to their own back handling otherwise.
        if (isHistoryEnabled()) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    // 페이지 로딩 완료 후 처리
    protected void onPageLoaded(WebView view, String url) {
        Logger2.log(getClass().getSimpleName() + " onPageLoadFinished");
        // Only an activity whose class is named exactly MainActivity gets the toolbar update, and
        // the casts below depend on that check.
        String activityName = getActivity().getClass().getSimpleName();
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if(activityName.equals("MainActivity")) {
            ((MainActivity) getActivity()).setToolbar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });

            ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            // Without an action bar there is no up arrow to update, so the history is left
            // untouched as well.
            if (actionBar == null) return;


            LinkMatcher linkMatcher = new LinkMatcher(getAppContext());
            linkMatcher.setUrl(url);
            // Back is offered only when the URL matches none of LinkMatcher's link categories,
            // history is enabled and the WebView has history. For example, a URL for which
            // isHomeLink is true gives false here, so the arrow is hidden and the history cleared
            // even if view.canGoBack() was true.
            boolean canGoBack = !linkMatcher.isHomeLink() &&
                    !linkMatcher.isTrailingLink() &&
                    !linkMatcher.isFinishLink() &&
                    !linkMatcher.isSuffixLink() &&
                    !linkMatcher.isAdFreeLink() &&
                    isHistoryEnabled() &&
                    view.canGoBack();

            // Clearing history makes the current page the new root, so later back presses cannot
            // return past it.
            if (historyPending || !canGoBack) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                view.clearHistory();
                historyPending = false;
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_chevron_left);
                actionBar.setHomeActionContentDescription(R.string.menu_back);
            }
        }
    }

    // reload
    public void reload() {
        webView.reload();
    }

    // historyPending
    public void setHistoryPending(boolean pending) {
        // Takes effect on the next finished page in onPageLoaded, not immediately.
        historyPending = pending;
    }

    // SslError가 발생했을 때 알림 팝업을 보여주지 여부(기본 : true)
    protected boolean shouldShowSslError() {
        return true;
    }

    // webview가 자바스크립트를 실행시킬 수 있는지 여부(기본 : false)
    protected boolean isJavaScriptEnabled() {
        return false;
    }

    // onDestroyView
    @Override
    public void onDestroyView() {
        // Clears and destroys the WebView before super tears down the view, and nulls the field so
        // the destroyed instance is not kept.
        if (webView != null) {
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
    
    // backkey 처리
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up of Back is considered, and it is consumed only if goBack moved back;
        // otherwise false is returned and the event is left to other handlers.
        return keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && goBack();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.log(getClass().getSimpleName() + ":onPause");
        // Pauses the WebView together with the fragment; onResume resumes it.
        webView.onPause();
    }
}
