/*
 * Hosts a WebView page and intercepts its navigation. Each URL goes through handleUrl: in-app deep
 * links go to MainActivity, tab-top links switch tabs, http(s) URLs load in place, and custom
 * schemes are dispatched to purchase, share, download, settings, cache and screen-navigation
 * handlers. Background work runs as loaders keyed by the LOADER_ID constants, and a shared
 * progress dialog is shown while they run. Activities are started through one result launcher, and
 * pendingRequestCode records which request is outstanding so onActivityResultHandled can route the
 * result. After the root page loads, the popup-info loader drives a staged chain of login-point,
 * popup-info and event dialogs. Subclasses supply only the default URL.
 */
package app.web;

import app.scheme.ComicUriParser;
import app.scheme.LinkMatcher;
import app.scheme.NavigationDrawerPresenter;
import app.scheme.ResourceStringMatcher;
import app.scheme.AdMovieLauncher;
import app.scheme.SnsPostShareHandler;
import app.scheme.UrlResolveException;
import app.storage.StoragePermissionHelper;
import app.billing.BaseActivity;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.db.ConanStore;
import app.api.portal.PopupInfoApi;
import app.api.portal.ContentImageApi;
import app.api.portal.VersionCheckApi;
import app.shop.BuyUrlFragment;
import app.log.Logger2;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.TutorialDialogFragment;
import app.dialog.UpdateDialogFragment;
import app.preload.ImageLoader;
import browser.BrowserLauncher;
import app.callback.ResultCallback;
import app.api.loader.FileDownloadLoader;
import app.api.ApiResultLoader;
import app.model.TaskParam;
import app.task.RestoreTask;
import app.util.FileUtils;
import app.home.LoginPointDialogFragment;
import app.home.PopupInfoDialogFragment;
import app.home.EventInfoDialogFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.DeleteAccountActivity;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.PersonalInfoActivity;
import jp.co.sylalio.conanportal.android.app.gui.PurchaseActivity;
import jp.co.sylalio.conanportal.android.app.gui.SubscriptionInfoActivity;
import jp.co.sylalio.conanportal.android.app.gui.TakeoverActivity;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;

/**
 * Besides the WebView base class, it listens for loader results, dialog buttons, progress-dialog
 * dismissal, the closing of the home dialogs and tutorial, and share results, so each of those
 * components calls back into this fragment.
 */
