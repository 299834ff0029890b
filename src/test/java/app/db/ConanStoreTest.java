/*
 * Exercises ConanStore on the Robolectric application: one test lists the schema through
 * DatabaseHelper to check each expected table exists and saves a purchase twice to read back its
 * latest state, the other stores stamp set, scene and stamp thumbnails under the same id and
 * checks they stay apart. The store is opened writable before each test and closed after it.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

@RunWith(RobolectricTestRunner.class)
public class ConanStoreTest {
    private ConanStore store;

    @Before
    public void open() {
        store = new ConanStore(RuntimeEnvironment.getApplication()).openWritable();
    }

    @After
    public void close() {
        store.close();
    }

    @Test
    public void createsTheTablesAndSavesAndReadsBackAPurchase() {
        Context context = RuntimeEnvironment.getApplication();
        // Opened through DatabaseHelper directly so sqlite_master can be queried for the table
        // names.
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String name : new String[] {"purchase_item", "comic_item", "expire_item", "stamp_item",
                "stamp_set_item", "stamp_scene", "stamp_thumbs", "anim_item", "voice_alarm_item"}) {
            // The table name is the assert message, so a failure names the table that is missing.
            assertTrue(name, tables.contains(name));
        }

        PurchaseItem item = new PurchaseItem("jp.example.comic.1", "¥120", 42);
        assertTrue(store.savePurchase(item));
        item.isPurchased = true;
        // Saving the same product id a second time must also succeed, and the read-back shows the
        // later isPurchased value, so a repeat save updates instead of failing as a duplicate.
        assertTrue(store.savePurchase(item));

        PurchaseItem read = store.getPurchase("jp.example.comic.1");
        assertEquals("¥120", read.price);
        assertEquals(42, read.contentId);
        assertTrue(read.isPurchased);
    }

    @Test
    public void keepsSetStampAndSceneThumbnailsOfOneIdApart() {
        Bitmap set = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap scene = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Both bitmaps use id 5; their widths, 4 and 2, tell which one each getter returned.
        assertTrue(store.updateStampSetThumbnail(5, set));
        assertTrue(store.updateSceneThumbnail(5, scene));

        assertEquals(4, store.getStampSetThumb(5).getWidth());
        assertEquals(2, store.getStampSceneThumb(5).getWidth());
        // Nothing has been stored as a stamp thumbnail for id 5 yet, so this reads null.
        assertNull(store.getStampItemThumb(5));

        // Writing the stamp thumbnail for id 5 must leave the set thumbnail alone, which still has
        // width 4.
        assertTrue(store.updateStampThumbnail(5, scene));
        assertNotNull(store.getStampItemThumb(5));
        assertEquals(4, store.getStampSetThumb(5).getWidth());
    }
}
