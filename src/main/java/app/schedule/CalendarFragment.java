/*
 * Shows a calendar as a ViewPager of DayListFragment month pages, alongside a four-page
 * PageGridFragment pager and a day panel that lists one day's events and an optional stamp. All
 * view wiring happens in initViews, which runs once from a global layout listener so rootView's
 * measured height can size the pages and panels. Day pages call setCalendar and updateDayView to
 * fill the panel, and register as DateChangeListeners so onAddClick can push today's date to them.
 * The flags panelOpen and actionVisible are shared by the click handlers and the visibility
 * setters. Edits go to the ScheduleFragment tagged "SCHEDULER" or to the parent fragment, which
 * must be a ScheduleFragment.
 */
package app.schedule;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.calendar.adapter.EventDetailAdapter;
import app.calendar.adapter.OnItemInteractionListener;
import app.dialog.MessageDialogFragment;
import app.dialog.TutorialDialogFragment;
import app.dialog.type.DialogButtonType;
import app.res.Dimen;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.schedule.loader.DragTouchListener;
import app.schedule.loader.ScheduleInfo;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;
import app.util.AppPreferences;
import util.ResourceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarFragment extends Fragment implements ScheduleFragment.ScheduleActionListener,
        ViewPager.OnPageChangeListener, TutorialDialogFragment.TutorialListener, OnItemInteractionListener {

    // Adapters
    class GridPagerAdapter extends FragmentStatePagerAdapter {

        PageGridFragment currentPage;
        PageGridFragment lastPage;

        public GridPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Cell height is rootView's height divided by 9 with integer division, e.g. 900 px
            // gives 100; this reads the measured height, so the adapter must be attached after
            // layout, as initViews does.
            lastPage = PageGridFragment.newInstance(position, rootView.getHeight() / 9);
            return lastPage;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                      Object object) {
            super.setPrimaryItem(container, position, object);
            // Each time a page becomes primary it is registered again with eventLoader, which is
            // null only before initViews or after onDestroyView.
            currentPage = (PageGridFragment) object;

            if (eventLoader != null) {
                eventLoader.registerWith(currentPage);
            }
        }
    }

    /**
     * Callback that onAddClick calls with today's calendar; each DayListFragment adds itself while
     * its view exists.
     */
    public interface DateChangeListener {
        void onDateChanged(Calendar calendar);
    }

    /**
     * Orders schedules by ascending startDate using its compareTo; compareTitles performs the same
     * comparison.
     */
    private class ScheduleComparator implements Comparator<ScheduleData> {

        @Override
        public int compare(ScheduleData lhs, ScheduleData rhs) {
            return this.compareTitles(lhs, rhs);
        }

        public int compareTitles(ScheduleData lhs, ScheduleData rhs) {
            return lhs.startDate.compareTo(rhs.startDate);
        }
    }

    /**
     * Month pager adapter whose page index counts months from the start month, so the page for
     * today's month sits at baseMonthOffset.
     */
    class MonthAdapter extends FragmentStatePagerAdapter {

        private int baseMonthOffset = 0;
        private Calendar baseCalendar = null;
        private DayListFragment currentFragment = null;
        private DayListFragment lastFragment = null;

        public MonthAdapter(FragmentManager fm) {
            super(fm);
            baseCalendar = (Calendar) todayCalendar.clone();
            // Offset in whole months from startCalendar to today, ignoring the day: a today 2
            // years and 5 months after the start month gives 2 * 12 + 5 = 29. todayCalendar and
            // startCalendar must already be set, which initViews does before it constructs this
            // adapter.
            baseMonthOffset =
                    (baseCalendar.get(Calendar.YEAR) - startCalendar
                                                           .get(Calendar.YEAR))
                            * 12
                            + (baseCalendar.get(Calendar.MONTH) - startCalendar
                                                                          .get(Calendar.MONTH));
        }

        @Override
        public int getCount() {
            // Pages run from the start month to 59 months after today's month; with an offset of
            // 29 there are 89 pages, indexes 0 to 88.
            return 60 + baseMonthOffset;
        }

        @Override
        public Fragment getItem(int position) {
            Calendar c = monthAt(position);

            // Each page gets the moment from monthAt in milliseconds and the full root height, not
            // the divided row height used by the grid pager.
            currentFragment =
                    DayListFragment.newInstance(c.getTimeInMillis(),
                                                rootView.getHeight());

            // While firstLoad is set, creating the page whose month formats the same as today
            // under format_compare schedules onAddClick, which jumps to today's page and notifies
            // the date listeners.
            if (firstLoad) {

                DateFormat df =
                        new SimpleDateFormat(getString(StringRes.format_compare),
                                                    Locale.JAPANESE);

                String todayStr = df.format(todayCalendar.getTime());
                String monthStr = df.format(c.getTime());

                if (todayStr.compareTo(monthStr) == 0) {

                    // The call is posted to the current thread's looper instead of running inside
                    // getItem, and firstLoad is cleared only when the posted task actually runs.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            onAddClick();
                            firstLoad = false;
                        }

                    });
                }
            }

            return currentFragment;
        }

        public int baseMonth() {
            return baseMonthOffset;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged, reached through refresh, drop
            // and recreate every page, so each month grid is rebuilt with fresh data.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The page's grid view is null until its view is created, so binding to eventLoader is
            // skipped for a page that becomes primary before then.
            lastFragment = (DayListFragment) object;

            super.setPrimaryItem(container, position, object);

            if (eventLoader != null && lastFragment.getGridView() != null) {
                eventLoader
                        .bindList(lastFragment.getGridView(), CalendarFragment.this);
            }
        }

        public Calendar monthAt(int position) {
            // Clones the base each time, so callers may change the result. Example: with the base
            // at 38, position = 40 gives today's month plus two.
            Calendar c = (Calendar) baseCalendar.clone();

            c.add(Calendar.MONTH, position - baseMonth());

            return c;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

    }

    private ViewPager pager = null;


    private MonthAdapter monthAdapter = null;
    private EventDetailAdapter dayAdapter = null;
    /**
     * Items backing the day list; updateDayView replaces this field with a new list, and the list
     * click handler reads rows from it by position.
     */
    private List dayItems = null;
    private ViewPager weekPager = null;

    private GridPagerAdapter weekAdapter = null;
    private Calendar selectedCalendar = null;
    protected Calendar todayCalendar = null;
    protected Calendar startCalendar = null;
    private StampData selectedSchedule = null;
    /**
     * True while the secondary panel is shown; it is written by setSecondaryPanelVisibility,
     * showDayPanel and the close button, and read by setBottomPanelVisibility and refreshMonth to
     * choose which panels to show.
     */
    private boolean panelOpen = false;
    /**
     * Tracks whether actionButton is shown, so the icon click can toggle it and other handlers can
     * reset it.
     */
    private boolean actionVisible = false;
    private boolean dragEnabled = false;
    /**
     * True when the current day has a stamp; updateDayView passes it to the day adapter as its
     * truncate flag.
     */
    private boolean hasSelection = false;

    /**
     * Set until the first automatic jump to today's page has run.
     */
    private boolean firstLoad = true;

    private RelativeLayout topPanel = null;
    private RelativeLayout secondaryPanel = null;

    private RelativeLayout bottomPanel = null;
    private ImageView iconView = null;
    private Button actionButton = null;
    private ListView listView = null;
    private TextView dateLabel = null;
    private List dateListeners = null;
    /**
     * Drag loader shared by both pagers; created in initViews and cleared in onDestroyView, which
     * is why the adapters check it for null.
     */
    protected DragTouchListener eventLoader = null;
    private View rootView = null;
    /**
     * Kept in a field so the listener can remove itself after its first run.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    /**
     * Appends to result, in source order, each element whose isAllDay equals allDayValue, and
     * returns that same result list. The first loop only checks whether any element matches; when
     * none does, result comes back unchanged, as it also does for a null source. Every element
     * must be a ScheduleData or the cast fails.
     */
    private List collectMatching(List result, List source, int allDayValue) {

        if (source == null) {
            return result;
        }

        boolean hasAllDays = false;

        for (int i = 0; i < source.size(); i++) {

            ScheduleData data = (ScheduleData) source.get(i);

            if (data.isAllDay == allDayValue) {
                hasAllDays = true;
                break;
            }
        }

        if (hasAllDays) {
            for (Object sourceData : source){

                ScheduleData data = (ScheduleData)sourceData;
                if (data.isAllDay == allDayValue) {
                    result.add(data);
                }
            }
        }

        return result;
    }

    /**
     * Looks up the panel views, sizes the panels from the measured root height, wires the click
     * handlers, then creates the calendars, loader and adapters and sets the title. It is called
     * from the global layout listener because rootView.getHeight() is 0 before layout.
     */
    private void initViews() {

        topPanel =
                (RelativeLayout) rootView.findViewById(IdRes.top_panel);
        bottomPanel =
                (RelativeLayout) rootView.findViewById(IdRes.bottom_panel);
        secondaryPanel =
                (RelativeLayout) rootView.findViewById(IdRes.secondary_panel);
        iconView = (ImageView) rootView.findViewById(IdRes.stamp_icon);
        actionButton =
                (Button) rootView.findViewById(IdRes.stamp_action_button);
        listView = (ListView) rootView.findViewById(IdRes.day_event_list);
        dateLabel =
                (TextView) rootView.findViewById(IdRes.day_label);

        weekPager =
                (ViewPager) rootView.findViewById(IdRes.week_pager);

        pager = (ViewPager) rootView.findViewById(IdRes.month_pager);

        // Row height unit: a 900 px root gives 100, so each panel below is 200 px tall.
        int height = rootView.getHeight() / 9;

        float scale;
        // The same LayoutParams object is given to both panels, so both sit below panel_anchor
        // with equal height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                                                    RelativeLayout.LayoutParams.WRAP_CONTENT, height * 2);

        params.addRule(RelativeLayout.BELOW, IdRes.panel_anchor);

        topPanel.setLayoutParams(params);
        secondaryPanel.setLayoutParams(params);

        // The scale compares the computed row height with the base cell dimension; 100 px over a
        // 50 px base gives 2, which doubles the icon's minimum width.
        scale = height / getResources().getDimension(Dimen.base_cell_height);
        iconView.setMinimumWidth((int) (iconView.getWidth() * scale));

        actionButton.setVisibility(View.GONE);
        // Hiding the bottom panel does not touch the top or secondary panels; those are hidden at
        // the end of this method.
        setBottomPanelVisibility(View.INVISIBLE);

        View closeButton = rootView.findViewById(IdRes.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing clears the panel state and the action toggle, then asks the parent
                // ScheduleFragment to reset its tab.
                panelOpen = false;
                setBottomPanelVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.GONE);
                actionVisible = false;
                ((ScheduleFragment) getParentFragment()).resetTab();
            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a selected stamp the icon click does nothing; otherwise it toggles
                // actionButton and keeps actionVisible in step with it.
                if (selectedSchedule != null) {

                    if (actionVisible) {
                        actionButton.setVisibility(View.GONE);
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                    }

                    actionVisible = !actionVisible;
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button hides itself on every click, even when no stamp is selected.
                actionButton.setVisibility(View.GONE);
                actionVisible = false;

                if (selectedSchedule == null) {
                    return;
                }

                Bundle arguments = new Bundle();
                // The selected stamp is stored under key_stamp and handed to the ScheduleFragment
                // registered as "SCHEDULER" in the activity's fragment manager.
                arguments.putSerializable(getString(StringRes.key_stamp),
                                                 selectedSchedule);

                ((ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SCHEDULER"))
                        .deleteRecurringEvent(arguments);
            }
        });

        // The calendars must exist before the MonthAdapter below is built, because its constructor
        // reads todayCalendar and startCalendar.
        todayCalendar =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        selectedCalendar =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        startCalendar =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));

        // set changes only the year, month and day, so startCalendar keeps the current time of
        // day; the month offset uses only its year and month.
        startCalendar.set(2016, Calendar.JANUARY, 1);

        // The loader is created before either adapter is attached, so their setPrimaryItem calls
        // can register pages with it.
        eventLoader = new DragTouchListener(getActivity());

        weekAdapter = new GridPagerAdapter(getChildFragmentManager());
        weekPager.setAdapter(weekAdapter);

        pager.addOnPageChangeListener(this);
        monthAdapter = new MonthAdapter(getChildFragmentManager());
        pager.setAdapter(monthAdapter);

        // The adapter is built over this list, but updateDayView later replaces the field and adds
        // its items to the adapter directly.
        dayItems = new ArrayList();
        dayAdapter =
                new EventDetailAdapter(rootView.getContext(),
                                              LayoutRes.event_list_item, dayItems);
        listView.setAdapter(dayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Rows are looked up in dayItems by the clicked position, so dayItems must hold
                // the same items in the same order as the adapter.
                ScheduleInfo item =
                        (ScheduleInfo) dayItems.get(position);

                if (actionVisible) {
                    actionButton.setVisibility(View.GONE);
                    actionVisible = false;
                }

                // The raw start time is parsed with format_date_time, and the resulting calendar
                // and the row's item are passed to a ScheduleEditFragment dialog shown in the
                // parent fragment manager.
                DateFormat df =
                        new SimpleDateFormat(getString(StringRes.format_date_time),
                                                    Locale.JAPANESE);
                Date startTime = null;
                try {
                    startTime = df.parse(item.getStartTimeRaw());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar cal =
                        Calendar.getInstance(TimeZone
                                .getTimeZone("Asia/Tokyo"));
                cal.setTime(startTime);

                ScheduleEditFragment comp = new ScheduleEditFragment();
                Bundle arguments = new Bundle();

                arguments.putSerializable(getString(StringRes.key_calendar), cal);
                arguments.putSerializable(getString(StringRes.key_schedule), item);
                comp.setArguments(arguments);

                comp.show(getParentFragmentManager(),
                                ScheduleEditFragment.class
                                        .getSimpleName());
            }
        });

        // Tapping the bottom panel only hides the action button.
        bottomPanel
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        actionButton.setVisibility(View.GONE);
                        actionVisible = false;

                    }
                });

        // Hiding the secondary panel also clears panelOpen and calls the parent's resetTab.
        setSecondaryPanelVisibility(View.INVISIBLE);
        setTopPanelVisibility(View.INVISIBLE);

        updateTitle();
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static CalendarFragment newInstance() {
        CalendarFragment fragmentInstance = new CalendarFragment();
        Bundle args = new Bundle();
        fragmentInstance.setArguments(args);

        return fragmentInstance;
    }

    /**
     * Does nothing when the observer is null.
     */
    private static void removeLayoutListener(ViewTreeObserver vo,
                                             ViewTreeObserver.OnGlobalLayoutListener listener) {

        if (vo == null) {
            return;
        }

        vo.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Looks up the title and message string ids by name and shows a yes/no dialog with the system
     * info icon in the activity's fragment manager.
     */
    private void showOfficialDialog() {

        int title =
                ResourceUtil.getStringId(getActivity(),
                                                      "is_official_schedule_dialog_title");
        int message =
                ResourceUtil.getStringId(getActivity(),
                                                      "is_official_schedule_dialog_detail");

        MessageDialogFragment mdf =
                MessageDialogFragment.newWithIcon(title, message,
                                                         android.R.drawable.ic_dialog_info,
                                                         DialogButtonType.TYPE_YESNO);

        mdf.show(getActivity().getSupportFragmentManager(), "is_official_schedule");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // monthAt returns a fresh clone, so later changes to selectedCalendar do not affect the
        // adapter.
        selectedCalendar = monthAdapter.monthAt(position);

        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After the tutorial closes, this shows the official-schedule dialog and stores is_scheduler,
     * so the check in onCreateView does not show that dialog a second time.
     */
    @Override
    public void onTutorialClose() {

        AppPreferences prefs =
                new AppPreferences(getContext(), "MPO");

        this.showOfficialDialog();
        prefs.putBoolean("is_scheduler", true);
    }

    /**
     * The target view's tag must be a Long holding epoch milliseconds. That day is formatted with
     * format_stamp_date and sent to the SCHEDULER fragment for registration, together with the
     * stamp's resource id and a zero first argument.
     */
    @Override
    public void onStampDropped(View v, int resourceId) {

        Calendar cal =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis((Long) v.getTag());

        DateFormat df =
                new SimpleDateFormat(getString(StringRes.format_stamp_date),
                                            Locale.JAPANESE);
        String dateStr = df.format(cal.getTime());

        StampData data = new StampData(0, dateStr, resourceId);

        Bundle arguments = new Bundle();
        arguments.putSerializable(getString(StringRes.key_stamp), data);

        ((ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SCHEDULER"))
                .registerRecurringEvent(arguments);
    }

    @Override
    public void onDragStateChanged(boolean isDragging) {
        dragEnabled = isDragging;
    }

    /**
     * Creates the list on first use; the same listener can be added more than once and is then
     * notified once per entry.
     */
    public void addDateListener(DateChangeListener dateChanged) {

        if (dateListeners == null) {
            dateListeners = new ArrayList();
        }

        dateListeners.add(dateChanged);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onCancelClick() {
        // Moves one month forward with animation; ViewPager clamps the index to its page range, so
        // on the last page the pager stays put.
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    /**
     * panelOpen must be set before the bottom panel is shown because setBottomPanelVisibility
     * reads it: false for a daily candidate shows the top panel, true shows the secondary panel.
     */
    public void showDayPanel(boolean dailyCandidate) {
        panelOpen = !dailyCandidate;
        setBottomPanelVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every month page; the bottom panel stays visible only while the secondary panel is
     * open.
     */
    public void refreshMonth() {
        monthAdapter.refresh();
        if (!panelOpen) {
            setBottomPanelVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackClick() {
        // Moves one month back with animation; on page 0 the index is clamped and the pager stays
        // put.
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);
        ((ScheduleFragment) getParentFragment())
                .setListener(this);
    }

    /**
     * Removes the first matching entry, and does nothing when no listener was ever added.
     */
    public void removeDateListener(DateChangeListener d) {

        if (dateListeners == null) {
            return;
        }

        dateListeners.remove(d);
    }

    public void setTopPanelVisibility(int visibility) {
        topPanel.setVisibility(visibility);
    }

    /**
     * Only VISIBLE switches the top and secondary panels, choosing between them by panelOpen; any
     * other value changes only the bottom panel.
     */
    void setBottomPanelVisibility(int visibility) {
        bottomPanel.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            if (panelOpen) {
                // setSecondaryPanelVisibility sets panelOpen itself, so the flag stays true here,
                // while the else branch clears it and resets the parent's tab.
                setSecondaryPanelVisibility(View.VISIBLE);
                setTopPanelVisibility(View.INVISIBLE);
            } else {
                setSecondaryPanelVisibility(View.INVISIBLE);
                setTopPanelVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * panelOpen always follows this panel: showing it sets the flag, and hiding it clears the flag
     * and resets the parent's tab, even when the panel was already hidden.
     */
    public void setSecondaryPanelVisibility(int visibility) {

        if (visibility == View.VISIBLE) {
            panelOpen = true;
            secondaryPanel.setVisibility(visibility);
        } else {
            panelOpen = false;
            ((ScheduleFragment) getParentFragment())
                    .resetTab();
            secondaryPanel.setVisibility(visibility);
        }
    }

    /**
     * Fills the day panel for date: the label, the stamp icon taken from schedules, and the list
     * built from events and longEvents. A null date only blanks the label and leaves the list and
     * icon as they were.
     */
    void updateDayView(
                              Calendar date,
                              List events,
                              List longEvents,
                              List schedules) {

        if (date == null) {
            dateLabel.setText("");
            return;
        }

        DateFormat df =
                new SimpleDateFormat(getString(StringRes.format_day_label),
                                            Locale.JAPANESE);
        dateLabel.setText(df.format(date.getTime()));
        dayAdapter.clear();
        dayItems = new ArrayList();
        actionButton.setVisibility(View.GONE);
        actionVisible = false;

        List combineList = new ArrayList();
        List allDayList = new ArrayList();

        if (schedules != null) {
            // Only the first entry is used, so a non-null schedules list must hold at least one
            // StampData.
            selectedSchedule = (StampData) schedules.get(0);

            Context context = getContext();
            // Drawable names are numbered from 1: stampId 0 resolves to the prefix followed by 1.
            String resourceStr =
                    getString(StringRes.stamp_drawable_prefix)
                            + String.valueOf(selectedSchedule.stampId + 1);
            int resourceId = ResourceUtil.getDrawableId(context, resourceStr);

            iconView.setImageResource(resourceId);
            iconView.setVisibility(View.VISIBLE);
            hasSelection = true;
        } else {
            selectedSchedule = null;
            iconView.setImageDrawable(null);
            iconView.setVisibility(View.GONE);
            hasSelection = false;
        }

        // Entries whose isAllDay is 1, taken from events and then longEvents, come first in their
        // given order; entries whose isAllDay is 0 are collected, sorted by startDate and appended
        // after them.
        if (events != null) {
            combineList = collectMatching(combineList, events, 1);
        }
        if (longEvents != null) {
            combineList = collectMatching(combineList, longEvents, 1);
        }
        if (events != null) {
            allDayList = collectMatching(allDayList, events, 0);
        }
        if (longEvents != null) {
            allDayList = collectMatching(allDayList, longEvents, 0);
        }

        if (allDayList != null) {
            Collections.sort(allDayList, new ScheduleComparator());

            for (Object allDayData : allDayList){
                ScheduleData data = (ScheduleData) allDayData;
                combineList.add(data);
            }
        }

        // Times are compared as strings in format_date_time, so the format must sort in time order
        // for the clamping below to hold.
        DateFormat ndf =
                new SimpleDateFormat(getString(StringRes.format_date_time),
                                            Locale.JAPANESE);
        // One clone of date is reused for every item; its hour, minute and second are reset on
        // each pass, so the minute taken off for one item does not carry over to the next.
        Calendar cal = (Calendar) date.clone();

        if (combineList != null) {
            for (Object scheduleList : combineList){

                ScheduleData data = (ScheduleData)scheduleList;
                ScheduleInfo info = new ScheduleInfo();
                info.copyFrom(data, null);


                // A start earlier than midnight of this day is replaced by midnight, so an event
                // that began on an earlier day is listed from 00:00.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);

                // 最小値かどうか
                if (info.getStartTime().compareTo(ndf.format(cal.getTime())) < 0) {
                    info.setStartTime(ndf.format(cal.getTime()));
                }

                // When the end is later than 23:59 on this day, the minute is moved back by one,
                // so the end is written as 23:58 of this day.
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);

                // 最大値ではないか
                if (info.getEndTime().compareTo(ndf.format(cal.getTime())) > 0) {
                    cal.add(Calendar.MINUTE, -1);
                    info.setEndTime(ndf.format(cal.getTime()));
                }

                dayItems.add(info);
            }
        }

        // The truncate flag follows whether a stamp was found for this day.
        dayAdapter.setTruncateEnabled(hasSelection);
        dayAdapter.addAll(dayItems);
    }

    /**
     * Inflates the layout and defers all setup to a one-shot global layout listener, because
     * initViews and both adapters need the measured height.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView =
                inflater.inflate(LayoutRes.fragment_calendar, container, false);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                initViews();

                final String tutorialKey =
                        getString(
                                                ResourceUtil.getStringId(getContext(), "tutorial_key"));

                final String tutorialSchedule =
                        getString(
                                                ResourceUtil.getStringId(
                                                                      getContext(),
                                                                      "tutorial_schedule"));


                AppPreferences prefs =
                        new AppPreferences(getContext(), "MPO");

                // If the tutorial_schedule flag is not stored, the tutorial is shown, posted to
                // run after this layout pass and with this fragment as its target; otherwise the
                // official-schedule dialog is shown once, guarded by the is_scheduler flag.
                if (!prefs.getBoolean(tutorialSchedule, false)) {

                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            TutorialDialogFragment tdf =
                                    TutorialDialogFragment.newInstance();

                            Bundle arguments = new Bundle();

                            arguments.putString(tutorialKey,
                                                       tutorialSchedule);
                            tdf.setArguments(arguments);
                            tdf.setTargetFragment(CalendarFragment.this, 0);
                            tdf.show(getParentFragmentManager(), "tutorial");
                        }
                    });
                } else if (!prefs.getBoolean("is_scheduler", false)) {

                    showOfficialDialog();
                    prefs.putBoolean("is_scheduler", true);
                }

                // Opens on today's month without animation.
                pager.setCurrentItem(monthAdapter.baseMonth(), false);

                // Removing the listener here keeps initViews from running again on later layout
                // passes.
                removeLayoutListener(rootView.getViewTreeObserver(),
                                            layoutListener);
            }
        };

        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    /**
     * Formats selectedCalendar with format_title and hands the text to the parent
     * ScheduleFragment.
     */
    void updateTitle() {

        DateFormat df =
                new SimpleDateFormat(getString(StringRes.format_title),
                                            Locale.JAPANESE);
        ((ScheduleFragment) getParentFragment()).setTitle(df
                                                   .format(selectedCalendar
                                                                   .getTime()));
    }

    void setCalendar(Calendar calendar) {
        ((ScheduleFragment) getParentFragment()).setSelectedDate(calendar);
        // The Calendar object is stored without copying, after the parent has been told about it.
        selectedCalendar = calendar;
    }

    @Override
    public void onDestroyView() {

        // The page listener and the adapter are detached before the fields are cleared, so no
        // pager callback reaches the cleared fields.
        pager.removeOnPageChangeListener(this);
        pager.setAdapter(null);
        pager = null;
        monthAdapter = null;
        dayAdapter = null;
        dayItems = null;
        weekPager = null;
        weekAdapter = null;
        selectedCalendar = null;
        todayCalendar = null;
        startCalendar = null;
        selectedSchedule = null;
        panelOpen = false;
        actionVisible = false;
        dragEnabled = false;
        topPanel = null;
        bottomPanel = null;
        secondaryPanel = null;
        iconView = null;
        actionButton = null;
        listView = null;
        dateLabel = null;
        dateListeners = null;
        eventLoader = null;
        hasSelection = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAddClick() {

        // Jumps with animation to today's month, then passes the same todayCalendar object to
        // every listener; each DayListFragment decides whether that date belongs to its own page.
        pager.setCurrentItem(monthAdapter.baseMonth(), true);

        if (dateListeners == null) {
            return;
        }

        for (Object dateListenerList : dateListeners) {
            ((DateChangeListener) dateListenerList)
                    .onDateChanged(todayCalendar);
        }
    }
}
