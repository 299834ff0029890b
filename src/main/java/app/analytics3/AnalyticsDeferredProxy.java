/*
 * Lets callers log analytics events and register an analytics listener before the analytics
 * connector exists, then switches to the real connector once it arrives. The constructor asks the
 * deferred connector to call onAnalyticsAvailable when it is ready. Until then, events go to the
 * given logger (a no-op by default) and listeners are queued in pendingListeners. When a
 * registration succeeds, the queued listeners move onto a ListenerBroadcaster and a 500 ms
 * TimedEventLogger replaces the logger, both swapped in under the instance lock. The handles from
 * getEventLogger and getListenerProxy read the current fields on every call, so they follow that
 * swap.
 */
package app.analytics3;

import provider.ConnectorProvider;
import provider.DeferredConnector;

import android.os.Bundle;

import connector.AnalyticsConnector;

import crashreporting.CrashLogger;

import eventlog.ConnectorEventLogger;
import eventlog.EventLogger;
import eventlog.ListenerBroadcaster;
import eventlog.NoOpEventLogger;
import eventlog.TimedEventLogger;

import listeners.AnalyticsListener;
import listeners.ListenerHolder;
import listeners.NoOpListenerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AnalyticsDeferredProxy {
    /** A deferred client that we can later register a listener for. */
    private final DeferredConnector analyticsConnector;

    /** The listener we want to register with analytics once it becomes available. */
    private volatile ListenerHolder listener;

    /** The event logger we use until analytics becomes available. */
    private volatile EventLogger eventLogger;

    /**
     * Listeners added while the holder is still the no-op one. Guarded by this instance's lock and
     * replayed onto the broadcaster in onAnalyticsAvailable.
     */
    private final List pendingListeners;

    public AnalyticsDeferredProxy(DeferredConnector connector) {
        this(connector, new NoOpListenerHolder(), new NoOpEventLogger());
    }

    public AnalyticsDeferredProxy(
            DeferredConnector connector, ListenerHolder listener, EventLogger logger) {
        this.analyticsConnector = connector;
        this.listener = listener;
        this.pendingListeners = new ArrayList();
        this.eventLogger = logger;

        // Called last, after every field is set, so a callback from the connector finds the fields
        // already in place.
        registerWithConnector();
    }

    private void registerWithConnector() {
        AnalyticsDeferredProxy proxy = this;
        analyticsConnector.whenAvailable(provider -> {
            proxy.onAnalyticsAvailable(provider);
        });
    }

    private void logEvent(String eventName, Bundle bundle) {
        eventLogger.log(eventName, bundle);
    }

    private void addListener(AnalyticsListener listener) {
        synchronized (this) {
            // While the holder is the no-op one, the listener is queued so it can be replayed
            // later; it is still passed to the current holder either way.
            if (this.listener instanceof NoOpListenerHolder) {
                pendingListeners.add(listener);
            }
            this.listener.setListener(listener);
        }
    }

    private void onAnalyticsAvailable(ConnectorProvider provider) {
        CrashLogger.getInstance().info("AnalyticsConnector now available.");
        AnalyticsConnector analyticsConnector = (AnalyticsConnector) provider.get();
        ConnectorEventLogger connectorLogger = new ConnectorEventLogger(analyticsConnector);
        CrashlyticsListener crashlyticsListener = new CrashlyticsListener();

        AnalyticsConnector.ListenerRegistration registration =
                registerCrashlyticsListener(analyticsConnector, crashlyticsListener);
        // A null registration means neither origin was accepted; the proxy then keeps its current
        // logger, holder and queued listeners.
        if (registration != null) {
            CrashLogger.getInstance().info("Registered Firebase Analytics listener.");
            ListenerBroadcaster broadcaster = new ListenerBroadcaster();
            TimedEventLogger eventLogger =
                    new TimedEventLogger(connectorLogger, 500, TimeUnit.MILLISECONDS);

            synchronized (this) {
                // Each queued listener is set on the broadcaster in queue order. Holding the lock
                // means no addListener call can slip between this replay and the field swap below.
                for (AnalyticsListener pendingListener : (List<AnalyticsListener>) pendingListeners) {
                    broadcaster.setListener(pendingListener);
                }
                crashlyticsListener.setListenerBroadcaster(broadcaster);
                crashlyticsListener.setEventLogger(eventLogger);

                this.listener = broadcaster;
                this.eventLogger = eventLogger;
            }
        } else {
            CrashLogger.getInstance()
                    .warn(
                            "Could not register Firebase Analytics listener; a listener is already"
                                    + " registered.");
        }
    }

    /**
     * Tries origin "clx" first and falls back to "crash" only if that returns null, logging a
     * warning when the fallback succeeds; returns null if both fail.
     */
    private static AnalyticsConnector.ListenerRegistration registerCrashlyticsListener(AnalyticsConnector analyticsConnector, CrashlyticsListener listener) {
        AnalyticsConnector.ListenerRegistration registration =
                analyticsConnector.registerListener("clx", listener);
        if (registration == null) {
            CrashLogger.getInstance()
                    .info("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            registration = analyticsConnector.registerListener("crash", listener);
            if (registration != null) {
                CrashLogger.getInstance()
                        .warn(
                                "A new version of the Google Analytics for Firebase SDK is now available."
                                        + " For improved performance and compatibility with Crashlytics,"
                                        + " please update to the latest version.");
            }
        }
        return registration;
    }

    public EventLogger getEventLogger() {
        AnalyticsDeferredProxy proxy = this;
        return (s, bundle) -> { proxy.logEvent(s, bundle); };
    }

    public ListenerHolder getListenerProxy() {
        AnalyticsDeferredProxy proxy = this;
        return listener -> { proxy.addListener(listener); };
    }
}
