package jp.co.sylalio.conanportal.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;

import app.analytics2.AnalyticsHelper;

/**
 * The application class. It creates the analytics tracker that every screen reports to, and,
 * once the splash screen has set up Adjust after the terms were agreed, reports each activity's
 * resume and pause to it.
 */
public class MPOApplication extends Application {

    private boolean tracking = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsHelper.initTracker(this, R.xml.global_tracker);
    }

    public void startTracking() {
        if (tracking) {
            return;
        }
        tracking = true;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
