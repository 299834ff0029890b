/*
 * Drives the voice alarm through Robolectric. Each test writes alarm 1 to ConanStore, calls
 * VoiceAlarmReceiver or VoiceAlarmStateReceiver directly, and then reads back three things: the
 * stored row, the shadow AlarmManager's next scheduled alarm, and the services the application
 * started. Every test begins with the receiver's start state cleared and a member account; the
 * non-member test then shows that membership changes what happens to a stored alarm. The service
 * test also creates the voice file that the alarm names and runs VoiceAlarmService by hand. It
 * idles background loopers before the main one so that work posted from them is handled.
 */
package jp.co.sylalio.conanportal.android.alarm.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.db.ConanStore;
import app.pref.AppSettings;
import app.pref.AppUtils;
import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmNotificationActivity;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

/** The voice alarm firing: the receiver, its reschedule, the playback service and the boot reschedule. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAlarmFiringTest {
    /**
     * Action of the firing intent: the tests send it to the receiver, and they expect the
     * rescheduled PendingIntent to carry it back.
     */
    private static final String ACTION = "jp.co.sylalio.conanportal.notify.voicealarm";
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadow of the application's AlarmManager; getNextScheduledAlarm on it shows what a
        // receiver scheduled, or null when nothing was scheduled.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // clearIsAlarmStart is a static call, so its state is not tied to any receiver instance.
        // Clearing it here keeps a firing in one test from making the next test's first onReceive
        // start nothing.
        VoiceAlarmReceiver.clearIsAlarmStart();
        // Member by default; aNonMembersAlarmIsClearedInsteadOfRescheduled sets this to false
        // before storing its alarm.
        new AppSettings(app).setMember(true);
    }

    /** Stores alarm 1: on, repeating on the given Calendar days, at 07:00 of the given date. */
    private void storeAlarm(Calendar date, Integer... days) {
        VoiceAlarmItem item = new VoiceAlarmItem();
        item.id = 1;
        item.use_alarm = true;
        item.voice_text = "おはよう";
        item.character_name = "コナン";
        item.filename = "voice_1";
        item.year = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, with January as 0. It is stored as is, and the first test
        // passes it back to Calendar.set unchanged, so the two stay consistent.
        item.month = date.get(Calendar.MONTH);
        item.day = date.get(Calendar.DAY_OF_MONTH);
        item.hour = 7;
        item.minute = 0;
        // With no days given, the alarm is a one-off. Otherwise the day list holds Calendar
        // constants, for example Calendar.MONDAY, which is 2.
        item.is_repeat = days.length > 0;
        item.setDayOfWeekList(new ArrayList<>(Arrays.asList(days)));
        ConanStore store = new ConanStore(app);
        // The store is opened for writing only around the save and closed again, so each later
        // read in storedAlarm opens its own connection.
        store.openWritable();
        store.saveVoiceAlarm(item);
        store.close();
    }

    private VoiceAlarmItem storedAlarm() {
        ConanStore store = new ConanStore(app);
        store.openReadable();
        // Returns null when alarm 1 no longer exists, which is what the non-member test expects
        // after a boot.
        VoiceAlarmItem item = store.getVoiceAlarm(1);
        store.close();
        return item;
    }

    @Test
    public void firingStartsThePlaybackServiceOnceAndMovesARepeatAlarmToItsNextDay() {
        // Dated yesterday, so the stored time is already past and a reschedule has to move it
        // forward to a Monday or Thursday.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        storeAlarm(yesterday, Calendar.MONDAY, Calendar.THURSDAY);

        VoiceAlarmReceiver receiver = new VoiceAlarmReceiver();
        receiver.onReceive(app, new Intent(ACTION));
        // Fired twice on purpose: the assertNull on the next started service below expects the
        // second firing to start nothing.
        receiver.onReceive(app, new Intent(ACTION));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceAlarmService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        VoiceAlarmItem next = storedAlarm();
        Calendar at = Calendar.getInstance();
        // Rebuilds the rescheduled time from the stored fields. Seconds and milliseconds are left
        // from now, which affects neither the after() check nor the weekday check.
        at.set(next.year, next.month, next.day, next.hour, next.minute);
        assertTrue(at.after(Calendar.getInstance()));
        int weekday = at.get(Calendar.DAY_OF_WEEK);
        assertTrue(weekday == Calendar.MONDAY || weekday == Calendar.THURSDAY);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The newly scheduled alarm's PendingIntent carries the same action, so the alarm will
        // fire through this receiver again.
        assertEquals(ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void aNonMembersAlarmIsClearedInsteadOfRescheduled() {
        new AppSettings(app).setMember(false);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // All seven days are given, so a member would always have a next day; only the membership
        // flag makes the outcome differ.
        storeAlarm(yesterday, Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY);

        // A boot broadcast to the state receiver deletes a non-member's alarm and schedules
        // nothing.
        new VoiceAlarmStateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(storedAlarm());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootReschedulesTheAlarmButAnotherPackagesUpdateDoesNot() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        storeAlarm(tomorrow);
        VoiceAlarmStateReceiver receiver = new VoiceAlarmStateReceiver();
        // A package-replaced broadcast whose package: URI names another package must leave the
        // alarm unscheduled.
        receiver.onReceive(app, new Intent("android.intent.action.PACKAGE_REPLACED", Uri.parse("package:other.app")));
        assertNull(alarms.getNextScheduledAlarm());

        // After boot, the one-off alarm is scheduled for tomorrow at 07:00. Comparing DAY_OF_YEAR
        // and HOUR_OF_DAY checks the date and hour, and both sides are derived from the same
        // tomorrow Calendar.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void serviceShowsTheAlarmThenTheStoppedNotificationAndFreesTheReceiver() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        storeAlarm(tomorrow);
        // Creates an empty voice file at the path AppUtils.getVoicePath gives for the stored
        // filename. createNewFile returns false when the file is already there, hence the exists()
        // fallback.
        File voice = new File(AppUtils.getVoicePath(app, "voice_1"));
        voice.getParentFile().mkdirs();
        assertTrue(voice.createNewFile() || voice.exists());
        // Fires once before the service runs, so the service has a fired alarm to play, and the
        // final check can show that a later firing is accepted again.
        new VoiceAlarmReceiver().onReceive(app, new Intent(ACTION));

        ServiceController<VoiceAlarmService> controller = Robolectric.buildService(VoiceAlarmService.class);
        VoiceAlarmService service = controller.create().get();
        // onStartCommand is called directly with start id 1 after the controller's create, rather
        // than through the controller's startCommand.
        service.onStartCommand(new Intent(app, VoiceAlarmService.class), 0, 1);
        idleServiceLooper();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals("おはよう", shadowOf(foreground).getContentText().toString());
        Intent tap = shadowOf(foreground.contentIntent).getSavedIntent();
        assertEquals(VoiceAlarmNotificationActivity.class.getName(), tap.getComponent().getClassName());
        // While the alarm plays, the tap intent opens VoiceAlarmNotificationActivity without an
        // isServiceFinish extra; after onFinished, the stopped notification's intent carries it as
        // true.
        assertFalse(tap.hasExtra("isServiceFinish"));

        service.onFinished();
        idleServiceLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stopped notification is looked up by its id, 1101, on the shadow
        // NotificationManager.
        Notification stopped = shadowOf(manager).getNotification(1101);
        assertTrue(shadowOf(stopped.contentIntent).getSavedIntent().getBooleanExtra("isServiceFinish", false));

        // The guard is free again: the next alarm starts the service.
        shadowOf(app).clearStartedServices();
        new VoiceAlarmReceiver().onReceive(app, new Intent(ACTION));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Idles every looper except the main one first, then the main looper. Work queued on the
     * service's background loopers runs before anything those tasks post to the main thread, and
     * all of it runs before the assertions.
     */
    private static void idleServiceLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
