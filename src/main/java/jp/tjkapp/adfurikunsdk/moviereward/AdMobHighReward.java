/*
 * Wraps the Google Mobile Ads rewarded API with the same load, check, show and listener flow as
 * the interstitial wrapper, reporting to an AdMobHighFullScreenListener. init stores the unit id.
 * load sends a request through one cached load callback that stores the returned ad. play attaches
 * a new show callback and passes a reward listener to show. The stored rewardedAd is shared state:
 * isPrepared reads it, load skips while it is set, and it is cleared by dismissal, show failure,
 * load failure or destroy. onFinishPlaying is sent from the reward listener rather than on
 * dismissal, so the caller receives it only when the user earns the reward.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import kotlin.text.StringsKt;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

public final class AdMobHighReward {
    /**
     * Set by a successful load and cleared by load failure, dismissal, show failure or destroy;
     * isPrepared and play depend on it.
     */
    private RewardedAd rewardedAd = null;
    /**
     * Empty until init, and load returns early while it is blank.
     */
    private String adUnitId = "";

    private AdMobHighFullScreenListener fullScreenListener = null;

    private RewardedAdLoadCallback loadCallback = null;
    /**
     * Creates the load callback on first use and hands the same instance to every later load until
     * destroy clears it.
     */
    private RewardedAdLoadCallback createLoadCallback() {
        if (loadCallback == null) {
            loadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    // Keeping the ad here makes isPrepared true and is what play later shows.
                    AdMobHighReward.this.rewardedAd = rewardedAd;

                    AdMobHighFullScreenListener listener = AdMobHighReward.this.fullScreenListener;
                    if (listener != null) {
                        listener.onPrepareSuccess();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Clearing here lets a later load send a new request, because load returns
                    // early while an ad is held.
                    AdMobHighReward.this.rewardedAd = null;

                    AdMobHighFullScreenListener listener = AdMobHighReward.this.fullScreenListener;
                    if (listener != null) {
                        listener.onPrepareFailure(adError.getCode(), adError.getMessage());
                    }
                }
            };
        }

        return loadCallback;
    }

    /**
     * Built anew for each play; its handlers read fullScreenListener when each event arrives, so a
     * listener set after play still gets later events.
     */
    private FullScreenContentCallback createShowCallback() {
        FullScreenContentCallback showCallback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();

                AdMobHighFullScreenListener listener = AdMobHighReward.this.fullScreenListener;
                if (listener != null) {
                    listener.onStartPlaying();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();

                // Dropping the ad after dismissal means each ad is shown once. Another load is
                // needed before play does anything, and the listener may start it from onAdClose.
                AdMobHighReward.this.rewardedAd = null;

                // Dismissal sends only onAdClose, because onFinishPlaying comes from the reward
                // listener in play; a user who closes before earning the reward gets onAdClose
                // alone.
                AdMobHighFullScreenListener listener = AdMobHighReward.this.fullScreenListener;
                if (listener != null) {
                    listener.onAdClose();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);

                // A failed show drops the ad, so a new load is needed before play can try again.
                AdMobHighReward.this.rewardedAd = null;

                AdMobHighFullScreenListener listener = AdMobHighReward.this.fullScreenListener;
                if (listener != null) {
                    listener.onFailedPlaying(adError.getCode(), adError.getMessage());
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        };

        return showCallback;
    }

    public final void init(String adUnitId) {
        // Null becomes an empty string, which load treats as blank.
        this.adUnitId = adUnitId != null ? adUnitId : "";
    }

    /**
     * Clears every field, so init and setListener are needed again before the object is usable.
     */
    public final void destroy() {
        rewardedAd = null;
        loadCallback = null;
        fullScreenListener = null;

        adUnitId = "";
    }

    public final void setListener(AdMobHighFullScreenListener listener) {
        this.fullScreenListener = listener;
    }

    public final boolean isPrepared() {
        return (rewardedAd != null);
    }

    /**
     * Returns without a request when the activity is null, the unit id is empty or whitespace
     * only, or an ad is already held, as with a second load after onPrepareSuccess.
     */
    public final void load(Activity activity, Boolean nonPersonalized) {
        if (activity == null){
            return;
        } else if (StringsKt.isBlank(adUnitId) || isPrepared()) {
            return;
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        // A null value omits the npa extra; true sends "1" and false sends "0".
        if (nonPersonalized != null){
            Bundle extras = new Bundle();
            extras.putString("npa", nonPersonalized ? "1" : "0");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        RewardedAdLoadCallback load = createLoadCallback();
        if (load != null) {
            RewardedAd.load(activity, adUnitId, builder.build(), load);
        }
    }

    /**
     * Does nothing, and reports nothing, without an activity or a loaded ad.
     */
    public final void play(Activity activity) {
        if (activity == null){
            return;
        }

        RewardedAd ad = rewardedAd;
        if (ad != null) {
            FullScreenContentCallback adCallback = createShowCallback();
            ad.setFullScreenContentCallback(adCallback);
            // The show callback is attached first so that this showing's start, dismissal and
            // failure events reach it.
            ad.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Turns an earned reward into onFinishPlaying; the reward item itself is not
                    // passed on.
                    AdMobHighFullScreenListener listener = AdMobHighReward.this.fullScreenListener;
                    if (listener != null) {
                        listener.onFinishPlaying();
                    }
                }
            });
        }
    }
}
