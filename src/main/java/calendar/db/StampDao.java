/*
 * Keeps stamp rows in the stamps table, each tying a stamp_id to a date string under its own id.
 * toValues writes the model's targetDate into the date column, and readEntity reads it back by
 * position. findByDate returns the stamps for one exact date.
 */
package calendar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import app.schedule.model.StampData;

import java.util.ArrayList;
import java.util.List;

public class StampDao extends BaseDao {

	@Override
	public String getTableName() {
		return "stamps";
	}

	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE " + getTableName() + " ("
				+ "id INTEGER NOT NULL, "
				+ "date TEXT NOT NULL, "
				+ "stamp_id INTEGER NOT NULL, "
				+ "PRIMARY KEY(id) )";
	}

	@Override
	public String getDefaultOrderBy() {
		return "date,id";
	}

	@Override
	protected String getColumnList() {
		return "id"
				+ "," + "date"
				+ "," + "stamp_id";
	}


	public ContentValues toValues(StampData stamp) {
		ContentValues values = new ContentValues();
		values.put( "id", stamp.id );
		values.put( "date", stamp.targetDate );
		values.put( "stamp_id", stamp.stampId );
		return values;
	}

	/**
	 * Matches the date text exactly. Because the date is fixed, the date,id ordering leaves the
	 * rows sorted by id.
	 */
	public List findByDate(SQLiteDatabase db, String date) {
		ArrayList<StampData> list = query(db,
				"date=?", new String[]{ date }, getDefaultOrderBy() );
		return list;
	}


	// ////////////////////////////////////////
	// 継承
	// ////////////////////////////////////////

	@Override
	public StampData readEntity(Cursor c) {
		// Positions 0 to 2 follow getColumnList: id, date, stamp_id.
		int i = 0;
		StampData e = new StampData();
		e.id = c.getInt( i++ );
		e.targetDate = c.getString( i++ );
		e.stampId = c.getInt( i++ );
		return e;
	}


	@Override
	public ContentValues toContentValues(Object e) {
		return toValues( (StampData)e);
	}
}
