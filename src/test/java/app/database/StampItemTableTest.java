/*
 * Runs StampItemTable against an in-memory SQLite database: create the table, confirm a missing id
 * reads as null, insert one StampItem, then read it back by id and through the registered list.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.StampItem;

@RunWith(RobolectricTestRunner.class)
public class StampItemTableTest {
    @Test
    public void savesAndReadsBackAStamp() {
        // Passing null to SQLiteDatabase.create gives an in-memory database, so each run starts
        // empty and createTable must come before any query.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        StampItemTable table = new StampItemTable();
        table.createTable(db);
        assertNull(table.findById(db, 7));

        StampItem item = new StampItem();
        item.id = 7;
        item.parent_id = 3;
        item.thumbnailUrl = "thumb";
        item.is_registered = true;
        item.registered_date = "2024-01-02";
        table.insert(db, item);

        StampItem read = table.findById(db, 7);
        assertEquals(3, read.parent_id);
        assertEquals("thumb", read.thumbnailUrl);
        assertTrue(read.is_registered);
        // findRegistered returns a raw List whose first element is compared to 7, so it holds the
        // ids of registered stamps as Integer values rather than whole items.
        List registered = table.findRegistered(db);
        assertEquals(1, registered.size());
        assertEquals(7, registered.get(0));
    }
}
