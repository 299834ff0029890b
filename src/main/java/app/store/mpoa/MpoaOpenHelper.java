/*
 * Opens the SQLite database named mpoadlib at version 1 and creates the ad reward table when that
 * file is first made.
 */
package app.store.mpoa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ad.AdRewardItemTable;

public class MpoaOpenHelper extends SQLiteOpenHelper {

    private AdRewardItemTable entryTable;

    public MpoaOpenHelper(final Context context) {
        super(context, "mpoadlib", null, 1);
    }

    /**
     * Built lazily because onCreate runs only when the database file is created, and nothing else
     * sets this field.
     */
    public AdRewardItemTable getEntryTable() {
        if (this.entryTable == null) {
            this.entryTable = new AdRewardItemTable();
        }
        return this.entryTable;
    }

    @Override
	public void onCreate(final SQLiteDatabase database) {
        this.entryTable = new AdRewardItemTable();
        this.entryTable.createTable(database);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
    }
}
