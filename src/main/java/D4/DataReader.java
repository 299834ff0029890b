package D4;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a file that the app saved under its files directory.
 */
public abstract class DataReader {

    /** The text of the file at the relative path, or null when there is none. */
    public static String read(Context context, String path) {
        File file = new File(context.getFilesDir(), path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            app.log.Logger2.logException(e);
            return null;
        }
    }
}
