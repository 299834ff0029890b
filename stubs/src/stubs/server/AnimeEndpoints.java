/*
 * Stand-in for the portal server's anime endpoints (part of the server stand-in PortalServer):
 * the anime catalogue, a season's episodes, an episode's viewing right and the episode's zip.
 * It works from the "anime" part of the data file; the viewing rights of the device's account
 * are in its "anime_rights" (product id and days left; a season's product covers its episodes),
 * which a verified purchase of the product extends by its term (grantRight).
 * The zip is made on each request: it holds "<id>.mp4", a one-second placeholder clip, and is
 * protected by the run's fifth key, the password that the app's unpacker takes as its host.
 */
package stubs.server;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class AnimeEndpoints {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private AnimeEndpoints() {
    }

    static void register(PortalServer server) {
        long start = System.currentTimeMillis();
        server.add("url_anime_purchase_index", req -> {
            JSONObject anime = server.data().getJSONObject("anime");
            JSONArray seasons = anime.getJSONArray("seasons");
            JSONArray animes = new JSONArray();
            JSONArray all = anime.getJSONArray("animes");
            for (int i = 0; i < all.length(); i++) {
                animes.put(episode(server, all.getJSONObject(i), start));
            }
            return PortalServer.ok()
                    .put("purchase_display_flag", anime.getInt("purchase_display_flag"))
                    .put("season1_viewable_flag", seasonRight(server, 1, start) ? 1 : 0)
                    .put("season2_viewable_flag", seasonRight(server, 2, start) ? 1 : 0)
                    .put("seasons", seasons)
                    .put("animes", animes);
        });
        server.add("url_anime_season_index", req -> {
            int seasonId = req.params.optInt("season_id", 0);
            JSONObject season = season(server, seasonId);
            if (season == null) {
                return PortalServer.reply(1, "no season " + seasonId);
            }
            JSONArray animes = new JSONArray();
            JSONArray all = server.data().getJSONObject("anime").getJSONArray("animes");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("season_id") == seasonId) {
                    animes.put(episode(server, all.getJSONObject(i), start));
                }
            }
            return PortalServer.ok().put("season", season).put("animes", animes);
        });
        server.add("url_anime_index", req -> {
            JSONObject anime = anime(server, req.params.optInt("anime_id", 0));
            if (anime == null) {
                return PortalServer.reply(1, "no anime");
            }
            return PortalServer.ok().put("is_viewing", episode(server, anime, start).getInt("is_viewing"));
        });
        server.add("url_anime_binary", req -> {
            JSONObject anime = anime(server, req.params.optInt("anime_id", 0));
            if (anime == null || episode(server, anime, start).getInt("is_viewing") != 1) {
                return PortalServer.reply(1, "no viewing right");
            }
            return new PortalServer.Binary("application/zip",
                    zip(anime.getInt("id") + ".mp4", placeholderClip(), server.key("fifth")));
        });
    }

    /** The episode as the app reads it, with its viewing right, expiry and download address. */
    private static JSONObject episode(PortalServer server, JSONObject anime, long start) throws JSONException {
        JSONObject json = new JSONObject(anime.toString());
        long expired = 0;
        boolean viewing = anime.optInt("free_flag", 0) == 1;
        JSONObject season = season(server, anime.getInt("season_id"));
        for (String productId : new String[]{anime.optString("product_id", null),
                season != null ? season.optString("product_id", null) : null}) {
            long until = rightUntil(server, productId, start);
            if (until > System.currentTimeMillis()) {
                viewing = true;
                expired = Math.max(expired, until);
            }
        }
        json.put("is_viewing", viewing ? 1 : 0);
        json.put("expired", expired);
        json.put("binary_url", "http://127.0.0.1:" + server.port() + server.string("url_anime_binary")
                + "?anime_id=" + anime.getInt("id"));
        return json;
    }

    private static boolean seasonRight(PortalServer server, int seasonId, long start) throws JSONException {
        JSONObject season = season(server, seasonId);
        return season != null && rightUntil(server, season.optString("product_id", null), start) > System.currentTimeMillis();
    }

    /** The end of the account's viewing right for a product, or 0 without one. */
    private static long rightUntil(PortalServer server, String productId, long start) throws JSONException {
        JSONArray rights = server.deviceAccount().optJSONArray("anime_rights");
        if (productId == null || rights == null) {
            return 0;
        }
        for (int i = 0; i < rights.length(); i++) {
            JSONObject right = rights.getJSONObject(i);
            if (productId.equals(right.getString("product_id"))) {
                return start + right.getLong("days") * DAY_MILLIS;
            }
        }
        return 0;
    }

    /**
     * Gives the account the viewing right of a verified anime product (an episode's or a season's):
     * the days of its term ("30日"), added to what is left of a right it has already.
     */
    static void grantRight(PortalServer server, String productId) throws JSONException {
        JSONObject anime = server.data().getJSONObject("anime");
        JSONObject product = findProduct(anime.getJSONArray("animes"), productId);
        if (product == null) {
            product = findProduct(anime.getJSONArray("seasons"), productId);
        }
        if (product == null) {
            return;
        }
        int days = Integer.parseInt(product.getString("term").replaceAll("\\D", ""));
        JSONObject account = server.deviceAccount();
        if (!account.has("anime_rights")) {
            account.put("anime_rights", new JSONArray());
        }
        JSONArray rights = account.getJSONArray("anime_rights");
        for (int i = 0; i < rights.length(); i++) {
            JSONObject right = rights.getJSONObject(i);
            if (productId.equals(right.getString("product_id"))) {
                right.put("days", Math.max(right.getLong("days"), 0) + days);
                return;
            }
        }
        rights.put(new JSONObject().put("product_id", productId).put("days", days));
    }

    private static JSONObject findProduct(JSONArray array, String productId) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (productId.equals(array.getJSONObject(i).optString("product_id"))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject season(PortalServer server, int id) throws JSONException {
        return find(server.data().getJSONObject("anime").getJSONArray("seasons"), id);
    }

    private static JSONObject anime(PortalServer server, int id) throws JSONException {
        return find(server.data().getJSONObject("anime").getJSONArray("animes"), id);
    }

    private static JSONObject find(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt("id") == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A zip of one entry, encrypted with the password. */
    static byte[] zip(String entryName, byte[] content, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entryName);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipOutputStream out = new ZipOutputStream(bytes, password.toCharArray())) {
            out.putNextEntry(parameters);
            out.write(content);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * One second of silence as 8 kHz 16-bit mono PCM in a RIFF/WAVE container, which the player's
     * extractors recognise whatever the file is named.
     */
    public static byte[] placeholderClip() {
        int rate = 8000;
        int dataSize = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return b.array();
    }
}
