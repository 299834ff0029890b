/*
 * Persists comic groups keyed by group_id, storing each group's thumbnail bitmap as PNG bytes in a
 * BLOB column and decoding it back on read. readEntity and toContentValues mirror each other
 * column for column, and lookups and updates go through BaseDao helpers keyed on group_id.
 */
package app.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import app.image2.BitmapUtils;
import jp.co.obraria.android.comicviewer.model.ComicGroupData;

public class ComicGroupTable
	extends BaseDao<ComicGroupData>
{
	@Override
	public String getTableName() {
		return "comic_group";
	}

	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE comic_group ("
			+ "group_id INTEGER PRIMARY KEY"
			+ ", title TEXT NOT NULL"
			+ ", thumbnail BLOB"
			+ ", thumbnail_url TEXT"
			+ " )";
	}

	@Override
	protected String getColumnList() {
		return "group_id"
		+ "," + "title"
		+ "," + "thumbnail"
		+ "," + "thumbnail_url";
	}

	@Override
	protected String getDefaultOrderBy() {
		return "group_id";
	}

	@Override
	protected ComicGroupData readEntity(Cursor c) {
		// Indexes follow getColumnList, so the BLOB is read third, between title and
		// thumbnail_url.
		int colIndex = 0;
		ComicGroupData data = new ComicGroupData();
		data.groupId = c.getInt(colIndex++);
		data.title = c.getString(colIndex++);
		data.thumbnail = BitmapUtils.decodeBitmap(c.getBlob(colIndex++));
		data.thumbnailUrl = c.getString(colIndex++);
		return data;
	}

	@Override
	protected ContentValues toContentValues(ComicGroupData data) {
		ContentValues values = new ContentValues();
		values.put("group_id", data.groupId);
		values.put("title", data.title);
		// The bitmap is encoded as PNG here and decoded by BitmapUtils.decodeBitmap in readEntity,
		// so the two conversions must stay paired.
		values.put("thumbnail", BitmapUtils.toPngBytes(data.thumbnail));
		values.put("thumbnail_url", data.thumbnailUrl);
		return values;
	}

	public ComicGroupData findByGroupId(SQLiteDatabase db, int groupId) {
		return findByIntKey(db, "group_id", groupId);
	}

	public int update(SQLiteDatabase db, ComicGroupData data) {
		return updateByIntKey(db, data, "group_id", data.groupId);
	}
}
