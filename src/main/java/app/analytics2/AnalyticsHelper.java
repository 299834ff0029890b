package app.analytics2;

import android.app.Application;

import p2.d_2;
import p2.g_2;
import p2.j_2;

public abstract class AnalyticsHelper {

  private static boolean enabled = true;

  private static j_2 tracker;

  private static synchronized j_2 getTracker() {
    return tracker;
  }

  /**
   * Only the first call creates the tracker. Later calls keep it, whatever resId they pass.
   */
  public static void initTracker(Application app, int resId) {
    if (tracker == null) {
      j_2 aTracker = d_2.k(app).m(resId);
      aTracker.b(false);
      tracker = aTracker;
    }
  }

  public static void trackScreen(String screenName) {
    if (!enabled) {
      return;
    }
    // initTracker must have run first, since the tracker stays null until then.
    j_2 tracker = getTracker();
    tracker.k(screenName);

    tracker.f(new g_2().a());
  }

  public static void setEnabled(boolean enable) {
    enabled = enable;
  }

}
