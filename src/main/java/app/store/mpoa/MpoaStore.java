/*
 * Wraps MpoaOpenHelper to read and write ad reward entries, which are looked up by placement id.
 * Callers open it with openReadable or openWritable, which set the shared database field, and
 * close clears that field again. While the field is null, every lookup returns null and saveEntry
 * returns false.
 */
package app.store.mpoa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.ad.AdRewardItemTable;
import app.ads.AdRewardItem;

public class MpoaStore {
	
    /**
     * Created in the constructor; it hands out the single entry table object.
     */
    final MpoaOpenHelper helper;

    protected SQLiteDatabase database;
    protected final Context context;

    public MpoaStore(final Context context) {
        this.context = context;
        helper = new MpoaOpenHelper(context);
    }

    public void close() {
        this.helper.close();
        this.database = null;
    }

    public AdRewardItem findEntry(final String placementId) {
        if (this.helper == null) {
            return null;
        }
        if(this.database == null) {
        	return null;
        }
        final AdRewardItemTable table = this.helper.getEntryTable();
        if (table == null) {
            return null;
        }
        return table.findByPlacementId(this.database, placementId);
    }

    public List getAllEntries() {
        if (this.helper == null) {
            return null;
        }
        if(this.database == null) {
        	return null;
        }
        return this.helper.getEntryTable().findAll(this.database);
    }

    public MpoaStore openReadable() {
        this.database = this.helper.getReadableDatabase();
        return this;
    }

    public MpoaStore openWritable() {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    // Updates the existing row, inserting it when nothing was updated
    public boolean saveEntry(final AdRewardItem item) {
        if (this.helper == null) {
            return false;
        }
        if (this.database == null) {
            return false;
        }
        final AdRewardItemTable table = this.helper.getEntryTable();
        // Because of the short-circuit, insert runs only when the update touched no rows, and then
        // success means insert returned 0 or more.
        return table.updateRecord(this.database, item) != 0 || table.insert(this.database, item) >= 0L;
    }
    	
}
