package app.res;

import jp.co.sylalio.conanportal.android.R;

/**
 * Drawables of the schedule screens, each the R drawable of the same name
 * (in lower case with underscores, as resource files are named).
 */
public abstract class DrawableRes {
    public static final int btn_official_off = R.drawable.btn_official_off;
    public static final int btn_official_on = R.drawable.btn_official_on;
    public static final int cellDefault = R.drawable.cell_default;
    public static final int cellOutsideMonth = R.drawable.cell_outside_month;
    public static final int cellOutsideSelected = R.drawable.cell_outside_selected;
    public static final int cellSelected = R.drawable.cell_selected;
    public static final int cellToday = R.drawable.cell_today;
    public static final int cellTodaySelected = R.drawable.cell_today_selected;
    public static final int event_background = R.drawable.event_background;
}
