/*
 * Maps rows of the holidays table to HolidayData objects and back. holidayToValues and
 * toContentValues build the values for a write, and readEntity rebuilds an object from a cursor
 * row. findByDate and deleteAfter look up or prune rows by calendar date. The primary key is year,
 * month and day, so each date holds at most one holiday.
 */
package calendar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import app.schedule.model.HolidayData;

import java.util.ArrayList;

public class HolidayDao extends BaseDao {

	@Override
	public String getTableName() {
		return "holidays";
	}

	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE " + getTableName() + " ("
				+ "title TEXT NOT NULL, "
				+ "year INTEGER NOT NULL, "
				+ "month INTEGER NOT NULL, "
				+ "day INTEGER NOT NULL, "
				+ "PRIMARY KEY(year,month,day) )";
	}

	@Override
	public String getDefaultOrderBy() {
		return "year,month,day";
	}

	@Override
	protected String getColumnList() {
		return "title"
				+ "," + "year"
				+ "," + "month"
				+ "," + "day";
	}


	public ContentValues holidayToValues(HolidayData holiday) {
		ContentValues values = new ContentValues();
		values.put( "title", holiday.title );
		values.put( "year", holiday.year );
		values.put( "month", holiday.month );
		values.put( "day", holiday.day );
		return values;
	}

	/**
	 * Returns the row for that date, or null when the query gives null or an empty list. The
	 * composite key means list.get(0) is the only possible match.
	 */
	public HolidayData findByDate( SQLiteDatabase db, int year, int month, int day ) {
		ArrayList<HolidayData> list = query(db,
				"year=? AND month=? AND day=?",
				new String[]{
						String.valueOf( year ),
						String.valueOf( month ),
						String.valueOf( day ),
				}, null );

		return list == null || list.size() == 0 ? null : list.get( 0 );
	}

	/**
	 * Deletes rows strictly after the given date and returns how many were removed. For (Y,5,10),
	 * rows (Y+1,1,1), (Y,6,1) and (Y,5,11) match the three clauses in turn, while (Y,5,10) itself
	 * stays.
	 */
	public int deleteAfter( SQLiteDatabase db, int year, int month, int day ) {
		return db.delete(getTableName(),
				"year>? or (year=? and month>?) or (year=? and month=? and day>?)",
				new String[]{
						String.valueOf( year ),
						String.valueOf( year ), String.valueOf( month ),
						String.valueOf( year ), String.valueOf( month ), String.valueOf( day ), });
	}


	// ////////////////////////////////////////
	// 継承
	// ////////////////////////////////////////

	@Override
	public HolidayData readEntity(Cursor c) {
		// Reads by position in the order getColumnList names the columns: title, year, month, day.
		int i = 0;
		HolidayData e = new HolidayData();
		e.title = c.getString( i++ );
		e.year = c.getInt( i++ );
		e.month = c.getInt( i++ );
		e.day = c.getInt( i++ );
		return e;
	}


	@Override
	public ContentValues toContentValues(Object e) {
		return holidayToValues( (HolidayData)e );
	}
}
