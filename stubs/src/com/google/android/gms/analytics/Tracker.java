/*
 * Stand-in for Google Analytics v4's Tracker: keeps the screen name and writes each hit, with
 * the screen it was sent from, to the log (tag "GoogleAnalytics"); nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;
    private boolean autoActivityTracking = true;

    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "screen " + screenName + " " + hit);
    }
}
