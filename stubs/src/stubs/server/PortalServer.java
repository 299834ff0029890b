/*
 * Stand-in for the portal's server (not the real one, which can't be had here): a small HTTP
 * server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on the port that the app's
 * setting api_domain names. Its endpoints are looked up by the names of the app's string
 * settings (api_version_check, ...), so a path is written only once, in src/main/res. It works
 * from its data file (stubs/server-data.json) and keeps its state in memory while it runs.
 * At start it makes fresh key material and hands it to the app as the system properties that
 * app.log.CipherStrings reads.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalServer {

    /** Handles one request; returns a JSONObject (sent as JSON), a byte[] (sent as is) or null (404). */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    /** One request: its path and its parameters (JSON body, form body or query). */
    public static final class Request {
        public final String path;
        public final String method;
        public final JSONObject params;

        Request(String path, String method, JSONObject params) {
            this.path = path;
            this.method = method;
            this.params = params;
        }
    }

    private static final String[] KEY_NAMES = {"first", "second", "third", "fourth", "fifth"};

    private final File root;
    private final Map<String, String> strings = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private JSONObject data;
    private HttpServer http;
    private ExecutorService executor;

    private PortalServer(File root) {
        this.root = root;
    }

    /** Starts the server from the project folder that is the working directory. */
    public static PortalServer start() throws IOException {
        return start(new File(System.getProperty("portal.root", ".")));
    }

    public static PortalServer start(File projectRoot) throws IOException {
        PortalServer server = new PortalServer(projectRoot);
        server.load();
        registerAll(server);
        server.open();
        return server;
    }

    /**
     * The registration point. Each area adds its endpoints in its own file of this package, with
     * a static register(PortalServer) method, and adds one line for it here.
     */
    private static void registerAll(PortalServer server) {
        StartEndpoints.register(server);
        ShellEndpoints.register(server);
        AccountEndpoints.register(server);
        ScheduleEndpoints.register(server);
        AlarmFavorEndpoints.register(server);
        StampEndpoints.register(server);
        AnimeEndpoints.register(server);
        PurchaseEndpoints.register(server);
        ComicEndpoints.register(server);
    }

    /** Registers an endpoint under the name of the app's string setting that holds its path. */
    public void add(String settingName, Endpoint endpoint) {
        String path = strings.get(settingName);
        if (path == null) {
            throw new IllegalArgumentException("no string setting " + settingName);
        }
        endpoints.put(normalize(path), endpoint);
    }

    /** Registers an endpoint under a path that the app gets from the server, not from a setting. */
    public void addPath(String path, Endpoint endpoint) {
        endpoints.put(normalize(path), endpoint);
    }

    /** The app's string setting of that name. */
    public String string(String name) {
        return strings.get(name);
    }

    /** A body sent with its own content type. */
    public static final class Binary {
        final String type;
        final byte[] bytes;

        public Binary(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** The server's state: the data file as loaded, changed by the endpoints. */
    public synchronized JSONObject data() {
        return data;
    }

    /** The account that this device uses (data's device_account indexes accounts). */
    public synchronized JSONObject deviceAccount() {
        try {
            return data.getJSONArray("accounts").getJSONObject(data.getInt("device_account"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key material of this run, by name: first, second, third, fourth, fifth. */
    public String key(String name) {
        return keys.get(name);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static JSONObject ok() {
        return reply(0, null);
    }

    public static JSONObject reply(int status, String errorMessage) {
        try {
            JSONObject json = new JSONObject().put("status", status);
            if (errorMessage != null) {
                json.put("error_msg", errorMessage);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load() throws IOException {
        File values = new File(root, "src/main/res/values");
        Pattern p = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>([^<]*)</string>");
        File[] files = values.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) {
            throw new IOException("no string settings in " + values);
        }
        for (File f : files) {
            Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                strings.put(m.group(1), m.group(2).trim());
            }
        }
        String file = System.getProperty("portal.data", "stubs/server-data.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(root, file).toPath()),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        SecureRandom random = new SecureRandom();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (String name : KEY_NAMES) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            keys.put(name, sb.toString());
            System.setProperty("cipher." + name, sb.toString());
        }
    }

    private void open() throws IOException {
        String domain = strings.get("api_domain");
        int colon = domain.lastIndexOf(':');
        String host = domain.substring(0, colon);
        int port = Integer.parseInt(domain.substring(colon + 1));
        // The port is fixed by the app's settings: while another run holds it, wait for it.
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                http = HttpServer.create(new InetSocketAddress(host, port), 0);
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = normalize(exchange.getRequestURI().getPath());
            Endpoint endpoint = endpoints.get(path);
            Object result = null;
            if (endpoint != null) {
                JSONObject params = readParams(exchange);
                synchronized (this) {
                    result = endpoint.handle(new Request(path, exchange.getRequestMethod(), params));
                }
            }
            if (result == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (result instanceof Binary) {
                send(exchange, 200, ((Binary) result).type, ((Binary) result).bytes);
            } else if (result instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) result);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8",
                        result.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static JSONObject readParams(HttpExchange exchange) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        addForm(params, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        String body = bytes.toString("UTF-8").trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                params.put(k, json.get(k));
            }
        } else {
            addForm(params, body);
        }
        return params;
    }

    private static void addForm(JSONObject params, String form) throws JSONException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String normalize(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** Runs the server until the process ends. */
    public static void main(String[] args) throws Exception {
        PortalServer server = start();
        System.out.println("portal server stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
