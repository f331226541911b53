package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.io.IOException;
import java.util.List;

import api.PaymentApiClient;
import config.ConfigManager;
import retrofit2.Response;

/**
 * The orders history requests made with the client's token: the details of one finished order
 * (/api/getOrderDetails) and the client's feedback on it (/api/sendOrderFeedback).
 */
public class OrdersHistoryLoader {

    private final Gson gson = new Gson();

    /** Loads the order's details into the item (marking them loaded) and returns the item. */
    public OrdersHistoryItem loadDetails(OrdersHistoryItem item) throws IOException {
        JsonObject data = data(PaymentApiClient.getApi().getOrderDetails(token(), item.getOrderId()));
        item.setHistoryItemDetails(gson.fromJson(data, OrderDetails.class));
        item.setDetailsLoaded(true);
        return item;
    }

    /**
     * Sends the feedback: the stars, the comment, how the client now sees the driver ("usual",
     * "favourite", "black"), the ready answers picked (their texts) and the photos' names. Returns
     * the feedback as the server keeps it.
     */
    public Feedback sendFeedback(OrdersHistoryItem item, int rating, String comment, String favoriteKind,
                                 List<String> answers, List<String> photos) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", item.getOrderId());
        body.addProperty("rating", rating);
        body.addProperty("comment", comment);
        body.addProperty("favorite_kind", favoriteKind);
        JsonArray answerArray = new JsonArray();
        if (answers != null) {
            for (String answer : answers) {
                answerArray.add(answer);
            }
        }
        body.add("answers", answerArray);
        JsonArray photoArray = new JsonArray();
        if (photos != null) {
            for (String photo : photos) {
                photoArray.add(photo);
            }
        }
        body.add("photos", photoArray);
        JsonObject data = data(PaymentApiClient.getApi().sendOrderFeedback(token(), body));
        return gson.fromJson(data.get("feedback"), Feedback.class);
    }

    private static String token() throws IOException {
        String token = ConfigManager.getInstance().getAuthToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("not signed in");
        }
        return token;
    }

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("orders history request failed: HTTP " + response.code());
        }
        if (!body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException(body.has("descr") ? body.get("descr").getAsString() : "orders history request failed");
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
