package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.billing.BaseActivity;

/**
 * TEMPORARY compile-time stand-in (helper A1), not the app's main screen. The app's classes
 * refer to one another in a ring (BaseActivity -> SplashActivity -> MainActivity -> every area's
 * screens -> BaseActivity), so this lets the areas compile one by one. It holds only the members
 * that other areas' files use; the real class's `pendingRequestCode` is the field that the comic
 * fragments set as `requestCode`. It MUST be deleted in the commit that brings
 * src/main/java/.../gui/MainActivity.java into the build list: the build copies both and the
 * newer file silently wins.
 */
public class MainActivity extends BaseActivity {

    public int pendingRequestCode;

    public ActivityResultLauncher<Intent> activityLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { });

    public static void setRestartOnStart(boolean flag) {
    }

    public void setToolbar(androidx.appcompat.widget.Toolbar toolbar) {
    }

    public boolean isFirstPage() {
        return true;
    }

    public void setupWebChromeClient(android.webkit.WebView webView) {
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
