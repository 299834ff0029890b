/*
 * Receives Firebase Cloud Messaging callbacks. A data payload with a message key becomes a local
 * notification, a notification payload is only logged, and each new token is handed to
 * PushDeviceTokenApi for registration.
 */
package jp.co.sylalio.conanportal.android.fcm;

import app.api.portal.PushDeviceTokenApi;

import app.log.Logger2;

import app.notification.NotificationHelper;

import util.ResourceUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.sylalio.conanportal.android.R;

public final class MpoFirebaseMessagingService extends FirebaseMessagingService {

    private void registerToken(String token) {
        PushDeviceTokenApi api = new PushDeviceTokenApi(this.getApplicationContext(), token);
        api.execute();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map data = remoteMessage.getData();
        // Only the data payload can raise a notification; a payload without a message key is
        // logged and otherwise ignored.
        if (!data.isEmpty()) {
            Logger2.log("Message data payload:" + remoteMessage.getData());
            String message = remoteMessage.getData().get("message");
            if (message != null) {
                this.showNotification(message);
            }
        }

        if (remoteMessage.getNotification() != null) {
            String message;
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("Message notification body: ");
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // A missing body is logged as an empty string rather than the text null.
            if (notification == null || (message = notification.getBody()) == null) {
                message = "";
            }

            msgBuilder.append(message);
            message = msgBuilder.toString();
            Logger2.log(message);
        }

    }

    private void showNotification(String message) {
        // The same id 1100 is passed for every message; the title comes from a string resource
        // referenced by numeric id, and the message text fills two of the arguments.
        int notificationId = 1100;
        NotificationHelper.showDefaultNotification(this.getApplicationContext(),
                notificationId,
                500, message, this.getString(2131886194),
                message,
                ResourceUtil.getColor(this.getApplicationContext(),
                        R.color.notification_small_icon_color),
                R.drawable.ic_stat_name, 2131689472);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger2.log("NEW fcm token=" + token);
        // Registering on every new token keeps the server's copy in step with the one Firebase now
        // uses.
        this.registerToken(token);
    }
}
