/*
 * Saves VoiceAlarmItem alarm settings in voice_alarm_item, one row per alarm id, and offers
 * lookup, update and delete by that id. Each alarm keeps its voice and image sources, a cache
 * path, and the fire time split into year, month, day, hour, minute and second fields. It also
 * keeps a repeat flag with a day_of_week string, and a snooze value. readEntity and buildValues
 * convert the two booleans to and from integers and otherwise copy fields one-to-one.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

/**
* VoiceAlarmItemデータベースのデータの操作を行うためのクラスです。
*/
public class VoiceAlarmItemTable extends BaseDao
{
 @Override
 public String getTableName()
 {
     return "voice_alarm_item";
 }
 
 @Override
 protected String getColumnList()
 {
     return "id," +
             "use_alarm," +
             "voice_id," +
             "voice_text," +
             "character_name," +
             "binary_url," +
             "filename," +
             "image_binary_url," +
             "image_filename," +
             "cache_path," +
             "year," +
             "month," +
             "day," +
             "hour," +
             "minute," +
             "second," +
             "is_repeat," +
             "day_of_week," +
             "snooze";
 }
 
 @Override
 protected VoiceAlarmItem readEntity(Cursor c)
 {
	 // Indexes 0 to 18 follow getColumnList's order, so a new column must be added at the same
	 // position in both.
	 VoiceAlarmItem item = new VoiceAlarmItem();
	 item.id = c.getInt(0);
	 // use_alarm and is_repeat read as true for any non-zero value, while buildValues writes 1 or
	 // 0.
	 item.use_alarm = (c.getInt(1) != 0);
	 item.voice_id = c.getInt(2);
	 item.voice_text = c.getString(3);
	 item.character_name = c.getString(4);
	 item.binary_url = c.getString(5);
	 item.filename = c.getString(6);
	 item.image_binary_url = c.getString(7);
	 item.image_filename = c.getString(8);
	 item.cache_path = c.getString(9);
	 item.year = c.getInt(10);
	 item.month = c.getInt(11);
	 item.day = c.getInt(12);
	 item.hour = c.getInt(13);
	 item.minute = c.getInt(14);
	 item.second = c.getInt(15);
	 item.is_repeat = (c.getInt(16) != 0);
	 // day_of_week is kept as text exactly as stored, and this class does not parse it.
	 item.day_of_week = c.getString(17);
	 item.snooze = c.getInt(18);
     return item;
 }
 
 /**
  * Removes the alarm with this id through deleteByIntValue and passes on its result.
  */
 public int delete(SQLiteDatabase db, int id)
 {
     return deleteByIntValue(db, "id", id);
 }
 
 public VoiceAlarmItem findById(SQLiteDatabase db, int id)
 {
     return (VoiceAlarmItem)findByIntKey(db, "id", id);
 }
 
 @Override
 protected ContentValues toContentValues(Object item)
 {
     return buildValues((VoiceAlarmItem)item);
 }
 
 protected ContentValues buildValues(VoiceAlarmItem item)
 {
     ContentValues cv = new ContentValues();
     // Every field is written, so a full update replaces all columns of the row, including strings
     // that are now null.
     cv.put("id", item.id);
     cv.put("use_alarm", (item.use_alarm ? 1 : 0));
     cv.put("voice_id", item.voice_id);
     cv.put("voice_text", item.voice_text);
     cv.put("character_name", item.character_name);
     cv.put("binary_url", item.binary_url);
     cv.put("filename", item.filename);
     cv.put("image_binary_url", item.image_binary_url);
     cv.put("image_filename", item.image_filename);
     cv.put("cache_path", item.cache_path);
     cv.put("year", item.year);
     cv.put("month", item.month);
     cv.put("day", item.day);
     cv.put("hour", item.hour);
     cv.put("minute", item.minute);
     cv.put("second", item.second);
     cv.put("is_repeat", (item.is_repeat ? 1 : 0));
     cv.put("day_of_week", item.day_of_week);
     cv.put("snooze", item.snooze);
     return cv;
 }
 
 @Override
 public String getCreateTableSql()
 {
     // The table name is written out here instead of coming from getTableName, so both must change
     // together if the name does.
     return "CREATE TABLE voice_alarm_item"
             + " (id INTEGER NOT NULL PRIMARY KEY, "
             + "use_alarm INTEGER, "
             + "voice_id TEXT, "
             + "voice_text TEXT, "
             + "character_name TEXT, "
             + "binary_url TEXT, "
             + "filename TEXT, "
             + "image_binary_url TEXT, "
             + "image_filename TEXT, " 
             + "cache_path TEXT, " 
             + "year INTEGER, " 
             + "month INTEGER, "
             + "day INTEGER, "
             + "hour INTEGER, "
             + "minute INTEGER, "
             + "second INTEGER, "
             + "is_repeat INTEGER, "
             + "day_of_week TEXT, "
             + "snooze INTEGER)";
 }

 
 public int update(SQLiteDatabase db, VoiceAlarmItem item)
 {
     // Matches on item.id, so the id must already be set to the stored alarm's id.
     return updateByIntKey(db, item, "id", item.id);
 }
 
 @Override
 protected String getDefaultOrderBy()
 {
     return "id";
 }
}
