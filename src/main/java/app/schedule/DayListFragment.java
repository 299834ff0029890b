/*
 * Shows one month as a grid of days and pushes the chosen day into the parent CalendarFragment.
 * The grid adapter is built from the event list of the fragment tagged "SCHEDULER", and the page
 * registers as a date listener while its view exists. A tap on a cell, or an onDateChanged call
 * whose date matches this page under format_compare, runs selectDay. That call highlights the day,
 * stores it in the parent, fills the day panel and shows the top panel.
 */
package app.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.calendar.adapter.CalendarMonthAdapter;
import app.res.LayoutRes;
import app.res.IdRes;
import app.res.StringRes;
import util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DayListFragment extends Fragment implements AdapterView.OnItemClickListener,
        CalendarFragment.DateChangeListener {

    private Calendar dayDate = null;
    private CalendarMonthAdapter dayGridAdapter = null;
    private GridView gridView = null;

    /**
     * The date argument is epoch milliseconds for this page's month; height is passed on to the
     * grid adapter.
     */
    public static DayListFragment newInstance(long aDate, int height) {

        DayListFragment fragmentInstance = new DayListFragment();
        Bundle args = new Bundle();

        args.putLong("date", aDate);
        args.putInt("height", height);
        fragmentInstance.setArguments(args);

        return fragmentInstance;
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * Hiding the secondary panel first clears panelOpen, so the following call to show the bottom
     * panel brings up the top panel.
     */
    public void selectDay(Calendar c) {

        dayGridAdapter.setSelectedDay(c);
        dayGridAdapter.notifyDataSetChanged();

        CalendarFragment cf =
                (CalendarFragment) getParentFragment();

        cf.setCalendar(c);
        cf.updateDayView(c, dayGridAdapter.getEventsOn(c),
                                dayGridAdapter.getSpanningEvents(c),
                                dayGridAdapter.getHolidaysOn(c));
        cf.setSecondaryPanelVisibility(View.INVISIBLE);
        cf.setBottomPanelVisibility(View.VISIBLE);
    }

    @Override
    public void onDateChanged(Calendar c) {
        SimpleDateFormat df =
                new SimpleDateFormat(getString(StringRes.format_compare),
                                            Locale.JAPANESE);

        String calDate = df.format(c.getTime());
        String dayDateRaw = df.format(dayDate.getTime());

        // Matching compares the formatted strings, so any two times that give the same text under
        // format_compare count as belonging to this page.
        if (calDate.compareTo(dayDateRaw) == 0) {
            selectDay(c);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        View rootView =
                inflater.inflate(LayoutRes.fragment_month_grid, container, false);

        gridView = (GridView) rootView.findViewById(IdRes.month_grid);
        Bundle args = getArguments();
        long date = args.getLong("date");
        int height = args.getInt("height");

        dayDate =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        dayDate.setTimeInMillis(date);

        ScheduleFragment cf =
                (ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SCHEDULER");

        dayGridAdapter =
                new CalendarMonthAdapter(getActivity(), DateUtil.monthOf(dayDate),
                                                cf.getEventList(), height);
        gridView.setAdapter(dayGridAdapter);
        gridView.setOnItemClickListener(this);

        ((CalendarFragment) getParentFragment())
                .addDateListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The cell's tag must be a Long of epoch milliseconds; dayDate is changed in place, and
        // that same object is passed to the parent.
        dayDate.setTimeInMillis((Long) view.getTag());
        selectDay(dayDate);
    }

    /**
     * Unregisters before the fields are cleared, so onAddClick no longer reaches this page.
     */
    @Override
    public void onDestroyView() {
        ((CalendarFragment) getParentFragment())
                .removeDateListener(this);

        gridView = null;
        dayDate = null;
        dayGridAdapter = null;
        super.onDestroyView();
    }
}
