/*
 * Exercises ScheduleDatabaseManager directly on a database opened for writing before each test and
 * closed after it. Schedules are found on each day their start-to-end span covers. Stamps match
 * only their own day and are replaced by id. Holidays are kept by year, one-based month and day.
 * Official schedules get their end times moved back to an inclusive end. Empty lookups return
 * null, not an empty list.
 */
package app.schedule.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.schedule.model.HolidayData;
import app.schedule.model.OfficialSchedule;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;

/**
 * Robolectric supplies the application context that the database is created in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDatabaseManagerTest {
    private ScheduleDatabaseManager db;

    @Before
    public void open() {
        // A fresh writable manager for each test; close runs after each test even when it fails.
        db = new ScheduleDatabaseManager(RuntimeEnvironment.getApplication()).openWritable();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void entriesAreFoundOnEveryDayTheyCoverAndEditedOrRemovedById() {
        // Start and end are yyyyMMddHHmmss and span three days across a month end. Id 5 is the key
        // that the update and delete use.
        ScheduleData trip = new ScheduleData(5, "trip", 1, "20240130000000", "20240201000000", "", 3, "", 0);
        assertTrue(db.insertItem(trip));
        // A second insert with the same id is refused.
        assertFalse("same id twice", db.insertItem(trip));
        assertEquals(1, db.listSchedulesOn("20240130").size());
        assertEquals(1, db.listSchedulesOn("20240131").size());
        // The end day counts even though the end time is midnight, so the entry is found on all
        // three days; the day after gives null.
        assertEquals(1, db.listSchedulesOn("20240201").size());
        assertNull(db.listSchedulesOn("20240202"));

        trip.title = "long trip";
        assertTrue(db.updateItemById(trip));
        assertEquals("long trip", ((ScheduleData) db.listSchedulesOn("20240131").get(0)).title);

        db.deleteItem(trip);
        assertNull(db.listSchedulesOn("20240131"));
        // No row has the id after the delete, so the update by id reports false.
        assertFalse(db.updateItemById(trip));
    }

    @Test
    public void stampsMatchTheirExactDayAndUpsertReplacesById() {
        // Both upserts use id 1, so the second replaces the first: the stamp moves to the later
        // day and its stamp id becomes 4, which leaves the earlier day empty.
        assertTrue(db.upsertItem(new StampData(1, "20240105", 3)));
        assertTrue(db.upsertItem(new StampData(1, "20240106", 4)));
        assertNull(db.listStampsOn("20240105"));
        StampData stamp = (StampData) db.listStampsOn("20240106").get(0);
        assertEquals(4, stamp.stampId);

        db.deleteStamp(stamp);
        assertNull(db.listStampsOn("20240106"));
    }

    @Test
    public void holidaysAreKeptByOneBasedDateAndTrimmedAfterADay() throws Exception {
        // Builds one HolidayData per entry of the japan_holidays array, each with a title and a
        // yyyyMMdd target date.
        List holidays = HolidayData.parseHolidays(
                "{\"japan_holidays\":[{\"title\":\"New Year\",\"target_date\":\"20240101\"},"
                        + "{\"title\":\"Coming of Age\",\"target_date\":\"20240108\"}]}");
        for (Object h : holidays) {
            assertTrue(db.insertHoliday((HolidayData) h));
        }
        // The month is one-based: month 1 finds the first holiday and month 0 finds none.
        assertEquals("New Year", db.findHoliday(2024, 1, 1).title);
        assertNull(db.findHoliday(2024, 0, 1));

        // Deleting after a given day keeps that day itself: one of the two holidays remains, and
        // the later one is gone.
        db.deleteHolidaysAfter(2024, 1, 1);
        assertEquals(1, db.listHolidays().size());
        assertNull(db.findHoliday(2024, 1, 8));
    }

    @Test
    public void officialEndsBecomeInclusiveAndReloadsReplaceTheYear() throws Exception {
        // For an all-day entry the stored end is one day before the given end. For a timed one it
        // is one minute earlier, so an end of 10:00:00 becomes 09:59:00.
        OfficialSchedule allDay = new OfficialSchedule(new JSONObject(
                "{\"title\":\"camp\",\"location\":\"hall\",\"comment\":\"\",\"all_day_flag\":1,"
                        + "\"start_date\":\"2024-03-01 00:00:00\",\"end_date\":\"2024-03-03 00:00:00\"}"));
        assertEquals("20240302000000", allDay.endDate);
        OfficialSchedule timed = new OfficialSchedule(new JSONObject(
                "{\"title\":\"talk\",\"location\":\"hall\",\"comment\":\"\",\"all_day_flag\":0,"
                        + "\"start_date\":\"2024-03-05 09:00:00\",\"end_date\":\"2024-03-05 10:00:00\"}"));
        assertEquals("20240305095900", timed.endDate);

        db.insertOfficialSchedule(allDay);
        db.insertOfficialSchedule(timed);
        // The all-day entry is found on its last inclusive day but not on the day named by its raw
        // end.
        assertEquals(1, db.listOfficialSchedulesOn("20240302").size());
        assertNull(db.listOfficialSchedulesOn("20240303"));

        // Deleting from the year removes both entries, and the full list is then null.
        db.deleteOfficialSchedulesFrom(2024);
        assertNull(db.listOfficialSchedules());
    }
}
