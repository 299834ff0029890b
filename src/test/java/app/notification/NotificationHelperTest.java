/*
 * Checks NotificationHelper against the NotificationManager as Robolectric shadows it: creating
 * the default and a named channel, posting a notification with id 3 on the default channel, and
 * cancelling it by that id.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notification channels, and a notice posted on the default one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void channelsAreMadeAndANoticeIsPostedAndCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        // Channel lookups exist only from API 26, so this test needs a Robolectric SDK at that
        // level or higher.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationHelper.createDefaultChannel(context);
        NotificationHelper.createChannel(context, "S0010", "News");
        assertNotNull(manager.getNotificationChannel("default"));
        assertEquals("News", manager.getNotificationChannel("S0010").getName().toString());

        // The same PendingIntent object must come back as the posted notification's content
        // intent.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Id 3 is the key the shadow is read and cancelled by; the first text is checked as the
        // title.
        NotificationHelper.showNotification(context, "default", 3, open, "New episode", "Episode 5 is out.",
                android.R.drawable.ic_dialog_info, 0);
        Notification posted = shadowOf(manager).getNotification(3);
        assertEquals("default", posted.getChannelId());
        assertEquals("New episode", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(open, posted.contentIntent);

        NotificationHelper.cancelNotification(context, 3);
        // After cancelling, the shadow holds no notification under id 3.
        assertNull(shadowOf(manager).getNotification(3));
    }
}
