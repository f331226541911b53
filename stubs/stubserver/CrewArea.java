package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The order-following screen's part of the server stand-in: the chat between client and driver,
 * the client's auction price, order acceleration and the cancel reasons. Orders themselves live
 * in the "orders" table kept by {@link OrdersArea} (keyed by order id); these endpoints only act
 * on orders found there, for a client whose auth_token is known ({@link AuthArea}).
 *
 * State: "chat_messages" (order id -> messages), auction orders take a crew's offer (OrdersArea keeps the offers),
 * "accelerations" (order id -> total extra paid), "driver_notices" (order id -> times the driver
 * was told the client is coming), "cancel_reasons" (reason id -> name). The driver writes to the
 * client when the crew reaches the pickup (OrdersArea calls driverSays).
 */
public final class CrewArea implements TaxiServerStub.Area {

    public static final int ERROR_NO_ORDER = 401;
    public static final int ERROR_BAD_VALUE = 402;

    /** Reasons the server offers when the client cancels an order, until a test replaces them. */
    private static final String[] DEFAULT_CANCEL_REASONS = {
            "Driver is late", "Changed my plans", "Ordered by mistake", "Found another car"};

    private static final AtomicLong nextMessageId = new AtomicLong(1);

    @Override
    public void register(TaxiServerStub server) {
        Map<String, List<JsonObject>> messages = server.table("chat_messages");
        Map<String, Double> accelerations = server.table("accelerations");
        Map<String, Integer> notices = server.table("driver_notices");
        Map<String, String> reasons = server.table("cancel_reasons");
        if (reasons.isEmpty()) {
            for (int i = 0; i < DEFAULT_CANCEL_REASONS.length; i++) {
                reasons.put(String.valueOf(i + 1), DEFAULT_CANCEL_REASONS[i]);
            }
        }

        // Chat: messages of the order newer than last_id (all when absent), oldest first.
        server.route("/api/getOrderMessages", req -> {
            String orderId = order(server, req);
            long lastId = parseLong(req.param("last_id"), 0L);
            JsonArray list = new JsonArray();
            for (JsonObject message : messagesOf(messages, orderId)) {
                if (message.get("id").getAsLong() > lastId) {
                    list.add(message.deepCopy());
                }
            }
            JsonObject data = new JsonObject();
            data.add("messages", list);
            return data;
        });

        // Chat: the client's message to the driver; answers the new message's id and time.
        server.route("/api/sendMessage", req -> {
            String orderId = order(server, req);
            String text = req.require("text").trim();
            if (text.isEmpty()) {
                throw new TaxiServerStub.ApiError(ERROR_BAD_VALUE, "empty message");
            }
            JsonObject message = new JsonObject();
            message.addProperty("id", nextMessageId.getAndIncrement());
            message.addProperty("sender_type", "client");
            message.addProperty("receiver_type", "driver");
            message.addProperty("text", text);
            message.addProperty("time", now());
            messagesOf(messages, orderId).add(message);
            JsonObject data = new JsonObject();
            data.addProperty("message_id", message.get("id").getAsLong());
            data.addProperty("time", message.get("time").getAsString());
            return data;
        });

        // "I'm coming": the driver of the order is told the client is on the way.
        server.route("/api/notifyDriver", req -> {
            String orderId = order(server, req);
            notices.merge(orderId, 1, Integer::sum);
            return new JsonObject();
        });

        // Auction: the client takes the offer of one of the crews; the crew is then sent to the order.
        // An order that is no auction one goes to the free crew the client chose from the list.
        server.route("/api/submitAuction", req -> {
            JsonObject order = (JsonObject) server.table("orders").get(order(server, req));
            String crewId = req.require("crew_id");
            if (!order.get("is_auction").getAsBoolean()) {
                if (!OrdersArea.giveToCrew(server, order, Integer.parseInt(crewId))) {
                    throw new TaxiServerStub.ApiError(ERROR_BAD_VALUE, "crew " + crewId + " can't take the order");
                }
                return new JsonObject();
            }
            if (!order.get("auction_in_progress").getAsBoolean() || !offered(order, crewId)) {
                throw new TaxiServerStub.ApiError(ERROR_BAD_VALUE, "no offer of crew " + crewId);
            }
            // The crew took another order meanwhile ("crews"' free): its offer no longer stands.
            JsonObject crew = server.<JsonObject>table("crews").get(crewId);
            if (crew != null && crew.has("free") && !crew.get("free").getAsBoolean()) {
                throw new TaxiServerStub.ApiError(ERROR_BAD_VALUE, "crew " + crewId + " took another order");
            }
            order.addProperty("_requested_crew", Integer.parseInt(crewId));
            order.addProperty("auction_in_progress", false);
            order.remove("auction_drivers");
            return new JsonObject();
        });

        // Auction: the client withdraws the offer taken before the crew took the order.
        server.route("/api/deleteAuction", req -> {
            JsonObject order = (JsonObject) server.table("orders").get(order(server, req));
            if (order.get("_requested_crew").getAsInt() != Integer.parseInt(req.require("crew_id")) || order.has("crew_info")) {
                throw new TaxiServerStub.ApiError(ERROR_BAD_VALUE, "that offer was not taken or the crew is on the way");
            }
            order.addProperty("_requested_crew", 0);
            order.addProperty("auction_in_progress", true);
            return new JsonObject();
        });

        // Acceleration: the client adds to the order's price; answers the total added so far.
        server.route("/api/accelerateOrder", req -> {
            String orderId = order(server, req);
            double amount = parseDouble(req.require("acceleration"));
            if (amount <= 0) {
                throw new TaxiServerStub.ApiError(ERROR_BAD_VALUE, "acceleration must be positive");
            }
            double total = accelerations.merge(orderId, amount, Double::sum);
            JsonObject data = new JsonObject();
            data.addProperty("acceleration", total);
            return data;
        });

        // Cancel reasons: the list the client picks from when cancelling.
        server.route("/api/getOrderCancelReasons", req -> {
            AuthArea.phoneOf(server, req.param("auth_token"));
            JsonArray list = new JsonArray();
            reasons.entrySet().stream()
                    .sorted((a, b) -> Long.compare(parseLong(a.getKey(), 0L), parseLong(b.getKey(), 0L)))
                    .forEach(e -> {
                        JsonObject reason = new JsonObject();
                        reason.addProperty("id", parseLong(e.getKey(), 0L));
                        reason.addProperty("name", e.getValue());
                        list.add(reason);
                    });
            JsonObject data = new JsonObject();
            data.add("reasons", list);
            return data;
        });
    }

