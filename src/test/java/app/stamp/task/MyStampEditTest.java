/*
 * Builds My Stamp from registrations made by StampRegisterTask, then removes one through
 * StampUnregisterTask, checking the editor list, the server account and the local store. The
 * registrations must exist before StampLoader runs, because the loader builds the editor list from
 * them. The same list object is passed to the unregister task, which changes it in place.
 */
package app.stamp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.ConanStore;
import app.stamp.StampDataManager;
import app.stamp.StampSelectItem;
import app.stamp.loader.StampLoader;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;
import stubs.server.ServerRule;

/** My Stamp: the editor list built from the registered stamps, and deleting from it. */
@RunWith(RobolectricTestRunner.class)
public class MyStampEditTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Context context;

    /**
     * The Robolectric application serves as the context for the store and for every task under
     * test.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StampDataManager.reset();
    }

    @Test
    public void registeredStampsAreListedAndSelectedOnesDeleted() throws Exception {
        // Three stamps with ids 1 to 3, all in set 1, are saved to the local store so the register
        // tasks have rows to mark.
        StampSetItem set = new StampSetItem();
        set.id = 1;
        List stamps = new ArrayList();
        ConanStore store = new ConanStore(context).openWritable();
        for (int id = 1; id <= 3; id++) {
            StampItem stamp = new StampItem(id, 1, 1, 1, "", "");
            stamps.add(stamp);
            store.saveStampItem(stamp);
        }
        store.close();
        // Only stamps 1 and 3 are registered, so the editor list built later should hold exactly
        // these two.
        assertTrue(new StampRegisterTask(context, (StampItem) stamps.get(0)).loadInBackground());
        assertTrue(new StampRegisterTask(context, (StampItem) stamps.get(2)).loadInBackground());

        // The data manager is given the single set, an empty second list and the three stamps
        // before StampLoader builds the editor list from the registrations.
        StampDataManager.getInstance().initialize(new ArrayList(Arrays.asList(set)), new ArrayList(), stamps);
        assertTrue(new StampLoader(context).loadInBackground());
        List<StampSelectItem> editor = StampDataManager.getInstance().getMyStampEditorList();
        assertEquals(2, editor.size());

        // With no item selected the task returns false and reports the stamp_no_selection text as
        // its error message.
        StampUnregisterTask none = new StampUnregisterTask(context, editor);
        assertFalse(none.loadInBackground());
        assertEquals(context.getString(R.string.stamp_no_selection), none.getErrorMessage());

        // Both were registered within the same second or not: the list's order may differ.
        editor.get(editor.get(0).getId() == 1 ? 0 : 1).setSelected(true);
        // The task removes the selected entry from the same list object, leaving only stamp 3 in
        // it.
        assertTrue(new StampUnregisterTask(context, editor).loadInBackground());
        assertEquals(1, editor.size());
        assertEquals(3, editor.get(0).getId());
        assertFalse(server.deviceAccount().getJSONObject("registered_stamps").has("1"));
        // getStampsAll returns [3], so stamp 1 is no longer registered locally either.
        store = new ConanStore(context).openReadable();
        assertEquals(Arrays.asList(3), store.getStampsAll());
        store.close();
    }
}
