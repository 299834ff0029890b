package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Context;
import android.content.Intent;

import app.billing.BaseActivity;

/**
 * TEMPORARY compile-time stand-in (helper A1), not the app's splash screen: the app's classes
 * refer to one another in a ring (BaseActivity -> SplashActivity -> MainActivity -> every area's
 * screens -> BaseActivity), so this lets the areas compile one by one. It MUST be deleted in
 * the commit that brings src/main/java/.../gui/SplashActivity.java into the build list: the build
 * copies both and the newer file silently wins.
 */
public class SplashActivity extends BaseActivity {

    public static Intent createTabIntent(Context context, int index) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("tab_index", index);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
