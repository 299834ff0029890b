/*
 * Stores AnimSeasonItem records in the anim_season_item table keyed by integer id, including a
 * title image kept as a PNG blob. BitmapUtils encodes the Bitmap to bytes on every write and
 * decodes it back on every read. Full-row updates go through updateItem. updateTitleImage rewrites
 * only the image column for one season id, which avoids touching the other fields.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import app.database2.BaseDao;
import app.image2.BitmapUtils;

import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;

public class AnimSeasonItemTable extends BaseDao<AnimSeasonItem> {
    public static final String TABLE_NAME = "anim_season_item";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TITLE_SEASON_IMG = "title_season_img_url";
    public static final String COLUMN_TITLE_IMAGE = "title_image";
    public static final String COLUMN_TERM = "term";
    public static final String COLUMN_SKU = "product_id";
    public static final String COLUMN_CONTENT_GENRE_ID = "content_genre_id";
    public static final String COLUMN_VOLUME_RANGE = "volume_range";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ID);
        builder.append(",").append(COLUMN_THUMBNAIL_URL);
        builder.append(",").append(COLUMN_TITLE);
        builder.append(",").append(COLUMN_TITLE_SEASON_IMG);
        builder.append(",").append(COLUMN_TITLE_IMAGE);
        builder.append(",").append(COLUMN_TERM);
        builder.append(",").append(COLUMN_SKU);
        builder.append(",").append(COLUMN_CONTENT_GENRE_ID);
        // The order here fixes readEntity's positions. The image blob sits at index 4.
        builder.append(",").append(COLUMN_VOLUME_RANGE);

        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        return COLUMN_ID;
    }

    @Override
    protected ContentValues toContentValues(AnimSeasonItem entity) {
        ContentValues values = new ContentValues();
        values.put(AnimSeasonItemTable.COLUMN_ID, entity.id);
        values.put(AnimSeasonItemTable.COLUMN_THUMBNAIL_URL, entity.thumbnailUrl);
        values.put(AnimSeasonItemTable.COLUMN_TITLE, entity.title);
        values.put(AnimSeasonItemTable.COLUMN_TITLE_SEASON_IMG, entity.title_season_img_url);
        // Re-encodes the title image to PNG bytes on every insert or full update, even when only a
        // text field changed.
        values.put(AnimSeasonItemTable.COLUMN_TITLE_IMAGE, BitmapUtils.toPngBytes(entity.title_image));
        values.put(AnimSeasonItemTable.COLUMN_TERM, entity.term);
        values.put(AnimSeasonItemTable.COLUMN_SKU, entity.sku);
        values.put(AnimSeasonItemTable.COLUMN_CONTENT_GENRE_ID, entity.content_genre_id);
        values.put(AnimSeasonItemTable.COLUMN_VOLUME_RANGE, entity.volume_range);
        return values;
    }

    @Override
    protected AnimSeasonItem readEntity(Cursor cursor) {
        AnimSeasonItem item = new AnimSeasonItem();
        item.id = cursor.getInt(0);
        item.thumbnailUrl = cursor.getString(1);
        item.title = cursor.getString(2);
        item.title_season_img_url = cursor.getString(3);
        // Each row read decodes its blob into a Bitmap, so listing many seasons decodes every
        // stored image.
        item.title_image = BitmapUtils.decodeBitmap(cursor.getBlob(4));
        item.term = cursor.getString(5);
        item.sku = cursor.getString(6);
        item.content_genre_id = cursor.getInt(7);
        item.volume_range = cursor.getString(8);
        return item;
    }

    /**
     * Encodes the new bitmap to PNG bytes before the write, the same way toContentValues does.
     * Rows written by either path decode the same way in readEntity.
     */
    public int updateTitleImage(SQLiteDatabase db, int seasonId, Bitmap bitmap) {
        byte[] imageBytes = BitmapUtils.toPngBytes(bitmap);
        // The id is passed as text because bind arguments are strings. The INTEGER affinity of the
        // id column lets "5" match the stored 5. Only the title_image column changes.
        return updateBlob(db, COLUMN_TITLE_IMAGE, imageBytes,
                COLUMN_ID, String.valueOf(seasonId));
    }

    public int updateItem(SQLiteDatabase db, AnimSeasonItem item) {
        // Replaces every column of the row with id equal to item.id, including a freshly encoded
        // image.
        return updateByIntKey(db, item, COLUMN_ID, item.id);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        sql.append(" (");
        // Only id is constrained. Every other column, including the BLOB, may be null.
        sql.append(COLUMN_ID).append(" INTEGER NOT NULL PRIMARY KEY");
        sql.append(", ").append(COLUMN_THUMBNAIL_URL).append(" TEXT");
        sql.append(", ").append(COLUMN_TITLE).append(" TEXT");
        sql.append(", ").append(COLUMN_TITLE_SEASON_IMG).append(" TEXT");
        sql.append(", ").append(COLUMN_TITLE_IMAGE).append(" BLOB");
        sql.append(", ").append(COLUMN_TERM).append(" TEXT");
        sql.append(", ").append(COLUMN_SKU).append(" TEXT");
        sql.append(", ").append(COLUMN_CONTENT_GENRE_ID).append(" INTEGER");
        sql.append(", ").append(COLUMN_VOLUME_RANGE).append(" TEXT");
        sql.append(")");
        return sql.toString();
    }
}
