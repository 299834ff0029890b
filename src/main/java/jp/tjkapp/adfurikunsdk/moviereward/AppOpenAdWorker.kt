/*
 * Builds app-open ad workers from a network key and gives them a shared event path. createWorker
 * maps the key to a network name, then to a class name in this package, and creates that class by
 * reflection. After init, a subclass drives its SDK and calls the notify methods. Each notify
 * method sends a tracking event and forwards to WorkerListener. Play and close callbacks are
 * posted to the main thread, while load callbacks run on the caller's thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {

    interface WorkerListener {
        fun onLoadSuccess(adnwKey: String)
        fun onLoadFail(error: AdNetworkError)
        fun onStartPlaying(adData: AppOpenAdData)
        fun onFailedPlaying(adData: AppOpenAdData, error: AdfurikunMovieError)
        fun onAdClose(adData: AppOpenAdData)
    }

    companion object {
        const val PLAY_ERROR_EVENT_TYPE = "play_error"

        /**
         * Returns null when no class name results, when the class or its public String constructor
         * cannot be found or invoked, or when the instance is not an AppOpenAdWorker; every
         * exception is caught and logged, so callers only need a null check.
         */
        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            return try {
                val name = getWorkerClassName(adNetworkKey)
                if (name.isBlank()) {
                    LogUtil.debug_e("adfurikun", "createWorker " + adNetworkKey + ": sdk not found.")
                    null
                } else {
                    LogUtil.debug("adfurikun", "AppOpenAdWorker_ workerName[" + name + "]")
                    Class.forName(name)
                        .getConstructor(String::class.java)
                        .newInstance(adNetworkKey)
                        .let { it as? AppOpenAdWorker }
                }
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "createWorker failed. " + adNetworkKey)
                null
            }
        }

        private fun dispatchStartPlaying(worker: AppOpenAdWorker) {
            worker.workerListener?.onStartPlaying(worker.adData)
        }

        private fun dispatchFailedPlaying(worker: AppOpenAdWorker) {
            worker.workerListener?.onFailedPlaying(
                worker.adData,
                AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE)
            )
        }

        private fun dispatchAdClose(worker: AppOpenAdWorker) {
            worker.workerListener?.onAdClose(worker.adData)
        }

        /**
         * Example: key "6160" becomes "AdMob", giving this package's name plus
         * ".AppOpenAdWorker_AdMob". An unmatched key yields blank names and so an empty string,
         * which createWorker treats as sdk not found. The result also depends on isEnable.
         */
        private fun getWorkerClassName(adNetworkKey: String): String {
            val adNetworkName = convertAdNetworkKeyToName(adNetworkKey)
            val (sdkName, sdkClass) = when (adNetworkName) {
                "AdMob" -> arrayOf("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
                "Mintegral" -> arrayOf("Mintegral", "com.mbridge.msdk.MBridgeSDK")
                "Pangle" -> arrayOf("Pangle", "com.bytedance.sdk.openadsdk.TTAdSdk")
                else -> arrayOf("", "")
            }
            return if (isEnable(adNetworkKey, sdkClass) && !sdkName.isBlank()) {
                AppOpenAdWorker::class.java.`package`?.name + ".AppOpenAdWorker_" + sdkName
            } else {
                ""
            }
        }

        /**
         * Each group of keys maps to one network name; any other key gives an empty string.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            return when (adNetworkKey) {
                // Pangle
                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094" -> "Pangle"

                // Admob
                "6019",
                "6160",
                "6161",
                "6162",
                "6163",
                "6164" -> "AdMob"

                // Mintegral
                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125" -> "Mintegral"

                else -> ""
            }
        }
    }

    /**
     * Stays 3 until init replaces it with the configured value, or with 3 again when that config
     * chain is null.
     */
    var adnwTimeout: Int = 3
    private var mAdData: AppOpenAdData? = null
    var mGetInfo: GetInfo? = null
    var workerListener: WorkerListener? = null
    /**
     * Set by preload and read by notifyLoadSuccess to measure load time.
     */
    private var loadStartTime: Long = 0L

    // Falls back to a fresh instance when init() has not run yet or the worker was destroyed
    private val adData: AppOpenAdData
        get() = mAdData ?: AppOpenAdData(getParams(), adNetworkKey, adNetworkName)

    /**
     * Must run before preload or play. It fills params and builds the AppOpenAdData that the
     * dispatch helpers pass to the listener, then calls initWorker last so the subclass can read
     * the params just set. The worker timeout comes from the argument, while the field comes from
     * the config.
     */
    fun init(adInfoDetail: AdInfoDetail?, getInfo: GetInfo?, params: String?, customParams: String?, adnwTimeout: Int) {
        initCommon(adInfoDetail)
        mAdInfoDetail = adInfoDetail
        this.mGetInfo = getInfo
        this.adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        setParams(params ?: "")
        setExtraParams(customParams ?: "")
        setWorkerTimeout(adnwTimeout)
        mAdData = AppOpenAdData(params, adNetworkKey, adNetworkName)
        initWorker()
    }

    /**
     * With the listener gone, any dispatch still queued on the main thread does nothing.
     */
    override fun destroy() {
        super.destroy()
        workerListener = null
        mGetInfo = null
        mAdData = null
    }

    override fun preload() {
        super.preload()
        sendAdLookupEvent()
    }

    override fun isPrepared(): Boolean = true

    /**
     * Copies the load's lookup id into mImpressionLookupId so the later close event is tagged with
     * the load that was shown.
     */
    open fun notifyPlaySuccess() {
        mImpressionLookupId = mLookupId
        handlePlaySuccess()
        AdfurikunEventTracker.sendVideoImpression(
            adNetworkKey = adNetworkKey,
            customParams = customParams,
            getInfo = mGetInfo
        )
        AdfurikunSdk.getMainThreadHandler()?.post { dispatchStartPlaying(this) }
    }

    /**
     * Setting mIsFailedPlaying lets a subclass skip the finish report on a later dismissal.
     */
    open fun notifyPlayFail(errorCode: Int = 0, errorMessage: String? = "") {
        mIsFailedPlaying = true
        val eventErrorInfo = EventErrorInfo(PLAY_ERROR_EVENT_TYPE, errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(
            adNetworkKey = adNetworkKey,
            errorInfo = eventErrorInfo,
            getInfo = mGetInfo,
            lookupId = mLookupId
        )
        AdfurikunSdk.getMainThreadHandler()?.post { dispatchFailedPlaying(this) }
    }

    /**
     * Uses the impression lookup id, so a preload started after the impression does not relabel
     * the close.
     */
    open fun notifyAdClose() {
        AdfurikunEventTracker.sendVideoClose(
            adNetworkKey = adNetworkKey,
            customParams = customParams,
            getInfo = mGetInfo,
            lookupId = mImpressionLookupId
        )
        AdfurikunSdk.getMainThreadHandler()?.post { dispatchAdClose(this) }
    }

    open fun notifyLoadError(errorCode: Int?, errorMessage: String?) {
        workerListener?.onLoadFail(AdNetworkError(adNetworkKey, errorCode, errorMessage))
    }

    /**
     * Load time is whole seconds by integer division: a load started 2,500 ms earlier reports 2.
     * The ready and fill events go out before the listener hears of the success.
     */
    open fun notifyLoadSuccess() {
        val loadTime = (System.currentTimeMillis() - loadStartTime) / 1000L
        AdfurikunEventTracker.sendAdReady(
            adNetworkKey = adNetworkKey,
            retryCount = 0,
            loadTime = loadTime,
            getInfo = mGetInfo
        )
        AdfurikunEventTracker.sendAdFill(getInfo = mGetInfo)
        workerListener?.onLoadSuccess(adNetworkKey)
    }

    /**
     * Each preload gets a new lookup id, which the error and impression events then reuse.
     */
    private fun sendAdLookupEvent() {
        createLookupId()
        loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(adNetworkKey = adNetworkKey, getInfo = mGetInfo)
    }
}
