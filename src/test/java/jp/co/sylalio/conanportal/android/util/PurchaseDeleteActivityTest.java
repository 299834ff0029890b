/*
 * Runs PurchaseDeleteActivity with billing set up through PlayBillingForTests, which is reset
 * before each test. In the first test, the product is owned in billing and marked purchased in
 * ConanStore. The screen is expected to consume it, clear the local flag, finish and toast that
 * the history was deleted. With nothing owned, it still finishes and toasts that there is no
 * history.
 */
package jp.co.sylalio.conanportal.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayBillingForTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.db.ConanStore;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

/** The purchase-history wipe: owned purchases consumed, local flags cleared. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDeleteActivityTest {
    private static final String COMIC = "jp.co.sylalio.conanportal.android.comic101";

    @Before
    public void reset() {
        // Clears billing state such as owned products left by an earlier test, so each test starts
        // with nothing owned.
        PlayBillingForTests.reset();
    }

    /**
     * Reads the stored row for the comic product by its id, with a fresh store opened and closed
     * around the read.
     */
    private PurchaseItem stored(Activity activity) {
        ConanStore store = new ConanStore(activity);
        store.openReadable();
        PurchaseItem item = store.getPurchase(COMIC);
        store.close();
        return item;
    }

    @Test
    public void ownedPurchaseIsConsumedAndItsFlagCleared() throws Exception {
        // A plain activity supplies a Context for billing and the database before the screen under
        // test exists.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayBillingForTests.own(host, "inapp", COMIC);
        PurchaseItem item = new PurchaseItem(COMIC);
        item.isPurchased = true;
        ConanStore store = new ConanStore(host);
        store.openWritable();
        store.savePurchase(item);
        store.close();

        ActivityController<PurchaseDeleteActivity> controller = Robolectric.buildActivity(PurchaseDeleteActivity.class).setup();
        // The main looper is idled ten times, so callbacks that post further callbacks get passes
        // in which to run before the assertions.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
        }

        assertTrue(controller.get().isFinishing());
        // The toast saying the purchase history was deleted. The stored flag must also have been
        // cleared.
        assertEquals("購入履歴を削除しました", ShadowToast.getTextOfLatestToast());
        assertFalse(stored(host).isPurchased);
    }

    @Test
    public void nothingOwnedEndsWithNoHistory() {
        ActivityController<PurchaseDeleteActivity> controller = Robolectric.buildActivity(PurchaseDeleteActivity.class).setup();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(controller.get().isFinishing());
        // The toast saying there is no purchase history.
        assertEquals("購入履歴はありません", ShadowToast.getTextOfLatestToast());
    }
}
