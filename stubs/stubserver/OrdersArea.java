package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The orders part of the server stand-in: the orders themselves and what the app asks before
 * making one.
 * <p>
 * Orders live in the "orders" table (order id as text -> the order as the app reads it from
 * getOrderState, with the server's own fields under keys starting with "_"). A new order searches
 * for a crew; then, as time passes, the nearest free crew of its group (from the "crews" table
 * kept by {@link C1Area}) is assigned, drives to the pickup, waits there, drives the client along
 * the addresses and finishes with a bill (an order whose bill has a card part waits, calc_completed,
 * until its card payment goes through at the gateway, see PaymentArea). How long each step takes is in "order_timing" (step ->
 * seconds), so a run may make it faster. The state is brought up to date whenever the order is
 * asked for. The crew's moves are written back to the "crews" table and kept as the order's track.
 * <p>
 * Also here: the city's crew groups with their tariffs ("crew_groups"), the requirements an order
 * may carry ("requirements"), the cost of a trip before it is ordered, the company's order form
 * settings ("order_settings"), crews near a point, cancelling (with its penalty), the route
 * transport's lines ("routes"), and promo and invitation codes ("promo_codes": code -> code;
 * "client_promo_codes": phone -> codes the client applied).
 */
public final class OrdersArea implements TaxiServerStub.Area {

    public static final int ERROR_INSUFFICIENT_DATA = 100;
    public static final int ERROR_NO_ORDER = 104;
    public static final int ERROR_CREW_UNAVAILABLE = 114;
    public static final int ERROR_CREW_NOT_FOUND = 115;
    public static final int ERROR_NO_TRACK = 116;
    public static final int ERROR_INCORRECT_ATTR = 135;
    public static final int ERROR_PROMO_EXPIRED = 137;
    public static final int ERROR_PROMO_LIMIT = 138;
    public static final int ERROR_PROMO_USED = 139;
    public static final int ERROR_INSUFFICIENT_FUNDS = 151;
    public static final int ERROR_ORDER_CLOSED = 156;
    public static final int ERROR_CANNOT_CANCEL = 169;
    public static final int ERROR_REFERRAL_USED = 170;
    public static final int ERROR_UNKNOWN_CODE = 110;
    public static final int ERROR_DRIVER_UNREACHABLE = 179;

    /** The order's steps in their order. */
    static final String NEW = "new";
    static final String CREW_ASSIGNED = "crew_assigned";
    static final String MOVING = "moving_to_source_address";
    static final String AT_PLACE = "crew_at_place";
    static final String INSIDE = "client_inside";
    static final String FINISHED = "finished";
    static final String ABORTED = "aborted";
    static final String CALC_COMPLETED = "calc_completed";

    /** A crew farther than this from the pickup is not sent, metres. */
    private static final double SEARCH_RADIUS = 20_000.0;
    /** Crews near a point are looked for this far when the app names no radius, metres. */
    private static final double NEARBY_RADIUS = 10_000.0;
    /** Free waiting at the pickup, minutes. */
    private static final int FREE_WAITING_MINUTES = 5;
    /** An order made for later starts being served this long before its time. */
    private static final long PRIOR_LEAD_MS = 30L * 60_000L;
    /** A finished or cancelled order stays among the client's current orders this long. */
    private static final long CLOSED_SHOWN_MS = 10L * 60_000L;

    private final AtomicLong nextOrderId = new AtomicLong(10_000L);

