/*
 * Wraps a SQLite database with holiday, schedule, official-schedule and stamp tables, passing each
 * query or change to the matching DAO from ScheduleOpenHelper along with the open connection.
 * Callers must call openReadable or openWritable first. Until then, and after close, every query
 * returns null, every insert or update returns false, and every delete or reset does nothing. The
 * open methods return this, so a call can be chained after them.
 */
package app.schedule.db;

import app.database2.BaseDao;
import app.schedule.model.HolidayData;
import app.schedule.model.OfficialSchedule;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;

import calendar.db.HolidayDao;
import calendar.db.OfficialDao;
import calendar.db.ScheduleDao;
import calendar.db.StampDao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class ScheduleDatabaseManager {

    /**
     * Owns the connection and the shared DAO instances; close releases the connection.
     */
    final ScheduleOpenHelper helper;
    protected final Context context;
    /**
     * Null until an open method runs, and set back to null by close; every other method checks it
     * before touching a table.
     */
    protected SQLiteDatabase database;

    public ScheduleDatabaseManager(Context context) {
        this.context = context;
        helper = new ScheduleOpenHelper(context);
    }

    /**
     * Clearing database turns later calls into no-ops until the manager is reopened, instead of
     * letting them use a closed connection.
     */
    public void close() {
        helper.close();
        database = null;
    }

    /**
     * Drops and recreates the table through its DAO, so every stored schedule row is lost.
     */
    public void resetScheduleTable() {
        if (helper == null) return;
        if (database == null) return;

        BaseDao scheduleTable = helper.getScheduleTable();
        scheduleTable.dropTable(database);
        scheduleTable.createTable(database);
    }

    /**
     * Same drop-and-create as resetScheduleTable, here for stamps.
     */
    public void resetStampTable() {
        if (helper == null) return;
        if (database == null) return;

        BaseDao stampTable = helper.getStampTable();
        stampTable.dropTable(database);
        stampTable.createTable(database);
    }

    public void deleteHolidaysAfter(int year, int month, int day) {
        if (helper == null) return;
        if (database == null) return;

        HolidayDao dao = helper.getHolidayTable();
        dao.deleteAfter(database, year, month, day);
    }

    public void deleteOfficialSchedulesFrom(int fromYear) {
        if (helper == null) return;
        if (database == null) return;

        OfficialDao officialTable = helper.getOfficialTable();
        // The year is passed as its decimal string.
        String fromDate = String.valueOf(fromYear);
        officialTable.deleteFrom(database, fromDate);
    }

    /**
     * Deletes by the id column only; the other fields of scheduleData are not used.
     */
    public void deleteItem(ScheduleData scheduleData) {
        if (helper == null) return;
        if (database == null) return;

        BaseDao scheduleTable = helper.getScheduleTable();
        scheduleTable.deleteByIntValue(database, "id", scheduleData.id);
    }

    public void deleteStamp(StampData stamp) {
        if (helper == null) return;
        if (database == null) return;

        BaseDao stampTable = helper.getStampTable();
        stampTable.deleteByIntValue(database, "id", stamp.id);
    }

    public HolidayData findHoliday(int year, int month, int day) {
        if (helper == null) return null;
        if (database == null) return null;

        HolidayDao dao = helper.getHolidayTable();
        return dao.findByDate(database, year, month, day);
    }

    /**
     * Null here, not an empty list, signals that no connection is open.
     */
    public List listHolidays() {
        if (helper == null) return null;
        if (database == null) return null;

        HolidayDao dao = helper.getHolidayTable();
        return dao.getAll(database);
    }

    public List listOfficialSchedulesOn(String date) {
        if (helper == null) return null;
        if (database == null) return null;

        OfficialDao officialTable = helper.getOfficialTable();
        return officialTable.findOverlapping(database, date);
    }

    public List listOfficialSchedules() {
        if (helper == null) return null;
        if (database == null) return null;

        OfficialDao officialTable = helper.getOfficialTable();
        return officialTable.getAll(database);
    }

    public List listSchedulesOn(String date) {
        if (helper == null) return null;
        if (database == null) return null;

        ScheduleDao scheduleTable = helper.getScheduleTable();
        return scheduleTable.findOverlapping(database, date);
    }

    public List listStampsOn(String date) {
        if (helper == null) return null;
        if (database == null) return null;

        StampDao stampTable = helper.getStampTable();
        return stampTable.findByDate(database, date);
    }

    public ScheduleDatabaseManager openReadable() {
        database = helper.getReadableDatabase();
        return this;
    }

    public ScheduleDatabaseManager openWritable() {
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * A non-negative row id from the DAO counts as success; a negative one is reported as false.
     */
    public boolean insertHoliday(HolidayData holiday) {
        if (helper == null) return false;
        if (database == null) return false;

        HolidayDao dao = helper.getHolidayTable();
        long rowId = dao.insert(database, holiday);
        return (rowId >= 0);
    }

    public boolean insertOfficialSchedule(OfficialSchedule schedule) {
        if (helper == null) return false;
        if (database == null) return false;

        OfficialDao officialTable = helper.getOfficialTable();
        long rowId = officialTable.insert(database, schedule);
        return (rowId >= 0);
    }

    public boolean insertItem(ScheduleData scheduleData) {
        if (helper == null) return false;
        if (database == null) return false;

        BaseDao scheduleTable = helper.getScheduleTable();
        long rowId = scheduleTable.insert(database, scheduleData);
        return (rowId >= 0);
    }

    /**
     * Tries an insert first; the short-circuiting || runs the id-keyed update only when the insert
     * gives a negative row id. For example, an insert giving -1 followed by an update touching 1
     * row returns true, while -1 and 0 rows returns false.
     */
    public boolean upsertItem(StampData stamp) {

        if (helper == null) return false;
        if (database == null) return false;

        BaseDao stampTable = helper.getStampTable();
        long rowId = stampTable.insert(database, stamp);
        return (rowId >= 0
                || stampTable.updateByIntKey(database, stamp, "id", stamp.id) > 0);
    }

    /**
     * Succeeds only if at least one row with scheduleData.id changed; a missing id returns false
     * and nothing is inserted.
     */
    public boolean updateItemById(ScheduleData scheduleData) {
        if (helper == null) return false;
        if (database == null) return false;

        BaseDao scheduleTable = helper.getScheduleTable();
        int updateCount = scheduleTable.updateByIntKey(database, scheduleData, "id", scheduleData.id);
        return (updateCount > 0);
    }
}
