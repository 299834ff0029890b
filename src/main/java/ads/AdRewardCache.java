package ads;

import android.content.Context;

import java.util.List;

import app.ads.AdRewardItem;
import app.log.Logger2;
import app.store.mpoa.MpoaStore;

/**
 * The ad rewards cached per placement (MpoaStore, table ad_reward_item). A cached reward lasts
 * until the daily ad-reward alarm, which clears it here.
 */
public final class AdRewardCache {

    private AdRewardCache() {
    }

    public static void clearExpired(Context context) {
        MpoaStore store = new MpoaStore(context);
        store.openWritable();
        List entries = store.getAllEntries();
        if (entries != null) {
            for (Object entry : entries) {
                AdRewardItem item = (AdRewardItem) entry;
                if (item.hasCached) {
                    item.hasCached = false;
                    store.saveEntry(item);
                    Logger2.log("AdRewardCache cleared " + item.placementId);
                }
            }
        }
        store.close();
    }
}