    @Override
    public void register(TaxiServerStub server) {
        Map<String, Object> orders = server.table("orders");
        Map<String, String> guids = server.table("order_guids");
        Map<String, Object> timing = server.table("order_timing");
        Map<String, JsonObject> groups = server.table("crew_groups");
        Map<String, JsonObject> requirements = server.table("requirements");
        Map<String, Object> settings = server.table("order_settings");
        Map<String, JsonObject> routes = server.table("routes");
        Map<String, JsonObject> promoCodes = server.table("promo_codes");
        Map<String, JsonArray> clientCodes = server.table("client_promo_codes");
        seed(server, timing, groups, requirements, settings, routes, promoCodes);

        // ---- Before ordering -------------------------------------------------------------

        server.route("/api/getOrderSettings", req -> {
            JsonObject data = new JsonObject();
            settings.forEach((k, v) -> data.add(k, server.gson.toJsonTree(v)));
            return data;
        });

        server.route("/api/getCrewGroups", req -> {
            String city = req.param("city_id");
            JsonArray list = new JsonArray();
            long timestamp = 1L;
            for (JsonObject group : sortedByIndex(groups.values())) {
                if (servesCity(group, city)) {
                    list.add(publicView(group));
                    timestamp = Math.max(timestamp, group.get("_timestamp").getAsLong());
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("timestamp", timestamp);
            data.add("crew_groups", list);
            return data;
        });

        server.route("/api/getRequirements", req -> {
            JsonArray list = new JsonArray();
            long timestamp = 1L;
            for (JsonObject requirement : sortedByIndex(requirements.values())) {
                list.add(publicView(requirement));
                timestamp = Math.max(timestamp, requirement.get("_timestamp").getAsLong());
            }
            JsonObject data = new JsonObject();
            data.addProperty("timestamp", timestamp);
            data.add("requirements", list);
            return data;
        });

        // The cost of the trip for each crew group of the city (the asked-for group first), the
        // route laid through the addresses and its length.
        server.route("/api/calcOrderCost", req -> {
            phoneOf(server, req);
            List<double[]> points = points(req.body.getAsJsonArray("addresses"));
            if (points.isEmpty()) {
                throw new TaxiServerStub.ApiError(ERROR_INSUFFICIENT_DATA, "no addresses");
            }
            double km = routeKm(points);
            int askedGroup = req.body.has("crew_group_id") ? req.body.get("crew_group_id").getAsInt() : 0;
            JsonArray route = routeOf(points);
            JsonArray costs = new JsonArray();
            JsonObject asked = groups.get(String.valueOf(askedGroup));
            if (asked != null) {
                costs.add(tripCostOf(server, asked, km, points.get(0), route));
            }
            for (JsonObject group : sortedByIndex(groups.values())) {
                if (group != asked && !group.get("hidden").getAsBoolean()) {
                    costs.add(tripCostOf(server, group, km, points.get(0), route));
                }
            }
            JsonObject data = new JsonObject();
            data.add("costs", costs);
            data.addProperty("is_prize", false);
            data.add("route", route);
            data.addProperty("distance_km", Math.round(km * 10.0) / 10.0);
            return data;
        });

        server.route("/api/getCrewsInfo", req -> {
            double lat = number(req, "lat", "latitude");
            double lon = number(req, "lon", "longitude");
            String radiusText = req.param("radius");
            double radius = radiusText != null && !radiusText.isEmpty() ? Double.parseDouble(radiusText) : NEARBY_RADIUS;
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject crew : crews(server).values()) {
                if (!isFree(crew)) {
                    continue;
                }
                double distance = C1Area.distanceMetres(lat, lon, crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble());
                if (distance <= radius) {
                    JsonObject item = crewView(crew);
                    item.addProperty("distance", (int) Math.round(distance));
                    item.addProperty("source_time", minutesFor(distance));
                    found.add(item);
                }
            }
            found.sort((a, b) -> Integer.compare(a.get("distance").getAsInt(), b.get("distance").getAsInt()));
            JsonArray list = new JsonArray();
            found.forEach(list::add);
            JsonObject data = new JsonObject();
            data.add("crews", list);
            return data;
        });

        server.route("/api/getCrewInfo", req -> {
            JsonObject crew = crews(server).get(req.require("crew_id"));
            if (crew == null) {
                throw new TaxiServerStub.ApiError(ERROR_CREW_NOT_FOUND, "no such crew");
            }
            if (!isFree(crew)) {
                throw new TaxiServerStub.ApiError(ERROR_CREW_UNAVAILABLE, "the crew is busy");
            }
            return crewView(crew);
        });

        // ---- Making and following orders -------------------------------------------------

        server.route("/api/createOrder", req -> {
            String phone = phoneOf(server, req);
            String guid = req.param("guid");
            if (guid != null && guids.containsKey(guid)) {
                return orderIdData(Long.parseLong(guids.get(guid)));
            }
            JsonObject body = req.body;
            JsonArray addresses = body.has("addresses") && body.get("addresses").isJsonArray()
                    ? body.getAsJsonArray("addresses") : new JsonArray();
            List<double[]> points = points(addresses);
            if (addresses.size() == 0 || points.isEmpty()) {
                throw new TaxiServerStub.ApiError(ERROR_INSUFFICIENT_DATA, "the pickup has no position");
            }
            int groupId = body.has("crew_group") && !body.get("crew_group").isJsonNull() ? body.get("crew_group").getAsInt() : 0;
            JsonObject group = groups.get(String.valueOf(groupId));
            if (group == null) {
                group = sortedByIndex(groups.values()).get(0);
                groupId = group.get("id").getAsInt();
            }
            int crewId = body.has("crew_id") && !body.get("crew_id").isJsonNull() ? body.get("crew_id").getAsInt() : 0;
            if (crewId > 0) {
                JsonObject crew = crews(server).get(String.valueOf(crewId));
                if (crew == null) {
                    throw new TaxiServerStub.ApiError(ERROR_CREW_NOT_FOUND, "no crew " + crewId);
                }
                if (!isFree(crew)) {
                    throw new TaxiServerStub.ApiError(ERROR_CREW_UNAVAILABLE, "crew " + crewId + " is busy");
                }
            }
            JsonArray states = requirementStates(body.get("attribute_values"), requirements);
            double cost = costOf(group, routeKm(points)).get("cost").getAsDouble();
            if (body.has("is_auction") && body.get("is_auction").getAsBoolean() && body.has("auction_cost")) {
                cost = body.get("auction_cost").getAsDouble();
            }
            JsonObject account = account(server, phone);
            boolean cashless = body.has("use_cashless") && body.get("use_cashless").getAsBoolean();
            if (cashless && (account == null || !account.has("cashless_value") || account.get("cashless_value").getAsDouble() < cost)) {
                throw new TaxiServerStub.ApiError(ERROR_INSUFFICIENT_FUNDS, "not enough money on the account");
            }

            long orderId = nextOrderId.incrementAndGet();
            long now = System.currentTimeMillis();
            JsonObject order = new JsonObject();
            order.addProperty("order_id", orderId);
            order.addProperty("state", NEW);
            order.addProperty("client_id", account != null ? account.get("id").getAsInt() : 0);
            order.addProperty("client_name", account != null && account.has("name") ? account.get("name").getAsString() : phone);
            JsonObject employee = employeeOf(account, phone);
            order.addProperty("employee_id", employee != null ? employee.get("id").getAsInt() : 0);
            order.addProperty("employee_name", employee != null && employee.has("name") ? employee.get("name").getAsString() : "");
            order.addProperty("create_time", iso(now));
            order.addProperty("phone_to_dial", body.has("phone_to_dial") ? body.get("phone_to_dial").getAsString() : phone);
            order.addProperty("comment", body.has("comment") && !body.get("comment").isJsonNull() ? body.get("comment").getAsString() : "");
            order.addProperty("crew_group_id", groupId);
            order.add("addresses", addresses.deepCopy());
            order.add("requirements", states);
            boolean prior = body.has("source_time_is_now") && !body.get("source_time_is_now").getAsBoolean()
                    && body.has("source_time");
            long sourceTime = prior ? parseCompact(body.get("source_time").getAsString(), now) : now;
            order.addProperty("is_prior", prior);
            order.addProperty("source_time_iso8601", iso(sourceTime));
            boolean auction = body.has("is_auction") && body.get("is_auction").getAsBoolean();
            order.addProperty("is_auction", auction);
            order.addProperty("auction_in_progress", auction);
            order.addProperty("can_be_combined", body.has("can_be_combined") && body.get("can_be_combined").getAsBoolean());
            order.addProperty("is_part_of_combined", false);
            order.addProperty("free_waiting_time", FREE_WAITING_MINUTES);
            order.addProperty("waiting_minute_cost", group.get("_minute_cost").getAsDouble());
            order.addProperty("is_taxophone_order", true);
            order.addProperty("order_ownership", "normal");
            order.addProperty("orders_count", 1);
            // Paid by card: set once the card payment went through (PaymentArea); the chosen card is "_card".
            order.addProperty("card_pay_used", false);
            order.addProperty("_card", body.has("client_use_bank_card") && body.get("client_use_bank_card").getAsBoolean());
            order.addProperty("google_pay_used", body.has("auto_payment") && body.getAsJsonObject("auto_payment").has("pay_system")
                    && "gpay".equals(body.getAsJsonObject("auto_payment").get("pay_system").getAsString()));
            order.addProperty("_phone", phone);
            order.addProperty("_cost", cost);
            order.addProperty("_cashless", cashless);
            // Bonuses asked for without a sum: as many as the account holds, up to the cost.
            double allBonus = body.has("client_use_bonus") && body.get("client_use_bonus").getAsBoolean()
                    && account != null && account.has("bonus_value") ? Math.min(account.get("bonus_value").getAsDouble(), cost) : 0.0;
            order.addProperty("_bonus", body.has("bonus_sum") ? body.get("bonus_sum").getAsDouble() : allBonus);
            order.addProperty("_requested_crew", crewId);
            order.addProperty("_created_ms", now);
            order.addProperty("_start_ms", prior ? sourceTime - PRIOR_LEAD_MS : now);
            order.addProperty("_phase_ms", prior ? sourceTime - PRIOR_LEAD_MS : now);
            order.add("_track", new JsonArray());
            if (body.has("promo_code") && !body.get("promo_code").isJsonNull()) {
                order.addProperty("_promo_code", body.get("promo_code").getAsString());
            }
            orders.put(String.valueOf(orderId), order);
            if (guid != null) {
                guids.put(guid, String.valueOf(orderId));
            }
            return orderIdData(orderId);
        });

        server.route("/api/getOrderState", req -> {
            JsonObject order = ownOrder(server, req);
            advance(server, order, System.currentTimeMillis());
            return stateView(server, order);
        });

        server.route("/api/getCurrentOrders", req -> {
            String phone = phoneOf(server, req);
            long now = System.currentTimeMillis();
            List<JsonObject> own = new ArrayList<>();
            for (Object value : orders.values()) {
                JsonObject order = (JsonObject) value;
                if (!phone.equals(order.get("_phone").getAsString())) {
                    continue;
                }
                advance(server, order, now);
                boolean closed = isClosed(order);
                if (!closed || now - order.get("_closed_ms").getAsLong() < CLOSED_SHOWN_MS) {
                    own.add(order);
                }
            }
            own.sort((a, b) -> Long.compare(a.get("order_id").getAsLong(), b.get("order_id").getAsLong()));
            JsonArray list = new JsonArray();
            for (JsonObject order : own) {
                list.add(stateView(server, order));
            }
            JsonObject data = new JsonObject();
            data.add("orders", list);
            return data;
        });

        // The client changes an order not yet finished: addresses, comment, time, group, phone,
        // requirements.
        server.route("/api/updateOrder", req -> {
            JsonObject order = ownOrder(server, req);
            advance(server, order, System.currentTimeMillis());
            if (isClosed(order) || INSIDE.equals(state(order))) {
                throw new TaxiServerStub.ApiError(ERROR_ORDER_CLOSED, "The order can't be changed any more");
            }
            JsonObject body = req.body;
            if (body.has("addresses") && body.get("addresses").isJsonArray() && body.getAsJsonArray("addresses").size() > 0) {
                JsonArray addresses = body.getAsJsonArray("addresses");
                if (points(addresses).isEmpty()) {
                    throw new TaxiServerStub.ApiError(ERROR_INSUFFICIENT_DATA, "The pickup has no position");
                }
                order.add("addresses", addresses.deepCopy());
                JsonObject group = groups.get(order.get("crew_group_id").getAsString());
                if (group != null) {
                    order.addProperty("_cost", costOf(group, routeKm(points(addresses))).get("cost").getAsDouble());
                }
            }
            if (body.has("comment") && !body.get("comment").isJsonNull()) {
                order.addProperty("comment", body.get("comment").getAsString());
            }
            if (body.has("phone_to_dial") && !body.get("phone_to_dial").isJsonNull()) {
                order.addProperty("phone_to_dial", body.get("phone_to_dial").getAsString());
            }
            if (body.has("flight_number") && !body.get("flight_number").isJsonNull()) {
                order.addProperty("flight_number", body.get("flight_number").getAsString());
            }
            if (body.has("crew_group") && !body.get("crew_group").isJsonNull() && NEW.equals(state(order))) {
                int groupId = body.get("crew_group").getAsInt();
                JsonObject group = groups.get(String.valueOf(groupId));
                if (group == null) {
                    throw new TaxiServerStub.ApiError(ERROR_INCORRECT_ATTR, "Unknown crew group " + groupId);
                }
                order.addProperty("crew_group_id", groupId);
                order.addProperty("_cost", costOf(group, routeKm(points(order.getAsJsonArray("addresses")))).get("cost").getAsDouble());
            }
            if (body.has("requirements") && body.get("requirements").isJsonArray()) {
                order.add("requirements", requirementStates(body.get("requirements"), requirements));
                accelerate(server, order, requirements);
            }
            if (body.has("auction_cost") && order.get("is_auction").getAsBoolean() && NEW.equals(state(order))) {
                // The client's new price for its auction order (auction_bids): the offers from now on and the trip take it.
                server.<Double>table("auction_bids").put(order.get("order_id").getAsString(), body.get("auction_cost").getAsDouble());
            }
            if (body.has("source_time") && !body.get("source_time").isJsonNull() && NEW.equals(state(order))) {
                boolean now = body.has("source_time_is_now") && !body.get("source_time_is_now").isJsonNull()
                        && body.get("source_time_is_now").getAsBoolean();
                long sourceTime = now ? System.currentTimeMillis() : parseCompact(body.get("source_time").getAsString(), System.currentTimeMillis());
                // An edit carries the order's own time along: that time is no change.
                if (now || !iso(sourceTime).equals(order.get("source_time_iso8601").getAsString())) {
                    order.addProperty("is_prior", !now);
                    order.addProperty("source_time_iso8601", iso(sourceTime));
                    long start = now ? System.currentTimeMillis() : sourceTime - PRIOR_LEAD_MS;
                    order.addProperty("_start_ms", start);
                    order.addProperty("_phase_ms", start);
                }
            }
            return new JsonObject();
        });

        server.route("/api/getCancelOrderPenalty", req -> {
            JsonObject order = ownOrder(server, req);
            advance(server, order, System.currentTimeMillis());
            JsonObject data = new JsonObject();
            data.addProperty("cancel_order_penalty_sum", penaltyOf(order, groups));
            return data;
        });

        // Cancelling: with the client inside, or once the order ended, it can't be cancelled.
        server.route("/api/cancelOrder", req -> {
            JsonObject order = ownOrder(server, req);
            long now = System.currentTimeMillis();
            advance(server, order, now);
            if (isClosed(order) || INSIDE.equals(state(order))) {
                throw new TaxiServerStub.ApiError(ERROR_CANNOT_CANCEL, "the order can't be cancelled now");
            }
            double penalty = penaltyOf(order, groups);
            String reason = "Cancelled by the client";
            Map<String, String> reasons = server.table("cancel_reasons");
            String reasonId = req.param("order_cancel_reason_id");
            if (reasonId != null && reasons.containsKey(reasonId)) {
                reason = reasons.get(reasonId);
            } else if (req.param("client_comment") != null && !req.param("client_comment").isEmpty()) {
                reason = req.param("client_comment");
            }
            releaseCrew(server, order);
            order.addProperty("state", ABORTED);
            order.addProperty("abort_reason", reason);
            order.addProperty("finish_time", iso(now));
            order.addProperty("_closed_ms", now);
            order.add("bill", bill(order, penalty));
            recordHistory(server, order);
            return new JsonObject();
        });

        // The client saw that its order was cancelled (by the company or the driver).
        server.route("/api/notifyOrderCancel", req -> {
            JsonObject order = ownOrder(server, req);
            order.addProperty("_cancel_notified", true);
            return new JsonObject();
        });

        // "Call me back": only a driver already on the order can call.
        server.route("/api/connectWithDriver", req -> {
            if (BundlesArea.isBundleOrder(server, req.param("order_id"))) {
                return BundlesArea.connectWithDriver(server, req);
            }
            JsonObject order = ownOrder(server, req);
            advance(server, order, System.currentTimeMillis());
            String state = state(order);
            if (!CREW_ASSIGNED.equals(state) && !MOVING.equals(state) && !AT_PLACE.equals(state) && !INSIDE.equals(state)) {
                throw new TaxiServerStub.ApiError(ERROR_DRIVER_UNREACHABLE, "no driver to connect with");
            }
            order.addProperty("_callbacks", order.has("_callbacks") ? order.get("_callbacks").getAsInt() + 1 : 1);
            return new JsonObject();
        });

        server.route("/api/getClientAgreement", req -> {
            JsonObject order = ownOrder(server, req);
            JsonObject group = groups.get(order.get("crew_group_id").getAsString());
            JsonArray addresses = order.getAsJsonArray("addresses");
            String from = addresses.size() > 0 ? addressText(addresses.get(0).getAsJsonObject()) : "";
            String to = addresses.size() > 1 ? addressText(addresses.get(addresses.size() - 1).getAsJsonObject()) : "";
            String agreement = String.format(Locale.US,
                    "Order %d. Carriage by the tariff \"%s\" from %s%s. The estimated price is %.2f. %s",
                    order.get("order_id").getAsLong(), group != null ? group.get("name").getAsString() : "",
                    from, to.isEmpty() ? "" : " to " + to, order.get("_cost").getAsDouble(),
                    group != null ? group.get("client_agreement_offer_text").getAsString() : "");
            JsonObject data = new JsonObject();
            data.addProperty("client_agreement", agreement);
            return data;
        });

        server.route("/api/getOrderFrameUrl", req -> {
            JsonObject order = ownOrder(server, req);
            String host = req.header("host");
            JsonObject data = new JsonObject();
            data.addProperty("order_frame_url", "https://" + (host != null ? host : "localhost") + "/order_frame?order_id="
                    + order.get("order_id").getAsLong() + "&group_key=" + req.param("group_key"));
            return data;
        });

        server.route("/api/getOrderTrack", req -> {
            JsonObject order = ownOrder(server, req);
            advance(server, order, System.currentTimeMillis());
            JsonArray track = order.getAsJsonArray("_track");
            if (track.size() == 0) {
                throw new TaxiServerStub.ApiError(ERROR_NO_TRACK, "no track yet");
            }
            JsonObject data = new JsonObject();
            data.add("route", track.deepCopy());
            return data;
        });

        // ---- Route transport -------------------------------------------------------------

        server.route("/api/getRoutes", req -> {
            String city = req.param("city_id");
            JsonArray list = new JsonArray();
            for (JsonObject route : sortedById(routes.values())) {
                if (city == null || city.isEmpty() || city.equals(route.get("_city_id").getAsString())) {
                    list.add(publicView(route));
                }
            }
            JsonObject data = new JsonObject();
            data.add("routes", list);
            return data;
        });

        // ---- Promo and invitation codes --------------------------------------------------

        server.route("/api/checkPromoCode", req -> {
            String phone = phoneOf(server, req);
            String code = req.require("code").trim().toUpperCase(Locale.ROOT);
            JsonObject promo = promoCodes.get(code);
            if (promo == null) {
                throw new TaxiServerStub.ApiError(ERROR_UNKNOWN_CODE, "unknown code");
            }
            JsonArray applied = clientCodes.computeIfAbsent(phone, p -> new JsonArray());
            boolean referral = "referral".equals(promo.get("kind").getAsString());
            if (referral) {
                for (JsonElement item : applied) {
                    JsonObject other = promoCodes.get(item.getAsString());
                    if (other != null && "referral".equals(other.get("kind").getAsString())) {
                        throw new TaxiServerStub.ApiError(ERROR_REFERRAL_USED, "the client used an invitation code already");
                    }
                }
            } else {
                if (promo.get("_expires_ms").getAsLong() < System.currentTimeMillis()) {
                    throw new TaxiServerStub.ApiError(ERROR_PROMO_EXPIRED, "the code expired");
                }
                if (promo.get("_uses").getAsInt() >= promo.get("_max_uses").getAsInt()) {
                    throw new TaxiServerStub.ApiError(ERROR_PROMO_LIMIT, "the code was used up");
                }
            }
            boolean activated = applied.contains(new com.google.gson.JsonPrimitive(code));
            if (!activated) {
                if (!referral && hasOtherPromo(applied, promoCodes, code)) {
                    throw new TaxiServerStub.ApiError(ERROR_PROMO_USED, "the client has a promo code already");
                }
                applied.add(code);
                promo.addProperty("_uses", promo.get("_uses").getAsInt() + 1);
                // The code's bonus points go onto the client's account, to spend on orders.
                JsonObject account = account(server, phone);
                if (account != null) {
                    double bonus = account.has("bonus_value") ? account.get("bonus_value").getAsDouble() : 0.0;
                    account.addProperty("bonus_value", bonus + promo.get("bonus").getAsInt());
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("kind", promo.get("kind").getAsString());
            data.addProperty("code", code);
            data.addProperty("bonus", promo.get("bonus").getAsInt());
            data.addProperty("activated", activated);
            return data;
        });

        server.route("/api/getPromoCodes", req -> {
            String phone = phoneOf(server, req);
            JsonArray applied = clientCodes.getOrDefault(phone, new JsonArray());
            long now = System.currentTimeMillis();
            JsonArray list = new JsonArray();
            String owner = null;
            int referralBonus = 0;
            for (JsonObject promo : promoCodes.values()) {
                boolean isApplied = applied.contains(new com.google.gson.JsonPrimitive(promo.get("code").getAsString()));
                if ("referral".equals(promo.get("kind").getAsString())) {
                    if (isApplied) {
                        owner = promo.get("owner").getAsString();
                    }
                    referralBonus = Math.max(referralBonus, promo.get("bonus").getAsInt());
                    continue;
                }
                if (!isApplied) {
                    continue;
                }
                boolean expired = promo.get("_expires_ms").getAsLong() < now;
                JsonObject item = new JsonObject();
                item.addProperty("code", promo.get("code").getAsString());
                item.addProperty("title", promo.get("title").getAsString());
                item.addProperty("subtitle", expired ? "The promo code expired" : promo.get("subtitle").getAsString());
                item.addProperty("number_value", promo.get("bonus").getAsInt());
                item.addProperty("applied", true);
                item.addProperty("expired", expired);
                item.addProperty("limit_reached", promo.get("_uses").getAsInt() >= promo.get("_max_uses").getAsInt());
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("promo_codes", list);
            if (owner != null) {
                data.addProperty("referral_code_owner", owner);
            }
            data.addProperty("referral_bonus", referralBonus);
            return data;
        });
    }

    // ---- The order's steps ---------------------------------------------------------------

    /**
     * Brings the order to where it is by now: each step lasts its time from "order_timing",
     * counted from when the step began, so an order asked for late moves through every step it
     * missed.
     */
    static synchronized void advance(TaxiServerStub server, JsonObject order, long now) {
        Map<String, Object> timing = server.table("order_timing");
        for (int guard = 0; guard < 8; guard++) {
            String state = state(order);
            if (FINISHED.equals(state) || ABORTED.equals(state) || CALC_COMPLETED.equals(state)) {
                return;
            }
            long phaseStart = order.get("_phase_ms").getAsLong();
            if (now < phaseStart) {
                return;
            }
            long phaseEnd = phaseStart + seconds(timing, state) * 1000L;
            if (MOVING.equals(state)) {
                moveCrew(server, order, Math.min(1.0, (now - phaseStart) / (double) Math.max(1L, phaseEnd - phaseStart)), false);
            } else if (INSIDE.equals(state)) {
                moveCrew(server, order, Math.min(1.0, (now - phaseStart) / (double) Math.max(1L, phaseEnd - phaseStart)), true);
            }
            if (now < phaseEnd) {
                // A crew given the order is at the pickup once its drive there ends too.
                updateWaitingMinutes(order, CREW_ASSIGNED.equals(state) ? phaseEnd + seconds(timing, MOVING) * 1000L : phaseEnd, now);
                return;
            }
            switch (state) {
                case NEW:
                    if (order.get("auction_in_progress").getAsBoolean()) {
                        // An auction order waits for the client to take one of the crews' offers.
                        auctionOffers(server, order);
                        order.addProperty("_phase_ms", now);
                        return;
                    }
                    if (!assignCrew(server, order, phaseEnd)) {
                        // No free crew yet: the search goes on and counts the minutes in queue.
                        order.addProperty("queue_time_minutes", (int) ((now - order.get("_start_ms").getAsLong()) / 60_000L) + 1);
                        order.addProperty("_phase_ms", now);
                        return;
                    }
                    next(order, CREW_ASSIGNED, phaseEnd);
                    break;
                case CREW_ASSIGNED:
                    next(order, MOVING, phaseEnd);
                    break;
                case MOVING:
                    moveCrew(server, order, 1.0, false);
                    next(order, AT_PLACE, phaseEnd);
                    order.addProperty("waiting_start_time_iso8601", iso(phaseEnd));
                    order.addProperty("_waiting_start_ms", phaseEnd);
                    order.addProperty("source_time_minutes", 0);
                    JsonObject car = order.getAsJsonObject("crew_info");
                    CrewArea.driverSays(server, order.get("order_id").getAsString(), "I'm at the pickup: " + car.get("car_color").getAsString()
                            + " " + car.get("car_mark").getAsString() + " " + car.get("car_model").getAsString() + ", " + car.get("car_number").getAsString());
                    break;
                case AT_PLACE:
                    order.addProperty("_waiting_end_ms", phaseEnd);
                    next(order, INSIDE, phaseEnd);
                    break;
                case INSIDE:
                    moveCrew(server, order, 1.0, true);
                    order.addProperty("state", FINISHED);
                    order.addProperty("finish_time", iso(phaseEnd));
                    order.addProperty("duration_minutes", (int) Math.max(1L, (phaseEnd - order.get("_start_ms").getAsLong()) / 60_000L));
                    order.addProperty("_closed_ms", phaseEnd);
                    order.add("bill", bill(order, tripCost(server, order)));
                    if (order.getAsJsonObject("bill").get("bank_card_sum").getAsDouble() > 0.0 && order.get("_card").getAsBoolean()) {
                        // The card part is paid by the client on the finish screen; the payment closes the order.
                        order.addProperty("state", CALC_COMPLETED);
                    }
                    releaseCrew(server, order);
                    recordHistory(server, order);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The acceleration the client set on the order still searching for a crew: the total added
     * ("accelerations": order id -> total) goes into the trip's price (tripCost); it only rises.
     */
    private static void accelerate(TaxiServerStub server, JsonObject order, Map<String, JsonObject> requirements) {
        Map<String, Double> accelerations = server.table("accelerations");
        String orderId = order.get("order_id").getAsString();
        double total = 0.0;
        for (JsonElement element : order.getAsJsonArray("requirements")) {
            JsonObject state = element.getAsJsonObject();
            JsonObject requirement = requirements.get(state.get("id").getAsString());
            if (requirement.get("is_acceleration").getAsBoolean() && state.has("num_value") && !state.get("num_value").isJsonNull()) {
                total += state.get("num_value").getAsDouble();
            }
        }
        if (total > accelerations.getOrDefault(orderId, 0.0) && NEW.equals(state(order))) {
            accelerations.put(orderId, total);
        }
    }

    /**
     * The free crews of the auction order's group near the pickup offer to take it: each offer is
     * kept for the order ("auction_offers": order id -> offers) until its timeout ("order_timing"'s
     * "auction_offer" seconds, two minutes unless set), then the crew may offer again. The order
     * shows the offers standing ("auction_drivers", nearest first, with their time to the pickup
     * and price, the timeout on the company's clock).
     */
    private static void auctionOffers(TaxiServerStub server, JsonObject order) {
        long now = System.currentTimeMillis();
        Map<String, JsonArray> allOffers = server.table("auction_offers");
        String orderId = order.get("order_id").getAsString();
        double[] pickup = points(order.getAsJsonArray("addresses")).get(0);
        List<JsonObject> offers = new ArrayList<>();
        java.util.Set<String> offering = new java.util.HashSet<>();
        for (JsonElement element : allOffers.getOrDefault(orderId, new JsonArray())) {
            JsonObject offer = element.getAsJsonObject();
            // A crew that took another order meanwhile withdraws its offer.
            JsonObject offerCrew = crews(server).get(offer.get("crew_id").getAsString());
            if (offer.get("_until_ms").getAsLong() > now && (offerCrew == null || isFree(offerCrew))) {
                offers.add(offer);
                offering.add(offer.get("crew_id").getAsString());
            }
        }
        Object lasting = server.table("order_timing").get("auction_offer");
        long until = now + (lasting != null ? seconds(server.table("order_timing"), "auction_offer") : 120L) * 1000L;
        for (JsonObject crew : crews(server).values()) {
            double distance = C1Area.distanceMetres(pickup[0], pickup[1], crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble());
            if (isFree(crew) && crew.get("crew_group_id").getAsInt() == order.get("crew_group_id").getAsInt() && distance <= SEARCH_RADIUS
                    && !offering.contains(crew.get("crew_id").getAsString())) {
                JsonObject offer = crewView(crew);
                offer.addProperty("distance", (int) Math.round(distance));
                offer.addProperty("source_time", minutesFor(distance));
                offer.addProperty("driver_cost", server.<Double>table("auction_bids").getOrDefault(orderId, order.get("_cost").getAsDouble()));
                offer.addProperty("timeout", companyClock(server, until));
                offer.addProperty("_until_ms", until);
                offers.add(offer);
            }
        }
        offers.sort((a, b) -> Integer.compare(a.get("distance").getAsInt(), b.get("distance").getAsInt()));
        JsonArray kept = new JsonArray();
        JsonArray list = new JsonArray();
        for (JsonObject offer : offers) {
            kept.add(offer);
            list.add(publicView(offer));
        }
        allOffers.put(orderId, kept);
        order.add("auction_drivers", list);
    }

    /** A moment as the company's clock (the default zone the stand-in gives) reads it, yyyyMMddHHmmss. */
    private static String companyClock(TaxiServerStub server, long millis) {
        JsonObject zone = server.<JsonObject>table("city_timezones").get("default");
        int minutes = zone != null && zone.has("utc_offset") ? zone.get("utc_offset").getAsInt() : 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds(minutes * 60)));
        return format.format(new Date(millis));
    }

    /**
     * The client gives the order still searching for a crew to one of the free crews listed near
     * its pickup (CrewArea's submitAuction): that crew takes it now. False when the order is no
     * longer searching or the crew is not free.
     */
    static synchronized boolean giveToCrew(TaxiServerStub server, JsonObject order, int crewId) {
        long now = System.currentTimeMillis();
        advance(server, order, now);
        JsonObject crew = crews(server).get(String.valueOf(crewId));
        if (!NEW.equals(state(order)) || crew == null || !isFree(crew)) {
            return false;
        }
        order.addProperty("_requested_crew", crewId);
        assignCrew(server, order, now);
        next(order, CREW_ASSIGNED, now);
        return true;
    }

    /** A closed order goes into its client's orders history. */
    static void recordHistory(TaxiServerStub server, JsonObject order) {
        JsonObject crew = order.has("_crew_id") ? crews(server).get(order.get("_crew_id").getAsString()) : null;
        JsonObject details = new JsonObject();
        if (crew != null) {
            details.add("crew_id", crew.get("crew_id"));
            details.add("driver_id", crew.get("driver_id"));
        }
        JsonObject bill = order.getAsJsonObject("bill");
        details.add("total_sum", bill.get("total_sum"));
        details.add("cash_sum", bill.get("cash_sum"));
        details.add("cashless_sum", bill.get("cashless_sum"));
        details.add("bonus_sum", bill.get("bonus_sum"));
        details.add("card_sum", bill.get("bank_card_sum"));
        JsonObject listed = order.deepCopy();
        listed.add("sum", order.getAsJsonObject("bill").get("total_sum"));
        HistoryArea.recordOrder(server, order.get("_phone").getAsString(), listed, details, crew);
    }

    private static void next(JsonObject order, String state, long since) {
        order.addProperty("state", state);
        order.addProperty("_phase_ms", since);
    }

    private static void updateWaitingMinutes(JsonObject order, long phaseEnd, long now) {
        String state = state(order);
        if (CREW_ASSIGNED.equals(state) || MOVING.equals(state)) {
            order.addProperty("source_time_minutes", (int) Math.ceil((phaseEnd - now) / 60_000.0));
            order.addProperty("time_that_driver_set_as_arrival", iso(phaseEnd));
        }
    }

    /**
     * The requested crew when it is free, else the nearest free crew of the group, else of any group.
     * The crew takes the order at the given moment and sets when it will be at the pickup.
     */
    private static boolean assignCrew(TaxiServerStub server, JsonObject order, long at) {
        Map<String, JsonObject> crews = crews(server);
        double[] pickup = points(order.getAsJsonArray("addresses")).get(0);
        JsonObject chosen = null;
        int requested = order.get("_requested_crew").getAsInt();
        if (requested > 0) {
            JsonObject crew = crews.get(String.valueOf(requested));
            if (crew != null && isFree(crew)) {
                chosen = crew;
            }
        }
        int group = order.get("crew_group_id").getAsInt();
        for (int pass = 0; pass < 2 && chosen == null; pass++) {
            double best = SEARCH_RADIUS;
            for (JsonObject crew : crews.values()) {
                if (!isFree(crew) || (pass == 0 && crew.get("crew_group_id").getAsInt() != group)) {
                    continue;
                }
                double distance = C1Area.distanceMetres(pickup[0], pickup[1], crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble());
                if (distance <= best) {
                    best = distance;
                    chosen = crew;
                }
            }
        }
        if (chosen == null) {
            return false;
        }
        chosen.addProperty("free", false);
        order.addProperty("_crew_id", chosen.get("crew_id").getAsInt());
        order.addProperty("_crew_from_lat", chosen.get("lat").getAsDouble());
        order.addProperty("_crew_from_lon", chosen.get("lon").getAsDouble());
        double distance = C1Area.distanceMetres(pickup[0], pickup[1], chosen.get("lat").getAsDouble(), chosen.get("lon").getAsDouble());
        order.addProperty("source_time_minutes", minutesFor(distance));
        order.addProperty("auction_in_progress", false);
        order.add("crew_info", crewView(chosen));
        String kind = favoriteKindOf(server, order.get("_phone").getAsString(), chosen);
        order.getAsJsonObject("crew_info").addProperty("favorite_kind", kind);
        order.getAsJsonObject("crew_info").addProperty("is_favorite", "favourite".equals(kind));
        // The driver's arrival: when the drive to the pickup ends, and for an order made for later
        // not before its time.
        long arrival = at + minutesFor(distance) * 60_000L;
        if (order.get("is_prior").getAsBoolean()) {
            arrival = Math.max(arrival, order.get("_start_ms").getAsLong() + PRIOR_LEAD_MS);
        }
        order.addProperty("time_that_driver_set_as_arrival", iso(arrival));
        return true;
    }

    /**
     * How the client marked the crew's driver: "favourite" when the driver is among the client's
     * favourites ("favorite_drivers"), else the mark left with feedback on an earlier
     * order (HistoryArea's "history_crews"), else "usual".
     */
    static String favoriteKindOf(TaxiServerStub server, String phone, JsonObject crew) {
        int driverId = crew.has("driver_id") ? crew.get("driver_id").getAsInt() : 0;
        Map<String, java.util.Set<Integer>> favorites = server.table("favorite_drivers");
        java.util.Set<Integer> own = favorites.get(phone);
        if (own != null && own.contains(driverId)) {
            return "favourite";
        }
        Map<String, JsonObject> marked = server.table("history_crews");
        JsonObject history = marked.get(crew.get("crew_id").getAsString() + "_" + driverId);
        if (history != null && history.has("favorite_kind") && !history.get("favorite_kind").isJsonNull()) {
            return history.get("favorite_kind").getAsString();
        }
        return "usual";
    }

    /** The employee of the client's account who orders from this phone; null for a personal account. */
    private static JsonObject employeeOf(JsonObject account, String phone) {
        if (account == null || !account.has("employees") || !account.get("employees").isJsonArray()) {
            return null;
        }
        for (JsonElement element : account.getAsJsonArray("employees")) {
            JsonObject employee = element.getAsJsonObject();
            if (employee.has("phone") && AuthArea.digits(employee.get("phone").getAsString()).equals(AuthArea.digits(phone))) {
                return employee;
            }
        }
        return null;
    }

    /**
     * Puts the crew where it is by now: on the way to the pickup, or with the client along the
     * addresses. Its position goes to the crews table, the order's crew and the order's track.
     */
    private static void moveCrew(TaxiServerStub server, JsonObject order, double progress, boolean withClient) {
        if (!order.has("_crew_id")) {
            return;
        }
        JsonObject crew = crews(server).get(order.get("_crew_id").getAsString());
        List<double[]> points = points(order.getAsJsonArray("addresses"));
        List<double[]> path = new ArrayList<>();
        if (withClient) {
            path.addAll(points);
        } else {
            path.add(new double[]{order.get("_crew_from_lat").getAsDouble(), order.get("_crew_from_lon").getAsDouble()});
            path.add(points.get(0));
        }
        double[] at = along(path, progress);
        if (crew != null) {
            crew.addProperty("lat", at[0]);
            crew.addProperty("lon", at[1]);
        }
        if (order.has("crew_info")) {
            order.getAsJsonObject("crew_info").addProperty("lat", at[0]);
            order.getAsJsonObject("crew_info").addProperty("lon", at[1]);
        }
        JsonArray track = order.getAsJsonArray("_track");
        JsonObject last = track.size() > 0 ? track.get(track.size() - 1).getAsJsonObject() : null;
        if (last == null || last.get("lat").getAsDouble() != at[0] || last.get("lon").getAsDouble() != at[1]) {
            JsonObject point = new JsonObject();
            point.addProperty("lat", at[0]);
            point.addProperty("lon", at[1]);
            track.add(point);
        }
    }

    private static void releaseCrew(TaxiServerStub server, JsonObject order) {
        if (order.has("_crew_id")) {
            JsonObject crew = crews(server).get(order.get("_crew_id").getAsString());
            if (crew != null) {
                crew.addProperty("free", true);
            }
        }
    }

    /** The point at this share of the way along the path. */
    private static double[] along(List<double[]> path, double progress) {
        if (path.size() == 1) {
            return path.get(0);
        }
        double total = 0;
        for (int i = 1; i < path.size(); i++) {
            total += C1Area.distanceMetres(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        }
        double left = total * progress;
        for (int i = 1; i < path.size(); i++) {
            double[] a = path.get(i - 1);
            double[] b = path.get(i);
            double leg = C1Area.distanceMetres(a[0], a[1], b[0], b[1]);
            if (left <= leg || i == path.size() - 1) {
                double t = leg > 0 ? Math.min(1.0, left / leg) : 1.0;
                return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
            }
            left -= leg;
        }
        return path.get(path.size() - 1);
    }

    /** The penalty for cancelling now: none while searching, half the minimum once a crew drives, all of it at the pickup. */
    private static double penaltyOf(JsonObject order, Map<String, JsonObject> groups) {
        JsonObject group = groups.get(order.get("crew_group_id").getAsString());
        double minCost = group != null ? group.get("min_cost").getAsDouble() : 0.0;
        switch (state(order)) {
            case CREW_ASSIGNED:
            case MOVING:
                return minCost / 2.0;
            case AT_PLACE:
                return minCost;
            default:
                return 0.0;
        }
    }

    /** The trip's price: the agreed cost plus what the client added to speed it up and paid waiting. */
    private static double tripCost(TaxiServerStub server, JsonObject order) {
        String id = order.get("order_id").getAsString();
        Map<String, Double> bids = server.table("auction_bids");
        Map<String, Double> accelerations = server.table("accelerations");
        double cost = bids.containsKey(id) ? bids.get(id) : order.get("_cost").getAsDouble();
        return cost + accelerations.getOrDefault(id, 0.0) + paidWaiting(order);
    }

    /** The waiting at the pickup past the order's free minutes: each minute begun at its minute price. */
    private static double paidWaiting(JsonObject order) {
        if (!order.has("_waiting_start_ms")) {
            return 0.0;
        }
        long end = order.has("_waiting_end_ms") ? order.get("_waiting_end_ms").getAsLong() : System.currentTimeMillis();
        long paidMs = end - order.get("_waiting_start_ms").getAsLong() - order.get("free_waiting_time").getAsInt() * 60_000L;
        return paidMs > 0 ? Math.ceil(paidMs / 60_000.0) * order.get("waiting_minute_cost").getAsDouble() : 0.0;
    }

    /** The bill of a total: bonus first (up to the total), then the account or cash. */
    private static JsonObject bill(JsonObject order, double total) {
        double bonus = Math.min(order.get("_bonus").getAsDouble(), total);
        double rest = total - bonus;
        boolean cashless = order.get("_cashless").getAsBoolean();
        boolean card = order.get("_card").getAsBoolean() || order.get("google_pay_used").getAsBoolean();
        JsonObject bill = new JsonObject();
        bill.addProperty("total_sum", round(total));
        bill.addProperty("bonus_sum", round(bonus));
        bill.addProperty("cashless_sum", cashless ? round(rest) : 0.0);
        bill.addProperty("bank_card_sum", !cashless && card ? round(rest) : 0.0);
        bill.addProperty("cash_sum", !cashless && !card ? round(rest) : 0.0);
        bill.addProperty("commission", 0.0);
        return bill;
    }

    // ---- Views and helpers ---------------------------------------------------------------

    /**
     * The order as getOrderState answers it: without the server's own fields. Until the trip's
     * bill, its bill is that of the trip's price now (tripCost: the tariff's or the client's
     * auction price, plus its acceleration and paid waiting); total_sum is the bill's.
     */
    private static JsonObject stateView(TaxiServerStub server, JsonObject order) {
        JsonObject view = publicView(order);
        view.add("track", order.getAsJsonArray("_track").deepCopy());
        if (!view.has("bill")) {
            view.add("bill", bill(order, tripCost(server, order)));
        }
        view.add("total_sum", view.getAsJsonObject("bill").get("total_sum"));
        // How many orders its client has going (the order screen's orders badge).
        int going = 0;
        for (JsonObject other : server.<JsonObject>table("orders").values()) {
            if (other.get("_phone").equals(order.get("_phone")) && !isClosed(other)) {
                going++;
            }
        }
        view.addProperty("orders_count", going);
        return view;
    }

    /** A copy without the keys starting with "_". */
    static JsonObject publicView(JsonObject source) {
        JsonObject view = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                view.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return view;
    }

    /** A crew as the app reads it: without its photos and the server's free mark. */
    private static JsonObject crewView(JsonObject crew) {
        JsonObject view = crew.deepCopy();
        view.remove("free");
        view.remove("car_photo");
        view.remove("driver_photo");
        return view;
    }

    private static boolean isFree(JsonObject crew) {
        return !crew.has("free") || crew.get("free").getAsBoolean();
    }

    private static Map<String, JsonObject> crews(TaxiServerStub server) {
        return server.table("crews");
    }

    private static String state(JsonObject order) {
        return order.get("state").getAsString();
    }

    private static boolean isClosed(JsonObject order) {
        String state = state(order);
        return FINISHED.equals(state) || ABORTED.equals(state);
    }

    private static JsonObject orderIdData(long orderId) {
        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        return data;
    }

    /** The token's phone; the app sends it as auth_token or token. */
    private static String phoneOf(TaxiServerStub server, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        String token = req.param("auth_token");
        if (token == null || token.isEmpty()) {
            token = req.param("token");
        }
        return AuthArea.phoneOf(server, token);
    }

    /** The order of the request's order_id, when it is the client's own. */
    private static JsonObject ownOrder(TaxiServerStub server, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        String phone = phoneOf(server, req);
        Map<String, Object> orders = server.table("orders");
        JsonObject order = (JsonObject) orders.get(req.require("order_id"));
        if (order == null || !phone.equals(order.get("_phone").getAsString())) {
            throw new TaxiServerStub.ApiError(ERROR_NO_ORDER, "no such order");
        }
        return order;
    }

    /** The client's first account (CoreArea's "clients" table), null before the app asked for it. */
    private static JsonObject account(TaxiServerStub server, String phone) {
        Map<String, JsonArray> clients = server.table("clients");
        JsonArray accounts = clients.get(phone);
        return accounts != null && accounts.size() > 0 ? accounts.get(0).getAsJsonObject() : null;
    }

    /** The requirement values of an order checked against the known requirements. */
    private static JsonArray requirementStates(JsonElement values, Map<String, JsonObject> requirements) throws TaxiServerStub.ApiError {
        JsonArray states = new JsonArray();
        if (values == null || !values.isJsonArray()) {
            return states;
        }
        for (JsonElement element : values.getAsJsonArray()) {
            JsonObject value = element.getAsJsonObject();
            String id = value.has("id") ? value.get("id").getAsString() : "";
            if (!requirements.containsKey(id)) {
                throw new TaxiServerStub.ApiError(ERROR_INCORRECT_ATTR, "Unknown order attribute " + id);
            }
            JsonObject state = new JsonObject();
            state.addProperty("id", Integer.parseInt(id));
            for (String key : new String[]{"str_value", "bool_value", "num_value"}) {
                if (value.has(key)) {
                    state.add(key, value.get(key).deepCopy());
                }
            }
            states.add(state);
        }
        return states;
    }

    /** The positions (lat, lon) of the addresses that have one. */
    private static List<double[]> points(JsonArray addresses) {
        List<double[]> points = new ArrayList<>();
        if (addresses == null) {
            return points;
        }
        for (JsonElement element : addresses) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject address = element.getAsJsonObject();
            if (address.has("lat") && address.has("lon")) {
                double lat = address.get("lat").getAsDouble();
                double lon = address.get("lon").getAsDouble();
                if (lat != 0.0 || lon != 0.0) {
                    points.add(new double[]{lat, lon});
                }
            }
        }
        return points;
    }

    /** The road length: the straight legs between the addresses, a third longer for the streets. */
    private static double routeKm(List<double[]> points) {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            metres += C1Area.distanceMetres(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return metres * 1.3 / 1000.0;
    }

    /** The route through the addresses, with points between them every few hundred metres. */
    private static JsonArray routeOf(List<double[]> points) {
        JsonArray route = new JsonArray();
        for (int i = 0; i < points.size(); i++) {
            double[] to = points.get(i);
            if (i > 0) {
                double[] from = points.get(i - 1);
                int steps = (int) Math.min(20, Math.max(1, C1Area.distanceMetres(from[0], from[1], to[0], to[1]) / 300.0));
                for (int s = 1; s < steps; s++) {
                    double t = s / (double) steps;
                    route.add(position(from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t));
                }
            }
            route.add(position(to[0], to[1]));
        }
        return route;
    }

    private static JsonObject position(double lat, double lon) {
        JsonObject point = new JsonObject();
        point.addProperty("lat", lat);
        point.addProperty("lon", lon);
        return point;
    }

    /** The group's price for the distance: its base and per-kilometre price, not below its minimum. */
    private static JsonObject costOf(JsonObject group, double km) {
        double price = group.get("_base_cost").getAsDouble() + group.get("_km_cost").getAsDouble() * km;
        double cost = Math.max(group.get("min_cost").getAsDouble(), Math.round(price));
        JsonObject item = new JsonObject();
        item.addProperty("crew_group_id", group.get("id").getAsInt());
        item.addProperty("cost", cost);
        item.addProperty("tariff_kind", "normal");
        return item;
    }

    /**
     * The group's cost for the trip, with the price when shared with other clients (a fifth
     * less, for groups that take combined orders), when its nearest free crew can be at the
     * pickup (none within reach: no time), and the route.
     */
    private static JsonObject tripCostOf(TaxiServerStub server, JsonObject group, double km, double[] pickup, JsonArray route) {
        JsonObject item = costOf(group, km);
        double cost = item.get("cost").getAsDouble();
        item.addProperty("combined_order_cost", group.get("use_combined_orders").getAsBoolean() ? Math.round(cost * 0.8) : 0.0);
        double nearest = Double.MAX_VALUE;
        for (JsonObject crew : crews(server).values()) {
            if (isFree(crew) && crew.get("crew_group_id").getAsInt() == group.get("id").getAsInt()) {
                nearest = Math.min(nearest, C1Area.distanceMetres(pickup[0], pickup[1], crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble()));
            }
        }
        if (nearest <= SEARCH_RADIUS) {
            long at = System.currentTimeMillis() + minutesFor(nearest) * 60_000L;
            item.addProperty("estimated_source_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(at)));
        }
        item.add("route", route.deepCopy());
        return item;
    }

    private static boolean servesCity(JsonObject group, String city) {
        if (city == null || city.isEmpty()) {
            return true;
        }
        for (JsonElement id : group.getAsJsonArray("_city_ids")) {
            if (id.getAsString().equals(city)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOtherPromo(JsonArray applied, Map<String, JsonObject> promoCodes, String code) {
        for (JsonElement item : applied) {
            JsonObject other = promoCodes.get(item.getAsString());
            if (other != null && !"referral".equals(other.get("kind").getAsString()) && !item.getAsString().equals(code)
                    && other.get("_expires_ms").getAsLong() >= System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    private static String addressText(JsonObject address) {
        if (address.has("address") && !address.get("address").isJsonNull() && !address.get("address").getAsString().isEmpty()) {
            return address.get("address").getAsString();
        }
        return address.has("title") && !address.get("title").isJsonNull() ? address.get("title").getAsString() : "";
    }

    private static List<JsonObject> sortedByIndex(Iterable<JsonObject> items) {
        List<JsonObject> list = new ArrayList<>();
        items.forEach(list::add);
        list.sort((a, b) -> Integer.compare(a.get("index").getAsInt(), b.get("index").getAsInt()));
        return list;
    }

    private static List<JsonObject> sortedById(Iterable<JsonObject> items) {
        List<JsonObject> list = new ArrayList<>();
        items.forEach(list::add);
        list.sort((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()));
        return list;
    }

    private static long seconds(Map<String, Object> timing, String state) {
        Object value = timing.get(state);
        return value instanceof Number ? ((Number) value).longValue() : value instanceof String ? Long.parseLong((String) value) : 10L;
    }

    /** Minutes to drive this far in town (30 km/h). */
    private static int minutesFor(double metres) {
        return (int) Math.max(1, Math.ceil(metres / 500.0));
    }

    private static double number(TaxiServerStub.Request req, String... names) throws TaxiServerStub.ApiError {
        for (String name : names) {
            String value = req.param(name);
            if (value != null && !value.isEmpty()) {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "not a number: " + value);
                }
            }
        }
        throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "missing parameter: " + names[0]);
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(millis));
    }

    /** The app's compact time (yyyyMMddHHmmss); the fallback when it doesn't read. */
    private static long parseCompact(String text, long fallback) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(text).getTime();
        } catch (java.text.ParseException | NullPointerException e) {
            return fallback;
        }
    }

    // ---- The company's set-up ------------------------------------------------------------

    private static void seed(TaxiServerStub server, Map<String, Object> timing, Map<String, JsonObject> groups,
                             Map<String, JsonObject> requirements, Map<String, Object> settings,
                             Map<String, JsonObject> routes, Map<String, JsonObject> promoCodes) {
        timing.putIfAbsent(NEW, 10L);
        timing.putIfAbsent(CREW_ASSIGNED, 10L);
        timing.putIfAbsent(MOVING, 20L);
        timing.putIfAbsent(AT_PLACE, 15L);
        timing.putIfAbsent(INSIDE, 30L);

        if (groups.isEmpty()) {
            groups.put("1", group(1, 0, "Economy", "normal", 150, 20, 100, 5, "1", "2"));
            groups.put("2", group(2, 1, "Comfort", "normal", 250, 30, 180, 8, "1", "2"));
            groups.put("3", group(3, 2, "Delivery", "delivery", 200, 25, 150, 6, "1"));
        }
        if (requirements.isEmpty()) {
            // Each is also a feedback choice after the marks given: a missing seat or a pet
            // trouble explains a low mark, the air conditioning and the note any mark; so every
            // mark 1 to 5 has choices in every group.
            requirements.put("1", ratingsForFeedback(requirement(1, 0, "Child seat", "bool", false, 1, 2), 1, 2, 3));
            requirements.put("2", ratingsForFeedback(requirement(2, 1, "Pet in the car", "bool", false, 1, 2), 1, 2, 3));
            requirements.put("3", ratingsForFeedback(requirement(3, 2, "Air conditioning", "bool", true, 2), 1, 2, 3, 4, 5));
            requirements.put("4", ratingsForFeedback(requirement(4, 3, "Note for the driver", "str", "", 1, 2, 3), 1, 2, 3, 4, 5));
            // What the client may add to the price while the crew is searched for.
            JsonObject raise = requirement(5, 4, "Add to the price", "num", 0, 1, 2, 3);
            raise.addProperty("is_acceleration", true);
            raise.addProperty("is_requirement", false);
            JsonObject value = raise.getAsJsonObject("value");
            value.remove("str_max_len");
            value.addProperty("default_value", 0);
            value.addProperty("num_min_value", 10);
            value.addProperty("num_max_value", 200);
            value.addProperty("num_increment", 10);
            requirements.put("5", raise);
            // The tips the client may give the driver (the order's number-valued requirement, also
            // offered on the finish screen); last, so the lists above keep their places.
            JsonObject tips = requirement(6, 5, "Tips for the driver", "num", 0, 1, 2, 3);
            JsonObject tipsValue = tips.getAsJsonObject("value");
            tipsValue.remove("str_max_len");
            tipsValue.addProperty("default_value", 0);
            tipsValue.addProperty("num_min_value", 0);
            tipsValue.addProperty("num_max_value", 1000);
            tipsValue.addProperty("num_increment", 50);
            requirements.put("6", tips);
        }
        settings.putIfAbsent("use_entrance", true);
        settings.putIfAbsent("use_apartment", true);
        settings.putIfAbsent("use_stops", true);
        settings.putIfAbsent("max_stops", 3);
        settings.putIfAbsent("pre_order", true);
        settings.putIfAbsent("chat_enabled", true);
        settings.putIfAbsent("crew_choice", true);
        settings.putIfAbsent("cancel_allowed", true);
        settings.putIfAbsent("edit_order", true);
        if (routes.isEmpty()) {
            routes.put("7", route(7, "1", "Bus 7", "#1E88E5",
                    stop(701, "Central Square", 55.7558, 37.6173), stop(702, "Theatre", 55.7601, 37.6186),
                    stop(703, "Park Gates", 55.7652, 37.6250)));
            routes.put("12", route(12, "1", "Bus 12", "#E53935",
                    stop(1201, "Railway Station", 55.7765, 37.6553), stop(1202, "Market", 55.7700, 37.6400),
                    stop(702, "Theatre", 55.7601, 37.6186)));
        }
        if (promoCodes.isEmpty()) {
            long day = 24L * 3600_000L;
            promoCodes.put("WELCOME100", promo("WELCOME100", "promo", 100, "Welcome!", "100 bonus points for the first trips", 30 * day, 1000, null));
            promoCodes.put("AUTUMN50", promo("AUTUMN50", "promo", 50, "Autumn rides", "50 bonus points", -day, 1000, null));
            promoCodes.put("FRIEND300", promo("FRIEND300", "referral", 300, "Invitation", "From a friend", 365 * day, 1_000_000, "Anna"));
        }
        // The company's switches the order screens read from its customization (C1Area serves it).
        Map<String, Object> customization = server.table("customization");
        customization.putIfAbsent("cancel_reason_required", Boolean.FALSE);
        customization.putIfAbsent("combined_orders_enabled", Boolean.TRUE);
        customization.putIfAbsent("pre_order_only", Boolean.FALSE);
        customization.putIfAbsent("auto_hide_pin", Boolean.TRUE);
        customization.putIfAbsent("minimal_cost_mode", Boolean.FALSE);
        customization.putIfAbsent("entrance_hint", Boolean.FALSE);
        customization.putIfAbsent("personal_car_option", Boolean.FALSE);
        customization.putIfAbsent("cargo_option", Boolean.TRUE);
        customization.putIfAbsent("animals_option", Boolean.TRUE);
    }

    private static JsonObject group(int id, int index, String name, String kind, double minCost, double kmCost,
                                    double baseCost, double minuteCost, String... cityIds) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("index", index);
        group.addProperty("name", name);
        group.addProperty("crew_map_icon_id", id);
        group.addProperty("min_cost", minCost);
        group.addProperty("min_cost_for_km_format", "from %1$s, " + kmCost + " a km");
        group.addProperty("html_tariff_info", "<p>" + name + ": from " + minCost + ", " + kmCost + " a km, waiting "
                + minuteCost + " a minute after " + FREE_WAITING_MINUTES + " free minutes.</p>");
        group.addProperty("cars", "normal".equals(kind) ? "Sedans and hatchbacks" : "Cars with a boot for parcels");
        // No picture of the group's cars: an empty path, as the server sends it.
        group.addProperty("img_path", "");
        group.addProperty("client_agreement_offer_text", "The carrier takes the order by the tariff " + name + ".");
        group.addProperty("use_client_agreement", false);
        group.addProperty("estimate_is_final", false);
        group.addProperty("show_estimate", true);
        group.addProperty("hidden", false);
        group.addProperty("is_special_transport", false);
        group.addProperty("use_combined_orders", "normal".equals(kind));
        group.addProperty("use_auction_orders", id == 1);
        group.addProperty("auction_cost_step", 10.0);
        group.addProperty("min_auction_cost", minCost);
        group.addProperty("max_auction_cost", minCost * 10);
        group.addProperty("crew_group_properties", kind);
        group.addProperty("super_group_id", 0);
        group.addProperty("_base_cost", baseCost);
        group.addProperty("_km_cost", kmCost);
        group.addProperty("_minute_cost", minuteCost);
        group.addProperty("_timestamp", 1L);
        JsonArray cities = new JsonArray();
        for (String city : cityIds) {
            cities.add(city);
        }
        group.add("_city_ids", cities);
        return group;
    }

    private static JsonObject requirement(int id, int index, String name, String type, Object defaultValue, int... groups) {
        JsonObject requirement = new JsonObject();
        requirement.addProperty("id", id);
        requirement.addProperty("name", name);
        requirement.addProperty("index", index);
        JsonArray crewGroups = new JsonArray();
        for (int group : groups) {
            crewGroups.add(group);
        }
        requirement.add("crew_groups", crewGroups);
        requirement.addProperty("is_acceleration", false);
        requirement.addProperty("is_requirement", true);
        JsonObject value = new JsonObject();
        value.addProperty("type", type);
        if (defaultValue instanceof Boolean) {
            value.addProperty("default_value", (Boolean) defaultValue);
        } else {
            value.addProperty("default_value", String.valueOf(defaultValue));
            value.addProperty("str_max_len", 100);
        }
        value.addProperty("show_attr", true);
        requirement.add("value", value);
        requirement.addProperty("_timestamp", 1L);
        return requirement;
    }

    /** The marks (1 to 5) after which the requirement is offered as feedback on the finished order. */
    private static JsonObject ratingsForFeedback(JsonObject requirement, int... marks) {
        JsonArray list = new JsonArray();
        for (int mark : marks) {
            list.add(mark);
        }
        requirement.add("ratings_for_feedback", list);
        return requirement;
    }

    private static JsonObject stop(long id, String name, double lat, double lon) {
        JsonObject stop = new JsonObject();
        stop.addProperty("id", id);
        stop.addProperty("name", name);
        stop.addProperty("lat", lat);
        stop.addProperty("lon", lon);
        return stop;
    }

    /** A line through its stops; the way back passes them in the other order. */
    private static JsonObject route(long id, String cityId, String name, String color, JsonObject... stops) {
        JsonObject route = new JsonObject();
        route.addProperty("id", id);
        route.addProperty("name", name);
        route.addProperty("color", color);
        JsonArray coordinates = new JsonArray();
        JsonArray direct = new JsonArray();
        JsonArray back = new JsonArray();
        for (JsonObject stop : stops) {
            coordinates.add(position(stop.get("lat").getAsDouble(), stop.get("lon").getAsDouble()));
            direct.add(stop.deepCopy());
        }
        for (int i = stops.length - 1; i >= 0; i--) {
            back.add(stops[i].deepCopy());
        }
        route.add("coordinates", coordinates);
        route.add("direct_way_stops", direct);
        route.add("back_way_stops", back);
        route.add("trips", new JsonArray());
        route.addProperty("_city_id", cityId);
        return route;
    }

    private static JsonObject promo(String code, String kind, int bonus, String title, String subtitle,
                                    long validForMs, int maxUses, String owner) {
        JsonObject promo = new JsonObject();
        promo.addProperty("code", code);
        promo.addProperty("kind", kind);
        promo.addProperty("bonus", bonus);
        promo.addProperty("title", title);
        promo.addProperty("subtitle", subtitle);
        if (owner != null) {
            promo.addProperty("owner", owner);
        }
        promo.addProperty("_expires_ms", System.currentTimeMillis() + validForMs);
        promo.addProperty("_max_uses", maxUses);
        promo.addProperty("_uses", 0);
        return promo;
    }
}
