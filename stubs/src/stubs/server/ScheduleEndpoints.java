/*
 * Stand-in for the portal server's schedule endpoints (part of the server stand-in PortalServer):
 * holidays and official schedules from the data file's "schedule" section, and the device
 * account's own entries and day stamps, kept in its state (register, edit, delete, list).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScheduleEndpoints {

    private static final String[] ENTRY_FIELDS = {
            "title", "location", "label_color", "comment", "all_day_flag", "start_date", "end_date"};

    private ScheduleEndpoints() {
    }

    static void register(PortalServer server) {
        server.add("api_schedule_index", req -> {
            JSONObject data = server.data().optJSONObject("schedule");
            JSONObject account = server.deviceAccount();
            return PortalServer.ok()
                    .put("japan_holidays", data == null ? new JSONArray() : data.getJSONArray("japan_holidays"))
                    .put("official_schedules", data == null ? new JSONArray() : data.getJSONArray("official_schedules"))
                    .put("schedules", list(account, "schedules"))
                    .put("stamps", list(account, "schedule_stamps"));
        });
        server.add("api_schedule_list", req ->
                PortalServer.ok().put("schedules", list(server.deviceAccount(), "schedules")));
        server.add("api_schedule_register", req -> {
            JSONObject entry = new JSONObject();
            String missing = copyEntry(req.params, entry);
            if (missing != null) {
                return PortalServer.reply(1, missing + " is missing");
            }
            int id = nextId(server, "next_schedule_id");
            list(server.deviceAccount(), "schedules").put(entry.put("id", id));
            return PortalServer.ok().put("id", id);
        });
        server.add("api_schedule_edit", req -> {
            JSONObject entry = find(list(server.deviceAccount(), "schedules"), req.params.optInt("id", -1));
            if (entry == null) {
                return PortalServer.reply(1, "no such schedule");
            }
            String missing = copyEntry(req.params, new JSONObject());
            if (missing != null) {
                return PortalServer.reply(1, missing + " is missing");
            }
            copyEntry(req.params, entry);
            return PortalServer.ok();
        });
        server.add("api_schedule_delete", req ->
                remove(list(server.deviceAccount(), "schedules"), req.params.optInt("id", -1))
                        ? PortalServer.ok() : PortalServer.reply(1, "no such schedule"));
        server.add("api_schedule_stamp_register", req -> {
            String date = req.params.optString("target_date", "");
            int stampId = req.params.optInt("schedule_stamp_id", 0);
            if (!date.matches("\\d{8}") || stampId < 1) {
                return PortalServer.reply(1, "target_date or schedule_stamp_id is wrong");
            }
            int id = nextId(server, "next_schedule_stamp_id");
            list(server.deviceAccount(), "schedule_stamps").put(new JSONObject()
                    .put("id", id).put("target_date", date).put("schedule_stamp_id", stampId));
            return PortalServer.ok().put("id", id);
        });
        server.add("api_schedule_stamp_delete", req ->
                remove(list(server.deviceAccount(), "schedule_stamps"), req.params.optInt("id", -1))
                        ? PortalServer.ok() : PortalServer.reply(1, "no such stamp"));
    }

    /** The account's list under the key, made on first use. */
    private static JSONArray list(JSONObject account, String key) throws JSONException {
        JSONArray list = account.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            account.put(key, list);
        }
        return list;
    }

    private static int nextId(PortalServer server, String key) throws JSONException {
        int id = server.data().optInt(key, 1);
        server.data().put(key, id + 1);
        return id;
    }

    /** Copies the entry fields; returns the name of the first missing one, or null. */
    private static String copyEntry(JSONObject from, JSONObject to) throws JSONException {
        for (String field : ENTRY_FIELDS) {
            if (!from.has(field)) {
                return field;
            }
            to.put(field, from.get(field));
        }
        return null;
    }

    private static JSONObject find(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean remove(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
}
