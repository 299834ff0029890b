/*
 * Tests the voice alarm settings screen in Robolectric, with notifications permitted and a
 * rule-backed server that serves the voice list page. A test opens the voice picker fragment and
 * feeds it the first link scraped from that page's HTML, so the choice returns to the screen. It
 * then sets the switch and the repeat days through the days dialog, and clicks the voice row to
 * save. The saved item is read back from the local store as alarm 1. The alarm manager shadow and
 * the started intents show what saving scheduled and launched. Membership, set in the app settings
 * before each screen is built, decides whether the switch may stay on.
 */
package app.alarm3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.ConanStore;
import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmLoadingActivity;
import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmSettingActivity;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;
import stubs.server.ServerRule;

/** The voice alarm settings screen with its voice picker, on the server stand-in's voice list. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAlarmSettingTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so every test starts with notification posting
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The first voice link of the server's voice list page. */
    private String firstVoiceLink() throws Exception {
        // The list page is fetched over HTTP from the rule's local server, at the path held in a
        // string resource.
        try (InputStream in = new URL("http://127.0.0.1:38080" + app.getString(R.string.scheme_voice_alarm_select)).openStream()) {
            // The first href attribute in the page is taken; the pattern's group stops at the
            // closing quote.
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            // Ampersands in HTML attributes arrive escaped as &amp;, so each is turned back into a
            // plain ampersand before the URL is handed on.
            return m.group(1).replace("&amp;", "&");
        }
    }

    private static void clickRow(VoiceAlarmSettingActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as fragment transactions or
        // a dialog, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(VoiceAlarmSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void memberPicksAVoiceAndRepeatDaysAndSavesASurvivingScheduledAlarm() throws Exception {
        new AppSettings(app).setMember(true);
        ActivityController<VoiceAlarmSettingActivity> controller =
                Robolectric.buildActivity(VoiceAlarmSettingActivity.class).setup();
        VoiceAlarmSettingActivity activity = controller.get();

        // Voice picker: the list's link passes the chosen voice back and the list closes.
        clickRow(activity, R.id.alarm_select_button);
        VoiceSelectFragment list = (VoiceSelectFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("VoiceAlarmVoiceSelectFragment");
        assertNotNull(list);
        // handleUrl returns true when it takes the link; the list fragment must then be gone once
        // the looper has run.
        assertTrue(list.handleUrl(firstVoiceLink()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("VoiceAlarmVoiceSelectFragment"));
        // The name view must show the chosen voice's character name followed by the title suffix
        // string.
        assertEquals("江戸川コナン" + app.getString(R.string.character_name_title), text(activity, R.id.character_name_view));

        ((SwitchCompat) activity.findViewById(R.id.alarm_controll_switch)).setChecked(true);
        // Repeat on Monday and Wednesday (dialog rows 1 and 3).
        clickRow(activity, R.id.repeat_days_layout);
        ShadowAlertDialog repeat = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // These two positions must come back as Calendar.MONDAY and Calendar.WEDNESDAY in the
        // saved day list asserted below.
        repeat.clickOnItem(1);
        repeat.clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The summary text is kept so it can be compared after the screen is recreated.
        String days = text(activity, R.id.repeat_days_view);

        // The chosen days survive the screen being recreated.
        controller.recreate();
        activity = controller.get();
        assertEquals(days, text(activity, R.id.repeat_days_view));

        // Clicking the voice row saves the alarm in these tests.
        clickRow(activity, R.id.voice_layout);

        ConanStore store = new ConanStore(app);
        store.openReadable();
        // Alarm 1 is the row this save writes, read back through a fresh store opened for reading.
        VoiceAlarmItem saved = store.getVoiceAlarm(1);
        store.close();
        assertTrue(saved.use_alarm);
        assertEquals("voice_conan_01", saved.filename);
        // The day list is compared as a string, so both its order and its contents must match.
        assertEquals("[" + Calendar.MONDAY + ", " + Calendar.WEDNESDAY + "]", saved.getDayOfWeekList().toString());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next scheduled alarm's pending intent must carry the voice alarm action.
        assertEquals("jp.co.sylalio.conanportal.notify.voicealarm",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        // Saving also starts the loading screen, which the started intent's component confirms.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceAlarmLoadingActivity.class.getName(), download.getComponent().getClassName());
    }

    @Test
    public void aDayTickedInTheRepeatDialogAndCancelledIsNotSaved() throws Exception {
        new AppSettings(app).setMember(true);
        VoiceAlarmSettingActivity activity = Robolectric.buildActivity(VoiceAlarmSettingActivity.class).setup().get();
        clickRow(activity, R.id.alarm_select_button);
        assertTrue(((VoiceSelectFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("VoiceAlarmVoiceSelectFragment")).handleUrl(firstVoiceLink()));
        shadowOf(Looper.getMainLooper()).idle();

        // Monday with OK, then Friday ticked and the dialog cancelled.
        clickRow(activity, R.id.repeat_days_layout);
        // Position 1 again means Monday, confirmed with the positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickRow(activity, R.id.repeat_days_layout);
        // Position 5 is ticked and then dropped with the negative button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(activity, R.id.voice_layout);

        ConanStore store = new ConanStore(app);
        store.openReadable();
        VoiceAlarmItem saved = store.getVoiceAlarm(1);
        store.close();
        // Only Monday remains, so the cancelled dialog's tick never reached the saved item.
        assertEquals("[" + Calendar.MONDAY + "]", saved.getDayOfWeekList().toString());
    }

    @Test
    public void nonMemberCannotTurnTheAlarmOnAndWithoutAVoiceNothingIsSaved() {
        new AppSettings(app).setMember(false);
        VoiceAlarmSettingActivity activity = Robolectric.buildActivity(VoiceAlarmSettingActivity.class).setup().get();
        SwitchCompat onOff = activity.findViewById(R.id.alarm_controll_switch);
        onOff.setChecked(true);
        // For a non-member the switch turns itself back off and a dialog is shown instead.
        assertFalse(onOff.isChecked());
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(members);
        members.dismiss();

        new AppSettings(app).setMember(true);
        // A member's fresh screen with no voice chosen: saving writes no row and shows the error
        // fragment.
        activity = Robolectric.buildActivity(VoiceAlarmSettingActivity.class).setup().get();
        clickRow(activity, R.id.voice_layout);
        ConanStore store = new ConanStore(app);
        store.openReadable();
        // getVoiceAlarm gives null here because nothing was written for alarm 1.
        assertNull(store.getVoiceAlarm(1));
        store.close();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("error"));
    }
}
