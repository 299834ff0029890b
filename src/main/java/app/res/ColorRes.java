/*
 * Holds int ids copied from R.color for the schedule screens. Each is a resource id, not an ARGB
 * value, so it must go through a getColor call on a Context or ContextCompat before it is drawn.
 */
package app.res;

import jp.co.sylalio.conanportal.android.R;

/**
 * Colours of the schedule screens, each the R color of the same name.
 */
public abstract class ColorRes {
    public static final int default_event = R.color.default_event;
    /**
     * The event palette: seven numbered colours plus palette_color_default.
     */
    public static final int palette_color_1 = R.color.palette_color_1;
    public static final int palette_color_2 = R.color.palette_color_2;
    public static final int palette_color_3 = R.color.palette_color_3;
    public static final int palette_color_4 = R.color.palette_color_4;
    public static final int palette_color_5 = R.color.palette_color_5;
    public static final int palette_color_6 = R.color.palette_color_6;
    public static final int palette_color_7 = R.color.palette_color_7;
    public static final int palette_color_default = R.color.palette_color_default;
    /**
     * Text colours: blue, default, highlight and red.
     */
    public static final int textColorBlue = R.color.textColorBlue;
    public static final int textColorDefault = R.color.textColorDefault;
    public static final int textColorHighlight = R.color.textColorHighlight;
    public static final int textColorRed = R.color.textColorRed;
}
