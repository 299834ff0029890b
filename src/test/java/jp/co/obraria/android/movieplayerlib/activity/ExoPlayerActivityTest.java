/*
 * Writes a placeholder clip to the cache directory and starts ExoPlayerActivity with the clip's
 * path in the "uri" extra. It checks that the PlayerView's player holds that path and is set to
 * play, and that finishing deletes the file. A second test starts the activity without the extra
 * and expects setup to throw with the activity's message.
 */
package jp.co.obraria.android.movieplayerlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import res.R;
import stubs.server.AnimeEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {

    @Test
    public void playsTheUnpackedFileAndDeletesItOnFinish() throws Exception {
        // The clip sits in the app's cache directory, under a file name of its own.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "7.mp4");
        Files.write(clip.toPath(), AnimeEndpoints.placeholderClip());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra("uri", clip.getPath());
        org.robolectric.android.controller.ActivityController<ExoPlayerActivity> controller =
                Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        ExoPlayerActivity activity = controller.get();

        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        // Uri.parse of a bare path gives a URI with no scheme, which must equal the media item's
        // URI exactly.
        assertEquals(Uri.parse(clip.getPath()), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());

        // The file is already gone right after finish(), before the remaining lifecycle steps run;
        // those steps then tear the activity down.
        activity.finish();
        assertFalse(clip.exists());
        controller.pause().stop().destroy();
    }

    @Test
    public void refusesToStartWithoutUri() {
        try {
            Robolectric.buildActivity(ExoPlayerActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)).setup();
            // fail() throws an AssertionError, which is an Error rather than an Exception, so the
            // catch below does not swallow it.
            fail();
        } catch (Exception e) {
            // The exception message must match this text exactly.
            assertEquals("動画ファイルのUriを指定してください", e.getMessage());
        }
    }
}
