/*
 * Keeps one process-wide analytics tracker and a global on/off switch. initTracker must run before
 * trackScreen, which sets the screen name on the shared tracker and sends one screen-view hit
 * unless setEnabled(false) has been called.
 */
package app.analytics2;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class AnalyticsHelper {

  /**
   * Starts true, so screens are sent until setEnabled(false) is called.
   */
  private static boolean enabled = true;

  private static Tracker tracker;

  private static synchronized Tracker getTracker() {
    return tracker;
  }

  public static void initTracker(Application app, int resId) {
    if (tracker == null) {
      Tracker aTracker = GoogleAnalytics.getInstance(app).newTracker(resId);
      aTracker.enableAutoActivityTracking(false);
      tracker = aTracker;
    }
  }

  public static void trackScreen(String screenName) {
    if (!enabled) {
      return;
    }
    Tracker tracker = getTracker();
    tracker.setScreenName(screenName);

    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  public static void setEnabled(boolean enable) {
    enabled = enable;
  }

}
