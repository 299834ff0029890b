/*
 * Shows the ringing voice alarm over the lock screen and handles what follows. onCreate loads
 * voice alarm 1 from ConanStore, starts a version-check loader (id 2) and adds
 * VoiceAlarmNotificationFragment. The member button starts a membership loader (id 5); for a
 * member this opens VoiceAlarmSettingActivity through settingLauncher, otherwise it shows an
 * expiry dialog. Stopping the alarm clears VoiceAlarmReceiver's start flag and either asks about
 * snoozing or passes the version check's date to AlarmSettingDeleter. onDialogButton tells dialogs
 * apart by their fragment tags, and the loading flag gates which loader results are acted on.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.TabActivity;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;

import jp.co.sylalio.conanportal.android.alarm.voice.VoiceAlarmReceiver;
import jp.co.sylalio.conanportal.android.alarm.voice.VoiceAlarmService;
import app.alarm.AlarmHelper;
import app.alarm3.VoiceAlarmNotificationFragment;
import app.api.portal.MembershipStatusApi;
import app.api.portal.VersionCheckApi;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.log.Logger2;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;
import app.scheme.AlarmSettingDeleter;

import app.api.ApiResultLoader;

import androidx.loader.content.Loader;

public class VoiceAlarmNotificationActivity extends TabActivity
    implements VoiceAlarmNotificationFragment.NotificationListener,
        DialogCallback,
        LoaderManager.LoaderCallbacks {
    /**
     * Used as the tag of the expiry dialog; onDialogButton looks it up by this tag to recognise
     * that dialog.
     */
    private final String errorKey;
    VoiceAlarmItem alarmItem;
    public int currentRequestCode;
    public boolean fromServiceFinish;
    private boolean loading;
    /**
     * Empty until the version check succeeds; then holds getAppDate(), which is passed to
     * AlarmSettingDeleter.applyServerDate.
     */
    private String versionInfo;
    public ActivityResultLauncher<Intent> settingLauncher;

    public VoiceAlarmNotificationActivity() {
        errorKey = "member_expired_error";
        alarmItem = null;
        fromServiceFinish = false;
        loading = false;
        versionInfo = "";
        // Registered in the constructor because AndroidX requires result launchers to be
        // registered before the activity reaches STARTED.
        settingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult o) {
                handleResult(o);
            }

            public void handleResult(ActivityResult result) {
                onSettingResult(result);
            }
        });
    }

    /**
     * These small wrappers exist so they can be posted as method references from onLoaderFinished.
     */
    private void openSettingsOnSuccess() {
        openSettings();
    }

    private void showExpiredError() {
        showMessageDialog(getString(2131886942), errorKey);
    }

    private void showLoadFailed() {
        showErrorDialog(getString(2131886941));
    }

    /**
     * Runs when a button on the expiry dialog is pressed; it refreshes the fragment's member
     * button only if the fragment is attached under its tag.
     */
    private void dismissExpiredDialog() {
        VoiceAlarmReceiver.clearIsAlarmStart();
        VoiceAlarmNotificationFragment fragment  = (VoiceAlarmNotificationFragment) getSupportFragmentManager()
                .findFragmentByTag("VoiceAlarmNotificationFragment");
        if (fragment != null) {
            fragment.updateMemberButton();
        }
    }

    private void openSettings() {
        Intent intent = VoiceAlarmSettingActivity.newIntent(getApplicationContext());
        // onSettingResult acts only while this is 120; the value is saved in onSaveInstanceState,
        // so it survives recreation.
        currentRequestCode = 120;
        settingLauncher.launch(intent);
    }

    private void startAlarmLoader() {
        setLoadingVisible(true);
        loading = true;
        // initLoader reuses an existing loader with the same id, which is why onLoaderFinished
        // destroys each loader once handled.
        LoaderManager.getInstance(this).initLoader(5, null, this);
    }

    private void startVersionLoader() {
        setLoadingVisible(true);
        loading = true;
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    @Override
    public String getScreenName() {
        return getString(2131886752);
    }

    @Override
    public void onMemberButtonClicked() {
        startAlarmLoader();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Both loaders deliver a Boolean success flag; the cast relies on that.
        onLoaderFinished(loader, (Boolean) data);
    }

    @Override
    public void onAlarmStopped() {

        Logger2.log("Activity:onStopButtonPressed");
        VoiceAlarmReceiver.clearIsAlarmStart();
        showSnoozeOrStopDialog();

        Intent intent = new Intent(VoiceAlarmNotificationActivity.this, VoiceAlarmService.class);
        // BIND_AUTO_CREATE creates VoiceAlarmService if it is not running. The connection unbinds
        // itself on connect, disconnect or null binding, so no binding is kept.
        bindService(intent, new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger2.log("onServiceDisconnected name  " + name.toString());
                unbindService(this);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Logger2.log("Activity:onServiceConnected " + name.getClassName());
                unbindService(this);
            }

            @Override
            public void onNullBinding(ComponentName name) {
                Logger2.log("onNullBinding. " + name.toString());
                unbindService(this);
            }
        }, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void finishWithTab(int tabIndex, String deepLink) {
        // As task root, this restarts through SplashActivity with the tab index. Otherwise it
        // opens MainActivity in a cleared new task and adds tab_index only when it is 0 or more.
        if (isTaskRoot()) {
            finish();
            startActivity(SplashActivity.createTabIntent(getApplicationContext(), tabIndex));
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (tabIndex > -1) {
                intent.putExtra("tab_index", tabIndex);
            }
            startActivity(intent);
            finish();
        }

    }


    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        // From API 27 the activity methods replace the deprecated window flags used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VoiceAlarmNotificationActivity.class);
        // NEW_TASK lets a non-activity context start this screen; CLEAR_TOP removes activities
        // above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentRequestCode = savedInstanceState.getInt("currentRequestCode", 0);
        }

        ConanStore store = new ConanStore(this);
        store.openReadable();
        // Only the voice alarm with id 1 is read; a default item replaces a missing one, so
        // alarmItem is non-null from here on.
        alarmItem = store.getVoiceAlarm(1);
        if (alarmItem == null) {
            alarmItem = new VoiceAlarmItem();
        }
        store.close();

        // Runs on every creation, including recreation after a configuration change.
        startVersionLoader();

        Logger2.log("VoiceAlarmNotificationActivity: isTaskRoot=" + isTaskRoot());
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                Logger2.log("VoiceAlarmNotificationActivity: intent.getFlags" + intent.getFlags());

                if (intent.hasExtra("isServiceFinish")) {
                    // Only the presence of the extra matters; its value is never read.
                    fromServiceFinish = true;
                }
            }
            Logger2.log("createAlarmData voiceAlarmItem=" + alarmItem);
            replaceFragment(VoiceAlarmNotificationFragment.newInstance(),
                    "VoiceAlarmNotificationFragment", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentRequestCode", currentRequestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the alarm-start flag however the screen closes.
        VoiceAlarmReceiver.clearIsAlarmStart();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Id 5 is the membership check and id 2 the version check; any other id gets no loader.
        if (id == 5) {
            return new MembershipStatusApi(this);
        } else if (id == 2) {
            return new VersionCheckApi(this);
        } else {
            return null;
        }
    }

    public void onLoaderFinished(Loader loader, Boolean result) {
        // Results are ignored unless a load was started and the activity is not finishing.
        if (!loading) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (loader.getId() == 5) {
            if (loader instanceof ApiResultLoader) {
                int errorCode = ((ApiResultLoader) loader).getErrorCode();
                // Error code 99 shows a non-cancelable dialog tagged "already_account_delete" and
                // returns before the loader is destroyed or the loading indicator hidden. Its
                // button then restarts the app.
                if (errorCode == 99) {
                    MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                    builder.setTitle(2131886340)
                            .setMessage(getString(2131886967))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setType(DialogButtonType.TYPE_CLOSE)
                            .setCancelable(false);
                    MessageDialogFragment fragment = builder.build();
                    fragment.show(getSupportFragmentManager(), "already_account_delete");
                    return;
                }
            }

            setLoadingVisible(false);
            // If showUpdateIfRequired shows something, handling stops there and loading stays
            // true.
            boolean displayed = showUpdateIfRequired(loader);
            if (displayed) {
                return;
            }
            loading = false;
            // Posting defers the dialog or launch until after this loader callback has returned.
            Handler handler = new Handler(Looper.getMainLooper());
            MembershipStatusApi membershipStatusApi = (MembershipStatusApi) loader;
            if (result) {
                Logger2.log("TaskLoader Succeed.");
                if (membershipStatusApi.isMember()) {
                    handler.post(this::openSettingsOnSuccess);
                } else {
                    handler.post(this::showExpiredError);
                }
            } else {
                Logger2.log("TaskLoader Failed.");
                handler.post(this::showLoadFailed);
            }
        } else if (loader.getId() == 2) {
            // If the member button was pressed while the version check ran, loader 5 still exists.
            // The indicator then stays visible and loading stays true, so the membership result is
            // still accepted when it arrives.
            boolean memberLoading = LoaderManager.getInstance(this).getLoader(5) != null;
            if (!memberLoading) {
                setLoadingVisible(false);
            }
            boolean displayed = showUpdateIfRequired(loader);
            if (displayed) {
                return;
            }

            loading = memberLoading;
            Handler handler = new Handler(Looper.getMainLooper());
            VersionCheckApi versionCheckApi = (VersionCheckApi) loader;
            if (result) {
                Logger2.log("VerisonCheck TaskLoader Succeed.");
                versionInfo = versionCheckApi.getAppDate();
            } else {
                Logger2.log("VerisonCheck TaskLoader Failed.");
            }
        }
        // Destroying the loader makes the next initLoader with this id run a fresh request instead
        // of redelivering the cached result.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    public void snoozeAlarm() {
        if (alarmItem != null) {
            int minutes = alarmItem.getSnoozeMinute();
            AlarmHelper.snoozeAlarm(getApplicationContext(), minutes);
        }
    }

    public void showSnoozeOrStopDialog() {
        if (alarmItem == null) {
            return;
        }
        // With snooze on, a yes/no dialog shows the snooze minutes and onDialogButton handles the
        // choice. Without it, the deleter runs at once with versionInfo, which may still be empty.
        if (alarmItem.isSnooze()) {
            MessageDialogFragment fragment = MessageDialogFragment.newWithoutIconMessageString(
                    2131886769,
                    getString(2131886768, alarmItem.getSnoozeMinute()),
                    DialogButtonType.TYPE_YESNO,
                    true);
            fragment.show(getSupportFragmentManager(), "snooze_dialog");
        } else {
            AlarmSettingDeleter deleter = new AlarmSettingDeleter(this);
            deleter.applyServerDate(versionInfo);
        }
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        // Order matters: the account-deleted dialog wins over the rest. A snooze "yes" snoozes and
        // returns true; any other snooze button runs the deleter; the expiry dialog refreshes the
        // member button. Every case except the first two returns false.
        if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
            restartApp();
            return true;
        }
        if (getSupportFragmentManager().findFragmentByTag("snooze_dialog") != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                snoozeAlarm();
                return true;
            } else {
                AlarmSettingDeleter deleter = new AlarmSettingDeleter(this);
                deleter.applyServerDate(versionInfo);
            }
        } else if (getSupportFragmentManager().findFragmentByTag(errorKey) != null) {
            dismissExpiredDialog();
        }
        return false;
    }

    public void onSettingResult(ActivityResult result) {
        if (currentRequestCode == 120) {
            // Result code 107 carries a tab_index extra, which defaults to -1 and then means no
            // tab. Any other result just closes this screen.
            if (result.getResultCode() == 107) {
                Intent data = result.getData();
                int tabIndex = data.getIntExtra("tab_index", -1);
                finishWithTab(tabIndex, null);
            } else {
                finish();
            }
        }
    }
}
