/*
 * Runs the app's launch screen: it shows a randomly chosen splash image, makes the user accept the
 * terms in a web dialog, then sets up Adjust tracking, Firebase messaging and notification
 * permission before starting a chain of background loaders. Loaders run one after another:
 * response code (first launch only), data, version check, then membership status, each started
 * from the previous one's result in handleLoaderResult. A push-token loader can run beside the
 * chain and never advances it. The loadingActive flag and the "LoadingDialog" progress dialog are
 * shared by every step, and the chain ends in goToMain, which is held back until at least two
 * seconds have passed since loading began.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.scheme.AlarmSettingDeleter;
import app.scheme.NotificationPermissionHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.List;
import java.util.Random;

import jp.co.sylalio.conanportal.android.MPOApplication;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;
import app.billing.BaseActivity;
import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.storage.FirstLaunchPrefs;
import app.db.ConanStore;
import app.stamp.AnimCacheManager;
import app.api.portal.MembershipStatusApi;
import app.api.portal.PushDeviceTokenApi;
import app.api.portal.ResponseCodeApi;
import app.api.portal.VersionCheckApi;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.type.DialogButtonType;
import app.notification.NotificationHelper;
import schedule.AlarmScheduler;
import app.api.ApiResultLoader;
import androidx.loader.content.Loader;
import app.util.FileUtils;
import data.DataLoader;
import error.ErrorDialog;
import app.util.CrashLogger;
import app.util.NetworkUtils;
import util.ResourceUtil;

/**
 * Receives every loader result through onLoadFinished and is told by ProgressDialogFragment when a
 * progress dialog is dismissed.
 */
public class SplashActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, ProgressDialogFragment.DismissListener {

    // 状態管理フラグ
    private boolean loadingActive = false;  // 読み込み処理中
    /**
     * Progress dialog shown under the tag "LoadingDialog" while the loader chain runs; onCreate
     * finds it again after recreation, and it is set to null once the membership step ends.
     */
    private ProgressDialogFragment loadingDialog4 = null;
    /**
     * Starts true so the first onResume runs the terms check; onResume clears it after that check
     * has run.
     */
    private boolean termAgreePending = true;    // 利用規約同意チェック状態

    /**
     * Loader ids, each mapped to one loader class in onCreateLoader and looked up again by id in
     * onCreate and onDismissed.
     */
    private static final int LOADER_API = 1;
    private static final int LOADER_VERSION = 2;
    private static final int LOADER_DATA = 4;
    private static final int LOADER_MEMBERSHIP = 5;
    private static final int LOADER_API_PUSHT = 6;
    private static final String CHECK_TERM_AGREE = "check_term_agree";
    private static final String LOADING_ACTIVE = "loading_active";

    /**
     * Bound to the main looper, so posted loader results and the delayed move to the main screen
     * run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when startLoading shows the progress dialog; waitAndProceed measures the minimum splash
     * time from it.
     */
    private long startTimeMillis;

    /**
     * Created only in checkNotificationPermission, so onRequestPermissionsResult and the
     * permission-warning button rely on that method having run first.
     */
    private NotificationPermissionHelper permissionHelper;

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // The terms-pending and loading flags are saved in both overloads so they survive
        // recreation whichever one the platform calls.
        outState.putBoolean(CHECK_TERM_AGREE, termAgreePending);
        outState.putBoolean(LOADING_ACTIVE, loadingActive);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(CHECK_TERM_AGREE, termAgreePending);
        outState.putBoolean(LOADING_ACTIVE, loadingActive);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts Adjust in the production environment with verbose logging, calls the application's
     * startTracking, then records one event built from the adjust_toke string. Runs once the terms
     * are accepted, before Firebase messaging is set up.
     */
    private void initAdjust() {
        String appToken = getString(R.string.adjust_token);
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(getApplicationContext(), appToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);

        MPOApplication application = (MPOApplication) getApplication();
        application.startTracking();

        AdjustEvent event = new AdjustEvent(getString(R.string.adjust_toke));
        Adjust.trackEvent(event);
    }

