/*
 * Stores ChallengeItem records in the challenge_item table keyed by integer id. The overridden
 * methods convert each item to four columns and back. readEntity reads the columns by their
 * getColumnList positions. updateItem replaces the whole row that matches the item's id.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;

import jp.co.sylalio.conanportal.android.app.model.ChallengeItem;

public class ChallengeItemTable extends BaseDao<ChallengeItem> {

    public static final String TABLE_NAME = "challenge_item";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DETAIL = "detail";
    public static final String COLUMN_SKU = "sku";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        // This order fixes readEntity's positions: id 0, title 1, detail 2, sku 3.
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ID);
        builder.append(",").append(COLUMN_TITLE);
        builder.append(",").append(COLUMN_DETAIL);
        builder.append(",").append(COLUMN_SKU);
        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        return COLUMN_ID;
    }

    @Override
    protected ContentValues toContentValues(ChallengeItem entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, entity.id);
        // The title column is filled from the item's title_name field, and readEntity reads it
        // back into the same field.
        values.put(COLUMN_TITLE, entity.title_name);
        values.put(COLUMN_DETAIL, entity.detail);
        values.put(COLUMN_SKU, entity.sku);
        return values;
    }

    @Override
    protected ChallengeItem readEntity(Cursor cursor) {
        ChallengeItem item = new ChallengeItem();
        // Reads by position, matching the getColumnList order.
        item.id = cursor.getInt(0);
        item.title_name = cursor.getString(1);
        item.detail = cursor.getString(2);
        item.sku = cursor.getString(3);
        return item;
    }

    public int updateItem(SQLiteDatabase db, ChallengeItem item) {
        // Rewrites all four columns of the row with id equal to item.id.
        return updateByIntKey(db, item, COLUMN_ID, item.id);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        sql.append(" (").append(COLUMN_ID).append(" INTEGER NOT NULL PRIMARY KEY");
        // title and sku are NOT NULL, so inserting an item with a null title_name or sku fails.
        // Only detail may be null.
        sql.append(", ").append(COLUMN_TITLE).append(" TEXT NOT NULL");
        sql.append(", ").append(COLUMN_DETAIL).append(" TEXT");
        sql.append(", ").append(COLUMN_SKU).append(" TEXT NOT NULL");
        sql.append(")");
        return sql.toString();
    }
}
