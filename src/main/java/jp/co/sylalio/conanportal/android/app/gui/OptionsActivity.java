/*
 * Hosts one web-view fragment in the options_activity_web_view container, picking its class from
 * the screen_name extra and loading the intent's data URI. Back presses go to that fragment's own
 * page history first, and the activity closes only when the fragment has nothing left to go back
 * to.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.TabActivity;

import app.web.AbstractWebViewFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.sylalio.conanportal.android.app.R;

import app.options.web.OptionsWebFragment;
import app.options.web.OptionsBuyWebFragment;

public class OptionsActivity extends TabActivity {

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The fragment is looked up by container id on each press, so whichever fragment onCreate
        // or a restore placed there is used. Anything that is not an AbstractWebViewFragment falls
        // through to default back handling.
        Fragment webView = getSupportFragmentManager().findFragmentById(R.id.options_activity_web_view);
        if (webView instanceof AbstractWebViewFragment) {
            if (((AbstractWebViewFragment) webView).goBack()) {
                return;
            };
        }
        super.onBackPressed();
    }

    /**
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String screenName = intent.getStringExtra("screen_name");
        Uri uri = intent.getData();

        boolean postCacheFlag = intent.getBooleanExtra("post_cache_flag", false);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment with its page state.
        if (savedInstanceState == null) {
            String optionsBuyString = getString(R.string.screen_name_options_buy);

            OptionsWebFragment webViewFragment = null;

            // The buy screen gets OptionsBuyWebFragment. Every other screen name, null included,
            // gets the cached variant with post_cache_flag, which defaults to false.
            if (optionsBuyString.equals(screenName)) {
                webViewFragment = OptionsBuyWebFragment.newInstance2(uri.toString(), screenName);
            }
            else {
                webViewFragment = OptionsWebFragment.newInstanceWithCache(uri.toString(), screenName, postCacheFlag);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.options_activity_web_view, webViewFragment)
                    .commit();
        }
    }
}
