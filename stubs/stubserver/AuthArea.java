package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sign-in by SMS and the client's profile fields. startAuth issues a four-digit code for a phone
 * number (kept in the "auth_codes" table, so a run can read it with {@link #issuedCode}); endAuth
 * checks it and issues a token ("auth_tokens": token -> phone; logout ends it); the profile ("client_profiles":
 * phone -> field -> value) is read and updated with that token (the fields to update are the
 * JSON body). The client's notification settings ("client_settings": phone -> setting -> on/off)
 * are read and changed the same way.
 */
public final class AuthArea implements TaxiServerStub.Area {
    public static final int ERROR_WRONG_CODE = 201;
    public static final int ERROR_NO_CODE = 202;
    public static final int ERROR_TOO_EARLY = 203;
    public static final int ERROR_BAD_TOKEN = 401;
    /** Seconds before another code may be sent to the same number. */
    public static final int NEXT_REQUEST_SECONDS = 60;
    /** The profile fields a client must have. */
    static final String[] REQUIRED_FIELDS = {"name"};
    /** The profile's fields; "photo" is the client's picture, a JPEG in base64. */
    static final String[] FIELDS = {"name", "email", "photo"};
    /** The client's notification settings, all on for a new client. */
    static final String[] SETTINGS = {"mail_info", "sms_notify", "calls_notify"};

    private final SecureRandom random = new SecureRandom();

    /** The code last issued to the phone number (digits only), or null. */
    public static String issuedCode(String phone) {
        TaxiServerStub server = TaxiServerStub.get();
        if (server == null) {
            return null;
        }
        Map<String, String[]> codes = server.table("auth_codes");
        String[] issued = codes.get(digits(phone));
        return issued == null ? null : issued[0];
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** The phone number the token was issued to; an unknown token is an error. */
    static String phoneOf(TaxiServerStub server, String token) throws TaxiServerStub.ApiError {
        Map<String, String> tokens = server.table("auth_tokens");
        String phone = token == null ? null : tokens.get(token);
        if (phone == null) {
            throw new TaxiServerStub.ApiError(ERROR_BAD_TOKEN, "not authorized");
        }
        return phone;
    }

    @Override
    public void register(TaxiServerStub server) {
        Map<String, String[]> codes = server.table("auth_codes");
        Map<String, String> tokens = server.table("auth_tokens");
        Map<String, Map<String, String>> profiles = server.table("client_profiles");

        server.route("/api/startAuth", req -> {
            String phone = digits(req.require("phone"));
            if (phone.length() < 11) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "wrong phone number");
            }
            long now = System.currentTimeMillis();
            String[] previous = codes.get(phone);
            if (previous != null && now - Long.parseLong(previous[1]) < NEXT_REQUEST_SECONDS * 1000L) {
                throw new TaxiServerStub.ApiError(ERROR_TOO_EARLY, "a code was sent a moment ago");
            }
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(phone, new String[] {code, String.valueOf(now)});
            JsonObject data = new JsonObject();
            data.addProperty("code_length", code.length());
            data.addProperty("next_request_in", NEXT_REQUEST_SECONDS);
            return data;
        });

        server.route("/api/endAuth", req -> {
            String phone = digits(req.require("phone"));
            String code = digits(req.require("code"));
            String[] issued = codes.get(phone);
            if (issued == null) {
                throw new TaxiServerStub.ApiError(ERROR_NO_CODE, "no code was sent to this number");
            }
            if (!issued[0].equals(code)) {
                throw new TaxiServerStub.ApiError(ERROR_WRONG_CODE, "wrong code");
            }
            codes.remove(phone);
            String token = UUID.randomUUID().toString();
            tokens.put(token, phone);
            Map<String, String> profile = profiles.computeIfAbsent(phone, p -> new ConcurrentHashMap<>());
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            data.addProperty("phone", phone);
            JsonArray missing = new JsonArray();
            for (String field : REQUIRED_FIELDS) {
                String value = profile.get(field);
                if (value == null || value.isEmpty()) {
                    missing.add(field);
                }
            }
            data.add("missing_fields", missing);
            return data;
        });

        server.route("/api/getClientFields", req -> {
            String phone = phoneOf(server, req.require("token"));
            Map<String, String> profile = profiles.computeIfAbsent(phone, p -> new ConcurrentHashMap<>());
            JsonArray fields = new JsonArray();
            for (String key : FIELDS) {
                JsonObject field = new JsonObject();
                field.addProperty("key", key);
                field.addProperty("value", profile.get(key));
                boolean required = false;
                for (String r : REQUIRED_FIELDS) {
                    required |= r.equals(key);
                }
                field.addProperty("required", required);
                fields.add(field);
            }
            JsonObject data = new JsonObject();
            data.addProperty("phone", phone);
            data.add("fields", fields);
            return data;
        });

        server.route("/api/updateClientFields", req -> {
            String phone = phoneOf(server, req.require("token"));
            Map<String, String> profile = profiles.computeIfAbsent(phone, p -> new ConcurrentHashMap<>());
            for (Map.Entry<String, JsonElement> entry : req.body.entrySet()) {
                boolean known = false;
                for (String key : FIELDS) {
                    known |= key.equals(entry.getKey());
                }
                if (!known) {
                    throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "unknown field: " + entry.getKey());
                }
                profile.put(entry.getKey(), entry.getValue().getAsString());
            }
            return new JsonObject();
        });
        server.route("/api/logout", req -> {
            String token = req.require("token");
            phoneOf(server, token);
            tokens.remove(token);
            return new JsonObject();
        });

        Map<String, Map<String, Boolean>> settings = server.table("client_settings");

        server.route("/api/getClientSettings", req -> {
            String phone = phoneOf(server, req.require("token"));
            return settingsOf(settings, profiles, phone);
        });

        server.route("/api/updateClientSettings", req -> {
            String phone = phoneOf(server, req.require("token"));
            Map<String, Boolean> current = settings.computeIfAbsent(phone, p -> newSettings());
            for (Map.Entry<String, JsonElement> entry : req.body.entrySet()) {
                boolean known = false;
                for (String key : SETTINGS) {
                    known |= key.equals(entry.getKey());
                }
                if (!known) {
                    throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "unknown setting: " + entry.getKey());
                }
                current.put(entry.getKey(), entry.getValue().getAsBoolean());
            }
            return settingsOf(settings, profiles, phone);
        });
    }

    private static Map<String, Boolean> newSettings() {
        Map<String, Boolean> map = new ConcurrentHashMap<>();
        for (String key : SETTINGS) {
            map.put(key, Boolean.TRUE);
        }
        return map;
    }

    private static JsonObject settingsOf(Map<String, Map<String, Boolean>> settings,
                                         Map<String, Map<String, String>> profiles, String phone) {
        Map<String, Boolean> current = settings.computeIfAbsent(phone, p -> newSettings());
        JsonObject data = new JsonObject();
        for (String key : SETTINGS) {
            data.addProperty(key, current.get(key));
        }
        Map<String, String> profile = profiles.get(phone);
        String email = profile == null ? null : profile.get("email");
        data.addProperty("has_email", email != null && !email.isEmpty());
        return data;
    }
}
