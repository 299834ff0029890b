/*
 * Follows the GCM token path step by step, because onTokenRefresh only starts
 * RegistrationIntentService rather than doing the work itself. The test takes that started intent,
 * sets the service up and runs onHandleIntent on it. The token it produced must then match on the
 * server and in AppSettings. Afterwards, CyGcmListenerService is expected to stay silent for a
 * topic sender and to post notification 1100 for a direct one.
 */
package jp.co.sylalio.conanportal.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pref.AppSettings;
import stubs.server.ServerRule;

/** The older GCM path on its stand-in: the registration service sends the token; messages. */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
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
    public void gcmTokenIsSentAndTopicMessagesRaiseNoNotification() throws Exception {
        Robolectric.setupService(CyInstanceIDListenerService.class).onTokenRefresh();
        // Robolectric records started services instead of running them, so the intent is taken
        // from the queue and handled by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        RegistrationIntentService registration = Robolectric.setupService(RegistrationIntentService.class);
        registration.onHandleIntent(started);
        // The token's value is not known to the test. It only has to be the same value on the
        // server and in the saved settings.
        String token = server.deviceAccount().getString("push_token");
        assertEquals(token, new AppSettings(app).getInstanceId());

        CyGcmListenerService listener = Robolectric.setupService(CyGcmListenerService.class);
        Bundle topic = new Bundle();
        topic.putString("message", "to all");
        // A sender beginning with "/topics/" is a topic message and must post nothing. The same
        // "message" key from a plain sender posts a notification.
        listener.onMessageReceived("/topics/news", topic);
        assertEquals(0, shadowOf(manager).size());
        Bundle direct = new Bundle();
        direct.putString("message", "to you");
        listener.onMessageReceived("sender", direct);
        assertEquals("to you", shadowOf(shadowOf(manager).getNotification(1100)).getContentText().toString());
    }
}
