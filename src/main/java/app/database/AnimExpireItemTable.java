/*
 * Stores ExpireItem records in the anim_expire_item table. Each row holds an integer id primary
 * key, an expire date string and a download path. The id-based find, update and delete helpers
 * delegate to the base DAO. ExpireItemTable uses the same model with only id and expire date, so a
 * dlPath set on an item is kept only when it goes through this table.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;

import jp.co.sylalio.conanportal.android.app.model.ExpireItem;

public class AnimExpireItemTable extends BaseDao<ExpireItem> {

    public static final String TABLE_NAME = "anim_expire_item";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_EXPIRE_DATE = "expire_date";
    public static final String COLUMN_DL_PATH = "dl_path";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ID);
        builder.append(",").append(COLUMN_EXPIRE_DATE);
        builder.append(",").append(COLUMN_DL_PATH);
        // This order fixes the cursor positions that readEntity reads: 0 is id, 1 is expire_date,
        // 2 is dl_path.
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
        values.put(COLUMN_DL_PATH, item.dlPath);
        return values;
    }

    @Override
    public ExpireItem readEntity(Cursor cursor) {
        ExpireItem item = new ExpireItem();
        item.id = cursor.getInt(0);
        item.expireDate = cursor.getString(1);
        item.dlPath = cursor.getString(2);
        return item;
    }

    public ExpireItem findById(SQLiteDatabase db, int id) {
        return findByIntKey(db, COLUMN_ID, id);
    }

    public int updateItem(SQLiteDatabase db, ExpireItem item) {
        return updateByIntKey(db, item, COLUMN_ID, item.id);
    }

    public int deleteItem(SQLiteDatabase db, ExpireItem item) {
        // Deletes by id alone. The item's date and path play no part in choosing the row.
        return deleteByIntValue(db, COLUMN_ID, item.id);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        sql.append(" (");
        // id is the primary key, so the table holds at most one row per id.
        sql.append(COLUMN_ID).append(" INTEGER NOT NULL PRIMARY KEY");
        sql.append(", ").append(COLUMN_EXPIRE_DATE).append(" TEXT");
        sql.append(", ").append(COLUMN_DL_PATH).append(" TEXT");
        sql.append(" )");
        return sql.toString();
    }
}
