/*
 * Drives the older Google Mobile Ads interstitial object, in which a single InterstitialAd is
 * created with its unit id and listener and then loaded and shown in place. init builds that
 * object only for a non-null activity and a non-blank id. load and play act on it, and isPrepared
 * and isLoading ask it for its state. One cached AdListener turns its events into calls on an
 * AdMobLowerFullScreenListener. The ad object is not dropped after closing, so the same object can
 * be loaded again; destroy clears it, after which every method does nothing until init runs again.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import kotlin.text.StringsKt;

public final class AdMobLowerInterstitial {
    /**
     * Null until init succeeds; while it is null, load and play do nothing and isPrepared and
     * isLoading return false.
     */
    private InterstitialAd interstitialAd = null;

    private AdMobLowerFullScreenListener fullScreenListener = null;

    private AdListener adListener = null;
    /**
     * Builds the listener once and reuses it for every ad object that init creates, until destroy
     * clears it.
     */
    private AdListener createAdListener() {
        if (adListener == null) {
            adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    AdMobLowerFullScreenListener listener = AdMobLowerInterstitial.this.fullScreenListener;
                    if (listener != null) {
                        listener.onPrepareSuccess();
                    }
                }

                public void onAdFailedToLoad(int adError) {
                    AdMobLowerFullScreenListener listener = AdMobLowerInterstitial.this.fullScreenListener;
                    if (listener != null) {
                        // The integer error code is passed on unchanged, with no message.
                        listener.onPrepareFailure(adError);
                    }
                }

                @Override
                public void onAdOpened() {
                    AdMobLowerFullScreenListener listener = AdMobLowerInterstitial.this.fullScreenListener;
                    if (listener != null) {
                        listener.onStartPlaying();
                    }
                }

                @Override
                public void onAdClicked() {
                    AdMobLowerFullScreenListener listener = AdMobLowerInterstitial.this.fullScreenListener;
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onAdImpression() {
                }

                @Override
                public void onAdClosed() {
                    AdMobLowerFullScreenListener listener = AdMobLowerInterstitial.this.fullScreenListener;
                    if (listener != null) {
                        listener.onFinishPlaying();
                    }
                    // Read again because onFinishPlaying may replace the listener or call destroy;
                    // onAdClose then goes to whichever listener is current.
                    listener = AdMobLowerInterstitial.this.fullScreenListener;
                    if (listener != null) {
                        listener.onAdClose();
                    }
                }
            };
        }

        return adListener;
    }

    /**
     * Each successful call replaces the previous ad object with a new one that shares the cached
     * listener; a null activity or a null, empty or whitespace-only id leaves the current object
     * unchanged.
     */
    public final void init(Activity activity, String adUnitId) {
        if (activity != null && adUnitId != null && !StringsKt.isBlank(adUnitId)) {
            InterstitialAd ad = new InterstitialAd(activity);
            interstitialAd = ad;

            ad.setAdUnitId(adUnitId);
            ad.setAdListener(createAdListener());
        }
    }

    /**
     * Clears the ad object, listener and callback; init and setListener must run again before
     * anything works.
     */
    public final void destroy() {
        interstitialAd = null;
        adListener = null;
        fullScreenListener = null;
    }

    public final void setListener(AdMobLowerFullScreenListener listener) {
        this.fullScreenListener = listener;
    }

    /**
     * Readiness comes from the ad object itself rather than from a field kept here.
     */
    public final boolean isPrepared() {
        InterstitialAd ad = interstitialAd;
        if (ad != null) {
            return ad.isLoaded();
        }
        return false;
    }

    public final boolean isLoading() {
        InterstitialAd ad = interstitialAd;
        if (ad != null) {
            return ad.isLoading();
        }
        return false;
    }

    /**
     * Lint's MissingPermission check is suppressed for this method.
     */
    @SuppressLint("MissingPermission")
    public final void load(Boolean nonPersonalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (nonPersonalized != null){
            Bundle extras = new Bundle();
            extras.putString("npa", nonPersonalized ? "1" : "0");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // Without an ad object from init, the built request is discarded and no listener event
        // follows.
        InterstitialAd ad = interstitialAd;
        if (ad != null) {
            ad.loadAd(builder.build());
        }
    }

    /**
     * No readiness check is made here; isPrepared is the way to check first.
     */
    public final void play(){
        InterstitialAd ad = interstitialAd;
        if (ad != null) {
            ad.show();
        }
    }
}
