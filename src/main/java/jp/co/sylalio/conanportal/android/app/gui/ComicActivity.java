/*
 * Extends the comic viewer with web-based last pages and decides what to do with each link opened
 * inside the viewer. openPage classifies a URL with the shared LinkMatcher and a
 * ResourceStringMatcher built from its scheme. Most outcomes finish with result code 102, 103 or
 * 105, and an intent carrying tab_index and/or the URL tells the caller where to go. Comic-scheme
 * links go through ComicUriParser and may first need an ad movie, handled in handleSwitchResult,
 * and a storage permission check before finishWithIntent returns 104. comicUrlHandler keeps the
 * parsed link across those asynchronous steps.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.scheme.UrlResolveException;
import app.scheme.ComicUriParser;
import app.scheme.ResourceStringMatcher;
import app.scheme.LinkMatcher;
import app.scheme.AdMovieLauncher;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import jp.co.sylalio.conanportal.android.app.R;

import app.host.ComicViewerActivity;

import app.util.NetworkUtils;
import app.util.RequestParam;

import app.storage.StoragePermissionHelper;

import common.PageListener;
import app.viewer.ComicPageFragment;

import app.pref.AppUtils;

import app.analytics2.AnalyticsHelper;

import app.dialog.MessageDialogFragment;

import app.log.Logger2;


import java.util.ArrayList;
import java.util.HashMap;

import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.obraria.android.comicviewer.model.EpisodeData;
import jp.co.obraria.android.comicviewer.view.ClickableWebView;

public class ComicActivity extends ComicViewerActivity implements ClickableWebView.OnTappedListener, PageListener.TapListener {
    /**
     * Replaced by a new PageListener each time a last page is set up; onTapped forwards to the one
     * created most recently.
     */
    PageListener tapHandler;
    private LinkMatcher urlResolver;

    /**
     * Screen name sent to analytics in onStart.
     */
    private final String logTag = "ComicViewer";
    /**
     * Query keys used by buildParams.
     */
    private final String comicIdKey = "comic_id";
    private final String comicEpisodeIdKey = "comic_episode_id";
    private final String browseKey = "browse";
    private final String finishParamKey = "finish_param";
    /**
     * Tag for the no-comic-data dialog; onDialogButton closes the activity while that dialog is
     * present.
     */
    private final String warnNoComicDataKey = "warn_nocomic_data";

    /**
     * Rebuilt on every checkCacheDownload call; the permission result and dialog handlers use the
     * instance built most recently.
     */
    StoragePermissionHelper cacheDownloader;

    /**
     * Holds the parsed comic link while an ad or permission step is pending; finishWithIntent sets
     * it to null once it has run.
     */
    ComicUriParser comicUrlHandler;

    @Override
    public int toPageIndex(int page) {
        return R.layout.comic_80;
    }

    @Override
    public void onTapped(MotionEvent event) {
        tapHandler.onSingleTapUp(event);
    }

    @Override
    public String getTitleText() {
        return AppUtils.getTertiaryHost();
    }

    /**
     * Accepts a URL when the parent does, when it is one of the five link kinds openPage handles,
     * or when its scheme matches one of the three scheme options openPage branches on. Everything
     * else is rejected.
     */
    @Override
    protected boolean isAllowedDomain(String url) {
        if(super.isAllowedDomain(url)){
            return true;
        }
        urlResolver.setUrl(url);

        if (urlResolver.isFinishLink()
                ||urlResolver.isRootOrDefaultLink()
                ||urlResolver.isSuffixLink()
                ||urlResolver.isTrailingLink()
                ||urlResolver.isValidLink()){
            return true;
        }
        String scheme = urlResolver.getUri().getScheme();

        ResourceStringMatcher matcher = new ResourceStringMatcher(getApplicationContext(), scheme);
        if (matcher.matchesOption3() ||matcher.matchesOption7() || matcher.matchesOption2()){
            return true;
        }

        return false;
    }

    @Override
    public void openPage(String url) {
        String link_url = url;

        int pageIndex = -1;

        urlResolver.setUrl(url);
        // A valid link finishes in both paths. Under maintenance (hideShare) it reopens
        // ShelfActivity with the maintenance extra and FLAG_ACTIVITY_CLEAR_TOP. Otherwise it
        // returns 102 with the URL and no tab_index.
        if ( urlResolver.isValidLink()) {

            if(hideShare) {
                Toast.makeText(getApplicationContext(), getString(R.string.maintenance_notice), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, ShelfActivity.class);
                intent.putExtra(MAINTENANCE_EXTRA, hideShare);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }else{
                Intent intent = new Intent();
                intent.setData(Uri.parse(link_url));
                setResult(102, intent);
            }

            finish();
            return;
        } else if (urlResolver.isFinishLink()) {
            // Each tab link kind maps to an index: finish to 2, root or default to 0, suffix to 1,
            // trailing to 3. The index is returned with 102 and the URL.
            pageIndex = 2;
        } else if (urlResolver.isRootOrDefaultLink()) {
            pageIndex = 0;
        } else if (urlResolver.isSuffixLink()) {
            pageIndex = 1;
        } else if (urlResolver.isTrailingLink()) {
            pageIndex = 3;
        }
        if (pageIndex >= 0) {
            Intent intent = new Intent();
            intent.putExtra("tab_index", pageIndex);
            intent.setData(Uri.parse(link_url));
            setResult(102, intent);
            finish();
            return;
        }

        Uri uri = urlResolver.getUri();
        String scheme = uri.getScheme();

        //스키마에 따라 분기하도록 한다.
        ResourceStringMatcher matcher = new ResourceStringMatcher(getApplicationContext(), scheme);

        // If no link kind matched, the scheme decides. Option 7 goes to comic URI handling. Option
        // 3 reads the domain parameter, strips single quotes ('abc' becomes abc) and shows a
        // warning, or does nothing when the parameter is missing. Option 2 returns 105, and any
        // other scheme returns 102 with tab_index 0.
        if(matcher.matchesOption7()){
            handleComicUri(uri);
        }else if(matcher.matchesOption3()){
            String domain = uri.getQueryParameter(getString(R.string.param_domain));
            if (domain == null) return;
            domain = domain.replace("'","");
            showDomainWarning(domain);
        }else if(matcher.matchesOption2()){
            setResult(105);
            finish();
        }else {
            Intent intent = new Intent();
            intent.putExtra("tab_index", 0);
            intent.setData(Uri.parse(link_url));
            setResult(102, intent);
            finish();
        }
    }

    /**
     * A comic with a group id above 0 gets the set URL plus "/" and the id, so group 42 ends in
     * "/42"; otherwise it gets the single-comic URL. Code 103 is the code
     * BuyActivity.handleActivityResult routes through its URL matcher.
     */
    @Override
    protected void openComicInfo() {
        Intent intent = new Intent();
        String link_url;
        if (getComicData().group_id > 0) {
            link_url = AppUtils.buildUri(this, getString(R.string.link_buy_comic_set_fmt));
            link_url += "/" + getComicData().group_id;
        } else {
            link_url = AppUtils.buildUri(this, getString(R.string.link_buy_comic_fmt));
        }
        Logger2.log(getClass().getSimpleName() + ":onBuyMenu:goto buy menu url = " + link_url);

        intent.setData(Uri.parse(link_url));

        setResult(103, intent);
        finish();
    }

    /**
     * The reload button reloads the page, shows progress and hides itself only when a network is
     * connected; otherwise it shows a load-failure dialog tagged "error".
     */
    @Override
    public void onClickLastPage(View btn, WebView webView) {
        super.onClickLastPage(btn, webView);
        if (btn.getId() == R.id.picture_reload_button) {
            if (NetworkUtils.isConnected(this)) {
                webView.reload();
                setViewVisibility(webView, R.id.progress, true);
                btn.setVisibility(View.INVISIBLE);
            } else {
                showWarningDialog(getString(R.string.boading_failure_hint), "error");
            }
        }
    }

    /**
     * Prepares a last page: it enables JavaScript and content/file access but blocks access from
     * file URLs, attaches a fresh tap listener, and loads template 1 for page index 0 or template
     * 2 for any other index. buildQueryString output is appended to the URL.
     */
    @Override
    public void onClickPageIndex(View pageView, int pageIndex) {
        super.onClickPageIndex(pageView, pageIndex);
        WebView web_view = (WebView) pageView.findViewById(R.id.webView);
        WebSettings webSettings = web_view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        tapHandler = new PageListener(this);
        tapHandler.setTapListener(this);

        if (web_view instanceof ClickableWebView) {
            ClickableWebView controller = (ClickableWebView) web_view;
            controller.setOnTappedEventListener(this);
        }
        String url;
        if (pageIndex == 0) {
            url = AppUtils.buildUri(this, getString(R.string.last_page_template1));
        } else {
            url = AppUtils.buildUri(this, getString(R.string.last_page_template2));
        }
        String queryString = buildQueryString();
        url += queryString;
        Logger2.log("onCreateLastPageView:else load_url=" + url);

        web_view.loadUrl(url);
        // scroll by one pixel and back again
        web_view.scrollTo(web_view.getScrollX(), web_view.getScrollY() + 1);
        web_view.scrollTo(web_view.getScrollX(), web_view.getScrollY() - 1);

    }
    /**
     * Always hides progress, then shows either the web view or the reload button depending on
     * whether the load succeeded.
     */
    @Override
    public void onLastPageLoadFinished(WebView webView, boolean success) {
        super.onLastPageLoadFinished(webView, success);
        setViewVisibility(webView, R.id.progress, false);
        if (!success) {
            webView.setVisibility(View.INVISIBLE);
            setViewVisibility(webView, R.id.picture_reload_button, true);
        } else {
            webView.setVisibility(View.VISIBLE);
            setViewVisibility(webView, R.id.picture_reload_button, false);
        }
    }

    /**
     * Joins the parameters in order, "?" before the first and "&" before the rest. For example
     * comic_id=7 and browse=1 give "?comic_id=7&browse=1"; an empty list gives an empty string.
     */
    private String buildQueryString() {
        ArrayList<RequestParam> params = buildParams();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            if (i == 0) {
                builder.append("?");
            } else {
                builder.append("&");
            }
            RequestParam param = params.get(i);
            builder.append(param.getName());
            builder.append("=");
            builder.append(param.getValue());
        }
        return builder.toString();
    }

    // Shows a permission warning and returns false while storage access is still missing
    public boolean checkCacheDownload() {
        cacheDownloader = new StoragePermissionHelper(this, StoragePermissionHelper.PermissionScenario.CacheDownload);

        // The check applies only while external storage is mounted; otherwise this returns true.
        // Dialog 1 appears when basic storage permission exists but something else is missing, and
        // its button requests permission. Dialog 3 appears otherwise, and its positive button
        // opens app settings.
        if (cacheDownloader.isExternalStorageMounted() && !cacheDownloader.hasRequiredPermissions()) {
            if (cacheDownloader.hasStoragePermission()) {
                cacheDownloader.showWarningDialog1();
            } else {
                cacheDownloader.showWarningDialog3();
            }
            return false;
        }
        return true;
    }
    /**
     * An episode sends only its episode id. Any other comic sends its id plus browse "1" when free
     * or "0" otherwise. finish_param from the launching intent is passed through when present.
     */
    protected ArrayList<RequestParam> buildParams() {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        ComicData comic = getComicData();
        if (comic instanceof EpisodeData) {
            params.add(new RequestParam(comicEpisodeIdKey, String.valueOf(comic.id)));
        } else {
            params.add(new RequestParam(comicIdKey, String.valueOf(comic.id)));
            params.add(new RequestParam(browseKey, (isFree()) ? "1" : "0"));
        }

        Intent intent = getIntent();
        if (intent.hasExtra(finishParamKey)) {
            params.add(new RequestParam(finishParamKey,
                    intent.getStringExtra(finishParamKey)));
        }
        return params;
    }

    /**
     * Center and edge taps go to the current page fragment, and are dropped when there is none.
     */
    @Override
    public void onCenterTap() {
        ComicPageFragment fragment = getPageFragment();
        if (fragment != null)
            fragment.onCenterTap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        urlResolver = new LinkMatcher(getApplicationContext());
        // Restores requestCode so a result that arrives after the activity is recreated is still
        // matched in handleSwitchResult.
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getInt("requestCode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestCode", requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_comic, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // For request 200, the first two permissions must both be granted to continue to
            // finishWithIntent. Otherwise warning dialog 2 is posted to the main looper 5 ms later
            // instead of shown inline.
            case 200:
                if (permissions.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    finishWithIntent();
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cacheDownloader.showWarningDialog2();
                        }
                    }, 5);
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        AnalyticsHelper.trackScreen(logTag);
        super.onStart();
    }

    /**
     * The dialogs are checked by tag in a fixed order, and the first one present decides. The
     * account-deleted dialog returns 116 and finishes, the no-comic-data dialog finishes, warning
     * 1 requests permission, warning 2 only logs, and warning 3 opens settings on the positive
     * button. With none present, the parent handles the press.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialog, int buttonIndex) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag("already_account_delete") != null) {
            setResult(116);
            finish();
            return true;
        }

        MessageDialogFragment dialogFragment = (MessageDialogFragment) manager.findFragmentByTag(warnNoComicDataKey);

        if (dialogFragment != null) {
            finish();
            return true;
        }

        if (manager.findFragmentByTag("permission_warning_1") != null) {
            cacheDownloader.requestStoragePermission();
            return true;
        }

        if (manager.findFragmentByTag("permission_warning_2") != null) {
            Logger2.log("Permission denied.");
            return true;
        }

        if (manager.findFragmentByTag("permission_warning_3") != null) {
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                cacheDownloader.openAppSettings();
            }
            return true;
        }

        return super.onDialogButton(dialog, buttonIndex);
    }

    /**
     * Registered at field initialization, before onCreate; each result is passed to
     * handleSwitchResult.
     */
    public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSwitchResult(result));
    public int requestCode;
    private void onSwitchResult(ActivityResult result) {
        handleSwitchResult(result);
    }
    public void showWarningDialog(String message, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        MessageDialogFragment dialogFragment = MessageDialogFragment.newMessageString(message);

        dialogFragment.show(manager, tag);
    }

    /**
     * Finds the view through the web view's tag, which must be a View containing the id. Otherwise
     * the call does nothing; a hidden view uses INVISIBLE, so the layout keeps its space.
     */
    void setViewVisibility(WebView webView, int res_id, boolean show) {
        View progress = null;
        Object tag = webView.getTag();
        if (tag instanceof View) {
            progress = ((View) tag).findViewById(res_id);
        }
        if (progress == null) return;
        if (show) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Results other than RESULT_OK are logged and ignored. For request 115, the ad result is
     * turned into a URI, and a non-null URI replaces comicUrlHandler and resumes at the permission
     * check.
     */
    public void handleSwitchResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent intent = result.getData();
        if (resultCode != RESULT_OK) {
            Logger2.log("ComicActivity#switchActivityReslt resultCode isn't Ok");
            return;
        }
        if (requestCode == 115) {
            Uri uri = AdMovieLauncher.handleMovieAdResult(this, 115, resultCode, intent);
            if (uri != null) {
                comicUrlHandler = new ComicUriParser(this, uri);
                continueWhenReady();
            }
        }
    }

    @Override
    public void onEdgeTap(int zone) {
        ComicPageFragment fragment = getPageFragment();
        if (fragment != null)
            fragment.onEdgeTap(zone);
    }

    /**
     * A non-null intent is returned with 104 and the activity finishes, while a null intent
     * finishes nothing. A missing paid-data exception shows the dialog whose button closes the
     * activity. comicUrlHandler is cleared afterwards in these cases, so any later step needs a
     * new parser.
     */
    private void finishWithIntent() {
        try {
            Intent intent = comicUrlHandler.createComicIntent();
            if (intent != null) {
                setResult(104, intent);
                finish();
            }
        } catch (ComicUriParser.NoPaidDataException exception) {
            showWarningDialog(getString(R.string.no_comic_data_error_message), warnNoComicDataKey);
        }
        comicUrlHandler = null;
    }

    /**
     * When an ad movie is launched, the flow resumes in handleSwitchResult; otherwise it continues
     * immediately. A resolve failure is only logged, and comicUrlHandler stays set.
     */
    private void processUri(Uri uri) {
        try {
            if (!AdMovieLauncher.launchAdMovie(this, uri)) {
                continueWhenReady();
            }
        } catch (UrlResolveException e) {
            Logger2.logException(e);
        }
    }
    private void continueWhenReady() {
        if (!checkCacheDownload()) return;

        finishWithIntent();
    }

    /**
     * Help links go straight to the permission check and finish, and episode links may need an ad
     * first. Book links are only logged.
     */
    private void handleComicUri(Uri uri) {
        comicUrlHandler = new ComicUriParser(this, uri);
        if (comicUrlHandler.isHelpHost()) {
            continueWhenReady();
        } else if (comicUrlHandler.isEpisodeHost()) {
            processUri(uri);
        } else if (comicUrlHandler.isBookHost()) {
            Logger2.log("CA\u30ea\u30ef\u30fc\u30c9\u306f\u975e\u5bfe\u8c61\u3068\u306a\u308a\u307e\u3057\u305f\u3002");
        } else {
            Intent intent = new Intent();
            // For mypage links, tab_index comes from getComicId and the data URI from
            // getComicTitle, both read from the parsed parameters.
            if (comicUrlHandler.isMypageHost()) {
                HashMap map = comicUrlHandler.parseParams();
                int tab_index = comicUrlHandler.getComicId(map);
                String link_url = comicUrlHandler.getComicTitle(map);
                intent.putExtra("tab_index", tab_index);
                intent.setData(Uri.parse(link_url));
            } else {
                // Other hosts return tab_index 0, plus a screen_name for each known host; an
                // unknown host returns only tab_index 0.
                intent.putExtra("tab_index", 0);
                if (comicUrlHandler.isTopHost()) {
                    intent.putExtra("screen_name",  getString(R.string.top));
                } else if (comicUrlHandler.isGiftHost()) {
                    intent.putExtra("screen_name", getString(R.string.gift));
                } else if (comicUrlHandler.isStoreHost()) {
                    intent.putExtra("screen_name", getString(R.string.store));
                } else if (comicUrlHandler.isPointHost()) {
                    intent.putExtra("screen_name", getString(R.string.point));
                } else if (comicUrlHandler.isMagazineHost()) {
                    intent.putExtra("screen_name", getString(R.string.magazine));
                } else if (comicUrlHandler.isNoticeHost()) {
                    intent.putExtra("screen_name", getString(R.string.notice));
                } else if (comicUrlHandler.isRankingHost()) {
                    // Ranking links open ShelfActivity directly with FLAG_ACTIVITY_CLEAR_TOP,
                    // adding a toast and the maintenance extra when hideShare is set. This path
                    // finishes without setting code 102.
                    intent.setClass(this,ShelfActivity.class);

                    if(hideShare) {
                        Toast.makeText(getApplicationContext(), getString(R.string.maintenance_notice), Toast.LENGTH_SHORT).show();
                        intent.putExtra(MAINTENANCE_EXTRA, hideShare);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                    comicUrlHandler = null;
                    return;
                }
            }
            setResult(102, intent);
            finish();
            comicUrlHandler = null;
        }
    }

}
