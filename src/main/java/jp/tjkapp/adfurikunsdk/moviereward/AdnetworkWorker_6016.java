/*
 * Adapts Facebook Audience Network rewarded video and interstitial ads to the worker lifecycle,
 * with isRewarded choosing the format at every step. initWorker configures global AdSettings and
 * reads placement_id. preload builds a fresh ad object with a listener and starts one load,
 * guarded by the shared loading flag. The listener stores the loaded ad, destroys the one it
 * replaces, and forwards error, impression, finish and close events to the base class. play shows
 * the stored ad and marks the worker changed, isPrepared checks the stored ad is still usable, and
 * destroy releases both ads.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;

final class AdnetworkWorker_6016 extends AdnetworkWorker {
    @Override
    public String getAdnetworkName() {
        return "Facebook Audience Networks";
    }


    /**
     * Holds the ad most recently loaded for this placement. onAdLoaded replaces it, isPrepared and
     * play read it, and destroy releases it.
     */
    private RewardedVideoAd rewardedAd = null;
    private InterstitialAd interstitialAd = null;

    /**
     * Stays null until initWorker finds a non-empty placement_id, and preload does nothing while
     * it is null.
     */
    private String placementId = null;

    public AdnetworkWorker_6016() {}


    @Override
    protected void initWorker() {
        configureAdSettings();

        String pid = params.getString("placement_id");
        if (pid == null) {
            logger.debug_e("adfurikun", getLogTag() + "initWorker - placement_id is null");
        } else {
            // An empty placement_id is treated like a missing one, leaving placementId null so
            // that no load is ever started.
            if (pid.length() > 0) {
                placementId = pid;
            }
        }
    }

    /**
     * The parameter shadows the field, so the listener compares loaded ads against the id captured
     * here, not against later changes to the field.
     */
    private RewardedVideoAd createRewardedAd(final String placementId) {
        RewardedVideoAd rewardedAd = new RewardedVideoAd(mActivity.getApplicationContext(), placementId);
        rewardedAd.setAdListener(new S2SRewardedVideoAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                // Clearing loading first lets the next preload start a new load even when the
                // error below is not reported.
                loading = false;
                // Errors are forwarded only while isChanged() is true; otherwise only the flag is
                // cleared. A null error is reported as code 0 with an empty message.
                if (isChanged()) {
                    int code = 0;
                    String msg = "";
                    if (error != null) {
                        code = error.getErrorCode();
                        msg = error.getErrorMessage();
                    }

                    logger.debug("adfurikun", getLogTag() + " : Listener.onError " + code + " " + msg);

                    AdnetworkWorker_6016.this.onError(code, msg);
                    onFinished();
                }
            }

            @Override
            public void onAdLoaded(final Ad ad) {
                loading = false;
                // A null ad only clears loading; nothing is stored and no event is forwarded.
                if (ad != null) {
                    // A load for a different placement is reported as unmatched and not stored, so
                    // isPrepared keeps using the previous ad.
                    if (!placementId.equals(ad.getPlacementId())) {
                        logger.debug_e("adfurikun", getLogTag() + " : Listener.onAdLoaded placementId unmatched");
                        onUnmatched();
                    } else {
                        // The old object is destroyed only if it is a different instance;
                        // destroying the ad being stored would invalidate it.
                        if (AdnetworkWorker_6016.this.rewardedAd != null && AdnetworkWorker_6016.this.rewardedAd != ad) {
                            AdnetworkWorker_6016.this.rewardedAd.destroy();
                        }
                        AdnetworkWorker_6016.this.rewardedAd = (RewardedVideoAd) ad;
                        onLoaded();
                    }
                }

                // This log line runs for null, unmatched and matched loads alike.
                logger.debug("adfurikun", getLogTag() + " : Listener.onAdLoaded placementId=" + placementId);
            }

            @Override
            public void onAdClicked(final Ad ad) {
                logger.debug("adfurikun", getLogTag() + " : Listener.onAdClicked placementId=" + placementId);
            }

            @Override
            public void onRewardServerSuccess() {
                // Server-to-server reward results are only logged; rewards reach the base class
                // through onRewardedVideoCompleted.
                logger.debug("adfurikun", getLogTag() + " : [Server to Server] Listener.onRewardServerSuccess placementId=" + placementId);
            }

            @Override
            public void onRewardServerFailed() {
                logger.debug("adfurikun", getLogTag() + " : [Server to Server] Listener.onRewardServerFailed placementId=" + placementId);
            }

            @Override
            public void onRewardedVideoClosed() {
                logger.debug("adfurikun", getLogTag() + " : Listener.onRewardedVideoClosed");

                // Closing always reports onClosed before onFinished, whether or not the video
                // completed.
                onClosed();
                onFinished();
            }

            @Override
            public void onRewardedVideoCompleted() {
                // started makes completion count once per play, because play resets it to false.
                if (!started) {
                    logger.debug("adfurikun", getLogTag() + " : Listener.onRewardedVideoCompleted");

                    // Clearing changed here makes isPrepared able to return true again and stops
                    // later errors from being forwarded.
                    setChanged(false);

                    recordFinished();
                    onDismissed();

                    started = true;
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // In the rewarded flow started is set only by completion, so impressions stop
                // being reported once the video has completed.
                if (!started) {
                    logger.debug("adfurikun", getLogTag() + " : Listener.onLoggingImpression");

                    recordImpression();
                    onImpression();
                }
            }
        });
        return rewardedAd;
    }

    /**
     * Mirrors createRewardedAd for interstitials, but finishing is tied to dismissal and started
     * is set by the impression.
     */
    private InterstitialAd createInterstitialAd(final String placementId) {
        InterstitialAd interstitialAd = new InterstitialAd(mActivity.getApplicationContext(), placementId);

        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                loading = false;
                if (isChanged()) {
                    int code = 0;
                    String msg = "";
                    if (error != null) {
                        code = error.getErrorCode();
                        msg = error.getErrorMessage();
                    }

                    logger.debug("adfurikun", getLogTag() + " : Listener.onError " + code + " " + msg);

                    AdnetworkWorker_6016.this.onError(code, msg);
                    onFinished();
                }
            }

            @Override
            public void onAdLoaded(final Ad ad) {
                loading = false;
                if (ad != null) {
                    if (!placementId.equals(ad.getPlacementId())) {
                        logger.debug_e("adfurikun", getLogTag() + " : Listener.onAdLoaded placementId unmatched");
                        onUnmatched();
                    } else {
                        if (AdnetworkWorker_6016.this.interstitialAd != null && AdnetworkWorker_6016.this.interstitialAd != ad) {
                            AdnetworkWorker_6016.this.interstitialAd.destroy();
                        }
                        AdnetworkWorker_6016.this.interstitialAd = (InterstitialAd) ad;
                        onLoaded();
                    }
                }

                logger.debug("adfurikun", getLogTag() + " : Listener.onAdLoaded placementId=" + placementId);
            }

            @Override
            public void onAdClicked(final Ad ad) {
                logger.debug("adfurikun", getLogTag() + " : Listener.onAdClicked placementId=" + placementId);
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                logger.debug("adfurikun", getLogTag() + " : Listener.onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Dismissal is not guarded by started, and it reports finished, dismissed, closed
                // and then finished, in that order.
                logger.debug("adfurikun", getLogTag() + " : Listener.onInterstitialDismissed");

                recordFinished();
                onDismissed();
                onClosed();
                onFinished();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                if (!started) {
                    logger.debug("adfurikun", getLogTag() + " : Listener.onLoggingImpression");

                    recordImpression();
                    onImpression();
                    // Setting started here means only the first impression after each play is
                    // recorded.
                    started = true;
                }
            }
        });
        return interstitialAd;
    }

    private void configureAdSettings() {
        // Autoplay settings are global to the SDK, so they apply to both ad formats.
        AdSettings.setVideoAutoplay(true);
        AdSettings.setVideoAutoplayOnMobile(true);

        // Test ad type and test device hash are applied only when the SDK itself reports test
        // mode.
        if (AdSettings.isTestMode(mActivity.getApplicationContext())) {
            AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_46S_APP_INSTALL);
            AdSettings.addTestDevice(TestModeInfo.INSTANCE.getFanHash());
        }
    }

    @Override
    protected void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            // Nulling the fields makes a repeated destroy a no-op and makes isPrepared return
            // false afterwards.
            rewardedAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }


    @Override
    protected String getAdnetworkKey() {
        return "6016";
    }

    @Override
    protected boolean isEnable() {
        // Checks that the SDK class can be loaded, so the worker is disabled when the library is
        // absent.
        return isClassAvailable("6016", "com.facebook.ads.AdSettings");
    }

    @Override
    protected boolean isPrepared() {
        // Only the ad matching the current mode counts; for example, in rewarded mode a loaded
        // interstitial still gives false.
        boolean ret = false;
        if (isRewarded()) {
            if (rewardedAd != null) {
                // After play sets changed, this stays false until completion clears it, so the
                // same ad is not offered twice.
                ret = rewardedAd.isAdLoaded() && !rewardedAd.isAdInvalidated() && !isChanged();
            }
        } else {
            if (interstitialAd != null) {
                ret = interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated() && !isChanged();
            }
        }

        logger.debug("adfurikun", getLogTag() + ": try isPrepared: " + ret);
        return ret;
    }

    @Override
    public boolean isProvideTestMode() {
        return true;
    }

    @Override
    protected void play() {
        logger.debug("adfurikun", getLogTag() + " : play");
        // Resetting started before show lets this showing report its own impression and
        // completion.
        started = false;
        if (isRewarded()) {
            if (rewardedAd != null) {
                rewardedAd.show();
            }
        } else {
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        }

        // changed is set even when no ad was stored and nothing was shown.
        setChanged(true);
    }

    @Override
    protected void preload() {
        String pid = placementId;
        // Skips when there is no placement or a load is still outstanding, so at most one load
        // runs at a time.
        if (pid != null && !loading) {
            if (isRewarded()) {
                // A new object is made on every call; the stored ad stays in place until this one
                // loads and replaces it in onAdLoaded.
                RewardedVideoAd rewarded = createRewardedAd(pid);
                if (rewarded != null) {
                    if (!rewarded.isAdLoaded()) {
                        // The loading flag allows only one outstanding load; a fresh object is
                        // built only when no load is outstanding.
                        if (!loading) {
                            loading = true;
                            rewarded.loadAd();
                        }
                    }
                }
            } else {
                InterstitialAd interstitial = createInterstitialAd(pid);
                if (interstitial != null) {
                    if (!interstitial.isAdLoaded()) {
                        if (!loading) {
                            loading = true;
                            interstitial.loadAd();
                        }
                    }
                }
            }
        }
    }
}
