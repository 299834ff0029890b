package app.log;

import jp.co.sylalio.conanportal.android.R;

/**
 * Views of the dialog layouts, each the R id of the view of the same name.
 */
public abstract class ViewIds {
    public static final int progressMessage = R.id.progress_message;
    public static final int progressSpinner = R.id.progress_spinner;
    public static final int progressHorizontal = R.id.progress_horizontal;
    public static final int tutorialImage = R.id.tutorial_image;
    public static final int tutorialCloseButton = R.id.tutorial_close_button;
}
