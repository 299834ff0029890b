package admovie;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the reward movie player that wraps the ad network's SDK (not rebuilt here). Once the
 * ad screen is resumed it "plays" an empty movie for the placement id in the screen's intent
 * ("adGlossomId"): playback counts as under way, and after a short moment the listener hears that
 * the movie was watched to its end. Without a placement id the listener hears that the ad failed.
 * Nothing is fetched or shown.
 */
public final class AdMovieManager {

    public interface Listener {
        void onAdFailed();

        void onAdCompleted();

        void onAdClosed();
    }

    /** How long the empty movie "plays", in milliseconds. */
    static final long PLAY_MILLIS = 500L;

    private static Activity activity;
    private static Listener listener;
    private static boolean played;
    private static boolean playing;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private AdMovieManager() {
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void setPlayed(boolean p) {
        played = p;
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    public static void onPause() {
    }

    public static void onResume() {
        if (activity == null || played || playing) {
            return;
        }
        String placementId = activity.getIntent() != null ? activity.getIntent().getStringExtra("adGlossomId") : null;
        if (placementId == null || placementId.isEmpty()) {
            if (listener != null) {
                listener.onAdFailed();
            }
            return;
        }
        playing = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playing = false;
                played = true;
                if (listener != null) {
                    listener.onAdCompleted();
                }
            }
        }, PLAY_MILLIS);
    }

    public static void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        activity = null;
        listener = null;
    }
}
