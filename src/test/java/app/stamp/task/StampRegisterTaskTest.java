/*
 * Registers one stored stamp and checks the result in three places: the flag on the item, the
 * server account, and the local store, whose registered_date must match the one set on the item. A
 * stamp never saved locally is then registered to check that it fails with error code 1.
 */
package app.stamp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.db.ConanStore;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import stubs.server.ServerRule;

/** Registering stamps to My Stamp on the server stand-in, and the local record of it. */
@RunWith(RobolectricTestRunner.class)
public class StampRegisterTaskTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The stamp is saved locally first so the task has a stored row to update with the
     * registration.
     */
    @Test
    public void registeredStampIsMarkedOnServerLocallyAndOnTheItem() throws Exception {
        StampItem stamp = new StampItem(2, 1, 1, 1, "", "");
        ConanStore store = new ConanStore(context).openWritable();
        store.saveStampItem(stamp);
        store.close();

        assertTrue(new StampRegisterTask(context, stamp).loadInBackground());
        assertTrue(stamp.is_registered);
        assertTrue(server.deviceAccount().getJSONObject("registered_stamps").has("2"));
        store = new ConanStore(context).openReadable();
        // After one registration the store lists one registered stamp, and its stored date equals
        // the one written to the item.
        List registered = store.getStampsAll();
        assertEquals(stamp.registered_date, store.getStamp(2).registered_date);
        store.close();
        assertEquals(1, registered.size());

        // Id 77 uses the five-argument constructor and is never saved to the store; the task
        // returns false with error code 1.
        StampRegisterTask unknown = new StampRegisterTask(context, new StampItem(77, 1, 9, "", ""));
        assertFalse(unknown.loadInBackground());
        assertEquals(1, unknown.getErrorCode());
    }
}
