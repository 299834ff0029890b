/*
 * Caches thumbnail bitmaps in the anim_thumbs table under a composite key of id and type. Bitmaps
 * are stored as PNG blobs via BitmapUtils and decoded when read. findThumbnail fetches only the
 * blob column for one id/type pair. updateThumbnail replaces the row matching both key parts.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.database2.BaseDao;
import app.image2.BitmapUtils;

import jp.co.sylalio.conanportal.android.app.model.AnimThumbData;

public class AnimThumbTable extends BaseDao<AnimThumbData> {

    public static final String TABLE_NAME = "anim_thumbs";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_THUMBNAIL = "thumbnail";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ID);
        builder.append(",").append(COLUMN_TYPE);
        builder.append(",").append(COLUMN_THUMBNAIL);
        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        // Sorts by type first, then id. For example, rows (id 2, type 0), (1, 1), (1, 0) come back
        // as (1, 0), (2, 0), (1, 1).
        return COLUMN_TYPE + "," + COLUMN_ID;
    }

    @Override
    protected ContentValues toContentValues(AnimThumbData entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, entity.id);
        values.put(COLUMN_TYPE, entity.type);
        values.put(COLUMN_THUMBNAIL, BitmapUtils.toPngBytes(entity.thumbnail));
        return values;
    }

    @Override
    protected AnimThumbData readEntity(Cursor cursor) {
        AnimThumbData item = new AnimThumbData();
        item.id = cursor.getInt(0);
        item.type = cursor.getInt(1);
        // Decodes the stored PNG bytes at position 2 back into a Bitmap.
        item.thumbnail = BitmapUtils.decodeBitmap(cursor.getBlob(2));
        return item;
    }

    public Bitmap findThumbnail(SQLiteDatabase db, int id, int type) {
        // Selects only the thumbnail column, and requires both id and type to match.
        byte[] blob = queryBlob(db, COLUMN_THUMBNAIL,
                COLUMN_ID + "=? AND " + COLUMN_TYPE + "=?",
                new String[] { String.valueOf(id), String.valueOf(type) });
        // Passes the selected blob to BitmapUtils.decodeBitmap and returns its result.
        return BitmapUtils.decodeBitmap(blob);
    }

    public int updateThumbnail(SQLiteDatabase db, AnimThumbData item) {
        // Matches on both key parts. Filtering by id alone would overwrite the thumbnails of every
        // type for that id.
        return updateWhere(db, item,
                COLUMN_ID + "=? AND " + COLUMN_TYPE + "=?",
                new String[] { String.valueOf(item.id), String.valueOf(item.type) });
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        sql.append(" (");
        sql.append(COLUMN_ID).append(" INTEGER NOT NULL");
        sql.append(", ").append(COLUMN_TYPE).append(" INTEGER NOT NULL");
        sql.append(", ").append(COLUMN_THUMBNAIL).append(" BLOB");
        // The composite primary key lets one id have one row per type, for example (7, 0) and (7,
        // 1).
        sql.append(", PRIMARY KEY(").append(COLUMN_ID).append(",").append(COLUMN_TYPE).append(")");
        sql.append(")");
        return sql.toString();
    }
}
