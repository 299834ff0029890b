/*
 * ImageView that downloads a bitmap from a URL on an AsyncTask and switches two companion views
 * around the load. load starts a BitmapLoadTask. Its onPreExecute shows the primary view and its
 * background step downloads at the given sampling size. Its onPostExecute then puts the bitmap
 * into this view or shows the secondary view, hides the primary view and notifies the listener.
 * The task and the outer view share the loading flag. Callers must tag this view with the URL for
 * a successful image to be displayed.
 */
package jp.co.obraria.android.comicviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.image2.BitmapDownloader;
import app.image2.BitmapResult;
import app.preload.ImageLoader.LoadResult;
import app.log.Logger2;

import java.lang.ref.WeakReference;

/**
 * ImageViewの派生クラス
 * URLからの画像の非同期ロードと同時にviewを切り替える。
 *
 */
public class AsyncUrlImageView extends ImageView {

    static public interface OnImageLoadListener {
        void onImageLoaded(Context context, Bitmap bitmap);
    }

    public class BitmapLoadTask extends AsyncTask<String, Void, LoadResult> {
        private String url;
        /**
         * These are held weakly so a pending task does not keep the views alive; each getter
         * returns null once its view has been collected.
         */
        private WeakReference<ImageView> imageViewRef = null;
        private WeakReference<View> primaryViewRef = null;
        private WeakReference<View> secondaryViewRef = null;
        /**
         * Assigned only after a non-null download result. It is handed to the listener whatever
         * the outcome, so it stays null after failures that happen before that assignment.
         */
        private Bitmap bitmap = null;

        /**
         * Passed to BitmapDownloader.downloadBitmap; load receives it as samplingSize.
         */
        int size;

        public BitmapLoadTask(ImageView imageView, View primaryView, View secondaryView, int size) {
            super();
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.primaryViewRef = new WeakReference<View>(primaryView);
            this.secondaryViewRef = new WeakReference<View>(secondaryView);

            this.size = size;
        }

        /**
         * Runs on the worker thread. Cancellation is checked both before and after the download,
         * so a cancelled task returns CANCELED without storing a bitmap. A null result maps to
         * LOAD_ERR, an OutOfMemoryError to OUT_OF_MEMORY, any other exception to EXCEPTION, and
         * success to NONE.
         */
        protected LoadResult doLoad(String... urls) {

            // Overwrites the URL that load already stored; both hold the same string.
            url = urls[0];
            if (isCancelled()) return LoadResult.CANCELED;

            try {
                BitmapResult result = BitmapDownloader.downloadBitmap(url, size);

                if (isCancelled()) return LoadResult.CANCELED;

                if (result == null) {
                    Logger2.log("load bitmap error =" + url);
                    return LoadResult.LOAD_ERR;
                }


                bitmap = result.bitmap;

                Logger2.log("loaded bitmap... =" + url);

            } catch (OutOfMemoryError e) {
                Logger2.log("OutOfMemoryError... =" + url);
                return LoadResult.OUT_OF_MEMORY;
            } catch (Exception e) {
                Logger2.log("Exception... =" + url);
                e.printStackTrace();
                return LoadResult.EXCEPTION;
            }

            return LoadResult.NONE;
        }

        synchronized View getSecondaryView() {
            return secondaryViewRef != null ? secondaryViewRef.get() : null;
        }

        synchronized View getPrimaryView() {
            return primaryViewRef != null ? primaryViewRef.get() : null;
        }

        public String getUrl() {
            return url;
        }

        @Override
        protected LoadResult doInBackground(String... urls) {
            return doLoad(urls);
        }

        synchronized ImageView getImageView() {
            return imageViewRef != null ? imageViewRef.get() : null;
        }

        /**
         * Runs on the UI thread through onPostExecute and clears the outer loading flag before
         * updating the views.
         */
        protected void showResult(LoadResult result) {
            if (isCancelled()) return;

            loading = false;

            if (result.equals(LoadResult.NONE)) {
                ImageView imageView = getImageView();
                if (imageView != null) {
                    Object tag = imageView.getTag();
                    // The view's tag must equal this task's URL. If the view has since been tagged
                    // with another URL, the stale bitmap is dropped, but the primary view is still
                    // hidden and the listener is still called.
                    if (getUrl().equals(tag)) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (result.equals(LoadResult.OUT_OF_MEMORY)) {
                View secondaryView = getSecondaryView();
                if (secondaryView != null) {
                    secondaryView.setVisibility(View.VISIBLE);
                }
            } else {
                View secondaryView = getSecondaryView();
                if (secondaryView != null) {
                    secondaryView.setVisibility(View.VISIBLE);
                }
            }

            View primaryView = getPrimaryView();
            if (primaryView != null) {
                primaryView.setVisibility(View.INVISIBLE);
            }

            // Called for every result that gets this far, failures included, with whatever the
            // bitmap field holds.
            if (listener != null)
                listener.onImageLoaded(getContext(), bitmap);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // UIスレッド IO待ちが発生する前(最初にIOが発生する前)の処理 　
            // この後、上のメソッドとは別のスレッドでバックグラウンド処理が実行される

            View primaryView = getPrimaryView();
            if (primaryView != null) {
                primaryView.setVisibility(View.VISIBLE);
            }

            loading = true;
        }
    }

    /**
     * The current task; it is replaced on each new load and nulled by cancelLoad.
     */
    BitmapLoadTask loadTask;
    OnImageLoadListener listener = null;
    /**
     * True from onPreExecute until showResult or cancelLoad clears it.
     */
    boolean loading = false;

    public AsyncUrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 中断設定
     */
    public void cancel() {
        cancelLoad();
    }

    // thread-safe
    synchronized void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            Logger2.log("AsyncImageView:canceled potential work.");
            loadTask.cancel(true);
        }
        loadTask = null;
        loading = false;
    }

    public void load(String url, View primaryView, View secondaryView, int samplingSize) {

        // A running task for the same URL is kept and nothing restarts. A different URL cancels
        // the old task first.
        if (loadTask != null && !loadTask.isCancelled()
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (url.equals(loadTask.getUrl())) {
                return;
            }
        }

        cancelLoad();

        loadTask = new BitmapLoadTask(this, primaryView, secondaryView, samplingSize);
        // Stored before execute so getUrl can already answer the duplicate check above, before
        // doLoad runs.
        loadTask.url = url;
        loadTask.execute(url);

    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here means a download still in flight is not applied to a view that has left
        // the window.
        cancelLoad();
        super.onDetachedFromWindow();
    }

    public void setListener(OnImageLoadListener listener) {
        this.listener = listener;
    }
}
