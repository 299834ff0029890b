/*
 * Drives the schedule screen end to end. Each test prepares server data through ServerRule and the
 * MPO preferences, builds ScheduleActivity with open, then clicks views or calls CalendarFragment
 * methods while HostDriver polls until the expected state shows. Results are checked in three
 * places: the views, the local ScheduleDatabaseManager rows for today, and the device account data
 * that the server rule holds. The helpers look fragments up by tag on every call instead of
 * caching them, because a fragment may not exist yet when a helper is first used. Most helpers
 * return null until their target exists, so waitFor can keep polling.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.ScheduleData;
import app.util.AppPreferences;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.ScheduleActivity;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** The schedule screen from its start, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreenTest {
    /**
     * Holds the data the screen loads. Tests edit server.data() or server.deviceAccount() before
     * open so the screen starts with that data, and read deviceAccount() afterwards to see what
     * the app wrote back.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * Set by open; the helpers read it, so none of them may be called before open.
     */
    private ScheduleActivity activity;

    @Before
    public void start() throws Exception {
        // The first-visit tutorial and official-schedule question are answered already.
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication(), "MPO");
        prefs.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.tutorial_schedule), true);
        prefs.putBoolean("is_scheduler", true);
    }

    /**
     * setup() drives the activity through create, start and resume. The wait then holds until the
     * fragment tagged SCHEDULER exists and has a view, which is when the other helpers can find
     * its children.
     */
    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        waitFor(() -> schedule() != null && schedule().getView() != null);
    }

    /**
     * Looks up the month calendar in the schedule fragment's child manager by a tag string
     * resource; it needs schedule() to be non-null, so it is only called after open.
     */
    private CalendarFragment calendar() {
        return (CalendarFragment) schedule().getChildFragmentManager().findFragmentByTag(activity.getString(R.string.tag_calendar));
    }

    /**
     * Returns today's stamps, or null when there are none. The database gives null rather than an
     * empty list, and the waits on stamps() == null rely on that. The database is closed before
     * returning.
     */
    private java.util.List stamps() {
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(activity).openReadable();
        java.util.List list = db.listStampsOn(today());
        db.close();
        return list;
    }

    /**
     * The top fragment the activity adds under the tag SCHEDULER; null until it is attached.
     */
    private ScheduleFragment schedule() {
        return (ScheduleFragment) activity.getSupportFragmentManager().findFragmentByTag("SCHEDULER");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }

    /**
     * Today's key as yyyyMMdd on the Asia/Tokyo clock, whatever the device's time zone, so at
     * hours when Tokyo is already on the next day it differs from the local date. Locale.US keeps
     * the digits ASCII.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).getTime());
    }

    /**
     * The edit dialog is added to the child manager of whichever fragment opened it, under its
     * simple class name. That is the schedule fragment for a new entry or one picked in the month
     * panel, and the day-view pager for a block tapped in the day view.
     */
    private ScheduleEditFragment editDialog(Fragment owner) {
        return (ScheduleEditFragment) owner.getChildFragmentManager().findFragmentByTag(ScheduleEditFragment.class.getSimpleName());
    }

    /**
     * Returns the first schedule stored for today, or null when there is none; each test stores at
     * most one.
     */
    private ScheduleData stored() {
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(activity).openReadable();
        java.util.List list = db.listSchedulesOn(today());
        db.close();
        return list == null ? null : (ScheduleData) list.get(0);
    }

    @Test
    public void entryIsAddedShownInMonthAndDayThenEditedAndDeleted() throws Exception {
        open();
        // Holidays of the data file came in with the start.
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(activity).openReadable();
        // findHoliday takes a one-based month, so 11 here is November.
        assertEquals("Culture Day", db.findHoliday(2026, 11, 3).title);
        db.close();

        // Opens the form for a new entry; its fields exist only once the dialog's view is created,
        // hence the wait.
        schedule().getView().findViewById(R.id.new_schedule_button).performClick();
        waitFor(() -> editDialog(schedule()) != null && editDialog(schedule()).getView() != null);
        View form = editDialog(schedule()).getView();
        ((EditText) form.findViewById(R.id.edit_name)).setText("Movie");
        form.findViewById(R.id.btn_save).performClick();
        // Waits for both the stored row and the dialog's removal, so later lookups do not find
        // this closed dialog.
        waitFor(() -> stored() != null && editDialog(schedule()) == null);
        assertEquals("Movie", stored().title);
        // The save also reaches the device account's schedules on the server.
        assertEquals("Movie", server.deviceAccount().getJSONArray("schedules").getJSONObject(0).getString("title"));

        // Month view: today's cell opens the day panel with the entry.
        CalendarFragment calendar = calendar();
        // Called directly rather than through a tap. The day list fills after the call returns, so
        // its count is polled.
        calendar.onAddClick();
        ListView dayList = calendar.getView().findViewById(R.id.day_event_list);
        waitFor(() -> dayList.getAdapter().getCount() > 0);
        View row = dayList.getAdapter().getView(0, null, dayList);
        // Rows prefix the title with a space.
        assertEquals(" Movie", ((TextView) row.findViewById(R.id.remarkView)).getText().toString());

        // Editing from the day panel.
        dayList.performItemClick(row, 0, 0);
        // The click on the first row (position 0, id 0) opens the edit dialog filled with that
        // entry; the wait covers its view.
        waitFor(() -> editDialog(schedule()) != null && editDialog(schedule()).getView() != null);
        View editForm = editDialog(schedule()).getView();
        assertEquals("Movie", ((EditText) editForm.findViewById(R.id.edit_name)).getText().toString());
        ((EditText) editForm.findViewById(R.id.edit_name)).setText("Movie night");
        editForm.findViewById(R.id.btn_save).performClick();
        // Polls until the edited title is stored, since the save completes after the click
        // returns.
        waitFor(() -> stored() != null && "Movie night".equals(stored().title));
        assertEquals("Movie night", server.deviceAccount().getJSONArray("schedules").getJSONObject(0).getString("title"));

        // The day view draws it as a block of the day; deleting it from there removes it everywhere.
        schedule().getView().findViewById(R.id.tab_list).performClick();
        // The list tab opened the day view; its first drawn block is polled for.
        waitFor(() -> dayBlock() != null);
        assertEquals("Movie night", dayBlock().getText().toString());
        dayBlock().performClick();
        // In the day view the dialog belongs to the pager fragment, not to the schedule fragment,
        // so editDialog is asked with the pager.
        Fragment pager = schedule().getChildFragmentManager().findFragmentByTag(activity.getString(R.string.tag_calendar_pager));
        waitFor(() -> editDialog(pager) != null && editDialog(pager).getView() != null);
        editDialog(pager).getView().findViewById(R.id.btn_delete).performClick();
        waitFor(() -> stored() == null);
        // The delete also empties the device account's schedule array.
        assertEquals(0, server.deviceAccount().getJSONArray("schedules").length());
    }

    /**
     * The server data here leaves device_account unset, so the stamp tab starts BuyActivity
     * instead of opening a panel. buy_title must be 2; the default of -1 would mark a missing
     * extra.
     */
    @Test
    public void stampTabOpensThePurchaseScreenForANonMemberWithoutTheProduct() throws Exception {
        open();
        schedule().getView().findViewById(R.id.tab_stamp).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("buy_title", -1));
    }

    @Test
    public void memberPutsAStampOnADayAndTakesItOff() throws Exception {
        // Set before open so the screen loads with it; the following lines expect the stamp panel
        // and no started activity.
        server.data().put("device_account", 1);
        open();
        schedule().getView().findViewById(R.id.tab_stamp).performClick();
        // The secondary panel turning visible shows that the stamp tab opened in place.
        waitFor(() -> calendar().getView().findViewById(R.id.secondary_panel).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A stamp dropped on today's cell.
        View cell = new View(activity);
        // The drop target is a bare view whose tag holds the current time in milliseconds, so the
        // stamp lands on today; 4 is the stamp id checked below.
        cell.setTag(Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).getTimeInMillis());
        calendar().onStampDropped(cell, 4);
        // The stamp is written after the call returns, so the list is polled until it is non-null.
        waitFor(() -> stamps() != null);
        assertEquals(4, ((app.schedule.model.StampData) stamps().get(0)).stampId);
        // The server copy keeps the id under schedule_stamp_id.
        assertEquals(4, server.deviceAccount().getJSONArray("schedule_stamps").getJSONObject(0).getInt("schedule_stamp_id"));

        // Today's panel shows it; its button takes it off again.
        calendar().onAddClick();
        // The icon is looked up once; the wait polls its visibility.
        View icon = calendar().getView().findViewById(R.id.stamp_icon);
        waitFor(() -> icon.getVisibility() == View.VISIBLE);
        // Tapping the icon and then the action button, in that order, takes the stamp off.
        icon.performClick();
        calendar().getView().findViewById(R.id.stamp_action_button).performClick();
        // Null, not an empty list, means no stamp is left for today.
        waitFor(() -> stamps() == null);
        assertEquals(0, server.deviceAccount().getJSONArray("schedule_stamps").length());
    }

    @Test
    public void officialSwitchShowsTheOfficialSchedule() throws Exception {
        // The entry is built from today's key, cut with substrings into yyyy-MM-dd, so it falls on
        // the day the panel opens.
        String day = today();
        // Added before open, so the entry is present from the screen's first load.
        server.data().getJSONObject("schedule").getJSONArray("official_schedules").put(new org.json.JSONObject()
                .put("title", "Stage talk").put("location", "Hall").put("comment", "").put("all_day_flag", 1)
                .put("start_date", day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + " 00:00:00")
                .put("end_date", day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + " 23:59:00"));
        open();
        schedule().getView().findViewById(R.id.official_button).performClick();
        // The official button first asks in a dialog tagged is_official_schedule; its positive
        // button turns on the official_schedule preference checked below.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("is_official_schedule") != null);
        androidx.fragment.app.DialogFragment question = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("is_official_schedule");
        ((androidx.appcompat.app.AlertDialog) question.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work queued by the click runs before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new AppPreferences(activity, "MPO").getBoolean("official_schedule", false));

        // Today's panel now lists the official entry.
        calendar().onAddClick();
        ListView dayList = calendar().getView().findViewById(R.id.day_event_list);
        waitFor(() -> dayList.getAdapter().getCount() > 0);
        View row = dayList.getAdapter().getView(0, null, dayList);
        assertEquals(" Stage talk", ((TextView) row.findViewById(R.id.remarkView)).getText().toString());
    }

    @Test
    public void officialAllDayEntryWithADateOnlyEndShowsInMonthAndDayView() throws Exception {
        String day = today();
        // Unlike the previous test, the end date here has no time part, to check that such an end
        // still puts the entry on today.
        String date = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6);
        server.data().getJSONObject("schedule").getJSONArray("official_schedules").put(new org.json.JSONObject()
                .put("title", "Year-end talk").put("location", "Hall").put("comment", "").put("all_day_flag", 1)
                .put("start_date", date + " 00:00:00").put("end_date", date));
        // The preference is set before open, so no question dialog is involved.
        new AppPreferences(RuntimeEnvironment.getApplication(), "MPO").putBoolean("official_schedule", true);
        open();

        calendar().onAddClick();
        ListView dayList = calendar().getView().findViewById(R.id.day_event_list);
        waitFor(() -> dayList.getAdapter().getCount() > 0);
        View row = dayList.getAdapter().getView(0, null, dayList);
        assertEquals(" Year-end talk", ((TextView) row.findViewById(R.id.remarkView)).getText().toString());

        schedule().getView().findViewById(R.id.tab_list).performClick();
        // In the day view the entry sits in a page's all-day list, read through allDayTitles,
        // where titles carry no leading space.
        waitFor(() -> allDayTitles().contains("Year-end talk"));
    }

    @Test
    public void dayViewPlacesAnEntryFrom0905AtFivePastNine() throws Exception {
        String day = today();
        String date = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6);
        // Replaces the device account's schedules with one timed entry from 09:05 to 10:00 today,
        // before open.
        server.deviceAccount().put("schedules", new org.json.JSONArray().put(new org.json.JSONObject()
                .put("id", 1).put("title", "Rehearsal").put("location", "").put("label_color", 0).put("comment", "")
                .put("all_day_flag", 0).put("start_date", date + " 09:05:00").put("end_date", date + " 10:00:00")));
        open();
        schedule().getView().findViewById(R.id.tab_list).performClick();
        waitFor(() -> dayBlock() != null);
        assertEquals("Rehearsal", dayBlock().getText().toString());
        // The expected top is (int)(hour_height × 9.08) + (int)timeline_top_margin and the
        // expected height is (int)(hour_height × 0.92), taking 09:05 as 9.08 hours. With an
        // hour_height of 60, 60 × 9.08 = 544.8 truncates to 544 before the margin is added, and 60
        // × 0.92 = 55.2 gives 55. Each part is truncated on its own.
        float hour = activity.getResources().getDimension(R.dimen.hour_height);
        android.widget.RelativeLayout.LayoutParams block = (android.widget.RelativeLayout.LayoutParams) dayBlock().getLayoutParams();
        assertEquals((int) (hour * 9.08f) + (int) activity.getResources().getDimension(R.dimen.timeline_top_margin), block.topMargin);
        assertEquals((int) (hour * (10.00f - 9.08f)), block.height);
    }

    /** The all-day titles listed by the drawn pages of the day view. */
    private java.util.List<String> allDayTitles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        Fragment pager = schedule().getChildFragmentManager().findFragmentByTag(activity.getString(R.string.tag_calendar_pager));
        // With no pager the list stays empty, so the wait keeps polling. Pages not yet drawn have
        // no view and are skipped.
        for (Fragment f : pager == null ? java.util.List.<Fragment>of() : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof DayScheduleFragment && f.getView() != null) {
                android.widget.Adapter list = ((ListView) f.getView().findViewById(R.id.event_list)).getAdapter();
                for (int i = 0; i < list.getCount(); i++) {
                    // Items are read as ScheduleInfo, and their remark is what the wait compares.
                    titles.add(((app.schedule.loader.ScheduleInfo) list.getItem(i)).getRemark());
                }
            }
        }
        return titles;
    }

    /** The first timed block drawn in a day page of the day view, or null. */
    private TextView dayBlock() {
        Fragment pager = schedule().getChildFragmentManager().findFragmentByTag(activity.getString(R.string.tag_calendar_pager));
        if (pager == null) {
            return null;
        }
        // Scans the pager's pages in the manager's order and returns the first child of the first
        // page whose event container has any; the cast expects blocks to be TextViews.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof DayScheduleFragment && f.getView() != null) {
                android.view.ViewGroup blocks = f.getView().findViewById(R.id.event_container);
                if (blocks.getChildCount() > 0) {
                    return (TextView) blocks.getChildAt(0);
                }
            }
        }
        return null;
    }
}
