/*
 * Schedules, snoozes and cancels the single stored voice alarm through the system AlarmManager.
 * scheduleVoiceAlarm reads alarm record 1 from ConanStore and gets the next fire time from
 * getAlarmTime and computeAlarmTime, which walk forward over the chosen weekdays for repeating
 * alarms. It then either registers that time as an alarm clock and writes it back to the record,
 * or cancels the alarm and deletes the record. Main alarms use request code 1004 and snoozes use
 * 1005, each with its own action, so the two PendingIntents stay distinct and cancelAllAlarms
 * clears both.
 */
package app.alarm;

import app.util.DateUtil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import app.db.ConanStore;
import app.log.Logger2;
import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.alarm.voice.VoiceAlarmReceiver;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

public abstract class AlarmHelper {

    /**
     * Cancel only matches a PendingIntent equal to the one used when setting, meaning the same
     * request code and action, as built by buildPendingIntent.
     */
    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager leAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // DO CANCEL ALARM
        leAlarmMgr.cancel(pendingIntent);

        Logger2.log("アラームをキャンセルしました");
    }

    public static PendingIntent buildPendingIntent(Context context, int requestCode, String action) {
        return VoiceAlarmReceiver.createPendingIntent(context, requestCode, action);
    }

    /**
     * Returns a copy of targetDay moved forward one day at a time until its DAY_OF_WEEK is in
     * dayOfWeekList, leaving the input unchanged; a start day that already matches is returned as
     * is. The list must hold Integer weekday values (SUNDAY=1 to SATURDAY=7), since contains
     * compares the boxed int; with no such value the loop does not end.
     */
    public static Calendar nextMatchingDay(Calendar targetDay, ArrayList dayOfWeekList) {
        Calendar newDay = (Calendar)targetDay.clone();
        int tmp = newDay.get(Calendar.DAY_OF_WEEK);
        while (! dayOfWeekList.contains(tmp)) {
            newDay.add(Calendar.DATE, 1);
            tmp = newDay.get(Calendar.DAY_OF_WEEK);
        }
        return newDay;
    }

    /**
     * Starts from the current instant and overwrites the date and time fields with the stored
     * ones, so milliseconds keep their current value. A one-shot alarm returns the stored time
     * unchanged, even if it is past.
     */
    static Calendar computeAlarmTime(VoiceAlarmItem voiceAlarmItem, Calendar nowDay) {
        Calendar ret_day = Calendar.getInstance();
        ret_day.set(Calendar.YEAR, voiceAlarmItem.year);
        ret_day.set(Calendar.MONTH, voiceAlarmItem.month);

        ret_day.set(Calendar.DAY_OF_MONTH, voiceAlarmItem.day);
        ret_day.set(Calendar.HOUR_OF_DAY, voiceAlarmItem.hour);
        ret_day.set(Calendar.MINUTE, voiceAlarmItem.minute);
        ret_day.set(Calendar.SECOND, voiceAlarmItem.second);

        ArrayList<Integer> alarmDOW = voiceAlarmItem.getDayOfWeekList();

        if (voiceAlarmItem.is_repeat) {
            // ALARM TO REPEAT

            ret_day = nextMatchingDay(ret_day, alarmDOW);
            // nextMatchingDay keeps a day that already matches, so the extra one-day step is what
            // moves past a matching day that is not after nowDay. Example: weekdays Monday and
            // Wednesday, stored Saturday 07:00, now Tuesday 08:00. The first result is Monday
            // 07:00, which is not later, so +1 day gives Tuesday, which moves to Wednesday 07:00,
            // and that is returned.
            while (ret_day.compareTo(nowDay) <= 0) {
                ret_day.add(Calendar.DATE, 1);
                ret_day = nextMatchingDay(ret_day, alarmDOW);
            }
        }

        return ret_day;
    }

    /**
     * VoiceAlarmをキャンセルする
     */
    public static void cancelAllAlarms(Context context) {
        AlarmManager leAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Request codes and actions must match those used when scheduling (1004) and snoozing
        // (1005), or cancel finds nothing.
        PendingIntent piSetting = buildPendingIntent(context, 1004, "jp.co.sylalio.conanportal.notify.voicealarm");
        leAlarmMgr.cancel(piSetting);
        PendingIntent piSnooze = buildPendingIntent(context, 1005, "jp.co.sylalio.conanportal.notify.voicealarm.snooze");
        leAlarmMgr.cancel(piSnooze);

        Logger2.log("VoiceAlarm Removed.");
    }

    public static void setAlarm(Context context, Calendar calendar, PendingIntent pendingIntent) {
        AlarmManager leAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // DO SET ALARM
        AlarmHelper.setAlarmClock(leAlarmMgr, calendar.getTimeInMillis(), pendingIntent);

        Logger2.log("アラームをセットしました");
    }

    /**
     * The same PendingIntent serves as the alarm-clock show intent and as the operation fired at t
     * (epoch millis). A SecurityException is only printed, leaving no alarm registered, while the
     * caller's log line is written either way.
     */
    private static void setAlarmClock(AlarmManager alarmManager , long t, PendingIntent pi) {
        Logger2.log("setAlarmClockToAlarmManager");
        AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(t, pi);//t=当該アラームが生じる時刻
        try {
            alarmManager.setAlarmClock(ac , pi);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static void rescheduleAlarm(Context context) {
        // VOICE_ALARM
        scheduleVoiceAlarm(context);
    }

    /**
     * A missing record 1 falls back to a default VoiceAlarmItem; the same ConanStore is closed
     * after reading and reopened writable below.
     */
    public static void scheduleVoiceAlarm(Context context) {
        ConanStore db = new ConanStore(context);
        db.openReadable();
        VoiceAlarmItem voiceAlarmItem = db.getVoiceAlarm(1);
        if (voiceAlarmItem == null) voiceAlarmItem = new VoiceAlarmItem();
        db.close();

        // ALARM ON/OFF
        boolean use_alarm = voiceAlarmItem.use_alarm;

        AppSettings appSettings = new AppSettings(context);
        boolean is_member = appSettings.isMember();

        // TODAY //////////////////////////////////
        Calendar today = Calendar.getInstance();
        Logger2.log("本日: " + DateUtil.formatDate(today));

        // ALARM TIME //////////////////////////////////
        Calendar alarmTime = getAlarmTime(voiceAlarmItem);
        Logger2.log("設定: " + DateUtil.formatDate(alarmTime));

        // A time not after now, such as a past one-shot alarm, leaves any registered alarm and the
        // stored record untouched.
        if (alarmTime.compareTo(today) <= 0) {
            Logger2.log("アラーム設定が過去です");
        } else {
            // Only members with the alarm switched on get an alarm; otherwise the 1004 alarm is
            // cancelled and record 1 deleted.
            if (is_member && use_alarm) {
                // PENDING INTENT
                PendingIntent pendingIntent = VoiceAlarmReceiver.createPendingIntent(context, 1004, "jp.co.sylalio.conanportal.notify.voicealarm");

                // DO SET ALARM
                AlarmHelper.setAlarm(context, alarmTime, pendingIntent);

                // SAVE ALARM TIME
                db.openWritable();
                // Writing back the resolved time makes the next repeat computation start from this
                // occurrence.
                voiceAlarmItem.year = alarmTime.get(Calendar.YEAR);
                voiceAlarmItem.month = alarmTime.get(Calendar.MONTH);
                voiceAlarmItem.day = alarmTime.get(Calendar.DAY_OF_MONTH);
                voiceAlarmItem.hour = alarmTime.get(Calendar.HOUR_OF_DAY);
                voiceAlarmItem.minute = alarmTime.get(Calendar.MINUTE);
                voiceAlarmItem.second = alarmTime.get(Calendar.SECOND);
                db.saveVoiceAlarm(voiceAlarmItem);
                db.close();
            } else {
                // 未設定のときは、キャンセルを行う（重要）
                PendingIntent piSetting = VoiceAlarmReceiver.createPendingIntent(context, 1004, "jp.co.sylalio.conanportal.notify.voicealarm");
                AlarmHelper.cancelAlarm(context, piSetting);
                db.openWritable();
                db.deleteVoiceAlarm(1);
                db.close();
            }
        }

    }

    /**
     * Fires snoozeTime minutes from now under request code 1005, so it does not replace the main
     * 1004 alarm.
     */
    public static void snoozeAlarm(Context context, int snoozeTime) {
        ConanStore db = new ConanStore(context);
        db.openReadable();
        VoiceAlarmItem voiceAlarmItem = db.getVoiceAlarm(1);
        if (voiceAlarmItem == null) voiceAlarmItem = new VoiceAlarmItem();
        db.close();

        // 本日
        Logger2.log("本日: " + DateUtil.formatNow());

        // ALARM TIME //////////////////////////////////
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.add(Calendar.MINUTE,snoozeTime);

        Logger2.log("スヌーズ設定: " + DateUtil.formatDate(alarmTime));

        // DO SNOOZE
        PendingIntent pendingIntent = VoiceAlarmReceiver.createPendingIntent(context, 1005, "jp.co.sylalio.conanportal.notify.voicealarm.snooze");
        AlarmHelper.setAlarm(context, alarmTime, pendingIntent);
    }

    /**
     * Uses the current time as the reference point for computeAlarmTime.
     */
    public static Calendar getAlarmTime(VoiceAlarmItem voiceAlarmItem) {
        Calendar nowDay = Calendar.getInstance();
        return computeAlarmTime(voiceAlarmItem, nowDay);
    }
}
