/*
 * Opens the "schedule" SQLite database at version 1 and hands out one DAO per table, created on
 * first request and then reused. onCreate builds all four tables. onUpgrade drops and rebuilds
 * them, so any version change discards stored data.
 */
package app.schedule.db;

import calendar.db.HolidayDao;
import calendar.db.OfficialDao;
import calendar.db.ScheduleDao;
import calendar.db.StampDao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScheduleOpenHelper extends SQLiteOpenHelper {

    HolidayDao holidayTable;
    ScheduleDao scheduleTable;
    OfficialDao officialTable;
    StampDao stampTable;

    public ScheduleOpenHelper(Context context) {
        // A null cursor factory makes SQLiteOpenHelper use its default one.
        super(context, "schedule", null, 1);
    }

    public HolidayDao getHolidayTable() {
        if (holidayTable == null) {
            holidayTable = new HolidayDao();
        }
        return holidayTable;
    }

    public OfficialDao getOfficialTable() {
        if (officialTable == null) {
            officialTable = new OfficialDao();
        }
        return officialTable;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate assigns fresh DAOs directly, replacing any the getters created earlier.
        holidayTable = new HolidayDao();
        holidayTable.createTable(db);

        scheduleTable = new ScheduleDao();
        scheduleTable.createTable(db);

        officialTable = new OfficialDao();
        officialTable.createTable(db);

        stampTable = new StampDao();
        stampTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The getters are used here because onCreate may not have run in this process, which would
        // leave the fields null.
        getHolidayTable().dropTable(db);
        getScheduleTable().dropTable(db);
        getOfficialTable().dropTable(db);
        getStampTable().dropTable(db);

        onCreate(db);
    }

    public ScheduleDao getScheduleTable() {
        if (scheduleTable == null) {
            scheduleTable = new ScheduleDao();
        }

        return scheduleTable;
    }

    public StampDao getStampTable() {
        if (stampTable == null) {
            stampTable = new StampDao();
        }

        return stampTable;
    }
}
