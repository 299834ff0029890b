/*
 * Stores StampItem records in stamp_item and offers lookups by id, by parent, and by scene for
 * non-privilege items, plus the list of registered ids. Rows are built and read through BaseDao's
 * helpers. buildValues turns the three boolean fields into 1 or 0, and readEntity turns any
 * non-zero value back into true. Lists come back sorted by id unless a query adds its own order
 * first.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.database2.BaseDao;
import jp.co.sylalio.conanportal.android.app.model.StampItem;

/**
 * StampItemデータベースのデータの操作を行うためのクラスです。
 */
public class StampItemTable extends BaseDao
{
    @Override
    public String getTableName()
    {
        return "stamp_item";
    }
    
    @Override
    protected String getColumnList()
    {
        return "id," +
                "parent_id," +
                "thumbnail_url," +
                "scene_id," +
                "registered_flag," +
                "registered_date," +
                "image_url," +
                "new_flag," +
                "genre_id," +
                "privilege_flag";
    }
    
    @Override
    protected StampItem readEntity(Cursor c)
    {
        StampItem item = new StampItem();
        // Cursor positions follow the order of getColumnList, so adding or moving a column means
        // changing both methods.
        item.id = c.getInt(0);
        item.parent_id = c.getInt(1);
        item.thumbnailUrl = c.getString(2);
        item.scene_id = c.getInt(3);
        // Any non-zero flag reads as true, while buildValues only ever writes 1 or 0.
        item.is_registered = (c.getInt(4) != 0);
        item.registered_date = c.getString(5);
        item.image_url = c.getString(6);
        item.is_new = (c.getInt(7) != 0);
        item.genre_id = c.getInt(8);
        item.is_privilege = (c.getInt(9) != 0);
        return item;
    }
    
    public StampItem findById(SQLiteDatabase db, int stampId)
    {
        return (StampItem)findByIntKey(db, "id", stampId);
    }
    
    @Override
    protected ContentValues toContentValues(Object item)
    {
        return buildValues((StampItem)item);
    }
    
    protected ContentValues buildValues(StampItem item)
    {
        ContentValues cv = new ContentValues();
        // Keys are column names, so the order here need not match getColumnList; genre_id and
        // privilege_flag are swapped with no effect.
        cv.put("id", item.id);
        cv.put("parent_id", item.parent_id);
        cv.put("thumbnail_url", item.thumbnailUrl);
        cv.put("scene_id", item.scene_id);
        cv.put("registered_flag", (item.is_registered ? 1 : 0));
        cv.put("registered_date", item.registered_date);
        cv.put("image_url", item.image_url);
        cv.put("new_flag", (item.is_new ? 1 : 0));
        cv.put("privilege_flag", (item.is_privilege ? 1 : 0));
        cv.put("genre_id", item.genre_id);
        return cv;
    }
    
    @Override
    public String getCreateTableSql()
    {
        return "CREATE TABLE " + getTableName() +
                " (id INTEGER NOT NULL PRIMARY KEY, " +
                       "parent_id INTEGER NOT NULL, " +
                       "thumbnail_url TEXT NOT NULL, " +
                       "scene_id INTEGER, " +
                       "registered_flag INTEGER, " +
                       "registered_date TEXT, " +
                       "image_url INTEGER, " +
                       "new_flag INTEGER, " +
                       "genre_id INTEGER, " +
                       "privilege_flag INTEGER)";
    }
    
    public int update(SQLiteDatabase db, StampItem item)
    {
        return updateByIntKey(db, item, "id", item.id);
    }
    
    /**
     * Returns every stamp whose parent_id equals parentId, ordered by id. The id is bound as a
     * string parameter and compared against the INTEGER column.
     */
    public List findByParentId(SQLiteDatabase db, int parentId)
    {
        return query(db, "parent_id=?", new String[] {String.valueOf(parentId)}, getDefaultOrderBy());
    }
    
    /**
     * 登録済みスタンプのアイテムIDの一覧を、登録日の新しい順に取得します。
     */
    public List findRegistered(SQLiteDatabase db)
    {
        // Rows that share a registered_date fall back to id order. Only the id column is fetched,
        // so the list holds ids rather than StampItem objects.
        return queryIntColumn(db, new String[] {"id"}, "registered_flag=?", new String[] {"1"},
                "registered_date desc," + getDefaultOrderBy());
    }
    
    public List findPublicByScene(SQLiteDatabase db, int sceneId)
    {
        // The "0" argument matches privilege_flag 0 because SQLite applies the column's INTEGER
        // affinity to the bound text. Rows with a NULL flag are not returned.
        return query(db, "scene_id=? AND privilege_flag=?",
                new String[] {String.valueOf(sceneId), "0"}, getDefaultOrderBy());
    }
    
    /**
     * Writes only the registration columns of the row with the given id and leaves the rest of the
     * stamp untouched.
     */
    public int updateRegistration(SQLiteDatabase db, int id, boolean isRegistered, String regDate)
    {
        ContentValues values = new ContentValues();
        values.put("registered_flag", (isRegistered ? 1 : 0));
        // When regDate is null, registered_date is left out of the values rather than set to null,
        // so that column is not written.
        if (regDate != null)
        {
            values.put("registered_date", regDate);
        }

        return updateValues(db, values, "id", String.valueOf(id));
    }
    
    @Override
    protected String getDefaultOrderBy()
    {
        return "id";
    }
}
