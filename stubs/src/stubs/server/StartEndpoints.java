/*
 * Stand-in for the portal server's start endpoints (part of the server stand-in PortalServer):
 * server state, version check, membership status, push token, popup info and the user data.
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class StartEndpoints {

    private StartEndpoints() {
    }

    static void register(PortalServer server) {
        server.add("api_response_code", req -> {
            JSONObject refused = refusal(server, true);
            return refused != null ? refused : PortalServer.ok();
        });
        server.add("api_version_check", req -> {
            JSONObject refused = refusal(server, true);
            if (refused != null) {
                return refused;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            return PortalServer.ok()
                    .put("ver", server.data().getString("version"))
                    .put("app_date", format.format(new Date()))
                    .put("user_unique_identifier", server.deviceAccount().getString("uuid"));
        });
        server.add("api_membership_status", req -> {
            JSONObject refused = refusal(server, true);
            if (refused != null) {
                return refused;
            }
            JSONObject account = server.deviceAccount();
            return PortalServer.ok()
                    .put("is_member", account.getBoolean("member") ? 1 : 0)
                    .put("can_get_stamp_free", account.getBoolean("can_get_stamp_free") ? 1 : 0)
                    .put("is_member_info_registered", account.has("member_info") ? 1 : 0);
        });
        server.add("api_push_device_token", req -> {
            JSONObject refused = refusal(server, false);
            if (refused != null) {
                return refused;
            }
            String token = req.params.optString("push_token", "");
            if (token.isEmpty()) {
                return PortalServer.reply(1, "push_token is missing");
            }
            server.deviceAccount().put("push_token", token);
            return PortalServer.ok();
        });
        server.add("api_popup_info", req -> {
            JSONObject refused = refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject data = server.data();
            return PortalServer.ok()
                    .put("popupinfo", data.getJSONArray("popupinfo"))
                    .put("loginpoint", data.getString("loginpoint"))
                    .put("event", data.getJSONArray("event"));
        });
        server.add("api_user_get", req -> {
            JSONObject refused = refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject account = server.deviceAccount();
            JSONObject user = new JSONObject()
                    .put("uuid", account.getString("uuid"))
                    .put("push_token", account.optString("push_token", ""))
                    .put("gender", account.getInt("gender"))
                    .put("birth_day", account.getString("birth_day"))
                    .put("purchases", account.getJSONArray("purchases"));
            return PortalServer.ok().put("user", user);
        });
    }

    /**
     * The answer that the server gives instead of the endpoint's own: 100 with the maintenance
     * message while in maintenance (for the endpoints that report it), 99 for a deleted account.
     */
    static JSONObject refusal(PortalServer server, boolean reportsMaintenance) throws JSONException {
        String maintenance = server.data().optString("maintenance", "");
        if (reportsMaintenance && !maintenance.isEmpty()) {
            return PortalServer.reply(100, maintenance);
        }
        if (server.deviceAccount().optBoolean("deleted")) {
            return PortalServer.reply(99, "This account has been deleted.");
        }
        return null;
    }
}
