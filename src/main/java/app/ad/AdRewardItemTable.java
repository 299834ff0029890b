/*
 * Maps AdRewardItem objects to rows of the ad_reward_item SQLite table and back, with placement_id
 * as the lookup key. The overridden methods give the base DAO the table name, column list, default
 * order, row conversion and CREATE statement. The public helpers pass through to the base class's
 * string-key lookup, update and list calls. readEntity reads columns by position, so it assumes
 * the cursor's columns come in the order that getColumnList builds.
 */
package app.ad;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import app.ads.AdRewardItem;

import java.util.List;

public class AdRewardItemTable extends BaseDao<AdRewardItem> {

    public static final String TABLE_NAME = "ad_reward_item";

    public static final String COLUMN_PLACEMENT_ID = "placement_id";
    public static final String COLUMN_HAS_CACHED = "has_cached";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_PLACEMENT_ID);
        builder.append(",").append(COLUMN_HAS_CACHED);
        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        return COLUMN_PLACEMENT_ID;
    }

    @Override
    public ContentValues toContentValues(AdRewardItem entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLACEMENT_ID, entity.placementId);
        // ContentValues keeps the boolean, which SQLite stores as 1 or 0. readEntity maps exactly
        // 1 back to true.
        values.put(COLUMN_HAS_CACHED, entity.hasCached);
        return values;
    }

    @Override
    public AdRewardItem readEntity(Cursor cursor) {
        // The constructor arguments are placeholders. The next two lines overwrite both fields
        // from the cursor.
        AdRewardItem item = new AdRewardItem("1", false);
        item.placementId = cursor.getString(0);
        item.hasCached = (cursor.getInt(1) == 1);
        return item;
    }

    public int updateRecord(SQLiteDatabase db, AdRewardItem item) {
        // Updates every row whose placement_id equals the item's own placementId and returns the
        // base update's result.
        return updateByStringKey(db, item, COLUMN_PLACEMENT_ID, item.placementId);
    }

    public AdRewardItem findByPlacementId(SQLiteDatabase db, String id) {
        return findByStringKey(db, COLUMN_PLACEMENT_ID, id);
    }

    public List<AdRewardItem> findAll(SQLiteDatabase db) {
        return getAll(db);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        // No primary key or NOT NULL is declared. The schema therefore allows duplicate or null
        // placement ids, and an update by placement id touches every matching row.
        sql.append(" (").append(COLUMN_PLACEMENT_ID).append(" TEXT");
        sql.append(", ").append(COLUMN_HAS_CACHED).append(" INTEGER");
        sql.append(" )");
        return sql.toString();
    }
}