    /**
     * Returns true only when Google Play services report SUCCESS. For an error the user can
     * resolve, Google's own error dialog is shown; any other error is just logged. Both failure
     * cases return false, and the caller then skips Firebase setup.
     */
    private boolean checkPlayServices() {
        com.google.android.gms.common.GoogleApiAvailability availability =
                com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Logger2.log("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * If the terms are already accepted, tracking and messaging start at once. Otherwise a dialog
     * that cannot be cancelled shows the terms page, and the same two steps run only when the
     * agree button is pressed. Cancel closes the activity.
     */
    private void checkTermsAndProceed() {
        AppSettings settings = new AppSettings(getApplicationContext());
        if (settings.isTerm()) {
            initAdjust();
            initFirebaseMessaging();
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_order);
            dialog.setTitle(getString(R.string.dialog_terms_title));
            dialog.setCancelable(false);

            // The terms page loads into this WebView, and its client decides what happens to links
            // and load errors.
            final WebView webView = (WebView) dialog.findViewById(R.id.web_terms);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(Uri.parse(url));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl());
                }

                // Returns true for every URL, so the WebView itself never follows a link. http and
                // https links are handed to an outside viewer through ACTION_VIEW. Any other
                // scheme is simply not loaded.
                private boolean handleUrl(Uri uri) {
                    // http/https のみ自前で開く
                    if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                        return true;
                    }
                    // それ以外は読み込まない
                    return true;
                }

