package common;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot delayed task on the main thread (run() touches views): schedule sets the delay,
 * start (re)starts the countdown, pause and cancel stop it.
 */
public abstract class TimerTaskBase implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int delayMillis;

    public void schedule(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, delayMillis);
    }

    public void pause() {
        handler.removeCallbacks(this);
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public abstract void run();
}
