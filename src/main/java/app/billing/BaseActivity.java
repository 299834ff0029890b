/*
 * Base activity with shared screen behavior: storage and notification permission checks that show
 * warning dialogs, handling of dialog button presses, analytics screen tracking, the
 * update-required dialog, fragment swaps in the fragment container, and a loading dialog. Storage
 * permission handling runs in three steps. checkStoragePermission builds storageHelper and shows a
 * warning. onDialogButton picks an action by which tagged fragment is present.
 * onRequestPermissionsResult then posts an agreed or denied dispatch. The storage branches of
 * onDialogButton and the denied dispatch use storageHelper, so checkStoragePermission must have
 * run first.
 */
package app.billing;

import app.callback.NotificationCallback;
import app.callback.ResultCallback;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.UpdateDialogFragment;
import app.dialog.type.DialogCallback;
import app.analytics2.AnalyticsHelper;
import browser.BrowserLauncher;
import app.api.ApiResultLoader;
import androidx.loader.content.Loader;
import app.log.ContextUtil;
import app.log.Logger2;
import app.scheme.AppDataCleaner;
import app.scheme.NotificationPermissionHelper;
import app.storage.StoragePermissionHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.SplashActivity;

public abstract class BaseActivity extends AppCompatActivity implements DialogCallback {

    /**
     * Set through the setters, invoked when permission is agreed, and reset to null when
     * permission is denied.
     */
    NotificationCallback notificationCallback = null;
    ResultCallback sdCardCallback = null;
    /**
     * Created lazily on the first checkNotificationPermission call and reused after that.
     */
    private NotificationPermissionHelper notificationHelper;
    /**
     * Replaced on every checkStoragePermission call, so later dialog and permission-result
     * handling use the most recent scenario.
     */
    private StoragePermissionHelper storageHelper;

