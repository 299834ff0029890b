/*
 * ImageView that gets its picture through an ImageLoader and tracks one load task at a time. load
 * skips a request whose URL matches the task still running; otherwise it cancels that task and
 * starts a new one. Detaching from the window cancels any pending task.
 */
package jp.co.obraria.android.comicviewer.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.preload.ImageLoader;
import app.log.Logger2;

public class AsyncImageView extends ImageView {

	ImageLoader.LoadTask loadTask = null;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// thread-safe
	synchronized void cancelPendingLoad() {
		// Cancels only a task that is still running. A finished or already-cancelled task is
		// simply dropped.
		if (loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			Logger2.log("AsyncImageView:canceled potential work.");
			loadTask.cancel(true);
		}
		loadTask = null;
	}

	public void load(String url, ImageLoader imageLoader) {

		if (loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			if (url.equals(loadTask.getUrl())) {
				return;
			}
		}

		cancelPendingLoad();

		loadTask = imageLoader.load(this, url);

	}


	@Override
	protected void onDetachedFromWindow() {
		cancelPendingLoad();
		super.onDetachedFromWindow();
	}

}
