/*
 * Shows the screen that appears when the voice alarm fires, plays the saved voice file and handles
 * what the user does next. onCreate reads the stored alarm with id 1, starts a version-check
 * loader and, on first creation, builds the player and the notification fragment. Stopping the
 * alarm pauses playback and then either asks about snooze or hands the latest app date to
 * AlarmSettingDeleter. The member button starts a membership loader whose result opens the
 * settings screen or shows an error dialog. The `loading` flag decides which loader results are
 * accepted, and `latestVersion` carries the version-check result to the dismiss path.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.TabActivity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;

import app.alarm.AlarmHelper;
import app.alarm2.AlarmVoiceManager;
import app.alarm3.VoiceAlarmNotificationFragment;
import app.api.portal.MembershipStatusApi;
import app.api.portal.VersionCheckApi;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.api.ApiResultLoader;
import app.log.Logger2;
import app.pref.AppUtils;
import app.scheme.AlarmSettingDeleter;
import app.util.CrashLogger;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.alarm.voice.VoiceAlarmReceiver;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

public class VoiceAlarmNotificationForUnder29Activity extends TabActivity
        implements VoiceAlarmNotificationFragment.NotificationListener, DialogCallback, AlarmVoiceManager.VoiceListener,
        LoaderManager.LoaderCallbacks<Boolean> {
    /**
     * Fragment tag of the member-expired dialog. onDialogButton looks it up to tell that this
     * dialog was answered.
     */
    private final String errorTag = "member_expired_error";

    /**
     * Null when the alarm has no voice file or the file is missing, on a recreated instance (it is
     * built only when savedInstanceState is null), and after releasePlayer.
     */
    public AlarmVoiceManager player;

    VoiceAlarmItem alarmItem = null;
    /**
     * Set to 120 by openAlarmSettings and saved in onSaveInstanceState, so onSettingsResult still
     * recognises the settings result after the activity is recreated.
     */
    public int pendingRequest;
    public boolean stopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pendingRequest = savedInstanceState.getInt("pendingRequest", 0);
        }

        // 設定作成
        ConanStore db = new ConanStore(this);
        db.openReadable();
        // Only the voice alarm stored with id 1 is read. When none is saved a new default item is
        // used, so alarmItem is non-null from here on.
        alarmItem = db.getVoiceAlarm(1);
        if (alarmItem == null) {
            alarmItem = new VoiceAlarmItem();
        }
        db.close();

        // Runs on every create, including recreation, so latestVersion can be filled before the
        // alarm is dismissed.
        startVersionCheckLoader();

        Logger2.log("VoiceAlarmNotificationActivity: isTaskRoot=" + isTaskRoot());

        // The player and fragment are set up only on first creation. After recreation the
        // FragmentManager restores the fragment, but no player is rebuilt.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent!= null) {
                Logger2.log("VoiceAlarmNotificationActivity: intent.getFlags" + intent.getFlags());
            }

            // アラームの作成
            Logger2.log("createAlarmData voiceAlarmItem=" + alarmItem);
            if (alarmItem != null && !TextUtils.isEmpty(alarmItem.filename)) {
                String fileName = AppUtils.getVoicePath(getApplicationContext(), alarmItem.filename);
                Logger2.log("VoiceAlarmNotificationActivity: fileName=" + fileName);
                File file = new File(fileName);
                // A missing file is only logged; the screen still appears, without sound.
                if (file.exists()) {
                    player = new AlarmVoiceManager(getApplicationContext(), fileName);
                    player.configure(true, 30000, 2000);
                    player.setListener(this);
                } else {
                    Logger2.log("ファイルが見つかりません！！");
                }
            }

            // The tag must match the lookup in dismissNotificationFragment.
            replaceFragment(VoiceAlarmNotificationFragment.newInstance(), "VoiceAlarmNotificationFragment", false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pendingRequest", pendingRequest);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops playback when the screen is destroyed and resets VoiceAlarmReceiver's alarm-start
        // flag.
        releasePlayer();

        VoiceAlarmReceiver.clearIsAlarmStart();
    }

    /**
     * Pauses rather than stops and keeps the player object, so onDestroy still stops it.
     */
    private void stopPlayer() {
        stopped = true;

        if (player != null) {
            player.pause();
        }
    }

    /**
     * Stops and drops the player. A second call only sets stopped, because player is already null.
     */
    private void releasePlayer() {
        stopped = true;

        if (player != null) {
            player.stop();
        }
        player = null;
    }

    /**
     * Does not remove the fragment. It clears the alarm-start flag and asks the fragment, found by
     * its tag, to refresh its member button.
     */
    private void dismissNotificationFragment() {
        VoiceAlarmReceiver.clearIsAlarmStart();
        VoiceAlarmNotificationFragment fragment = (VoiceAlarmNotificationFragment) getSupportFragmentManager().findFragmentByTag("VoiceAlarmNotificationFragment");
        if (fragment != null) {
            fragment.updateMemberButton();
        }
    }

    @Override
    public void onAlarmStopped() {
        // The flag is cleared and the sound paused before the snooze dialog appears.
        VoiceAlarmReceiver.clearIsAlarmStart();
        stopPlayer();
        showSnoozeDialog();
    }

    @Override
    public void onFailure(String error) {
        Logger2.log("Activity#onErrored " + error);
        // Empty errors are only logged. Others are also sent to the crash logger as a new
        // Exception carrying the message.
        if (!TextUtils.isEmpty(error)) {
            Exception exception = new Exception(error);
            CrashLogger.INSTANCE.recordException(exception);
        }
    }

    @Override
    public void onFinished() {
        Logger2.log("Activity#onComplete");
        dismissNotificationFragment();
    }

    @Override
    public void onAttachedToWindow() { // アラーム時の画面の設定
        // Makes the screen turn on and show over the lock screen. API 27 and later use the
        // activity methods and ask the keyguard to dismiss; older versions set the equivalent
        // window flags.
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }

        else {
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, VoiceAlarmNotificationForUnder29Activity.class);
        // NEW_TASK lets the activity be started from a non-activity context, such as a receiver.
        // CLEAR_TOP drops activities above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void finishWithTab(int index, String savedUrl) {
        // As the task root there is no tab screen underneath, so the app is restarted through
        // SplashActivity on the requested tab. Otherwise MainActivity is started in a cleared task
        // and this screen closes.
        if (isTaskRoot()) {
            finish();
            startActivity(SplashActivity.createTabIntent(getApplicationContext(), index));
        } else {
            // タブを開いてからここを閉じる
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // -1 means no tab, so the extra is left out.
            if (index > -1) {
                intent.putExtra("tab_index", index);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_voice_alarm_notification);
    }

    @Override
    public void onMemberButtonClicked() {
        startAccountLoader();
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        // Loader ids: 5 checks membership and 2 checks the app version; any other id yields null.
        if (id == 5) {
            loader = new MembershipStatusApi(this);
        } else if (id == 2) {
            loader = new VersionCheckApi(this);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean success) {
        handleLoaderResult(loader, success);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Boolean> loader) {

    }

    /**
     * Shared handler for both loaders. Results are dropped when `loading` is false or the activity
     * is finishing. Results that reach the end destroy their loader, so the next initLoader with
     * the same id starts a new request instead of redelivering the old result.
     */
    public void handleLoaderResult(Loader<Boolean> loader, Boolean success) {
        if (!loading) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        if (loader.getId() == 5) {
            // Status code 99 shows a non-cancelable account-deleted dialog and returns with
            // `loading` still true; that dialog's button leads to restartApp in onDialogButton.
            if (loader instanceof ApiResultLoader && ((ApiResultLoader) loader).getStatusCode() == 99) {
                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                builder.setTitle(R.string.account_deleted_title);
                builder.setMessage(getString(R.string.account_deleted_message));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setType(DialogButtonType.TYPE_CLOSE);
                builder.setCancelable(false);
                builder.build().show(getSupportFragmentManager(), "already_account_delete");
                return;
            }

            setLoadingVisible(false);

            // If an update prompt is shown, the flow stops here without clearing `loading` or
            // destroying the loader.
            if (showUpdateIfRequired(loader)) {
                return;
            }

            loading = false;

            // Follow-up screens are posted to the main looper, so dialogs and the settings launch
            // run after onLoadFinished returns.
            final Handler handler = new Handler(Looper.getMainLooper());
            final MembershipStatusApi task = (MembershipStatusApi) loader;

            if (success) {
                Logger2.log("TaskLoader Succeed.");
                // A member opens the alarm settings. A non-member gets the expired dialog tagged
                // errorTag. A failed request gets the generic load-error dialog.
                if (task.isMember()) {
                    handler.post(() -> onAlarmLoaded());
                } else {
                    handler.post(() -> showMemberExpiredError());
                }
            } else {
                Logger2.log("TaskLoader Failed.");
                handler.post(() -> showLoadError());
            }
        } else if (loader.getId() == 2) {
            setLoadingVisible(false);

            if (showUpdateIfRequired(loader)) {
                return;
            }

            final VersionCheckApi task = (VersionCheckApi) loader;

            if (success) {
                Logger2.log("VerisonCheck TaskLoader Succeed.");
                // Kept for AlarmSettingDeleter.applyServerDate when the alarm is dismissed without
                // snooze.
                latestVersion = task.getAppDate();
            } else {
                Logger2.log("VerisonCheck TaskLoader Failed.");
            }
            // Keeps results accepted while a membership check started from the member button is still running.
            loading = LoaderManager.getInstance(this).getLoader(5) != null;
        }
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    public void onSettingsResult(ActivityResult result) {
        // Acts only on the result of openAlarmSettings. Result code 107 forwards to the tab taken
        // from the returned Intent, defaulting to -1; any other code just closes this screen.
        if (pendingRequest == 120) {
            if (result.getResultCode() == 107) {
                // On this path getData is read without a null check, so a 107 result must come
                // with an Intent.
                finishWithTab(result.getData().getIntExtra("tab_index", -1), null);
            } else {
                finish();
            }
        }
    }

    private void showLoadError() {
        showErrorDialog(getString(R.string.message_voice_alarm_task_load_error));
    }

    private void showMemberExpiredError() {
        showMessageDialog(getString(R.string.message_voice_alarm_task_member_error), errorTag);
    }

    private void onAlarmLoaded() {
        openAlarmSettings();
    }

    /**
     * `loading` is set before initLoader so that handleLoaderResult accepts the result.
     */
    private void startAccountLoader() {
        setLoadingVisible(true);
        loading = true;
        LoaderManager.getInstance(this).initLoader(5, null, this);
    }

    private boolean loading = false;

    private String latestVersion = "";

    private void startVersionCheckLoader() {
        setLoadingVisible(true);
        loading = true;
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity is started, as the Activity Result API requires.
     */
    public ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);

    private void openAlarmSettings() {
        Intent intent = VoiceAlarmSettingActivity.newIntent(getApplicationContext());
        pendingRequest = 120;
        settingsLauncher.launch(intent);
    }


    public void snoozeAlarm() {
        if (alarmItem != null) {
            // The snooze length comes from the stored item, and AlarmHelper schedules the snooze.
            int snoozeMinutes = alarmItem.getSnoozeMinute();
            AlarmHelper.snoozeAlarm(getApplicationContext(), snoozeMinutes);
        }
    }

    public void showSnoozeDialog() {
        // With snooze enabled, a yes/no dialog shows the minutes in its message. Otherwise
        // AlarmSettingDeleter is called at once with the last known app date.
        if (alarmItem != null) {
            if (alarmItem.isSnooze()) {
                MessageDialogFragment.newWithoutIconMessageString(
                        R.string.title_alarm,
                        getString(R.string.message_snooze_confirm, alarmItem.getSnoozeMinute()),
                        DialogButtonType.TYPE_YESNO,
                        true)
                        .show(getSupportFragmentManager(), "snooze_dialog");
            } else {
                new AlarmSettingDeleter(this).applyServerDate(latestVersion);
            }
        }
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        // The dialog is identified by which tagged fragment is still attached, checked in order:
        // account deleted, then snooze, then member expired. For snooze, Yes schedules the snooze
        // and returns true; any other button calls AlarmSettingDeleter and returns false.
        if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
            restartApp();
            return true;
        }
        if (getSupportFragmentManager().findFragmentByTag("snooze_dialog") != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                snoozeAlarm();
                return true;
            }
            new AlarmSettingDeleter(this).applyServerDate(latestVersion);
        } else if (getSupportFragmentManager().findFragmentByTag(errorTag) != null) {
            dismissNotificationFragment();
        }
        return false;
    }
}
