/*
 * Loads and shows a single app-open ad through the Google Mobile Ads SDK within the base worker's
 * event flow. initWorker reads ad_unit_id from the params. preload starts AppOpenAd.load with a
 * load callback that stores the ad and reports success or failure. play attaches a full-screen
 * callback and shows the stored ad on the current activity. The callbacks clear the stored ad
 * after dismissal or a show failure, so each loaded ad is shown at most once and a new preload is
 * needed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenAdWorker_AdMob(adNetworkKey: String) : AppOpenAdWorker() {

    companion object {
    }

    private val mAdNetworkKey = adNetworkKey
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var adUnitId: String? = null

    override val adNetworkKey: String
        get() = mAdNetworkKey
    override val adNetworkName: String
        get() = "AdMob"

    override fun isProvideTestMode(): Boolean = false

    /**
     * Valid only when the bundle is non-null and its ad_unit_id passes isAdNetworkParamsValid; a
     * null bundle or any exception gives false.
     */
    override fun isCheckParams(data: Bundle?): Boolean {
        return try {
            var isParamsReady = false
            data?.let {
                isParamsReady = isAdNetworkParamsValid(it.getString("ad_unit_id"))
            }
            isParamsReady
        } catch (e: Exception) {
            false
        }
    }

    /**
     * An empty unit id is logged and reported as a severe error but does not stop init; preload
     * will then request with an empty id.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")
        adUnitId = getParamsBundle()?.getString("ad_unit_id")
        if (adUnitId.isNullOrBlank()) {
            val detail = getLogPrefix() + ": init is failed. ad_unit_id is empty"
            LogUtil.debug("adfurikun", detail)
            AdfurikunEventTracker.sendSevereError(errorMessage = detail, getInfo = mGetInfo)
        }
    }

    /**
     * Skips while a load is running. With no app context nothing happens, and super.preload, which
     * sets the lookup id and start time, runs only once a load request is about to be made.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", getLogPrefix() + ": preload - already loading... skip")
            return
        }
        AdfurikunSdk.getAppContext()?.let { context ->
            val callback = getLoadCallback() ?: return
            super.preload()
            val adRequest = AdRequest.Builder().build()
            AppOpenAd.load(
                context,
                adUnitId ?: "",
                adRequest,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                callback
            )
        }
    }

    /**
     * True only between a successful load and the ad being dismissed, failing to show or the
     * worker being destroyed.
     */
    override fun isPrepared(): Boolean {
        val prepared = appOpenAd != null
        LogUtil.debug("adfurikun", getLogPrefix() + ": try isPrepared: " + prepared)
        return prepared
    }

    /**
     * When no ad is loaded or no activity is current, nothing is shown and the flags stay as they
     * were. mIsFailedPlaying is reset so a failure from an earlier show does not suppress the
     * finish report.
     */
    override fun play() {
        super.play()
        appOpenAd?.let { ad ->
            AdfurikunSdk.getCurrentActivity()?.let { activity ->
                mIsPlaying = true
                mIsFailedPlaying = false
                ad.setFullScreenContentCallback(getFullScreenCallback())
                ad.show(activity)
            }
        }
    }

    /**
     * With the callbacks cleared, the next getter call builds new ones.
     */
    override fun destroy() {
        super.destroy()
        appOpenAd = null
        loadCallback = null
        fullScreenCallback = null
    }

    /**
     * Built once and reused across preloads. onAdLoaded stores the ad before notifying, so a
     * listener that checks isPrepared in onLoadSuccess sees true.
     */
    private fun getLoadCallback(): AppOpenAd.AppOpenAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": AppOpenAdLoadCallback.onAdLoaded")
                    appOpenAd = ad
                    notifyLoadSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": AppOpenAdLoadCallback.onAdFailedToLoad code: " + adError.code)
                    notifyLoadError(adError.code, adError.message)
                    appOpenAd = null
                }
            }
        }
        return loadCallback
    }

    private fun getFullScreenCallback(): FullScreenContentCallback? {
        if (fullScreenCallback == null) {
            fullScreenCallback = object : FullScreenContentCallback() {

                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": FullScreenContentCallback.onAdClicked")
                }

                // Clearing the ad first makes isPrepared false before the close is reported.
                override fun onAdDismissedFullScreenContent() {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": FullScreenContentCallback.onAdDismissedFullScreenContent")
                    appOpenAd = null
                    // Report the finished playback unless it already failed
                    if (!mIsFailedPlaying) {
                        handlePlayFinish()
                    }
                    notifyAdClose()
                }

                // notifyPlayFail sets mIsFailedPlaying, so any later dismissal skips
                // handlePlayFinish.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": FullScreenContentCallback.onAdFailedToShowFullScreenContent code: " + adError.code)
                    appOpenAd = null
                    notifyPlayFail(adError.code, adError.message)
                }

                // The impression, not onAdShowedFullScreenContent, marks a successful play and
                // sets the lookup id used by the close event.
                override fun onAdImpression() {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": FullScreenContentCallback.onAdImpression")
                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": FullScreenContentCallback.onAdShowedFullScreenContent")
                    // NOTE:
                    // AppOpenAdはimpression検知対応
                }
            }
        }
        return fullScreenCallback
    }
}
