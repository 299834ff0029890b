package app.util;

import java.io.File;

/**
 * Files and directories on the device.
 */
public abstract class FileUtils {

    /**
     * Deletes a file, or a directory with everything under it. A missing file is left as it is.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
