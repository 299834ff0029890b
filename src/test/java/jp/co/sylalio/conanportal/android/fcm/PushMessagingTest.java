/*
 * Calls MpoFirebaseMessagingService callbacks directly on a service set up by Robolectric, as the
 * messaging library would. The token test reads the device account the server received and the id
 * saved in AppSettings. The message test counts notifications through the NotificationManager
 * shadow, and only a payload with a "message" key is expected to post one, under id 1100.
 */
package jp.co.sylalio.conanportal.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pref.AppSettings;
import stubs.server.ServerRule;

/** Push messaging: the token upload and message notifications, called as their hosts call them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newTokenIsSentToTheServerAndKept() throws Exception {
        MpoFirebaseMessagingService service = Robolectric.setupService(MpoFirebaseMessagingService.class);
        // The assertions follow without running any looper. The test therefore expects the upload
        // to the server and the local save to be done when onNewToken returns.
        service.onNewToken("fcm-token-1");

        assertEquals("fcm-token-1", server.deviceAccount().getString("push_token"));
        assertEquals("fcm-token-1", new AppSettings(app).getInstanceId());
    }

    @Test
    public void dataMessageBecomesANotificationAndOtherMessagesDoNot() {
        MpoFirebaseMessagingService service = Robolectric.setupService(MpoFirebaseMessagingService.class);
        // This payload has a system-notification body and an extra key but no "message" key.
        // Together with the empty bundle on the next message, it must post nothing.
        Bundle plain = new Bundle();
        plain.putString("from", "sender");
        plain.putString("gcm.notification.body", "shown by the system");
        plain.putString("campaign", "spring");
        service.onMessageReceived(new RemoteMessage(plain));
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        // The count covers both earlier messages, so neither may have posted a notification.
        assertEquals(0, shadowOf(manager).size());

        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("message", "New episode today");
        service.onMessageReceived(new RemoteMessage(data));
        // The data message is looked up by the fixed id 1100, and its content text must be the
        // "message" value unchanged.
        Notification notification = shadowOf(manager).getNotification(1100);
        assertNotNull(notification);
        assertEquals("New episode today", shadowOf(notification).getContentText().toString());
    }
}
