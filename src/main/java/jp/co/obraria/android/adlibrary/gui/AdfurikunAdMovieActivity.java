/*
 * Plays a movie ad through the static AdMovieManager, registering itself as both activity and
 * listener and forwarding each lifecycle call to it. It starts from a movie address and an ad id
 * sent as extras. With either one missing it shows an error at once; otherwise it shows progress
 * and arms a 30-second timeout on a main-thread Handler. The manager's callbacks end the screen:
 * completion returns both values with RESULT_OK, closing finishes with no result set, and failure
 * shows the error.
 */
package jp.co.obraria.android.adlibrary.gui;

import admovie.AdMovieManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import base.BaseAdActivity;

public class AdfurikunAdMovieActivity extends BaseAdActivity implements AdMovieManager.Listener {
    private String glossomId;
    private Handler handler;
    private String movieUrl;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (intent != null) {
            this.movieUrl = intent.getStringExtra("url");
            this.glossomId = intent.getStringExtra("adGlossomId");
        }
        AdMovieManager.setActivity(this);
        AdMovieManager.setListener(this);
        // Only a fresh start clears the played flag; a screen recreated from saved state keeps it.
        if (bundle == null) {
            AdMovieManager.setPlayed(false);
        }
        this.handler = new Handler(Looper.getMainLooper());
        if (!TextUtils.isEmpty(this.movieUrl) && !TextUtils.isEmpty(this.glossomId)) {
            showProgress(true);
            // Stop waiting for the ad after 30 seconds.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A timeout that fires after the screen began finishing must not touch its
                    // views.
                    if (AdfurikunAdMovieActivity.this.isFinishing()) {
                        return;
                    }
                    AdfurikunAdMovieActivity.this.showProgress(false);
                    AdfurikunAdMovieActivity.this.onLoadTimeout();
                }
            }, 30000L);
            return;
        }
        showError();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdMovieManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdMovieManager.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once playback is running the pending timeout is dropped; pausing while still loading
        // leaves it armed.
        if (!isFinishing() && AdMovieManager.isPlaying()) {
            this.handler.removeCallbacksAndMessages(null);
        }
        AdMovieManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdMovieManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacksAndMessages(null);
        // On a configuration-change rebuild the manager is kept alive; it is torn down only when
        // the screen is really going away.
        if (isFinishing()) {
            AdMovieManager.onDestroy();
        }
    }

    /**
     * Uses the same extra keys that onCreate reads; uri must be non-null because toString is
     * called on it.
     */
    public static Intent createIntent(Context context, String glossomId, Uri uri) {
        Intent intent = new Intent(context, AdfurikunAdMovieActivity.class);
        intent.putExtra("url", uri.toString());
        intent.putExtra("adGlossomId", glossomId);
        return intent;
    }

    @Override
    public void onAdFailed() {
        if (isFinishing()) {
            return;
        }
        showError();
    }

    @Override
    public void onAdCompleted() {
        Intent intent = new Intent();
        intent.putExtra("url", this.movieUrl);
        intent.putExtra("adGlossomId", this.glossomId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onAdClosed() {
        finish();
    }
}
