/*
 * Adds a reward callback, carrying the earned item, to the ad lifecycle callbacks.
 */
package ads;

import reward.RewardItem;

public interface NativeAdListener extends AdListener2 {

    void onRewardEarned(final RewardItem rewardItem);
}
