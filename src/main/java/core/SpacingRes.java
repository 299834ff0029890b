package core;

import jp.co.sylalio.conanportal.android.R;

/**
 * Grid spacings, each the R id of the dimension of the same name.
 */
public abstract class SpacingRes {
    public static final int horizontal = R.dimen.spacing_horizontal;
    public static final int vertical = R.dimen.spacing_vertical;
}