    /** The order id of the request, checked against the token and the orders table. */
    private static String order(TaxiServerStub server, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        AuthArea.phoneOf(server, req.param("auth_token"));
        String orderId = req.require("order_id");
        Map<String, Object> orders = server.table("orders");
        if (!orders.containsKey(orderId)) {
            throw new TaxiServerStub.ApiError(ERROR_NO_ORDER, "no such order: " + orderId);
        }
        return orderId;
    }

    private static boolean offered(JsonObject order, String crewId) {
        if (order.has("auction_drivers")) {
            for (com.google.gson.JsonElement offer : order.getAsJsonArray("auction_drivers")) {
                if (crewId.equals(offer.getAsJsonObject().get("crew_id").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The order's driver writes to the client. */
    static void driverSays(TaxiServerStub server, String orderId, String text) {
        Map<String, List<JsonObject>> messages = server.table("chat_messages");
        JsonObject message = new JsonObject();
        message.addProperty("id", nextMessageId.getAndIncrement());
        message.addProperty("sender_type", "driver");
        message.addProperty("receiver_type", "client");
        message.addProperty("text", text);
        message.addProperty("time", now());
        messagesOf(messages, orderId).add(message);
    }

    private static List<JsonObject> messagesOf(Map<String, List<JsonObject>> messages, String orderId) {
        return messages.computeIfAbsent(orderId, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static long parseLong(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static double parseDouble(String value) throws TaxiServerStub.ApiError {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "not a number: " + value);
        }
    }
}
