package stubs.server;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/** The server stand-in for each test: started before it, stopped after it. */
public final class ServerRule extends ExternalResource {
    private PortalServer server;

    @Override
    protected void before() throws Throwable {
        server = PortalServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public JSONObject deviceAccount() {
        return server.deviceAccount();
    }

    public PortalServer server() {
        return server;
    }

    public JSONObject data() {
        return server.data();
    }
}
