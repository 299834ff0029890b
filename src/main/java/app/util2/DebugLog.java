/*
 * Logging hook whose log method discards every message.
 */
package app.util2;

public abstract class DebugLog {
    public static void log(final String message) {
    }
}
