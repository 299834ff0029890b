/*
 * Starts the voice alarm when its broadcast arrives. Below API 29 it opens an alarm activity
 * through a PendingIntent, and from API 29 it restarts VoiceAlarmService in the foreground. A
 * static flag blocks repeat starts until VoiceAlarmService's completion step calls
 * clearIsAlarmStart, or until a failed start resets it. Only the voicealarm action also
 * re-schedules the next alarm through AlarmHelper.
 */
package jp.co.sylalio.conanportal.android.alarm.voice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.CrashLogger;

import app.alarm.AlarmHelper;

import app.log.Logger2;

import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmNotificationForUnder29Activity;

public class VoiceAlarmReceiver extends BroadcastReceiver
{

    /**
     * Shared by all receiver instances in the process. It is set on the first accepted broadcast
     * and reset only by clearIsAlarmStart or a failed start, and while it is true, later
     * broadcasts are dropped.
     */
    private static boolean isAlarmStarted = false;

    public VoiceAlarmReceiver()
    {
    }

    public static void clearIsAlarmStart()
    {
        Logger2.log("VoiceAlarmReceiver clearIsAlarmStart");
        isAlarmStarted = false;
    }

    /**
     * Builds an immutable broadcast PendingIntent aimed at this receiver with the given action.
     * The request code keeps PendingIntents for different alarms distinct.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode, String action)
    {
        Intent intent = new Intent(context, VoiceAlarmReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void startForegroundAlarmService(Context context)
    {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // Mirrors the API split in onReceive: below 29 this path only logs, because older versions
        // use the activity path instead.
        if (sdkInt <= 28)
        {
            Logger2.log((new StringBuilder()).append("Build.Version.SDK_INT is invalid. your sdk is ").append(sdkInt).toString());
        } else
        {
            Intent intent = new Intent(context.getApplicationContext(), VoiceAlarmService.class);
            context.stopService(intent);
            try
            {
                context.startForegroundService(intent);
            }
            catch (Exception exception)
            {
                Logger2.log(exception.getMessage());
                CrashLogger.INSTANCE.recordException(exception);
                // Clearing the flag after a failed start lets the next broadcast try again instead
                // of being dropped as a duplicate.
                isAlarmStarted = false;
            }
        }
    }

    private void startAlarmActivity(Context context)
    {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        if (sdkInt >= 29)
        {
            Logger2.log((new StringBuilder()).append("Build.Version.SDK_INT is invalid. your sdk is ").append(sdkInt).toString());
        } else
        {
            Intent intent = VoiceAlarmNotificationForUnder29Activity.newIntent(context.getApplicationContext());
            // Uses request code 0 with FLAG_UPDATE_CURRENT, so a repeat send reuses the same
            // PendingIntent and replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try
            {
                pendingIntent.send();
            }
            catch (android.app.PendingIntent.CanceledException canceledException)
            {
                Logger2.log(canceledException.getMessage());
                CrashLogger.INSTANCE.recordException(canceledException);
                isAlarmStarted = false;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        Logger2.log((new StringBuilder()).append("VoiceAlarmReceiver onReceive action=").append(action).toString());
        // The flag is set before the start attempt, so a second broadcast that arrives while
        // startup is still running is also dropped.
        if (isAlarmStarted)
        {
            Logger2.log("VoiceAlarmReceiver already start. return");
            return;
        }
        isAlarmStarted = true;
        
        if (android.os.Build.VERSION.SDK_INT < 29) {
        	startAlarmActivity(context);
        	} else {
        		startForegroundAlarmService(context);
        		}
        Logger2.log("VoiceAlarmReceiver startService");
        
        //アラームを再度登録
        if ("jp.co.sylalio.conanportal.notify.voicealarm".equals(action))
        {
            Logger2.log("VoiceAlarmReceiver アラームを再設定します");
            // Other actions still start the alarm but schedule nothing here.
            AlarmHelper.rescheduleAlarm(context.getApplicationContext());
        }
        
    }
}
