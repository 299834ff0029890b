package app.log;

import jp.co.sylalio.conanportal.android.R;

/**
 * Layouts of the dialogs, each the R id of the layout of the same name.
 */
public abstract class ResourceIds {
    public static final int progressDialogLayout = R.layout.progress_dialog_layout;
    public static final int tutorialDialogLayout = R.layout.tutorial_dialog_layout;
}
