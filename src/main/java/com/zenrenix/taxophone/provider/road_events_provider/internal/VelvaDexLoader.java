package com.zenrenix.taxophone.provider.road_events_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.PaymentApiClient;
import retrofit2.Response;

/**
 * The road events requests to the taxi server, made with the client's token: report an event
 * (a), the kinds of events (b) and the events there are now (c). The server address given is the
 * one the API client follows; without it, or without a token, nothing is requested.
 */
public final class VelvaDexLoader {

    private static final Gson GSON = new Gson();

    private VelvaDexLoader() {
    }

    /** Sends the report; true when the server took it. A missing report sends nothing. */
    public static Boolean a(RoadEventCreateRequest request, String serverIp, String loginToken) throws IOException {
        if (request == null) {
            return false;
        }
        requireSession(serverIp, loginToken);
        JsonObject body = GSON.toJsonTree(request).getAsJsonObject();
        data(PaymentApiClient.getApi().createRoadEvent(loginToken, body));
        return true;
    }

    /** The kinds of events ({@link RoadEventType}). */
    public static List b(String serverIp, String loginToken) throws IOException {
        requireSession(serverIp, loginToken);
        List<RoadEventType> types = new ArrayList<>();
        for (JsonElement element : items(data(PaymentApiClient.getApi().getRoadEventTypes(loginToken)), "types")) {
            types.add(GSON.fromJson(element, RoadEventType.class));
        }
        return types;
    }

    /** The events there are now, as the server's JSON objects. */
    public static List c(String serverIp, String loginToken) throws IOException {
        requireSession(serverIp, loginToken);
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement element : items(data(PaymentApiClient.getApi().getRoadEvents(loginToken)), "events")) {
            if (element.isJsonObject()) {
                events.add(element.getAsJsonObject());
            }
        }
        return events;
    }

    private static void requireSession(String serverIp, String loginToken) throws IOException {
        if (serverIp == null || serverIp.isEmpty() || loginToken == null || loginToken.isEmpty()) {
            throw new IOException("no server session for road events");
        }
    }

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("road events request failed: HTTP " + response.code());
        }
        if (!body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("road events request failed: " + (body.has("descr") ? body.get("descr").getAsString() : "no code"));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray items(JsonObject data, String name) {
        JsonElement items = data.get(name);
        return items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray();
    }
}
