package app.res;

import jp.co.sylalio.conanportal.android.R;

/**
 * Dimensions of the schedule screens, each the R dimen of the same name.
 */
public abstract class Dimen {
    public static final int baseTextSize = R.dimen.baseTextSize;
    public static final int base_cell_height = R.dimen.base_cell_height;
    public static final int cellMarginTop = R.dimen.cellMarginTop;
    public static final int holidayIconSize = R.dimen.holidayIconSize;
    public static final int hour_height = R.dimen.hour_height;
    public static final int timeline_top_margin = R.dimen.timeline_top_margin;
}
