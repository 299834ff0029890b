/*
 * Shows one schedule page per day in a swipeable pager hosted by a parent ScheduleFragment, and
 * keeps the parent's selected date and title in step with the page on screen. Page positions map
 * to calendar days counted from a fixed midnight start date in the Asia/Tokyo zone, and today's
 * page sits at todayPosition. onCreateView must set today and startDate before building the
 * adapter, onResume jumps to the parent's selected date, and each page change writes the new date
 * back to the parent.
 */
package app.schedule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarPagerFragment extends Fragment implements ScheduleFragment.ScheduleActionListener, ViewPager.OnPageChangeListener {

    private ViewPager pager = null;
    private DayPagerAdapter adapter = null;
    private Calendar today = null;
    private Calendar selectedDate = null;
    private Calendar startDate = null;

    class DayPagerAdapter extends FragmentStatePagerAdapter {

        private int todayPosition = 0;
        DayScheduleFragment currentFragment = null;

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
            // Today's index is the whole number of days from the start date to now.
            todayPosition = daysBetween(startDate.getTime(), today.getTime());
        }

        @Override
        public int getCount() {
            // Pages run from the start date through 1827 days past today, so the count is today's
            // index plus that span.
            return todayPosition + 1827;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged discard and rebuild every page,
            // which is how refresh reloads each day's contents.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Calendar date = dateAt(position);
            ScheduleFragment fragment = (ScheduleFragment)getParentFragment();
            // Holds the most recently created page; the pager also builds neighbouring pages, so
            // this need not be the page on screen.
            currentFragment = DayScheduleFragment.newInstance(date.getTimeInMillis(), fragment.getEventList());
            return currentFragment;
        }

        public int daysBetween(Date d1, Date d2) {
            long t1 = d1.getTime();
            // The long division truncates to whole days before ceil runs; e.g. a 36-hour gap of
            // 129600000 ms gives 1.
            return (int)Math.ceil((d2.getTime() - t1) / 86400000L);
        }
        public Calendar dateAt(int position) {
            // Works on a clone so the shared today field never moves; e.g. todayPosition 100 and
            // position 98 give the day two before today.
            Calendar date = (Calendar)today.clone();
            date.add(Calendar.DATE, position - getTodayPosition());
            return date;
        }
        public int getTodayPosition() {
            return todayPosition;
        }

        public void refresh() {
            notifyDataSetChanged();
        }
    }

    /**
     * Both attach overloads register this fragment as the parent's action listener, so the parent
     * must be a ScheduleFragment or the cast throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((ScheduleFragment)getParentFragment()).setListener(this);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ScheduleFragment)getParentFragment()).setListener(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_day_pager, container, false);

        today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        selectedDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        startDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // Replaces the Calendar just created with the parent's, so the pager opens on whatever
        // date the parent holds.
        selectedDate = ((ScheduleFragment)getParentFragment()).getSelectedDate();
        startDate.set(2016, 0, 1, 0, 0);

        pager = (ViewPager)rootView.findViewById(IdRes.day_pager);
        pager.addOnPageChangeListener(this);
        // Built only after today and startDate are set, because the adapter constructor reads
        // both.
        adapter = new DayPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        // Jumps to the selected day without animation, before the fragment resumes.
        pager.setCurrentItem(adapter.daysBetween(startDate.getTime(), selectedDate.getTime()), false);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        pager = null;
        adapter = null;
        today = null;
        selectedDate = null;
        startDate = null;
        super.onDestroy();
    }

    public void refresh() {
        adapter.refresh();
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}



    @Override
    public void onPageSelected(int position) {
        selectedDate = adapter.dateAt(position);
        updateTitle(selectedDate);
        ScheduleFragment fragment = (ScheduleFragment)getParentFragment();
        // The parent can be gone if a page-change callback arrives after detaching, so the date is
        // only pushed back while it exists.
        if (fragment != null) {
            fragment.setSelectedDate(selectedDate);
        }
    }
    void updateTitle(Calendar date) {
        DateFormat df = new SimpleDateFormat(getString(StringRes.format_title_date), Locale.JAPANESE);
        ((ScheduleFragment)getParentFragment()).setTitle(df.format(date.getTime()));
    }
    /**
     * Back steps one day earlier, cancel one day later and add returns to today's page, each with
     * animation.
     */
    @Override
    public void onBackClick() {
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }
    @Override
    public void onAddClick() {
        pager.setCurrentItem(adapter.getTodayPosition(), true);
    }
    @Override
    public void onCancelClick() {
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }
}
