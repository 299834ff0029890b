package core;

import jp.co.sylalio.conanportal.android.R;

/**
 * Strings of the comic viewer, each the R id of the string of the same name.
 */
public abstract class StringIds {
    public static final int domainWarningTitle = R.string.domain_warning_title;
    public static final int domainWarningMessage = R.string.domain_warning_message;
    public static final int oomError = R.string.oom_error;
    public static final int scaleFormat = R.string.scale_format;
}
