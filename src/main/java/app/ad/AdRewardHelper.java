package app.ad;

import android.content.Context;
import android.text.TextUtils;

import app.ads.AdRewardItem;
import app.store.mpoa.MpoaStore;

/**
 * Records which reward movies were watched, one row per token, in the ad library's store.
 */
public class AdRewardHelper {

    /**
     * True when the reward for this token was recorded.
     */
    public static boolean isRewarded(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        MpoaStore store = new MpoaStore(context).openReadable();
        AdRewardItem item = store.findEntry(token);
        store.close();
        return item != null && item.hasCached;
    }

    public static void recordReward(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        MpoaStore store = new MpoaStore(context).openWritable();
        store.saveEntry(new AdRewardItem(token, true));
        store.close();
    }
}
