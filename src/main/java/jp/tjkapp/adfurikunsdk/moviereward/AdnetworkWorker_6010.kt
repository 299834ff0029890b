/*
 * Connects the AMoAd interstitial video SDK to the AdnetworkWorker lifecycle under the network key
 * "6010". initWorker reads sid and tag from params and, when sid is not blank, gets a shared
 * AMoAdInterstitialVideo and attaches one listener to it. preload loads that video on the UI
 * thread, isPrepared reports whether it can be shown, and play shows it. The listener turns SDK
 * callbacks into the base class's handle, notify and record calls, and the inherited started flag
 * keeps start and completion from being reported twice.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult

internal class AdnetworkWorker_6010 constructor(): AdnetworkWorker() {
    private var sid: String? = null
    private var tag: String? = null

    private var video: AMoAdInterstitialVideo? = null

    // AMoAdInterstitialVideo用リスナー
    private var listener: AMoAdInterstitialVideo.Listener ?= null

    /**
     * Builds the listener on the first call and returns the same object after that; destroy sets
     * it back to null, so the next call builds a new one.
     */
    private fun getListener(): AMoAdInterstitialVideo.Listener {
        if (listener == null) {
            listener = object : AMoAdInterstitialVideo.Listener {
                override fun onClick(adInterstitialVideo: AMoAdInterstitialVideo) {
                    // クリックのコールバック。
                    logger.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onClick")
                }

                // started is set only here and reset only by play, so a repeated onComplete after
                // a single play returns early and the finish is recorded once.
                override fun onComplete(adInterstitialVideo: AMoAdInterstitialVideo) {
                    // 再生完了のコールバック。
                    if (started) { return }
                    logger.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onComplete")
                    recordFinished()
                    handleCompleted()
                    started = true
                }

                override fun onDismissed(adInterstitialVideo: AMoAdInterstitialVideo) {
                    // 動画が閉じたときのコールバック。
                    logger.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onDismissed")
                    // The base class handles the dismissal before the closed notification goes
                    // out; onFailed uses the same order.
                    handleDismissed()
                    notifyClosed()
                }

                override fun onFailed(adInterstitialVideo: AMoAdInterstitialVideo) {
                    // 広告表示が失敗した時のコールバック。
                    logger.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onFailed")
                    handleFailed()
                    notifyClosed()
                }

                override fun onLoad(adInterstitialVideo: AMoAdInterstitialVideo, result: AdResult) {
                    // プリロードのコールバック。
                    logger.debug("adfurikun", logTag() + ": AMoAdInterstitialVideo.Listener().onLoad : " + result.name)

                    // Success marks the ad as loaded; Failure and Empty are both treated as a
                    // failed load; any other result is only logged.
                    when (result) {
                        AdResult.Success -> handleLoadSuccess()
                        AdResult.Failure, AdResult.Empty -> handleLoadFailure()
                        else -> {} // ignore
                    }
                }

                override fun onShown(adInterstitialVideo: AMoAdInterstitialVideo) {
                    // 動画の表示に成功した時
                    logger.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onShown")
                }

                // If completion has already set started, a late onStart is ignored, so no second
                // impression is recorded.
                override fun onStart(adInterstitialVideo: AMoAdInterstitialVideo) {
                    // 再生開始のコールバック。
                    if (started) { return }
                    logger.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onStart")
                    notifyStarted()
                    recordImpression()
                }
            }
        }
        return listener as AMoAdInterstitialVideo.Listener
    }

    override protected fun initWorker() {
        logger.debug("adfurikun", "${logTag()} init")
        sid = params.getString("sid")
        tag = params.getString("tag")

        // With a missing or blank sid no video is created, so isPrepared stays false and preload
        // and play have nothing to act on.
        if (!sid.isNullOrBlank()) {
            video = AMoAdInterstitialVideo.sharedInstance(activity!!.applicationContext, sid, tag)
            if (video != null) {
                // The user can cancel the video unless the inherited isCancelDisabled flag is set.
                video!!.setCancellable(!isCancelDisabled)
                video!!.setListener(getListener())
            } else {
                logger.debug("adfurikun", "${logTag()} : init is failed. sid : ${sid} tag : ${tag}")
            }
        }
    }

    override protected fun isEnable(): Boolean {
        return isClassAvailable("6010", "com.amoad.AMoAdInterstitialVideo")
    }

    override protected fun isPrepared(): Boolean {
        var b = false
        // play sets isChanged, so this returns false while it is true, even if the SDK reports a
        // loaded ad.
        if (video != null && video!!.isLoaded() && !isChanged) {
            b = true
        }
        logger.debug("adfurikun", "${logTag()}: try isPrepared: $b")
        return b
    }

    override protected fun play() {
        logger.debug("adfurikun", "${logTag()} : play")
        // Resetting started lets the listener report the start and completion of this new showing.
        started = false
        video?.show(activity!!.applicationContext)
        isChanged = true
    }

    override protected fun preload() {
        // The load runs on the UI thread and is skipped when there is no activity, no video, or an
        // ad is already loaded.
        activity?.runOnUiThread {
            var v = video
            if (v != null && !v.isLoaded()) {
                v.load(activity!!.applicationContext)
            }
        }
    }
    
    override protected fun destroy() {
        super.destroy()

        // The shared video is dismissed and released after the base cleanup, and the listener is
        // dropped with it.
        video?.dismiss(activity!!.applicationContext)
        video = null

        listener = null
    }

    override fun getAdnetworkName(): String {
        return "AMoAd"
    }

    override fun getAdnetworkKey(): String {
        return "6010"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }
}
