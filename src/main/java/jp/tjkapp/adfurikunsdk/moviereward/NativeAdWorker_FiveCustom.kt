/*
 * Wraps the Five ad SDK as a native-ad worker that fetches one FiveAdNative ad per slot and
 * reports the results to the shared worker base. initWorker reads app_id and slot_id from the
 * network params and initializes the Five SDK if it is not yet initialized. preload resets the
 * retry count and enters tryLoad, which either posts startLoadAd to the main thread or, while the
 * SDK is uninitialized or the slot is blank, reschedules itself every 3 seconds until the load
 * timeout. startLoadAd builds a fresh FiveAdNative and attaches lazily created, cached listeners.
 * Those listeners turn load results into native or rectangle ad info and forward click,
 * impression, replay and movie start/finish events.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener

import java.util.EnumSet

/**
 * adNetworkKey is returned unchanged by getAdNetworkKey and is passed into every ad info and error
 * object this worker creates.
 */
class NativeAdWorker_FiveCustom(private val adNetworkKey: String) : NativeAdWorker() {
    /**
     * Set only by initWorker. tryLoad will not start a load while it is null or blank, and
     * startLoadAd passes it to the FiveAdNative constructor.
     */
    private var slotId: String? = null
    /**
     * Replaced with a new instance on each startLoadAd. Its state drives isPrepared and the
     * LOADING/LOADED guard in tryLoad, and the load listener hands it to FiveParts.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * The listener fields are cached so every reload reuses the same objects. destroy clears them,
     * so the next getter call builds new ones.
     */
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    companion object {

    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    /**
     * Returns true only when both app_id and slot_id pass isAdNetworkParamsValid. A null bundle or
     * any thrown exception yields false.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return try {
            return bundle != null && isAdNetworkParamsValid(bundle.getString("app_id")) && isAdNetworkParamsValid(bundle.getString("slot_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag()}: init")

        // Without an application context the method exits here, before reading params, so neither
        // the SDK nor the package name is set.
        val appContext = AdfurikunSdk.getAppContext() ?: return

        var parameter = getAdNetworkParams()
        val fiveAppId = parameter?.getString("app_id")
        if (fiveAppId != null) {
            parameter = getAdNetworkParams()
            this.slotId = parameter?.getString("slot_id")
            if (!this.slotId.isNullOrBlank()) {
                // FiveAd is a process-wide singleton, so initialization runs only if nothing
                // initialized it earlier. Otherwise the existing configuration is kept, including
                // its formats and test flag.
                if (!FiveAd.isInitialized()) {
                    FiveAd.initialize(appContext, FiveAdConfig(fiveAppId).apply {
                        this.formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                        // Global SDK test mode forces test ads; otherwise the worker's own
                        // mIsTestMode flag decides.
                        this.isTest = if (AdfurikunSdk.isAdNetworkTestMode()) {
                            true
                        } else {
                            mIsTestMode
                        }
                    })
                }

                // Read after the init check, so the version is recorded whether this worker or an
                // earlier caller initialized the SDK.
                mSdkVersion = FiveAd.getSingleton().version.toString()
                LogUtil.debug("adfurikun", "${logTag()}: >>>>>> sdk_version:" + mSdkVersion)
            } else {
                val errorMessage = "${logTag()}: init is failed. slot_id is empty"
                LogUtil.debug_e("adfurikun", errorMessage)
                handleInitFailure(errorMessage)
            }
        } else {
            val errorMessage = "${logTag()}: init is failed. app_id is empty"
            LogUtil.debug_e("adfurikun", errorMessage)
            handleInitFailure(errorMessage)
        }

        // Reached on every path past the context check, including both failure branches, so the
        // package name is set even when init fails.
        parameter = getAdNetworkParams()
        setPackageName(parameter?.getString("package_name"))
    }

    /**
     * True only once the current FiveAdNative has reached LOADED. Before the first load, the null
     * instance makes this false.
     */
    override fun isPrepared(): Boolean {
        val result = fiveAdNative?.state == FiveAdState.LOADED
        LogUtil.debug("adfurikun", "${logTag()}: try isPrepared: $result")
        return result
    }

    override fun changeAdSize(width: Int, height: Int) {}

    /**
     * Resetting the counter gives each preload call the full retry window in tryLoad.
     */
    override fun preload() {
        setRetryCount(0)
        tryLoad()
    }

    override fun play() {}

    /**
     * Dropping these references lets a later preload create a new ad object and fresh listeners.
     */
    override fun destroy() {
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun getNativeAdView(): View? {
        return null
    }

    /**
     * Must run on the main thread, which is why tryLoad posts it there. The superclass preload is
     * called after the new ad object exists and before the listeners are attached and the async
     * load begins.
     */
    private fun startLoadAd() {

        val appContext = AdfurikunSdk.getAppContext()
        appContext?.let {
            fiveAdNative = FiveAdNative(it, slotId)
            super.preload()

            // Listeners are attached before loadAdAsync so that no callback from this load is
            // missed.
            fiveAdNative!!.setLoadListener(getLoadListener())
            fiveAdNative!!.setViewEventListener(getViewEventListener())

            // 広告取得
            fiveAdNative!!.loadAdAsync()
        }
    }

    /**
     * Clears the loading flag before re-entering tryLoad, which then either loads or schedules
     * another delayed retry.
     */
    private fun retryLoadAfterDelay() {
        mIsLoading = false
        tryLoad()
    }

    /**
     * Creates the listener on first use and returns the cached one on every later call.
     */
    private fun getLoadListener(): FiveAdLoadListener {
        if (loadListener == null) {
            loadListener =
                object : FiveAdLoadListener {
                    override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                        val slotId = fiveAdInterface.slotId
                        LogUtil.debug("adfurikun", "${logTag()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")
                        // isNativeAd selects the result type: native info also gets a media type
                        // taken from the creative, while rectangle info does not.
                        if (isNativeAd()) {
                            val infoParts = FiveParts(this@NativeAdWorker_FiveCustom, null, fiveAdNative)
                            val info = AdfurikunNativeAdInfo(
                                this@NativeAdWorker_FiveCustom,
                                getAdNetworkKey(),
                                slotId,
                                infoParts)
                            // MOVIE maps to Movie, IMAGE maps to Image, and any other creative
                            // type maps to Unknown.
                            when (fiveAdInterface.creativeType) {
                                CreativeType.MOVIE -> {
                                    info.setMediaTypeStatus(AdNetworkWorkerCommon.MediaType.Movie.name)
                                }
                                CreativeType.IMAGE -> {
                                    info.setMediaTypeStatus(AdNetworkWorkerCommon.MediaType.Image.name)
                                }
                                else -> {
                                    info.setMediaTypeStatus(AdNetworkWorkerCommon.MediaType.Unknown.name)
                                }
                            }
                            notifyLoadSuccess(info)
                        } else {
                            val infoParts = FiveParts(this@NativeAdWorker_FiveCustom, null, fiveAdNative)
                            val info = AdfurikunRectangleAdInfo(
                                this@NativeAdWorker_FiveCustom,
                                getAdNetworkKey(),
                                slotId,
                                infoParts)
                            notifyLoadSuccess(info)
                        }
                    }

                    override fun onFiveAdLoadError(
                        fiveAdInterface: FiveAdInterface,
                        fiveAdErrorCode: FiveAdErrorCode) {
                        LogUtil.debug("adfurikun",
                            "${logTag()}: FiveAdLoadListener.onFiveAdLoadError slotId:${fiveAdInterface.slotId}, errorCode: ${fiveAdErrorCode.value}")
                        // The error is reported, to both sendLoadFail and notifyLoadFail, only
                        // while the current ad object is not LOADED.
                        if (fiveAdNative?.state != FiveAdState.LOADED) {
                            sendLoadFail(getAdNetworkKey(), fiveAdErrorCode.value)
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(), fiveAdErrorCode.value))
                        }
                    }
                }
        }
        return loadListener
            ?: throw NullPointerException("null cannot be cast to non-null type com.five_corp.ad.FiveAdLoadListener")
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        if (viewEventListener == null) {
            viewEventListener = object : FiveAdViewEventListener {
                override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdClick")
                    notifyClick()
                }

                override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdClose")
                }