@SuppressWarnings("deprecation")
public abstract class HookWebFragment extends AbstractWebViewFragment implements LoaderManager.LoaderCallbacks, DialogCallback,
        ProgressDialogFragment.DismissListener, LoginPointDialogFragment.Listener, PopupInfoDialogFragment.Listener,
        TutorialDialogFragment.TutorialListener, SnsPostShareHandler.ShareCallback {
    /**
     * Has the same value, 100, as REQ_CODE_ACTIVITY_RESULT_LOGIN, so a result for an intent
     * launched with this code is handled by the login branch of onActivityResultHandled.
     */
    private static final int REQ_CODE_ACTIVITY_RESULT_BASE = 100;
    private static final int REQ_CODE_ACTIVITY_RESULT_LOGIN = 100;
    private static final int REQ_CODE_WEB_PURCHASE = 101;
    /**
     * A RESULT_OK for this request reloads the current page.
     */
    static final int REQ_CODE_START_PURCHASE_FOR_RESULT = 103;
    private static final int REQ_CODE_ACCOUNT_TAKEOVER = 105;
    private static final int REQ_CODE_PERSONALINFO = 106;
    /**
     * A RESULT_OK for this request opens My Page in MainActivity.
     */
    private static final int REQ_CODE_PRODUCT_PURCHASE = 116;
    /**
     * This code and the next are stored on MainActivity's own pendingRequestCode in
     * openSubscriptionInfo, so their results go to the activity and not to onActivityResultHandled
     * here.
     */
    private static final int REQ_CODE_SUBSCRIPTION = 117;
    private static final int REQ_CODE_SUBSCRIPTION_OW = 118;
    private static final int REQ_CODE_RESTORE_PURCHASE = 122;
    private static final int REQ_CODE_DELETEACCOUNT = 131;
    /**
     * For this request, result 112 opens the gift screen and result 113 opens the store.
     */
    static final int REQ_CODE_WEB_NOTICE_PURCHASE = 127;
    /**
     * Download and content-image loaders are started with forceLoad in onCreateLoader.
     * Version-check and popup-info loaders are returned without it.
     */
    protected static final int LOADER_ID_CONTENT_IMAGE = 60;
    static final int LOADER_ID_FILE_DOWNLOAD = 3;
    protected static final int LOADER_ID_POPUPINFO = 70;
    static final int LOADER_ID_VERSION_CHECK = 2;
    /**
     * Stage values for the home dialog chain. NONE means the popup-info dialog is still to be
     * decided, and POPUP means the chain has moved on to event dialogs.
     */
    private static final int DLG_HOME_NONE = 0;
    private static final int DLG_HOME_POPUP = 1;
    /**
     * Taken from the "url" argument in initView and set back to null after the first page finishes
     * loading, so getInitialUrl uses it once before falling back to getDefaultUrl.
     */
    String startUrl = null;
    /**
     * Set by onCreateLoader and onPrepareLoad. onTaskResult and onShareResult drop results until
     * one of them has run.
     */
    boolean isActive;
    /**
     * The one loading dialog showLoading manages. It is null while hidden, which showLoading uses
     * to avoid stacking dialogs.
     */
    ProgressDialogFragment loadingDialog = null;
    // ポップアップ情報取得の結果
    private Loader pendingLoader = null;
    /**
     * Advanced by showPendingDialogs and by the dialog-closed callbacks. It decides whether the
     * popup-info dialog or the event dialog comes next.
     */
    private int homeDialogStage = DLG_HOME_NONE;
    /**
     * Work posted here runs on the main thread after the current callback returns. Dialog and
     * loading changes from loader callbacks go through it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    // URLのリンク判定用
    protected LinkMatcher urlClassifier;
    // バイナリ取得要求に伴う情報保持
    Bundle loaderArgs = null;
    /**
     * Created with this fragment as its ShareCallback, so share completion arrives in
     * onShareResult.
     */
    private SnsPostShareHandler linkHandler;
    /**
     * Must be assigned just before each resultLauncher.launch call. Only one request is tracked at
     * a time, so a second launch overwrites the first request's code.
     */
    private int pendingRequestCode;
    /**
     * Parsed route URI kept until intentLoadTask turns it into an activity intent. It stays set
     * when a route host matches no branch in handleSchemeRoute.
     */
    ComicUriParser schemeUri = null;

    /**
     * registerForActivityResult has to run while the fragment is being created, before it reaches
     * STARTED. A field initializer meets that rule. Every result is forwarded to
     * onActivityResultHandled.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            onActivityResultHandled((ActivityResult) result);
        }
    });

    @Override
    public void initView(Bundle savedInstanceState) {
        // Read first so that startUrl is known before the base class sets up the view.
        this.startUrl = readStartUrl();

        // URLのリンク判定オブジェクト作成
        urlClassifier = new LinkMatcher(requireContext());

        // リンク受領ハンドラ作成
        linkHandler = new SnsPostShareHandler(this);

        super.initView(savedInstanceState);

        WebView view = createWebView();
        // The page may read content and file URIs, but pages loaded from file URLs may not access
        // other file URLs or other origins.
        view.getSettings().setAllowContentAccess(true);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowFileAccessFromFileURLs(false);
        view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        String url = this.startUrl;
        // A page is loaded here only when an explicit start URL was passed in arguments.
        if (url != null) {
            loadUrl2(url);
        }
    }

    // タスク結果受領
    public void onTaskResult(Loader loader, Boolean result) {
        // Ignores results that arrive before any loader has been created or prepared through this
        // fragment.
        if (!isActive) {
            return;
        }

        // A deleted-account status overrides every other result. A non-cancelable error dialog is
        // shown, loading is hidden and the loader is destroyed before any per-loader handling.
        if (loader instanceof ApiResultLoader && ((ApiResultLoader) loader).getResultCode() == ApiResultLoader.STATUS_ACCOUNT_DELETED) {
            // 既に削除済みのアカウント
            MessageDialogFragment.Builder dlgBuilder = new MessageDialogFragment.Builder();
            dlgBuilder.setTitle(R.string.error).setMessage(getString(R.string.account_already_delete))
                    .setIcon(android.R.drawable.ic_dialog_alert).setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false);
            MessageDialogFragment dialog = dlgBuilder.build();
            dialog.show(getParentFragmentManager(), "already_account_delete");
            showLoading(false);
            LoaderManager.getInstance(this).destroyLoader(loader.getId());
            return;
        }

        // The id is read before posting so the destroyLoader call at the end does not depend on
        // the posted runnable.
        int loaderId = loader.getId();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
            }
        });

        // On failure, a download or image load starts the version-check loader again. Its result
        // comes back here with id 2, which matches no branch, so it only hides loading and is
        // destroyed.
        if (loaderId == LOADER_ID_FILE_DOWNLOAD || loaderId == LOADER_ID_CONTENT_IMAGE) {
            if (result) {
                Toast.makeText(getContext(), R.string.done_file_save, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.err_network, Toast.LENGTH_SHORT).show();

                // 失敗の場合にはバージョンチェックからやり直し
                LoaderManager.getInstance(this).initLoader(LOADER_ID_VERSION_CHECK, null,
                        this);
            }
        } else if (loaderId == LOADER_ID_POPUPINFO) {
            // A required update shows the non-cancelable update dialog and returns before the
            // dialog chain and the final destroyLoader call.
            if (showUpdateDialog(loader)) {
                return;
            }

            if (result) {
                // Saved for showPendingDialogs and for the login-point runnable below, both of
                // which run after this loader is destroyed.
                pendingLoader = loader;

                AppSettings pref = new AppSettings(getActivity());
                // The home dialogs appear only after onPageLoaded has set the tutorial flag by
                // reaching the start page.
                if (!pref.isAppTutorial()) {
                    return;
                }

                // When the login-point flag is set, that dialog comes first, and the chain
                // continues from onLoginPointDialogClosed.
                if (pref.isLoginPoint()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable runs later, so the activity may have gone or be
                            // finishing by then.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            LoginPointDialogFragment dialog = LoginPointDialogFragment.newInstance();
                            Bundle bundle = new Bundle();
                            PopupInfoApi loader = (PopupInfoApi) pendingLoader;
                            // The login-point value is a string that is parsed to an int for the
                            // dialog's "data" argument. A non-numeric value throws
                            // NumberFormatException here.
                            String popupUrl = loader.getLoginPoint();
                            if (popupUrl != null) {
                                // If the fragment is below STARTED, no dialog is shown and the
                                // flag is still cleared below, so this login-point dialog is not
                                // offered again and the chain does not continue.
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                    bundle.putInt("data", Integer.parseInt(popupUrl));
                                    dialog.setArguments(bundle);
                                    dialog.setTargetFragment(HookWebFragment.this, 0);
                                    dialog.setCancelable(false);
                                    dialog.show(getParentFragmentManager(),
                                            "LoginPointDialogFragment");
                                }
                            } else {
                                // そのまま続ける
                                homeDialogStage = DLG_HOME_NONE;
                                showPendingDialogs();
                            }

                            // Cleared whichever way the branch went, so one flag setting yields at
                            // most one attempt.
                            pref.setLoginPoint(false);
                        }
                    });
                } else {
                    // Without a login point pending, the chain starts at the popup-info stage.
                    homeDialogStage = DLG_HOME_NONE;
                    showPendingDialogs();
                }
            }
        }

        // LoaderManagerから対象Loaderを削除
        LoaderManager.getInstance(this).destroyLoader(loaderId);
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
        // Runs when the cancelable loading dialog is dismissed. It cancels any download,
        // content-image and id-61 loader still running, but keeps them registered.
        LoaderManager lm = LoaderManager.getInstance(this);
        if (getActivity() == null) {
            return;
        }
        // loader の処理をキャンセル
        Loader loader = lm.getLoader(LOADER_ID_FILE_DOWNLOAD);
        if (loader != null) {
            loader.cancelLoad();
        }
        loader = lm.getLoader(LOADER_ID_CONTENT_IMAGE);
        if (loader != null) {
            loader.cancelLoad();
        }
        loader = lm.getLoader(61);
        if (loader != null) {
            loader.cancelLoad();
        }
    }

    @Override
    public void onTutorialClose() {
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        // The base class handles the page first. The steps below return early if the fragment is
        // no longer attached.
        super.onPageLoaded(view, url);
        if (getContext() == null) {
            return;
        }

        // Clearing history on the default page keeps back navigation from going to pages loaded
        // before it.
        if (url.equals(getDefaultUrl())) {
            view.clearHistory();
        }

        // The start URL is consumed by the first completed load, so later getInitialUrl calls
        // return the default URL.
        startUrl = null;

        // チュートリアル表示があれば、その処理を行う
        showTutorialFor(url);

        AppSettings pref = new AppSettings(getContext());
        // Once the tutorial flag is set, each load of the root page fetches popup info and starts
        // the home dialog chain.
        if (pref.isAppTutorial()) {
            if (url.equals(AppUtils.buildUri(getContext(), getString(R.string.url_rootpage)))) {
                LoaderManager.getInstance(this).initLoader(LOADER_ID_POPUPINFO, null, this);
            }
        }

        // This check runs after the popup check, so the load that first sets the flag does not
        // itself start the popup fetch unless the root and start URLs are the same.
        if (url.equals(AppUtils.buildUri(getContext(), getString(R.string.url_start_page)))) {
            pref.setAppTutorial(true);
        }
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        // アップデートダイアログ対応
        final String UPD_DIALOG_TAG = "update";
        final String WARN_DOMAIN_DIALOG_TAG = "warn_domain";

        // While the dialog tagged "update" exists, any button ends the activity with result 108.
        // Only the positive button opens this app's store page first.
        if (getParentFragmentManager().findFragmentByTag(UPD_DIALOG_TAG) != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String packageName = getContext().getPackageName();
                BrowserLauncher.openStore(getContext(), packageName);
            }

            // タスクを終える
            getActivity().setResult(108);
            getActivity().finish();

            return true;
        }

        // Any other positive button opens the URL saved in the "warn_domain" dialog's arguments in
        // an external browser. It returns true even when no such dialog is found.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MessageDialogFragment dialog2 = (MessageDialogFragment) getParentFragmentManager().findFragmentByTag(WARN_DOMAIN_DIALOG_TAG);
            if (dialog2 != null) {
                String finalURL = dialog2.getArguments().getString("url");
                BrowserLauncher.open(getActivity(), finalURL);
            }

            return true;
        }
        return false;
    }

    // LoaderCallbacksの実装
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Creating a loader marks the fragment active and shows the loading dialog, whichever id
        // is requested.
        isActive = true;

        showLoading(true);

        switch (id) {
        case LOADER_ID_VERSION_CHECK: {
            return new VersionCheckApi(getContext());
        }
        case LOADER_ID_FILE_DOWNLOAD: {
            // Download and content-image requests need non-null args. They come from loaderArgs,
            // filled by handleBinaryLoad or by the caller.
            String url = args.getString("url");
            String filePath = args.getString("save_path");
            Loader ret = new FileDownloadLoader(getContext(), url, filePath,
                    false, false);
            ret.forceLoad();
            return ret;
        }
        case LOADER_ID_CONTENT_IMAGE: {
            String bookId = args.getString("id");
            String genreId = args.getString("genre_id");
            Loader ret = new ContentImageApi(getContext(), genreId, bookId, false);
            ret.forceLoad();
            return ret;
        }
        case LOADER_ID_POPUPINFO: {
            return new PopupInfoApi(getContext());
        }
        default:
            // An unknown id yields no loader.
            return null;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    // タスク結果受領
    @Override
    public void onLoadFinished(Loader loader, Object value) {
        // Every loader here reports a Boolean. Any other value type would fail this cast with
        // ClassCastException.
        onTaskResult(loader, (Boolean) value);
    }

    /**
     * handleUrl still returns true after this call, so the WebView does not load the URI.
     */
    private void ignoreUri(Uri uri) {
        // do nothing
    }

    /**
     * Subclass hook. Returning true consumes an http(s) URL, and the default false lets the
     * WebView load it.
     */
    protected boolean shouldOverrideHttpUri(Uri uri) {
        return false;
    }

    // 戻る
    @Override
    public boolean goBack() {
        // The base class's own back handling comes first. This method acts only when that reports
        // nothing was done.
        if (super.goBack()) {
            return true;
        }

        if (!isHistoryEnabled()) {
            return false;
        }

        // 前のURL取得
        String prevUrl = webView.getUrl();
        if (prevUrl != null) {
            LinkMatcher urlclassifier = new LinkMatcher(getContext());
            urlclassifier.setUrl(prevUrl);
            // On a page of any tab-top link kind, it returns false and leaves the back press to
            // the caller.
            if (urlclassifier.isRootOrDefaultLink() || urlclassifier.isSuffixLink() || urlclassifier.isFinishLink()
                    || urlclassifier.isTrailingLink()) {
                return false;
            }

            // 表示中タブのトップページを表示する
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                int tabIndex = mainActivity.getTabIndex();
                switch (tabIndex) {
                case 0: {
                    mainActivity.selectTab(tabIndex, AppUtils.buildUri(getContext(),
                            getString(R.string.url_rootpage)), true);
                    return true;
                }
                case 1: {
                    mainActivity.selectTab(tabIndex, AppUtils.buildUri(getContext(),
                            getString(R.string.url_notice)), true);
                    return true;
                }
                case 2: {
                    mainActivity.selectTab(tabIndex, AppUtils.buildUri(getContext(),
                            getString(R.string.url_menu)), true);
                    return true;
                }
                case 3: {
                    mainActivity.selectTab(tabIndex, AppUtils.buildUri(getContext(),
                            getString(R.string.url_search)), true);
                    return true;
                }
                }
            }
        }
        return false;
    }

    protected String readStartUrl() {
        String url = null;
        Bundle args = getArguments();
        // Returns null when there are no arguments or no "url" key.
        if (args != null && args.containsKey("url")) {
            url = args.getString("url");
        }
        return url;
    }

    // 初期使用URL取得
    @Override
    protected String getInitialUrl() {
        return startUrl != null ? startUrl : getDefaultUrl();
    }

    // POST使用指定
    @Override
    protected boolean shouldPostUrl() {
        // Pages are requested with GET.
        return false;
    }

    /**
     * Used as the initial URL fallback and as the page whose load clears WebView history.
     */
    public abstract String getDefaultUrl();

    public void setStartUrl(String url) {
        // Replaces the whole arguments bundle. Fragment.setArguments throws once the fragment is
        // added and its state is saved, so this must be called before then.
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    // LoadUrl
    @Override
    protected boolean handleUrl(String url) {
        // Returns true when the URL has been handled here and the WebView should not load it, or
        // false to let the WebView load it.
        if (url == null) {
            return false;
        }

        Logger2.log("onHookUrlLoading url is " + url);

        urlClassifier.setUrl(url);
        // In-app links go to MainActivity as deep links. The cast assumes MainActivity is the
        // host. BuyUrlFragment instead lets the WebView load them.
        if (urlClassifier.isValidLink()) {
            if (this instanceof BuyUrlFragment) {
                return false;
            }

            MainActivity main = (MainActivity) getActivity();

            main.openDeepLink(url);
            return true;
        }

        // 同一ページ内の遷移は処理しない
        {
            // Compares the new and current URLs with their trailing file names stripped. For
            // example, current ".../a/b/page.html" gives ".../a/b", and new ".../a/b/c/x.html"
            // gives ".../a/b/c", which starts with it, so the WebView loads the URL. This runs
            // before the tab checks below.
            String url1 = stripPathFromUrl(url);
            String url2 = stripPathFromUrl(createWebView().getUrl());
            if (url1 != null && url2 != null) {
                if (url1.startsWith(url2)) {
                    return false;
                }
            }
        }

        // Tab-top links open in fixed tabs: finish links in 2, root or default in 0, suffix in 1,
        // and trailing, ad-free and first-array links in 3.
        if (urlClassifier.isFinishLink()) {
            openMainTabUrl(2, url);
            return true;
        }
        if (urlClassifier.isRootOrDefaultLink()) {
            openMainTabUrl(0, url);
            return true;
        }
        if (urlClassifier.isSuffixLink()) {
            openMainTabUrl(1, url);
            return true;
        }
        if (urlClassifier.isTrailingLink() || urlClassifier.isAdFreeLink() || urlClassifier.isFirstArrayLink()) {
            openMainTabUrl(3, url);
            return true;
        }

        Uri uri = Uri.parse(url);
        // The scheme must be non-null. A URL without a scheme leaves it null, and startsWith would
        // throw below.
        final String scheme = uri.getScheme();
        ResourceStringMatcher resourceUtility = new ResourceStringMatcher(requireContext(), scheme);

        // Any scheme starting with "http" covers both http and https. Such URLs load in the
        // WebView unless a subclass overrides shouldOverrideHttpUri.
        if (scheme.startsWith("http")) {
            if (shouldOverrideHttpUri(uri)) {
                return true;
            }

            return false;
        }

        // Custom schemes are tested in this fixed order, and the first match wins. A scheme that
        // matches none returns false and is left to the WebView.
        if (resourceUtility.matchesOption7()) { // route
            handleSchemeRoute(uri);
            return true;
        } else if (resourceUtility.matchesOption1()) { // purchase
            startPurchase(uri);
            return true;
        } else if (resourceUtility.matchesOption5()) { // product purchase
            startProductPurchase(uri);
            return true;
        } else if (resourceUtility.matchesOption11()) { // share link
            handleLinkWithParams(uri);
            return true;
        } else if (resourceUtility.matchesOption3()) {
            // ドメイン変更アラートメッセージ表示
            handleDomainWarn(uri);
            return true;
        } else if (resourceUtility.matchesOption4()) {
            // バイナリデータ取得指定依頼
            handleBinaryLoad(uri);
            return true;
        } else if (resourceUtility.matchesOption2()) { // setting
            handleSettingToggle(uri);
            return true;
        } else if (resourceUtility.matchesOption8()) {
            // エラーダイアログ表示
            showErrorDialog(uri);
            return true;
        } else if (resourceUtility.matchesOption9()) { // my page
            openMyPage(uri);
            return true;
        } else if (resourceUtility.matchesOption10()) {
            // 外部ブラウザ表示
            handleShareUri(uri);
            return true;
        } else if (resourceUtility.matchesOption6()) { // ignore
            ignoreUri(uri);
            return true;
        }

        return false;
    }

    // URLからファイル名部分を除く
    String stripPathFromUrl(String src) {
        if (src == null) {
            return src;
        }

        int positionDot = src.lastIndexOf(".");
        int positionSlash = src.lastIndexOf("/");
        if (positionDot > 0 && positionSlash >= 0) {
            if (positionDot > positionSlash) {
                return src.substring(0, positionSlash);
            }
        }

        return src;
    }

    // リンク分析
    private void handleLinkWithParams(Uri uri) {
        // Needs an authority. The parameter names are resource strings, and the link, type, code
        // and message are read from the query.
        String authority = uri.getAuthority();
        if (authority == null) {
            return;
        }

        String linkURL = uri
                .getQueryParameter(getString(R.string.detector_supposition));
        String code = uri.getQueryParameter(getString(R.string.detector_type));
        String bookcode = uri.getQueryParameter(getString(R.string.detector_code_id));
        String message = uri
                .getQueryParameter(getString(R.string.method_supposition));

        // 引き渡されたリンクに'があれば削除する。
        if (linkURL != null) {
            linkURL = linkURL.replace("'", "");
        }
        if (message != null) {
            message = message.replace("'", "");
        }

        linkHandler.shareContent(linkURL, null, code, bookcode, message);
    }

    public String getStartUrl() {
        return startUrl;
    }

    private void handleWebNavScheme(Uri uri) {
        // Acts only inside MainActivity. A true flag shows home, and otherwise the path number
        // selects the screen.
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        Boolean ticketTicket = uri.getBooleanQueryParameter(getString(R.string.detector_top),
                false);
        if (ticketTicket) {
            mainActivity.showHome();
        } else {
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric path. A
            // path of 0 or less is ignored.
            int index = Integer.parseInt(uri.getQueryParameter(getString(R.string.path)));
            if (index > 0) {
                mainActivity.showPath(index);
            }
        }
    }

    private void handleRecommendScheme(Uri uri) {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        final String QUERY_SUFFIX_TAB = getString(R.string.detector_tab);
        final String QUERY_SUFFIX_PATH = getString(R.string.path);
        final String QUERY_SUFFIX_SORTTYPE = getString(R.string.detector_order);

        // The tab flag chooses campaign mode 1 or 0, and the sort type defaults to 1. For example,
        // tab flag true, path 5 and no sort give showCampaign(1, 1, 5).
        boolean episode = uri.getBooleanQueryParameter(QUERY_SUFFIX_TAB, false);
        // The path is parsed before the range check below, so a missing path throws here rather
        // than being ignored.
        int pathNum = Integer.parseInt(
                uri.getQueryParameter(QUERY_SUFFIX_PATH));

        String sortType = uri.getQueryParameter(QUERY_SUFFIX_SORTTYPE);
        int sortTypeNum = Integer
                .parseInt(sortType != null ? sortType : "1");

        // パスの指定が不正な場合は処理しない
        if (pathNum <= 0) {
            return;
        }

        if (episode) {
            mainActivity.showCampaign(1, sortTypeNum, pathNum);
        } else {
            mainActivity.showCampaign(0, sortTypeNum, pathNum);
        }
    }

    /**
     * Runs once storage permission is available, either directly or later via the activity. It
     * unregisters itself from the activity first so that it runs once per request.
     */
    ResultCallback binaryLoadTask = new ResultCallback() {
        @Override
        public void onSdPermissionAgreed() {
            ((BaseActivity) getActivity()).setSdCardCallback(
                    null);

            // 要求が残っていれば、Loaderを起動する
            if (loaderArgs != null) {
                Bundle args = loaderArgs;
                // A request with a "url" key becomes a file download, and any other becomes a
                // content-image load. Both receive the same args bundle.
                if (args.getString("url") != null) {
                    LoaderManager.getInstance(HookWebFragment.this)
                            .initLoader(LOADER_ID_FILE_DOWNLOAD,
                                    loaderArgs, HookWebFragment.this);
                } else {
                    LoaderManager.getInstance(HookWebFragment.this)
                            .initLoader(LOADER_ID_CONTENT_IMAGE,
                                    loaderArgs, HookWebFragment.this);
                }

                loaderArgs = null;
            }
        }
    };

    /**
     * Same pattern as binaryLoadTask, but it turns schemeUri into an activity intent. It is
     * launched with code 100, so its result takes the login branch of onActivityResultHandled.
     */
    ResultCallback intentLoadTask = new ResultCallback() {
        @Override
        public void onSdPermissionAgreed() {
            ((BaseActivity) getActivity()).setSdCardCallback(
                    null);

            // 要求が残っていれば、Activityを起動する
            if (schemeUri != null) {
                try {
                    Intent intent = schemeUri.createComicIntent();
                    if (intent != null) {
                        pendingRequestCode = REQ_CODE_ACTIVITY_RESULT_BASE;
                        resultLauncher.launch(intent);
                    }
                } catch (ComicUriParser.NoPaidDataException e) {
                    // A NoPaidDataException is shown as a message. schemeUri is still cleared
                    // afterwards, so the request is not retried.
                    HookWebFragment.this.showMessage(HookWebFragment.this.getContext().getString(R.string.err_nozip));
                }

                schemeUri = null;
            }
        }
    };

    private void showTutorialFor(String url) {
        AppSettings pref = new AppSettings(getContext());
        // Only the first matching page kind is checked, and its tutorial appears only while that
        // kind's flag is unset.
        if (url.indexOf(getString(R.string.url_actualbook_challenge)) != -1) {
            if (!pref.isChallenge()) {
                showTutorial("challenge");
            }
        } else if (url.indexOf(
                getString(R.string.url_actualbook_secret)) != -1) {
            if (!pref.isSecret()) {
                showTutorial("secret");
            }
        } else if (url.indexOf(getString(R.string.url_actualbook_stamp)) != -1) {
            if (!pref.isStamp()) {
                showTutorial("stamp");
            }
        } else if (url.indexOf(
                getString(R.string.url_actualbook_report)) != -1) {
            if (!pref.isReport()) {
                showTutorial("report");
            }
        }
    }

    private void showTutorial(final String type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Several runnables can be queued before any dialog is added, so each one checks
                // for an existing "tutorial" fragment and shows at most one.
                List<Fragment> fragments = getParentFragmentManager().getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null && fragment.getTag() != null && fragment.getTag().equals("tutorial")) {
                        return;
                    }
                }

                TutorialDialogFragment dialog = TutorialDialogFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString(getString(R.string.key_tutorial_type), type);
                dialog.setArguments(bundle);
                dialog.setTargetFragment(HookWebFragment.this, 0);
                dialog.show(getParentFragmentManager(), "tutorial");
            }
        });
    }

    protected void openMainTabUrl(int tabIndex, String url) {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        // When the top screen is showing, the tab is switched with the URL. Otherwise the tab is
        // selected with the URL and a true flag.
        if (mainActivity.isShowTop()) {
            mainActivity.switchTab(tabIndex, url);
        } else {
            mainActivity.selectTab(tabIndex, url, true);
        }
    }

    private void showDomainWarnDialog(String url) {
        String DLG_TAG_WARN_DOMAIN = "warn_domain";

        MessageDialogFragment dialog = MessageDialogFragment
                .newWithIconTargeting(this, R.string.confirm,
                        R.string.warn_domain,
                        android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_OKCANCEL);
        // The URL is kept in the dialog's arguments, and onDialogButton reads it back through the
        // "warn_domain" tag when positive is pressed. The two tags must stay equal.
        dialog.getArguments().putString("url", url);
        dialog.show(getParentFragmentManager(), DLG_TAG_WARN_DOMAIN);
    }

    @Override
    public void onStop() {
        // Leaving the screen hides loading, then cancels and destroys the download, image and
        // popup loaders. Each starts fresh next time, and a popup fetch still in progress starts
        // no dialogs.
        showLoading(false);
        LoaderManager lm = LoaderManager.getInstance(this);
        // loader の処理をキャンセル
        if (lm != null) {
            Loader loader = lm.getLoader(LOADER_ID_FILE_DOWNLOAD);
            if (loader != null) {
                loader.cancelLoad();
                lm.destroyLoader(LOADER_ID_FILE_DOWNLOAD);
            }
            loader = lm.getLoader(LOADER_ID_CONTENT_IMAGE);
            if (loader != null) {
                loader.cancelLoad();
                lm.destroyLoader(LOADER_ID_CONTENT_IMAGE);
            }
            loader = lm.getLoader(LOADER_ID_POPUPINFO);
            if (loader != null) {
                loader.cancelLoad();
                lm.destroyLoader(LOADER_ID_POPUPINFO);
            }
        }

        super.onStop();
    }

    @Override
    public void onShareResult(Loader loader, Boolean state) {
        // Only hides the loading dialog, and only after a loader has marked the fragment active.
        if (!isActive) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
            }
        });
    }

    // 情報表示、エラー表示ダイアログ
    private void showErrorDialog(Uri uri) {
        // The URI authority itself is the message text.
        String message = uri.getAuthority();
        MessageDialogFragment dialog = MessageDialogFragment
                .newMessageStringTargeting(this, message);
        dialog.show(getParentFragmentManager(), "error");
    }

    // スキーム：設定切替
    private void handleSettingToggle(Uri uri) {
        // A missing authority leaves the setting unchanged. The authority is parsed as an int: 1
        // turns ads off, any other number turns them on, and non-numeric text throws
        // NumberFormatException.
        String code = uri.getAuthority();
        if (code == null) {
            return;
        }
        boolean noad = Integer.parseInt(code) == 1;
        AppSettings pref = new AppSettings(getActivity());
        pref.setShowAd(!noad);
    }

    // 画面表示
    @Override
    protected boolean isJavaScriptEnabled() {
        // javascript有効
        return true;
    }

    private void handleDomainWarn(Uri uri) {
        // Both the authority and the message parameter are required. The message value is the URL
        // that the warning dialog later opens on confirmation.
        String authority = uri.getAuthority();
        if (authority == null) {
            return;
        }

        String METHOD_SUPPOSITION = getString(R.string.method_supposition);
        String message = uri.getQueryParameter(METHOD_SUPPOSITION);
        if (message == null) {
            return;
        }

        // 引き渡されたリンクに'があれば削除する。
        message = message.replace("'", "");

        showDomainWarnDialog(message);
    }

    private void handleBinaryLoad(Uri uri) {
        String authority = uri.getAuthority();
        if (authority == null) {
            return;
        }

        // Replaced before the authority check, so an earlier pending request is dropped even when
        // this URI's authority does not match the content-id resource.
        loaderArgs = new Bundle();

        final String CONTENT_TYPE = getString(R.string.detector_content_id);
        if (authority.equals(CONTENT_TYPE)) {
            // バイナリデータ取得指定依頼
            String genreId = uri.getQueryParameter(getString(R.string.detector_type));
            String bookId = uri.getQueryParameter(getString(R.string.detector_code_id));
            Logger2.log(
                    "onHookScheme[content://get_binary] genreId=" + genreId
                    + ", contentId = " + bookId);

            loaderArgs.putString("genre_id", genreId);
            loaderArgs.putString("id", bookId);

            BaseActivity activity = (BaseActivity) getActivity();
            // The callback is registered before the permission check. When checkStorageForMode
            // returns false, the request waits in loaderArgs with binaryLoadTask still registered
            // on the activity.
            activity.setSdCardCallback(
                    binaryLoadTask);

            if (!activity.checkStorageForMode(true)) {
                return;
            }
            binaryLoadTask.onSdPermissionAgreed();
        }
    }

    private void runPendingIntent() {
        // Same permission gate as handleBinaryLoad, with mode false. If permission is already
        // there, the intent is launched at once.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setSdCardCallback(intentLoadTask);

        if (!activity.checkStorageForMode(false)) {
            return;
        }
        intentLoadTask.onSdPermissionAgreed();
    }

    private void handleSchemeRoute(Uri uri) {
        // コンテントURI→コンテントパラメータ化
        schemeUri = new ComicUriParser(getContext(), uri);

        Logger2.log("uri: " + uri);

        // Hosts are tested in order, and the first match wins. A host matching none does nothing
        // and leaves schemeUri set.
        if (schemeUri.isHelpHost()) {
            runPendingIntent();
        } else if (schemeUri.isEpisodeHost()) {
            handleOpenUri(uri);
        } else if (schemeUri.isBookHost()) {
            // Book hosts are only logged.
            Logger2.log("CAリワードは非対象となりました。");
        } else if (schemeUri.isTopHost()) {
            openHelpScreen();
        } else if (schemeUri.isRankingHost()) {
            ((MainActivity)getActivity()).showRanking();
        } else if (schemeUri.isMemberHost()) {
            MainActivity mainActivity = (MainActivity) getActivity();

            Intent intent = new Intent((android.content.Context) mainActivity, PersonalInfoActivity.class);
            // A result of 106 for this request clears the WebView cache and reloads the current
            // URL.
            pendingRequestCode = REQ_CODE_PERSONALINFO;
            resultLauncher.launch(intent);
        } else if (schemeUri.isMypageHost()) {
            // The parsed comic id is passed as the tab index and the comic title as the URL.
            HashMap query = schemeUri.parseParams();
            int comicId = schemeUri.getComicId(query);
            String comicName = schemeUri.getComicTitle(query);
            openMainTabUrl(comicId, comicName);
        } else if (schemeUri.isCouponHost()) {
            handleWebNavScheme(uri);
        } else if (schemeUri.isCampaignHost()) {
            handleRecommendScheme(uri);
        } else if (schemeUri.isGiftHost()) {
            openNavTab3();
        } else if (schemeUri.isStoreHost()) {
            openNavTab1();
        } else if (schemeUri.isMagazineHost()) {
            openMainWithUri(uri);
        } else if (schemeUri.isPointHost()) {
            openSettingsScreen();
        } else if (schemeUri.isNoticeHost()) {
            openMenuScreen();
        } else if (schemeUri.isTicketHost()) {
            openNavTab2();
        } else if (schemeUri.isSeriesHost()) {
            // 引き継ぎ画面へ
            openAccountTakeover();
        } else if (schemeUri.isShopHost()) {
            openSubscriptionInfo();
        } else if (schemeUri.isSurveyHost()) {
            // 購入の復元
            startRestorePurchase();
        } else if (schemeUri.isSettingsHost()) {
            // cache削除
            clearAllCache();
        } else if (schemeUri.isNewsHost()) {
            // 動画キャッシュ削除
            clearAnimCache();
        } else if (schemeUri.isFreeHost()) {
            // アカウント退会
            startDeleteAccount();
        } else if (schemeUri.isEventHost()) {
            openHomeScreen();
        }
    }

    private void openHomeScreen() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showHome();
    }

    private void openSettingsScreen() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showPoint();
    }

    private void openMenuScreen() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showNotice();
    }

    private void openNavTab1() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showStore();
    }

    private void openNavTab2() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showTicket();
    }

    private void openNavTab3() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showGift();
    }

    private void openMyPage(Uri uri) {
        // Unlike the other screen helpers, this one checks the host type before casting.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showMyPage();
        }
    }

    // スキーム：商品購入(基本)
    private void startPurchase(Uri uri) {
        // The authority is the product id passed to the purchase activity.
        String iapProductCode = uri.getAuthority();

        Context context = requireActivity();
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra("product_id", iapProductCode);
        pendingRequestCode = REQ_CODE_START_PURCHASE_FOR_RESULT;
        resultLauncher.launch(intent);
    }

    // スキーム：購入の復元
    private void startRestorePurchase() {
        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
        // The "is_restore" flag starts the purchase activity in restore mode. Any result starts
        // RestoreTask for non-members and reloads when the host is a drawer host.
        intent.putExtra("is_restore", true);
        pendingRequestCode = REQ_CODE_RESTORE_PURCHASE;
        resultLauncher.launch(intent);
    }

    private void openHelpScreen() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showTop();
    }

    // スキーム：アカウント引き継ぎ
    private void openAccountTakeover() {
        Logger2.log("AccountTakeover");

        Intent intent = new Intent(getActivity(), TakeoverActivity.class);
        // A result of 106 for this request opens My Page.
        pendingRequestCode = REQ_CODE_ACCOUNT_TAKEOVER;
        resultLauncher.launch(intent);
    }

    @Override
    public void onPrepareLoad(int id, Bundle args) {

        // Prepare is counted as activity too, so later results for this loader are not dropped by
        // the isActive check.
        isActive = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading(true);
            }
        });
    }

    private void handleOpenUri(Uri uri) {
        try {
            // If launchAdMovie returns false, the content intent is opened directly. A
            // UrlResolveException is logged and nothing opens.
            if (!AdMovieLauncher.launchAdMovie(this, uri)) {
                runPendingIntent();
            }
        } catch (UrlResolveException e) {
            Logger2.logException(e);
        }
    }

    // スキーム：外部ブラウザで表示
    private void handleShareUri(Uri uri) {
        final String VO_POSTNOTE_ARG_URL = getString(R.string.method_surfer);
        // The URL comes from the query parameter named by the resource string. Without it nothing
        // happens, and quotes are removed before the browser opens it.
        String url = uri.getQueryParameter(VO_POSTNOTE_ARG_URL);
        if (url == null) {
            return;
        }

        // 引き渡されたリンクに'があれば削除する。
        url = url.replace("'", "");

        BrowserLauncher.open(getActivity(), url);
    }

    // スキーム：商品購入
    private void startProductPurchase(Uri uri) {
        String iapProductCode = uri.getAuthority();

        // Same as startPurchase except for the request code. Here a RESULT_OK opens My Page
        // instead of reloading.
        Intent intent = new Intent(requireActivity(), PurchaseActivity.class);
        intent.putExtra("product_id", iapProductCode);
        pendingRequestCode = REQ_CODE_PRODUCT_PURCHASE;
        resultLauncher.launch(intent);
    }

    @Override
    public void onLoginPointDialogClosed() {
        // Resets to the popup stage, so the popup-info dialog is considered next.
        homeDialogStage = DLG_HOME_NONE;
        showPendingDialogs();
    }

    private void openMainWithUri(Uri uri) {
        MainActivity main = (MainActivity) getActivity();
        main.openScheme(uri);
    }

    private void showHomeDialog(final DialogFragment dialog, final List items) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later, so the activity, the data and the lifecycle are checked
                // again. If any check fails, no dialog appears and no close callback continues the
                // chain.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (items == null) {
                    return;
                }

                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                Bundle bundle = new Bundle();
                // The list is stored as Serializable. A list type that is not Serializable would
                // throw ClassCastException here.
                bundle.putSerializable("data", (Serializable) items);

                dialog.setArguments(bundle);
                dialog.setTargetFragment(HookWebFragment.this, 0);
                dialog.show(getParentFragmentManager(), "HomeWebDialog");
            }
        });
    }

    private void showPendingDialogs() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Depends on pendingLoader having been stored by a successful popup-info result.
        PopupInfoApi loader = (PopupInfoApi) pendingLoader;
        List popupItems = loader.getPopupInfo();
        List eventItems = loader.getEvents();
        Context context = getContext();

        if (context == null) {
            return;
        }

        if (homeDialogStage == DLG_HOME_NONE) {
            AppSettings pref = new AppSettings(context);
            // The popup-info dialog needs ads shown, the popup setting on and a popup list
            // present. Otherwise it is skipped, so with ads off the event dialog comes straight
            // away.
            if (!pref.isShowAd() || !pref.isShowPopupInfo() || popupItems == null) {
                // 次の段に移行
                homeDialogStage = DLG_HOME_POPUP;
            } else {
                showHomeDialog(PopupInfoDialogFragment.newInstance(), popupItems);

                // Turned off once the dialog is queued, so popup info shows once per setting. The
                // chain then waits for onPopupDialogClosed.
                pref.setShowPopupInfo(false);
                return;
            }
        }

        // At this stage the event dialog is shown whenever events exist, on each call.
        homeDialogStage = DLG_HOME_POPUP;
        if (eventItems != null) {
            showHomeDialog(EventInfoDialogFragment.newInstance(), eventItems);
        }
    }

    // Loading画面表示
    public void showLoading(boolean show) {
        if (show) {
            // A new dialog is created only when there is none or the current one is being removed
            // or detached. Repeated show calls therefore keep one dialog.
            if (loadingDialog == null || loadingDialog.isRemoving() || loadingDialog.isDetached()) {
                loadingDialog = ProgressDialogFragment.newMessage(
                        R.string.loading, true);
                loadingDialog.setTargetFragment(this, 104);
                // commitAllowingStateLoss lets show and hide run after state is saved without
                // throwing. The target request code 104 is given to the dialog.
                getParentFragmentManager().beginTransaction().add(loadingDialog, "LoadingDialog")
                        .commitAllowingStateLoss();
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissAllowingStateLoss();
                loadingDialog = null;
            }
        }
    }

    /**
     * For callers outside this class. Results reach onActivityResultHandled under the given code.
     */
    public void startActivityForResultCode(Intent intent, int requestCode) {
        pendingRequestCode = requestCode;
        resultLauncher.launch(intent);
    }

    @Override
    public void onPopupDialogClosed() {
        // Moves to the event stage, so the next call shows event dialogs.
        homeDialogStage = DLG_HOME_POPUP;
        showPendingDialogs();
    }

    public void onActivityResultHandled(ActivityResult activityResult) {
        int resultCode = activityResult.getResultCode();
        Intent data = activityResult.getData();
        MainActivity mainActivity = null;

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // Result 107 is checked before the request code. It selects the tab from "tab_index",
        // defaulting to 0, and uses the percent-decoded data string as the URL. Without a URL,
        // that tab's fragment is reloaded.
        if (resultCode == 107) {
            int tabNumber = data.getIntExtra("tab_index", 0);
            String url = null;
            if (data.getData() != null) {
                try {
                    url = URLDecoder.decode(data.getDataString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (mainActivity == null) {
                return;
            }

            mainActivity.selectTab(tabNumber, url, true);

            if (url == null) {
                AbstractWebViewFragment fragment = mainActivity.findTabFragment(tabNumber);
                if (fragment != null) {
                    fragment.reload();
                }
            }

            return;
        }

        // The two purchase requests return early, so the end-of-method ad-movie handling is
        // skipped for them.
        if (pendingRequestCode == REQ_CODE_START_PURCHASE_FOR_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                reload();
            }

            return;
        }

        if (pendingRequestCode == REQ_CODE_PRODUCT_PURCHASE) {
            if (resultCode == Activity.RESULT_OK) {
                if (getActivity() instanceof MainActivity) {
                    // mainActivity is non-null here because the same instanceof check assigned it.
                    mainActivity.showMyPage();
                }
            }

            return;
        }

        if (pendingRequestCode == REQ_CODE_WEB_NOTICE_PURCHASE) {
            if (resultCode == 112) {
                ((MainActivity) getActivity()).showGift();
            } else if (resultCode == 113) {
                ((MainActivity) getActivity()).showStore();
            }
        }

        // ログイン要求からの場合
        if (pendingRequestCode == REQ_CODE_ACTIVITY_RESULT_LOGIN) {
            // The login and web-purchase branches launch the returned Intent again and swap codes,
            // so each next result lands in the other branch. A cancelled login shows a toast.
            if (resultCode == Activity.RESULT_OK) {
                pendingRequestCode = REQ_CODE_WEB_PURCHASE;
                resultLauncher.launch(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                        R.string.warn_missing_login, Toast.LENGTH_SHORT).show();
            }
        }

        if (pendingRequestCode == REQ_CODE_WEB_PURCHASE) {
            if (resultCode == 104 && data != null) {
                // data 付きで起動
                pendingRequestCode = REQ_CODE_ACTIVITY_RESULT_LOGIN;
                resultLauncher.launch(data);
            }
        }

        if (pendingRequestCode == REQ_CODE_DELETEACCOUNT) {
            // Account deletion restarts the app when the result is 115.
            if (resultCode == 115 && mainActivity != null) {
                ((MainActivity) getActivity()).restartApp();
            }
        }

        if (pendingRequestCode == REQ_CODE_ACCOUNT_TAKEOVER) {
            if (mainActivity == null) {
                return;
            }

            if (resultCode == 106) {
                mainActivity.showMyPage();
            }
        }

        if (pendingRequestCode == REQ_CODE_PERSONALINFO) {
            if (resultCode == 106) {
                // Personal-info result 106 clears the cache and reloads the current URL so the
                // page shows fresh data.
                String url = createWebView().getUrl();

                // 画面を再表示
                createWebView().clearCache(true);
                createWebView().loadUrl(url);
            }
        }

        if (pendingRequestCode == REQ_CODE_RESTORE_PURCHASE) {
            AppSettings pref = new AppSettings(getActivity());
            // Restore runs RestoreTask only when the user is not a member, and the reload depends
            // only on the host type.
            if (!pref.isMember()) {
                (new RestoreTask(getActivity().getApplicationContext()))
                        .execute(new TaskParam[0]);
            }

            if (getActivity() instanceof NavigationDrawerPresenter.DrawerHost) {
                reload();
            }
        }

        // スキーム経由の情報処理
        Uri redo = AdMovieLauncher.handleMovieAdResult(getContext(), pendingRequestCode, resultCode, data);
        if (redo != null) {
            // コンテントURI→コンテントパラメータ化
            schemeUri = new ComicUriParser(getContext(), redo);

            runPendingIntent();
        }
    }

    private void clearAllCache() {
        MainActivity activity = (MainActivity) getActivity();

        // 解凍済みファイルの削除
        final File extractDir = new File(activity.getCacheDir().getAbsolutePath() + File.separator + "comiczip");
        FileUtils.deleteFile(extractDir);
        final File extractDir2 = new File(activity.getCacheDir().getAbsolutePath() + File.separator + "episodezip");
        FileUtils.deleteFile(extractDir2);
        final File extractDir3 = new File(activity.getCacheDir().getAbsolutePath() + File.separator + "trialzip");
        FileUtils.deleteFile(extractDir3);

        // Permission
        if (!activity.checkStoragePermission(StoragePermissionHelper.PermissionScenario.CacheClear)) {
            return;
        }

        ImageLoader il = ImageLoader.getInstance(activity);
        il.clearDiskCache();

        ImageLoader.clearInstance();

        Toast.makeText(activity, R.string.done_cache_clear, Toast.LENGTH_SHORT).show();
    }

    private void clearAnimCache() {
        // ダウンロード領域と変換領域の削除
        Context context = (MainActivity) getActivity();
        // Both video folders under the app cache are deleted before the stored expiry entries are
        // processed.
        String downDir = context.getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "animvideodl";
        final File videoDownloadDir = new File(downDir);
        FileUtils.deleteFile(videoDownloadDir);

        String convDir = context.getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "animvideocache";
        final File videoConvertDir = new File(convDir);
        FileUtils.deleteFile(videoConvertDir);

        ConanStore store = new ConanStore(context.getApplicationContext());
        store.openReadable();

        // The store is opened, each listed expiry item is passed to updateExpire, and the store is
        // closed. A null list skips the updates.
        List<ExpireItem> allItems = store.getExpireList();
        if (allItems != null) {
            // 有効期限情報の更新
            for (final ExpireItem expire : allItems) {
                store.updateExpire(expire);
            }
        }

        store.close();

        Toast.makeText(context, R.string.done_dl_cache_clear, Toast.LENGTH_SHORT).show();
    }

    private void startDeleteAccount() {
        Intent intent = new Intent(getActivity(), DeleteAccountActivity.class);
        // A result of 115 for this request restarts the app.
        pendingRequestCode = REQ_CODE_DELETEACCOUNT;
        resultLauncher.launch(intent);
    }

    protected void showUpdateDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogFragment dialog = new UpdateDialogFragment();
                // Non-cancelable, so the user must press a button. onDialogButton then finishes
                // the activity because of the "update" tag.
                dialog.setCancelable(false);
                dialog.show(getParentFragmentManager(), "update");
            }
        });
    }

    private boolean showUpdateDialog(Loader result) {
        // アップデートが必要な場合
        if (((ApiResultLoader) result).isUpdateRequired()) {
            showUpdateDialog();
            return true;
        }

        return false;
    }

    private void openSubscriptionInfo() {
        MainActivity activity = (MainActivity) getActivity();
        AppSettings pref = new AppSettings(activity);
        // Only members reach the subscription screen, as subscribed or not subscribed. The launch
        // uses MainActivity's launcher and request-code field, so the result goes to the activity.
        // Non-members get a fixed toast.
        if (pref.isMember()) {
            if (pref.isSubscription()) {
                activity.pendingRequestCode = REQ_CODE_SUBSCRIPTION_OW;
                activity.activityLauncher.launch(SubscriptionInfoActivity.createSubscribedIntent(activity));
            } else {
                activity.pendingRequestCode = REQ_CODE_SUBSCRIPTION;
                activity.activityLauncher.launch(SubscriptionInfoActivity.createIntent(activity));
            }
        } else {
            Toast.makeText(activity, "非会員です", Toast.LENGTH_SHORT).show();
        }
    }
}
