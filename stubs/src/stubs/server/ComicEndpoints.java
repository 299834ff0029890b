/*
 * Stand-in for the portal server's comic catalogue (part of the server stand-in PortalServer):
 * comic detail, a title's comic index, the two-comic bundle's product index and the release
 * status, all from the data file, with ownership read from the account's verified purchases.
 * It also builds each comic's zip at request time: plain placeholder pages (a solid colour and a
 * band as tall as the page number) as JPEG entries, locked with this run's zip password, and thumbnails.
 */
package stubs.server;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Registers the catalogue handlers on the server, and every handler except the thumbnail one first
 * returns the reply from StartEndpoints.refusal when that gives one. The detail and index replies
 * copy the data-file entries and add is_purchase from PurchaseEndpoints.owns, plus zip and
 * thumbnail links built from api_scheme and api_domain. The zip handler returns status 2 for a
 * comic that has not been bought, unless trial is 1, in which case it sends at most TRIAL_PAGES
 * pages; the zip is encrypted with the key named fifth.
 */
final class ComicEndpoints {

    static final String ZIP_PATH = "/comic/zip";
    static final String THUMB_PATH = "/comic/thumb";
    /** A trial zip holds this many pages at most. */
    static final int TRIAL_PAGES = 2;

    private ComicEndpoints() {
    }

    static void register(PortalServer server) {
        server.add("progress_dialog_message_comic_detail", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            if (req.params.has("comic_set_id")) {
                JSONObject set = find(server.data().getJSONArray("comic_sets"), req.params.getInt("comic_set_id"));
                return set == null ? PortalServer.reply(1, "No such comic set.")
                        : PortalServer.ok().put("comic", setJson(server, set));
            }
            JSONObject comic = find(comics(server), req.params.optInt("comic_id"));
            return comic == null ? PortalServer.reply(1, "No such comic.")
                    : PortalServer.ok().put("comic", comicJson(server, comic));
        });
        server.add("progress_dialog_message_comic_index", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            int titleId = req.params.optInt("comic_title_id");
            JSONArray list = new JSONArray();
            JSONArray comics = comics(server);
            for (int i = 0; i < comics.length(); i++) {
                if (comics.getJSONObject(i).getInt("comic_title_id") == titleId) {
                    list.put(comicJson(server, comics.getJSONObject(i)));
                }
            }
            if (list.length() > 0) {
                list.getJSONObject(0).put("multiple_comics_is_release",
                        server.data().getJSONObject("multiple_comics").getBoolean("release") ? 1 : 0);
            }
            return PortalServer.ok().put("comics", list);
        });
        server.add("progress_dialog_message_product_comic_index", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject bundle = server.data().getJSONObject("multiple_comics");
            JSONArray inner = new JSONArray();
            JSONArray comics = comics(server);
            for (int i = 0; i < comics.length(); i++) {
                JSONObject comic = comics.getJSONObject(i);
                inner.put(new JSONObject().put("id", comic.getInt("id"))
                        .put("thumbnail_url", url(server, THUMB_PATH) + "?comic_id=" + comic.getInt("id"))
                        .put("is_purchase", PurchaseEndpoints.owns(server, comic, sets(server)) ? 1 : 0));
            }
            JSONObject product = new JSONObject(bundle.toString()).put("inner_contents", inner);
            return PortalServer.ok().put("comics", product);
        });
        server.add("api_release_status", req -> {
            JSONObject refused = StartEndpoints.refusal(server, true);
            if (refused != null) {
                return refused;
            }
            return PortalServer.ok().put("menu", new JSONObject().put("movie_comics_is_release",
                    server.data().getJSONObject("release").getBoolean("movie_comics")));
        });
        server.addPath(ZIP_PATH, req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject comic = find(comics(server), req.params.optInt("comic_id"));
            if (comic == null) {
                return PortalServer.reply(1, "No such comic.");
            }
            boolean trial = "1".equals(req.params.optString("trial"));
            if (!trial && !PurchaseEndpoints.owns(server, comic, sets(server))) {
                return PortalServer.reply(2, "This comic has not been bought.");
            }
            int pages = trial ? Math.min(TRIAL_PAGES, comic.getInt("pages")) : comic.getInt("pages");
            return new PortalServer.Binary("application/zip", zip(comic.getInt("id"), pages, server.key("fifth")));
        });
        server.addPath(THUMB_PATH, req -> {
            JSONObject comic = find(comics(server), req.params.optInt("comic_id"));
            return comic == null ? null
                    : new PortalServer.Binary("image/jpeg", page(comic.getInt("id"), 0, 90, 128));
        });
    }

    private static JSONArray comics(PortalServer server) throws JSONException {
        return server.data().getJSONArray("comics");
    }

    private static JSONArray sets(PortalServer server) throws JSONException {
        return server.data().getJSONArray("comic_sets");
    }

    private static JSONObject find(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static String url(PortalServer server, String path) {
        return server.string("api_scheme") + "://" + server.string("api_domain") + path;
    }

    /** The comic as the app reads it (ComicData and ComicItem keys). */
    static JSONObject comicJson(PortalServer server, JSONObject comic) throws JSONException {
        int id = comic.getInt("id");
        JSONObject json = new JSONObject(comic.toString());
        json.remove("pages");
        return json.put("is_purchase", PurchaseEndpoints.owns(server, comic, sets(server)) ? 1 : 0)
                .put("binary_url", url(server, ZIP_PATH) + "?comic_id=" + id)
                .put("browse_binary_url", url(server, ZIP_PATH) + "?comic_id=" + id + "&trial=1")
                .put("thumbnail_url", url(server, THUMB_PATH) + "?comic_id=" + id);
    }

    private static JSONObject setJson(PortalServer server, JSONObject set) throws JSONException {
        JSONObject json = new JSONObject(set.toString());
        JSONArray contents = set.getJSONArray("contents");
        boolean all = contents.length() > 0;
        // The set's comics in full (the series page's volumes), beside their ids.
        JSONArray inner = new JSONArray();
        for (int i = 0; i < contents.length(); i++) {
            JSONObject comic = find(comics(server), contents.getInt(i));
            all &= PurchaseEndpoints.owns(server, comic, sets(server));
            inner.put(comicJson(server, comic));
        }
        json.remove("contents");
        return json.put("id", "set" + set.getInt("id"))
                .put("set_contents", contents)
                .put("inner_contents", inner)
                .put("is_purchase", all ? 1 : 0)
                .put("is_set_purchase", all ? 1 : 0);
    }

    /** The comic's zip: pages 001.jpg ... locked with the password. */
    static byte[] zip(int comicId, int pages, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes, password.toCharArray())) {
            for (int i = 0; i < pages; i++) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(String.format("%03d.jpg", i + 1));
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                out.putNextEntry(parameters);
                out.write(page(comicId, i + 1, 360, 512));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A placeholder page: one solid colour, its hue from the comic and the page (0 for a cover),
     * and a dark band whose height grows with the page number.
     */
    static byte[] page(int comicId, int number, int width, int height) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((comicId * 0.17f + number * 0.07f) % 1f, 0.35f, 0.95f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, width, Math.min(height, number * height / 16));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
