/*
 * Caches thumbnail bitmaps in stamp_thumbs, where a row is identified by the pair of id and type
 * rather than by id alone. Bitmaps become PNG bytes via BitmapUtils on write and are decoded on
 * read. findThumbnail fetches just the BLOB for one pair, and update targets the row that matches
 * both parts of the key.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.database2.BaseDao;
import app.image2.BitmapUtils;
import jp.co.sylalio.conanportal.android.app.model.StampThumbData;

public class StampThumbsTable extends BaseDao
{
    @Override
    public String getTableName()
    {
        return "stamp_thumbs";
    }
    
    @Override
    public String getCreateTableSql()
    {
        return "CREATE TABLE " + getTableName() +
                " (id INTEGER NOT NULL, " +
                    "type INTEGER NOT NULL, " +
                    "thumbnail BLOB, " +
                    "PRIMARY KEY(id,type))";
    }
    
    @Override
    protected String getColumnList()
    {
        return "id" + "," + "type" + "," + "thumbnail";
    }
    
    @Override
    protected String getDefaultOrderBy()
    {
        // Sorts by type first, so all thumbnails of one type come together, and each group is in
        // id order.
        return "type,id";
    }
    
    @Override
    protected StampThumbData readEntity(Cursor c)
    {
        StampThumbData entity = new StampThumbData();
        entity.id = c.getInt(0);
        entity.type = c.getInt(1);
        entity.thumbnail = BitmapUtils.decodeBitmap(c.getBlob(2));
        
        return entity;
    }
    
    @Override
    protected ContentValues toContentValues(Object item)
    {
        return buildValues((StampThumbData)item);
    }
    
    protected ContentValues buildValues(StampThumbData data)
    {
        ContentValues cv = new ContentValues();
        cv.put("id", data.id);
        cv.put("type", data.type);
        cv.put("thumbnail", BitmapUtils.toPngBytes(data.thumbnail));
        return cv;
    }
    
    public Bitmap findThumbnail(SQLiteDatabase db, int id, int type)
    {
        // Both key parts are bound as strings in the same order as the placeholders: id first,
        // then type.
        byte[] bytes = queryBlob(db, "thumbnail", "id=? AND type=?",
                new String[] {String.valueOf(id), String.valueOf(type)});
        return BitmapUtils.decodeBitmap(bytes);
    }
    
    public int update(SQLiteDatabase db, StampThumbData data)
    {
        // Both id and type must match, since id alone can name several rows.
        return updateWhere(db, data, "id=? AND type=?",
                new String[] {String.valueOf(data.id), String.valueOf(data.type)});
    }
}
