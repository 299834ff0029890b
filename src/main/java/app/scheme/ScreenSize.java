/*
 * Reads widthPixels and heightPixels from the activity's resources on each call. Nothing is cached
 * here, and the values are in pixels, not dp.
 */
package app.scheme;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size of the activity's display in pixels.
 */
public final class ScreenSize {

    /**
     * Only static methods, so no instance is made.
     */
    private ScreenSize() {
    }

    public static int width(Activity activity) {
        return metrics(activity).widthPixels;
    }

    public static int height(Activity activity) {
        return metrics(activity).heightPixels;
    }

    private static DisplayMetrics metrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }
}
