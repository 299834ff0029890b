/*
 * ViewPager subclass whose canScroll override passes every argument straight to ViewPager, so
 * child scrolling behaves exactly as in the base class.
 */
package jp.co.obraria.android.comicviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** 縮小可能なViewPager */
public class ScalableViewPager extends ViewPager {

  public ScalableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected boolean canScroll(View view, boolean checkV, int dx, int mx, int y) {
    return super.canScroll(view, checkV, dx, mx, y);
  }
}
