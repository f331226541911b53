package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The client's orders history (with each order's details and the client's feedback), the news of
 * each city, the road events the clients report, and the taxi company of each service.
 * <ul>
 * <li>"orders_history": phone -> the client's finished and canceled orders, newest first, each
 * {"order":{...list fields...},"details":{...details...}}; orders get there through
 * {@link #recordOrder} (the orders area calls it when an order ends).</li>
 * <li>"history_crews": crew id + driver id -> the crew that drove a history order.</li>
 * <li>"news": city id -> the city's entries; "news_version": city id -> the version of the list.</li>
 * <li>"road_event_types", "road_events": id -> the kind / the event.</li>
 * <li>"taxi_companies": service key -> {"timestamp":N,"taxi_company":{...}}.</li>
 * </ul>
 */
public final class HistoryArea implements TaxiServerStub.Area {
    public static final int ERROR_NO_ORDER = 301;
    public static final int ERROR_FEEDBACK_GIVEN = 302;
    public static final int ERROR_NOT_RATEABLE = 303;
    public static final int ERROR_NO_COMPANY = 304;
    public static final int ERROR_NO_EVENT_TYPE = 305;

    private static final AtomicLong ids = new AtomicLong(1000);

    /**
     * Adds an order that ended (finished or canceled) to the client's history, newest first.
     * order has the list fields (order_id, create_time, state, addresses, sum, ...); details the
     * detail fields (crew_id, driver_id, crew_group_id, sums, trip_time, trip_distance,
     * fiscal_operations...); crew (the crew_info of the order, keyed by its crew_id and driver_id),
     * when the order had one, is kept for the history's crews.
     */
    public static void recordOrder(TaxiServerStub server, String phone, JsonObject order, JsonObject details, JsonObject crew) {
        Map<String, JsonArray> history = server.table("orders_history");
        JsonObject entry = new JsonObject();
        entry.add("order", order.deepCopy());
        entry.add("details", details != null ? details.deepCopy() : new JsonObject());
        synchronized (history) {
            JsonArray list = history.computeIfAbsent(AuthArea.digits(phone), p -> new JsonArray());
            long orderId = order.get("order_id").getAsLong();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAsJsonObject().getAsJsonObject("order").get("order_id").getAsLong() == orderId) {
                    list.remove(i);
                    break;
                }
            }
            JsonArray updated = new JsonArray();
            updated.add(entry);
            updated.addAll(list);
            history.put(AuthArea.digits(phone), updated);
        }
        if (crew != null && crew.has("crew_id")) {
            Map<String, JsonObject> crews = server.table("history_crews");
            String driver = crew.has("driver_id") ? crew.get("driver_id").getAsString() : "0";
            crews.put(crew.get("crew_id").getAsString() + "_" + driver, crew.deepCopy());
        }
    }

    @Override
    public void register(TaxiServerStub server) {
        seed(server);
        registerHistory(server);
        registerNews(server);
        registerRoadEvents(server);
        registerCompanies(server);
    }

    // ---- orders history and feedback

    private void registerHistory(TaxiServerStub server) {
        Map<String, JsonArray> history = server.table("orders_history");
        Map<String, JsonObject> crews = server.table("history_crews");

        server.route("/api/getOrdersHistory", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            JsonArray orders = new JsonArray();
            JsonArray usedCrews = new JsonArray();
            List<String> crewKeys = new ArrayList<>();
            JsonArray list = history.get(phone);
            if (list != null) {
                synchronized (history) {
                    for (JsonElement element : list) {
                        JsonObject entry = element.getAsJsonObject();
                        orders.add(entry.getAsJsonObject("order").deepCopy());
                        JsonObject details = entry.getAsJsonObject("details");
                        if (details.has("crew_id")) {
                            String key = details.get("crew_id").getAsString() + "_"
                                    + (details.has("driver_id") ? details.get("driver_id").getAsString() : "0");
                            JsonObject crew = crews.get(key);
                            if (crew != null && !crewKeys.contains(key)) {
                                crewKeys.add(key);
                                usedCrews.add(crew.deepCopy());
                            }
                        }
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("orders", orders);
            data.add("crews", usedCrews);
            return data;
        });

        server.route("/api/getOrderDetails", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            JsonObject entry = findOrder(history, phone, Long.parseLong(req.require("order_id")));
            synchronized (history) {
                return entry.getAsJsonObject("details").deepCopy();
            }
        });

        server.route("/api/sendOrderFeedback", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            JsonObject entry = findOrder(history, phone, Long.parseLong(req.require("order_id")));
            int rating = Integer.parseInt(req.require("rating"));
            if (rating < 1 || rating > 5) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "rating must be 1 to 5");
            }
            String comment = req.param("comment");
            if (rating <= 2 && (comment == null || comment.trim().isEmpty())) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "a low rating needs a comment");
            }
            synchronized (history) {
                JsonObject order = entry.getAsJsonObject("order");
                if (!order.has("state") || !"finished".equalsIgnoreCase(order.get("state").getAsString())) {
                    throw new TaxiServerStub.ApiError(ERROR_NOT_RATEABLE, "only a finished order can be rated");
                }
                JsonObject details = entry.getAsJsonObject("details");
                if (details.has("feedback") && details.getAsJsonObject("feedback").get("rating").getAsInt() > 0) {
                    throw new TaxiServerStub.ApiError(ERROR_FEEDBACK_GIVEN, "the order is rated already");
                }
                JsonObject feedback = new JsonObject();
                feedback.addProperty("rating", rating);
                feedback.addProperty("comment", comment != null ? comment.trim() : "");
                if (req.body.has("answers")) {
                    feedback.add("answers", req.body.get("answers").deepCopy());
                }
                if (req.body.has("photos")) {
                    feedback.add("photos", req.body.get("photos").deepCopy());
                }
                String kind = req.param("favorite_kind");
                feedback.addProperty("favorite_kind", kind != null ? kind : "usual");
                details.add("feedback", feedback);
                // The client's mark of the driver stays on the crew the history lists with the order.
                if (details.has("crew_id")) {
                    JsonObject crew = crews.get(details.get("crew_id").getAsString() + "_"
                            + (details.has("driver_id") ? details.get("driver_id").getAsString() : "0"));
                    if (crew != null) {
                        crew.addProperty("favorite_kind", feedback.get("favorite_kind").getAsString());
                        crew.addProperty("is_favorite", "favourite".equals(feedback.get("favorite_kind").getAsString()));
                    }
                }
                JsonObject data = new JsonObject();
                JsonObject shown = new JsonObject();
                shown.addProperty("rating", rating);
                shown.addProperty("comment", feedback.get("comment").getAsString());
                data.add("feedback", shown);
                return data;
            }
        });
    }

    private static JsonObject findOrder(Map<String, JsonArray> history, String phone, long orderId) throws TaxiServerStub.ApiError {
        JsonArray list = history.get(phone);
        if (list != null) {
            synchronized (history) {
                for (JsonElement element : list) {
                    JsonObject entry = element.getAsJsonObject();
                    if (entry.getAsJsonObject("order").get("order_id").getAsLong() == orderId) {
                        return entry;
                    }
                }
            }
        }
        throw new TaxiServerStub.ApiError(ERROR_NO_ORDER, "no such order in the history: " + orderId);
    }

    // ---- news

    private void registerNews(TaxiServerStub server) {
        Map<String, JsonArray> news = server.table("news");
        Map<String, Integer> versions = server.table("news_version");
        server.route("/api/getNews", req -> {
            String city = req.require("city_id");
            JsonObject data = new JsonObject();
            JsonArray items = news.get(city);
            synchronized (news) {
                data.addProperty("version", versions.getOrDefault(city, items == null || items.size() == 0 ? -100 : 1));
                data.add("items", items != null ? items.deepCopy() : new JsonArray());
            }
            return data;
        });
    }

    /** Adds (or replaces, by id, with a newer version) an entry of the city's news. */
    public static void putNews(TaxiServerStub server, String city, JsonObject item) {
        Map<String, JsonArray> news = server.table("news");
        Map<String, Integer> versions = server.table("news_version");
        synchronized (news) {
            JsonArray list = news.computeIfAbsent(city, c -> new JsonArray());
            long id = item.get("id").getAsLong();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAsJsonObject().get("id").getAsLong() == id) {
                    list.remove(i);
                    break;
                }
            }
            list.add(item.deepCopy());
            versions.merge(city, 1, Integer::sum);
        }
    }

    // ---- road events

    private void registerRoadEvents(TaxiServerStub server) {
        Map<String, JsonObject> types = server.table("road_event_types");
        Map<String, JsonObject> events = server.table("road_events");

        server.route("/api/getRoadEventTypes", req -> {
            AuthArea.phoneOf(server, req.require("token"));
            JsonArray list = new JsonArray();
            types.values().stream()
                    .sorted((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()))
                    .forEach(t -> list.add(t.deepCopy()));
            JsonObject data = new JsonObject();
            data.add("types", list);
            return data;
        });

        server.route("/api/getRoadEvents", req -> {
            AuthArea.phoneOf(server, req.require("token"));
            JsonArray list = new JsonArray();
            events.values().stream()
                    .sorted((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()))
                    .forEach(e -> list.add(e.deepCopy()));
            JsonObject data = new JsonObject();
            data.add("events", list);
            return data;
        });

        server.route("/api/createRoadEvent", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            String typeId = req.require("type_id");
            if (!types.containsKey(typeId)) {
                throw new TaxiServerStub.ApiError(ERROR_NO_EVENT_TYPE, "no such road event type: " + typeId);
            }
            double lat = Double.parseDouble(req.require("lat"));
            double lon = Double.parseDouble(req.require("lon"));
            if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "wrong coordinates");
            }
            long id = ids.incrementAndGet();
            JsonObject event = new JsonObject();
            event.addProperty("id", id);
            event.addProperty("type_id", Long.parseLong(typeId));
            event.addProperty("lat", lat);
            event.addProperty("lon", lon);
            event.addProperty("comment", req.param("comment"));
            event.addProperty("create_time", System.currentTimeMillis() / 1000L);
            event.addProperty("author", phone);
            events.put(String.valueOf(id), event);
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            return data;
        });
    }

    // ---- taxi companies

    private void registerCompanies(TaxiServerStub server) {
        Map<String, JsonObject> companies = server.table("taxi_companies");
        server.route("/api/getTaxiCompany", req -> {
            JsonObject company = companies.get(req.require("vtm_key"));
            if (company == null) {
                throw new TaxiServerStub.ApiError(ERROR_NO_COMPANY, "no taxi company for the service");
            }
            return company.deepCopy();
        });
    }

    // ---- the state a fresh server starts with

    private static void seed(TaxiServerStub server) {
        Map<String, JsonObject> types = server.table("road_event_types");
        if (types.isEmpty()) {
            String[] names = {"Accident", "Road works", "Traffic jam", "Police"};
            for (int i = 0; i < names.length; i++) {
                JsonObject type = new JsonObject();
                type.addProperty("id", i + 1);
                type.addProperty("name", names[i]);
                types.put(String.valueOf(i + 1), type);
            }
        }
        Map<String, JsonObject> companies = server.table("taxi_companies");
        if (companies.isEmpty()) {
            JsonObject company = new JsonObject();
            company.addProperty("name", "City Taxi LLC");
            company.addProperty("email", "support@city-taxi.example");
            JsonArray phones = new JsonArray();
            phones.add(phone("Office", "+74950000001"));
            phones.add(phone("Dispatcher", "+74950000002"));
            company.add("phones", phones);
            JsonObject chats = new JsonObject();
            chats.addProperty("telegram", "https://t.me/city_taxi_support");
            company.add("chats", chats);
            JsonObject entry = new JsonObject();
            entry.addProperty("timestamp", 1L);
            entry.add("taxi_company", company);
            companies.put("city-taxi", entry);
        }
        Map<String, JsonArray> news = server.table("news");
        if (news.isEmpty()) {
            long now = System.currentTimeMillis() / 1000L;
            putNews(server, "1", newsItem(1, "Night rides in Moscow", "Trips between midnight and 6 am are 10% cheaper.", now - 86400, false));
            putNews(server, "1", newsItem(2, "Bring a friend", "Share your code: you both get bonuses.", now - 3600, true));
            putNews(server, "2", newsItem(3, "City Taxi in Kazan", "Order a car in Kazan from the app now.", now - 7200, false));
        }
    }

    private static JsonObject phone(String title, String number) {
        JsonObject phone = new JsonObject();
        phone.addProperty("title", title);
        phone.addProperty("phone", number);
        return phone;
    }

    private static JsonObject newsItem(long id, String header, String body, long createTime, boolean action) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("header", header);
        item.addProperty("body", body);
        item.addProperty("create_time", createTime);
        item.addProperty("is_action", action);
        item.addProperty("version", 1);
        return item;
    }
}
