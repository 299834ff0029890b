/*
 * Builds AdfurikunAdMovieActivity under Robolectric and advances the main looper by fixed amounts
 * of time so that its delayed steps run. The result code and result intent are read from the
 * activity's shadow.
 */
package jp.co.obraria.android.adlibrary.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunAdMovieActivityTest {

    @Test
    public void watchedMovieReturnsTheGuardedUriAndToken() {
        Uri uri = Uri.parse("conanportal://episode?comic_id=3&token=t1");
        // The token goes in as its own argument, besides appearing in the URI's query.
        Intent intent = AdfurikunAdMovieActivity.createIntent(RuntimeEnvironment.getApplication(), "t1", uri);
        ActivityController<AdfurikunAdMovieActivity> controller =
                Robolectric.buildActivity(AdfurikunAdMovieActivity.class, intent).setup();
        AdfurikunAdMovieActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        // One second of looper time is enough here for the activity to finish with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The URI comes back as a string under "url" and the token under "adGlossomId".
        assertEquals(uri.toString(), result.getStringExtra("url"));
        assertEquals("t1", result.getStringExtra("adGlossomId"));
    }

    @Test
    public void withoutTokenShowsErrorAndReturnsNoReward() {
        // A plain intent with neither token nor URI.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdfurikunAdMovieActivity.class);
        AdfurikunAdMovieActivity activity = Robolectric.buildActivity(AdfurikunAdMovieActivity.class, intent).setup().get();
        // After 31 s of looper time an error dialog is showing and the result is still cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Only after the positive button is pressed and the looper has run does the activity
        // finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
