/*
 * Static helpers that open the system share chooser through ShareCompat, either with an image
 * content URI as the stream or with plain text.
 */
package share;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.ShareCompat;

import app.log.Logger2;

public abstract class ShareHelper {

    public static void shareImage(Context context, Uri uri) {
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(context);
        Logger2.log("image uri is " + uri.toString());
        builder.setStream(uri).setType("image/*");
        builder.startChooser();
    }

    public static void shareText(Context context, String message) {
        // A null or empty message only logs and returns, and no chooser is opened.
        if (TextUtils.isEmpty(message)) {
            Logger2.log("post message is empty. return");
            return;
        }
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(context);
        builder.setText(message).setType("text/plain");
        builder.startChooser();
    }
}
