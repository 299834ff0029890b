package app.util;

import android.content.Context;
import android.util.Log;

/**
 * The app's crash and error reports. They go to the device log under the tag set at start-up,
 * with the user's identifier once the server has named it.
 */
public class CrashLogger {

    public static final CrashLogger INSTANCE = new CrashLogger();

    private String tag = "CrashLogger";
    private String userIdentifier;

    /** Takes the logger into use for this app, tagged with its package name. */
    public void init(Context context) {
        tag = context.getPackageName();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** Starts reporting with the settings given since init. */
    public void apply() {
        Log.i(tag, "crash logger started");
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void logError(String message) {
        Log.e(tag, withUser(message));
    }

    public void logWarning(String message) {
        Log.w(tag, withUser(message));
    }

    public void recordException(Throwable throwable) {
        Log.e(tag, withUser(String.valueOf(throwable.getMessage())), throwable);
    }

    private String withUser(String message) {
        return userIdentifier == null ? message : "[" + userIdentifier + "] " + message;
    }
}