                override fun onFiveAdImpression(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdImpression")
                    // An impression starts the viewability check instead of being reported
                    // directly.
                    createViewableChecker()
                }

                override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdPause")
                }

                override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdRecover")
                }

                override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdReplay")
                    // Marks the ad as replayed in the base class state.
                    setReplayed(true)
                }

                override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdResume")
                }

                override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdStall")
                }

                override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdStart: slotId:${fiveAdInterface.slotId}")
                    // Movie start, and movie finish below, are forwarded only when movie
                    // notifications are not disabled.
                    if (!isMovieNotificationDisabled()) {
                        notifyMovieStart()
                    }
                }

                override fun onFiveAdViewError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                    LogUtil.debug("adfurikun",
                            "${logTag()}: FiveAdViewEventListener.onFiveAdViewError slotId:${fiveAdInterface.slotId}, errorCode:${fiveAdErrorCode.value}")
                    // View errors are reported through sendLoadFail only; notifyLoadFail is not
                    // called here.
                    sendLoadFail(getAdNetworkKey(), fiveAdErrorCode.value)
                }

                override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logTag()}: FiveAdViewEventListener.onFiveAdViewThrough")
                    if (!isMovieNotificationDisabled()) {
                        notifyMovieFinish(true)
                    }
                }

            }
        }
        return viewEventListener
            ?: throw NullPointerException("null cannot be cast to non-null type com.five_corp.ad.FiveAdViewEventListener")
    }

    /**
     * Has three outcomes: start a load, give up once the timeout is reached, or schedule a retry
     * in 3 seconds.
     */
    private fun tryLoad() {
        if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
            // A missing ad object counts as NOT_LOADED, so the first load proceeds.
            val state = fiveAdNative?.state ?: FiveAdState.NOT_LOADED
            // 広告取得中または取得済みの場合は再取得しない
            if (state == FiveAdState.LOADING || state == FiveAdState.LOADED) {
                return
            }

            // 再生成と広告取得
            try {
                // If there is no main-thread handler, nothing is posted and no retry is scheduled.
                // An exception while posting ends the attempt the same way.
                AdfurikunSdk.getMainThreadHandler()?.post {
                    startLoadAd()
                } ?: return
            } catch (e: Exception) {
                return
            }
        } else if (getRetryCount() * 3000L >= getLoadTimeoutSeconds() * 1000L) {
            // 3秒毎に再試行し、難しければアウト
            LogUtil.detail("adfurikun", "${logTag()}: Retry Time Out")
        } else {
            // Each retry adds 3000 ms to the elapsed estimate. With a 10-second load timeout,
            // counts 0 to 3 (0, 3000, 6000 and 9000 ms) schedule retries, and count 4 (12000 ≥
            // 10000) ends with the time-out log, so four delayed retries occur.
            setRetryCount(getRetryCount() + 1)
            // Without a main-thread handler the count still rises, but no retry runs.
            AdfurikunSdk.getMainThreadHandler()?.postDelayed({
                retryLoadAfterDelay()
            }, 3000)
            LogUtil.detail("adfurikun", "${logTag()}: !isInitialized() Retry")
        }
    }
}