                // Older callback: negative error codes are WebViewClient connection-level errors,
                // and they raise the network error dialog.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (errorCode < 0) { // ネットワーク接続エラー
                        showErrorDialog(getString(R.string.errordialog_msg_network_error));
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    // The check is limited to the main frame, so a failed sub-resource on the page
                    // does not raise the network error dialog.
                    if (request.isForMainFrame() && error.getErrorCode() < 0) { // ネットワーク接続エラー
                        showErrorDialog(getString(R.string.errordialog_msg_network_error));
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });

            View button = dialog.findViewById(R.id.btn_agree);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Agreement is saved only while a network is available. Offline, the dialog
                    // stays open and an error is shown, because the steps that follow need the
                    // network.
                    if (NetworkUtils.isConnected(getApplicationContext())) {
                        AppSettings settings = new AppSettings(getApplicationContext());
                        settings.setTerm(true);
                        dialog.dismiss();
                        initAdjust();
                        initFirebaseMessaging();
                    } else {
                        showErrorDialog(getString(R.string.errordialog_msg_network_error));
                    }
                }
            });

            button = dialog.findViewById(R.id.btn_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            String termsHtml;
            // The terms page URL is built by AppUtils from the origin_app string.
            termsHtml = AppUtils.buildUri(this, getString(R.string.origin_app));
            webView.loadUrl(termsHtml);

            dialog.show();
        }
    }

    /**
     * Builds an intent that restarts the app from this screen in a fresh task, with every existing
     * activity cleared. goToMain later forwards tab_index to MainActivity.
     */
    public static Intent createTabIntent(Context context, int index) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("tab_index", index);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * アニメデータのキャッシュ削除
     */
    private void clearAnimationCache() {

        // ファイルダウンロード先削除
        String path = getApplicationContext().getCacheDir().getAbsolutePath()
                + File.separator + "animvideodl";
        // Deletes the animation download and cache folders under the app cache dir, then passes
        // each expire item from ConanStore back to updateExpire. Runs only on a launch that is not
        // the first one.
        File fileDownload = new File(path);
        FileUtils.deleteFile(fileDownload);

        path = getApplicationContext().getCacheDir().getAbsolutePath()
                + File.separator + "animvideocache";
        File fileCache = new File(path);
        FileUtils.deleteFile(fileCache);

        ConanStore conanStore = new ConanStore(getApplicationContext());
        conanStore.openReadable();
        // A null list is skipped, and the store is still closed afterwards.
        List<ExpireItem> cname = conanStore.getExpireList();
        if (cname != null) {
            for (ExpireItem exItem : cname) {
                // データベースを更新する
                conanStore.updateExpire(exItem);
            }
        }
        conanStore.close();
        Logger2.log("アニメデータ 削除");
    }

    /**
     * Finishes the launch. On the very first launch it marks first launch done and schedules every
     * alarm. It then opens the main screen, no sooner than 2000 ms after startTimeMillis.
     */
    private void waitAndProceed() {
        if (isFinishing()) {
            return;
        }
        FirstLaunchPrefs firstLaunchPrefs = new AppSettings(getApplicationContext());
        if (firstLaunchPrefs.isFirstLaunch()) {
            firstLaunchPrefs.markFirstLaunchDone();
            // 通知を登録
            AlarmScheduler.scheduleAll(getApplicationContext());

        }

        // Example: loading took 1500 ms, so the code waits 500 ms more. If it took 2300 ms,
        // goToMain runs at once.
        long elapsed = System.currentTimeMillis() - startTimeMillis;
        Logger2.log("Splash:loading duration=" + elapsed + "ms");
        if (elapsed >= 2000L) {
            goToMain();
        } else {
            long remain = 2000L - elapsed;
            Logger2.log("Splash:waiting...=" + remain + "ms");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    // The delayed move to the main screen is dropped when the activity is
                    // finishing or loading has started again.
                    if (loadingActive) {
                        return;
                    }
                    goToMain();
                }
            }, remain);
        }
    }

    /**
     * Picks the next step of the loader chain from the loader's class. It runs through
     * handler.post after onTaskLoaderResult has passed its checks and destroyed the loader.
     */
    private void handleLoaderResult(Loader loader, Boolean result) {

        if (isFinishing()) {
            return;
        }

        // The response-code check runs only on first launch. On success it moves on to the data
        // loader.
        if (loader instanceof ResponseCodeApi) {
            if (result) {
                startLoaderFour();
            } else {
                ApiResultLoader loaderTmp = (ResponseCodeApi) loader;
                // Status 100 shows a close-only dialog tagged with the class name, and
                // onDialogButton then finishes the activity. Any other failure gets the generic
                // error dialog. An empty server message falls back to error_sve0090.
                if (loaderTmp.getStatusCode() == 100) {
                    String message = loaderTmp.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.error_sve0090);
                    }
                    MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                    builder.setTitle(R.string.error_title_047)
                            .setMessage(message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setType(DialogButtonType.TYPE_CLOSE)
                            .setCancelable(false);
                    builder.build()
                            .show(getSupportFragmentManager(), ResponseCodeApi.class.getSimpleName());
                } else {
                    showErrorDialog(getString(R.string.errordialog_msg_error001));
                }
            }
        } else if (loader instanceof DataLoader) {
            // The data loader moves on to the version check whatever its result.
            startLoaderTwo();
        } else if (loader instanceof VersionCheckApi) {
            if (result) {
                VersionCheckApi loaderTmp = (VersionCheckApi) loader;
                // An available update stops the chain at the update dialog. Otherwise the server
                // date is applied through AlarmSettingDeleter, and the membership check starts.
                if (loaderTmp.isUpdateAvailable()) {
                    showUpdateDialog();
                } else {
                    String nowDate = loaderTmp.getAppDate();
                    Logger2.log("nowDate is " + nowDate);

                    AlarmSettingDeleter deleter =
                            new AlarmSettingDeleter(SplashActivity.this);
                    deleter.applyServerDate(nowDate);

                    startLoaderFive();
                }
            } else {
                // On failure with status 100, a yes/no dialog is tagged with the class name, and
                // its positive button opens ShelfActivity in maintenance mode. Any other failure
                // shows the server message, or error001 if that is empty.
                ApiResultLoader loaderTmp = (VersionCheckApi) loader;
                String message = loaderTmp.getMessage();
                if (loaderTmp.getStatusCode() == 100) {
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.error_sve0090);
                    }
                    MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                    builder.setTitle(R.string.error_title_047)
                            .setMessage(message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setType(DialogButtonType.TYPE_YESNO)
                            .setCancelable(false);
                    builder.build()
                            .show(getSupportFragmentManager(), VersionCheckApi.class.getSimpleName());
                } else {
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.errordialog_msg_error001);
                    }
                    showErrorDialog(message);
                }
            }
        } else if (loader instanceof MembershipStatusApi) {
            // The membership step is the last loader of the chain. The progress dialog closes and
            // loadingActive is cleared before the app moves on, so waitAndProceed's delayed
            // runnable is no longer blocked.
            if (loadingDialog4 != null) {
                loadingDialog4.dismissAllowingStateLoss();
            }
            loadingDialog4 = null;
            loadingActive = false;

            if (result) {
                waitAndProceed();
            } else {
                AppSettings settings = new AppSettings(this);
                // A failed membership check stops the app only when the stored member flag is set.
                // It shows a dialog tagged "error", whose positive button clears the flag and
                // continues. Non-members continue as if it had succeeded.
                if (settings.isMember()) {
                    ErrorDialog.newInstance(R.string.errordialog_msg_error009)
                            .show(getSupportFragmentManager(), "error");
                } else {
                    waitAndProceed();
                }
            }
        } else if (!(loader instanceof PushDeviceTokenApi)) {
            // Any other loader, except the push-token loader, moves straight on to the main
            // screen.
            waitAndProceed();
        }
    }

    private void handlePushToken(Task<String> task) {
        try {
            // Task.getResult throws when the token request failed. That exception is recorded
            // through CrashLogger instead of reaching the caller.
            String token = task.getResult();
            Logger2.log("push token received");
            if (token != null) {
                registerPushToken(token);
            }
        } catch (Exception e) {
            CrashLogger.INSTANCE.recordException(e);
        }
    }

    /**
     * プッシュ通知トークン登録処理
     *
     * @param token プッシュ通知トークン
     */
    private void registerPushToken(String token) {
        // The token is sent to the server only when it differs from the stored instance id. The
        // loader gets the token through its args bundle.
        AppSettings settings = new AppSettings(getApplicationContext());
        // 既にCONANAPI に登録済み
        if (token.equals(settings.getInstanceId())) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("token", token);
        LoaderManager.getInstance(this).initLoader(LOADER_API_PUSHT, args, this);
    }

    private void initFirebaseMessaging() {
        // Without Play services, neither the permission check nor the token request runs, and so
        // the loading chain does not start from here either.
        if (checkPlayServices()) {

            // The permission check starts the loading chain, directly or after the permission
            // prompt. The token request below runs alongside it.
            checkNotificationPermission();

            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // プッシュ通知トークンを取得する。
            SplashActivity _this = this;
            messaging.getToken()
                    .addOnCompleteListener(this, task -> _this.handlePushToken(task));
        }

    }

    /**
     * Turns on analytics collection and messaging auto-init, creates the notification channels,
     * then starts the first loader. That is the response-code loader on first launch, or the data
     * loader plus cache clearing on later launches.
     */
    private void startLoading() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        analytics.setAnalyticsCollectionEnabled(true);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);

        NotificationHelper.createDefaultChannel(getApplicationContext());
        NotificationHelper.createChannel(getApplicationContext(),
                getString(R.string.channelS0010_notification_id),
                getString(R.string.channelS0010_notification_name));
        AppSettings settings = new AppSettings(getApplicationContext());
        if (settings.isFirstLaunch()) {
            startLoaderOne();
        } else {
            // On launches after the first, the tutorial flag is set and the response-code step is
            // skipped.
            settings.setAppTutorial(true);
            startLoaderFour();
            clearAnimationCache();
        }
        settings.setDiskCacheCleared(false);
        settings.setShowPopupInfo(true);

        // Set after the first loader has been started. onTaskLoaderResult ignores results while
        // this is false.
        loadingActive = true;
        loadingDialog4 = new ProgressDialogFragment();
        loadingDialog4.show(getSupportFragmentManager(), "LoadingDialog");
        // Loading time is measured from here, after the progress dialog has been shown.
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Opens MainActivity and finishes this one, so Back does not return to the splash screen.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // 起動時に指定されたタブを引き継ぐ
        int index = getIntent().getIntExtra("tab_index", -1);
        // -1 is the default when no tab_index was passed in, and in that case no tab is forwarded.
        if (index > -1) {
            intent.putExtra("tab_index", index);
        }
        startActivity(intent);
        finish();
    }

    /**
     * initLoader reuses a loader that already exists under the same id instead of creating a new
     * one.
     */
    void startLoaderOne() {
        LoaderManager.getInstance(this).initLoader(LOADER_API, null, this);
    }

    void startLoaderTwo() {
        LoaderManager.getInstance(this).initLoader(LOADER_VERSION, null, this);
    }

    /**
     * When a progress dialog is dismissed, any version-check loader still registered is asked to
     * cancel its load.
     */
    @Override
    public void onDismissed(DialogFragment df) {
        Loader loader =
                LoaderManager.getInstance(this).getLoader(LOADER_VERSION);
        if (loader != null) {
            loader.cancelLoad();
        }
    }

    /**
     * On first launch without the permission, only a warning is shown. Its button asks for the
     * permission, and startLoading then runs from onRequestPermissionsResult. In every other case
     * loading starts at once. The return value is always true.
     */
    @Override
    public boolean checkNotificationPermission() {
        permissionHelper = new NotificationPermissionHelper(this);
        if (!permissionHelper.isPermissionGranted()) {
            boolean isFirstStart = new AppSettings(getApplicationContext())
                    .isFirstLaunch();
            if (isFirstStart) {
                permissionHelper.showPermissionWarning();
            } else {
                startLoading();
            }
        } else {
            startLoading();
        }
        return true;
    }

    /**
     * Cancelling any dialog that reports here closes the splash screen.
     */
    @Override
    public void onDialogCancel(DialogInterface di) {
        finish();
    }

    @Override
    public String getScreenName() {
        return "Splash";
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // do nothing.
    }

    /**
     * Every loader here delivers a Boolean success flag, which is cast and passed on.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onTaskLoaderResult(loader, (Boolean) data);
    }

    /**
     * Writes the member flag in AppSettings. The "error" dialog's positive button calls it with
     * false.
     */
    void setTermAgreed(boolean f) {
        AppSettings settings = new AppSettings(this);
        settings.setMember(f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The splash background is picked at random for each new activity instance, recreation
        // included.
        ImageView splash = findViewById(R.id.splash_bg);
        int resId = pickSplashImageResId();
        splash.setImageResource(resId);

        // Crash logger
        CrashLogger cfg = CrashLogger.INSTANCE;
        // The crash logger is set up before any loader or messaging step can record an exception.
        cfg.init(this);
        cfg.setTag("product");
        cfg.apply();

        // 利用規約をまだ読み込んでいない場合のみ
        if (savedInstanceState != null) {
            // After recreation the saved flag is restored, so the terms check in onResume does not
            // run twice once the terms are agreed. Without a saved value it defaults to true.
            termAgreePending = savedInstanceState.getBoolean(CHECK_TERM_AGREE, true)
                    || !new AppSettings(getApplicationContext()).isTerm();
            // A start still loading takes back its progress dialog and its running loaders, so
            // their results reach this instance.
            loadingActive = savedInstanceState.getBoolean(LOADING_ACTIVE);
            if (loadingActive) {
                loadingDialog4 = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                // Only loaders that still exist are passed to initLoader again. This binds them to
                // this instance without creating new ones.
                for (int id : new int[] {LOADER_API, LOADER_VERSION, LOADER_DATA, LOADER_MEMBERSHIP, LOADER_API_PUSHT}) {
                    if (LoaderManager.getInstance(this).getLoader(id) != null) {
                        LoaderManager.getInstance(this).initLoader(id, null, this);
                    }
                }
            }
        }

        // Clears AnimCacheManager on every onCreate, recreation included.
        AnimCacheManager.clearCache();
    }

    /**
     * 通知許可有無確認時の結果確認
     *
     * @param requestCode  リクエストコード
     * @param permissions  使用するパーミッション
     * @param grantResults 許可結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults) {
        // Request code 601 sets the resetting flag on permissionHelper, and other codes go to the
        // superclass. Whatever the code or result, startLoading runs next, so a denied permission
        // does not block launch.
        switch (requestCode) {
            case 601: {
                permissionHelper.saveResettingFlag(true);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // スプラッシュ画面の処理に移動
        startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The terms check runs at most once per pending state, even though onResume fires again
        // each time the activity comes back to the foreground.
        if (termAgreePending) {
            checkTermsAndProceed();
            termAgreePending = false;
        }
    }

    int pickSplashImageResId() {
        Random random = new Random(System.currentTimeMillis());
        Resources res = getResources();
        String[] bundleNames = res.getStringArray(R.array.custom_splash_names);

        // Slots 0 to 19 are the built-in numbered images and the rest index custom_splash_names.
        // For example, with 3 names total = 23, and pick 21 selects bundleNames[1]. Pick 0 always
        // uses sylalio_conan, and picks 1 to 19 look up numbered images 2 to 20.
        int total = 20 + bundleNames.length;
        int pick = random.nextInt(total);

        int resId;
        // Picks 0 to 19 use the numbered images through a "%s%d" name format, and higher picks use
        // the custom names. A lookup that yields 0 falls back to sylalio_conan below.
        if (pick < 20) {
            resId = ResourceUtil.getFormattedResourceId(this, "%s%d", "splash", pick + 1);
            if (pick == 0) {
                resId = R.drawable.sylalio_conan;
            }
        } else {
            String name = bundleNames[pick - 20];
            resId = ResourceUtil.getDrawableId(this, name);
        }

        if (resId != 0) {
            return resId;
        }

        return R.drawable.sylalio_conan;
    }

    /**
     * Only the push-token loader reads args, so args may be null for every other id. An unknown id
     * yields null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == LOADER_API) {
            return new ResponseCodeApi(this);
        } else if (id == LOADER_VERSION) {
            return new VersionCheckApi(this);
        } else if (id == LOADER_DATA) {
            return new DataLoader(this);
        } else if (id == LOADER_MEMBERSHIP) {
            return new MembershipStatusApi(this);
        } else if (id == LOADER_API_PUSHT) {
            String token = args.getString("token");
            return new PushDeviceTokenApi(this, token);
        }
        return null;
    }

    public void onTaskLoaderResult(Loader loader, Boolean result) {
        // Results that arrive while loading is inactive, or while the activity is finishing, are
        // dropped. A push-token result that arrives after the membership step is dropped in the
        // same way.
        if (!loadingActive) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // 要求スタイルによっては終了処理
        if (showUpdateIfRequired(loader)) {
            // When showUpdateIfRequired reports true, the progress dialog closes and the chain
            // stops here. This check runs before the success flag is looked at.
            if (loadingDialog4 != null) {
                loadingDialog4.dismissAllowingStateLoss();
            }
            return;
        }

        // On failure the progress dialog is closed, except for a push-token failure, which must
        // not interrupt the main chain.
        if (result) {
            Logger2.log("TaskLoader Succeed.");
        } else {
            Logger2.log("TaskLoader Failed.");
            if (loadingDialog4 != null && !(loader instanceof PushDeviceTokenApi)) {
                loadingDialog4.dismissAllowingStateLoss();
            }
        }
        if (loader instanceof ApiResultLoader) {
            ApiResultLoader loaderTmp = (ApiResultLoader) loader;
            // Status 99 on any API loader shows the "already_account_delete" dialog and stops the
            // chain. The loader is not destroyed, and the result handler is not posted.
            if (loaderTmp.getStatusCode() == 99) {
                // 既に退会済アカウントの為、メッセージダイアログを表示
                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                builder.setTitle(R.string.error_title_047)
                        .setMessage(getString(R.string.error_sveacc99))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setType(DialogButtonType.TYPE_CLOSE)
                        .setCancelable(false);
                builder.build()
                        .show(getSupportFragmentManager(), "already_account_delete");
                return;
            }
        }
        // Handling is posted, so the next loader or dialog starts after this callback returns. The
        // current loader is destroyed first, so a later initLoader with the same id creates a
        // fresh one.
        handler.post(() -> handleLoaderResult(loader, result));
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    /**
     * Starts the data loader. It follows a successful response-code check, or it begins later
     * launches directly.
     */
    void startLoaderFour() {
        LoaderManager.getInstance(this).initLoader(LOADER_DATA, null, this);
    }

    /**
     * Decides what a dialog button does from which tagged dialog is still in the fragment manager,
     * checked in a fixed order. A negative button on the "error" or version dialog falls through
     * to the later checks. If nothing matches, the superclass handles it, or the activity
     * finishes.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        if (getSupportFragmentManager().findFragmentByTag("error") != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                setTermAgreed(false);
                waitAndProceed();
                return true;
            }
        }
        // Any button on the response-code error dialog closes the app.
        if (getSupportFragmentManager().findFragmentByTag(ResponseCodeApi.class.getSimpleName()) != null) {
            finish();
            return true;
        }
        // バージンコード確認ほのエラーダイアログ「OK」ボタン
        if (getSupportFragmentManager().findFragmentByTag(VersionCheckApi.class.getSimpleName()) != null) {
            // The positive button opens ShelfActivity in maintenance mode, closes the progress
            // dialog and finishes the splash screen.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(this, ShelfActivity.class);
                intent.putExtra(ShelfActivity.maintenanceKey, true);
                startActivity(intent);
                if (loadingDialog4 != null) {
                    loadingDialog4.dismissAllowingStateLoss();
                }
                finish();

                return true;
            }
        }
        // The deleted-account dialog restarts the app from any button.
        if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
            restartApp();
            return true;
        }
        // The first notification-permission warning's button triggers the actual system permission
        // request.
        if (getSupportFragmentManager().findFragmentByTag("call_notification_permission_warning_1") != null) {
            Logger2.log("Notification first warning.");
            permissionHelper.requestPermission();
            return true;
        }
        if (super.onDialogButton(dialog, which)) {
            return true;
        }
        finish();
        return true;
    }

    /**
     * Starts the membership-status check, the last loader of the chain. It runs after the version
     * check finds no update.
     */
    void startLoaderFive() {
        LoaderManager.getInstance(this).initLoader(LOADER_MEMBERSHIP, null, this);
    }
}
