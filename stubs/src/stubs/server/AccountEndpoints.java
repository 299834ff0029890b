/*
 * Stand-in for the portal server's account endpoints (part of the server stand-in PortalServer):
 * takeover (mail check, auth codes mailed to an outbox in the server state, tokens, passwords,
 * login), account deletion, the personal profile and the member info.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Registers the account handlers on the given PortalServer; each handler first returns
 * StartEndpoints.refusal's answer when it gives one, and all state lives in server.data(). A
 * password is set in three calls, in order. First, please_wait_mail_status (81 when another
 * account holds the mail) or please_wait_request_authcode stores a six-digit code under
 * "auth_codes" and appends it to "outbox". Next, please_wait_request_token trades that code, once,
 * for a 24-character token under "tokens". Last, set or reset password spends the token only when
 * its mail matches and the password has at least 4 characters. Login matches the mail ignoring
 * case, compares the password, answers 80 on a second takeover and stores the account's index as
 * "device_account". Profile update turns a birthday such as "20010203" into "2001-2-3" by parsing
 * each part as an integer. The other handlers read or write the device account's "deleted" flag
 * and its "member_info".
 */
final class AccountEndpoints {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountEndpoints() {
    }

    static void register(PortalServer server) {
        // Mail check for registering this device's account: a mail of another account is 81.
        server.add("please_wait_mail_status", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            String mail = req.params.optString("mail", "");
            if (!mail.contains("@")) {
                return PortalServer.reply(1, "Invalid mail address.");
            }
            JSONObject owner = findByMail(server, mail);
            if (owner != null && owner != server.deviceAccount()) {
                return PortalServer.reply(81, "This mail address is used by another account.");
            }
            return PortalServer.ok().put("auth_code", sendCode(server, mail, server.deviceAccount()));
        });
        // Auth code for a registered mail (password reset).
        server.add("please_wait_request_authcode", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            String mail = req.params.optString("mail", "");
            JSONObject owner = findByMail(server, mail);
            if (owner == null) {
                return PortalServer.reply(1, "This mail address is not registered.");
            }
            return PortalServer.ok().put("auth_code", sendCode(server, mail, owner));
        });
        server.add("please_wait_request_token", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject codes = state(server, "auth_codes");
            String code = req.params.optString("auth_code", "");
            JSONObject pending = codes.optJSONObject(code);
            if (pending == null) {
                return PortalServer.reply(1, "The auth code is wrong.");
            }
            codes.remove(code);
            String token = random(24);
            state(server, "tokens").put(token, pending);
            return PortalServer.ok().put("token", token);
        });
        server.add("please_wait_set_password", req -> setPassword(server, req, true));
        server.add("please_wait_reset_password", req -> setPassword(server, req, false));
        // Login on a new device: the device takes the account over (80 when it was taken over).
        server.add("please_wait_login", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            String mail = req.params.optString("mail", "");
            JSONObject account = findByMail(server, mail);
            if (account == null || !req.params.optString("password").equals(account.optString("password"))) {
                return PortalServer.reply(1, "The mail address or password is wrong.");
            }
            if (account.optBoolean("taken_over")) {
                return PortalServer.reply(80, "This account has already been taken over.");
            }
            account.put("taken_over", true);
            JSONArray accounts = server.data().getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i) == account) {
                    server.data().put("device_account", i);
                }
            }
            return PortalServer.ok().put("user_unique_identifier", account.getString("uuid"));
        });
        server.add("api_result_status", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            server.deviceAccount().put("deleted", true);
            return PortalServer.ok();
        });
        // Profile: gender and a birthday of digits (yyyyMMdd), kept as yyyy-M-d.
        server.add("api_profile_update", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            int gender = req.params.optInt("gender", 0);
            String birthday = req.params.optString("birthday", "");
            if (gender < 1 || gender > 3 || !birthday.matches("\\d{8}")) {
                return PortalServer.reply(1, "The profile is incomplete.");
            }
            server.deviceAccount().put("gender", gender).put("birth_day",
                    Integer.parseInt(birthday.substring(0, 4)) + "-"
                            + Integer.parseInt(birthday.substring(4, 6)) + "-"
                            + Integer.parseInt(birthday.substring(6, 8)));
            return PortalServer.ok();
        });
        server.add("api_profile_detail_path", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject account = server.deviceAccount();
            return PortalServer.ok()
                    .put("mail_address", account.optString("mail", ""))
                    .put("gender", account.getInt("gender"))
                    .put("birth_day", account.getString("birth_day"));
        });
        server.add("api_user_info_path", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject info = server.deviceAccount().optJSONObject("member_info");
            if (info == null) {
                return PortalServer.reply(1, "No member info is registered.");
            }
            return PortalServer.ok()
                    .put("mail_address", info.getString("mail_address"))
                    .put("mail_notification", info.getInt("mail_notification"))
                    .put("name", info.getString("name"));
        });
        server.add("api_subscription_register_path", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject p = req.params;
            if (p.optString("name").isEmpty() || p.optString("mail_address").isEmpty()
                    || p.optString("birth_day").isEmpty() || p.optInt("gender") == 0) {
                return PortalServer.reply(1, "The member info is incomplete.");
            }
            server.deviceAccount().put("member_info", new JSONObject()
                    .put("name", p.getString("name"))
                    .put("mail_address", p.getString("mail_address"))
                    .put("mail_notification", p.optInt("mail_notification"))
                    .put("birth_day", p.getString("birth_day"))
                    .put("gender", p.getInt("gender")));
            return PortalServer.ok();
        });
        server.add("api_subscription_basic_path", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject info = server.deviceAccount().optJSONObject("member_info");
            JSONObject p = req.params;
            if (info == null) {
                return PortalServer.reply(1, "No member info is registered.");
            }
            if (p.optString("name").isEmpty() || p.optString("mail_address").isEmpty()) {
                return PortalServer.reply(1, "The member info is incomplete.");
            }
            info.put("name", p.getString("name"))
                    .put("mail_address", p.getString("mail_address"))
                    .put("mail_notification", p.optInt("mail_notification"));
            return PortalServer.ok();
        });
    }

    private static Object setPassword(PortalServer server, PortalServer.Request req, boolean register)
            throws JSONException {
        JSONObject refused = StartEndpoints.refusal(server, false);
        if (refused != null) {
            return refused;
        }
        String mail = req.params.optString("mail", "");
        String password = req.params.optString("password", "");
        JSONObject grant = state(server, "tokens").optJSONObject(req.params.optString("token", ""));
        if (grant == null || !grant.getString("mail").equals(mail)) {
            return PortalServer.reply(1, "The token is not valid for this mail address.");
        }
        if (password.length() < 4) {
            return PortalServer.reply(1, "The password is too short.");
        }
        state(server, "tokens").remove(req.params.getString("token"));
        JSONObject account = account(server, grant.getString("uuid"));
        if (register) {
            account.put("mail", mail);
        }
        account.put("password", password);
        return PortalServer.ok();
    }

    /** Makes an auth code for the mail, "sends" it into the outbox and keeps it. */
    private static String sendCode(PortalServer server, String mail, JSONObject account) throws JSONException {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        state(server, "auth_codes").put(code, new JSONObject().put("mail", mail).put("uuid", account.getString("uuid")));
        JSONArray outbox = server.data().optJSONArray("outbox");
        if (outbox == null) {
            outbox = new JSONArray();
            server.data().put("outbox", outbox);
        }
        outbox.put(new JSONObject().put("to", mail).put("auth_code", code));
        return code;
    }

    private static JSONObject findByMail(PortalServer server, String mail) throws JSONException {
        JSONArray accounts = server.data().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (mail.equalsIgnoreCase(accounts.getJSONObject(i).optString("mail"))) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject account(PortalServer server, String uuid) throws JSONException {
        JSONArray accounts = server.data().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (uuid.equals(accounts.getJSONObject(i).getString("uuid"))) {
                return accounts.getJSONObject(i);
            }
        }
        throw new JSONException("no account " + uuid);
    }

    private static JSONObject state(PortalServer server, String name) throws JSONException {
        JSONObject o = server.data().optJSONObject(name);
        if (o == null) {
            o = new JSONObject();
            server.data().put(name, o);
        }
        return o;
    }

    private static String random(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
