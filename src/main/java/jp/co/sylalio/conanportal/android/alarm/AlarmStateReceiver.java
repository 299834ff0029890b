/*
 * Re-arms all general alarms when a broadcast arrives by first cancelling every alarm through
 * AlarmScheduler and then scheduling them all again.
 */
package jp.co.sylalio.conanportal.android.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import schedule.AlarmScheduler;

import app.log.Logger2;

public class AlarmStateReceiver extends BroadcastReceiver
{

    private final boolean initialized;

    public AlarmStateReceiver()
    {
        initialized = false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Any action other than PACKAGE_REPLACED passes. For PACKAGE_REPLACED, the intent's data
        // string must contain this app's package name, so updates of other apps are ignored.
        if (!"android.intent.action.PACKAGE_REPLACED".equals(action) || intent.getDataString().contains(context.getPackageName()))
        {
            Logger2.log((new StringBuilder()).append("\u30A2\u30E9\u30FC\u30E0\u3092\u518D\u8A2D\u5B9A\u3057\u307E\u3057\u305F\u3002 action=").append(action).toString());
            AlarmScheduler.cancelAll(context.getApplicationContext());
            AlarmScheduler.scheduleAll(context.getApplicationContext());
            return;
        } else
        {
            return;
        }
    }
}
