/*
 * Opens HomeKisekaeActivity for character 7 and checks its fragment: the initial URL is built from
 * string resources plus the id, a link inside the page returns false and keeps the activity open,
 * and the close link finishes it with result 105.
 */
package app.favor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.HomeKisekaeActivity;

/** Home dress-up: the page of the chosen character, and its close link returning 105. */
@RunWith(RobolectricTestRunner.class)
public class HomeKisekaeTest {

    @Test
    public void opensTheCharactersPageAndItsCloseLinkReturns105() {
        Application app = RuntimeEnvironment.getApplication();
        HomeKisekaeActivity activity = Robolectric.buildActivity(HomeKisekaeActivity.class,
                HomeKisekaeActivity.Companion.createIntent(app, 7)).setup().get();
        HomeKisekaeFragment page = (HomeKisekaeFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("HomeKisekaeFragment");

        // The expected URL is assembled from the same resources the app reads, so it follows their
        // values; the id 7 given to createIntent ends the path.
        assertEquals(app.getString(R.string.server_scheme) + "://" + app.getString(R.string.hmac_auth)
                + "/oshichara/kisekae/7", page.getInitialUrl());
        assertFalse(page.handleUrl("http://127.0.0.1:38080/oshichara/kisekae/7/next"));
        assertFalse(activity.isFinishing());

        // The close scheme comes from a string resource, so changing that resource changes which
        // link closes the page.
        assertTrue(page.handleUrl(app.getString(R.string.pref_edit_mode_item2) + "://close"));
        assertTrue(activity.isFinishing());
        assertEquals(105, shadowOf(activity).getResultCode());
    }
}
