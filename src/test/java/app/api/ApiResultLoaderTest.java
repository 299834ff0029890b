package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.portal.ResponseCodeApi;
import stubs.server.PortalServer;

/** The loader base's status handling, through ResponseCodeApi on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiResultLoaderTest {
    private PortalServer server;

    @Before
    public void startServer() throws Exception {
        server = PortalServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void okStatusSucceedsAndMaintenanceKeepsCodeAndServerMessage() throws Exception {
        ResponseCodeApi api = new ResponseCodeApi(RuntimeEnvironment.getApplication());
        assertTrue(api.loadInBackground());
        assertEquals(0, api.getErrorCode());

        server.data().put("maintenance", "Back at noon.");
        assertFalse(api.loadInBackground());
        assertEquals(100, api.getStatusCode());
        assertEquals("Back at noon.", api.getMessage());
        assertFalse(api.isUpdateRequired());
    }
}
