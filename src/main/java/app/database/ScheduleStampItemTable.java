/*
 * Maps a single-row schedulestamp_item table to ScheduleStampItem objects through BaseDao's
 * helpers. Writes always use id 1, and update always targets id 1, so the table keeps one
 * product_id at a time. Reads fill only productId, taking it from the second listed column.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;
import jp.co.sylalio.conanportal.android.app.model.ScheduleStampItem;

public class ScheduleStampItemTable extends BaseDao
{
    @Override
    public String getTableName()
    {
        return "schedulestamp_item";
    }
    
    @Override
    protected String getColumnList()
    {
        return "id" + "," + "product_id";
    }
    
    @Override
    protected ScheduleStampItem readEntity(Cursor c)
    {
        ScheduleStampItem item = new ScheduleStampItem();
        // Index 1 is product_id in getColumnList. The id column is fetched but not copied, since
        // it is always 1.
        item.productId = c.getString(1);
        return item;
    }
    
    @Override
    protected ContentValues toContentValues(Object item)
    {
        return buildValues((ScheduleStampItem)item);
    }
    
    protected ContentValues buildValues(ScheduleStampItem item)
    {
        ContentValues cv = new ContentValues();
        
        // 常にID=1
        cv.put("id", 1);
        cv.put("product_id", item.productId);
        return cv;
    }
    
    @Override
    public String getCreateTableSql()
    {
        return "CREATE TABLE " + getTableName() +
                " (id INTEGER NOT NULL PRIMARY KEY, " +
                       "product_id TEXT NOT NULL)";
    }
    
    /**
     * Updates the row with id 1, which is the fixed id buildValues writes, so the item carries no
     * id of its own.
     */
    public int update(SQLiteDatabase db, ScheduleStampItem item)
    {
        return updateByIntKey(db, item, "id", 1);
    }

    @Override
    protected String getDefaultOrderBy()
    {
        return "id";
    }
}
