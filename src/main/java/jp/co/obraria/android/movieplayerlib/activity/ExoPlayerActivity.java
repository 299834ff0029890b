/*
 * Activity that plays one video, given as a URI string in the "uri" intent extra, with a Media3
 * ExoPlayer built in onCreate. The screen stays on from onCreate until onDestroy. Playback
 * position and play-when-ready are saved in onSaveInstanceState and restored into the new player
 * when the activity is recreated. Playback errors show a non-cancelable dialog whose button
 * finishes the activity, and finish deletes the file at the URI's path if one exists. onPause
 * pauses playback, and onDestroy stops and releases the player.
 */
package jp.co.obraria.android.movieplayerlib.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import app.log.Logger2;

import java.io.File;

import res.R;

public final class ExoPlayerActivity extends AppCompatActivity {

    private Uri contentUri;
    private ExoPlayer player;

    private static final String TAG = "ExoPlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.logWithTag(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without this extra, onCreate throws rather than running with no content.
        String uri = getIntent().getStringExtra("uri");
        if (uri == null) {
            // sneakyThrow throws the checked Exception without a declaration. The outer throw is
            // never reached; it only lets this line be written as a throw statement.
            throw sneakyThrow(new Exception("動画ファイルのUriを指定してください"));
        }

        contentUri = Uri.parse(uri);
        initPlayer(savedInstanceState);

    }

    /**
     * プレーヤーの初期化
     *
     * @param savedInstanceState Activity復元データ
     */
    private void initPlayer(Bundle savedInstanceState) {

        // Set below as the data source factory's transfer listener, so it observes the bytes read.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        player = new ExoPlayer.Builder(this)
                .setTrackSelector(new DefaultTrackSelector(this))
                .build();

        Util.getUserAgent(this, this.getString(R.string.app_name));
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        dataSourceFactory.setTransferListener(bandwidthMeter);
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        // A progressive source that plays the single file or stream at contentUri.
        ProgressiveMediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(contentUri));

        // Only errors change behaviour here; state changes are just logged.
        player.addListener(new Player.Listener() {

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Logger2.logWithTag(TAG, "onPlayerStateChanged: playWhenReady=" + playWhenReady
                        + ", playbackState = " + playbackState);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                error.printStackTrace();
                Logger2.logWithTag(TAG, "onPlayerError: error=" + error.getLocalizedMessage());
                // Every playback error leads to the error dialog and, through its button, to
                // finish.
                ExoPlayerActivity.this.showErrorDialog(getString(R.string.err_movie_cant_play));
            }
        });

        // A fresh start begins at position 0 and plays as soon as it is ready. On recreation, both
        // values come from onSaveInstanceState.
        long pos = (savedInstanceState != null) ? savedInstanceState.getLong("playerPosition", 0) : 0;
        boolean playWhenReady = (savedInstanceState != null) ? savedInstanceState.getBoolean("playWhenReady", true) : true;

        // PlayerにソースをPrepare
        player.setMediaSource(mediaSource);
        player.prepare();

        // PlayerにViewを設定
        View playerView  = findViewById(R.id.playerView);
        ((PlayerView)playerView).setPlayer(player);

        // 再生位置と再生状態を復元
        player.seekTo(pos);
        // Applied after prepare and after the view is attached; playWhenReady decides whether
        // playback starts by itself once buffered.
        player.setPlayWhenReady(playWhenReady);

    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the button is the only way to dismiss it.
        builder.setTitle(R.string.error_dialog_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.error_dialog_button, (dialog, which) -> finishOnDialogClick(ExoPlayerActivity.this, dialog, which));

        builder.show();
    }

    private static void finishOnDialogClick(ExoPlayerActivity activity, DialogInterface dialog, int which) {
        // The dialog and the button index are ignored.
        activity.finish();
    }

    @Override
    public void finish() {
        super.finish();

        // ムービーキャッシュファイルを削除
        String path = contentUri.toString();
        File cache = new File(path);

        if (cache.exists()) {
            cache.delete();
            Logger2.logWithTag(TAG, "cache file " + cache.getName() + " deleted.");
        }
    }

    @Override
    protected void onResume() {
        Logger2.logWithTag(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the player and its position. Any state saved after this point records
        // playWhenReady as false.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onStop() {
        Logger2.logWithTag(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger2.logWithTag(TAG, "onDestroy");
        super.onDestroy();
        // The player is stopped, then released, and the field is nulled afterwards. The null
        // checks in onPause and onSaveInstanceState then skip the released player.
        if (player != null) {
            player.stop();
        }
        if (player != null) {
            player.release();
        }
        player = null;
        // Removes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no player, position 0 and play true are saved, the same values used when no state
        // exists.
        long playerPosition = (player != null) ? player.getCurrentPosition() : 0;
        boolean playWhenReady = (player != null) ? player.getPlayWhenReady() : true;
        Logger2.logWithTag(TAG, "saved InstanceState:playerPosition=" + playerPosition);
        Logger2.logWithTag(TAG, "saved InstanceState:playWhenReady=" + playWhenReady);
        outState.putLong("playerPosition", playerPosition);
        outState.putBoolean("playWhenReady", playWhenReady);
    }

    // 検査例外を宣言なしで投げる
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * コンパニオンオブジェクト
     */
    public static final Companion companion = new Companion();

    /**
     * コンパニオンクラス
     */
    public static final class Companion {

        /**
         * Private, so the companion field holds the only instance.
         */
        private Companion() {

        }
    }
}
