package app.image;

import android.content.Context;

import java.io.File;

/**
 * Paths of the images that the app keeps under its files directory (where FileDownloadLoader
 * saves them).
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /** The absolute path of the file stored at relPath. */
    public static String resolvePath(Context context, String relPath) {
        return new File(context.getFilesDir(), relPath).getAbsolutePath();
    }
}
