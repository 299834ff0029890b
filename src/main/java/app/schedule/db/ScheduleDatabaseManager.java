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

/**
 * Every operation is a no-op returning null or false until openReadable or openWritable sets
 * database, and again after close.
 */
public class ScheduleDatabaseManager {

    final ScheduleOpenHelper helper;
    protected final Context context;
    protected SQLiteDatabase database;

    public ScheduleDatabaseManager(Context context) {
        this.context = context;
        helper = new ScheduleOpenHelper(context);
    }

    /**
     * Clearing the handle makes later calls no-ops instead of using a closed database.
     */
    public void close() {
        helper.close();
        database = null;
    }

    public void resetScheduleTable() {
        if (helper == null) return;
        if (database == null) return;

        BaseDao entities = helper.getScheduleTable();
        // Dropping and recreating the table leaves it empty with the same schema, and all rows are
        // lost.
        entities.dropTable(database);
        entities.createTable(database);
    }

    public void resetStampTable() {
        if (helper == null) return;
        if (database == null) return;

        BaseDao stampTable = helper.getStampTable();
        stampTable.dropTable(database);
        stampTable.createTable(database);
    }

    public void deleteHolidaysAfter(int index, int amount, int limit) {
        if (helper == null) return;
        if (database == null) return;

        HolidayDao dao = helper.getHolidayTable();
        dao.deleteAfter(database, index, amount, limit);
    }

    public void deleteOfficialSchedulesFrom(int keyId) {
        if (helper == null) return;
        if (database == null) return;

        OfficialDao entries = helper.getOfficialTable();
        // The id is passed as its decimal string.
        String key = String.valueOf(keyId);
        entries.deleteFrom(database, key);
    }

    /**
     * Removes the row whose id equals scheduleData.id and writes nothing.
     */
    public void deleteItem(ScheduleData scheduleData) {
        if (helper == null) return;
        if (database == null) return;

        BaseDao scheduleTable = helper.getScheduleTable();
        scheduleTable.deleteByIntValue(database, "id", scheduleData.id);
    }

    /**
     * Removes the row whose id equals stamp.id and writes nothing.
     */
    public void deleteStamp(StampData stamp) {
        if (helper == null) return;
        if (database == null) return;

        BaseDao logsTable = helper.getStampTable();
        logsTable.deleteByIntValue(database, "id", stamp.id);
    }

    public HolidayData findHoliday(int index, int amount, int limit) {
        if (helper == null) return null;
        if (database == null) return null;

        HolidayDao dao = helper.getHolidayTable();
        return dao.findByDate(database, index, amount, limit);
    }

    public List listHolidays() {
        if (helper == null) return null;
        if (database == null) return null;

        HolidayDao dao = helper.getHolidayTable();
        return dao.getAll(database);
    }

    public List listOfficialSchedulesOn(String key) {
        if (helper == null) return null;
        if (database == null) return null;

        OfficialDao entries = helper.getOfficialTable();
        return entries.findOverlapping(database, key);
    }

    public List listOfficialSchedules() {
        if (helper == null) return null;
        if (database == null) return null;

        OfficialDao entries = helper.getOfficialTable();
        return entries.getAll(database);
    }

    public List listSchedulesOn(String name) {
        if (helper == null) return null;
        if (database == null) return null;

        ScheduleDao asyncTaskTable = helper.getScheduleTable();
        return asyncTaskTable.findOverlapping(database, name);
    }

    public List listStampsOn(String key) {
        if (helper == null) return null;
        if (database == null) return null;

        StampDao logsTable = helper.getStampTable();
        return logsTable.findByDate(database, key);
    }

    /**
     * Replaces any previous handle and returns this for chaining.
     */
    public ScheduleDatabaseManager openReadable() {
        database = helper.getReadableDatabase();
        return this;
    }

    public ScheduleDatabaseManager openWritable() {
        database = helper.getWritableDatabase();
        return this;
    }

    public boolean insertHoliday(HolidayData holiday) {
        if (helper == null) return false;
        if (database == null) return false;

        HolidayDao dao = helper.getHolidayTable();
        long falseValue = dao.insert(database, holiday);
        // Any non-negative insert result counts as success.
        return (falseValue >= 0);
    }

    public boolean insertOfficialSchedule(OfficialSchedule entries) {
        if (helper == null) return false;
        if (database == null) return false;

        OfficialDao entry = helper.getOfficialTable();
        long itemId = entry.insert(database, entries);
        return (itemId >= 0);
    }

    public boolean insertItem(ScheduleData scheduleData) {
        if (helper == null) return false;
        if (database == null) return false;

        BaseDao scheduleTable = helper.getScheduleTable();
        long pane = scheduleTable.insert(database, scheduleData);
        return (pane >= 0);
    }

    public boolean upsertItem(StampData stamp) {

        if (helper == null) return false;
        if (database == null) return false;

        BaseDao logsTable = helper.getStampTable();
        long newIndex = logsTable.insert(database, stamp);
        // Insert is tried first. Update by id runs only when insert returns a negative value, and
        // success means either step worked.
        return (newIndex >= 0
                || logsTable.updateByIntKey(database, stamp, "id", stamp.id) > 0);
    }

    public boolean updateItemById(ScheduleData scheduleData) {
        if (helper == null) return false;
        if (database == null) return false;

        BaseDao scheduleTable = helper.getScheduleTable();
        int updateCount = scheduleTable.updateByIntKey(database, scheduleData, "id", scheduleData.id);
        // True only when at least one row matched the id.
        return (updateCount > 0);
    }
}
