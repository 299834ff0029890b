/*
 * Stores ComicItem records in the comic_item table keyed by integer id. Lists are sorted by
 * display_index. Besides id lookup, it offers queries for items inside or outside one group_id.
 * ComicSetItemTable extends this class and reuses its column list, row mapping and CREATE
 * statement, appending one column to each. Changes here therefore also change the set table.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;

import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.ComicItem;

public class ComicItemTable extends BaseDao<ComicItem> {

    public static final String TABLE_NAME = "comic_item";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_GROUP_ID = "group_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DETAIL = "detail";
    public static final String COLUMN_GENRE_ID = "genre_id";
    public static final String COLUMN_OPEN_SINGLE_PAGE = "single_page_open";
    public static final String COLUMN_ORDER = "display_order";
    public static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_SKU = "sku";
    public static final String COLUMN_INDEX = "display_index";
    public static final String COLUMN_BINARY_URL = "binary_url";
    public static final String COLUMN_TEMP_URL = "temp_url";
    public static final String COLUMN_IS_SET_PURCHASED = "is_set_purchase";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        // Positions 0 to 13 come from this order. ComicSetItemTable appends its contents column
        // after position 13.
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ID);
        builder.append(",").append(COLUMN_GROUP_ID);
        builder.append(",").append(COLUMN_TITLE);
        builder.append(",").append(COLUMN_DETAIL);
        builder.append(",").append(COLUMN_GENRE_ID);
        builder.append(",").append(COLUMN_OPEN_SINGLE_PAGE);
        builder.append(",").append(COLUMN_ORDER);
        builder.append(",").append(COLUMN_THUMBNAIL_URL);
        builder.append(",").append(COLUMN_AUTHOR);
        builder.append(",").append(COLUMN_SKU);
        builder.append(",").append(COLUMN_INDEX);
        builder.append(",").append(COLUMN_BINARY_URL);
        builder.append(",").append(COLUMN_TEMP_URL);
        builder.append(",").append(COLUMN_IS_SET_PURCHASED);
        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        // display_index orders both the default listing and the two group queries below.
        return COLUMN_INDEX;
    }

    @Override
    public ContentValues toContentValues(ComicItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, item.id);
        values.put(COLUMN_GROUP_ID, item.group_id);
        values.put(COLUMN_TITLE, item.title);
        values.put(COLUMN_DETAIL, item.detail);
        values.put(COLUMN_GENRE_ID, item.genre_id);
        // Written as 1 or 0. readEntity treats only 1 as true.
        values.put(COLUMN_OPEN_SINGLE_PAGE, item.openSinglePage? 1 : 0);
        values.put(COLUMN_ORDER, item.order);
        values.put(COLUMN_THUMBNAIL_URL, item.thumbnailUrl);
        values.put(COLUMN_AUTHOR, item.author);
        values.put(COLUMN_SKU, item.sku);
        values.put(COLUMN_INDEX, item.index);
        values.put(COLUMN_BINARY_URL, item.binary_url);
        values.put(COLUMN_TEMP_URL, item.temp_url);
        // isSetPurchased is put as a boolean, stored as 1 or 0, and read back with an equals-1
        // test.
        values.put(COLUMN_IS_SET_PURCHASED, item.isSetPurchased);
        return values;
    }

    @Override
    public ComicItem readEntity(Cursor cursor) {
        ComicItem item = new ComicItem();
        item.id = cursor.getInt(0);
        item.group_id = cursor.getInt(1);
        item.title = cursor.getString(2);
        item.detail = cursor.getString(3);
        item.genre_id = cursor.getInt(4);
        item.openSinglePage = (cursor.getInt(5) == 1);
        item.order = cursor.getInt(6);

        item.thumbnailUrl = cursor.getString(7);
        item.author = cursor.getString(8);
        item.sku = cursor.getString(9);
        item.index = cursor.getInt(10);
        // Every row read here is marked as not a set. ComicSetItemTable overrides this flag to
        // true after calling this method.
        item.isSet = false;
        item.binary_url = cursor.getString(11);
        item.temp_url = cursor.getString(12);
        item.isSetPurchased = (cursor.getInt(13) == 1);
        return item;
    }

    public ComicItem findById(SQLiteDatabase db, int id) {
        return findByIntKey(db, COLUMN_ID, id);
    }

    public List<ComicItem> findByGroupId(SQLiteDatabase db, int groupId) {
        // Returns the group's items in display_index order. If no row matches, the base query
        // returns no items.
        return query(db, COLUMN_GROUP_ID + "=?",
                new String[] { String.valueOf(groupId) }, getDefaultOrderBy());
    }

    public List<ComicItem> findExcludingGroupId(SQLiteDatabase db, int groupId) {
        // The not-equal test also skips rows whose group_id is NULL, because a comparison with
        // NULL is never true in SQL.
        return query(db, COLUMN_GROUP_ID + "<>?",
                new String[] { String.valueOf(groupId) }, getDefaultOrderBy());
    }

    public int updateItem(SQLiteDatabase db, ComicItem item) {
        // Rewrites every column of the row with id equal to item.id.
        return updateByIntKey(db, item, COLUMN_ID, item.id);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        sql.append(" (").append(COLUMN_ID).append(" INTEGER NOT NULL PRIMARY KEY");
        sql.append(", ").append(COLUMN_GROUP_ID).append(" INTEGER");
        sql.append(", ").append(COLUMN_TITLE).append(" TEXT NOT NULL");
        sql.append(", ").append(COLUMN_DETAIL).append(" TEXT");
        sql.append(", ").append(COLUMN_GENRE_ID).append(" INTEGER");
        // single_page_open, author, sku and display_index are NOT NULL along with id and title. An
        // item missing author or sku cannot be inserted.
        sql.append(", ").append(COLUMN_OPEN_SINGLE_PAGE).append(" INTEGER NOT NULL");
        sql.append(", ").append(COLUMN_ORDER).append(" INTEGER");

        sql.append(", ").append(COLUMN_THUMBNAIL_URL).append(" TEXT");
        sql.append(", ").append(COLUMN_AUTHOR).append(" TEXT NOT NULL");
        sql.append(", ").append(COLUMN_SKU).append(" TEXT NOT NULL");
        sql.append(", ").append(COLUMN_INDEX).append(" INTEGER NOT NULL");
        sql.append(", ").append(COLUMN_BINARY_URL).append(" TEXT");
        sql.append(", ").append(COLUMN_TEMP_URL).append(" TEXT");
        sql.append(", ").append(COLUMN_IS_SET_PURCHASED).append(" INTEGER");

        // The statement must end with this parenthesis. ComicSetItemTable removes the last ")" to
        // insert its extra column.
        sql.append(")");
        return sql.toString();
    }
}
