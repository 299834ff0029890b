/*
 * Holds int ids copied from R.string for the schedule screens: date and time patterns, error
 * dialog texts, bundle keys, fragment tags and name prefixes. Each is a resource id and must be
 * resolved with getString before use as text. Names keep the resource's own spelling where it is
 * snake case and use camel case elsewhere; DRAG_IMAGE_PREFIX keeps its upper case.
 */
package app.res;

import jp.co.sylalio.conanportal.android.R;

/**
 * Strings of the schedule screens, each the R string of the same name.
 */
public abstract class StringRes {
    public static final int DRAG_IMAGE_PREFIX = R.string.DRAG_IMAGE_PREFIX;
    /**
     * Date and time patterns, kept as resources rather than literals in code.
     */
    public static final int dateKeyPattern = R.string.dateKeyPattern;
    public static final int date_format_compact = R.string.date_format_compact;
    public static final int date_format_display = R.string.date_format_display;
    public static final int date_time_format_data = R.string.date_time_format_data;
    public static final int date_time_format_display = R.string.date_time_format_display;
    public static final int displayFormat = R.string.displayFormat;
    /**
     * Error texts. Account, delete, register and invalid-period errors come as title and message
     * pairs, while the two stamp errors have only a message.
     */
    public static final int error_account_message = R.string.error_account_message;
    public static final int error_account_title = R.string.error_account_title;
    public static final int error_delete_message = R.string.error_delete_message;
    public static final int error_delete_title = R.string.error_delete_title;
    public static final int error_register_message = R.string.error_register_message;
    public static final int error_register_title = R.string.error_register_title;
    public static final int error_stamp_delete_message = R.string.error_stamp_delete_message;
    public static final int error_stamp_register_message = R.string.error_stamp_register_message;
    /**
     * Format strings for comparing, dates, date keys, day labels, stamp dates, start times and
     * titles.
     */
    public static final int format_compare = R.string.format_compare;
    public static final int format_date = R.string.format_date;
    public static final int format_date_key = R.string.format_date_key;
    public static final int format_date_time = R.string.format_date_time;
    public static final int format_day_label = R.string.format_day_label;
    public static final int format_day_of_week = R.string.format_day_of_week;
    public static final int format_stamp_date = R.string.format_stamp_date;
    public static final int format_start_time = R.string.format_start_time;
    public static final int format_title = R.string.format_title;
    public static final int format_title_date = R.string.format_title_date;
    /**
     * Name prefix of icon resources.
     */
    public static final int iconNamePrefix = R.string.iconNamePrefix;
    public static final int invalid_period_message = R.string.invalid_period_message;
    public static final int invalid_period_title = R.string.invalid_period_title;
    /**
     * Keys, with key_schedule and key_schedule_data as two separate entries.
     */
    public static final int key_calendar = R.string.key_calendar;
    public static final int key_schedule = R.string.key_schedule;
    public static final int key_schedule_data = R.string.key_schedule_data;
    public static final int key_stamp = R.string.key_stamp;
    /**
     * Progress texts shown while deleting or registering.
     */
    public static final int msg_deleting = R.string.msg_deleting;
    public static final int msg_registering = R.string.msg_registering;
    public static final int name_required_message = R.string.name_required_message;
    public static final int name_required_title = R.string.name_required_title;
    public static final int parseFormat = R.string.parseFormat;
    /**
     * Prefix of stamp drawable names.
     */
    public static final int stamp_drawable_prefix = R.string.stamp_drawable_prefix;
    /**
     * Tags of the calendar fragment and its pager.
     */
    public static final int tag_calendar = R.string.tag_calendar;
    public static final int tag_calendar_pager = R.string.tag_calendar_pager;
    /**
     * Time formats for editing an entry and for a new one.
     */
    public static final int time_format_edit = R.string.time_format_edit;
    public static final int time_format_new = R.string.time_format_new;
}
