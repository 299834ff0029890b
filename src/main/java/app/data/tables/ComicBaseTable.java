/*
 * Holds the column layout, row mapping and id-keyed lookups shared by tables whose rows are
 * comic-like entities, leaving only the table name and entity type to subclasses. A subclass
 * supplies getTableName and createEntity; the create SQL embeds that name, readEntity fills a
 * fresh entity from a cursor and toContentValues builds the inverse map for writes. Reads and
 * writes go through BaseDao helpers keyed on the id column.
 */
package app.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import jp.co.obraria.android.comicviewer.model.ComicData;

public abstract class ComicBaseTable<T extends ComicData>
	extends BaseDao<T>
{
	@Override
	public String getCreateTableSql() {
		return "CREATE TABLE " + getTableName() + " ("
			+ "id INTEGER PRIMARY KEY"
			+ ", group_id INTEGER"
			+ ", title TEXT NOT NULL"
			+ ", single_page_open INTEGER NOT NULL"
			+ ", pageNum INTEGER"
			+ ", bookmark INTEGER"
			+ ", download_date TEXT"
			+ ", share_message TEXT"
			+ ", share_tag TEXT"
			+ ", share_link TEXT"
			+ ", cash_path TEXT"
			+ ", binary_url TEXT"
			+ " )";
	}

	@Override
	protected String getColumnList() {
		return "id"
		+ "," + "group_id"
		+ "," + "title"
		+ "," + "single_page_open"
		+ "," + "pageNum"
		+ "," + "bookmark"
		+ "," + "download_date"
		+ "," + "share_message"
		+ "," + "share_tag"
		+ "," + "share_link"
		+ "," + "cash_path"
		+ "," + "binary_url";
	}

	@Override
	protected String getDefaultOrderBy() {
		return "id";
	}

	/**
	 * Factory used by readEntity so each subclass receives its own concrete entity type; it is
	 * package-private, so only subclasses in this package can supply it.
	 */
	abstract T createEntity();
	
	@Override
	protected T readEntity(Cursor c) {
		T data = createEntity();
		// Cursor positions follow the order of getColumnList, so adding or moving a column means
		// changing both together.
		int colIndex = 0;
		data.id = c.getInt(colIndex++);
		data.group_id = c.getInt(colIndex++);
		data.title = c.getString(colIndex++);
		// Stored as 1 or 0 by toContentValues; any other stored value reads back as false.
		data.openSinglePage = c.getInt(colIndex++) == 1;
		data.pageNum = c.getInt(colIndex++);
		data.bookmark = c.getInt(colIndex++);
		data.downloadDate = c.getString(colIndex++);
		data.shareMessage = c.getString(colIndex++);
		data.shareTag = c.getString(colIndex++);
		data.shareLink = c.getString(colIndex++);
		data.cashPath = c.getString(colIndex++);
		data.binary_url = c.getString(colIndex++);
		return data;
	}

	@Override
	protected ContentValues toContentValues(T data) {
		ContentValues values = new ContentValues();
		values.put("id", data.id);
		values.put("group_id", data.group_id);
		values.put("title", data.title);
		values.put("single_page_open", data.openSinglePage ? 1 : 0);
		values.put("pageNum", data.pageNum);
		values.put("bookmark", data.bookmark);
		values.put("download_date", data.downloadDate);
		values.put("share_message", data.shareMessage);
		values.put("share_tag", data.shareTag);
		values.put("share_link", data.shareLink);
		values.put("cash_path", data.cashPath);
		values.put("binary_url", data.binary_url);
		return values;
	}

	public T findById(SQLiteDatabase db, int comicId) {
		return findByIntKey(db, "id", comicId);
	}

	public int update(SQLiteDatabase db, T data) {
		return updateByIntKey(db, data, "id", data.id);
	}
	
	public void addBinaryUrlColumn(SQLiteDatabase db) {
		addColumn(db, "binary_url");
	}
}
