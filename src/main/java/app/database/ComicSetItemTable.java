/*
 * Reuses ComicItemTable's row mapping for the comic_set_item table and adds one contents column
 * that holds JSON text. Each overridden method calls the parent first and then extends the result.
 * readEntity also parses the contents and marks the item as a set.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import jp.co.sylalio.conanportal.android.app.model.ComicItem;

public class ComicSetItemTable extends ComicItemTable {

    public static final String TABLE_NAME = "comic_set_item";

    public static final String COLUMN_CONTENTS = "contents";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getColumnList() {
        StringBuilder builder = new StringBuilder(super.getColumnList());
        builder.append(",").append(COLUMN_CONTENTS);
        return builder.toString();
    }

    @Override
    public ContentValues toContentValues(ComicItem item) {
        ContentValues values = super.toContentValues(item);
        values.put(COLUMN_CONTENTS, item.getContentsJsonString());
        return values;
    }

    @Override
    public ComicItem readEntity(Cursor cursor) {
        ComicItem item = super.readEntity(cursor);
        // Looked up by name rather than position, since this column comes after the parent's
        // fourteen.
        item.contentsJsonString = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENTS));
        // Parses the stored JSON text into the item's contents field via ComicItem.getContents.
        item.contents = ComicItem.getContents(item.contentsJsonString);
        item.isSet = true;
        return item;
    }

    @Override
    public String getCreateTableSql() {
        // Reuse the parent schema and insert the contents column before its closing parenthesis
        StringBuilder sql = new StringBuilder(super.getCreateTableSql());
        // Turns "... is_set_purchase INTEGER)" into "... is_set_purchase INTEGER". The next two
        // lines then add ", contents TEXT NOT NULL)".
        sql.deleteCharAt(sql.lastIndexOf(")"));
        sql.append(", ").append(COLUMN_CONTENTS).append(" TEXT NOT NULL");
        sql.append(")");
        return sql.toString();
    }
}
