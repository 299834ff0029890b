/*
 * Wraps a MediaPlayer for one file path and forwards its prepared, completion and error events to
 * a single PlayerCallback. The constructor sets the source and begins asynchronous preparation, so
 * playback should start only after onPrepared. If the source cannot be set, start() reports it
 * through onError instead. release() nulls the MediaPlayer, after which stop does nothing and
 * start only reports a failed source.
 */
package app.alarm2;

import android.media.MediaPlayer;

import java.io.IOException;

public class SoundPlayer
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface PlayerCallback {
        void onPrepared();
        void onPlaybackDone();
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private MediaPlayer mediaPlayer;

    private boolean sourceFailed;

    /**
     * setListener sets this after construction; any event that arrives while it is null is
     * dropped.
     */
    protected PlayerCallback listener;


    public SoundPlayer(String filepath) {
        this.mediaPlayer = new MediaPlayer();

        try {
            this.mediaPlayer.setDataSource(filepath);
        }
        catch(IOException e) {
            e.printStackTrace();
            // If the source cannot be set, no listeners are attached and preparation never starts,
            // so onPrepared never arrives; start() tells the callback through onError instead.
            this.sourceFailed = true;
            return;
        }

        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);

        this.mediaPlayer.prepareAsync();  // 非同期で読み込み
    }

    public int getDuration() {
        return this.mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return (this.mediaPlayer != null && this.mediaPlayer.isPlaying());
    }

    public void release() {
        if (this.mediaPlayer == null) return;

        if (this.mediaPlayer.isPlaying()) this.mediaPlayer.stop();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    public void start() {
        if (this.sourceFailed) {
            // It passes MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO, the same shape MediaPlayer
            // uses for an I/O failure, so the callback handles both the same way.
            if (this.listener != null) listener.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        if (this.mediaPlayer != null) this.mediaPlayer.start();
    }

    public void stop() {
        if (this.mediaPlayer != null) this.mediaPlayer.stop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.listener != null) listener.onPlaybackDone();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With no listener this returns false, so MediaPlayer treats the error as unhandled and
        // then calls onCompletion, which also finds no listener.
        return (this.listener != null && listener.onError(mp, what, extra));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.listener != null) listener.onPrepared();
    }

}
