package jp.co.sylalio.conanportal.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 全項目を表示できる高さまで伸びる GridView
 */
public class ExpandableHeightGridView extends GridView {

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     * @param attrs
     */
    public ExpandableHeightGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ExpandableHeightGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * GridView 高さ修正
     * 
     * @param parentWidth
     * @param parentHeight
     */
    @Override
    public void onMeasure(final int parentWidth, final int parentHeight) {
        // Measuring with the largest size a spec can hold, as AT_MOST, counts every row toward the
        // height, so the grid never scrolls itself. The incoming height spec is ignored.
        super.onMeasure(parentWidth,
                        MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
        // Pins the full measured height into the layout params, which must already be set.
        getLayoutParams().height = getMeasuredHeight();
    }
}
