/*
 * Runs the schedule loaders synchronously through loadInBackground and checks both ServerRule's
 * device account and the local ScheduleDatabaseManager copy. The first test takes one entry
 * through register, edit and delete, then edits an unknown id; the second registers a recurring
 * stamp and an entry, deletes the local database, and checks that ScheduleLoader refills holidays,
 * officials, stamps and entries from the server without doubling on a second load.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;
import loader.ScheduleLoader;
import stubs.server.ServerRule;

/** The schedule loaders against the server stand-in, and the local copy they keep. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleLoadersTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens and closes a readable manager per call; returns the day's entries, or null when the
     * day has none, as the delete step shows.
     */
    private List day(String key) {
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(context).openReadable();
        List list = db.listSchedulesOn(key);
        db.close();
        return list;
    }

    @Test
    public void entryIsRegisteredEditedAndDeletedOnServerAndLocally() throws Exception {
        ScheduleData entry = new ScheduleData(0, "Movie", 0, "20261220100000", "20261220115900", "Cinema", 0, "", 0);
        RegisterEventLoader register = new RegisterEventLoader(context, entry);
        assertTrue(register.loadInBackground());
        // The entry starts with id 0 and the loader reports a positive server id once registered.
        assertTrue(register.getScheduleId() > 0);
        assertEquals("Movie", ((ScheduleData) day("20261220").get(0)).title);

        // The same object is edited and deleted, so the later loaders must reach the server entry
        // through it.
        entry.title = "Movie night";
        assertTrue(new EditEventLoader(context, entry).loadInBackground());
        assertEquals("Movie night", server.deviceAccount().getJSONArray("schedules").getJSONObject(0).getString("title"));

        assertTrue(new DeleteEventLoader(context, entry).loadInBackground());
        // After delete the day query gives null, not an empty list.
        assertNull(day("20261220"));
        assertEquals(0, server.deviceAccount().getJSONArray("schedules").length());

        // Id 99 exists nowhere, so the edit returns false with error code 1.
        ScheduleData gone = new ScheduleData(99, "x", 0, "20261221100000", "20261221110000", "", 0, "", 0);
        EditEventLoader edit = new EditEventLoader(context, gone);
        assertFalse(edit.loadInBackground());
        assertEquals(1, edit.getErrorCode());
    }

    @Test
    public void scheduleLoadFillsHolidaysOfficialsEntriesAndStamps() throws Exception {
        assertTrue(new RegisterRecurringEventLoader(context, new StampData(0, "20261224", 5)).loadInBackground());
        new RegisterEventLoader(context, new ScheduleData(0, "Party", 1, "20261224000000", "20261224000000", "", 0, "", 0)).loadInBackground();
        // Deleting the local database leaves the server as the only source for the load below.
        context.deleteDatabase("schedule");

        assertTrue(new ScheduleLoader(context, null).loadInBackground());
        ScheduleDatabaseManager db = new ScheduleDatabaseManager(context).openReadable();
        assertEquals("Culture Day", db.findHoliday(2026, 11, 3).title);
        // Officials come only from the server reply, since none were registered here.
        assertEquals(1, db.listOfficialSchedulesOn("20261227").size());
        assertEquals(5, ((StampData) db.listStampsOn("20261224").get(0)).stampId);
        assertEquals("Party", ((ScheduleData) db.listSchedulesOn("20261224").get(0)).title);
        db.close();

        // A second load replaces, not doubles, the officials.
        assertTrue(new ScheduleLoader(context, null).loadInBackground());
        // Entries stay at one per day after the second load, as the officials do below.
        assertEquals(1, day("20261224").size());
        db = new ScheduleDatabaseManager(context).openReadable();
        assertEquals(1, db.listOfficialSchedulesOn("20261227").size());
        db.close();
    }
}
