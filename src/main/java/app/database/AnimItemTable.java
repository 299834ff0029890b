/*
 * Persists AnimItem records, one row per item keyed by integer id, in the anim_item table.
 * toContentValues flattens the item into twenty columns. Booleans become 0 or 1, and the
 * recommendation lists become JSON text. readEntity reverses this by cursor position and re-parses
 * the JSON. The four column-related methods must agree on the same twenty columns in the same
 * order. Adding a field means appending it to getColumnList, toContentValues, readEntity and
 * getCreateTableSql together.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;

import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimItemTable extends BaseDao<AnimItem> {

    public static final String TABLE_NAME = "anim_item";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SEASON_ID = "season_id";
    public static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
    public static final String COLUMN_TITLE = "title";
    /**
     * The constant's value is "sub_title", and it holds the item's sub_title field.
     */
    public static final String COLUMN_ANIM_NUM = "sub_title";
    public static final String COLUMN_PLAY_TIME = "play_time";
    public static final String COLUMN_BINARY_URL = "binary_url";
    public static final String COLUMN_DETAIL = "detail";
    public static final String COLUMN_IS_FREE = "is_free";
    public static final String COLUMN_IS_PURCHASE = "is_purchase";
    /**
     * Stored under the column name "product_id" and filled from entity.product_id.
     */
    public static final String COLUMN_SKU = "product_id";
    public static final String COLUMN_TERM = "term";
    public static final String COLUMN_EXPIRED = "expired";
    public static final String COLUMN_IS_VIEWING = "is_viewing";
    public static final String COLUMN_CONTENT_GENRE_ID = "content_genre_id";
    public static final String COLUMN_RECOMMEND_ANIM_IDS = "recommend_anim_ids";
    public static final String COLUMN_RECOMMEND_COMIC = "recommend_comic";
    public static final String COLUMN_NEXT_ANIM_ID = "next_anim_id";
    public static final String COLUMN_NEXT_ANIM_SEASON_ID = "next_anim_season_id";
    public static final String COLUMN_NEXT_ANIM_THUMBNAIL_URL = "next_anim_thumbnail_url";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        // The order here fixes readEntity's positions, from 0 for id through 19 for
        // next_anim_thumbnail_url.
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ID);
        builder.append(",").append(COLUMN_SEASON_ID);
        builder.append(",").append(COLUMN_THUMBNAIL_URL);
        builder.append(",").append(COLUMN_TITLE);
        builder.append(",").append(COLUMN_ANIM_NUM);
        builder.append(",").append(COLUMN_PLAY_TIME);
        builder.append(",").append(COLUMN_BINARY_URL);
        builder.append(",").append(COLUMN_DETAIL);
        builder.append(",").append(COLUMN_IS_FREE);
        builder.append(",").append(COLUMN_IS_PURCHASE);
        builder.append(",").append(COLUMN_SKU);
        builder.append(",").append(COLUMN_TERM);
        builder.append(",").append(COLUMN_EXPIRED);
        builder.append(",").append(COLUMN_IS_VIEWING);
        builder.append(",").append(COLUMN_CONTENT_GENRE_ID);
        builder.append(",").append(COLUMN_RECOMMEND_ANIM_IDS);
        builder.append(",").append(COLUMN_RECOMMEND_COMIC);
        builder.append(",").append(COLUMN_NEXT_ANIM_ID);
        builder.append(",").append(COLUMN_NEXT_ANIM_SEASON_ID);
        builder.append(",").append(COLUMN_NEXT_ANIM_THUMBNAIL_URL);
        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        return COLUMN_ID;
    }

    @Override
    protected ContentValues toContentValues(AnimItem entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, entity.id);
        values.put(COLUMN_SEASON_ID, entity.season_id);
        values.put(COLUMN_THUMBNAIL_URL, entity.thumbnailUrl);
        values.put(COLUMN_TITLE, entity.title);
        values.put(COLUMN_ANIM_NUM, entity.sub_title);
        values.put(COLUMN_PLAY_TIME, entity.play_time);
        values.put(COLUMN_BINARY_URL, entity.binary_url);
        values.put(COLUMN_DETAIL, entity.detail);
        // Written as 1 or 0. readEntity treats any non-zero value as true.
        values.put(COLUMN_IS_FREE, entity.is_free ? 1 : 0);
        values.put(COLUMN_IS_PURCHASE, entity.is_purchase ? 1 : 0);
        values.put(COLUMN_SKU, entity.product_id);
        values.put(COLUMN_TERM, entity.term);
        // expired is written and read as a long, via getLong, so values beyond int range survive
        // the round trip.
        values.put(COLUMN_EXPIRED, entity.expired);
        // is_viewing is put as a boolean, which SQLite stores as 1 or 0, and is read back with a
        // non-zero test.
        values.put(COLUMN_IS_VIEWING, entity.is_viewing);
        values.put(COLUMN_CONTENT_GENRE_ID, entity.content_genre_id);
        // The recommended ids are stored as text. readEntity parses this column with new
        // JSONArray, so getStringRecommendAnimIds must produce JSON array text for the value to
        // load again.
        values.put(COLUMN_RECOMMEND_ANIM_IDS, entity.getStringRecommendAnimIds());
        // Stored as text and parsed back with new JSONObject in readEntity. A non-object string
        // would fail that parse.
        values.put(COLUMN_RECOMMEND_COMIC, entity.getStringRecommendComic());
        values.put(COLUMN_NEXT_ANIM_ID, entity.next_anim_id);
        values.put(COLUMN_NEXT_ANIM_SEASON_ID, entity.next_anim_season_id);
        values.put(COLUMN_NEXT_ANIM_THUMBNAIL_URL, entity.next_thumbnail_url);
        return values;
    }

    @Override
    protected AnimItem readEntity(Cursor cursor) {
        // Columns are read by index, matching the getColumnList order.
        AnimItem item = new AnimItem();
        item.id = cursor.getInt(0);
        item.season_id = cursor.getInt(1);
        item.thumbnailUrl = cursor.getString(2);
        item.title = cursor.getString(3);
        item.sub_title = cursor.getString(4);
        item.play_time = cursor.getString(5);
        item.binary_url = cursor.getString(6);
        item.detail = cursor.getString(7);
        item.is_free = cursor.getInt(8) != 0;
        item.is_purchase = cursor.getInt(9) != 0;
        item.product_id = cursor.getString(10);
        item.term = cursor.getString(11);
        item.expired = cursor.getLong(12);
        item.is_viewing = cursor.getInt(13) != 0;
        item.content_genre_id = cursor.getInt(14);

        // A NULL column leaves the recommendation fields as the new AnimItem set them. Malformed
        // JSON is printed and skipped, so the rest of the row still loads.
        String stringRecommendAnim = cursor.getString(15);
        if (stringRecommendAnim != null) {
            try {
                item.json_recommend_anim_id_array = new JSONArray(stringRecommendAnim);
                // Runs only after the array parsed successfully. On JSONException this call is
                // skipped.
                item.recommendAnimIdsToList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String stringRecommendComic = cursor.getString(16);
        if (stringRecommendComic != null) {
            try {
                item.json_recommend_comic_object = new JSONObject(stringRecommendComic);
                // The ComicItem is built from the parsed object together with this item's id. If
                // parsing fails, recommend_comic keeps its default.
                item.recommend_comic = new ComicItem(item.json_recommend_comic_object, item.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The three next-item columns are read last, at positions 17 to 19.
        item.next_anim_id = cursor.getInt(17);
        item.next_anim_season_id = cursor.getInt(18);
        item.next_thumbnail_url = cursor.getString(19);
        return item;
    }

    public AnimItem findById(SQLiteDatabase db, int id) {
        return findByIntKey(db, COLUMN_ID, id);
    }

    public int updateItem(SQLiteDatabase db, AnimItem item) {
        // Updates the row whose id equals item.id with every column from toContentValues.
        return updateByIntKey(db, item, COLUMN_ID, item.id);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        sql.append(" (");
        // id, season_id and thumbnail_url are NOT NULL. Inserting an item whose thumbnailUrl is
        // null fails at the database.
        sql.append(COLUMN_ID).append(" INTEGER NOT NULL PRIMARY KEY");
        sql.append(", ").append(COLUMN_SEASON_ID).append(" INTEGER NOT NULL");
        sql.append(", ").append(COLUMN_THUMBNAIL_URL).append(" TEXT NOT NULL");
        sql.append(", ").append(COLUMN_TITLE).append(" TEXT");
        sql.append(", ").append(COLUMN_ANIM_NUM).append(" TEXT");
        sql.append(", ").append(COLUMN_PLAY_TIME).append(" TEXT");
        sql.append(", ").append(COLUMN_BINARY_URL).append(" TEXT");
        sql.append(", ").append(COLUMN_DETAIL).append(" TEXT");
        sql.append(", ").append(COLUMN_IS_FREE).append(" INTEGER");
        sql.append(", ").append(COLUMN_IS_PURCHASE).append(" INTEGER");
        sql.append(", ").append(COLUMN_SKU).append(" TEXT");
        sql.append(", ").append(COLUMN_TERM).append(" TEXT");
        sql.append(", ").append(COLUMN_EXPIRED).append(" INTEGER");
        sql.append(", ").append(COLUMN_IS_VIEWING).append(" INTEGER");
        sql.append(", ").append(COLUMN_CONTENT_GENRE_ID).append(" INTEGER");
        sql.append(", ").append(COLUMN_RECOMMEND_ANIM_IDS).append(" TEXT");
        sql.append(", ").append(COLUMN_RECOMMEND_COMIC).append(" TEXT");
        sql.append(", ").append(COLUMN_NEXT_ANIM_ID).append(" INTEGER");
        sql.append(", ").append(COLUMN_NEXT_ANIM_SEASON_ID).append(" INTEGER");
        sql.append(", ").append(COLUMN_NEXT_ANIM_THUMBNAIL_URL).append(" TEXT");
        // The closing parenthesis ends the column list. No table-level constraints follow.
        sql.append(")");
        return sql.toString();
    }
}
