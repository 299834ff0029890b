package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.BaseActivity;

/**
 * TEMPORARY compile-time stand-in (helper A1), not the app's bookshelf: see MainActivity beside
 * it. It holds only what the splash screen uses: the extra that
 * opens the shelf in maintenance mode (the real one takes it from ComicViewerActivity). It MUST
 * be deleted in the commit that brings src/main/java/.../gui/ShelfActivity.java into the build
 * list: the build copies both and the newer file silently wins.
 */
public class ShelfActivity extends BaseActivity {

    public static String maintenanceKey = "maintenance";

    @Override
    public String getScreenName() {
        return null;
    }
}
