/*
 * Stand-in for Google Analytics v4 (play-services-analytics is not served, and the analytics
 * service cannot be had here): hands out trackers that write their hits to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the configuration resource (its settings are not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
