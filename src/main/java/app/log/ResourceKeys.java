/*
 * Each field copies the int id of one R.string entry, so ResourceKeys.x can be passed wherever a
 * string resource id is taken, such as Context.getString. The class is abstract and holds only
 * static fields, so it is used without an instance. The fields fall into groups: default dialog
 * texts, API error texts, button labels, certificate error texts and the permission prompts.
 */
package app.log;

import jp.co.sylalio.conanportal.android.R;

/**
 * String resources of the dialogs, the permission prompts and the API errors, each the R id of
 * the string of the same name.
 */
public abstract class ResourceKeys {
    public static final int defaultTitle = R.string.default_title;
    public static final int defaultMessage = R.string.default_message;
    public static final int defaultProgressMessage = R.string.default_progress_message;
    public static final int defaultError = R.string.default_error;
    /**
     * Texts for a server response that was empty or could not be parsed.
     */
    public static final int emptyResponse = R.string.empty_response;
    public static final int parseError = R.string.parse_error;
    /**
     * Button labels. labelClose takes its id from R.string.close, the one field here whose name is
     * not the resource name in camel case.
     */
    public static final int labelClose = R.string.close;
    public static final int labelYes = R.string.label_yes;
    public static final int labelNo = R.string.label_no;
    public static final int dialogPositiveLabel = R.string.dialog_positive_label;
    public static final int dialogNegativeLabel = R.string.dialog_negative_label;
    /**
     * Certificate error texts: not yet valid, expired, id mismatch, untrusted and one named
     * unknown.
     */
    public static final int sslErrorNotYetValid = R.string.ssl_error_not_yet_valid;
    public static final int sslErrorExpired = R.string.ssl_error_expired;
    public static final int sslErrorIdMismatch = R.string.ssl_error_id_mismatch;
    public static final int sslErrorUntrusted = R.string.ssl_error_untrusted;
    public static final int sslErrorUnknown = R.string.ssl_error_unknown;
    /**
     * Permission prompt title, alert title and the settings toast text.
     */
    public static final int permissionInfoTitle = R.string.permission_info_title;
    public static final int permissionAlertTitle = R.string.permission_alert_title;
    public static final int permissionSettingsToast = R.string.permission_settings_toast;
    /**
     * Warnings numbered 1 to 3, each given for the same four features (Picture, CacheClear, Diary
     * and Download), making twelve fields in all.
     */
    public static final int permissionWarning1Picture = R.string.permission_warning_1_picture;
    public static final int permissionWarning1CacheClear = R.string.permission_warning_1_cache_clear;
    public static final int permissionWarning1Diary = R.string.permission_warning_1_diary;
    public static final int permissionWarning1Download = R.string.permission_warning_1_download;
    public static final int permissionWarning2Picture = R.string.permission_warning_2_picture;
    public static final int permissionWarning2CacheClear = R.string.permission_warning_2_cache_clear;
    public static final int permissionWarning2Diary = R.string.permission_warning_2_diary;
    public static final int permissionWarning2Download = R.string.permission_warning_2_download;
    public static final int permissionWarning3Picture = R.string.permission_warning_3_picture;
    public static final int permissionWarning3CacheClear = R.string.permission_warning_3_cache_clear;
    public static final int permissionWarning3Diary = R.string.permission_warning_3_diary;
    public static final int permissionWarning3Download = R.string.permission_warning_3_download;
}
