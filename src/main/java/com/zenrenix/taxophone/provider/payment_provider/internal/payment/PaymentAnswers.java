package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import config.ConfigManager;
import retrofit2.Response;

/**
 * Reads the taxi server's payment answers {"code":N,"descr":...,"data":...}: the data of a
 * successful answer, or an IOException whose message is the server's code.
 */
public final class PaymentAnswers {
    private PaymentAnswers() {
    }

    /** The client's token the payment endpoints take. */
    public static String token() {
        return ConfigManager.getInstance().getAuthToken();
    }

    /** A request body with the given name/value pairs (values: strings, numbers, booleans or JSON). */
    public static JsonObject params(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value == null) {
                continue;
            }
            if (value instanceof JsonElement) {
                json.add(name, (JsonElement) value);
            } else if (value instanceof Number) {
                json.addProperty(name, (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(name, (Boolean) value);
            } else {
                json.addProperty(name, value.toString());
            }
        }
        return json;
    }

    public static JsonElement data(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        JsonObject body = response.body();
        JsonElement code = body.get("code");
        if (code == null || code.isJsonNull()) {
            throw new IOException();
        }
        if (code.getAsInt() != 0) {
            throw new IOException(String.valueOf(code.getAsInt()));
        }
        JsonElement data = body.get("data");
        return data != null ? data : new JsonObject();
    }

    /** The data as an object: an answer without an object data is an error. */
    public static JsonObject object(Response<JsonObject> response) throws IOException {
        JsonElement data = data(response);
        if (!data.isJsonObject()) {
            throw new IOException();
        }
        return data.getAsJsonObject();
    }
}
