/*
 * Uses ShadowAlarmManager to see the alarms that AlarmStateReceiver and AlarmBroadcastReceiver
 * schedule, calling onReceive directly with the application. scheduledActions checks that each
 * alarm fires in the future and targets AlarmBroadcastReceiver, then reduces its action to a short
 * name. Posted notifications are read from the NotificationManager's shadow, and the ad-reward
 * path is checked through MpoaStore.
 */
package jp.co.sylalio.conanportal.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import app.ads.AdRewardItem;
import app.store.mpoa.MpoaStore;
import schedule.AlarmScheduler;

/** Scheduled notifications: AlarmScheduler, the notification receiver and the reschedule on boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the short names in the shadow's order, separated by single spaces, or an empty
     * string when nothing is scheduled.
     */
    private String scheduledActions() {
        StringBuilder sb = new StringBuilder();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
            // Strips the common action prefix by its length, so an action ending in .daily becomes
            // daily.
            sb.append(intent.getAction().substring("jp.co.sylalio.conanportal.notify.".length())).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void bootSchedulesEachNotificationOnceAndOtherPackagesUpdateIsIgnored() {
        AlarmStateReceiver receiver = new AlarmStateReceiver();
        // A package-replaced broadcast for another package schedules nothing.
        receiver.onReceive(app, new Intent("android.intent.action.PACKAGE_REPLACED",
                Uri.parse("package:some.other.app")));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two boot broadcasts still leave four alarms, one per action, so the second scheduling
        // does not add duplicates.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(4, scheduled.size());
        String actions = scheduledActions();
        for (String action : new String[] {"daily", "comic", "anim", "adreward"}) {
            assertTrue(actions, actions.contains(action));
        }

        // cancelAll removes all four alarms.
        AlarmScheduler.cancelAll(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dailyAlarmPostsItsNotificationAndSchedulesTheNextOne() {
        new AlarmBroadcastReceiver().onReceive(app, new Intent("jp.co.sylalio.conanportal.notify.daily"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The daily notification is posted under id 1000, and id 1001 stays empty.
        android.app.Notification notification = shadowOf(manager).getNotification(1000);
        assertNotNull(notification);
        assertEquals(app.getString(0x7f12005c), shadowOf(notification).getContentText().toString());
        assertNull(shadowOf(manager).getNotification(1001));
        // Once it has fired, the daily alarm is scheduled again and is the only alarm.
        assertEquals("daily", scheduledActions());
    }

    @Test
    public void adRewardAlarmClearsTheCachedRewardsAndPostsNothing() {
        MpoaStore store = new MpoaStore(app);
        store.openWritable();
        // Stores a cached reward entry so that the alarm has something to clear.
        store.saveEntry(new AdRewardItem("placement-1", true));
        store.close();

        new AlarmBroadcastReceiver().onReceive(app, new Intent("jp.co.sylalio.conanportal.notify.adreward"));

        store.openReadable();
        assertFalse(store.findEntry("placement-1").hasCached);
        store.close();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A size of 0 means nothing was posted.
        assertEquals(0, shadowOf(manager).size());
        assertEquals("adreward", scheduledActions());
    }
}
