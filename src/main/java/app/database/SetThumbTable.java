/*
 * Keeps everything inherited from ThumbTable and changes only the table name, to set_thumbs.
 */
package app.database;

import app.data.tables.ThumbTable;

public class SetThumbTable extends ThumbTable {

    public static final String TABLE_NAME = "set_thumbs";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
