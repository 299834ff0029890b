/*
 * Exercises the shared loader's status handling through one ResponseCodeApi instance against the
 * rule-backed server, reusing that instance after a maintenance message is put into the server's
 * data.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.portal.ResponseCodeApi;
import stubs.server.ServerRule;

/** The loader base's status handling, through ResponseCodeApi on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiResultLoaderTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void okStatusSucceedsAndMaintenanceKeepsCodeAndServerMessage() throws Exception {
        ResponseCodeApi api = new ResponseCodeApi(RuntimeEnvironment.getApplication());
        assertTrue(api.loadInBackground());
        assertEquals(0, api.getErrorCode());

        server.data().put("maintenance", "Back at noon.");
        // With maintenance set, the same instance fails, keeps status 100 and the server's text as
        // its message, and asks for no update.
        assertFalse(api.loadInBackground());
        assertEquals(100, api.getStatusCode());
        assertEquals("Back at noon.", api.getMessage());
        assertFalse(api.isUpdateRequired());
    }
}
