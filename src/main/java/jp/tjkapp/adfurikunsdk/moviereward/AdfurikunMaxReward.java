/*
 * Bridges AppLovin MAX's rewarded-adapter calls to an AdfurikunMovieReward. MAX calls initialize,
 * then loadRewardedAd, showRewardedAd and finally onDestroy. Load creates one AdfurikunMovieReward
 * on first use and asks it to load, and show plays it once it reports prepared. The inner
 * adfurikunListener translates that object's events into MaxRewardedAdapterListener calls, using
 * the isVideoCompleted flag to decide whether a close also grants a reward. The fields appId,
 * movieReward and rewardedListener are shared across these calls, and onDestroy clears the last
 * two so that the next load starts afresh.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;

import kotlin.text.StringsKt;

import java.util.Map;

/**
 * This class communicates with the mediation SDK, AppLovinSDK.
 * <p>
 * Extend MediationAdapterBase and implement MaxRewardedAdapter.
 * <p>Process initialize, load, show and destroy.
 */
public final class AdfurikunMaxReward extends MediationAdapterBase implements MaxRewardedAdapter {
    /**
     * Replaced on every load, even by an invalid value; the id actually loaded is the one given
     * when movieReward was created, so a later load with a different id still uses the first.
     */
    private String appId;

    // Object of AdfurikunMovieReward class
    private AdfurikunMovieReward movieReward;
    /**
     * Kept from the first load or show call that supplies one; listeners from later calls are not
     * stored until onDestroy clears this.
     */
    private MaxRewardedAdapterListener rewardedListener;

    private final AdfurikunMovieRewardListener adfurikunListener = new AdfurikunMovieRewardListener() {
        // Set by onFinishedPlaying and read then reset by onAdClose, so a close reports a reward
        // only when a finish came first in that showing.
        private boolean isVideoCompleted;

        @Override
        public void onAdClose(MovieRewardData movieRewardData) {
            LogUtil.Companion.debug("adfurikun",
                                    "AdfurikunMaxReward: AdfurikunListener.onAdClose " + "appId=" + movieRewardData.getAdfurikunAppId());
            if (rewardedListener != null) {
                MaxRewardedAdapterListener listener = rewardedListener;
                // The reward is granted only when playback finished.
                // onUserRewarded is sent before onRewardedAdHidden.
                if (isVideoCompleted) {
                    listener.onUserRewarded(getReward());
                }
                listener.onRewardedAdHidden();
            }
            // Reset even when there is no listener, so a finish from one showing cannot grant a
            // reward on a later close.
            isVideoCompleted = false;
        }

        @Override
        public void onFailedPlaying(MovieRewardData movieRewardData) {
            LogUtil.Companion.debug("adfurikun",
                                    "AdfurikunMaxReward: AdfurikunListener.onFailedPlaying " + "appId=" + movieRewardData.getAdfurikunAppId());
            if (rewardedListener != null) {
                // Notify error on failure to show
                rewardedListener.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR);
            }
        }

        @Override
        public void onFinishedPlaying(MovieRewardData movieRewardData) {
            LogUtil.Companion.debug("adfurikun",
                                    "AdfurikunMaxReward: AdfurikunListener.onFinishedPlaying " + "appId=" + movieRewardData.getAdfurikunAppId());
            isVideoCompleted = true;
            if (rewardedListener != null) {
                // To notify the completion of viewing the video ad
                rewardedListener.onRewardedAdVideoCompleted();
            }
        }

        // A load failure is logged and reported to MAX with onRewardedAdLoadFailed.
        @Override
        public void onPrepareFailure(AdfurikunMovieError adfurikunMovieError) {
            LogUtil.Companion.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareFailure");
            if (rewardedListener != null) {
                rewardedListener.onRewardedAdLoadFailed(MaxAdapterError.UNSPECIFIED);
            }
        }

        @Override
        public void onPrepareSuccess(boolean b) {
            LogUtil.Companion.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess");
            if (rewardedListener != null) {
                // Notify the completion of ad loading
                rewardedListener.onRewardedAdLoaded();
            }
        }

