package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.billing.BaseActivity;

/**
 * TEMPORARY compile-time stand-in (helper A1), not the app's store screen: see MainActivity
 * beside it (app.pref.AppUtils builds its intents, so the prefs sit in the same ring). It holds
 * only members that other files use. It MUST be deleted in the commit that brings
 * src/main/java/.../gui/BuyActivity.java into the build list: the build copies both and the newer
 * file silently wins.
 */
public class BuyActivity extends BaseActivity {

    public int pendingRequestCode;

    public ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { });

    /**
     * A link to a main-screen tab from the buy page: returns 102 with the tab and the URL, as the
     * screens this one starts do.
     */
    public void finishWithTab(int tabIndex, String url) {
        Intent intent = new Intent();
        intent.putExtra("tab_index", tabIndex);
        if (url != null) {
            intent.setData(android.net.Uri.parse(url));
        }
        setResult(102, intent);
        finish();
    }

    /** The set list of the stamp tabs opens a set here (interim: the real screen shows it). */
    public void showStampBuySet(int stampSetId) {
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
