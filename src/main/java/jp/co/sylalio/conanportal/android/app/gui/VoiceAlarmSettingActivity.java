/*
 * Edits and saves the single stored voice alarm (id 1) and schedules or cancels it with the system
 * alarm. The settings fragment reports voice choices through onVoiceSelected and the save action
 * through onAlarmSettingSaved, with a URI carrying the form values. That URI is parsed into
 * alarmItem and written to ConanStore, then applyAlarm sets or cancels the alarm. With the alarm
 * on, a loading activity is launched, and the screen closes with a toast only when it returns
 * RESULT_OK. alarmItem is the shared state and survives recreation through the saved-instance
 * bundle.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.TabActivity;

import app.scheme.NotificationPermissionHelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.alarm.AlarmHelper;
import app.alarm3.VoiceAlarmSettingFragment;
import app.alarm3.VoiceSelectFragment;
import app.db.ConanStore;
import app.log.Logger2;
import app.pref.AppUtils;
import app.util.DateUtil;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

public class VoiceAlarmSettingActivity extends TabActivity
        implements VoiceAlarmSettingFragment.VoiceSelectionListener, VoiceSelectFragment.OnVoiceSelectedListener {
    /**
     * Holds unsaved edits. After recreation it is read back from the bundle, not from the
     * database.
     */
    VoiceAlarmItem alarmItem;
    /**
     * Created lazily on the first dialog button callback.
     */
    private NotificationPermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.log("onCreate");
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {

            // 設定作成
            ConanStore db = new ConanStore(this);
            db.openReadable();
            alarmItem = db.getVoiceAlarm(1);
            if (alarmItem == null) {
                alarmItem = new VoiceAlarmItem();
            }
            db.close();

            replaceFragment(VoiceAlarmSettingFragment.newInstance(alarmItem), "VoiceAlarmSettingFragment", false);

        } else {
            // The FragmentManager restores the fragment itself, so only the item is read back
            // here.
            alarmItem = (VoiceAlarmItem) savedInstanceState.getSerializable("VoiceAlarmItem");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("VoiceAlarmItem", alarmItem);
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, VoiceAlarmSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Every result from memberShipLauncher comes here, whether from the loading screen or the
     * membership screen.
     */
    private void onVoiceResult(ActivityResult result) {
        onMemberShipResult(result);
    }

    private void applyAlarm() {
        // アラームセット
        Logger2.log("setAlarm");

        // Rebuilds the alarm time from the fields written by updateAlarmFromUri; the month field
        // is zero-based, as Calendar expects.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, alarmItem.year);
        c.set(Calendar.MONTH, alarmItem.month);
        c.set(Calendar.DATE, alarmItem.day);
        c.set(Calendar.HOUR_OF_DAY, alarmItem.hour);
        c.set(Calendar.MINUTE, alarmItem.minute);
        c.set(Calendar.SECOND, alarmItem.second);

        // The same PendingIntent serves both to set and to cancel, so turning the alarm off
        // cancels one set earlier with the same request code and action.
        PendingIntent pendingIntent = AlarmHelper.buildPendingIntent(getApplicationContext(), 1004, "jp.co.sylalio.conanportal.notify.voicealarm");
        if (alarmItem.use_alarm) {
            AlarmHelper.setAlarm(getApplicationContext(), c, pendingIntent);

            Logger2.log("アラームをセットしました: " + DateUtil.format(c));

            // アラーム ON
            if (!TextUtils.isEmpty(alarmItem.binary_url)) {
                Intent intent = VoiceAlarmLoadingActivity.createIntent(getApplicationContext(), alarmItem);
                memberShipLauncher.launch(intent);
            }
        } else {
            AlarmHelper.cancelAlarm(getApplicationContext(), pendingIntent);
            showSavedToast();
            finish();
        }
    }

    private void updateAlarmFromUri(Uri url) {
        Logger2.log("updateVoiceAlarmItem url=" + url);

        // Integer.valueOf throws NumberFormatException when hour, minute, snooze or any repeat
        // value is missing or not a number. A missing use_alarm counts as off.
        boolean useAlarm = url.getBooleanQueryParameter("use_alarm", false);

        int hour = Integer.valueOf(url.getQueryParameter("hour"));
        int minute = Integer.valueOf(url.getQueryParameter("minute"));

        ArrayList<Integer> repeatList = new ArrayList<>();
        List<String> repeatValues = url.getQueryParameters("repeat");
        for (String repeatValue : repeatValues) {
            int repeat = Integer.valueOf(repeatValue);
            repeatList.add(repeat);
        }

        int snooze = Integer.valueOf(url.getQueryParameter("snooze"));

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        Logger2.log("本日: " + DateUtil.format(today));

        // Starts from today at hour:minute:00 in the device time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        boolean repeat = !repeatList.isEmpty();
        if (repeat) {
            // 繰り返しの場合は、とりま今日以降の一番近いタイミングを探し出す
            calendar = AlarmHelper.nextMatchingDay(calendar, repeatList);
            // Moves forward one day at a time until a matching day lies strictly after now.
            while (calendar.compareTo(today) <= 0) {
                calendar.add(Calendar.DATE, 1);
                calendar = AlarmHelper.nextMatchingDay(calendar, repeatList);
            }
        } else {
            // Example: at 07:30 with hour=7 and minute=0, 07:00 today is not after now, so the
            // alarm becomes 07:00 tomorrow.
            if (calendar.compareTo(today) <= 0) {
                Logger2.log("1日ずらす");
                calendar.add(Calendar.DATE, 1);
            }
        }
        Logger2.log("設定: " + DateUtil.format(calendar));

        // Only logged; the value is saved anyway.
        if (calendar.compareTo(today) <= 0) {
            Logger2.log("アラーム設定が過去です");
        }

        alarmItem.use_alarm = useAlarm;

        alarmItem.year = calendar.get(Calendar.YEAR);
        alarmItem.month = calendar.get(Calendar.MONTH);
        alarmItem.day = calendar.get(Calendar.DATE);

        alarmItem.hour = calendar.get(Calendar.HOUR_OF_DAY);
        alarmItem.minute = calendar.get(Calendar.MINUTE);
        alarmItem.second = calendar.get(Calendar.SECOND);

        // An empty repeat list means a one-shot alarm.
        alarmItem.setDayOfWeekList(repeatList);
        alarmItem.is_repeat = repeat;

        alarmItem.snooze = snooze;

        // Written before applyAlarm, so the database holds the new values before the alarm is
        // scheduled.
        ConanStore db = new ConanStore(this);
        db.openWritable();
        db.saveVoiceAlarm(alarmItem);
        db.close();

        Logger2.log("updateVoiceAlarmItem voiceAlarmItem=" + alarmItem);
    }

    public void onMemberShipResult(ActivityResult result) {
        // Other result codes keep this screen open without a toast.
        if (result.getResultCode() == RESULT_OK) {
            // 成功
            showSavedToast();
            finish();
        }
    }

    public int memberShipRequest;

    ActivityResultLauncher<Intent> memberShipLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onVoiceResult);

    /**
     * Uses the same launcher, so its result also goes through onMemberShipResult.
     */
    public void openMemberShip() {
        Intent intent = new Intent(this, MemberShipActivity.class);
        memberShipRequest = 123;
        memberShipLauncher.launch(intent);
    }

    void showSavedToast() {
        Toast.makeText(getApplicationContext(), getString(R.string.message_voice_alarm_saved), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        // The first permission warning requests the permission whichever button was pressed. The
        // third opens the app settings only on the positive button. Every case returns true.
        if (permissionHelper == null) {
            permissionHelper = new NotificationPermissionHelper(this);
        }
        if (getSupportFragmentManager().findFragmentByTag("call_notification_permission_warning_1") != null) {
            Logger2.log("Notification first warning.");
            permissionHelper.requestPermission();
        } else if (getSupportFragmentManager().findFragmentByTag("call_notification_permission_warning_3") != null){
            if (which == DialogInterface.BUTTON_POSITIVE) {
                permissionHelper.openAppSettings();
            }
        }
        return true;
    }

    @Override
    public void onVoiceSelected(int voiceId, String voiceText, String characterName, String binaryUrl, String filename, String imageBinaryUrl, String imageFilename) {
        Logger2.log("VoiceAlarmSettingActivity onVoiceSelectedChanged");
        // The settings fragment is told only the text fields; the image fields are kept in
        // alarmItem alone.
        alarmItem.voice_id = voiceId;
        alarmItem.voice_text = voiceText;
        alarmItem.character_name = characterName;
        alarmItem.binary_url = binaryUrl;
        alarmItem.filename = filename;
        alarmItem.image_binary_url = imageBinaryUrl;
        alarmItem.image_filename = imageFilename;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("VoiceAlarmSettingFragment");
        if (fragment instanceof VoiceAlarmSettingFragment) {
            ((VoiceAlarmSettingFragment) fragment)
                    .onVoiceSelected(voiceId, voiceText, characterName, binaryUrl, filename);
        }
    }

    @Override
    public void onVoiceSelectRequested() {
        // Added with a back stack, so Back returns to the settings fragment.
        addFragmentWithBackStack(
                VoiceSelectFragment.newInstance(
                        AppUtils.buildUri(getApplicationContext(),
                                getString(R.string.scheme_voice_alarm_select)),
                        ""), "VoiceAlarmVoiceSelectFragment", false);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_voice_alarm_setting);
    }

    @Override
    public void onAlarmSettingSaved(Uri uri) {
        Logger2.log("onSaveButtonPressed uri=" + uri);

        // Without a chosen voice the URI is not parsed and nothing is saved or scheduled.
        if (TextUtils.isEmpty(alarmItem.binary_url)) {
            showErrorDialog(getString(R.string.message_voice_alarm_select_voice));
            return;
        }

        updateAlarmFromUri(uri);

        applyAlarm();
    }
}
