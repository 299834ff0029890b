/*
 * Stand-in for the portal server's voice alarm, my page and favourite-character endpoints (part
 * of the server stand-in PortalServer). The voice list page links each voice of the data file to
 * the app; the voice and image archives are built per request from the data file (a short tone
 * as "<filename>.wav" in a zip locked with this run's zip password, one picture per voice in the
 * image zip), and every archive is sent encrypted with this run's download key, as the app's
 * downloader expects. My page and the favourite slots are read from and written to the account.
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
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers the voice alarm, my page and favourite handlers on the given PortalServer. The list
 * page turns each entry of "voices" into a link, using the scheme and parameter names read from
 * server settings, and points it at VOICE_ZIP_PATH and IMAGE_ZIP_PATH on the server's base. Those
 * paths find the voice by filename or image_filename and zip one entry: the WAV tone locked with
 * key "fifth", or the picture with no password. The zip is then encrypted with
 * AES/CBC/PKCS5Padding, key "fourth" and IV "third"; the tone has 8000 / 5 = 1600 samples, so 44 +
 * 3200 bytes. My page and favourite setting need the account's "member" flag and a card under
 * my_page.cards keyed by its uuid, and otherwise refuse with 1 or 40 respectively. Favourites come
 * from the card until the account gets its own "oshichara_ids". Slot 2 needs a black card and a
 * filled slot 1; it is appended when the list holds one id, otherwise the slot's index is
 * overwritten.
 */
final class AlarmFavorEndpoints {

    /** Paths of the archives; the voice list page links to them. */
    static final String VOICE_ZIP_PATH = "/voice_alarm/voice.zip";
    static final String IMAGE_ZIP_PATH = "/voice_alarm/image.zip";

    private AlarmFavorEndpoints() {
    }

