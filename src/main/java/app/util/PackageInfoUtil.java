/*
 * Returns the versionName of the named installed package, and throws NameNotFoundException when no
 * such package is installed.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads an installed package's version name.
 */
public final class PackageInfoUtil {

    private PackageInfoUtil() {
    }

    public static String getVersion(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
    }
}
