/*
 * Stores ExpireItem records in the expire_item table as an integer id primary key and an expire
 * date string. The id-based find, update and delete helpers delegate to the base DAO. Only id and
 * expireDate are written or read here, so other fields on the item are not persisted by this
 * table.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;

import jp.co.sylalio.conanportal.android.app.model.ExpireItem;

public class ExpireItemTable extends BaseDao<ExpireItem> {

    public static final String TABLE_NAME = "expire_item";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_EXPIRE_DATE = "expire_date";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ID);
        // readEntity relies on this order: position 0 is id, 1 is expire_date.
        builder.append(",").append(COLUMN_EXPIRE_DATE);
        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        return COLUMN_ID;
    }

    @Override
    public ContentValues toContentValues(ExpireItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, item.id);
        values.put(COLUMN_EXPIRE_DATE, item.expireDate);
        return values;
    }

    @Override
    public ExpireItem readEntity(Cursor cursor) {
        ExpireItem item = new ExpireItem();
        item.id = cursor.getInt(0);
        // The date comes back as the same string that was stored. No parsing happens here.
        item.expireDate = cursor.getString(1);
        return item;
    }

    public ExpireItem findById(SQLiteDatabase db, int id) {
        return findByIntKey(db, COLUMN_ID, id);
    }

    public int updateItem(SQLiteDatabase db, ExpireItem item) {
        return updateByIntKey(db, item, COLUMN_ID, item.id);
    }

    public int deleteItem(SQLiteDatabase db, ExpireItem item) {
        // Deletes by id only. The item's date does not affect which row is removed.
        return deleteByIntValue(db, COLUMN_ID, item.id);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        sql.append(" (");
        // id is the primary key, so each id has at most one expiry row.
        sql.append(COLUMN_ID).append(" INTEGER NOT NULL PRIMARY KEY");
        sql.append(", ").append(COLUMN_EXPIRE_DATE).append(" TEXT");
        sql.append(" )");
        return sql.toString();
    }
}
