/*
 * Comic page view that sends touches through a GestureDetector driven by a PageListener, whose tap
 * listener is supplied through setEventListener. Single taps are ignored while the view is zoomed.
 * Touches the detector does not consume go on to BaseComicView.
 */
package jp.co.obraria.android.comicviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import common.PageListener;
import widget.BaseComicView;

public class ComicView extends BaseComicView {

	/**
	 * Static, so every ComicView shares one value, which starts at a quarter.
	 */
	static float tapAreaRate = 0.25f;


	GestureDetector gestureDetector;
	PageListener tapDetector;

	public static float getTapAreaRate() {
		return tapAreaRate;
	}

	public ComicView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initGestureDetector();

	}

	// GestureDetectorを用いた実装
	// GestureDetectorを用いるとダブルタップのイベントも取れる
	private void initGestureDetector() {


		tapDetector =  new PageListener(getContext()){

			/**
			 * シングルタップイベントを通知します。
			 */
			// ズーム中はシングルタップを無視する。
			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// Returning false leaves the tap unconsumed, so a tap while zoomed never reaches
				// PageListener's own handling.
				if (isZoomed())
					return false;
				return super.onSingleTapUp(event);
			}
		};

		gestureDetector = new GestureDetector(getContext(), tapDetector);

	}

	public static synchronized void setTapAreaRate(float rate) {
		tapAreaRate = rate;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	public void setEventListener(PageListener.TapListener tapListener) {
		this.tapDetector.setTapListener(tapListener);
	}

}
