/*
 * Shows the book home page in a web view and sends an analytics screen name for each loaded page
 * whose path is in a URL-to-screen table built from two resource arrays. It shares flags with
 * AppSettings: onPause sets the home-init flag, which onResume reads to load the default home URL
 * again, and a home-reload flag triggers a reload. Back with no history goes to the default page
 * when the current path is a tracked one. After each page load it asks a MainActivity host to show
 * the payment prompt if a purchase is pending.
 */
package app.webview;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.pref.AppSettings;
import app.pref.AppUtils;
import app.analytics2.AnalyticsHelper;
import app.web.HookWebFragment;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;

public class BookWebFragment extends HookWebFragment implements LoaderManager.LoaderCallbacks  {
    /**
     * Hands a start URL to the next instance made by create(); create() consumes it by clearing
     * it.
     */
    static String pendingUrl;
    HashMap linkMap = null;

    public static BookWebFragment create() {
        BookWebFragment fragment = new BookWebFragment();
        String url = pendingUrl;
        if (url != null) {
            fragment.setStartUrl(url);
            setPendingUrl(null);
        }
        return fragment;
    }

    public static synchronized void setPendingUrl(String url){
        pendingUrl = url;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppSettings appsettings = new AppSettings(getContext());

        // Each flag is cleared after it is acted on, so it takes effect on one resume only.
        if(appsettings.isHomeReload()) {
            reload();
            appsettings.setHomeReload(false);
        }

        if(appsettings.isHomeInit()) {
            webView.loadUrl(getDefaultUrl());
            appsettings.setHomeInit(false);
        }
    }
    @Override
    protected String getScreenName() {
        return getString(R.string.screen_home);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // URLとトラッキングスクリーン名のテーブルを作成
        linkMap = new HashMap();
        // The two arrays are parallel: screen_list must have at least as many entries as url_list,
        // or the loop throws. A repeated URL keeps the last screen name.
        String[] url_list = getResources().getStringArray(R.array.tracking_url_list);
        String[] screen_list = getResources().getStringArray(R.array.tracking_screen_list);
        for(int i = 0; i < url_list.length; ++i) {
            linkMap.put(url_list[i], screen_list[i]);
        }

        // アプリの初期チュートリアル未完了の場合
        AppSettings appsettings = new AppSettings(getContext());
        // Until the app tutorial is done, the book store home is loaded instead of the start page.
        if(! appsettings.isAppTutorial()) {
            // 書籍ホームストアを読み込み
            loadUrl2(AppUtils.buildUri(getContext(), getString(R.string.url_home_store)));
        }
    }

    @Override
    protected ArrayList getPostParams() {
        return null;
    }

    @Override
    public boolean goBack() {

        // With no history, the back press is consumed only on a page whose path is in linkMap,
        // which is reloaded to the default URL; otherwise false lets the caller handle back.
        if(webView.canGoBack()) {
            return super.goBack();

        }else {
            // ホームで戻る場合はウェブページを初期化
            String cur_url = webView.getUrl();
            urlClassifier.setUrl(cur_url);
            String tracking_url = urlClassifier.getPath2();
            String tracking_screen = (String)linkMap.get(tracking_url);
            if(tracking_screen != null) {
                // 初期画面ロード
                webView.loadUrl(getDefaultUrl());
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        super.onPageLoaded(view, url);

        // アナリティクスのタグ送信
        urlClassifier.setUrl(url);
        String tracking_url = urlClassifier.getPath2();
        // A URL without a path gets no screen name; untracked pages have no screen name below.
        String screen_name = (tracking_url == null) ? null    // このURLはトラッキング対象外
                : (String)linkMap.get(tracking_url);
        if(screen_name != null) {
            AnalyticsHelper.trackScreen(screen_name);
        }

        // 購入フラグチェック
        FragmentActivity ac = getActivity();
        // Only a MainActivity host is checked for a pending purchase; any other host skips the
        // prompt.
        if(ac instanceof MainActivity) {
            MainActivity mac = (MainActivity)ac;
            if(mac.hasPendingPurchaseFlag()) {
                // 決済のための画面表示
                mac.showPromptPayment();
            }
        }


    }

    /**
     * Gives outside callers public access to handleUrl.
     */
    public boolean handleUrl2(String url) {
        return handleUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppSettings appsettings = new AppSettings(getContext());
        // Setting this flag makes the next onResume load the default URL rather than the page left
        // open.
        appsettings.setHomeInit(true);
    }

    @Override
    public String getDefaultUrl() {
        return AppUtils.buildUri(getContext(), getString(R.string.url_home_top));
    }
}
