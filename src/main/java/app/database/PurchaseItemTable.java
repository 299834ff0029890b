/*
 * Stores PurchaseItem records in the purchase_item table keyed by product id text. Each row holds
 * a price string, the purchase JSON text, a purchased flag stored as 0 or 1, and an integer
 * content id. Lookups and updates go through the base DAO's string-key helpers with product_id as
 * the key.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.BaseDao;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

public class PurchaseItemTable extends BaseDao<PurchaseItem> {

    public static final String TABLE_NAME = "purchase_item";

    public static final String COLUMN_SKU = "product_id";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_PURCHASE = "json_purchase";
    public static final String COLUMN_IS_PURCHASED = "purchased";
    /**
     * The constant's value is "content_id", and it holds the item's contentId.
     */
    public static final String COLUMN_CATEGORY = "content_id";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_SKU);
        builder.append(",").append(COLUMN_PRICE);
        builder.append(",").append(COLUMN_PURCHASE);
        builder.append(",").append(COLUMN_IS_PURCHASED);
        builder.append(",").append(COLUMN_CATEGORY);
        return builder.toString();
    }

    @Override
    protected String getDefaultOrderBy() {
        return COLUMN_SKU;
    }

    @Override
    public ContentValues toContentValues(PurchaseItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SKU, item.productId);
        values.put(COLUMN_PRICE, item.price);
        values.put(COLUMN_PURCHASE, item.jsonPurchase);
        // Written as 1 or 0. readEntity treats only 1 as purchased.
        values.put(COLUMN_IS_PURCHASED, item.isPurchased ? 1 : 0);
        values.put(COLUMN_CATEGORY, item.contentId);
        return values;
    }

    @Override
    public PurchaseItem readEntity(Cursor cursor) {
        PurchaseItem item = new PurchaseItem();
        item.productId = cursor.getString(0);
        item.price = cursor.getString(1);
        item.jsonPurchase = cursor.getString(2);
        // Any value other than 1, including 0, reads as not purchased.
        item.isPurchased = (cursor.getInt(3) == 1);
        item.contentId = cursor.getInt(4);
        return item;
    }

    public PurchaseItem findByProductId(SQLiteDatabase db, String prod) {
        // Returns whatever the base string-key lookup yields for this product id.
        return findByStringKey(db, COLUMN_SKU, prod);
    }

    public int updateItem(SQLiteDatabase db, PurchaseItem item) {
        // Rewrites the whole row whose product_id equals item.productId.
        return updateByStringKey(db, item, COLUMN_SKU, item.productId);
    }

    @Override
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(getTableName());
        // The product id is a NOT NULL text primary key, so each product has at most one row.
        sql.append(" (").append(COLUMN_SKU).append(" TEXT NOT NULL PRIMARY KEY");
        sql.append(", ").append(COLUMN_PRICE).append(" TEXT");
        sql.append(", ").append(COLUMN_PURCHASE).append(" TEXT");
        sql.append(", ").append(COLUMN_IS_PURCHASED).append(" INTEGER");
        sql.append(", ").append(COLUMN_CATEGORY).append(" INTEGER");
        sql.append(" )");
        return sql.toString();
    }
}
