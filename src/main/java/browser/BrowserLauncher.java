package browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens pages outside the app: a URL in the browser, or the app's page in the store.
 */
public abstract class BrowserLauncher {

    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The store page of the package, in the store app or else in the browser. */
    public static void openStore(Context context, String packageName) {
        try {
            open(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            open(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
