package jp.co.sylalio.conanportal.android.app.gui;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.billing.BaseActivity;

/**
 * TEMPORARY compile-time stand-in (helper C, after helper A1's BuyActivity beside it), not the
 * app's stamp screen: the anime detail casts any other host to it. It holds only the members
 * that the anime detail uses. It MUST be deleted in the commit that brings
 * src/main/java/.../gui/StampActivity.java into the build list: the build copies both and the
 * newer file silently wins.
 */
public class StampActivity extends BaseActivity {

    public int pendingRequestCode;

    public ActivityResultLauncher<Intent> buyResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { });

    @Override
    public String getScreenName() {
        return null;
    }
}
