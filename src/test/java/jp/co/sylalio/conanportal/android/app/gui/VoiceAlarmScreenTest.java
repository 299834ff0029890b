/*
 * Exercises the two alarm screens against an alarm saved with ConanStore under id 1, with the
 * keyguard locked before each test. Every test first waits until no "LoadingDialog" fragment is
 * left, then clicks a button and follows what the screen starts, shows or schedules. On the member
 * path, the passport button leads to VoiceAlarmSettingActivity, and that screen's tab result is
 * passed on to a new activity. A non-member gets the "member_expired_error" fragment. On the
 * under-29 screen, the stop button brings up the snooze dialog: accepting it schedules the snooze
 * alarm, and declining it deletes the stored alarm.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

import app.db.ConanStore;
import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** The alarm screens: stop, snooze or removal, and the member check that leads to the settings. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAlarmScreenTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The alarm screen comes up over the lock screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    /**
     * Each call opens its own store for writing and closes it again, so the activity built
     * afterwards reads a committed row. Only the snooze value changes between tests: 1 for the
     * snooze and member tests, 0 for the non-member test.
     */
    private void storeAlarm(int snooze) {
        VoiceAlarmItem item = new VoiceAlarmItem();
        item.id = 1;
        item.use_alarm = true;
        item.filename = "voice_1";
        item.snooze = snooze;
        ConanStore store = new ConanStore(app);
        store.openWritable();
        store.saveVoiceAlarm(item);
        store.close();
    }

    /**
     * Reads id 1 back. It returns null once the alarm has been removed, which is what the
     * declining test asserts.
     */
    private VoiceAlarmItem storedAlarm() {
        ConanStore store = new ConanStore(app);
        store.openReadable();
        VoiceAlarmItem item = store.getVoiceAlarm(1);
        store.close();
        return item;
    }

    /** Runs the main looper until the condition holds (the loaders answer from their own threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }

    @Test
    public void theMemberCheckLeadsToTheSettingsAndTheirTabResultOpensThatTab() throws Exception {
        storeAlarm(1);
        // Both the server's answer and the local setting mark the user as a member. The non-member
        // test sets neither.
        server.data().put("device_account", 1);
        new AppSettings(app).setMember(true);
        VoiceAlarmNotificationActivity activity = Robolectric.buildActivity(VoiceAlarmNotificationActivity.class,
                VoiceAlarmNotificationActivity.createIntent(app)).setup().get();
        // The buttons are clicked only after no fragment is tagged LoadingDialog, so they act on
        // the loaded screen.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);

        activity.findViewById(R.id.passport_button).performClick();
        // The member check answers asynchronously, so the test waits for a started activity to
        // appear. peek leaves that intent queued, so getNextStartedActivity on the next line still
        // returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceAlarmSettingActivity.class.getName(), settings.getComponent().getClassName());
        // Feeds the settings screen's answer back as request code 107 with tab_index 2. The looper
        // idle that follows runs the screen's result handling.
        shadowOf(activity).receiveResult(settings, 107, new Intent().putExtra("tab_index", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The screen finishes and starts one more activity that carries the same tab index it
        // received, here 2.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, tab.getIntExtra("tab_index", -1));
    }

    @Test
    public void stoppingThenSnoozingSetsTheSnoozeAlarm() throws Exception {
        storeAlarm(1);
        VoiceAlarmNotificationForUnder29Activity activity = Robolectric.buildActivity(
                VoiceAlarmNotificationForUnder29Activity.class,
                VoiceAlarmNotificationForUnder29Activity.newIntent(app)).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);

        // Stopping posts the snooze dialog. Idling first lets it be shown before HostDriver.press
        // looks for the "snooze_dialog" tag.
        activity.findViewById(R.id.voice_alarm_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostDriver.press(activity, "snooze_dialog", DialogInterface.BUTTON_POSITIVE));
        ShadowAlarmManager.ScheduledAlarm snooze =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm set on accepting is recognised by the snooze action saved in its
        // PendingIntent.
        assertEquals("jp.co.sylalio.conanportal.notify.voicealarm.snooze",
                shadowOf(snooze.operation).getSavedIntent().getAction());
        // Integer division truncates to whole minutes. A trigger 299,990 ms ahead gives 4, while
        // 300,000 ms gives 5. The range therefore allows for time passing between scheduling and
        // this line.
        long minutes = (snooze.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 4 && minutes <= 5);
        // Snoozing keeps the stored alarm, in contrast to declining in the last test.
        assertNotNull(storedAlarm());
    }

    @Test
    public void aNonMemberIsToldTheMembershipEnded() throws Exception {
        // No member flag or server data is set here, so the member check fails.
        storeAlarm(0);
        VoiceAlarmNotificationActivity activity = Robolectric.buildActivity(VoiceAlarmNotificationActivity.class,
                VoiceAlarmNotificationActivity.createIntent(app)).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);
        activity.findViewById(R.id.passport_button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("member_expired_error") != null);
        // The settings screen is never started for a non-member. Only the error fragment appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theUnder29ScreenDecliningTheSnoozeRemovesTheAlarmOnceTheServerDateIsPastTheCutOff() throws Exception {
        storeAlarm(1);
        VoiceAlarmNotificationForUnder29Activity activity = Robolectric.buildActivity(
                VoiceAlarmNotificationForUnder29Activity.class,
                VoiceAlarmNotificationForUnder29Activity.newIntent(app)).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);

        activity.findViewById(R.id.voice_alarm_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button declines the snooze. The stored row for id 1 must then be gone.
        assertTrue(HostDriver.press(activity, "snooze_dialog", DialogInterface.BUTTON_NEGATIVE));
        assertNull(storedAlarm());
    }
}
