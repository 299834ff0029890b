/*
 * Keeps StampSetItem records in stamp_set_item, maps their flags to INTEGER columns and sorts
 * every list by display_order. Callers can fetch one set by id, list sets that are not privilege
 * sets, or narrow that list to free ones. They can also flip the purchased flag or rewrite a whole
 * row keyed by id.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.database2.BaseDao;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

public class StampSetItemTable extends BaseDao
{
    @Override
    public String getTableName()
    {
        return "stamp_set_item";
    }
    
    @Override
    protected String getColumnList()
    {
        return "id," +
                "title," +
                "detail," +
                "sku," +
                "thumbnail_url," +
                "purchased," +
                "free_flag," +
                "privilege_flag," +
                "new_flag," +
                "display_order";
    }
    
    @Override
    protected StampSetItem readEntity(Cursor c)
    {
        StampSetItem item = new StampSetItem();
        // Columns are read by position in getColumnList order, so display_order at index 9 fills
        // item.order.
        item.id = c.getInt(0);
        item.title_name = c.getString(1);
        item.detail = c.getString(2);
        item.sku = c.getString(3);
        item.thumbnailUrl = c.getString(4);
        // Each flag is true for any non-zero stored value.
        item.isPurchased = c.getInt(5) != 0;
        item.isFree = c.getInt(6) != 0;
        item.isPrivilege = c.getInt(7) != 0;
        item.isNew = c.getInt(8) != 0;
        item.order = c.getInt(9);
        return item;
    }
    
    @Override
    protected ContentValues toContentValues(Object item)
    {
        return buildValues((StampSetItem)item);
    }
    
    protected ContentValues buildValues(StampSetItem item)
    {
        ContentValues cv = new ContentValues();
        cv.put("id", item.id);
        cv.put("title", item.title_name);
        cv.put("detail", item.detail);
        cv.put("sku", item.sku);
        cv.put("thumbnail_url", item.thumbnailUrl);
        // Booleans go in as Boolean values, which Android's SQLite layer stores as 1 or 0;
        // readEntity reads them with != 0, and the queries match "0" or "1".
        cv.put("purchased", item.isPurchased);
        cv.put("free_flag", item.isFree);
        cv.put("privilege_flag", item.isPrivilege);
        cv.put("new_flag", item.isNew);
        cv.put("display_order", item.order);
        return cv;
    }
    
    @Override
    public String getCreateTableSql()
    {
        return "CREATE TABLE " + getTableName() +
                " (id INTEGER NOT NULL PRIMARY KEY, " +
                       "title TEXT NOT NULL, " +
                       "detail TEXT, " +
                       "sku TEXT, " +
                       "thumbnail_url TEXT NOT NULL, " +
                       "purchased INTEGER, " +
                       "free_flag INTEGER, " +
                       "privilege_flag INTEGER, " +
                       "new_flag INTEGER, " +
                       "display_order INTEGER)";
    }
    
    public StampSetItem findById(SQLiteDatabase db, int id)
    {
        return (StampSetItem)findByIntKey(db, "id", id);
    }
    
    /**
     * Matches privilege_flag 0 only. A NULL flag does not equal 0 in SQL, so such rows are
     * skipped.
     */
    public List findNonPrivilege(SQLiteDatabase db)
    {
        return query(db, "privilege_flag=?", new String[] {"0"}, getDefaultOrderBy());
    }
    
    public List findFreeNonPrivilege(SQLiteDatabase db)
    {
        // Selects rows where free_flag is 1 and privilege_flag is 0.
        return query(db, "free_flag=? AND privilege_flag=?", new String[] {"1", "0"}, getDefaultOrderBy());
    }
    
    /**
     * Writes only the purchased column of the row with this id and passes on updateBoolean's
     * result.
     */
    public int updatePurchased(SQLiteDatabase db, int id, boolean purchased)
    {
        return updateBoolean(db, "purchased", purchased, "id", String.valueOf(id));
    }
    
    public int update(SQLiteDatabase db, StampSetItem item)
    {
        // Updates the row whose id equals item.id. buildValues includes id, so the key is written
        // back with the same value.
        return updateByIntKey(db, item, "id", item.id);
    }
    
    @Override
    protected String getDefaultOrderBy()
    {
        // Lists from findNonPrivilege and findFreeNonPrivilege come back in display_order, and
        // rows with equal values get no further ordering.
        return "display_order";
    }
}
