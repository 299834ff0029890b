/*
 * Wraps a zzdq instance and exposes analytics operations under readable names: events, user and
 * conditional properties, screen tracking and identifiers. Every method forwards straight to one
 * delegate overload and adds no state or checks of its own. Instances come either from the
 * constructor with an existing delegate or from create, which lets the delegate's static factory
 * supply one.
 */
package app.analytics;

import measurement.OnEventListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzdq;

import java.util.List;
import java.util.Map;

public class AnalyticsClient {
    /**
     * Adds nothing to OnEventListener; it only narrows the type that registerListener accepts to
     * this client's own listener interface.
     */
    public interface EventListener extends OnEventListener { }

    private final zzdq delegate;

    public AnalyticsClient(zzdq delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds a zzdq through its static zza with the given context, identifiers and parameters,
     * then calls zzb on that result, which yields the client returned here.
     */
    public static AnalyticsClient create(Context context, String origin, String appId, String gmpAppId, Bundle parameters) {
        return zzdq.zza(context, origin, appId, gmpAppId, parameters).zzb();
    }

    public void clearConditionalProperty(Bundle property) {
        this.delegate.zzb(property);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        this.delegate.zza(activity, screenName, screenClass);
    }

    public void setUserProperty(String origin, String name, Object value) {
        this.delegate.zza(origin, name, value, true);
    }

    public void setUserId(String userId) {
        this.delegate.zzb(userId);
    }

    public void logEvent(String origin, String name, Bundle parameters) {
        this.delegate.zza(origin, name, parameters);
    }

    public void resetData(String key) {
        this.delegate.zzc(key);
    }

    public long getTimestamp() {
        return this.delegate.zza();
    }

    /**
     * setConditionalProperty and triggerConditionalProperty reach the same delegate overload; they
     * differ only in the flag (false here, true there) and in that only the trigger call returns
     * the delegate's Bundle.
     */
    public void setConditionalProperty(Bundle property) {
        this.delegate.zza(property, false);
    }

    public Bundle triggerConditionalProperty(Bundle property) {
        return this.delegate.zza(property, true);
    }

    public void registerListener(EventListener listener) {
        this.delegate.zza(listener);
    }

    public void setDefaultEventParameters(Bundle parameters) {
        this.delegate.zza(parameters);
    }

    public void sendEvent(String origin, String name, Bundle parameters) {
        this.delegate.zzb(origin, name, parameters);
    }

    public String getAppInstanceId() {
        return this.delegate.zzd();
    }

    public List getConditionalUserProperties(String origin, String name) {
        return this.delegate.zza(origin, name);
    }

    public String getCurrentScreenName() {
        return this.delegate.zzf();
    }

    public String getAppId() {
        return this.delegate.zzg();
    }

    public String getGmpAppId() {
        return this.delegate.zzh();
    }

    public String getAppName() {
        return this.delegate.zzi();
    }

    public int getEventCount(String name) {
        return this.delegate.zza(name);
    }

    public Map getUserProperties(String origin, String name, boolean includeInternal) {
        return this.delegate.zza(origin, name, includeInternal);
    }

}
