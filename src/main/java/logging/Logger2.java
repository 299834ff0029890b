package logging;

public abstract class Logger2 {
  /**
   * Returns at once; crashID is not recorded anywhere.
   */
  public static void log(String crashID) {
  }
}
