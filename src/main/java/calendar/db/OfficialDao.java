/*
 * Stores OfficialSchedule entries in the officials table. toValues and toContentValues turn an
 * entry into values for a write, and readEntity rebuilds one from a cursor row. The dates are
 * TEXT, so deleteFrom and findOverlapping filter by string prefix and by textual comparison. The
 * table declares no primary key, so identical rows can coexist.
 */
package calendar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import app.schedule.model.OfficialSchedule;

import java.util.List;

public class OfficialDao extends BaseDao {

	@Override
	public String getTableName() {
		return "officials";
	}

	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE " + getTableName() + " ("
				+ "title TEXT NOT NULL, "
				+ "is_all_day INTEGER NOT NULL, "
				+ "start_date TEXT NOT NULL, "
				+ "end_date TEXT NOT NULL, "
				+ "place TEXT NOT NULL, "
				+ "comment TEXT NOT NULL )";
	}

	@Override
	public String getDefaultOrderBy() {
		return "start_date";
	}

	@Override
	protected String getColumnList() {
		return "title"
				+ "," + "is_all_day"
				+ "," + "start_date"
				+ "," + "end_date"
				+ "," + "place"
				+ "," + "comment";
	}


	public ContentValues toValues( OfficialSchedule e ) {
		ContentValues values = new ContentValues();
		values.put( "title", e.title );
		values.put( "is_all_day", e.isAllDay );
		values.put( "start_date", e.startDate );
		values.put( "end_date", e.endDate );
		values.put( "place", e.place );
		values.put( "comment", e.comment );
		return values;
	}

	/**
	 * Removes rows whose start_date begins with fromDate, plus rows whose start_date sorts as text
	 * at or after fromDate followed by '*'. Returns the number deleted.
	 */
	public int deleteFrom( SQLiteDatabase db, String fromDate ) {
		return db.delete(getTableName(), "start_date glob ? or start_date >= ?",
				new String[]{ fromDate + "*", fromDate + "*" });
	}

	/**
	 * AND binds tighter than OR, so a row matches when either date starts with the given prefix or
	 * when start_date <= and end_date >= the pattern string. Results are sorted by start_date.
	 */
	public List findOverlapping( SQLiteDatabase db, String date ) {
		return query( db, "start_date glob? OR end_date glob? OR start_date <=? AND end_date >=?",
				new String[]{ date + "*", date + "*", date + "*", date + "*" }, "start_date");
	}

	// ////////////////////////////////////////
	// 継承
	// ////////////////////////////////////////

	@Override
	public OfficialSchedule readEntity(Cursor c) {
		int i = 0;
		OfficialSchedule e = new OfficialSchedule();
		e.title = c.getString( i++ );
		e.isAllDay = c.getInt( i++ );
		e.startDate = c.getString( i++ );
		e.endDate = c.getString( i++ );
		e.place = c.getString( i++ );
		e.comment = c.getString( i++ );
		return e;
	}



	@Override
	public ContentValues toContentValues(Object e) {
		return toValues( (OfficialSchedule)e);
	}
}
