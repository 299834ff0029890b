/*
 * Re-arms the voice alarm when a broadcast arrives by cancelling all alarms through AlarmHelper
 * and then scheduling the voice alarm again.
 */
package jp.co.sylalio.conanportal.android.alarm.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarm.AlarmHelper;

import app.log.Logger2;

public class VoiceAlarmStateReceiver extends BroadcastReceiver
{

    private final boolean initialized;

    public VoiceAlarmStateReceiver()
    {
        initialized = false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Any action other than PACKAGE_REPLACED passes. For PACKAGE_REPLACED, the data string
        // must contain this app's package name, so updates of other apps are ignored.
        if (!"android.intent.action.PACKAGE_REPLACED".equals(action) || intent.getDataString().contains(context.getPackageName()))
        {
            Logger2.log((new StringBuilder()).append("ボイスアラームを再設定しました。 action=").append(action).toString());
            Context applicationContext = context.getApplicationContext();
            AlarmHelper.cancelAllAlarms(applicationContext);
            AlarmHelper.rescheduleAlarm(applicationContext);
            return;
        } else
        {
            return;
        }
    }
}
