/*
 * Tests AlarmSettingDeleter. On a server date at or past its cut-off, it removes voice alarm id 1
 * from ConanStore, its voice file and the scheduled alarm, then records in SharedPreferences that
 * it has done so. storeAlarmAndVoice puts all three in place through ConanStore, AlarmHelper and
 * the voice path, so each removal can be checked on its own. A second deleter run after the
 * removal shows that the saved flag stops any later run.
 */
package app.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;

import app.alarm.AlarmHelper;
import app.db.ConanStore;
import app.pref.AppUtils;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

/** The one-time removal of the voice alarm once the server's date reaches 2025-03-25 13:00. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingDeleterTest {
    /**
     * Built per test; it is the context for the store, the alarm and the file path.
     */
    private AppCompatActivity activity;
    /**
     * Robolectric shadow of the alarm service, used to see whether any alarm is still scheduled.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Stores alarm 1 with use_alarm on and file voice_1, schedules its alarm a day ahead with
     * request code 1004 and the voice alarm action, and creates the voice file.
     */
    private File storeAlarmAndVoice() throws Exception {
        VoiceAlarmItem item = new VoiceAlarmItem();
        item.id = 1;
        item.use_alarm = true;
        item.filename = "voice_1";
        ConanStore store = new ConanStore(activity);
        store.openWritable();
        store.saveVoiceAlarm(item);
        store.close();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        AlarmHelper.setAlarm(activity, at, AlarmHelper.buildPendingIntent(activity, 1004,
                "jp.co.sylalio.conanportal.notify.voicealarm"));
        File voice = new File(AppUtils.getVoicePath(activity, "voice_1"));
        // createNewFile returns false when the file already exists, so the exists check lets the
        // assert pass in that case too.
        assertTrue(voice.createNewFile() || voice.exists());
        return voice;
    }

    /**
     * Reads alarm 1 back through a fresh readable store; it is null once removed.
     */
    private VoiceAlarmItem storedAlarm() {
        ConanStore store = new ConanStore(activity);
        store.openReadable();
        VoiceAlarmItem item = store.getVoiceAlarm(1);
        store.close();
        return item;
    }

    @Test
    public void aServerDateFromTheCutOffRemovesTheAlarmAndItsFilesOnce() throws Exception {
        File voice = storeAlarmAndVoice();
        AlarmSettingDeleter deleter = new AlarmSettingDeleter(activity);

        // An empty date and a date one second before the cut-off both leave everything in place.
        deleter.applyServerDate("");
        deleter.applyServerDate("2025-03-25 12:59:59");
        assertNotNull(storedAlarm());
        assertTrue(voice.exists());
        assertNotNull(alarms.getNextScheduledAlarm());

        // At the exact cut-off the stored alarm, the file and the scheduled alarm all go.
        deleter.applyServerDate("2025-03-25 13:00:00");
        assertNull(storedAlarm());
        assertFalse(voice.exists());
        assertNull(alarms.getNextScheduledAlarm());

        // Once only: an alarm set up again afterwards stays.
        File again = storeAlarmAndVoice();
        // A new instance with a later date does nothing, because the flag under delAlarmSetteing
        // in the alarmSetteingDelete preferences is already 1 and outlives the first instance.
        new AlarmSettingDeleter(activity).applyServerDate("2026-01-01 00:00:00");
        assertNotNull(storedAlarm());
        assertTrue(again.exists());
        assertEquals(1, activity.getSharedPreferences("alarmSetteingDelete", Context.MODE_PRIVATE)
                .getInt("delAlarmSetteing", 0));
    }
}
