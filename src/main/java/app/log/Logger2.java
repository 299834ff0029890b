package app.log;

/**
 * The app's debug log. Every call returns at once: nothing is recorded anywhere.
 */
public abstract class Logger2 {
  /**
   * Returns at once; crashID is not recorded anywhere.
   */
  public static void log(String crashID) {
  }

  public static void logd(String message) {
  }

  public static void logTag(String tag, String message) {
  }

  public static void logWithTag(String tag, String message) {
  }

  public static void logException(Throwable e) {
  }
}
