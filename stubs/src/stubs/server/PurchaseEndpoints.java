/*
 * Stand-in for the portal server's purchase verification (part of the server stand-in
 * PortalServer): the app posts a Play purchase it was handed; the server checks that the
 * purchase record matches the fields sent and records it against the device's account, where
 * the comic endpoints read ownership. A verified anime product gives the account its viewing
 * right; a verified subscription makes the account a member.
 * The membership page shows the price it is handed and links the monthly subscription to the
 * app's purchase scheme.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class PurchaseEndpoints {

    /** Status for a purchase token that the account has registered already. */
    static final int ALREADY_REGISTERED = 91;
    /** Status for a subscription whose term has ended. */
    static final int SUBSCRIPTION_EXPIRED = 41;

    private PurchaseEndpoints() {
    }

    static void register(PortalServer server) {
        server.add("url_membership_page", req -> new PortalServer.Binary("text/html; charset=UTF-8",
                ("<html><body><p>" + req.params.optString("price") + " / month</p><a href=\""
                        + server.string("pref_edit_mode_item1") + "://jp.co.sylalio.conanportal.android.subscription30.500\">"
                        + "Become a member</a></body></html>").getBytes(StandardCharsets.UTF_8)));
        server.add("url_unit_verify_purchase", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject mismatch = check(req.params);
            if (mismatch != null) {
                return mismatch;
            }
            if (find(server, req.params.getString("purchase_token")) != null) {
                return PortalServer.reply(ALREADY_REGISTERED, "This purchase is registered already.");
            }
            JSONObject record = record(req.params, "inapp");
            if (req.params.has("content_id")) {
                record.put("content_id", req.params.getInt("content_id"));
            }
            if (req.params.has("comic_ids")) {
                Object ids = req.params.get("comic_ids");
                record.put("comic_ids", ids instanceof JSONArray ? ids : new JSONArray(ids.toString()));
            }
            server.deviceAccount().getJSONArray("purchases").put(record);
            AnimeEndpoints.grantRight(server, record.getString("product_id"));
            return PortalServer.ok();
        });
        server.add("url_subs_verify_purchase", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject mismatch = check(req.params);
            if (mismatch != null) {
                return mismatch;
            }
            JSONObject known = find(server, req.params.getString("purchase_token"));
            if (known != null && known.optBoolean("expired")) {
                return PortalServer.reply(SUBSCRIPTION_EXPIRED, "The subscription has expired.");
            }
            if (known == null) {
                server.deviceAccount().getJSONArray("purchases").put(record(req.params, "subs"));
            }
            server.deviceAccount().put("member", true);
            return PortalServer.ok();
        });
    }

    /** An error reply when the purchase record does not carry the token and product sent. */
    private static JSONObject check(JSONObject params) throws JSONException {
        JSONObject original;
        try {
            original = new JSONObject(params.optString("original_json", ""));
        } catch (JSONException e) {
            return PortalServer.reply(1, "The purchase record could not be read.");
        }
        String productId = params.optString("product_id", "");
        JSONArray products = original.optJSONArray("productIds");
        boolean listed = productId.equals(original.optString("productId"));
        for (int i = 0; products != null && i < products.length(); i++) {
            listed |= productId.equals(products.getString(i));
        }
        if (!listed || !params.optString("purchase_token", "").equals(original.optString("purchaseToken"))) {
            return PortalServer.reply(1, "The purchase could not be verified.");
        }
        return null;
    }

    private static JSONObject record(JSONObject params, String type) throws JSONException {
        return new JSONObject()
                .put("type", type)
                .put("product_id", params.getString("product_id"))
                .put("order_id", params.optString("order_id", ""))
                .put("purchase_token", params.getString("purchase_token"));
    }

    /** The account's record of the purchase token, or null. */
    static JSONObject find(PortalServer server, String token) throws JSONException {
        JSONArray purchases = server.deviceAccount().getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            if (token.equals(purchases.getJSONObject(i).optString("purchase_token"))) {
                return purchases.getJSONObject(i);
            }
        }
        return null;
    }

    /** Whether the account has bought the comic: its own product, a set holding it, or a pick. */
    static boolean owns(PortalServer server, JSONObject comic, JSONArray sets) throws JSONException {
        JSONArray purchases = server.deviceAccount().getJSONArray("purchases");
        int id = comic.getInt("id");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject p = purchases.getJSONObject(i);
            String product = p.optString("product_id");
            if (product.equals(comic.optString("product_id")) || p.optInt("content_id") == id) {
                return true;
            }
            JSONArray picks = p.optJSONArray("comic_ids");
            for (int j = 0; picks != null && j < picks.length(); j++) {
                if (picks.getInt(j) == id) {
                    return true;
                }
            }
            for (int j = 0; sets != null && j < sets.length(); j++) {
                JSONObject set = sets.getJSONObject(j);
                if (product.equals(set.optString("product_id")) && contains(set.getJSONArray("contents"), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }
}
