/*
 * Persists StampSceneItem rows in stamp_scene, including a header bitmap kept as a BLOB. On the
 * way in, BitmapUtils.toPngBytes turns the bitmap into PNG bytes, and on the way out
 * BitmapUtils.decodeBitmap turns it back into a Bitmap. This holds both for whole rows and for
 * updateHeaderImage, which rewrites only that column.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.database2.BaseDao;
import app.image2.BitmapUtils;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;

public class StampSceneTable extends BaseDao
{
    @Override
    public String getTableName()
    {
        return "stamp_scene";
    }
    
    @Override
    protected String getColumnList()
    {
        return "id," +
                "title," +
                "thumbnail_url," +
                "header_url," +
                "header_image";
    }
    
    @Override
    protected StampSceneItem readEntity(Cursor c)
    {
        StampSceneItem item = new StampSceneItem();
        item.id = c.getInt(0);
        item.title_name = c.getString(1);
        item.thumbnailUrl = c.getString(2);
        item.header_url = c.getString(3);
        // Column 4 is the nullable header_image BLOB. The decoded bitmap goes straight onto the
        // item, so every read of a scene decodes its image.
        item.header_image = BitmapUtils.decodeBitmap(c.getBlob(4));
        return item;
    }
    
    @Override
    protected ContentValues toContentValues(Object item)
    {
        return buildValues((StampSceneItem)item);
    }
    
    protected ContentValues buildValues(StampSceneItem item)
    {
        ContentValues cv = new ContentValues();
        cv.put("id", item.id);
        cv.put("title", item.title_name);
        cv.put("thumbnail_url", item.thumbnailUrl);
        cv.put("header_url", item.header_url);
        // header_image is the only nullable column in this table. The other text columns are NOT
        // NULL, so title_name, thumbnailUrl and header_url must be set before insert.
        cv.put("header_image", BitmapUtils.toPngBytes(item.header_image));
        return cv;
    }
    
    @Override
    public String getCreateTableSql()
    {
        return "CREATE TABLE " + getTableName() +
                " (id INTEGER NOT NULL PRIMARY KEY, " +
                       "title TEXT NOT NULL, " +
                       "thumbnail_url TEXT NOT NULL, " +
                       "header_url TEXT NOT NULL, " +
                       "header_image BLOB)";
    }
    
    /**
     * Lets the header image be stored after the scene row exists, matching the row by its id.
     */
    public int updateHeaderImage(SQLiteDatabase db, int sceneId, Bitmap image)
    {
        return updateBlob(db, "header_image", BitmapUtils.toPngBytes(image), "id", String.valueOf(sceneId));
    }
    
    @Override
    protected String getDefaultOrderBy()
    {
        return "id";
    }
}
