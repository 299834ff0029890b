/*
 * Drives the options screen, opened on a settings URL with a screen name extra, to check behaviour
 * it inherits. Storage permission results either run or drop a waiting callback, and the update
 * dialog closes the screen. restartApp wipes app data and starts the splash screen, and the screen
 * name reaches the tracker log. HostDriver.pass lets posted work run before each check.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import app.start.HostDriver;
import app.storage.StoragePermissionHelper;
import jp.co.sylalio.conanportal.android.app.gui.OptionsActivity;

/** BaseActivity's duties, through the options screen (a BaseActivity). */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * The two permission names passed back with every simulated result.
     */
    private static final String[] STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private OptionsActivity open() {
        Intent intent = new Intent().setData(Uri.parse("http://127.0.0.1:38080/options/setting"))
                .putExtra("screen_name", "Settings");
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
    }

    @Test
    public void storageGrantRunsTheWaitingActionAndADenialWarns() {
        OptionsActivity activity = open();
        boolean[] ran = {false};
        // A CacheDownload check is started before the results below, which all use request code
        // 200.
        activity.checkStoragePermission(StoragePermissionHelper.PermissionScenario.CacheDownload);

        // The callback is set again before each result, so each result decides the fate of its own
        // waiting action.
        activity.setSdCardCallback(() -> ran[0] = true);
        activity.onRequestPermissionsResult(200, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        HostDriver.pass(Duration.ofMillis(10));
        assertFalse(ran[0]);
        assertNotNull(HostDriver.dialog(activity, "permission_warning_2"));

        activity.setSdCardCallback(() -> ran[0] = true);
        activity.onRequestPermissionsResult(200, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        HostDriver.pass(Duration.ofMillis(10));
        assertTrue(ran[0]);
    }

    @Test
    public void anInterruptedStorageRequestCountsAsDeniedAndWarns() {
        OptionsActivity activity = open();
        boolean[] ran = {false};
        activity.checkStoragePermission(StoragePermissionHelper.PermissionScenario.CacheDownload);
        activity.setSdCardCallback(() -> ran[0] = true);
        // Empty arrays, as delivered when a request is interrupted, must be treated like a denial.
        activity.onRequestPermissionsResult(200, new String[0], new int[0]);
        HostDriver.pass(Duration.ofMillis(10));
        assertFalse(ran[0]);
        assertNotNull(HostDriver.dialog(activity, "permission_warning_2"));
    }

    @Test
    public void anyButtonOfTheUpdateDialogEndsTheScreenWith108() {
        OptionsActivity activity = open();
        activity.showUpdateDialog();
        HostDriver.pass(Duration.ofMillis(10));
        // press returns true only when the tagged dialog and its button were found; even the
        // negative button must end the screen with 108.
        assertTrue(HostDriver.press(activity, "update", DialogInterface.BUTTON_NEGATIVE));
        assertEquals(108, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeletedAccountWipesTheAppDataAndStartsAgain() throws Exception {
        OptionsActivity activity = open();
        File saved = new File(activity.getDataDir(), "files/ConanPortal/images_1/2");
        // A nested file under files and a flag in the VerifyApi preferences give restartApp
        // something to remove.
        assertTrue(saved.getParentFile().mkdirs() && saved.createNewFile());
        activity.getSharedPreferences("VerifyApi", 0).edit().putBoolean("verifyed", true).commit();

        activity.restartApp();
        // The whole files directory must be gone, not just the nested file.
        assertFalse(new File(activity.getDataDir(), "files").exists());
        assertFalse(activity.getSharedPreferences("VerifyApi", 0).contains("verifyed"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.co.sylalio.conanportal.android.app.gui.SplashActivity",
                next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensAreReportedToTheTracker() {
        open();
        boolean tracked = false;
        // Every log under the tracker tag is scanned for one starting with screen plus the name
        // from the intent extra.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            tracked |= item.msg.startsWith("screen Settings");
        }
        assertTrue(tracked);
    }
}
