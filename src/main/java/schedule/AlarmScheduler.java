/*
 * Keeps four daily alarms, each identified by a fixed request code and action. Because of that
 * fixed identity, scheduling again replaces the pending alarm and cancelAll can find it. schedule
 * takes the next occurrence of a fixed local time from nextTime and sets a one-shot wake-up alarm
 * for it.
 */
package schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.log.Logger2;
import jp.co.sylalio.conanportal.android.alarm.AlarmBroadcastReceiver;

/**
 * Schedules the app's own notifications: each action below is delivered once a day to
 * AlarmBroadcastReceiver, which shows its notification (or clears the expired ad rewards) and
 * calls the matching schedule method again for the next day.
 */
public final class AlarmScheduler {

    /**
     * Each action is set on the broadcast intent, so the receiver can tell which of the four
     * alarms fired.
     */
    public static final String ACTION_DAILY = "jp.co.sylalio.conanportal.notify.daily";
    public static final String ACTION_COMIC = "jp.co.sylalio.conanportal.notify.comic";
    public static final String ACTION_ANIM = "jp.co.sylalio.conanportal.notify.anim";
    public static final String ACTION_AD_REWARD = "jp.co.sylalio.conanportal.notify.adreward";

    // Request codes are those of the notifications the receiver posts (400-402); 403 is the ad reward.
    private static final int REQUEST_DAILY = 400;
    private static final int REQUEST_COMIC = 401;
    private static final int REQUEST_ANIM = 402;
    private static final int REQUEST_AD_REWARD = 403;

    private AlarmScheduler() {
    }

    public static void scheduleAll(Context context) {
        scheduleDaily(context);
        scheduleComic(context);
        scheduleAnim(context);
        scheduleAdReward(context);
    }

    /**
     * Rebuilds the same pending intents as schedule; AlarmManager matches them by request code,
     * action and target, so the alarms set earlier are removed.
     */
    public static void cancelAll(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildPendingIntent(context, REQUEST_DAILY, ACTION_DAILY));
        alarmManager.cancel(buildPendingIntent(context, REQUEST_COMIC, ACTION_COMIC));
        alarmManager.cancel(buildPendingIntent(context, REQUEST_ANIM, ACTION_ANIM));
        alarmManager.cancel(buildPendingIntent(context, REQUEST_AD_REWARD, ACTION_AD_REWARD));
        Logger2.log("AlarmScheduler cancelAll");
    }

    public static void scheduleDaily(Context context) {
        // Noon; the comic and anim alarms below fire at 18:00 and 19:00.
        schedule(context, REQUEST_DAILY, ACTION_DAILY, 12, 0);
    }

    public static void scheduleComic(Context context) {
        schedule(context, REQUEST_COMIC, ACTION_COMIC, 18, 0);
    }

    public static void scheduleAnim(Context context) {
        schedule(context, REQUEST_ANIM, ACTION_ANIM, 19, 0);
    }

    /**
     * Ad rewards expire at the change of day.
     */
    public static void scheduleAdReward(Context context) {
        schedule(context, REQUEST_AD_REWARD, ACTION_AD_REWARD, 0, 0);
    }

    /**
     * The next time of day hour:minute strictly after now.
     */
    static Calendar nextTime(Calendar now, int hour, int minute) {
        // Cloned so the caller's calendar is left unchanged.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to now also moves to the next day: at exactly 12:00:00.000 the noon alarm
        // goes to tomorrow, while at 11:59 it is set for today at 12:00.
        if (next.compareTo(now) <= 0) {
            next.add(Calendar.DATE, 1);
        }
        return next;
    }

    private static void schedule(Context context, int requestCode, String action, int hour, int minute) {
        Calendar next = nextTime(Calendar.getInstance(), hour, minute);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A later call with the same pending intent replaces this alarm; set may be delivered
        // inexactly on newer Android versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), buildPendingIntent(context, requestCode, action));
        Logger2.log("AlarmScheduler " + action + " at " + next.getTime());
    }

    private static PendingIntent buildPendingIntent(Context context, int requestCode, String action) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT reuses the pending intent for the same request code and action;
        // newer Android versions require a mutability flag, here FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
