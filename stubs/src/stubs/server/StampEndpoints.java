/*
 * Stand-in for the portal server's stamp endpoints (part of the server stand-in PortalServer):
 * the stamp catalogue (stamps, sets, scenes), the schedule-stamp products and the challenges from
 * the data file's "stamp" section; the device account's registered stamps, its purchase records
 * (with their product_id) and its free-redemption right in its state.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class StampEndpoints {

    /** Status for a free redemption without the right to it. */
    static final int STATUS_NO_FREE_RIGHT = 9;

    private StampEndpoints() {
    }

    static void register(PortalServer server) {
        server.add("api_stamp_sync", req -> {
            JSONObject account = server.deviceAccount();
            JSONObject contents = new JSONObject()
                    .put("stamps", stamps(server, -1))
                    .put("sets", sets(server))
                    .put("scenes", catalogue(server).getJSONArray("scenes"));
            return PortalServer.ok().put("contents", contents).put("can_get_free", canGetFree(account));
        });
        server.add("api_stamp_purchase_index", req ->
                PortalServer.ok().put("contents", sets(server)).put("can_get_free", canGetFree(server.deviceAccount())));
        server.add("progress_dialog_message_stamp_detail", req -> {
            int setId = req.params.optInt("stamp_set_id", -1);
            JSONArray sets = sets(server);
            for (int i = 0; i < sets.length(); i++) {
                if (sets.getJSONObject(i).getInt("id") == setId) {
                    return PortalServer.ok().put("set", sets.getJSONObject(i))
                            .put("stamps", stamps(server, setId))
                            .put("can_get_free", canGetFree(server.deviceAccount()));
                }
            }
            return PortalServer.reply(1, "no such stamp set");
        });
        server.add("api_stamp_register", req -> {
            JSONArray ids = idsOf(req.params);
            JSONObject registered = registered(server.deviceAccount());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            String now = format.format(new Date());
            JSONArray result = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                if (findStamp(server, ids.getInt(i)) == null) {
                    return PortalServer.reply(1, "no stamp " + ids.getInt(i));
                }
            }
            for (int i = 0; i < ids.length(); i++) {
                registered.put(String.valueOf(ids.getInt(i)), now);
                result.put(new JSONObject().put("id", ids.getInt(i)).put("registered", now));
            }
            return PortalServer.ok().put("ids", result);
        });
        server.add("api_stamp_unregister", req -> {
            JSONArray ids = idsOf(req.params);
            if (ids.length() == 0) {
                return PortalServer.reply(1, "ids is missing");
            }
            JSONObject registered = registered(server.deviceAccount());
            for (int i = 0; i < ids.length(); i++) {
                registered.remove(String.valueOf(ids.getInt(i)));
            }
            return PortalServer.ok();
        });
        server.add("api_stamp_set_purchase", req -> {
            // The free redemption: the set is given once while the account holds the right.
            JSONObject account = server.deviceAccount();
            String productId = req.params.optString("product_id", "");
            if (findSet(server, productId) == null) {
                return PortalServer.reply(1, "no such product");
            }
            if (!account.optBoolean("can_get_stamp_free", false)) {
                return PortalServer.reply(STATUS_NO_FREE_RIGHT, "the free stamp set was already taken");
            }
            account.put("can_get_stamp_free", false);
            account.getJSONArray("purchases").put(new JSONObject().put("type", "free").put("product_id", productId));
            return PortalServer.ok();
        });
        server.add("progress_dialog_message_stamp_current", req -> {
            JSONArray products = new JSONArray();
            JSONArray list = catalogue(server).getJSONArray("schedule_stamps");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = new JSONObject(list.getJSONObject(i).toString());
                products.put(p.put("is_purchase", purchased(server, p.getString("product_id")) ? 1 : 0));
            }
            return PortalServer.ok().put("contents", products).put("is_member", member(server));
        });
        server.add("progress_dialog_message_challenge_list", req -> {
            JSONArray challenges = new JSONArray();
            JSONArray list = catalogue(server).getJSONArray("challenges");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = new JSONObject(list.getJSONObject(i).toString());
                challenges.put(c.put("is_purchase", purchased(server, c.getString("product_id")) ? 1 : 0));
            }
            return PortalServer.ok().put("contents", challenges).put("is_member", member(server));
        });
    }

    private static JSONObject catalogue(PortalServer server) throws JSONException {
        return server.data().getJSONObject("stamp");
    }

    private static int member(PortalServer server) throws JSONException {
        return server.deviceAccount().getBoolean("member") ? 1 : 0;
    }

    private static int canGetFree(JSONObject account) {
        return account.optBoolean("can_get_stamp_free", false) ? 1 : 0;
    }

    private static JSONObject registered(JSONObject account) throws JSONException {
        JSONObject registered = account.optJSONObject("registered_stamps");
        if (registered == null) {
            registered = new JSONObject();
            account.put("registered_stamps", registered);
        }
        return registered;
    }

    private static JSONArray idsOf(JSONObject params) throws JSONException {
        Object ids = params.opt("ids");
        if (ids instanceof JSONArray) {
            return (JSONArray) ids;
        }
        return ids == null ? new JSONArray() : new JSONArray(ids.toString());
    }

    private static boolean purchased(PortalServer server, String productId) throws JSONException {
        JSONArray purchases = server.deviceAccount().getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            if (purchase != null && productId.equals(purchase.optString("product_id"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject findSet(PortalServer server, String productId) throws JSONException {
        JSONArray sets = catalogue(server).getJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            if (productId.equals(sets.getJSONObject(i).optString("product_id"))) {
                return sets.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findStamp(PortalServer server, int id) throws JSONException {
        JSONArray stamps = catalogue(server).getJSONArray("stamps");
        for (int i = 0; i < stamps.length(); i++) {
            if (stamps.getJSONObject(i).getInt("id") == id) {
                return stamps.getJSONObject(i);
            }
        }
        return null;
    }

    /** The sets with the account's purchase flag and the ids of their stamps. */
    private static JSONArray sets(PortalServer server) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray sets = catalogue(server).getJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = new JSONObject(sets.getJSONObject(i).toString());
            set.put("is_purchase", purchased(server, set.optString("product_id")) ? 1 : 0);
            JSONArray inner = new JSONArray();
            JSONArray stamps = stamps(server, set.getInt("id"));
            for (int k = 0; k < stamps.length(); k++) {
                inner.put(stamps.getJSONObject(k));
            }
            result.put(set.put("inner_contents", inner));
        }
        return result;
    }

    /** The stamps of one set (or all for -1) with the account's registration. */
    private static JSONArray stamps(PortalServer server, int setId) throws JSONException {
        JSONObject registered = registered(server.deviceAccount());
        JSONArray result = new JSONArray();
        JSONArray stamps = catalogue(server).getJSONArray("stamps");
        for (int i = 0; i < stamps.length(); i++) {
            JSONObject stamp = new JSONObject(stamps.getJSONObject(i).toString());
            if (setId != -1 && stamp.getInt("set_id") != setId) {
                continue;
            }
            String key = String.valueOf(stamp.getInt("id"));
            stamp.put("is_registered", registered.has(key) ? 1 : 0);
            if (registered.has(key)) {
                stamp.put("registered", registered.getString(key));
            }
            result.put(stamp);
        }
        return result;
    }
}