        @Override
        public void onStartPlaying(MovieRewardData movieRewardData) {
            LogUtil.Companion.debug("adfurikun",
                                    "AdfurikunMaxReward: AdfurikunListener.onStartPlaying " + "appId=" + movieRewardData.getAdfurikunAppId());
            if (rewardedListener != null) {
                MaxRewardedAdapterListener listener = rewardedListener;
                // MAX hears that the video started before it hears that the ad was displayed.
                listener.onRewardedAdVideoStarted();
                listener.onRewardedAdDisplayed();
            }
        }
    };

    public AdfurikunMaxReward(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    @Override
    public String getAdapterVersion() {
        // Fixed adapter version string reported to MAX, separate from the SDK version returned
        // below.
        return "1.0.0";
    }

    @Override
    public String getSdkVersion() {
        return AdfurikunSdk.getVersion();
    }

    /**
     * initialize of Adapter class (Required method)
     */
    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, OnCompletionListener onCompletionListener) {
        LogUtil.Companion.debug("adfurikun", "AdfurikunMaxReward: initialize");
        // Initializing the Adfurikun SDK
        AdfurikunSdk.initLocal$sdk_release(activity);
        // Success is reported as soon as initLocal$sdk_release returns; nothing from that call is
        // checked, and no message is passed.
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    /**
     * load of Adapter class for Rewarded Ad (Required method)
     */
    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener rewardedListener) {
        // Null parameters give a null appId, which the next check treats like a blank id.
        appId = maxAdapterResponseParameters == null ? null : maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        // Only the first listener is stored; the failure below still goes to the listener passed
        // to this call.
        if (this.rewardedListener == null) {
            this.rewardedListener = rewardedListener;
        }
        if (appId == null || StringsKt.isBlank(appId)) {
            LogUtil.Companion.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId is invalid");
            if (rewardedListener != null) {
                // For example, a placement id of "" or "  " ends here with BAD_REQUEST and no
                // load.
                rewardedListener.onRewardedAdLoadFailed(MaxAdapterError.BAD_REQUEST);
            }
            return;
        }

        LogUtil.Companion.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId=" + appId);

        // Create an object for Rewarded and set the listener
        if (movieReward == null) {
            // Created only on the first valid load; later loads reuse it and ignore a changed
            // appId.
            movieReward = new AdfurikunMovieReward(appId, activity);
            movieReward.setAdfurikunMovieRewardListener(adfurikunListener);
        }
        if (movieReward != null) {
            // Every valid call requests a load, even when one was made before.
            movieReward.load();
        }
    }

    /**
     * showRewardedAd of Adapter class (Required method)
     */
    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener rewardedListener) {
        LogUtil.Companion.debug("adfurikun", "AdfurikunMaxReward: showRewardedAd");
        if (this.rewardedListener == null) {
            this.rewardedListener = rewardedListener;
        }
        // A show before any valid load has created movieReward returns with no listener call at
        // all.
        if (movieReward == null) {
            return;
        }
        if (movieReward.isPrepared()) {
            // MAX's local extra parameters go to play(Map) only when they are present and
            // non-empty; otherwise play() is used.
            Map extras = maxAdapterResponseParameters != null ? maxAdapterResponseParameters.getLocalExtraParameters() : null;
            if (extras != null && extras.size() > 0) {
                movieReward.play(extras);
            } else {
                movieReward.play();
            }
        } else if (rewardedListener != null) {
            // A show before loading finishes is reported to the listener passed to this call, as a
            // display failure.
            rewardedListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
        }
    }

    /**
     * onDestroy of Adapter class (Required method)
     */
    @Override
    public void onDestroy() {
        // The listener is removed before the reference is dropped; after this, the next load
        // builds a new AdfurikunMovieReward and stores the listener it is given.
        if (movieReward != null) {
            movieReward.removeAdfurikunMovieRewardListener();
        }
        movieReward = null;
        rewardedListener = null;
    }
}
