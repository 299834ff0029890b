/*
 * Connects the IronSource demand-only rewarded video and interstitial ads to the AdNetworkWorker
 * base class. initWorker reads app_key and instance_id from adNetworkParams, initializes
 * IronSource and passes on the consent, age and gender options. preload and play register the
 * listener for the current mode, created once and cached, and then load or show by instanceId. The
 * listener callbacks act only when the reported instanceId equals this worker's, and turn them
 * into the base class's notify calls. mIsPlaying and activityClassName together track the first
 * activity created during playback, so IronSource can be paused on it and resumed when it is
 * destroyed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

//アイアンソース動画ワーカー
internal class AdNetworkWorker_IronSource(

        //動画ネットワークキー
        override val adNetworkKey: String

) : AdNetworkWorker() {

    // IronSource特有の値
    private var instanceId: String? = null

    /**
     * Built on the first call to getRewardedVideoListener and reused after that, so every
     * registration passes the same object.
     */
    private var rewardedVideoListener: ISDemandOnlyRewardedVideoListener? = null

    /**
     * Built on the first call to getInterstitialListener and reused after that, so every
     * registration passes the same object.
     */
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null

    /**
     * Class name of the first Activity created after play() while mIsPlaying is true; null means
     * no playback activity is being tracked. It is cleared by play() and by
     * notifyActivityDestroyed when the names match.
     */
    private var activityClassName: String? = null

    //動画ワーカー名を設定
    override val adNetworkName: String
        get() = "IronSource"

    //前準備済みか戻す
    override fun isPrepared(): Boolean {
        // Asks IronSource about the mode chosen by isInterstitial, keyed by instanceId, which
        // stays null until initWorker has stored it.
        return if (isInterstitial) {
            IronSource.isISDemandOnlyInterstitialReady(instanceId)

        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
        }.also {
            // Logs the answer without changing the returned value.
            LogUtil.debug("adfurikun", workerName + ": try isPrepared: " + it)
        }
    }

    // テストモード
    override fun isProvideTestMode(): Boolean {
        // Reports that this network offers no test mode.
        return false
    }

    //パラメータを持っているかチェックする
    override fun isCheckParams(bundle: Bundle?): Boolean {

        // Stays false unless both keys pass validation; a null bundle or any exception while
        // reading also gives false.
        var isParams = false

        bundle?.let {

            try {
                val appKey = it.getString("app_key")
                // instance_id is read only after app_key has passed, so both keys must be valid
                // for a true result.
                if (isAdNetworkParamsValid(appKey)) {

                    val instanceId = it.getString("instance_id")
                    if (isAdNetworkParamsValid(instanceId)) {

                        isParams = true
                    }
                }
            } catch (e: Exception) {
            }
        }
        return isParams
    }

    //初期化
    override fun initWorker() {
        // If there is no current activity, the whole body is skipped: IronSource is not
        // initialized and no failure is reported.
        LogUtil.debug("adfurikun", workerName + ": init")

        // コンテキストを取得
        AdfurikunSdk.currentActivity?.let { activity ->

            var errorInfo: String? = null
            // Only a null app_key reaches the failure branch. instance_id is stored as read, even
            // when it is null.
            adNetworkParams?.getString("app_key")?.let { appKey ->
                this@AdNetworkWorker_IronSource.instanceId =
                        adNetworkParams?.getString("instance_id")
                // 初期化
                IronSource.initISDemandOnly(
                        activity.applicationContext,
                        appKey,
                        IronSource.AD_UNIT.REWARDED_VIDEO,
                        IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.BANNER
                )
                // パーソナライズ広告のための情報連携
                AdfurikunMovieOptions.let { options ->
                    options.hasUserConsent?.let {
                        // Consent is sent only when the option is set; when it is null, IronSource
                        // keeps its own setting.
                        IronSource.setConsent(it)
                    }
                    // The segment is created lazily, so setSegment is called only when age or
                    // gender supplies a value.
                    var segment: IronSourceSegment? = null
                    // An age of 0 or less counts as unknown: no age is set on the segment and no
                    // child-directed metadata is sent.
                    if (options.commonUserAge > 0) {
                        segment = IronSourceSegment()
                        segment.setAge(options.commonUserAge)
                        // The threshold is strict. For example, age 12 sends "true" and age 13
                        // sends "false".
                        IronSource.setMetaData(
                                "is_child_directed",
                                if (options.commonUserAge < 13) "true" else "false"
                        )
                    }
                    // OTHER sends no gender. MALE maps to "Male", and any other value maps to
                    // "female".
                    if (options.commonUserGender != AdfurikunSdk.Gender.OTHER) {
                        if (segment == null) {
                            segment = IronSourceSegment()
                        }
                        segment.setGender(if (options.commonUserGender == AdfurikunSdk.Gender.MALE) {
                            "Male"
                        } else {
                            "female"
                        })
                    }
                    if (segment != null) {
                        IronSource.setSegment(segment)
                    }
                }
            } ?: kotlin.run {
                // This is the only place errorInfo is set, so a failure is reported only when
                // app_key is missing.
                errorInfo = workerName + ": init is failed. app_key is empty"
            }

            // Logs the failure and passes the same text to notifyInitFailed.
            errorInfo?.apply {
                LogUtil.debug_e("adfurikun", this)
                notifyInitFailed(this)
            }

        }

    }

    /**
     * Starts loading an ad for the current mode, keyed by the instanceId stored in initWorker.
     */
    override fun preload() {
        // Returns before super.preload when a load is already in progress, so overlapping loads
        // are not started.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", workerName + ": preload - already loading... skip")
            return
        }

        // Without a current activity, nothing is loaded and no error is reported.
        AdfurikunSdk.currentActivity?.let { activity ->

            super.preload()

            // The listener is registered again before each load because the setter is static on
            // IronSource; the instanceId check in each callback filters out events for other
            // instances.
            if (isInterstitial) {
                IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())
                IronSource.loadISDemandOnlyInterstitial(activity, instanceId)

            } else {
                IronSource.setISDemandOnlyRewardedVideoListener(getRewardedVideoListener())
                IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
            }
        }
    }

    //再生
    override fun play() {
        // Calls the base class first, then marks playback and clears any previous activity name.
        super.play()

        mIsPlaying = true
        // Clearing the name lets notifyActivityCreated capture the first activity that opens
        // during this playback.
        activityClassName = null
        // The listener is registered again before showing, for the same reason as in preload.
        if (isInterstitial) {
            IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())
            IronSource.showISDemandOnlyInterstitial(instanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(getRewardedVideoListener())
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
    }

    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)
        // Only the first non-null activity created while playing is recorded and paused. Later
        // ones are ignored while a name is held.
        if (activity != null && mIsPlaying && activityClassName.isNullOrBlank()) {
            activityClassName = activity::class.java.name
            IronSource.onPause(activity)
        }
    }

    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)

        // A null activity gives an empty name, which never matches a recorded class name.
        val className = activity?.javaClass?.name ?: ""

        // Resumes only when the destroyed activity has the recorded class name, then clears the
        // name so the resume happens once per playback.
        if (!activityClassName.isNullOrBlank() && activityClassName == className) {
            IronSource.onResume(activity)
            activityClassName = null
        }
    }

    /**
     * Returns the cached listener or builds and caches a new one. Each callback ignores the event
     * when this worker's instanceId is blank or differs from the reported one.
     */
    private fun getInterstitialListener() = interstitialListener ?: object : ISDemandOnlyInterstitialListener {

            override fun onInterstitialAdClicked(instanceId: String?) {
                if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                        && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                    LogUtil.debug(
                            "adfurikun", workerName + ": ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: " + instanceId
                    )
                }
            }

            // Runs the close sequence in order: onBeforeAdClose, notifyAdClose, then
            // onAfterAdClose.
            override fun onInterstitialAdClosed(instanceId: String?) {
                if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                        && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                    LogUtil.debug(
                            "adfurikun", workerName + ": ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: " + instanceId
                    )
                    onBeforeAdClose()
                    notifyAdClose()
                    onAfterAdClose()
                }
            }

            // A load failure is reported twice: first through notifyLoadError with the flag set to
            // true, then as an AdNetworkError. A null error gives code 0 and an empty message.
            override fun onInterstitialAdLoadFailed(instanceId: String?, adapterError: IronSourceError?) {
                if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                        && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                    LogUtil.debug(
                            "adfurikun",
                            workerName + ": ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: " + instanceId
                                    + ", errorCode: " + adapterError?.errorCode
                                    + ", errorMessage: " + adapterError?.errorMessage
                    )
                    // loadError
                    notifyLoadError(
                            adNetworkKey,
                            adapterError?.errorCode ?: 0,
                            adapterError?.errorMessage ?: "",
                            true
                    )

                    // error
                    notifyError(
                            AdNetworkError(
                                    adNetworkKey,
                                    adapterError?.errorCode ?: 0,
                                    adapterError?.errorMessage ?: ""
                            )
                    )
                }
            }

            // Passes the open event to onAdOpened.
            override fun onInterstitialAdOpened(instanceId: String?) {
                if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                        && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                    LogUtil.debug(
                            "adfurikun", workerName + ": ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: " + instanceId
                    )
                    onAdOpened()
                }
            }

            // Readiness of the interstitial is reported through notifyPrepareSuccess.
            override fun onInterstitialAdReady(instanceId: String?) {
                if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                        && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                    LogUtil.debug(
                            "adfurikun", workerName + ": ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: " + instanceId
                    )
                    notifyPrepareSuccess()
                }
            }

            // A show failure goes only to notifyShowError, with code 0 and an empty message when
            // the error is null.
            override fun onInterstitialAdShowFailed(instanceId: String?, adapterError: IronSourceError?) {
                if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                        && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                    LogUtil.debug(
                            "adfurikun", workerName + ": ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: " + instanceId
                            + ", errorCode: " + adapterError?.errorCode
                            + ", errorMessage: " + adapterError?.errorMessage
                    )
                    // error
                    notifyShowError(
                            adapterError?.errorCode ?: 0,
                            adapterError?.errorMessage ?: ""
                    )
                }
            }

        }.also {
            interstitialListener = it
        }

    /**
     * Works like getInterstitialListener: the listener is built once, cached, and filters events
     * by instanceId.
     */
    private fun getRewardedVideoListener() = rewardedVideoListener
                ?: object : ISDemandOnlyRewardedVideoListener {

                    override fun onRewardedVideoAdClicked(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                                && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug(
                                    "adfurikun", workerName + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: " + instanceId
                            )
                        }
                    }

                    // Runs the same close sequence as the interstitial listener: onBeforeAdClose,
                    // notifyAdClose, then onAfterAdClose.
                    override fun onRewardedVideoAdClosed(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                                && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug(
                                    "adfurikun", workerName + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: " + instanceId
                            )
                            onBeforeAdClose()
                            notifyAdClose()
                            onAfterAdClose()
                        }
                    }

                    // Reports the failure both to notifyLoadError and to notifyError, with the
                    // same defaults for a null error as the interstitial path.
                    override fun onRewardedVideoAdLoadFailed(instanceId: String?, adapterError: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                                && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug(
                                    "adfurikun",
                                    workerName + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: " + instanceId
                                    + ", errorCode: " + adapterError?.errorCode
                                    + ", errorMessage: " + adapterError?.errorMessage
                            )
                            // loadError
                            notifyLoadError(
                                    adNetworkKey,
                                    adapterError?.errorCode ?: 0,
                                    adapterError?.errorMessage ?: "",
                                    true
                            )

                            // error
                            notifyError(
                                    AdNetworkError(
                                            adNetworkKey,
                                            adapterError?.errorCode ?: 0,
                                            adapterError?.errorMessage ?: ""
                                    )
                            )
                        }
                    }

                    // Only logs; this callback calls no notify method.
                    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                                && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug(
                                    "adfurikun", workerName + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: " + instanceId
                            )
                        }
                    }

                    // Passes the open event to onAdOpened.
                    override fun onRewardedVideoAdOpened(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                                && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug(
                                    "adfurikun", workerName + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: " + instanceId
                            )
                            onAdOpened()
                        }
                    }

                    // Only logs; this callback calls no notify method.
                    override fun onRewardedVideoAdRewarded(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                                && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug(
                                    "adfurikun", workerName + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: " + instanceId
                            )
                        }
                    }

                    // A show failure goes only to notifyShowError, with code 0 and an empty
                    // message when the error is null.
                    override fun onRewardedVideoAdShowFailed(instanceId: String?, adapterError: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank()
                                && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug(
                                    "adfurikun", workerName + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: " + instanceId
                                    + ", errorCode: " + adapterError?.errorCode
                                    + ", errorMessage: " + adapterError?.errorMessage
                            )
                            // error
                            notifyShowError(
                                    adapterError?.errorCode ?: 0,
                                    adapterError?.errorMessage ?: ""
                            )
                        }
                    }

                }.also {
                    rewardedVideoListener = it
                }

    companion object {
    }
}
