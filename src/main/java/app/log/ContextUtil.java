package app.log;

import android.content.Context;

import java.io.File;

/**
 * What the app keeps on the device, as a line of text for the log (e.g. after its data is
 * cleared).
 */
public abstract class ContextUtil {

    /** The entries left in the app's data directory, as "name, name, ...". */
    public static String getContextData(Context context) {
        String[] names = new File(context.getApplicationInfo().dataDir).list();
        if (names == null || names.length == 0) {
            return "data: (empty)";
        }
        return "data: " + String.join(", ", names);
    }
}
