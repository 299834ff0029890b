/*
 * Base class for ad network workers. initialize() copies the identifiers, weight and test mode
 * from the mediator and the ad detail. setParams() filters and truncates caller key/value pairs
 * into extraParams, and recordImpression and recordFinished send copies of them from background
 * threads. Subclasses supply the abstract members, and the lifecycle hooks do nothing by default.
 * initialize() has to run before most other methods because activity, logger and mediator are only
 * set there.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.glossomadslib.device.GlossomAdsDevice;
import com.glossomadslib.util.GlossomAdsUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AdnetworkWorkerCommon {
    abstract void initWorker();

    protected Activity activity;
    protected Handler handler;
    protected String mediaKey;
    protected String userAdId;
    protected String adnetworkKey;
    protected String appId;
    protected Bundle params;
    protected LogUtil logger;
    /**
     * weight is set only when the detail has an entry for the current country code. Otherwise it
     * keeps its earlier value, which starts at 0.
     */
    protected int weight, priority;
    protected MovieMediatorCommon mediator;
    protected String packageName;
    protected String declaredPackageName;
    private boolean changed = false;
    protected boolean started = false;
    protected Map<String, String> extraParams = new HashMap<String, String>();
    protected boolean testMode;

    private boolean matchesSafeChars(String str) {
        // The pattern allows letters, digits, underscore and hyphen, and setParams applies it to
        // both keys and values.
        return Util.matchesPattern(str, "[a-zA-Z0-9_-]*");
    }

    protected void changeAdSize(int width, int height) {
        mediator.changeAdSize(width, height);
    }

    protected void initialize(Activity activity, AdInfoDetail det, MovieMediatorCommon mediator) {
        this.activity       = activity;
        this.handler        = mediator.handler;
        this.appId          = mediator.appId;
        this.params         = det.convertParamToBundle();
        this.mediaKey       = mediator.mediaKey;
        this.userAdId       = det.userAdId;
        this.adnetworkKey   = det.adnetworkKey;

        String countryCode = Util.getCurrentCountryCode();
        if (det.weight.containsKey(countryCode)) {
            this.weight = det.weight.get(countryCode);
        }

        logger              = LogUtil.getInstance(this.activity);
        this.mediator       = mediator;

        // The name is lowercased here, and checkPackageName compares it with equals, which is
        // case-sensitive. A declared name with capitals never matches.
        this.packageName    = this.activity.getApplication().getPackageName().toLowerCase();
        // Only the exact string "1" turns test mode on. null, "true" or " 1" leave it off.
        this.testMode       = "1".equals(det.testMode);

        // Cleared so that a worker initialized again does not keep params from its earlier use.
        extraParams.clear();

        GlossomAdsDevice.getAdvertisingInfo(this.activity, null);
    }

    /**
     * Clears first, so a null or empty map leaves no extras. The limits default to 50-character
     * keys, 100-character values and 50 entries, and the ad info's custom limits replace them when
     * the mediator has ad info.
     */
    protected void setParams(Map<String, String> params) {
        extraParams.clear();
        if (params == null) {
            return;
        }

        final String prefix = "adfurikun";
        boolean isChecked = true;
        int maxKeyLength = 50;
        int maxValueLength = 100;
        int maxKeyNum = 50;
        if (mediator != null && mediator.info != null && mediator.info.getAdInfo() != null) {
            AdInfo adInfo = mediator.info.getAdInfo();
            maxKeyLength = adInfo.getCustomMaxKeyLength();
            maxValueLength = adInfo.getCustomMaxValueLength();
            maxKeyNum = adInfo.getCustomMaxKeyNum();
        }
        Iterator<Map.Entry<String, String>> keys = params.entrySet().iterator();
        // The limit counts stored entries, not entries read. Rejected entries do not use up slots,
        // and a truncated key that repeats an earlier one overwrites it without growing the map.
        while (keys.hasNext() && extraParams.size() < maxKeyNum) {
            Map.Entry<String, String> entry = keys.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // A null or empty key is skipped without setting the warning flag.
            if (key == null || (key != null && key.length() <= 0)) {
                continue;
            }
            // The whole entry is dropped if the key, or a non-empty value, has a character outside
            // the pattern. One warning is logged after the loop however many entries fail.
            if (!matchesSafeChars(key) || (value != null && value.length() > 0 && !matchesSafeChars(value))) {
                isChecked = false;
                continue;
            }
            // 最大長を超える場合は切り詰める
            if (key.length() > maxKeyLength) {
                // With the default limit, a 60-character key keeps its first 50 characters. Two
                // keys that share those characters collapse into one, and the later one in
                // iteration order wins.
                key = key.substring(0, maxKeyLength);
            }
            if (value != null && value.length() > maxValueLength) {
                value = value.substring(0, maxValueLength);
            }
            // A null value is stored as an empty string.
            extraParams.put(key, (value != null) ? value : "");
        }

        if (!isChecked) {
            logger.debug_i(prefix, "invalid params [a-zA-Z0-9_-]");
        }
    }

    protected void setChanged(boolean changed) {
        this.changed = changed;
    }

    protected void destroy() {
        extraParams.clear();
    }

    abstract String getAdnetworkKey();
    
    /**
     * Both arguments must be non-empty. adType is checked only for emptiness, and only className
     * is looked up.
     */
    protected boolean isClassAvailable(String adType, String className) {
        boolean isAvailable = false;
        if (!GlossomAdsUtils.isEmpty(adType) && !GlossomAdsUtils.isEmpty(className)) {
            try {
                Class.forName(className);
                isAvailable = true;
            } catch (ClassNotFoundException e) {
                // クラスが見つからない場合は利用不可
            }
        }
        return isAvailable;
    }

    /**
     * declaredPackageName is never assigned in this class. While it stays null, equals returns
     * false, so the warning is logged and false is returned.
     */
    protected boolean checkPackageName() {
        if (!packageName.equals(declaredPackageName)) {
            String tag = "adfurikun";
            logger.debug_w(tag, "*******************************************************");
            logger.debug_w(tag, "It is different from the package name that is declared.");
            logger.debug_w(tag, "Please AppID is sure not wrong.");
            logger.debug_w(tag, "アプリのパッケージ名が申告されているものと違うようです。");
            logger.debug_w(tag, "広告枠IDが間違っていないか確認してください。");
            logger.debug_w(tag, "アプリのパッケージ名: " + packageName);
            logger.debug_w(tag, "申請中のパッケージ名: " + declaredPackageName);
            logger.debug_w(tag, "*******************************************************");

            return false;
        }
        return true;
    }

    /**
     * Returns the mediator's holder, so size changes made through it are shared with the mediator.
     */
    protected AdfurikunViewHolder getViewHolder() {
        return mediator.viewHolder;
    }

    abstract boolean isEnable();

    abstract boolean isPrepared();

    protected void onReset() {
    }

    protected void onRelease() {
    }

    protected void onInit() {
        
    }

    protected void onLoad() {
    }

    protected void pause() {
    }

    protected void play() {
    }

    protected void preload() {
        
    }

    protected void recordImpression() {
        // Starts a new thread on each call; the advertising ID is read when the thread runs, and
        // extra params are copied at the call.
        final Map<String, String> extra = new HashMap<String, String>(getExtraParams());
        new Thread (new Runnable(){
            @Override
            public void run() {
                ApiAccessUtil.recImpression(appId, userAdId, logger, mediaKey, GlossomAdsDevice.getPreferencesAdvertisingId(activity), "", extra);
            }
        }).start();
    }

    /**
     * The copy of the extras is taken when the call is made, so a later setParams on the worker
     * does not change what this report sends.
     */
    protected void recordFinished() {
        final Map<String, String> extra = new HashMap<String, String>(getExtraParams());
        new Thread (new Runnable(){
            @Override
            public void run() {
                ApiAccessUtil.recFinished(appId, userAdId, logger, mediaKey, GlossomAdsDevice.getPreferencesAdvertisingId(activity), extra);
            }
        }).start();
    }

    protected boolean isChanged() {
        return changed;
    }
    
    protected Map<String, String> getExtraParams() {
        return extraParams;
    }
    
    /**
     * Does nothing here.
     */
    public void update(Bundle params) {
    }
}
