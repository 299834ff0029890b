/*
 * Drives VoiceAlarmLoadingActivity under Robolectric against the server that ServerRule starts
 * before each test and stops after it. Each test builds a voice item with voice(), starts the
 * screen with it, and pumps the main looper through waitFor until the screen ends. The success
 * test checks four things: an OK result, a voice file longer than 44 bytes, the unpacked image,
 * and the removal of a file that was already in the voice directory. The failure test checks that
 * no OK result and no voice file are left.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.pref.AppUtils;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** The voice download: encrypted archives from the server stand-in, decrypted, unpacked and checked. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAlarmLoadingTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Both URLs name a fixed local address and port, so the server started by the rule must answer
     * there. The voice file name travels as a query parameter, which is how "no_such_voice"
     * reaches the server's missing-file path. The image name is the same for every item.
     */
    private static VoiceAlarmItem voice(String filename) {
        VoiceAlarmItem item = new VoiceAlarmItem();
        item.filename = filename;
        item.binary_url = "http://127.0.0.1:38080/voice_alarm/voice.zip?filename=" + filename;
        item.image_filename = "image_conan_01";
        item.image_binary_url = "http://127.0.0.1:38080/voice_alarm/image.zip?image_filename=image_conan_01";
        return item;
    }

    /**
     * A false answer from runUntil within its 15000 limit fails the test with "timed out" rather
     * than leaving the assertions to run on an unfinished screen.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }

    @Test
    public void voiceAndImageAreDownloadedUnpackedAndTheScreenReturnsOk() throws Exception {
        // This file is planted in the voice directory before the download. The last assertion then
        // proves that the download clears whatever the directory held.
        File stale = new File(AppUtils.getVoiceDir(app), "old.jpg");
        assertTrue(stale.createNewFile());
        VoiceAlarmLoadingActivity activity = Robolectric.buildActivity(VoiceAlarmLoadingActivity.class,
                VoiceAlarmLoadingActivity.createIntent(app, voice("voice_conan_01"))).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The file has to exceed 44 bytes, not merely exist.
        assertTrue(new File(AppUtils.getVoicePath(app, "voice_conan_01")).length() > 44);
        assertTrue(new File(AppUtils.getVoiceDir(app), "image_conan_01.jpg").exists());
        assertFalse(stale.exists());
    }

    @Test
    public void aVoiceTheServerDoesNotHaveEndsInTheErrorMessage() throws Exception {
        VoiceAlarmLoadingActivity activity = Robolectric.buildActivity(VoiceAlarmLoadingActivity.class,
                VoiceAlarmLoadingActivity.createIntent(app, voice("no_such_voice"))).setup().get();
        // Either outcome ends the wait, the fragment tagged "error" being shown or the screen
        // finishing, so the assertions below must hold for both.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null || activity.isFinishing());
        assertFalse(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        // A failed download leaves no voice file behind under the name it asked for.
        assertFalse(new File(AppUtils.getVoicePath(app, "no_such_voice")).exists());
    }
}
