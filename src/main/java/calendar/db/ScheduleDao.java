/*
 * Persists ScheduleData in the schedules table, keyed by an integer id. toValues and
 * toContentValues turn an object into its nine column values, and readEntity rebuilds one from a
 * cursor row. findOverlapping selects entries touching a date prefix, sorted by start date and
 * then title. The flags is_all_day and is_google_calendar are stored and read as integers.
 */
package calendar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import app.schedule.model.ScheduleData;

import java.util.List;

public class ScheduleDao extends BaseDao {

	@Override
	public String getTableName() {
		return "schedules";
	}

	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE " + getTableName() + " ("
				+ "id INTEGER NOT NULL, "
				+ "title TEXT NOT NULL, "
				+ "is_all_day INTEGER NOT NULL, "
				+ "start_date TEXT NOT NULL, "
				+ "end_date TEXT NOT NULL, "
				+ "place TEXT NOT NULL, "
				+ "color INTEGER NOT NULL, "
				+ "comment TEXT NOT NULL, "
				+ "is_google_calendar INTEGER NOT NULL, "
				+ "PRIMARY KEY(id) )";
	}

	@Override
	public String getDefaultOrderBy() {
		return "start_date,title";
	}

	@Override
	protected String getColumnList() {
		return "id"
				+ "," + "title"
				+ "," + "is_all_day"
				+ "," + "start_date"
				+ "," + "end_date"
				+ "," + "place"
				+ "," + "color"
				+ "," + "comment"
				+ "," + "is_google_calendar";
	}


	/**
	 * The keys match the column names in getCreateTableSql, and all nine columns are NOT NULL.
	 */
	public ContentValues toValues( ScheduleData schedule ) {
		ContentValues values = new ContentValues();
		values.put( "id", schedule.id );
		values.put( "title", schedule.title );
		values.put( "is_all_day", schedule.isAllDay );
		values.put( "start_date", schedule.startDate );
		values.put( "end_date", schedule.endDate );
		values.put( "place", schedule.place );
		values.put( "color", schedule.color );
		values.put( "comment", schedule.comment );
		values.put( "is_google_calendar", schedule.isGoogleCalendar );
		return values;
	}

	/**
	 * Matches rows whose start or end date begins with the prefix. It also matches rows whose
	 * start sorts at or before the pattern and whose end sorts at or after it as text; the AND
	 * pair is grouped before the ORs.
	 */
	public List findOverlapping( SQLiteDatabase db, String date ) {
		return query( db, "start_date glob? OR end_date glob? OR start_date <=? AND end_date >=?",
				new String[]{ date + "*", date + "*", date + "*", date + "*" }, getDefaultOrderBy());
	}


	// ////////////////////////////////////////
	// 継承
	// ////////////////////////////////////////

	@Override
	public ScheduleData readEntity(Cursor c) {
		// Column positions follow getColumnList exactly, with id first and is_google_calendar
		// last.
		int i = 0;
		ScheduleData e = new ScheduleData();
		e.id = c.getInt( i++ );
		e.title = c.getString( i++ );
		e.isAllDay = c.getInt( i++ );
		e.startDate = c.getString( i++ );
		e.endDate = c.getString( i++ );
		e.place = c.getString( i++ );
		e.color = c.getInt( i++ );
		e.comment = c.getString( i++ );
		e.isGoogleCalendar = c.getInt( i++ );
		return e;
	}


	@Override
	public ContentValues toContentValues(Object e) {
		return toValues( (ScheduleData)e);
	}
}
