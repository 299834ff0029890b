/*
 * Checks that the schedule screen reads the device calendar through a content provider registered
 * in place of the real one, and that a linked account the device no longer has gets unlinked. The
 * setup stores the account name in the app settings, grants calendar read permission and registers
 * DeviceCalendar under the calendar authority, so every calendar query the app makes lands in its
 * query method. Each test then builds ScheduleActivity and polls through HostDriver until the
 * month grid or a warning dialog appears. Only the first test adds the account to AccountManager;
 * the second relies on it being absent.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.pref.AppSettings;
import app.util.AppPreferences;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.ScheduleActivity;
import stubs.server.ServerRule;
import app.start.HostDriver;

/** Device calendar: a linked Google account's events are shown in the month; an account gone is dropped. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarTest {
    /**
     * Account name that is stored in the app settings and matched against the calendar query's
     * selection arguments; the first test also registers it with AccountManager under the type
     * com.google.
     */
    private static final String ACCOUNT = "ran@gmail.com";
    @Rule
    public final ServerRule server = new ServerRule();

    /** The device's calendar provider: one calendar of the account, one event now. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Answers by URI path. A calendars query whose selection args include the account gets one
         * row holding calendar id "7". An instances query whose first arg is "7" gets one event
         * from now to one hour later (3600_000 ms). Any other query gets an empty cursor with the
         * requested columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, and MatrixCursor.addRow throws
            // IllegalArgumentException when a row's length differs from the column count, so the
            // app's calendars projection must have one column and its instances projection nine.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Arrays.asList needs a non-null array, so a calendars query must carry selection
            // arguments.
            if (uri.getPath().startsWith("/calendars") && Arrays.asList(args).contains(ACCOUNT)) {
                cursor.addRow(new Object[] {"7"});
            } else if (uri.getPath().startsWith("/instances") && "7".equals(args[0])) {
                long now = System.currentTimeMillis();
                // Values are matched to the app's instance projection by position, so their order
                // must follow it.
                cursor.addRow(new Object[] {1L, "Detective Boys", now, now + 3600_000L, 0, 0xff3366, "Beika", "", 0});
            }
            return cursor;
        }

        /**
         * Returning true tells the framework the provider loaded; the write methods below change
         * nothing and report null or zero rows.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * All of this is set before any test builds the activity, so the screen starts with the
     * account name stored, calendar access granted and calendar queries routed to DeviceCalendar.
     */
    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app, "MPO");
        prefs.putBoolean(app.getString(R.string.tutorial_schedule), true);
        prefs.putBoolean("is_scheduler", true);
        new AppSettings(app).setGoogleAccountName(app, ACCOUNT);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Registers DeviceCalendar for CalendarContract.AUTHORITY, so content URIs under that
        // authority resolve to it.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
    }

    /**
     * Fails the test with "timed out" when HostDriver.runUntil returns false, that is, when the
     * condition did not hold within its limit of 15000.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", HostDriver.runUntil(condition, 15000));
    }

    @Test
    public void linkedAccountsEventIsShownInTheMonth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Adding the account to AccountManager is what separates this test from the next one,
        // where the stored name has no matching device account.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.month_grid) != null);
        GridView grid = activity.findViewById(R.id.month_grid);
        boolean shown = false;
        // Builds each cell from the adapter with no recycled view and stops at the first one that
        // holds the event title.
        for (int i = 0; i < grid.getAdapter().getCount() && !shown; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // The expected text starts with a space and findText compares whole texts, so the cell
            // must show exactly a space followed by the title.
            shown = findText(cell, " Detective Boys");
        }
        assertTrue(shown);
        // The account is still linked after its events load.
        assertEquals(ACCOUNT, new AppSettings(activity).getGoogleAccountName(activity));
    }

    @Test
    public void anAccountGoneFromTheDeviceIsDroppedAfterTheWarning() throws Exception {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // With no device account for the stored name, the screen shows a warning dialog under this
        // tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("google_calendar_read_permission_warning_2") != null);
        // Clicking the dialog's neutral button is the step that drops the account; the test then
        // waits for the month grid before reading the settings.
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("google_calendar_read_permission_warning_2");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> activity.findViewById(R.id.month_grid) != null);
        // The stored account name is null once the grid is shown.
        assertNull(new AppSettings(activity).getGoogleAccountName(activity));
    }

    /**
     * Depth-first search of a view tree for a TextView whose whole text equals the given string.
     * contentEquals compares characters, so a styled CharSequence still matches, but a substring
     * does not. A leaf that is not a matching TextView gives false.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
