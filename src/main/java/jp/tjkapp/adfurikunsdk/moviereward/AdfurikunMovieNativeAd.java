/*
 * Wraps one native video ad for a single zone id. The constructor registers the id with the SDK,
 * builds a view holder of the given size, gets the shared ad base for that id and creates the
 * player view. load() asks the ad base to load, and results come back through an internal listener
 * that keeps the loaded info and passes it on to the caller's listener. play() hands the kept info
 * to the player view before playing. After remove() nulls the members, most calls do nothing and
 * getNativeAdView returns null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/**
 * アドフリ動画用のネイティブ広告クラスです。
 */
public class AdfurikunMovieNativeAd {
    private AdfurikunMovieNativeAdBase adBase;
    private AdfurikunNativeAdLoadListener loadListener;
    /**
     * Created once and reused, and it reads loadListener only when a callback arrives, so
     * replacing the caller's listener takes effect on the next callback.
     */
    private AdfurikunNativeAdLoadListener internalLoadListener;
    private AdfurikunNativeAdVideoListener videoListener;
    /**
     * Holds the most recently loaded ad until play() consumes it. isPrepared() is built on this
     * field.
     */
    private AdfurikunMovieNativeAdInfo adInfo;
    private AdfurikunNativeAdMoviePlayerView moviePlayerView;
    private AdfurikunViewHolder viewHolder;
    private String appId;
    
    /**
     * アドフリ動画用のネイティブ広告クラスのコンストラクタです。<br>
     * @param activity			Activity
     * @param appId				登録したゾーンID
     * @param width				Viewの幅
     * @param height			Viewの高さ
     */
    public AdfurikunMovieNativeAd(Activity activity, String appId, int width, int height) {
        AdfurikunSdk.init(activity);
        AdfurikunSdk.addAppId(appId, AdfurikunMovieType.AdType.NATIVE_AD);
        this.appId = appId;
        viewHolder = Util.createViewHolder(activity, width, height);
        adBase = AdfurikunSdk.getNativeAdBase(appId);
        adBase.setViewHolder(viewHolder);
        moviePlayerView = new AdfurikunNativeAdMoviePlayerView(activity, this.appId, viewHolder);
    }
    
    private AdfurikunNativeAdLoadListener getInternalLoadListener() {
        if (internalLoadListener == null) {
            internalLoadListener = new AdfurikunNativeAdLoadListener() {

                @Override
                public void onNativeAdLoadError(AdfurikunMovieError error, String appId) {
                    if (loadListener != null) {
                        loadListener.onNativeAdLoadError(error, appId);
                    }
                }

                @Override
                public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo adInfo, String appId) {
                    // A finish with null info is dropped completely: nothing is stored and the
                    // caller's listener is not called.
                    if (adInfo != null) {
                        AdfurikunMovieNativeAd.this.adInfo = adInfo;
                        if (loadListener != null) {
                            loadListener.onNativeAdLoadFinish(adInfo, appId);
                        }
                    }
                }
            };
        }
        return internalLoadListener;
    }

    /**
     * Gives the pending info to the player view, which tears down its old content and builds new
     * content, then attaches the video listener. adInfo is cleared in every case, so a second
     * play() without a new load replays the player's current content and isPrepared() turns false.
     */
    private void preparePlayer() {
        if (adInfo != null) {
            moviePlayerView.prepare(adInfo);
            if (videoListener != null) {
                // This must come after prepare(). The player view passes the listener only to the
                // worker taken from the new info, and prepare() discards the old worker.
                moviePlayerView.setAdfurikunNativeAdVideoListener(videoListener);
            }
        }
        adInfo = null;
    }

    private boolean hasPlayerView() {
        return (moviePlayerView != null);
    }

    /**
     * 広告サイズ変更を行います。
     * View生成後でもサイズ変更が可能です。<br>
     * @param width				Viewの幅
     * @param height			Viewの高さ
     */
    public synchronized void changeAdSize(int width, int height) {
        if (hasPlayerView()) {
            moviePlayerView.changeAdSize(width, height);
        }
    }

    /**
     * ネイティブ広告のViewを取得します
     * @return			NativeAdView
     */
    public synchronized View getNativeAdView() {
        return moviePlayerView;
    }

    /**
     * True only between a non-null load finish and the next play() or remove().
     */
    public synchronized boolean isPrepared() {
        return (adInfo != null);
    }

    /**
     * 広告のローディングを開始します。<br>
     */
    public synchronized void load() {
        if (adBase != null) {
            adBase.load();
        }
    }
    
    /**
     * 動画を一時停止します。<br>
     */
    public synchronized void pause() {
        if (adBase != null) {
            adBase.pause();
        }
        if (hasPlayerView()) {
            moviePlayerView.pause();
        }
    }

    public synchronized void pauseByOperation() {
        if (hasPlayerView()) {
            moviePlayerView.pauseByOperation();
        }
    }

    /**
     * 動画を再生します。<br>
     */
    public synchronized void play() {
        // Only this overload prepares. Calling play(params) directly plays whatever the player
        // already holds and applies no newly loaded info.
        preparePlayer();
        play(null);
    }

    /**
     * 動画を再生します。<br>
     * @param params			広告の配信用パラメータ
     */
    public synchronized void play(Map<String, String> params) {
        if (hasPlayerView()) {
            moviePlayerView.play(params);
        }
    }

    /**
     * Tears down the player's content but keeps the view object, so a later load and play() can
     * prepare it again. remove() drops the view instead.
     */
    public synchronized void releaseNativeAdView() {
        if (hasPlayerView()) {
            moviePlayerView.destroy();
        }
    }
    
    /**
     * アドフリ動画のネイティブ広告で使用されたコンポーネントを無効にします。<br>
     */
    public synchronized void remove() {
        if (hasPlayerView()) {
            moviePlayerView.destroy();
            moviePlayerView = null;
        }
        videoListener = null;
        adInfo = null;
        viewHolder = null;
        adBase = null;
    }

    public synchronized void resume() {
        if (adBase != null) {
            adBase.resume();
        }
        if (hasPlayerView()) {
            moviePlayerView.resume();
        }
    }

    /**
     * 広告について処理が終わった場合に返す完了、
     * またはエラーのリスナーをセットします。<br>
     * @param listener				AdfurikunNativeAdLoadListener
     */
    public void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
        // Registers with adBase only while remove() has not run. After remove() the listener is
        // stored but never called.
        loadListener = listener;
        if (adBase != null) {
            adBase.setAdfurikunNativeAdLoadListener(getInternalLoadListener());
        }
    }

    /**
     * Takes effect only at the next play() through preparePlayer(). It does not reach a worker
     * that is already playing.
     */
    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        videoListener = listener;
    }
}
