/*
 * SeekBar displayed mirrored. Drawing is rotated 180 degrees about the centre, and each touch's x
 * is mirrored before SeekBar sees it, so the progress under the finger matches the flipped
 * drawing.
 */
package jp.co.obraria.android.comicviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ReverseSeekBar extends SeekBar {
	
	public ReverseSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        float px = getWidth() / 2.0f;
        float py = getHeight() / 2.0f;
        canvas.rotate(180,px,py);  
        super.onDraw(canvas);
        canvas.restore();
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// With a width of 200, a touch at x = 50 reaches SeekBar as x = 150.
    	event.setLocation(getWidth() - event.getX(), event.getY());
    	return super.onTouchEvent(event);
    }
}
