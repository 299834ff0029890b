/*
 * Handles scheduled alarm broadcasts by their action string. The daily, comic and anim actions
 * each post a notification and then call the matching AlarmScheduler method for the same kind. The
 * ad-reward action clears expired reward cache entries and reschedules its own check. The three
 * notification helpers differ only in their two numeric ids and the string resource they pass, and
 * unknown actions are ignored.
 */
package jp.co.sylalio.conanportal.android.alarm;

import util.ResourceUtil;

import schedule.AlarmScheduler;

import ads.AdRewardCache;

import app.log.Logger2;

import app.notification.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class AlarmBroadcastReceiver
    extends BroadcastReceiver
{

    protected void notifyAdRewardExpired(Context context)
    {
        Logger2.log("expiredAdRewardCache");
        AdRewardCache.clearExpired(context.getApplicationContext());
    }

    protected void showAnimNotification(Context context)
    {
        // The title string is looked up by resource name at run time. The message resource is
        // passed in two argument positions, and the colour, icon and last resource ids are the
        // same in all three helpers.
        int appTitleId = ResourceUtil.getStringId(context, "app_title");
        NotificationHelper.showDefaultNotification(context, 1002, 402, context.getString(0x7f12005a), context.getString(appTitleId), context.getString(0x7f12005a), ResourceUtil.getColor(context, 0x7f060108), 0x7f080279, 0x7f0f0000);
    }

    protected void showComicNotification(Context context)
    {
        int appTitleId = ResourceUtil.getStringId(context, "app_title");
        NotificationHelper.showDefaultNotification(context, 1001, 401, context.getString(0x7f12005b), context.getString(appTitleId), context.getString(0x7f12005b), ResourceUtil.getColor(context, 0x7f060108), 0x7f080279, 0x7f0f0000);
    }

    protected void showDailyNotification(Context context)
    {
        int appTitleId = ResourceUtil.getStringId(context, "app_title");
        NotificationHelper.showDefaultNotification(context, 1000, 400, context.getString(0x7f12005c), context.getString(appTitleId), context.getString(0x7f12005c), ResourceUtil.getColor(context, 0x7f060108), 0x7f080279, 0x7f0f0000);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Logs process and thread ids, which shows which process and thread handled each alarm.
        Logger2.logWithTag("PID", (new StringBuilder()).append("pid = ").append(Process.myPid()).append(" : tid = ").append(Process.myTid()).toString());
        String action = intent.getAction();
        Logger2.log((new StringBuilder()).append("AlarmBroadcastReceiver::onReceive action=").append(action).toString());
        // Each branch does its work first and then re-arms the alarm of the same kind through
        // AlarmScheduler. Dropping that call would leave that kind unscheduled after it fires
        // once.
        if ("jp.co.sylalio.conanportal.notify.daily".equals(action))
        {
            showDailyNotification(context);
            AlarmScheduler.scheduleDaily(context);
        } else
        if ("jp.co.sylalio.conanportal.notify.comic".equals(action))
        {
            showComicNotification(context);
            AlarmScheduler.scheduleComic(context);
        } else
        if ("jp.co.sylalio.conanportal.notify.anim".equals(action))
        {
            showAnimNotification(context);
            AlarmScheduler.scheduleAnim(context);
        } else
        if ("jp.co.sylalio.conanportal.notify.adreward".equals(action))
        {
            notifyAdRewardExpired(context);
            AlarmScheduler.scheduleAdReward(context);
        }
    }
}
