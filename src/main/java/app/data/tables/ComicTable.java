/*
 * Stores standalone comic volumes with columns beyond the shared comic layout, such as detail,
 * volume_no, genre_id, display_order and thumbnail_url. readEntity and toContentValues convert
 * between rows and ComicData in the same column order as getColumnList, while the narrow update
 * methods rewrite a single column keyed by id instead of the whole row. Queries for a group reuse
 * the default ordering.
 */
package app.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.database2.BaseDao;
import jp.co.obraria.android.comicviewer.model.ComicData;

public class ComicTable
	extends BaseDao<ComicData>
{
	@Override
	public String getTableName() {
		return "comic";
	}

	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE comic ("
			+ "id INTEGER PRIMARY KEY"
			+ ", group_id INTEGER"
			+ ", title TEXT NOT NULL"
			+ ", detail TEXT"
			+ ", volume_no INTEGER"
			+ ", genre_id INTEGER"
			+ ", single_page_open INTEGER NOT NULL"
			+ ", display_order INTEGER"
			+ ", pageNum INTEGER"
			+ ", bookmark INTEGER"
			+ ", download_date TEXT"
			+ ", share_message TEXT"
			+ ", share_tag TEXT"
			+ ", share_link TEXT"
			+ ", thumbnail_url TEXT"
			+ ", cash_path TEXT"
			+ ", binary_url TEXT"
			+ " )";
	}

	@Override
	protected String getColumnList() {
		return "id"
		+ "," + "group_id"
		+ "," + "title"
		+ "," + "detail"
		+ "," + "volume_no"
		+ "," + "genre_id"
		+ "," + "single_page_open"
		+ "," + "display_order"
		+ "," + "pageNum"
		+ "," + "bookmark"
		+ "," + "download_date"
		+ "," + "share_message"
		+ "," + "share_tag"
		+ "," + "share_link"
		+ "," + "thumbnail_url"
		+ "," + "cash_path"
		+ "," + "binary_url";
	}

	@Override
	protected String getDefaultOrderBy() {
		// Sorts by group first, then highest display_order first within a group: rows (group 1,
		// order 1), (group 2, order 5), (group 1, order 3) come back as group 1 order 3, group 1
		// order 1, group 2 order 5.
		return "group_id asc, display_order desc";
	}

	@Override
	protected ComicData readEntity(Cursor c) {
		ComicData data = new ComicData();
		int colIndex = 0;
		data.id = c.getInt(colIndex++);
		data.group_id = c.getInt(colIndex++);
		data.title = c.getString(colIndex++);
		data.detail = c.getString(colIndex++);
		data.volume_no = c.getInt(colIndex++);
		data.genre_id = c.getInt(colIndex++);
		// Stored as 1 or 0 by toContentValues, so any other stored value reads back as false.
		data.openSinglePage = c.getInt(colIndex++) == 1;
		// The display_order column fills the entity field named order.
		data.order = c.getInt(colIndex++);
		data.pageNum = c.getInt(colIndex++);
		data.bookmark = c.getInt(colIndex++);
		data.downloadDate = c.getString(colIndex++);
		data.shareMessage = c.getString(colIndex++);
		data.shareTag = c.getString(colIndex++);
		data.shareLink = c.getString(colIndex++);
		data.thumbnailUrl = c.getString(colIndex++);
		data.cashPath = c.getString(colIndex++);
		data.binary_url = c.getString(colIndex++);
		return data;
	}

	@Override
	protected ContentValues toContentValues(ComicData data) {
		ContentValues values = new ContentValues();
		values.put("id", data.id);
		values.put("group_id", data.group_id);
		values.put("title", data.title);
		values.put("detail", data.detail);
		values.put("volume_no", data.volume_no);
		values.put("genre_id", data.genre_id);
		values.put("single_page_open", data.openSinglePage ? 1 : 0);
		values.put("display_order", data.order);
		values.put("pageNum", data.pageNum);
		values.put("bookmark", data.bookmark);
		values.put("download_date", data.downloadDate);
		values.put("share_message", data.shareMessage);
		values.put("share_tag", data.shareTag);
		values.put("share_link", data.shareLink);
		values.put("thumbnail_url", data.thumbnailUrl);
		values.put("cash_path", data.cashPath);
		values.put("binary_url", data.binary_url);
		return values;
	}

	/**
	 * Looks up one row by its primary key id.
	 */
	public ComicData findById(SQLiteDatabase db, int comicId) {
		return findByIntKey(db, "id", comicId);
	}

	/**
	 * Binds groupId as a string parameter and reuses the default ordering, so a group's comics
	 * come back highest display_order first.
	 */
	public ArrayList findAllByGroupId(SQLiteDatabase db, int groupId) {
		return query(db, "group_id=?", new String[]{String.valueOf(groupId)},
				getDefaultOrderBy());
	}

	/**
	 * Writes only the bookmark column, converted to text, for the row whose id matches; other
	 * fields of data are ignored.
	 */
	public int updateBookmark(SQLiteDatabase db, ComicData data) {
		return updateString(db, "bookmark", String.valueOf(data.bookmark),
				"id", String.valueOf(data.id));
	}

	/**
	 * Same single-column pattern as updateBookmark, for cash_path.
	 */
	public int updateCashPath(SQLiteDatabase db, ComicData data) {
		return updateString(db, "cash_path", data.cashPath,
				"id", String.valueOf(data.id));
	}

	public int update(SQLiteDatabase db, ComicData data) {
		return updateByIntKey(db, data, "id", data.id);
	}

	public void addBinaryUrlColumnAndRecreate(SQLiteDatabase db) {
		addColumn(db, "binary_url");
		recreateTable(db, "thumbnail");
	}
}
