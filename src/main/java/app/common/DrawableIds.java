package app.common;

import jp.co.sylalio.conanportal.android.R;

/**
 * Drawables of the comic viewer, each the R id of the drawable of the same name.
 */
public abstract class DrawableIds {
    public static final int navigationIcon = R.drawable.navigation_icon;
}
