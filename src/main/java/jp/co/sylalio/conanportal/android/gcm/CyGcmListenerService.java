/*
 * Receives GCM downstream messages, logs the sender and the "message" text, and shows a
 * notification for every sender except topics. onMessageReceived reads the payload and passes the
 * text to showNotification.
 */
package jp.co.sylalio.conanportal.android.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import app.log.Logger2;
import app.notification.NotificationHelper;
import app.util2.ColorUtils;

import jp.co.sylalio.conanportal.android.R;

public class CyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString gives null when the payload has no "message" key, and that null is
        // logged and passed on unchanged.
        String message = data.getString("message");
        Logger2.log("From: " + from);
        Logger2.log("Message: " + message);

        // Topic messages do not raise a notification
        if (!from.startsWith("/topics/")) {
            showNotification(message);
        }
    }

    private void showNotification(String message) {
        // The same message string fills two arguments, and the title comes from the app_title
        // string resource.
        NotificationHelper.showDefaultNotification(getApplicationContext(), 1100, 500, message,
                getString(R.string.app_title), message,
                ColorUtils.getColor(getApplicationContext(), R.color.notify_circle),
                R.drawable.ic_notify_small, R.mipmap.ic_launcher);
    }
}
