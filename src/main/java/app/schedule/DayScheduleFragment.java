/*
 * Builds the view for a single day: a header with date, weekday and an optional stamp image, a
 * list of all-day entries, and a 24-hour timeline with timed entries drawn as coloured blocks.
 * onCreateView reads the day and an external event list from the arguments, then loadSchedules
 * pulls stamps, holidays, official and personal schedules from the database and adds external
 * events that span the day. All-day entries go to the list; timed ones are reordered by
 * sortAndFlatten, split into overlap groups by groupOverlapping and laid into columns by
 * distributeColumns. Only after the first layout, when the container width is known, does
 * drawAllItems position the blocks.
 */
package app.schedule;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calendar.adapter.EventTitleAdapter;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.loader.ScheduleInfo;
import app.schedule.model.HolidayData;
import app.schedule.model.OfficialSchedule;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;
import app.util2.ColorUtils;

import app.util.AppPreferences;
import util.ResourceUtil;
import app.res.Dimen;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DayScheduleFragment extends Fragment implements ScheduleFragment.ScheduleActionListener, AdapterView.OnItemClickListener {

    private View rootView = null;
    private int gridWidth = 0;
    private RelativeLayout eventContainer = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    private Calendar date = null;
    /**
     * All-day entries shown in the list; created in onCreateView before loadSchedules fills it.
     */
    private ArrayList dayItems = null;
    /**
     * One ArrayList[] per run of overlapping timed entries, each array indexed by column.
     */
    private ArrayList columnGroups = null;
    /**
     * Scratch matrix written by distributeColumns; layoutColumns replaces it for every group, so
     * each stored matrix is a separate array.
     */
    private ArrayList[] overlapColumns = null;
    /**
     * Stamps for the day; only the first entry is used and null means no stamp.
     */
    private List dayInfoList = null;
    private Button actionButton = null;
    /**
     * Tracks whether actionButton is shown; every path that hides the button also clears this
     * flag.
     */
    private boolean actionVisible = false;
    private List externalEvents = null;


    private ScheduleInfo createItem(ScheduleData data) {
        ScheduleInfo item = new ScheduleInfo();
        item.copyFrom(data, date);
        return item;
    }

    /**
     * Entries with isAllDay 0 go to the timeline, all others to dayItems, so the list holds the
     * holiday first, then official, personal and external all-day entries in that order.
     */
    private void loadSchedules(LayoutInflater inflater) {

        ArrayList overlapItems = new ArrayList();
        SimpleDateFormat sdf = new SimpleDateFormat(getString(StringRes.format_date_key), Locale.JAPANESE);
        String key = sdf.format(date.getTime());
        ScheduleDatabaseManager scheduleDbManager = new ScheduleDatabaseManager(inflater.getContext());
        boolean officialEnabled = isOfficialScheduleEnabled();

        HolidayData rec = null;
        dayInfoList = new ArrayList();

        scheduleDbManager.openReadable();
        dayInfoList = scheduleDbManager.listStampsOn(key);
        // The key is split as digits 0-4 year, 4-6 month and 6-8 day, so the date-key format must
        // start with those eight digits.
        rec = scheduleDbManager.findHoliday(Integer.parseInt(key.substring(0, 4)), Integer.parseInt(key.substring(4, 6)), Integer.parseInt(key.substring(6, 8)));
        if (rec != null) {
            dayItems.add(createItem(new ScheduleData(rec)));
        }
        // load from official_schedule
        List tags = scheduleDbManager.listOfficialSchedulesOn(key);
        // Official schedules are read whether or not the preference is on, but only used when it
        // is.
        if (officialEnabled && tags != null) {
            Iterator it = tags.iterator();
            while (it.hasNext()) {
                OfficialSchedule data = (OfficialSchedule)it.next();
                if (data.isAllDay == 0) {
                    overlapItems.add(new ScheduleInfo());
                    ((ScheduleInfo)overlapItems.get((overlapItems.size() - 1))).copyFrom(new ScheduleData(data), date);
                } else {
                    dayItems.add(createItem(new ScheduleData(data)));
                }
            }
        }
        List names = scheduleDbManager.listSchedulesOn(key);
        if (names != null) {
            Iterator it = names.iterator();
            while (it.hasNext()) {
                ScheduleData data = (ScheduleData)it.next();
                if (data.isAllDay == 0) {
                    overlapItems.add(new ScheduleInfo());
                    ((ScheduleInfo)overlapItems.get(overlapItems.size() - 1)).copyFrom(data, date);
                } else {
                    dayItems.add(createItem(data));
                }
            }
        }
        // Closed before the external events, which need no query.
        scheduleDbManager.close();

        // load from google calendar
        // カレンダーの予定を取得
        if (externalEvents != null) {
            Iterator it = externalEvents.iterator();
            while (it.hasNext()) {
                ScheduleData data = (ScheduleData)it.next();
                String startDate = data.startDate.substring(0, 8);
                String endDate = data.endDate.substring(0, 8);
                // The eight-character prefixes and the key compare as strings of equal length, so
                // inclusive bounds put a multi-day event on its first day, its last day and every
                // day between.
                if (startDate.compareTo(key) <= 0 && endDate.compareTo(key) >= 0) {
                    if (data.isAllDay == 0) {
                        overlapItems.add(new ScheduleInfo());
                        ((ScheduleInfo)overlapItems.get(overlapItems.size() - 1)).copyFrom(data, date);
                    } else {
                        dayItems.add(createItem(data));
                    }
                }
            }
        }

        // Grouping only compares neighbours in list order, so the timed entries are reordered
        // first.
        overlapItems = sortAndFlatten(overlapItems);
        columnGroups = groupOverlapping(overlapItems);

    }
    /**
     * Reads the boolean official_schedule from the "MPO" preferences, false when it was never set.
     */
    public boolean isOfficialScheduleEnabled() {
        AppPreferences appPrefs = new AppPreferences(getContext(), "MPO");

        return appPrefs.getBoolean("official_schedule", false);
    }
    /**
     * The list travels in the arguments, so it must be Serializable (ArrayList is) or the cast
     * throws; null passes through unchanged.
     */
    public static DayScheduleFragment newInstance(long timeInMills, List eventList) {

        DayScheduleFragment fragment = new DayScheduleFragment();
        // 引数を準備
        Bundle args = new Bundle();
        args.putLong("date", timeInMills);
        args.putSerializable("googleCalendar", (Serializable)eventList);

        fragment.setArguments(args);

        return fragment;
    }
    private static void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {

        // No observer means nothing to remove.
        if (observer == null) {
            return;
        }
        observer.removeOnGlobalLayoutListener(listener);
    }
    private View createHourLabel(LayoutInflater inflater, int hour) {
        // Inflated without a parent; layout params come from the later addView.
        View hourView = inflater.inflate(LayoutRes.item_hour_label, null);
        ((TextView)hourView.findViewById(IdRes.hour_text)).setText(Integer.toString(hour));
        return hourView;
    }
    /**
     * Turns "HHmm" times into decimal hours: minutes are scaled to hundredths, so start 0930 gives
     * 30/60*100 = 50, "09.50", 9.5, and end 1045 gives 75, "10.75", 10.75, a length of 1.25 hour
     * heights.
     */
    private RelativeLayout.LayoutParams createLayoutParams(int overlapCount, int columnIndex, ScheduleInfo item) {

        // Treated as one column so the width division never divides by zero.
        if (overlapCount == 0) {
            overlapCount = 1;
        }
        Resources resources = getResources();
        Float minutesStart = Float.parseFloat(item.getAdjustedStart().substring(2, 4)) / 60.0f * 100.0f;
        Float minutesEnd = Float.parseFloat(item.getAdjustedEnd().substring(2, 4)) / 60.0f * 100.0f;
        String startPos = item.getAdjustedStart().substring(0, 2) + "." + String.format(Locale.US, "%02d", (int)minutesStart.floatValue());
        String endPos = item.getAdjustedEnd().substring(0, 2) + "." + String.format(Locale.US, "%02d", (int)minutesEnd.floatValue());
        Float length = Float.parseFloat(endPos) - Float.parseFloat(startPos);
        // Blocks are never shorter than half an hour, so very short entries stay visible and
        // tappable.
        if (length.floatValue() < 0.5f) {
            length = 0.5f;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gridWidth / overlapCount, (int)(resources.getDimension(Dimen.hour_height) * length.floatValue()));
        // Vertical offset is start hours times hour height, plus the timeline's own top margin.
        params.topMargin = (int)(resources.getDimension(Dimen.hour_height) * Float.parseFloat(startPos)) + (int)resources.getDimension(Dimen.timeline_top_margin);
        // Columns split the width equally; column 2 of 3 starts at two thirds of the width.
        params.leftMargin = (gridWidth / overlapCount) * columnIndex;

        return params;
    }
    /**
     * Draws every timed entry after the container width is known.
     */
    private void drawAllItems() {

        for (Iterator itGroup = columnGroups.iterator(); itGroup.hasNext();) {
            ArrayList[] columnGroup = (ArrayList[])itGroup.next();
            ArrayList nonEmptyGroup = new ArrayList();
            // Empty column slots are dropped so width is shared only among used columns; a group
            // filling columns 0 and 1 gives each block half the width, with column 1 offset by
            // half.
            for (int i = 0; i < columnGroup.length; ++i) {
                if (columnGroup[i] != null) {
                    nonEmptyGroup.add(columnGroup[i]);
                }
            }
            for (int j = 0; j < nonEmptyGroup.size(); ++j) {
                for (int k = 0; k < ((ArrayList)nonEmptyGroup.get(j)).size(); ++k) {
                    addItemView((ScheduleInfo)((ArrayList)nonEmptyGroup.get(j)).get(k), nonEmptyGroup.size(), j);
                }
            }
        }
    }
    /**
     * Creates one tappable block for a timed entry and places it with createLayoutParams.
     */
    private void addItemView(final ScheduleInfo item, final int count, int index) {

        final TextView v = new TextView(rootView.getContext());
        v.setBackgroundResource(DrawableRes.event_background);
        GradientDrawable drawable = (GradientDrawable)(v.getBackground());
        int itemColor = item.getSortOrder();
        // The value from getSortOrder is used as the block colour via hexToColor; zero keeps the
        // drawable's own colour.
        if (itemColor != 0) {
            drawable.setColor(ColorUtils.hexToColor(itemColor));
        }
        v.setText(item.getRemark());
        v.setTextColor(Color.WHITE);
        eventContainer.addView(v, createLayoutParams(count, index,item));
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ScheduleEditFragment fragment = new ScheduleEditFragment();
                Bundle bundle = new Bundle();
                // Passes this page's date, whereas a list tap passes a calendar built from the
                // entry's start time.
                bundle.putSerializable(getString(StringRes.key_calendar), date);
                bundle.putSerializable(getString(StringRes.key_schedule), item);
                fragment.setArguments(bundle);
                fragment.show(getParentFragmentManager(), ScheduleEditFragment.class.getSimpleName());
            }
        });

    }
    private ArrayList[] layoutColumns(ArrayList items) {

        // Ten slots, matching the depth cap in distributeColumns.
        overlapColumns = new ArrayList[10];
        distributeColumns(items, 0);

        return overlapColumns;
    }
    /**
     * Walks the reordered entries and keeps extending a group while each entry starts no earlier
     * than the group's first start and no later than the latest end so far. E.g. 09:00-10:00,
     * 09:30-11:00 and 10:30-11:30 form one group, since 10:30 is before the running end 11:00,
     * while a 12:00 entry opens a new group. Touching times count as overlapping because the test
     * is inclusive.
     */
    private ArrayList groupOverlapping(ArrayList items) {

        String maxEndTime = null;
        ArrayList overlaps = new ArrayList();
        ArrayList allGroups = new ArrayList();

        for (int i = 0; i < items.size(); ++i) {

            if (overlaps.size() == 0) {
                overlaps.add((ScheduleInfo)items.get(i));
                maxEndTime = ((ScheduleInfo)items.get(i)).getEndTime();
            } else {

                // The latest end is recomputed over the whole group each step, so the entry added
                // last is included before the next test.
                for (Iterator it = overlaps.iterator(); it.hasNext();) {
                    ScheduleInfo item = (ScheduleInfo)it.next();
                    if (maxEndTime.compareTo(item.getEndTime()) < 0) {
                        maxEndTime = item.getEndTime();
                    }
                }
                // 区間が過去区間と重なっている場合
                if (((ScheduleInfo) overlaps.get(0)).getAdjustedStart().compareTo(((ScheduleInfo)items.get(i)).getAdjustedStart()) <= 0
                     && maxEndTime.compareTo(((ScheduleInfo)items.get(i)).getStartTime()) >= 0) {

                    overlaps.add((ScheduleInfo)items.get(i));
                } else {

                    // List<ScheduleInfo>をカラムに並べ替えた2次元配列に変換して結果に追加
                    ArrayList[] matrix = layoutColumns(overlaps);
                    allGroups.add(matrix);
                    // 次のグループを開始
                    overlaps = new ArrayList();
                    overlaps.add((ScheduleInfo)items.get(i));
                    maxEndTime = ((ScheduleInfo)items.get(i)).getEndTime();
                }
            }
            // 現在の区間が未処理区間の最終の場合
            if (i == items.size() - 1) {

                // Closes the final group; an empty input never enters the loop and returns an
                // empty list.
                ArrayList[] matrix = layoutColumns(overlaps);
                allGroups.add(matrix);
            }
        }

        return allGroups;
    }
    /**
     * Only consecutive entries sharing a start time are regrouped, and each such run is ordered
     * latest end first, keeping runs in their input order. E.g. 09:00-10:00, 09:00-11:00,
     * 10:00-10:30 becomes 09:00-11:00, 09:00-10:00, 10:00-10:30.
     */
    private ArrayList sortAndFlatten(ArrayList items) {

        ArrayList tempItems = new ArrayList();
        ArrayList allItems = new ArrayList();

        for (int i = 0; i < items.size(); ++i) {

            if (tempItems.size() == 0) {
                tempItems.add((ScheduleInfo)items.get(i));
            } else {
                if (((ScheduleInfo)tempItems.get(0))
                        .getAdjustedStart().compareTo(((ScheduleInfo)items.get(i)).getAdjustedStart()) == 0) {
                    tempItems.add((ScheduleInfo)items.get(i));
                }
                else {
                    // Ascending by end then reversed, so the longest entry for a given start comes
                    // first.
                    Collections.sort(tempItems, new ByTimeComparator());
                    Collections.reverse(tempItems);
                    for (Iterator it = tempItems.iterator(); it.hasNext();) {
                        ScheduleInfo si = (ScheduleInfo)it.next();
                        allItems.add(si);
                    }
                    // 新しい開始時刻の区間を新しいtempItemsとして開始
                    tempItems = new ArrayList();
                    tempItems.add((ScheduleInfo)items.get(i));
                }
            }
            // 最終要素の場合処理
            if (i == items.size() - 1) {
                Collections.sort(tempItems, new ByTimeComparator());
                Collections.reverse(tempItems);
                for (Iterator it = tempItems.iterator(); it.hasNext();) {
                    ScheduleInfo si = (ScheduleInfo)it.next();
                    allItems.add(si);
                }
            }
        }

        return allItems;
    }
    /**
     * Orders entries by their end time strings in ascending String order.
     */
    private class ByTimeComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareByTime((ScheduleInfo)a, (ScheduleInfo)b);
        }
        public int compareByTime(ScheduleInfo a, ScheduleInfo b) {

            return a.getEndTime().compareTo(b.getEndTime());
        }
    }
    /**
     * Puts the group's first entry in column depth, then splits the rest: entries starting no
     * later than the second entry's end go to toLower, the others to toRight, and both recurse one
     * column deeper. E.g. for A, B, C with C starting after B ends, A lands in column 0 and both B
     * and C in column 1.
     */
    void distributeColumns(ArrayList group, int depth) {

        int MAX_DEPTH = 10;

        // Depth stops at ten to match the ten slots, so entries deeper than that are placed in no
        // column.
        if (depth >= MAX_DEPTH) {
            return;
        }

        if (overlapColumns[depth] == null) {
            overlapColumns[depth] = new ArrayList();
        }
        overlapColumns[depth].add((ScheduleInfo)group.get(0));

        if (group.size() <= 1) {
            return;
        }

        ArrayList toLower = new ArrayList();
        ArrayList toRight = new ArrayList();

        for (int i = 1; i < group.size(); ++i) {
            // The second entry is compared with itself too, and since its end is not before its
            // start it always goes to toLower.
            if (((ScheduleInfo)group.get(1)).getEndTime().compareTo(((ScheduleInfo)group.get(i)).getStartTime()) >= 0) {
                toLower.add((ScheduleInfo)group.get(i));
            }
            else {
                toRight.add((ScheduleInfo)group.get(i));
            }
        }
        if (toLower.size() > 0) {
            distributeColumns(toLower, depth + 1);
        }
        if (toRight.size() > 0) {
            distributeColumns(toRight, depth + 1);
        }
    }

    @Override
    public void onBackClick() {

    }

    @Override
    public void onAddClick() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_day_schedule, container, false);
        Bundle args = getArguments();
        // Expects the arguments set by newInstance.
        long timeInMills = args.getLong("date");
        externalEvents = (List)args.getSerializable("googleCalendar");

        // The day is read in the Asia/Tokyo zone, the same zone the pager uses.
        date = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        date.setTimeInMillis(timeInMills);


        eventContainer = (RelativeLayout)rootView.findViewById(IdRes.event_container);
        ListView list = (ListView)rootView.findViewById(IdRes.event_list);

        // 表示するスケジュールリストの初期化
        dayItems = new ArrayList();

        SimpleDateFormat sdfDate = new SimpleDateFormat(getString(StringRes.format_date), Locale.JAPANESE);
        SimpleDateFormat sdfDayOfWeek = new SimpleDateFormat(getString(StringRes.format_day_of_week), Locale.JAPANESE);
        TextView tvDate = (TextView)rootView.findViewById(IdRes.date_text);
        TextView tvDay = (TextView)rootView.findViewById(IdRes.day_of_week_text);
        ImageView imgStamp = (ImageView)rootView.findViewById(IdRes.stamp_image);

        actionButton = (Button)rootView.findViewById(IdRes.stamp_button);

        // ボタン非表示処理
        rootView.findViewById(IdRes.header_area).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        if (actionVisible) {
                            actionButton.setVisibility(View.GONE);
                            actionVisible = false;
                        }
                    }
                });

        actionButton.setVisibility(Button.GONE);

        tvDate.setText(sdfDate.format(date.getTime()));
        tvDay.setText(sdfDayOfWeek.format(date.getTime()));

        // dayItems must already exist, since loadSchedules adds to it.
        this.loadSchedules(inflater);

        // マークの表示処理
        boolean stampShown = false;
        if (dayInfoList != null) {
            // The drawable name is the prefix plus stampId + 1, e.g. stampId 2 gives prefix + "3";
            // a non-null stamp list is expected to hold at least one entry.
            int drawableId = ResourceUtil.getDrawableId(getContext(), getString(StringRes.stamp_drawable_prefix) + String.valueOf(((StampData)dayInfoList.get(0)).stampId + 1));
            imgStamp.setImageResource(drawableId);
            stampShown = true;
        }

        // リスト表示処理

        EventTitleAdapter adapter = new EventTitleAdapter(inflater.getContext(), LayoutRes.item_event_title, dayItems, (CalendarPagerFragment)getParentFragment(), stampShown);
        // The adapter above receives the parent cast to CalendarPagerFragment, so this page must
        // be hosted by that pager.
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                ScheduleInfo item = (ScheduleInfo)dayItems.get(position);

                // ボタン非表示処理
                if (actionVisible) {
                    actionButton.setVisibility(View.GONE);
                    actionVisible = false;
                }

                SimpleDateFormat format = new SimpleDateFormat(getString(StringRes.format_start_time), Locale.JAPANESE);
                Date date = null;
                try {
                    // Parsed with the start-time format so the dialog opens at the entry's own
                    // start time.
                    date = format.parse(item.getStartTimeRaw());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
                currentDate.setTime(date);
                ScheduleEditFragment fragment = new ScheduleEditFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(getString(StringRes.key_calendar), currentDate);
                bundle.putSerializable(getString(StringRes.key_schedule), item);
                fragment.setArguments(bundle);

                fragment.show(getParentFragmentManager(), ScheduleEditFragment.class.getSimpleName());
            }
        });

        LinearLayout baseItem = (LinearLayout)rootView.findViewById(IdRes.hour_label_container);
        baseItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (actionVisible) {
                    actionButton.setVisibility(View.GONE);
                    actionVisible = false;
                }
            }
        });
        // 時間表示処理
        for (int i = 0; i < 24; i++) {
            createHourLabel(inflater, i);

            // One label per hour from 0 to 23 is appended to the hour column.
            baseItem.addView(createHourLabel(inflater, i));
        }

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Width is read here because it is zero before the first layout, and every block's
                // size depends on it.
                gridWidth = eventContainer.getWidth();
                if (isAdded()) {
                    // Forces room for all 24 hours so late entries are not clipped.
                    int eventContainerHeight = (int)getResources().getDimension(Dimen.hour_height) * 24;
                    eventContainer.setMinimumHeight(eventContainerHeight);
                    drawAllItems();
                }
                // Removed after the first call whether or not isAdded() held, so the blocks are drawn
                // at most once per view.
                removeLayoutListener(eventContainer.getViewTreeObserver(), layoutListener);
            }
        };


        eventContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        imgStamp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button toggles only when the day has a stamp.
                if (dayInfoList != null) {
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
            public void onClick(View view) {
                actionButton.setVisibility(View.GONE);
                actionVisible = false;
                if (dayInfoList == null) {
                    return;
                }
                Bundle args = new Bundle();
                args.putSerializable(getString(StringRes.key_stamp), (Serializable)dayInfoList.get(0));
                // Requires a fragment tagged "SCHEDULER" in the activity's fragment manager, which
                // receives the first stamp.
                ScheduleFragment scheduler = (ScheduleFragment)getActivity().getSupportFragmentManager().findFragmentByTag("SCHEDULER");
                scheduler.deleteRecurringEvent(args);
            }
        });
        return rootView;
    }


    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {


    }

    @Override
    public void onCancelClick() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
