/*
 * Checks the anime loaders in Robolectric against a rule-backed server. The purchase index fills
 * the shared cache singleton and the local store with seasons, anime and rights, and prepareData
 * rebuilds the cache afterwards. The per-anime and per-season loaders report viewing rights and an
 * unknown season. The cache is cleared before each test because it is shared static state.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.ConanStore;
import app.stamp.AnimCacheManager;
import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import stubs.server.ServerRule;

/** The anime loaders' viewing rights and cache, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnimeApiTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearCache() {
        // Without this, counts in one test could include items that an earlier test loaded.
        AnimCacheManager.clearCache();
    }

    @Test
    public void catalogueKeepsRightsInCacheAndStoreAndExpiredRightIsNotViewing() {
        AnimPurchaseIndexApi index = new AnimPurchaseIndexApi(context);
        assertTrue(index.loadInBackground());
        assertEquals(1, index.getPurchaseDisplayFlag());
        assertFalse(index.isSeason1Viewable());
        assertEquals(2, AnimCacheManager.getInstance().getSeasons().size());
        assertTrue(AnimCacheManager.getInstance().getAnim(1).is_free);
        AnimItem bought = AnimCacheManager.getInstance().getAnim(2);
        assertTrue(bought.is_viewing);
        // The bought right's expiry, in milliseconds, must lie after the current time.
        assertTrue(bought.expired > System.currentTimeMillis());
        assertFalse(AnimCacheManager.getInstance().getAnim(3).is_viewing);

        ConanStore db = new ConanStore(context).openReadable();
        assertTrue(db.getAnim(2).binary_url.contains("anime_id=2"));
        assertNotNull(db.getPurchase(bought.product_id));
        db.close();

        // Clearing first means the four items counted next come from prepareData, not from the
        // load above.
        AnimCacheManager.clearCache();
        assertTrue(new AnimPurchaseIndexApi(context).prepareData());
        assertEquals(4, AnimCacheManager.getInstance().getAnimItems().size());

        AnimeIndexApi right = new AnimeIndexApi(context, 3);
        assertTrue(right.loadInBackground());
        // Anime 3's right has expired, so its loader reports not viewing while anime 2's reports
        // viewing.
        assertFalse(right.isViewing());
        right = new AnimeIndexApi(context, 2);
        assertTrue(right.loadInBackground());
        assertTrue(right.isViewing());
    }

    @Test
    public void seasonIndexFillsTheSeasonAndUnknownSeasonFails() {
        SeasonIndexApi season = new SeasonIndexApi(context, 2);
        assertTrue(season.loadInBackground());
        assertEquals("Season 2", season.getSeason().title);
        assertEquals(1, AnimCacheManager.getInstance().getSeasonAnims(2).size());
        assertTrue(new SeasonIndexApi(context, 2).applyData());

        SeasonIndexApi missing = new SeasonIndexApi(context, 9);
        // Season 9 is not on the server, so the load fails with error code 1.
        assertFalse(missing.loadInBackground());
        assertEquals(1, missing.getErrorCode());
    }
}
