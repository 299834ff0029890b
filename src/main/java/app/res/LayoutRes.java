/*
 * Holds int ids copied from R.layout for the schedule screens, ready to pass to
 * LayoutInflater.inflate or setContentView. Field names are either the layout name itself, as in
 * fragment_calendar, or its camel-case form, as in calendarDayCell for calendar_day_cell, so
 * search by the resource name when renaming.
 */
package app.res;

import jp.co.sylalio.conanportal.android.R;

/**
 * Layouts of the schedule screens, each the R layout of the same name
 * (in lower case with underscores, as resource files are named).
 */
public abstract class LayoutRes {
    /**
     * Cell and item layouts of the calendar and day lists.
     */
    public static final int calendarDayCell = R.layout.calendar_day_cell;
    public static final int dayNumberItem = R.layout.day_number_item;
    public static final int dialog_color_picker = R.layout.dialog_color_picker;
    public static final int eventDetailItem = R.layout.event_detail_item;
    public static final int eventTitleItem = R.layout.event_title_item;
    public static final int event_list_item = R.layout.event_list_item;
    /**
     * Fragment layouts, one per schedule screen, plus the schedule header.
     */
    public static final int fragment_calendar = R.layout.fragment_calendar;
    public static final int fragment_day_pager = R.layout.fragment_day_pager;
    public static final int fragment_day_schedule = R.layout.fragment_day_schedule;
    public static final int fragment_month_grid = R.layout.fragment_month_grid;
    public static final int fragment_page_grid = R.layout.fragment_page_grid;
    public static final int fragment_schedule = R.layout.fragment_schedule;
    public static final int fragment_schedule_edit = R.layout.fragment_schedule_edit;
    public static final int header_schedule = R.layout.header_schedule;
    /**
     * Row layouts of event titles and hour labels.
     */
    public static final int item_event_title = R.layout.item_event_title;
    public static final int item_hour_label = R.layout.item_hour_label;
}
