/*
 * Runs StampSetPurchaseTask twice against the server rule's account with the local free-get flag
 * set. The first call succeeds without payment: it marks the set purchased, records the purchase
 * locally under the set's sku and clears the flag. The second call, with the flag set again by
 * hand, is refused with code 9, and the task clears the flag on that path too.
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

import app.db.ConanStore;
import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;
import stubs.server.ServerRule;

/** The free stamp set: redeemed once while the right holds, refused (status 9) after. */
@RunWith(RobolectricTestRunner.class)
public class StampSetPurchaseTaskTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a set with the given id and an sku made by appending the id to a fixed prefix, so
     * set(2) and set(3) get distinct skus.
     */
    private static StampSetItem set(int id) {
        StampSetItem set = new StampSetItem();
        set.id = id;
        set.sku = "jp.co.sylalio.conanportal.android.stamp.set" + id;
        return set;
    }

    @Test
    public void freeSetIsRedeemedOnceThenRefused() {
        AppSettings settings = new AppSettings(context);
        settings.setFreeGetStamp(true);
        StampSetItem first = set(2);
        assertTrue(new StampSetPurchaseTask(context, first).loadInBackground());
        assertTrue(first.isPurchased);
        assertFalse(settings.isFreeGetStamp());
        ConanStore store = new ConanStore(context).openReadable();
        // The local purchase record is looked up by the set's sku, so it follows the sku set(2)
        // built.
        assertTrue(store.getPurchase(first.sku).isPurchased);
        store.close();

        // Only the local flag is set again; the server still refuses, and the assertion below
        // shows the task turns the flag off after a refusal as well.
        settings.setFreeGetStamp(true);
        StampSetPurchaseTask again = new StampSetPurchaseTask(context, set(3));
        assertFalse(again.loadInBackground());
        assertEquals(9, again.getErrorCode());
        assertFalse(settings.isFreeGetStamp());
    }
}