    static void register(PortalServer server) {
        server.add("scheme_voice_alarm_select",
                req -> new PortalServer.Binary("text/html; charset=UTF-8", voiceListPage(server)));
        server.addPath(VOICE_ZIP_PATH, req -> {
            JSONObject voice = findVoice(server, "filename", req.params.optString("filename"));
            if (voice == null) {
                return PortalServer.reply(1, "no such voice");
            }
            byte[] zip = zip(voice.getString("filename") + ".wav", tone(), server.key("fifth"));
            return new PortalServer.Binary("application/zip", encrypt(server, zip));
        });
        server.addPath(IMAGE_ZIP_PATH, req -> {
            JSONObject voice = findVoice(server, "image_filename", req.params.optString("image_filename"));
            if (voice == null) {
                return PortalServer.reply(1, "no such image");
            }
            byte[] zip = zip(voice.getString("image_filename") + ".jpg", picture(), null);
            return new PortalServer.Binary("application/zip", encrypt(server, zip));
        });
        server.add("api_my_page", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject account = server.deviceAccount();
            JSONObject page = myPage(server, account);
            if (page == null) {
                return PortalServer.reply(1, "my page is for members only");
            }
            return PortalServer.ok()
                    .put("member", page)
                    .put("explanation_url", server.data().getJSONObject("my_page").getString("explanation_url"));
        });
        server.add("api_favor_chara_list", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            return PortalServer.ok().put("oshicharas", server.data().getJSONArray("oshicharas"));
        });
        server.add("api_favor_set", req -> {
            JSONObject refused = StartEndpoints.refusal(server, false);
            if (refused != null) {
                return refused;
            }
            JSONObject account = server.deviceAccount();
            JSONObject card = card(server, account);
            if (card == null) {
                return PortalServer.reply(40, "my page is for members only");
            }
            int slot = req.params.optInt("set_no", 0);
            int charaId = req.params.optInt("oshichara_id", 0);
            if (character(server, charaId) == null || slot < 1 || slot > 2) {
                return PortalServer.reply(1, "invalid favourite");
            }
            if (slot == 2 && !card.optBoolean("black_card")) {
                return PortalServer.reply(1, "the second favourite is for black-card members");
            }
            JSONArray favors = favorIds(account, card);
            if (slot == 2 && favors.length() == 0) {
                return PortalServer.reply(1, "set the first favourite first");
            }
            if (slot == 2 && favors.length() == 1) {
                favors.put(charaId);
            } else {
                favors.put(slot - 1, charaId);
            }
            account.put("oshichara_ids", favors);
            return PortalServer.ok()
                    .put("err_status", 0)
                    .put("oshicharas", favorItems(server, favors));
        });
    }

    /** The voice list: one link per voice, in the app's selection scheme. */
    private static byte[] voiceListPage(PortalServer server) throws JSONException {
        String base = server.string("server_scheme") + "://" + server.string("hmac_auth");
        StringBuilder html = new StringBuilder("<html><body><ul>");
        JSONArray voices = server.data().getJSONArray("voices");
        for (int i = 0; i < voices.length(); i++) {
            JSONObject v = voices.getJSONObject(i);
            String link = server.string("pref_edit_mode_item1") + "://voice?"
                    + param(server, "voice_select_param_voice_id", String.valueOf(v.getInt("voice_id")))
                    + "&" + param(server, "voice_select_param_voice_text", v.getString("voice_text"))
                    + "&" + param(server, "voice_select_param_character_name", v.getString("character_name"))
                    + "&" + param(server, "voice_select_param_binary_url",
                            base + VOICE_ZIP_PATH + "?filename=" + v.getString("filename"))
                    + "&" + param(server, "voice_select_param_filename", v.getString("filename"))
                    + "&" + param(server, "voice_select_param_image_binary_url",
                            base + IMAGE_ZIP_PATH + "?image_filename=" + v.getString("image_filename"))
                    + "&" + param(server, "voice_select_param_image_filename", v.getString("image_filename"));
            html.append("<li><a href=\"").append(link.replace("&", "&amp;")).append("\">")
                    .append(v.getString("character_name")).append(": ").append(v.getString("voice_text"))
                    .append("</a></li>");
        }
        return html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String param(PortalServer server, String keySetting, String value) {
        return server.string(keySetting) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static JSONObject findVoice(PortalServer server, String field, String value) throws JSONException {
        JSONArray voices = server.data().getJSONArray("voices");
        for (int i = 0; i < voices.length(); i++) {
            if (voices.getJSONObject(i).getString(field).equals(value)) {
                return voices.getJSONObject(i);
            }
        }
        return null;
    }

    /** The member card of a member account, by its uuid; null for a non-member. */
    private static JSONObject card(PortalServer server, JSONObject account) throws JSONException {
        if (!account.optBoolean("member")) {
            return null;
        }
        return server.data().getJSONObject("my_page").getJSONObject("cards").optJSONObject(account.getString("uuid"));
    }

    private static JSONObject myPage(PortalServer server, JSONObject account) throws JSONException {
        JSONObject card = card(server, account);
        if (card == null) {
            return null;
        }
        JSONObject info = account.optJSONObject("member_info");
        return new JSONObject()
                .put("member_id", card.getString("member_id"))
                .put("name", info != null ? info.getString("name") : "")
                .put("birth_day", account.optString("birth_day"))
                .put("gender", genderText(account.optInt("gender")))
                .put("image_url", card.getString("image_url"))
                .put("duration", card.getString("duration"))
                .put("current_rank", card.getString("current_rank"))
                .put("real_card_present_lead_flag", card.optBoolean("real_card_present_lead") ? 1 : 0)
                .put("is_member_info_registered", info != null ? 1 : 0)
                .put("black_card_flag", card.optBoolean("black_card") ? 1 : 0)
                .put("oshicharas", favorItems(server, favorIds(account, card)));
    }

    private static String genderText(int gender) {
        return gender == 1 ? "男性" : gender == 2 ? "女性" : "";
    }

    /** The account's favourite character ids, slot 1 first; the card's until the user sets one. */
    private static JSONArray favorIds(JSONObject account, JSONObject card) throws JSONException {
        JSONArray ids = account.optJSONArray("oshichara_ids");
        if (ids == null) {
            ids = new JSONArray(card.optJSONArray("oshichara_ids") != null
                    ? card.getJSONArray("oshichara_ids").toString() : "[]");
        }
        return ids;
    }

    private static JSONArray favorItems(PortalServer server, JSONArray ids) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject chara = character(server, ids.getInt(i));
            items.put(new JSONObject().put("oshichara", chara).put("duration", (i + 1) + "ヶ月"));
        }
        return items;
    }

    private static JSONObject character(PortalServer server, int id) throws JSONException {
        JSONArray charas = server.data().getJSONArray("oshicharas");
        for (int i = 0; i < charas.length(); i++) {
            if (charas.getJSONObject(i).getInt("id") == id) {
                return charas.getJSONObject(i);
            }
        }
        return null;
    }

    /** A zip of one entry, locked with the password when one is given. */
    static byte[] zip(String entryName, byte[] content, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entryName);
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        try (ZipOutputStream out = new ZipOutputStream(bytes, password != null ? password.toCharArray() : null)) {
            out.putNextEntry(parameters);
            out.write(content);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** AES/CBC with this run's download key and iv. */
    static byte[] encrypt(PortalServer server, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(server.key("fourth").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(server.key("third").getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(plain);
    }

    /** A 0.2 s, 440 Hz tone as 8 kHz 16-bit mono PCM WAV. */
    static byte[] tone() {
        int rate = 8000;
        int samples = rate / 5;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.array();
    }

    /** A plain 1x1 picture for the alarm screen's background (BitmapFactory reads it by content). */
    static byte[] picture() {
        return java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    }
}
