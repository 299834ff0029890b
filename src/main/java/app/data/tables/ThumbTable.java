/*
 * Stores thumbnail bitmaps by id in the thumbs table, encoding them as PNG BLOBs on write and
 * decoding them on read. Besides full-entity reads through readEntity, findBitmapById fetches just
 * the BLOB column for one id and decodes it directly.
 */
package app.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.database2.BaseDao;
import app.image2.BitmapUtils;
import jp.co.obraria.android.comicviewer.model.ComicThumbnail;

public class ThumbTable
	extends BaseDao<ComicThumbnail>
{
	@Override
	public String getTableName() {
		return "thumbs";
	}

	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE " + getTableName() + " ("
			+ "id INTEGER PRIMARY KEY"
			+ ", thumbnail BLOB"
			+ ")";
	}

	@Override
	protected String getColumnList() {
		return "id"
		+ "," + "thumbnail";
	}

	@Override
	protected String getDefaultOrderBy() {
		return "id";
	}

	@Override
	protected ComicThumbnail readEntity(Cursor c) {
		int colIndex = 0;
		ComicThumbnail data = new ComicThumbnail();
		data.id = c.getInt(colIndex++);
		data.thumbnail = BitmapUtils.decodeBitmap(c.getBlob(colIndex++));
		return data;
	}

	@Override
	protected ContentValues toContentValues(ComicThumbnail data) {
		ContentValues values = new ContentValues();
		values.put("id", data.id);
		// PNG encoding here pairs with decodeBitmap on read.
		values.put("thumbnail", BitmapUtils.toPngBytes(data.thumbnail));
		return values;
	}

	/**
	 * Reads only the thumbnail column for the matching id, skipping ComicThumbnail construction,
	 * and decodes the bytes with the same decoder used by readEntity.
	 */
	public Bitmap findBitmapById(SQLiteDatabase db, int id) {
		return BitmapUtils.decodeBitmap(queryBlobByIntKey(db, 
				"thumbnail",	// column name
				"id",			// key column
				id));			// key value
	}

	public int update(SQLiteDatabase db, ComicThumbnail data) {
		return updateByIntKey(db, data, "id", data.id);
	}
}
