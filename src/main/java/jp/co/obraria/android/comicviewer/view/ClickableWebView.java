/*
 * WebView that reports plain taps on page content to a listener. On ACTION_UP the WebView handles
 * the event first and is then asked for a hit test. A hit on a link or other recognised element is
 * stored for getLastHitTestResult, and the event ends there. Otherwise the finger's movement since
 * ACTION_DOWN decides: under 20 pixels on both axes counts as a tap and reaches the listener.
 */
package jp.co.obraria.android.comicviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.log.Logger2;

public class ClickableWebView extends WebView {

    public interface OnTappedListener {
        public void onTapped(MotionEvent event);
    }

    OnTappedListener listener = null;

    public ClickableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float downX, downY;
    /**
     * Reset on every ACTION_UP and set only when that release hit an element of known type.
     */
    private WebView.HitTestResult hitTestResult = null;

    public WebView.HitTestResult getLastHitTestResult() {
        return hitTestResult;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Reports the current scroll position, unchanged, to onScrollChanged on every touch event.
        this.onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:

                hitTestResult = null;
                boolean handled =  super.onTouchEvent(event);

                Logger2.log("ClickableWebView:onTouchEvent flag=" + handled);

                WebView.HitTestResult r = getHitTestResult();
                // Type 0 is HitTestResult.UNKNOWN_TYPE, so any other type is treated as a link
                // here.
                boolean isLink =  r != null && r.getType() > 0;
                if(isLink) hitTestResult =  r;

                if (isLink) {
                    return handled;
                }

                Logger2.log(getClass().getSimpleName() + ":onTouchEvent:ACTION_UP");

                float upX = event.getX();
                float upY = event.getY();

                float dx = upX - downX;
                float dy = upY - downY;

                float sensitivity = 20;

                // 変化がsensitivityピクセル未満ならクリック判定とする。
                if (!(dx > -sensitivity && dx < sensitivity
                        && dy > -sensitivity && dy < sensitivity)) {
                 return true;
                }

                if (listener != null) {
                    listener.onTapped(event);
                }

                return true;

        }

        // ACTION_DOWN and all other actions fall through to the WebView.
        return super.onTouchEvent(event);
    }

    public void setOnTappedEventListener(OnTappedListener listener) {
        this.listener = listener;
    }
}
