package app.schedule.db;

import calendar.db.HolidayDao;
import calendar.db.OfficialDao;
import calendar.db.ScheduleDao;
import calendar.db.StampDao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScheduleOpenHelper extends SQLiteOpenHelper {

    HolidayDao eventsTable;
    ScheduleDao tasksTable;
    OfficialDao tagsTable;
    StampDao logsTable;

    public ScheduleOpenHelper(Context context) {
        // The database is named "schedule" at version 1. Raising the version runs onUpgrade.
        super(context, "schedule", null, 1);
    }

    /**
     * DAOs are created on first use and cached for the life of the helper.
     */
    public HolidayDao getHolidayTable() {
        if (eventsTable == null) {
            eventsTable = new HolidayDao();
        }
        return eventsTable;
    }

    public OfficialDao getOfficialTable() {
        if (tagsTable == null) {
            tagsTable = new OfficialDao();
        }
        return tagsTable;
    }

    @Override
    public void onCreate(SQLiteDatabase flags) {
        eventsTable = new HolidayDao();
        eventsTable.createTable(flags);

        tasksTable = new ScheduleDao();
        tasksTable.createTable(flags);

        tagsTable = new OfficialDao();
        tagsTable.createTable(flags);

        logsTable = new StampDao();
        logsTable.createTable(flags);
    }

    @Override
    public void onUpgrade(SQLiteDatabase flags, int args, int argument) {
        getHolidayTable().dropTable(flags);
        getScheduleTable().dropTable(flags);
        getOfficialTable().dropTable(flags);
        getStampTable().dropTable(flags);

        onCreate(flags);
    }

    public ScheduleDao getScheduleTable() {
        if (tasksTable == null) {
            tasksTable = new ScheduleDao();
        }

        return tasksTable;
    }

    public StampDao getStampTable() {
        if (logsTable == null) {
            logsTable = new StampDao();
        }

        return logsTable;
    }
}
