/*
 * Coordinates video ad mediation on a private background thread: it holds the activity, a GetInfo
 * fetcher for delivery settings, the ad network workers and a queue of ready ones. Lifecycle calls
 * move a state enum; start attaches the GetInfo listener, and resume starts a periodic no-fill
 * monitor when the load mode is auto (1). Results from GetInfo flow through handleAdInfo, which
 * records the load mode and either cancels polling (manual, 2) or keeps a 10-second refresh loop
 * going. Fetch failures fall back to cached info or retry with a backoff delay, and lookup, ready,
 * fill, no-fill and error events are reported to AdfurikunEventTracker. initialize must run before
 * any other method, since it creates the handler and collections.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.glossomadslib.device.GlossomAdsDevice;
import com.glossomadslib.util.GlossomAdsUtils;
import com.glossomadslib.util.HandlerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedReturnValue")
abstract class MovieMediatorCommon {

    // =========================================================
    // Enumerate
    // ---------------------------------------------------------

    /**
     * ライフサイクル状態
     */
    enum LifeCycleState {
        INIT,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY
    }

    // =========================================================
    // Values
    // ---------------------------------------------------------
    protected Activity activity;
    protected AdfurikunViewHolder viewHolder;

    protected GetInfo getInfo;
    protected ArrayList<AdnetworkWorkerCommon> workers;
    protected LinkedList<AdnetworkWorkerCommon> readyQueue;
    protected Map<String, AdNetworkReadyInfo> readyInfoMap;

    /**
     * Null until initialize sets INIT; isStopped treats STOP and DESTROY as stopped.
     */
    private LifeCycleState lifeCycleState;
    protected Handler handler;
    /**
     * Seconds counted without a ready ad, raised by 3 per 3-second monitor tick; noFillInterval is
     * the threshold, replaced by the server's AD_NOFILL interval on each tick.
     */
    private int noFillCount;
    private int noFillInterval = 300;
    private boolean noFillTaskRunning = false;
    /**
     * Set once a fill event is sent, so a fill is reported once per change from an empty to a
     * non-empty ready queue.
     */
    private boolean noFillSent = false;
    private boolean testModeCached;

    /**
     * While true, both refresh runnables skip fetching; handleAdInfo clears it.
     */
    protected boolean getInfoFailed = false;
    protected boolean appInitPending = true;
    protected boolean adLoadEnabled = true;
    protected boolean adShowEnabled = true;

    protected boolean loadingFlag = false;
    /**
     * Stays -1 until an AdInfo supplies a mode; 1 is auto load and 2 is manual load.
     */
    protected int loadMode = -1;
    /**
     * Count of consecutive fetch failures that drives the backoff delay in getAdInfoWithBackoff.
     */
    protected int retryCount = 0;
    protected int maxRetry = 3;

    protected String sessionId;
    protected String userAgent;
    protected String mediaKey;
    protected int adType;
    protected int counter;

    /**
     * Single lazily built monitor instance; null means the monitor was stopped or never started.
     */
    protected Runnable noFillRunnable = null;

    protected LogUtil logger;

    // =========================================================
    // Initialize
    // ---------------------------------------------------------
    protected void changeAdSize(int width, int height) {
        // The first call creates the holder; later calls resize it in place.
        if (null == viewHolder) {
            viewHolder = new AdfurikunViewHolder(width, height);
        } else {
            viewHolder.setWidth(width);
            viewHolder.setHeight(height);
        }
    }

    protected void destroy() {
        // Setting DESTROY first makes scheduleGetInfo stop re-posting the refresh loop.
        lifeCycleState = LifeCycleState.DESTROY;
        HandlerUtils.removeCallbacks(handler, serverSettingsRunnable);
        HandlerUtils.removeCallbacks(handler, sdkSettingsRunnable);
        if (getInfo != null) {
            getInfo.destroy();
        }

        if (readyInfoMap != null) {
            readyInfoMap.clear();
            readyInfoMap = null;
        }

        HandlerUtils.removeCallbacks(handler, retryRunnable);
        if (noFillRunnable != null) {
            HandlerUtils.removeCallbacks(handler, noFillRunnable);
            noFillRunnable = null;
        }

        // Assumes initialize has run; workers and readyQueue are null before it.
        for (int i = 0; i < workers.size(); i++) {
            AdnetworkWorkerCommon worker = workers.get(i);
            if (worker != null) {
                worker.destroy();
            }
        }
        readyQueue.clear();
        workers.clear();
        // Quits the background thread, so runnables still posted to this handler are not run.
        handler.getLooper().quit();
    }

    protected void initialize(Activity activity, String mediaKey, int adType) {
        this.activity = activity;
        // Hashing the current time with the media key gives each initialize a new session id.
        sessionId = GlossomAdsUtils.convertToSHA1(System.currentTimeMillis() + mediaKey);
        this.mediaKey = mediaKey;
        this.adType = adType;

        userAgent = GlossomAdsDevice.getUserAgent();
        logger = LogUtil.getInstance(activity);
        getInfo = new GetInfo(activity, this.mediaKey, userAgent, adType);

        String handlerName = "adfurikun_movie_reward";
        // 15: ネイティブ動画広告
        if (15 == adType) {
            handlerName = "adfurikun_native_ad_movie";
        }
        // All runnables below run on this thread's looper, not on the activity's UI thread.
        HandlerThread handlerThread = new HandlerThread(handlerName);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
        workers = new ArrayList<>();
        readyQueue = new LinkedList<>();
        readyInfoMap = new HashMap<>();

        lifeCycleState = LifeCycleState.INIT;
    }

    // =========================================================
    // Life Cycle Method
    // ---------------------------------------------------------
    @SuppressWarnings("UnusedReturnValue")
    protected boolean pause() {
        if (LifeCycleState.PAUSE == lifeCycleState || LifeCycleState.STOP == lifeCycleState) {
            return false;
        }

        lifeCycleState = LifeCycleState.PAUSE;

        if (noFillRunnable != null) {
            noFillTaskRunning = false;
            HandlerUtils.removeCallbacks(handler, noFillRunnable);
        }

        return true;
    }

    /**
     * Only auto-load mode restarts the monitor, and only if it is not marked running.
     */
    protected boolean resume() {
        if (LifeCycleState.RESUME == lifeCycleState) {
            return false;
        }
        lifeCycleState = LifeCycleState.RESUME;
        // 1: 自動ロードモード
        if (1 == loadMode && !noFillTaskRunning) {
            noFillTaskRunning = true;
            HandlerUtils.post(handler, createNoFillTask());
        }

        return true;
    }

    /**
     * Returns false in START or RESUME; otherwise attaches the default GetInfo listener.
     */
    protected boolean start() {
        if (LifeCycleState.START == lifeCycleState || LifeCycleState.RESUME == lifeCycleState) {
            return false;
        }
        lifeCycleState = LifeCycleState.START;

        getInfo.setGetInfoListener(getInfoListener);

        return true;
    }

    protected boolean stop() {
        if (LifeCycleState.STOP == lifeCycleState) {
            return false;
        }
        lifeCycleState = LifeCycleState.STOP;
        return true;
    }

    protected boolean containsReady(String adnetworkKey) {
        return readyInfoMap.containsKey(adnetworkKey);
    }

    /**
     * A network already tracked and not freshly loading gets its retry count raised by one; a
     * fresh load or an untracked network gets a new entry stamped with the current time and a
     * lookup event.
     */
    protected void updateAdLookup(String adnetwork, boolean tryLoadAd) {
        if (containsReady(adnetwork) && !tryLoadAd) {
            int retryCount = readyInfoMap.get(adnetwork).getRetryCount();
            readyInfoMap.get(adnetwork).setRetryCount(retryCount + 1);
        }
        else {
            readyInfoMap.put(adnetwork, new AdNetworkReadyInfo(adnetwork, System.currentTimeMillis()));
            AdfurikunEventTracker.INSTANCE.sendAdLookup(this, adnetwork);
        }
    }

    /**
     * Reports ready with the retry count and first try time, then drops the entry so the next
     * lookup starts fresh; untracked keys are ignored.
     */
    protected void markReady(String adNetworkKey) {
        if (containsReady(adNetworkKey)) {
            AdNetworkReadyInfo readyInfo = readyInfoMap.get(adNetworkKey);

            readyInfo.setReadyTime(System.currentTimeMillis());

            AdfurikunEventTracker.INSTANCE.sendAdReady(
                this,
                adNetworkKey,
                readyInfo.getRetryCount(),
                readyInfo.getTryTime()
            );
            readyInfoMap.remove(adNetworkKey);
        }
    }

    protected void setViewHolder(AdfurikunViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    // =========================================================
    // Private Method
    // ---------------------------------------------------------
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (isStopped()) {
                logger.detail("adfurikun", "アプリ停止中: GetInfoRetryTaskを終了");
                return;
            }
            if (getInfo != null) {
                getInfo.forceUpdate();
            }
        }
    };

    protected boolean isStopped() {
        return lifeCycleState == LifeCycleState.STOP || lifeCycleState == LifeCycleState.DESTROY;
    }

    /**
     * GetInfo.java
     */
    protected GetInfo.GetInfoListener getInfoListener = new GetInfo.GetInfoListener() {
        @Override
        public void updateFail(int num, String msg, Exception e) {
            logger.detail_i("adfurikun", "配信情報がありません。" + msg);

            if (!isStopped()){
                AdInfo adInfo = getAdInfoWithBackoff();
                if (adInfo != null) {
                    handleAdInfo(adInfo, false, false);
                } else {
                    getInfoFailed = true;
                }
            }
            else {
                getInfoFailed = false;
            }
        }

        @Override
        public void updateSuccess(AdInfo adInfo) {
            retryCount = 0;
            if (adInfo == null) {
                return;
            }
            handleAdInfo(adInfo, true, false);
        }
    };

    protected void setGetInfoListener(GetInfo.GetInfoListener getInfoListener) {
        if (getInfo != null) {
            getInfo.setGetInfoListener(getInfoListener);
        }
    }

    /**
     * A null adInfo keeps the previous loadMode; getInfoFailed is cleared in every case.
     */
    protected void handleAdInfo(AdInfo adInfo, boolean isFirst, boolean isErrorRetry) {
        if (isFirst) {
            sendAppInitIfNeeded();
        }
        int oldMode = loadMode;
        if (adInfo != null) {
            loadMode = adInfo.getLoadMode();
        }

        // noFill監視 (2: 手動ロード, 1: 自動ロード)
        if (2 == loadMode) {
            stopNoFill();
            HandlerUtils.removeCallbacks(handler, serverSettingsRunnable);
            HandlerUtils.removeCallbacks(handler, sdkSettingsRunnable);
        } else if (2 == oldMode && 1 == loadMode) {
            scheduleGetInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        }
        getInfoFailed = false;
    }

    /**
     * Each run re-posts itself 3 s later. Example with an interval of 9: three ticks with workers
     * but an empty queue bring the count to 9, so a no-fill event is sent and the count resets.
     */
    private Runnable createNoFillTask() {
        if (noFillRunnable == null) {
            noFillRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getInfo.getCurrentAdInfo() != null) {
                        AdInfoEvent adInfoEvent = getInfo.getCurrentAdInfo().adInfoEventMap.get(AdInfoEvent.EventType.AD_NOFILL.getKey());

                        if (adInfoEvent != null) {
                            noFillInterval = adInfoEvent.getInterval();

                            // No counting happens until at least one worker exists.
                            if (!workers.isEmpty() && workers.size() > 0) {
                                if (readyQueue.isEmpty() || readyQueue.size() == 0) {
                                    noFillCount = noFillCount + 3;
                                    if (noFillInterval <= noFillCount) {
                                        // Start time in epoch seconds: now minus the seconds
                                        // counted without fill.
                                        long startTime = (System.currentTimeMillis() / 1000) - noFillCount;
                                        noFillCount = 0;
                                        AdfurikunEventTracker.INSTANCE.sendAdNoFill(MovieMediatorCommon.this, startTime);
                                    }
                                    noFillSent = false;
                                } else if (!readyQueue.isEmpty() && readyQueue.size() > 0 && !noFillSent) {
                                    noFillCount = 0;
                                    noFillSent = true;
                                    AdfurikunEventTracker.INSTANCE.sendAdFill(MovieMediatorCommon.this);
                                }
                            }
                        }
                    }
                    // Re-posts through createNoFillTask, which returns the current instance or
                    // builds a new one if it was cleared.
                    HandlerUtils.postDelayed(handler, createNoFillTask(), 3000L);
                }
            };
        }
        return noFillRunnable;
    }

    /**
     * Does nothing while a monitor instance exists; otherwise resets the count and posts the first
     * tick.
     */
    protected void startNoFill() {
        if (noFillRunnable == null) {
            noFillCount = 0;
            noFillTaskRunning = true;
            HandlerUtils.post(handler, createNoFillTask());
        }
    }

    /**
     * Clearing the instance lets startNoFill start a fresh monitor later.
     */
    protected void stopNoFill() {
        if (noFillRunnable != null) {
            noFillCount = 0;
            noFillTaskRunning = false;

            HandlerUtils.removeCallbacks(handler, noFillRunnable);

            noFillRunnable = null;
        }
    }

    /**
     * Sends the app-init event at most once per instance.
     */
    protected void sendAppInitIfNeeded() {
        if (appInitPending) {
            AdfurikunEventTracker.INSTANCE.sendAppInit(this);
            appInitPending = false;
        }
    }

    /**
     * Example with no cache: failures 1 to 6 give delays of 0, 30 s, 120 s, 270 s, 480 s, then 0
     * again, as the square of (count - 1) mod 5 times 30 s; with a cache, the fourth failure
     * returns the cached info and resets the count.
     */
    protected AdInfo getAdInfoWithBackoff() {
        AdInfo adInfo = currentAdInfo();
        if (retryCount > 2 && adInfo != null) {
            retryCount = 0;
            return adInfo;
        }
        retryCount++;
        int ratio = (retryCount - 1) % 5;
        HandlerUtils.postDelayed(handler, retryRunnable, ratio * ratio * 30000L);
        return null;
    }

    /**
     * Skips scheduling when GetInfo is cancelled, in manual mode or after destroy; these guards
     * are what end the refresh loops.
     */
    protected void scheduleGetInfo(GetInfo.CacheExpirationSettings settings) {
        if (null != getInfo && getInfo.isGetInfoCanceled()) {
            return;
        }

        // 2: 手動ロードモード
        if (2 == loadMode) {
            return;
        }

        if (lifeCycleState == LifeCycleState.DESTROY) {
            return;
        }
        // when SERVER_SETTING
        if (GetInfo.CacheExpirationSettings.SERVER_SETTINGS == settings) {
            HandlerUtils.post(handler, serverSettingsRunnable);
        } else {
            HandlerUtils.post(handler, sdkSettingsRunnable);
        }
    }

    /**
     * Fetches with server cache settings, then queues scheduleGetInfo after 10 s; the loop keeps
     * going while stopped or failed but skips the fetch.
     */
    protected Runnable serverSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!getInfoFailed && !isStopped()) {
                AdInfo adInfo = getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                handleAdInfo(adInfo, false, false);
            }
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    scheduleGetInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                }
            }, 10000L);
        }
    };

    /**
     * Fetches with SDK cache settings and treats a result as a first success, then hands the loop
     * over to server-settings polling.
     */
    protected Runnable sdkSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!getInfoFailed && !isStopped()) {
                AdInfo adInfo = getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SDK_SETTINGS);
                if (adInfo != null) {
                    handleAdInfo(adInfo, true, false);
                }
            }
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    scheduleGetInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                }
            }, 10000L);
        }
    };

    /**
     * Replaces the current listener before fetching, so later callbacks go to the given one.
     */
    protected AdInfo fetchAdInfo(GetInfo.GetInfoListener listener) {
        if (getInfo != null) {
            getInfo.setGetInfoListener(listener);
            return getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        }
        return null;
    }

    protected AdInfo currentAdInfo() {
        return getInfo != null ? getInfo.getCachedAdInfo() : null;
    }

    protected void clearReadyInfo() {
        if (readyInfoMap != null) {
            readyInfoMap.clear();
        }
    }

    protected LinkedList<AdnetworkWorkerCommon> getReadyQueue() {
        return readyQueue;
    }

    protected void sendExpired(String adNetworkKey) {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this,adNetworkKey, new EventErrorInfo("expired"));
    }

    protected void sendPlayError(String adNetworkKey, int errorCode, String errorMessage) {
        EventErrorInfo eventErrorInfo = new EventErrorInfo("play_error", errorCode, errorMessage);
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, adNetworkKey, eventErrorInfo);
    }

    /**
     * No network key applies, so null is passed.
     */
    protected void sendNetworkError() {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, null, new EventErrorInfo("network_error"));
    }

    protected void sendQueueEmpty() {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, null, new EventErrorInfo("queue_empty"));
    }

    /**
     * A worker missing from the given order counts as a retry if already tracked, or starts a new
     * lookup if not.
     */
    protected void checkWorker(AdnetworkWorkerCommon baseNetworkManager, List<AdnetworkWorkerCommon> order) {
        if (null != baseNetworkManager) {
            String adNetworkName = baseNetworkManager.adNetworkKey;
            if (!order.contains(baseNetworkManager)) {
                updateAdLookup(adNetworkName, false);
            }
        }
    }

    /**
     * Reads the flag from the head of the ready queue and remembers it, so an empty queue returns
     * the last value seen, false if none.
     */
    public boolean isTestMode() {
        if (!readyQueue.isEmpty()) {
            testModeCached = readyQueue.peek().testMode;
        }
        return testModeCached;
    }
}