    /**
     * Clears app data, then starts SplashActivity and finishes this activity, so the splash screen
     * starts from a cleared state.
     */
    public void restartApp() {
        AppDataCleaner.clearAppData(this);
        ContextUtil.getContextData(this);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    /**
     * check SD permission.
     *
     * @param inManga true - PublicPicture scenario, false - CacheDownload scenario.
     * @return true - the SD card permission enabled, otherwise - false.
     */
    public boolean checkStorageForMode(boolean inManga) {
        if (inManga) {
            return checkStoragePermission(StoragePermissionHelper.PermissionScenario.PublicPicture);
        }

        return checkStoragePermission(StoragePermissionHelper.PermissionScenario.CacheDownload);
    }

    private void dispatchSdAgreed() {
        this.handleSdPermissionAgreed();
    }

    /**
     * Finds the permission's position in the requested array and reads the grant result at the
     * same position. For example, permissions [READ, WRITE] with results [GRANTED, DENIED] gives
     * false for WRITE. A permission that is absent (index -1), or an index past the end of
     * grantResults, also gives false.
     */
    private static boolean isGranted(String[] permissions, int[] grantResults, String permission) {
        int index = Arrays.asList(permissions).indexOf(permission);
        return index >= 0 && index < grantResults.length
                && grantResults[index] == PackageManager.PERMISSION_GRANTED;
    }

    private void dispatchSdDenied() {
        this.storageHelper.showWarningDialog2();
    }

    private void dispatchNotificationAgreed() {
        this.handleNotificationAgreed();
    }

    private void dispatchNotificationDenied() {
        this.notificationHelper.showCloseWarning();
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the rationale
     * warning or the alert warning and returns false. The caller then learns the outcome later
     * through notificationCallback.
     */
    public boolean checkNotificationPermission() {
        if (notificationHelper == null) {
            notificationHelper = new NotificationPermissionHelper(this);
        }

        if (!notificationHelper.isPermissionGranted()) {
            if (notificationHelper.shouldShowRationale()) {
                notificationHelper.showPermissionWarning();
            } else {
                notificationHelper.showAlertWarning();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true without asking when external storage is not mounted. When storage is mounted
     * but the scenario's required permissions are missing, hasStoragePermission decides which of
     * the two warnings appears, and the method returns false.
     */
    public boolean checkStoragePermission(StoragePermissionHelper.PermissionScenario scenario) {
        storageHelper = new StoragePermissionHelper(this, scenario);
        if (storageHelper.isExternalStorageMounted() && !storageHelper.hasRequiredPermissions()) {
            // 許可を求めるダイアログ表示
            if (storageHelper.hasStoragePermission()) {
                storageHelper.showWarningDialog1();
            } else {
                storageHelper.showWarningDialog3();
            }

            return false;
        }

        return true;
    }

    public boolean isUpdateDialogShown() {
        return getSupportFragmentManager().findFragmentByTag("update") != null;
    }

    /**
     * Tags are checked in a fixed order and the first present one wins, so the update dialog takes
     * priority over the permission warnings. Returning false means no known dialog matched.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        if (isUpdateDialogShown()) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Any button on the update dialog finishes the activity with result 108. Only the
                // positive button also opens the store page for this package.
                BrowserLauncher.openStore(this, getPackageName());
            }
            setResult(108);
            finish();
            return true;
        }

        if (getSupportFragmentManager().findFragmentByTag("permission_warning_1") != null) {
            // Any button on this warning leads to the system permission request, whose result
            // arrives in onRequestPermissionsResult with the helper's request code.
            storageHelper.requestStoragePermission();
            return true;
        }

        if (getSupportFragmentManager().findFragmentByTag("permission_warning_2") != null) {
            Logger2.log("Permission denied.");
            return true;
        }

        if (getSupportFragmentManager().findFragmentByTag("permission_warning_3") != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                storageHelper.openAppSettings();
            }
            return true;
        }

        if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
            restartApp();
            return true;
        }
        return false;
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
    }

    /**
     * 画面の名前をAnalyticsに通知する
     * <p>
     * 名前がnullなら送信しない
     */
    @Override
    protected void onStart() {
        // Tracking happens before super.onStart. A subclass that returns null from getScreenName
        // is not tracked.
        String name = getScreenName();
        if (name != null) {
            AnalyticsHelper.trackScreen(name);
        }
        super.onStart();
    }

    /**
     * 画面の名前を返す。nullを返したらAnalyticsに送信しない
     */
    public abstract String getScreenName();


    /**
     * ApiResultLoaderの結果を調べて、更新が必要だったらダイアログを表示する
     *
     * @param result 調べるLoader
     * @return true - 更新が必要, false - その他
     */
    public boolean showUpdateIfRequired(Loader result) {
        // A null loader also fails the instanceof test and returns false.
        if (!(result instanceof ApiResultLoader)) {
            return false;
        }

        ApiResultLoader apiResult = (ApiResultLoader) result;
        if (!apiResult.isUpdateRequired()) {
            return false;
        }

        // The dialog is posted to the main looper, so it appears on the main thread after this
        // call returns true. This lets the method be called from loader callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            //noinspection Convert2Lambda
            @Override
            public void run() {
                showUpdateDialog();
            }
        });
        return true;
    }

    /**
     * The activity counts as alive only when it is neither finishing nor destroyed.
     */
    protected boolean isActivityAlive() {
        if (isFinishing()) {
            return false;
        }

        return !isDestroyed();
    }

    protected void handleNotificationAgreed() {
        Logger2.log(getClass().getSimpleName() + ":onNotificationRequestPermissionAgreed");
        if (notificationCallback != null) {
            notificationCallback.onNotificationPermissionAgreed();
        }
    }

    protected void handleSdPermissionAgreed() {
        Logger2.log(getClass().getSimpleName() + ":onSDRequestPermissionAgreed");
        if (sdCardCallback != null) {
            sdCardCallback.onSdPermissionAgreed();
        }
    }

    public void setNotificationCallback(NotificationCallback callback) {
        notificationCallback = callback;
    }

    public void setSdCardCallback(ResultCallback callback) {
        sdCardCallback = callback;
    }

    public void showErrorDialog(String message) {
        MessageDialogFragment.newMessageString(message).show(getSupportFragmentManager(), "error");
    }

    public void showMessageDialog(String message, String tag) {
        MessageDialogFragment.newMessageString(message).show(getSupportFragmentManager(), tag);
    }

    protected void addFragmentWithBackStack(Fragment fragment, String tag, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment, tag);
        if (animate) {
            transaction.setTransition(4097);
        }
        // Pushing the transaction onto the back stack lets the Back button undo the add.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    protected void replaceFragmentWithBackStack(Fragment fragment, String tag, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (animate) {
            transaction.setTransition(4097);
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * No back stack entry is made, so Back does not bring back the replaced fragment.
     */
    protected void replaceFragment(Fragment fragment, String tag, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (animate) {
            transaction.setTransition(4097);
        }
        transaction.commit();
    }

    /**
     * Non-null while a loading dialog added by setLoadingVisible is showing.
     */
    private ProgressDialogFragment loadingDialog = null;

    /**
     * Calls made while the activity is finishing or destroyed are ignored. Repeated show calls add
     * only one dialog. State-loss-tolerant commit and dismiss avoid exceptions after the
     * activity's state has been saved.
     */
    public void setLoadingVisible(boolean visible) {
        if (!isActivityAlive()) {
            return;
        }
        if (visible) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialogFragment();
                getSupportFragmentManager().beginTransaction().add(loadingDialog, "LoadingDialog").commitAllowingStateLoss();
            }
        } else if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    public void showUpdateDialog() {
        DialogFragment dialog = new UpdateDialogFragment();
        // The dialog cannot be cancelled, so the user must press a button, and onDialogButton
        // handles that press through the "update" tag.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "update");
    }

    /**
     * CALLBACK: アプリ使用許可の確認ダイアログの結果を受け取った時の処理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request codes 200 (storage) and 601 (notifications) are handled; other codes only
        // reach super. Each outcome is posted to the main looper with a 5 ms delay.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 200: {
                // A storage permission absent from the result counts as denied. Either one denied
                // counts as denied.
                if (isGranted(permissions, grantResults, "android.permission.READ_EXTERNAL_STORAGE")
                        && isGranted(permissions, grantResults, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> dispatchSdAgreed(), 5);
                } else {
                    // The callback is cleared before the warning, so a later agreement cannot
                    // reach a callback registered for the denied request.
                    setSdCardCallback(null);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> dispatchSdDenied(), 5);
                }
                break;
            }

            case 601: {
                // Both SDK branches apply the same test; POST_NOTIFICATIONS absent from the result
                // counts as denied.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && isGranted(permissions, grantResults, "android.permission.POST_NOTIFICATIONS"))
                        || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && isGranted(permissions, grantResults, "android.permission.POST_NOTIFICATIONS"))) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> dispatchNotificationAgreed(), 5);
                } else {
                    setNotificationCallback(null);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> dispatchNotificationDenied(), 5);
                }
                break;
            }
        }
    }
}
