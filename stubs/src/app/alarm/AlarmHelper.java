package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * TEMPORARY compile-time stand-in (helper A1) for src/main/java/app/alarm/AlarmHelper.java,
 * which waits for the voice-alarm receiver (area E): only the two members that the splash
 * screen's AlarmSettingDeleter calls, doing what the real ones do. It MUST be deleted in the
 * commit that brings the real class into the build list: the build copies both and the newer
 * file silently wins.
 */
public class AlarmHelper {

    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    /** The voice-alarm receiver's broadcast for this request code and action. */
    public static PendingIntent buildPendingIntent(Context context, int requestCode, String action) {
        Intent intent = new Intent().setClassName(context,
                "jp.co.sylalio.conanportal.android.alarm.voice.VoiceAlarmReceiver").setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
