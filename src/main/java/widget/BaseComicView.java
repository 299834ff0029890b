/*
 * Keeps one zoom factor for the frame and applies it to every child view on each pinch step; every
 * touch goes to the scale detector.
 */
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * The frame of a comic page (one image, or the two of a spread): pinching zooms its content
 * between 1x and 3x.
 */
public class BaseComicView extends FrameLayout {
    /**
     * Running zoom shared by all children: starts at 1, meaning no zoom, and is kept within 1 to
     * 3.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;

    public BaseComicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch step multiplies the current scale and then clamps it: at 2.5 a factor
                // of 1.5 gives 3.75, kept at 3; at 1.2 a factor of 0.5 gives 0.6, kept at 1.
                scale = Math.max(1f, Math.min(3f, scale * detector.getScaleFactor()));
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setScaleX(scale);
                    getChildAt(i).setScaleY(scale);
                }
                return true;
            }
        });
    }

    /**
     * True once a pinch leaves the scale above 1; false again only after zooming out is clamped
     * back to exactly 1.
     */
    public boolean isZoomed() {
        return scale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims the gesture, so the frame keeps getting the move and up events the
        // detector needs to follow a pinch.
        return true;
    }
}
