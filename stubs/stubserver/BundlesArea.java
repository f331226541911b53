package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Special transport bundles: a client books vehicles of a kind of work (a work type) for some hours
 * from a start time at an address; the server makes one order a vehicle and moves the bundle and
 * its orders through their states as time passes.
 * <p>
 * State: the work types ("bundle_types": id -> type as the app reads it, with the special crew
 * groups that do the work under "_crew_group_ids"), the special-transport fleet ("bundle_vehicles":
 * vehicle id -> its crew group, car, driver, base position and the crew as the app reads it), the
 * bundles ("bundles": bundle id -> bundle as the app reads it, the server's own fields under keys
 * starting with "_") and their orders ("bundle_orders": order id -> order as the app reads it).
 * The special crew groups are added to OrdersArea's "crew_groups" (is_special_transport), so
 * register this area after OrdersArea.
 * <p>
 * A new bundle is confirmed after a while; then each order gets its vehicle, the vehicle drives to
 * the work address (not arriving before the bundle's start), the work begins and lasts the booked
 * hours. How long each step takes is in "bundle_timing" (step -> seconds; "work" when set replaces
 * the booked hours), so a run may make it faster. When every order has ended the bundle is
 * completed; the current bundles keep a completed one for "completed_visible" seconds, the history
 * has completed and cancelled bundles, newest first.
 * <p>
 * The app sends its sign-in token as fleet_uri (crew_uid for a bundle's orders) and the city as
 * fleet_cookie / crew_cookie; where it sends a crew cookie (cancelJaldaToOrder, connectWithDriver)
 * the client is found by C1Area's "crew_cookies" as well.
 */
public final class BundlesArea implements TaxiServerStub.Area {

    public static final int ERROR_NO_BUNDLE = 104;
    public static final int ERROR_ORDER_CLOSED = 156;
    public static final int ERROR_CANNOT_CANCEL = 169;
    public static final int ERROR_DRIVER_UNREACHABLE = 179;
    /** The client may not use special transport. */
    public static final int ERROR_RESTRICTED = 123;
    /** No vehicle can do the work. */
    public static final int ERROR_UNAVAILABLE = 124;

    static final String NEW = "new";
    static final String CREW_ASSIGNED = "crew_assigned";
    static final String AT_PLACE = "crew_at_place";
    static final String INSIDE = "client_inside";
    static final String FINISHED = "finished";
    static final String ABORTED = "aborted";

    static final String BUNDLE_NEW = "new";
    static final String BUNDLE_CONFIRMED = "confirmed";
    static final String BUNDLE_COMPLETED = "completed";

    private static final AtomicLong BUNDLE_IDS = new AtomicLong(5000);
    private static final AtomicLong ORDER_IDS = new AtomicLong(900000);

    @Override
    public void register(TaxiServerStub server) {
        Map<String, JsonObject> types = server.table("bundle_types");
        Map<String, JsonObject> vehicles = server.table("bundle_vehicles");
        Map<String, JsonObject> bundles = server.table("bundles");
        Map<String, JsonObject> orders = server.table("bundle_orders");
        Map<String, String> guids = server.table("bundle_guids");
        Map<String, Object> timing = server.table("bundle_timing");
        seed(server, types, vehicles, timing);

        server.route("/api/getOrderBundleTypes", req -> {
            phoneOf(server, req.param("fleet_uri"));
            JsonArray list = new JsonArray();
            for (String id : sortedKeys(types)) {
                list.add(publicView(types.get(id)));
            }
            JsonObject data = new JsonObject();
            data.add("order_bundle_types", list);
            return data;
        });

        server.route("/api/getCarsForOrderBundle", req -> {
            phoneOf(server, req.param("fleet_uri"));
            ensureCrewGroups(server);
            return offer(server, req.body);
        });

        server.route("/api/createOrderBundle", req -> {
            String phone = phoneOf(server, req.param("fleet_uri"));
            ensureCrewGroups(server);
            String guid = req.param("guid");
            synchronized (BundlesArea.class) {
                String known = guid != null ? guids.get(guid) : null;
                if (known != null) {
                    return bundleIdData(Long.parseLong(known));
                }
                JsonObject bundle = create(server, phone, req.body);
                if (guid != null && !guid.isEmpty()) {
                    guids.put(guid, bundle.get("id").getAsString());
                }
                return bundleIdData(bundle.get("id").getAsLong());
            }
        });

        server.route("/api/getOrderBundles", req -> {
            String phone = phoneOf(server, req.param("fleet_uri"));
            long now = System.currentTimeMillis();
            long visible = seconds(server, "completed_visible") * 1000L;
            JsonArray list = new JsonArray();
            for (JsonObject bundle : ownBundles(server, phone)) {
                advance(server, bundle, now);
                if (bundle.has("_cancelled_ms")) {
                    continue;
                }
                if (BUNDLE_COMPLETED.equals(bundle.get("state").getAsString())
                        && now - bundle.get("_finish_ms").getAsLong() > visible) {
                    continue;
                }
                list.add(publicView(bundle));
            }
            JsonObject data = new JsonObject();
            data.add("order_bundles", list);
            return data;
        });

        server.route("/api/getOrderBundlesHistory", req -> {
            String phone = phoneOf(server, req.param("fleet_uri"));
            long now = System.currentTimeMillis();
            String countText = req.param("history_offset");
            int count = countText != null && !countText.isEmpty() ? Integer.parseInt(countText) : 0;
            List<JsonObject> ended = new ArrayList<>();
            for (JsonObject bundle : ownBundles(server, phone)) {
                advance(server, bundle, now);
                if (bundle.has("_finish_ms")) {
                    ended.add(bundle);
                }
            }
            ended.sort((a, b) -> Long.compare(b.get("_finish_ms").getAsLong(), a.get("_finish_ms").getAsLong()));
            JsonArray list = new JsonArray();
            for (JsonObject bundle : ended) {
                if (count > 0 && list.size() >= count) {
                    break;
                }
                JsonObject item = publicView(bundle);
                item.remove("state");
                item.addProperty("finish_time_iso8601", iso(bundle.get("_finish_ms").getAsLong()));
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("order_bundles", list);
            return data;
        });

        server.route("/api/getOrderBundleOrders", req -> {
            String phone = phoneOf(server, req.param("crew_uid"));
            JsonObject bundle = ownBundle(server, phone, req.require("order_bundle_id"));
            advance(server, bundle, System.currentTimeMillis());
            JsonArray list = new JsonArray();
            // A cancelled bundle has no orders left.
            if (!bundle.has("_cancelled_ms")) {
                for (JsonObject order : ordersOf(server, bundle)) {
                    list.add(publicView(order));
                }
            }
            JsonObject data = new JsonObject();
            data.add("orders", list);
            return data;
        });

        // The client ends one order: work in progress is finished, an order not started is dropped.
        server.route("/api/cancelJaldaToOrder", req -> {
            String phone = phoneOfAny(server, req.param("crew_cookie"));
            JsonObject order = ownOrder(server, phone, req.require("order_id"));
            JsonObject bundle = bundles.get(order.get("_bundle_id").getAsString());
            long now = System.currentTimeMillis();
            advance(server, bundle, now);
            String state = order.get("state").getAsString();
            if (FINISHED.equals(state) || ABORTED.equals(state)) {
                throw new TaxiServerStub.ApiError(ERROR_ORDER_CLOSED, "the order has ended");
            }
            close(order, INSIDE.equals(state) ? FINISHED : ABORTED, now);
            completeIfEnded(server, bundle, now);
            return new JsonObject();
        });

        // The client cancels the whole bundle: its orders that have not ended are dropped.
        server.route("/api/cancelOrderBundle", req -> {
            String phone = phoneOf(server, req.param("fleet_uri"));
            JsonObject bundle = ownBundle(server, phone, req.require("order_bundle_id"));
            long now = System.currentTimeMillis();
            advance(server, bundle, now);
            if (bundle.has("_finish_ms")) {
                throw new TaxiServerStub.ApiError(ERROR_CANNOT_CANCEL, "the bundle has ended");
            }
            for (JsonObject order : ordersOf(server, bundle)) {
                String state = order.get("state").getAsString();
                if (!FINISHED.equals(state) && !ABORTED.equals(state)) {
                    close(order, ABORTED, now);
                }
            }
            bundle.addProperty("_cancelled_ms", now);
            bundle.addProperty("_finish_ms", now);
            return new JsonObject();
        });
    }

    /** Whether the order id is an order of a bundle (the ids of bundle orders are their own). */
    public static boolean isBundleOrder(TaxiServerStub server, String orderId) {
        Map<String, JsonObject> orders = server.table("bundle_orders");
        return orderId != null && orders.containsKey(orderId);
    }

    /**
     * "Call me back" for a bundle order (the app sends its crew cookie as auth_token): only a
     * vehicle already on the order can call. OrdersArea's connectWithDriver hands bundle orders here.
     */
    public static Object connectWithDriver(TaxiServerStub server, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        String phone = phoneOfAny(server, req.param("auth_token"));
        JsonObject order = ownOrder(server, phone, req.require("order_id"));
        Map<String, JsonObject> bundles = server.table("bundles");
        advance(server, bundles.get(order.get("_bundle_id").getAsString()), System.currentTimeMillis());
        String state = order.get("state").getAsString();
        if (!CREW_ASSIGNED.equals(state) && !AT_PLACE.equals(state) && !INSIDE.equals(state)) {
            throw new TaxiServerStub.ApiError(ERROR_DRIVER_UNREACHABLE, "no driver to connect with");
        }
        order.addProperty("_callbacks", order.has("_callbacks") ? order.get("_callbacks").getAsInt() + 1 : 1);
        return new JsonObject();
    }

    // ---- Offer and creation ----------------------------------------------------------------

    /**
     * The vehicles for what the client asks: one of each crew group asked for (when none is asked,
     * one of each group that does the work), free ones first; a group with no free vehicle is
     * offered as not available.
     */
    private static JsonObject offer(TaxiServerStub server, JsonObject body) {
        Map<String, JsonObject> types = server.table("bundle_types");
        JsonObject data = new JsonObject();
        int typeId = intOf(body, "order_bundle_type_id");
        int duration = intOf(body, "duration");
        long now = System.currentTimeMillis();
        String startText = stringOf(body, "start_time_iso8601");
        long start = Math.max(parseIso(startText, now), now);
        JsonObject type = types.get(String.valueOf(typeId));

        data.addProperty("priority", 0);
        data.addProperty("duration", duration);
        data.addProperty("start_time_from_tm", startText != null ? startText : iso(start));
        data.addProperty("nearest_available_time", iso(start));
        data.addProperty("can_use_manual_select_mode", true);
        JsonArray offered = new JsonArray();
        data.add("vehicles", offered);

        String problem = null;
        if (type == null) {
            problem = "Choose the kind of work";
        } else if (duration <= 0) {
            problem = "Enter the hours of work";
        } else {
            problem = requirementsProblem(type, body.get("requirements"));
        }
        if (problem != null) {
            data.addProperty("success", false);
            data.addProperty("incorrect_data", true);
            data.addProperty("incorrect_data_msg", problem);
            return data;
        }

        List<Integer> groups = new ArrayList<>();
        JsonElement asked = body.get("vehicles");
        if (asked != null && asked.isJsonArray()) {
            for (JsonElement vehicle : asked.getAsJsonArray()) {
                if (vehicle.isJsonObject()) {
                    groups.add(intOf(vehicle.getAsJsonObject(), "crew_group_id"));
                }
            }
        }
        if (groups.isEmpty()) {
            for (JsonElement group : type.getAsJsonArray("_crew_group_ids")) {
                groups.add(group.getAsInt());
            }
        }
        long finish = start + duration * 3600_000L;
        Set<String> taken = new HashSet<>(busyVehicles(server));
        for (int group : groups) {
            JsonObject vehicle = freeVehicle(server, group, taken);
            JsonObject item = new JsonObject();
            item.addProperty("crew_group_id", group);
            if (vehicle != null) {
                taken.add(vehicle.get("id").getAsString());
                item.addProperty("crew_id", vehicle.get("crew_id").getAsInt());
                item.addProperty("car_id", vehicle.get("car_id").getAsInt());
                item.addProperty("driver_id", vehicle.get("driver_id").getAsInt());
                item.addProperty("available", true);
            } else {
                item.addProperty("available", false);
            }
            item.addProperty("start_time", iso(start));
            item.addProperty("finish_time", iso(finish));
            offered.add(item);
        }
        data.addProperty("success", true);
        data.addProperty("incorrect_data", false);
        return data;
    }

    /** A number-list requirement must name one of its values. */
    private static String requirementsProblem(JsonObject type, JsonElement chosen) {
        if (chosen == null || !chosen.isJsonArray()) {
            return null;
        }
        for (JsonElement element : chosen.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            JsonObject definition = requirementOf(type, intOf(value, "id"));
            if (definition == null || !value.has("num_value") || value.get("num_value").isJsonNull()) {
                continue;
            }
            JsonObject valueDefinition = definition.getAsJsonObject("value");
            if ("num_list".equals(valueDefinition.get("type").getAsString())) {
                double number = value.get("num_value").getAsDouble();
                boolean listed = false;
                for (JsonElement allowed : valueDefinition.getAsJsonArray("num_list_values")) {
                    listed |= allowed.getAsDouble() == number;
                }
                if (!listed) {
                    return definition.get("name").getAsString() + ": choose one of the values";
                }
            }
        }
        return null;
    }

    private static JsonObject create(TaxiServerStub server, String phone, JsonObject body) throws TaxiServerStub.ApiError {
        Map<String, JsonObject> types = server.table("bundle_types");
        Map<String, JsonObject> bundles = server.table("bundles");
        Map<String, JsonObject> orders = server.table("bundle_orders");
        if (!canUseBundles(server, phone)) {
            throw new TaxiServerStub.ApiError(ERROR_RESTRICTED, "special transport is not allowed for the client");
        }
        JsonObject type = types.get(String.valueOf(intOf(body, "order_bundle_type_id")));
        int duration = intOf(body, "duration");
        if (type == null || duration <= 0) {
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "kind of work and hours are required");
        }
        JsonElement asked = body.get("vehicles");
        if (asked == null || !asked.isJsonArray() || asked.getAsJsonArray().size() == 0) {
            throw new TaxiServerStub.ApiError(ERROR_UNAVAILABLE, "no vehicles for the work");
        }
        long now = System.currentTimeMillis();
        String startText = stringOf(body, "start_time_iso8601");
        long start = Math.max(parseIso(startText, now), now);

        JsonObject bundle = new JsonObject();
        long id = BUNDLE_IDS.incrementAndGet();
        bundle.addProperty("id", id);
        bundle.addProperty("order_bundle_type_id", type.get("id").getAsInt());
        bundle.addProperty("start_time_iso8601", iso(start));
        bundle.addProperty("duration", duration);
        bundle.add("addresses", addresses(body.get("addresses")));
        String comment = stringOf(body, "comment");
        bundle.addProperty("comment", comment != null ? comment : "");
        bundle.addProperty("state", BUNDLE_NEW);
        bundle.add("requirements", chosenRequirements(type, body.get("requirements")));
        bundle.addProperty("_phone", phone);
        bundle.addProperty("_created_ms", now);
        bundle.addProperty("_start_ms", start);

        Set<String> taken = new HashSet<>(busyVehicles(server));
        JsonArray orderIds = new JsonArray();
        for (JsonElement element : asked.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject wanted = element.getAsJsonObject();
            JsonObject vehicle = vehicleFor(server, wanted, taken);
            if (vehicle == null) {
                continue;
            }
            taken.add(vehicle.get("id").getAsString());
            JsonObject order = new JsonObject();
            long orderId = ORDER_IDS.incrementAndGet();
            order.addProperty("order_id", orderId);
            order.addProperty("state", NEW);
            long orderStart = Math.max(parseIso(stringOf(wanted, "start_time"), start), start);
            order.addProperty("source_time_iso8601", iso(orderStart));
            order.addProperty("duration_minutes", duration * 60);
            order.add("crew_info", vehicle.getAsJsonObject("crew_info").deepCopy());
            order.add("track", new JsonArray());
            order.addProperty("_bundle_id", id);
            order.addProperty("_phone", phone);
            order.addProperty("_vehicle_id", vehicle.get("id").getAsString());
            order.addProperty("_start_ms", orderStart);
            orders.put(String.valueOf(orderId), order);
            orderIds.add(orderId);
        }
        if (orderIds.size() == 0) {
            throw new TaxiServerStub.ApiError(ERROR_UNAVAILABLE, "no free vehicle for the work");
        }
        bundle.add("_order_ids", orderIds);
        bundles.put(String.valueOf(id), bundle);
        return bundle;
    }

    /** The vehicle named (crew_id) when it is free and of the group, else a free one of the group. */
    private static JsonObject vehicleFor(TaxiServerStub server, JsonObject wanted, Set<String> taken) {
        Map<String, JsonObject> vehicles = server.table("bundle_vehicles");
        int group = intOf(wanted, "crew_group_id");
        int crewId = intOf(wanted, "crew_id");
        for (JsonObject vehicle : vehicles.values()) {
            if (vehicle.get("crew_id").getAsInt() == crewId && vehicle.get("crew_group_id").getAsInt() == group
                    && !taken.contains(vehicle.get("id").getAsString())) {
                return vehicle;
            }
        }
        return freeVehicle(server, group, taken);
    }

    private static JsonObject freeVehicle(TaxiServerStub server, int group, Set<String> taken) {
        Map<String, JsonObject> vehicles = server.table("bundle_vehicles");
        for (String id : sortedKeys(vehicles)) {
            JsonObject vehicle = vehicles.get(id);
            if (vehicle.get("crew_group_id").getAsInt() == group && !taken.contains(id)) {
                return vehicle;
            }
        }
        return null;
    }

    /** The vehicles on orders that have not ended. */
    private static List<String> busyVehicles(TaxiServerStub server) {
        Map<String, JsonObject> bundles = server.table("bundles");
        Map<String, JsonObject> orders = server.table("bundle_orders");
        long now = System.currentTimeMillis();
        for (JsonObject bundle : bundles.values()) {
            advance(server, bundle, now);
        }
        List<String> busy = new ArrayList<>();
        for (JsonObject order : orders.values()) {
            String state = order.get("state").getAsString();
            if (!FINISHED.equals(state) && !ABORTED.equals(state)) {
                busy.add(order.get("_vehicle_id").getAsString());
            }
        }
        return busy;
    }

    /** The client's first account (CoreArea's "clients") must allow special transport. */
    private static boolean canUseBundles(TaxiServerStub server, String phone) {
        Map<String, JsonArray> clients = server.table("clients");
        JsonArray accounts = clients.get(phone);
        if (accounts == null || accounts.size() == 0 || !accounts.get(0).isJsonObject()) {
            return false;
        }
        JsonElement allowed = accounts.get(0).getAsJsonObject().get("can_use_jalda_to");
        return allowed != null && allowed.isJsonPrimitive() && allowed.getAsBoolean();
    }

    /** The addresses as the app reads them back: text and coordinates. */
    private static JsonArray addresses(JsonElement sent) {
        JsonArray result = new JsonArray();
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement element : sent.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject source = element.getAsJsonObject();
                JsonObject address = new JsonObject();
                String text = stringOf(source, "address");
                address.addProperty("address", text != null ? text : "");
                address.addProperty("lat", source.has("lat") ? source.get("lat").getAsDouble() : 0.0);
                address.addProperty("lon", source.has("lon") ? source.get("lon").getAsDouble() : 0.0);
                result.add(address);
            }
        }
        return result;
    }

    /** The work type's requirements, each with the value the client chose (when it chose one). */
    private static JsonArray chosenRequirements(JsonObject type, JsonElement chosen) {
        JsonArray result = new JsonArray();
        for (JsonElement element : type.getAsJsonArray("requirements")) {
            JsonObject requirement = element.getAsJsonObject().deepCopy();
            if (chosen != null && chosen.isJsonArray()) {
                for (JsonElement value : chosen.getAsJsonArray()) {
                    if (value.isJsonObject() && intOf(value.getAsJsonObject(), "id") == requirement.get("id").getAsInt()) {
                        for (String field : new String[] {"bool_value", "num_value", "str_value"}) {
                            JsonElement given = value.getAsJsonObject().get(field);
                            if (given != null && !given.isJsonNull()) {
                                requirement.add(field, given.deepCopy());
                            }
                        }
                    }
                }
            }
            result.add(requirement);
        }
        return result;
    }

    private static JsonObject requirementOf(JsonObject type, int id) {
        for (JsonElement element : type.getAsJsonArray("requirements")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- Time passing ----------------------------------------------------------------------

    /** Brings the bundle and its orders up to the moment. */
    static synchronized void advance(TaxiServerStub server, JsonObject bundle, long now) {
        if (bundle == null || bundle.has("_finish_ms")) {
            return;
        }
        long created = bundle.get("_created_ms").getAsLong();
        if (BUNDLE_NEW.equals(bundle.get("state").getAsString())) {
            long confirmAt = created + seconds(server, "confirm") * 1000L;
            if (now < confirmAt) {
                return;
            }
            bundle.addProperty("state", BUNDLE_CONFIRMED);
            bundle.addProperty("_confirmed_ms", confirmAt);
        }
        long confirmed = bundle.get("_confirmed_ms").getAsLong();
        JsonObject workAddress = bundle.getAsJsonArray("addresses").size() > 0
                ? bundle.getAsJsonArray("addresses").get(0).getAsJsonObject() : null;
        long workMs = server.table("bundle_timing").containsKey("work")
                ? seconds(server, "work") * 1000L : bundle.get("duration").getAsLong() * 3600_000L;
        for (JsonObject order : ordersOf(server, bundle)) {
            advanceOrder(server, order, confirmed, workMs, workAddress, now);
        }
        completeIfEnded(server, bundle, now);
    }

    private static void advanceOrder(TaxiServerStub server, JsonObject order, long confirmed, long workMs,
                                     JsonObject workAddress, long now) {
        String state = order.get("state").getAsString();
        if (NEW.equals(state)) {
            long at = confirmed + seconds(server, "assign") * 1000L;
            if (now < at) {
                return;
            }
            order.addProperty("state", CREW_ASSIGNED);
            order.addProperty("_assigned_ms", at);
            state = CREW_ASSIGNED;
        }
        if (CREW_ASSIGNED.equals(state)) {
            long assigned = order.get("_assigned_ms").getAsLong();
            long drive = seconds(server, "drive") * 1000L;
            long at = Math.max(assigned + drive, order.get("_start_ms").getAsLong());
            moveVehicle(server, order, workAddress, drive > 0 ? Math.min(1.0, (now - assigned) / (double) drive) : 1.0);
            if (now < at) {
                return;
            }
            order.addProperty("state", AT_PLACE);
            order.addProperty("_at_place_ms", at);
            state = AT_PLACE;
        }
        if (AT_PLACE.equals(state)) {
            long at = order.get("_at_place_ms").getAsLong() + seconds(server, "start") * 1000L;
            if (now < at) {
                return;
            }
            order.addProperty("state", INSIDE);
            order.addProperty("_inside_ms", at);
            state = INSIDE;
        }
        if (INSIDE.equals(state)) {
            long at = order.get("_inside_ms").getAsLong() + workMs;
            if (now < at) {
                return;
            }
            close(order, FINISHED, at);
        }
    }

    /** Puts the vehicle the share of the way from its base to the work address, keeping the track. */
    private static void moveVehicle(TaxiServerStub server, JsonObject order, JsonObject workAddress, double progress) {
        Map<String, JsonObject> vehicles = server.table("bundle_vehicles");
        JsonObject vehicle = vehicles.get(order.get("_vehicle_id").getAsString());
        if (vehicle == null || workAddress == null) {
            return;
        }
        double lat = vehicle.get("base_lat").getAsDouble();
        double lon = vehicle.get("base_lon").getAsDouble();
        lat += (workAddress.get("lat").getAsDouble() - lat) * progress;
        lon += (workAddress.get("lon").getAsDouble() - lon) * progress;
        JsonObject crew = order.getAsJsonObject("crew_info");
        crew.addProperty("lat", lat);
        crew.addProperty("lon", lon);
        JsonArray track = order.getAsJsonArray("track");
        JsonObject last = track.size() > 0 ? track.get(track.size() - 1).getAsJsonObject() : null;
        if (last == null || last.get("lat").getAsDouble() != lat || last.get("lon").getAsDouble() != lon) {
            JsonObject point = new JsonObject();
            point.addProperty("lat", lat);
            point.addProperty("lon", lon);
            track.add(point);
        }
    }

    private static void close(JsonObject order, String state, long at) {
        order.addProperty("state", state);
        order.addProperty("_closed_ms", at);
    }

    /** A bundle whose orders have all ended is completed at the last one's end. */
    private static void completeIfEnded(TaxiServerStub server, JsonObject bundle, long now) {
        if (bundle.has("_finish_ms")) {
            return;
        }
        long last = 0L;
        for (JsonObject order : ordersOf(server, bundle)) {
            String state = order.get("state").getAsString();
            if (!FINISHED.equals(state) && !ABORTED.equals(state)) {
                return;
            }
            last = Math.max(last, order.get("_closed_ms").getAsLong());
        }
        bundle.addProperty("state", BUNDLE_COMPLETED);
        bundle.addProperty("_finish_ms", last > 0 ? last : now);
    }

    // ---- Lookups ---------------------------------------------------------------------------

    /** The phone of a sign-in token. */
    private static String phoneOf(TaxiServerStub server, String token) throws TaxiServerStub.ApiError {
        return AuthArea.phoneOf(server, token);
    }

    /** The phone of a sign-in token or of a crew cookie. */
    private static String phoneOfAny(TaxiServerStub server, String token) throws TaxiServerStub.ApiError {
        Map<String, String> cookies = server.table("crew_cookies");
        if (token != null) {
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                if (token.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return AuthArea.phoneOf(server, token);
    }

    private static List<JsonObject> ownBundles(TaxiServerStub server, String phone) {
        Map<String, JsonObject> bundles = server.table("bundles");
        List<JsonObject> result = new ArrayList<>();
        for (String id : sortedKeys(bundles)) {
            JsonObject bundle = bundles.get(id);
            if (phone.equals(bundle.get("_phone").getAsString())) {
                result.add(bundle);
            }
        }
        return result;
    }

    private static JsonObject ownBundle(TaxiServerStub server, String phone, String id) throws TaxiServerStub.ApiError {
        Map<String, JsonObject> bundles = server.table("bundles");
        JsonObject bundle = bundles.get(id);
        if (bundle == null || !phone.equals(bundle.get("_phone").getAsString())) {
            throw new TaxiServerStub.ApiError(ERROR_NO_BUNDLE, "no such bundle");
        }
        return bundle;
    }

    private static JsonObject ownOrder(TaxiServerStub server, String phone, String id) throws TaxiServerStub.ApiError {
        Map<String, JsonObject> orders = server.table("bundle_orders");
        JsonObject order = orders.get(id);
        if (order == null || !phone.equals(order.get("_phone").getAsString())) {
            throw new TaxiServerStub.ApiError(ERROR_NO_BUNDLE, "no such order");
        }
        return order;
    }

    private static List<JsonObject> ordersOf(TaxiServerStub server, JsonObject bundle) {
        Map<String, JsonObject> orders = server.table("bundle_orders");
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement id : bundle.getAsJsonArray("_order_ids")) {
            JsonObject order = orders.get(id.getAsString());
            if (order != null) {
                result.add(order);
            }
        }
        return result;
    }

    // ---- Set-up ----------------------------------------------------------------------------

    private static void seed(TaxiServerStub server, Map<String, JsonObject> types, Map<String, JsonObject> vehicles,
                             Map<String, Object> timing) {
        timing.putIfAbsent("confirm", 10L);
        timing.putIfAbsent("assign", 10L);
        timing.putIfAbsent("drive", 20L);
        timing.putIfAbsent("start", 10L);
        timing.putIfAbsent("completed_visible", 600L);

        if (types.isEmpty()) {
            types.put("1", type(1, "Tow truck", 2, true, new int[] {11},
                    numListRequirement(101, 0, "Weight of the car, t", 1.5, 1.5, 3.0, 5.0)));
            types.put("2", type(2, "Truck crane", 4, true, new int[] {12},
                    numListRequirement(102, 0, "Boom length, m", 14.0, 14.0, 21.0, 28.0),
                    boolRequirement(103, 1, "With a slinger", false)));
        }
        if (vehicles.isEmpty()) {
            vehicles.put("1101", vehicle(1101, 11, 2101, "Pavel Orlov", "GAZ", "Next", "white", "T110TT", 55.7300, 37.6000));
            vehicles.put("1102", vehicle(1102, 11, 2102, "Igor Sokolov", "Isuzu", "Elf", "yellow", "T120TT", 55.7800, 37.5800));
            vehicles.put("1201", vehicle(1201, 12, 2201, "Sergey Kuznetsov", "KAMAZ", "Ivanovets", "orange", "K210KK", 55.7100, 37.6600));
        }
        // The special groups go next to OrdersArea's groups once those are there.
        if (!server.<JsonObject>table("crew_groups").isEmpty()) {
            ensureCrewGroups(server);
        }
    }

    /** The crew groups of the special vehicles, in OrdersArea's "crew_groups". */
    static void ensureCrewGroups(TaxiServerStub server) {
        Map<String, JsonObject> groups = server.table("crew_groups");
        groups.putIfAbsent("11", specialGroup(11, 10, "Tow trucks"));
        groups.putIfAbsent("12", specialGroup(12, 11, "Cranes"));
    }

    private static JsonObject specialGroup(int id, int index, String name) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("index", index);
        group.addProperty("name", name);
        group.addProperty("crew_map_icon_id", id);
        group.addProperty("min_cost", 0.0);
        group.addProperty("min_cost_for_km_format", "");
        group.addProperty("html_tariff_info", "<p>" + name + ": paid by the hour of work.</p>");
        group.addProperty("cars", name);
        // No picture of the group's cars: an empty path, as the server sends it.
        group.addProperty("img_path", "");
        group.addProperty("client_agreement_offer_text", "");
        group.addProperty("use_client_agreement", false);
        group.addProperty("estimate_is_final", false);
        group.addProperty("show_estimate", false);
        group.addProperty("hidden", false);
        group.addProperty("is_special_transport", true);
        group.addProperty("use_combined_orders", false);
        group.addProperty("use_auction_orders", false);
        group.addProperty("auction_cost_step", 0.0);
        group.addProperty("min_auction_cost", 0.0);
        group.addProperty("max_auction_cost", 0.0);
        group.addProperty("crew_group_properties", "normal");
        group.addProperty("super_group_id", 0);
        group.addProperty("_base_cost", 0.0);
        group.addProperty("_km_cost", 0.0);
        group.addProperty("_minute_cost", 0.0);
        group.addProperty("_timestamp", 1L);
        JsonArray cities = new JsonArray();
        cities.add("1");
        cities.add("2");
        group.add("_city_ids", cities);
        return group;
    }

    private static JsonObject type(int id, String name, int defaultHours, boolean canChangeHours, int[] groups,
                                   JsonObject... requirements) {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        type.addProperty("name", name);
        type.addProperty("default_duration", defaultHours);
        type.addProperty("can_change_duration", canChangeHours);
        JsonArray list = new JsonArray();
        for (JsonObject requirement : requirements) {
            list.add(requirement);
        }
        type.add("requirements", list);
        JsonArray groupIds = new JsonArray();
        for (int group : groups) {
            groupIds.add(group);
        }
        type.add("_crew_group_ids", groupIds);
        return type;
    }

    private static JsonObject requirement(int id, int index, String name, JsonObject value) {
        JsonObject requirement = new JsonObject();
        requirement.addProperty("id", id);
        requirement.addProperty("name", name);
        requirement.addProperty("index", index);
        requirement.add("crew_groups", new JsonArray());
        requirement.addProperty("is_acceleration", false);
        requirement.addProperty("is_requirement", true);
        value.addProperty("show_attr", true);
        requirement.add("value", value);
        return requirement;
    }

    private static JsonObject numListRequirement(int id, int index, String name, double defaultValue, double... values) {
        JsonObject value = new JsonObject();
        value.addProperty("type", "num_list");
        value.addProperty("default_value", defaultValue);
        value.addProperty("num_frac_len", 1);
        JsonArray list = new JsonArray();
        for (double v : values) {
            list.add(v);
        }
        value.add("num_list_values", list);
        return requirement(id, index, name, value);
    }

    private static JsonObject boolRequirement(int id, int index, String name, boolean defaultValue) {
        JsonObject value = new JsonObject();
        value.addProperty("type", "bool");
        value.addProperty("default_value", defaultValue);
        return requirement(id, index, name, value);
    }

    private static JsonObject vehicle(int crewId, int groupId, int driverId, String driver, String mark, String model,
                                      String color, String number, double lat, double lon) {
        JsonObject crew = new JsonObject();
        crew.addProperty("crew_id", crewId);
        crew.addProperty("crew_group_id", groupId);
        crew.addProperty("driver_id", driverId);
        crew.addProperty("driver_name", driver);
        crew.addProperty("driver_phone", "7900" + String.format("%07d", driverId));
        crew.addProperty("car_id", crewId);
        crew.addProperty("car_mark", mark);
        crew.addProperty("car_model", model);
        crew.addProperty("car_color", color);
        crew.addProperty("car_number", number);
        crew.addProperty("lat", lat);
        crew.addProperty("lon", lon);
        crew.addProperty("rating", 5.0);
        crew.addProperty("passengers_places", 2);

        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("id", String.valueOf(crewId));
        vehicle.addProperty("crew_id", crewId);
        vehicle.addProperty("crew_group_id", groupId);
        vehicle.addProperty("car_id", crewId);
        vehicle.addProperty("driver_id", driverId);
        vehicle.addProperty("base_lat", lat);
        vehicle.addProperty("base_lon", lon);
        vehicle.add("crew_info", crew);
        return vehicle;
    }

    // ---- Helpers ---------------------------------------------------------------------------

    /** A copy without the server's own fields. */
    private static JsonObject publicView(JsonObject source) {
        JsonObject view = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                view.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return view;
    }

    private static JsonObject bundleIdData(long id) {
        JsonObject data = new JsonObject();
        data.addProperty("order_bundle_id", id);
        return data;
    }

    private static long seconds(TaxiServerStub server, String step) {
        Object value = server.table("bundle_timing").get(step);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static List<String> sortedKeys(Map<String, JsonObject> table) {
        List<String> keys = new ArrayList<>(table.keySet());
        keys.sort((a, b) -> {
            try {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            } catch (NumberFormatException e) {
                return a.compareTo(b);
            }
        });
        return keys;
    }

    private static int intOf(JsonObject object, String name) {
        JsonElement value = object != null ? object.get(name) : null;
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement value = object != null ? object.get(name) : null;
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(millis));
    }

    /** The moment of an ISO 8601 text with its offset; the fallback when it doesn't read. */
    private static long parseIso(String text, long fallback) {
        if (text == null || text.isEmpty()) {
            return fallback;
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }
}
