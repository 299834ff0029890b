/*
 * Plays one sound file repeatedly as an alarm and vibrates in the gaps between plays. The
 * constructor builds a SoundPlayer, which prepares the file asynchronously. Its onPrepared
 * callback works out how many plays fit in the configured total time, then schedules the first
 * start after the interval. Each completed play is counted. The next start is then posted to the
 * main-looper Handler with a vibration for the interval, or, once the count is reached, vibration
 * stops and onFinished is reported. configure must set running to true before completions are
 * counted, and pause or stop clears it so that later completions are ignored.
 */
package app.alarm2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public class AlarmVoiceManager implements SoundPlayer.PlayerCallback {
    private final Handler handler;

    Object lock = new Object();
    VoiceListener listener = null;
    Vibrator vibrator;

    private SoundPlayer player;

    /**
     * totalDuration and interval are in milliseconds, the unit used by MediaPlayer.getDuration,
     * Handler.postDelayed and the vibration length.
     */
    private int totalDuration = 0;
    private int interval = 0;       // インターバル時間
    private boolean running = false;
    private int repeatCount = 0;    // 総再生回数
    private int playCount = 0;      // 総再生済み回数

    private String logTag = "MPO";


    public AlarmVoiceManager(Context context, String filepath) {
        handler = new Handler(context.getMainLooper());
        player = new SoundPlayer(filepath);
        player.setListener(this);

        // バイブレーションの設定
        vibrator = this.getVibrator(context);
    }

    private Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void vibrate(int duration) {
        if (vibrator == null || !vibrator.hasVibrator()) return;

        // 音声券のバイブレーション
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    private void cancelVibration() {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        vibrator.cancel();
    }

    public interface VoiceListener {
        void onFailure(String what);
        void onFinished();
    }

    // 再生完了時のコールバック
    // インターバル時間後、繰り返し再生
    @Override
    public void onPlaybackDone() {
        if (!running) return;

        // repeatCount is 0 when neither configure nor computeRepeatCount has run, and then no
        // plays are counted, so playback repeats until pause or stop.
        if (repeatCount != 0) {
            // 指定回数は1回以上
            playCount++;
            if (playCount >= repeatCount) {
                running = false;

                cancelVibration();

                if (listener != null) {
                    listener.onFinished();
                }

                return;
            }
        }

        // The Runnable reads player only when it runs, so it sees whatever the field holds after
        // the interval.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) player.start();
            }
        }, interval);

        // 音声券のバイブレーション
        this.vibrate(interval);
    }

    // 再生
    public void play() {
        if (player != null) player.start();
    }

    // 停止
    public void stop() {
        running = false;
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // After release, the SoundPlayer's MediaPlayer is null, so its start only reports the
            // failed-source error or does nothing.
            player.release();
        }

        // 音声券のバイブレーション
        cancelVibration();
    }

    public void setListener(VoiceListener listener) {
        this.listener = listener;
    }

    // 繰り返し再生の設定
    //  runFlag           : true 繰り返し再生あり, false 繰り返し再生無し
    //  totalDuration     : 繰り返し総時間
    //  interval          : アラームインターバル時間
    public void configure(boolean runFlag, int totalDuration, int interval) {
        this.running = runFlag;
        this.totalDuration = totalDuration;
        this.interval = interval;

        // 再生回数は、実時間から求めるのに、音声時間の取得が必要
        repeatCount = 10;
    }

    // 総再生回数の計算
    public void computeRepeatCount() {
        if (player == null) return;

        // 繰り返し総時間が元になっているので、音声時間の取得が必要
        int duration = player.getDuration();
        int secondPerPlay = duration + interval;
        repeatCount = totalDuration / secondPerPlay;
        // This counts a final partial play. With duration 3000, interval 2000 and total 20000,
        // 20000/5000 gives 4, and 20000 > 4*3000 + 3*2000 = 18000, so the count becomes 5.
        if (totalDuration > repeatCount * duration + (repeatCount - 1) * interval)
            repeatCount++;

        // The count has a floor of 5 plays, so a short total still sounds several times.
        if (repeatCount < 5)
            repeatCount = 5;
    }

    // 一時停止
    public void pause() {
        running = false;
        // Removing the pending delayed start keeps a paused alarm from starting again after the
        // interval.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.stop();
        }
        // 音声券のバイブレーション
        cancelVibration();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        String msg;
        if (player == null) {
            Log.d(logTag, "AlarmVoiceManager.OnError MediaPlayer is null.");
            msg = "MediaPlayer is null.";
        }
        else {
            Log.d(logTag, "AlarmVoiceManager.OnError what is " + what + ", extra is " + extra);
            Log.d(logTag, "AlarmVoiceManager.OnError Maybe SoundPlayer is broken. you should remake SoundPlayer.");
            msg = "what is " + what + ", extra is " + extra;
            if (what == -38) msg = "";
        }

        // This path also receives a data source that could not be set, reported from
        // SoundPlayer.start. Returning true marks the error as handled for MediaPlayer.
        listener.onFailure(msg);
        return true;
    }

    @Override
    public void onPrepared() {
        if (this.player == null) return;
        // This runs first because the play count needs the prepared player's duration.
        this.computeRepeatCount();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) player.start();
            }
        }, interval);

        // 音声券のバイブレーション
        this.vibrate(interval);
    }
}
