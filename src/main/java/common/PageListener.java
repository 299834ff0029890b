package common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.co.obraria.android.comicviewer.view.ComicView;

/**
 * Turns a single tap on a comic page into a page command: a tap within the tap-area width
 * (ComicView.getTapAreaRate() of the screen width) from the left edge turns to the next page
 * (dir 1, right-to-left reading), from the right edge to the previous one (dir -1); any other
 * tap is a centre tap.
 */
public class PageListener extends GestureDetector.SimpleOnGestureListener {

    public interface TapListener {
        void onCenterTap();

        void onEdgeTap(int dir);
    }

    private final Context context;
    private TapListener tapListener;

    public PageListener(Context context) {
        this.context = context;
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (tapListener == null) {
            return false;
        }
        float width = context.getResources().getDisplayMetrics().widthPixels;
        float edge = width * ComicView.getTapAreaRate();
        if (event.getX() < edge) {
            tapListener.onEdgeTap(1);
        } else if (event.getX() > width - edge) {
            tapListener.onEdgeTap(-1);
        } else {
            tapListener.onCenterTap();
        }
        return true;
    }
}
