/*
 * A FrameLayout that hosts the media of one native ad and sizes itself from the shared view
 * holder. prepare() tears down earlier content, takes the ad info and its worker, then builds
 * either a GlossomAdView (when the info has a video or end-card URL) or asks the worker to prepare
 * its own view. Each control call goes to the GlossomAdView if one exists, otherwise to the
 * worker's view. GlossomAdView callbacks become notifications on the ad info. A skipped flag stops
 * start and finish notifications after a skip or replay, until destroy() clears it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.glossomadslib.adview.GlossomAdView;
import com.glossomadslib.adview.GlossomAdViewInfo;
import com.glossomadslib.adview.GlossomAdViewListener;
import com.glossomadslib.util.GlossomAdsUtils;

import java.util.Map;

class AdfurikunNativeAdMoviePlayerView extends FrameLayout {
    private GlossomAdView glossomAdView;
    private GlossomAdViewListener glossomListener;
    private NativeAdWorker worker;
    private Context context;
    private AdfurikunMovieNativeAdInfo adInfo;
    private AdfurikunViewHolder viewHolder;
    /**
     * Set by the skip and replay callbacks and cleared only by destroy(), which prepare() always
     * calls. While it is set, onStart and onFinish send nothing.
     */
    private boolean skipped = false;
    
    public AdfurikunNativeAdMoviePlayerView(Context context, String appId, AdfurikunViewHolder viewHolder) {
        super(context);
        this.context = context;
        this.viewHolder = viewHolder;
        // At construction the view has no parent yet, so updateLayoutParams falls back to plain
        // width and height params from the holder.
        init();
    }

    private void init() {
        updateLayoutParams();
        setBackgroundColor(Color.BLACK);
    }

    private void applyPlayParams(Map<String, String> params) {
        if (worker != null) {
            worker.setParams(params);
        }
    }
    
    /**
     * Needs adInfo to be set, which prepare() does first. A video URL that is not null or blank
     * gives video with sound control. Otherwise only the end card is shown. The end-card URL is
     * set only when it is not blank. The size is taken from the holder at this moment and later
     * follows changeAdSize.
     */
    private void createGlossomAdView() {
        GlossomAdViewInfo info = new GlossomAdViewInfo();
        info.setAdType(GlossomAdViewInfo.AdType.NATIVE_AD);
        String url = adInfo.getVideoUrl();
        if (url != null && GlossomAdsUtils.isTrimNotEmpty(url)) {
            info.setVideoUrl(url);
            info.setSoundCtrl(true);
        } else {
            // 動画URLが空の場合はエンドカードのみとする
            info.setOnlyEndCard(true);
        }
        url = adInfo.getEndCardUrl();
        if (url != null && GlossomAdsUtils.isTrimNotEmpty(url)) {
            info.setEndCardUrl(adInfo.getEndCardUrl());
        }
        info.setAdWidth(viewHolder.getWidth());
        info.setAdHeight(viewHolder.getHeight());
        glossomAdView = new GlossomAdView(context, info);
        glossomAdView.setAdViewListener(getGlossomListener());
        addView(glossomAdView);
    }
    
    private GlossomAdViewListener getGlossomListener() {
        if (glossomListener == null) {
            glossomListener = new GlossomAdViewListener() {
                @Override
                public void onChangedPlayTime(int currentMs, int totalMs) {
                }

                @Override
                public void onClicked(GlossomAdView.ClickedType type) {
                    // Only end-card and movie-display clicks count as ad clicks. Other click types
                    // are ignored.
                    if (GlossomAdView.ClickedType.END_CARD == type || GlossomAdView.ClickedType.MOVIE_DISPLAY == type) {
                        adInfo.notifyClick();
                    }
                }

                @Override
                public void onClose(boolean complete) {
                }

                @Override
                public void onFailure(GlossomAdView.Error error, String message) {
                    AdfurikunMovieError movieError;
                    // Network errors become NO_NETWORK and every other GlossomAdView error becomes
                    // PLAYER_ITEM_PLAY_FAILURE. notifyPlayError drops the error once adInfo has
                    // been cleared.
                    if (GlossomAdView.Error.NETWORK_ERROR == error) {
                        movieError = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK);
                    } else {
                        movieError = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE);
                    }
                    notifyPlayError(movieError);
                }

                @Override
                public void onFinish(boolean complete) {
                    if (skipped) {
                        return;
                    }
                    if (adInfo != null) {
                        adInfo.notifyFinish(complete);
                    }
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onPrepared() {
                }

                @Override
                public void onReplay() {
                    // A replay plays the same ad again, so its start and finish are kept from
                    // being reported a second time.
                    skipped = true;
                }

                @Override
                public void onResume() {
                }

                @Override
                public void onSkip() {
                    skipped = true;
                }

                @Override
                public void onSoundChange(boolean mute) {
                }

                @Override
                public void onStart() {
                    if (skipped) {
                        return;
                    }
                    if (adInfo != null) {
                        adInfo.notifyStart();
                    }
                }
            };
        }
        return glossomListener;
    }
    
    private boolean hasGlossomAdView() {
        return (glossomAdView != null);
    }
    
    /**
     * True only when a worker exists and it has already created its view.
     */
    private boolean hasWorkerView() {
        return (worker != null && worker.getNativeAdView() != null);
    }

    /**
     * Picks the LayoutParams type that matches the parent so the ad is centered. For example, a
     * 320x180 holder inside a RelativeLayout gets RelativeLayout params of 320x180 with
     * CENTER_IN_PARENT. Any other parent, or no parent, gets plain params with no centering.
     * Nothing happens without a holder.
     */
    private void updateLayoutParams() {
        if (viewHolder != null) {
            if (getParent() != null) {
                ViewGroup v = (ViewGroup)getParent();
                ViewGroup.MarginLayoutParams p;
                if (v instanceof FrameLayout) {
                    p = new FrameLayout.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight(), Gravity.CENTER);
                    setLayoutParams(p);
                    return;
                } else if (v instanceof RelativeLayout) {
                    p = new RelativeLayout.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight());
                    ((RelativeLayout.LayoutParams)p).addRule(RelativeLayout.CENTER_IN_PARENT);
                    setLayoutParams(p);
                    return;
                } else if (v instanceof LinearLayout) {
                    p = new LinearLayout.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight());
                    ((LinearLayout.LayoutParams)p).gravity = Gravity.CENTER;
                    setLayoutParams(p);
                    return;
                }
            }
            setLayoutParams(new ViewGroup.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight()));
        }
    }

    private void destroyGlossomAdView() {
        if (hasGlossomAdView()) {
            glossomAdView.destroy();
            glossomAdView = null;
        }
    }
    
    protected void notifyPlayError(AdfurikunMovieError error) {
        if (adInfo != null) {
            adInfo.notifyPlayFailed(error);
        }
    }
    
    /**
     * A non-positive width or height, such as (0, 250), is ignored entirely. The shared holder is
     * updated first so that a later prepare() builds at the new size. Then the worker is told the
     * size, and then either the GlossomAdView or the worker's view is resized.
     */
    public void changeAdSize(int width, int height) {
        if (width > 0 && height > 0) {
            viewHolder.setWidth(width);
            viewHolder.setHeight(height);
            updateLayoutParams();
            
            if (worker != null) {
                worker.changeAdSize(width, height);
            }
            
            if (hasGlossomAdView()) {
                glossomAdView.changeAdSize(width, height);
            } else if (hasWorkerView()) {
                worker.resizeAdView(width, height);
            }
        }
    }
    
    /**
     * Nulling glossomListener makes the next createGlossomAdView build a fresh listener. Resetting
     * skipped lets the next ad report its start and finish.
     */
    public void destroy() {
        destroyGlossomAdView();
        removeAllViews();
        if (worker != null) {
            worker.destroy();
            worker = null;
        }
        adInfo = null;
        glossomListener = null;
        skipped = false;
    }
    
    /**
     * A GlossomAdView is paused rather than hidden, while a worker view is made invisible. The
     * container itself is always made invisible.
     */
    public void hide() {
        if (hasGlossomAdView()) {
            glossomAdView.pause();
        } else if (hasWorkerView()) {
            worker.getNativeAdView().setVisibility(View.INVISIBLE);
        }
        setVisibility(View.INVISIBLE);
    }
    
    public void pause() {
        if (hasGlossomAdView()) {
            glossomAdView.pause();
        } else if (hasWorkerView()) {
            worker.pause();
        }
    }

    public void pauseByOperation() {
        if (hasGlossomAdView()) {
            glossomAdView.pauseByOperation();
        }
    }
    
    /**
     * Params go to the worker before playback starts. A worker view is attached to this layout on
     * the first play only if it has no parent yet. A view that is attached elsewhere is not moved.
     */
    public void play(Map<String, String> params) {
        applyPlayParams(params);
        if (hasGlossomAdView()) {
            glossomAdView.play();
        } else if (hasWorkerView()) {
            View workerView = worker.getNativeAdView();
            if (workerView.getParent() == null) {
                addView(workerView);
            }
            worker.play();
        }
    }
    
    /**
     * destroy() runs first so the previous GlossomAdView and worker are released. A GlossomAdView
     * is built when either URL is present. The worker prepares its own view only when neither URL
     * is present and a worker exists. With neither, the view stays empty.
     */
    public void prepare(AdfurikunMovieNativeAdInfo adInfo) {
        destroy();
        updateLayoutParams();
        this.adInfo = adInfo;
        worker = this.adInfo.getWorker();
        
        if (this.adInfo.hasVideoUrl() || this.adInfo.hasEndCardUrl()) {
            createGlossomAdView();
        } else if (worker != null) {
            worker.prepareAdView(viewHolder.getWidth(), viewHolder.getHeight());
        }
    }

    public void replay() {
        if (hasGlossomAdView()) {
            glossomAdView.replay();
        } else if (hasWorkerView()) {
            worker.onLoad();
        }
    }
    
    public void resume() {
        if (hasGlossomAdView()) {
            glossomAdView.resume();
        } else if (hasWorkerView()) {
            worker.onRelease();
        }
    }
    
    /**
     * Reaches only the current worker, so it must be set again after each prepare(), as
     * AdfurikunMovieNativeAd does.
     */
    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        if (worker != null) {
            worker.setAdfurikunNativeAdVideoListener(listener);
        }
    }
    
    /**
     * Resumes a GlossomAdView, or makes the worker's view visible, then always shows the
     * container.
     */
    public void show() {
        if (hasGlossomAdView()) {
            glossomAdView.resume();
        } else if (hasWorkerView()) {
            worker.getNativeAdView().setVisibility(View.VISIBLE);
        }
        setVisibility(View.VISIBLE);
    }
}
