/*
 * Draws the given Drawable as a horizontal divider beneath each visible RecyclerView child:
 * getItemOffsets reserves a gap under every item equal to the drawable's intrinsic height, and
 * onDraw paints the drawable into that gap.
 */
package app.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 各アイテムの下にDrawableを区切り線として描画する
 */

public class DrawableDivider extends RecyclerView.ItemDecoration {

	private Drawable divider;

	public DrawableDivider(Drawable divider){
		this.divider = divider;
	}

	@Override
	public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ){
		// Only the bottom edge gets an inset, and its size must match the bottom minus top
		// computed in onDraw so the divider exactly fills the reserved gap.
		outRect.set( 0, 0, 0, divider.getIntrinsicHeight() );
	}

	@Override
	public void onDraw( Canvas c, RecyclerView parent, RecyclerView.State state ){
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		int childCount = parent.getChildCount();

		for( int i = 0; i < childCount; i++ ){
			View child = parent.getChildAt( i );

			RecyclerView.LayoutParams param =
					( RecyclerView.LayoutParams )child.getLayoutParams();

			// Adding the bottom margin places the divider just below the child's margin, inside
			// the inset reserved by getItemOffsets.
			int top = child.getBottom() + param.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds( left, top, right, bottom );
			divider.draw( c );
		}
	}

}
