/*
 * Runs a one-time cleanup of the stored voice alarm once a server-supplied date reaches a fixed
 * start instant. applyServerDate parses the date and checks the "alarmSetteingDelete" preferences
 * so the cleanup runs at most once. It then deletes voice alarm 1 from ConanStore, cancels its two
 * pending intents, removes the files in the voice directory and writes the done markers.
 * mAlarmSetting carries the loaded alarm from the store read to cancelAlarm.
 */
package app.scheme;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import app.alarm.AlarmHelper;
import app.db.ConanStore;
import app.log.Logger2;
import app.pref.AppUtils;
import app.util.CrashLogger;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

public final class AlarmSettingDeleter {

  private androidx.appcompat.app.AppCompatActivity mTarget;
  private VoiceAlarmItem mAlarmSetting;
  /**
   * Cutoff instant: server dates earlier than this skip the cleanup, while a date exactly equal to
   * it proceeds, because only isAfter is tested.
   */
  private final LocalDateTime startDate = LocalDateTime.parse("2025-03-25T13:00:00");
  private final String KEY_ALARM_DELETED = "delAlarmSetteing";
  private final String KEY_APP_VERSION = "delSettingAppVer";

  public AlarmSettingDeleter(androidx.appcompat.app.AppCompatActivity target) {
    mTarget = target;
  }

  /**
   * Rebuilds the two PendingIntents with request codes 1004 and 1005 and their alarm and snooze
   * actions so they match the scheduled ones for cancellation. Both are cancelled only when
   * use_alarm is set. mAlarmSetting must already be loaded.
   */
  private void cancelAlarm() {
    Logger2.log("AlarmUtil#cancelAlarm start");

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, mAlarmSetting.year);
    calendar.set(Calendar.MONTH, mAlarmSetting.month);
    calendar.set(Calendar.DAY_OF_MONTH, mAlarmSetting.day);
    calendar.set(Calendar.HOUR_OF_DAY, mAlarmSetting.hour);
    calendar.set(Calendar.MINUTE, mAlarmSetting.minute);
    calendar.set(Calendar.SECOND, mAlarmSetting.second);
    PendingIntent alarmPendingIntent =
        AlarmHelper.buildPendingIntent(mTarget.getApplicationContext(), 1004,
                                       "jp.co.sylalio.conanportal.notify.voicealarm");
    PendingIntent alarmPendingIntent2 =
        AlarmHelper.buildPendingIntent(mTarget.getApplicationContext(), 1005,
                                       "jp.co.sylalio.conanportal.notify.voicealarm.snooze");

    // 既存のアラームをキャンセル.
    if (mAlarmSetting.use_alarm) {
      AlarmHelper.cancelAlarm(mTarget.getApplicationContext(), alarmPendingIntent);
      AlarmHelper.cancelAlarm(mTarget.getApplicationContext(), alarmPendingIntent2);
      Logger2.log("AlarmUtil#cancelAlarm alarm cancel.");
    }
  }

  /**
   * Writes both markers that applyServerDate checks; either one on its own is enough to stop a
   * later run.
   */
  private void markSettingDeleted() {
    SharedPreferences sharedPreferences =
        mTarget.getSharedPreferences("alarmSetteingDelete", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putInt(KEY_ALARM_DELETED, 1);
    editor.putString(KEY_APP_VERSION, "2.0.8");
    editor.apply();
    Logger2.log("save Preferences.");
  }

  public void applyServerDate(@NonNull String date) {
    if (TextUtils.isEmpty(date)) {
      Logger2.log("server date is empty. return");
      return;
    }

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // The input must follow the yyyy-MM-dd HH:mm:ss pattern; any other shape makes parse throw
    // DateTimeParseException out of this method before anything is changed.
    LocalDateTime serverDate = LocalDateTime.parse(date, formatter);

    if (startDate.isAfter(serverDate)) {
      Logger2.log("server date is before " + startDate + ". return");
      return;
    }

    SharedPreferences sharedPreferences =
        mTarget.getSharedPreferences("alarmSetteingDelete", Activity.MODE_PRIVATE);
    // Either the flag equal to 1 or any non-empty stored version string counts as already done.
    if (sharedPreferences.getInt(KEY_ALARM_DELETED, 0) == 1
        || !TextUtils.isEmpty(sharedPreferences.getString(KEY_APP_VERSION, ""))) {
      Logger2.log("alarmSetting is already deleted. return");
      return;
    }

    //アラーム設定情報の初期化
    ConanStore store = new ConanStore(mTarget);
    store.openReadable();

    // Only alarm id 1 is handled. When it is absent, the voice files are still deleted and the
    // markers are still written.
    mAlarmSetting = store.getVoiceAlarm(1);
    if (mAlarmSetting == null) {
      Logger2.log("alarmSetting is null.");
    } else {
      // cancel alarm.
      store.deleteVoiceAlarm(1);
      Logger2.log("alarmSetting deleted.");
      cancelAlarm();
    }
    //録音ファイル削除
    try {
      File dir = new File(AppUtils.getVoiceDir(mTarget));
      if (dir.isDirectory()) {
        String[] children = dir.list();
        if (children != null) {
          for (String child : children) {

            // Each child is removed with File.delete, which removes a plain file or an empty
            // directory only.
            File file = new File(AppUtils.getVoiceDir(mTarget) + File.separator + child).getAbsoluteFile();
            if (file.exists()) {
              file.delete();
              Logger2.log("delete: " + child);
            }
          }
        }
      }
    } catch (Exception e) {
      // only I/O failures are logged, anything else propagates
      if (!(e instanceof IOException)) {
        throw e;
      }
      CrashLogger.INSTANCE.recordException(e);
    }
    store.close();

    // mark alarm setting is deleted.
    markSettingDeleted();
  }
}
