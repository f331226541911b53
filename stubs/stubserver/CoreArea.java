package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server's start-up endpoints: its check and status, the service group with its services
 * ("vtms": key -> service) and their cities ("cities": id -> city, each naming the services that
 * serve it), and the signed-in user's client accounts ("clients": phone -> accounts), made when a
 * phone first asks for its profile. Logout forgets the token ("auth_tokens", kept by AuthArea).
 * The company's own set-up (one service group, its services and cities) is written on start;
 * tests may change it through the tables.
 */
public final class CoreArea implements TaxiServerStub.Area {
    private static final int CODE_UNSUPPORTED_VERSION = 4;

    @Override
    public void register(TaxiServerStub server) {
        Map<String, Object> status = server.table("status");
        Map<String, JsonObject> vtms = server.table("vtms");
        Map<String, JsonObject> cities = server.table("cities");
        Map<String, JsonArray> clients = server.table("clients");
        AtomicInteger clientIds = new AtomicInteger(1000);

        status.putIfAbsent("available", Boolean.TRUE);
        status.putIfAbsent("supported_versions", "v1");
        status.putIfAbsent("group_title", "Taxophone");
        if (vtms.isEmpty()) {
            vtms.put("city-taxi", service("city-taxi", "City Taxi"));
            cities.put("1", city(1, "Moscow", 55.7558, 37.6173, 30000, 0, "city-taxi"));
            cities.put("2", city(2, "Kazan", 55.7963, 49.1088, 20000, 1, "city-taxi"));
        }

        server.route("/api/checkServer", req -> {
            JsonObject data = new JsonObject();
            data.addProperty("available", (Boolean) status.get("available"));
            return data;
        });

        server.route("/api/getStatus", req -> {
            String version = req.require("api_version");
            List<String> supported = List.of(String.valueOf(status.get("supported_versions")).split(","));
            if (!supported.contains(version)) {
                throw new TaxiServerStub.ApiError(CODE_UNSUPPORTED_VERSION, "API version " + version + " is not supported");
            }
            JsonObject data = new JsonObject();
            data.addProperty("available", (Boolean) status.get("available"));
            return data;
        });

        server.route("/api/getVtmGroup", req -> {
            JsonArray keys = new JsonArray();
            for (JsonObject vtm : sorted(vtms)) {
                JsonObject item = vtm.deepCopy();
                JsonArray vtmCities = new JsonArray();
                for (JsonObject city : sorted(cities)) {
                    if (city.getAsJsonArray("vtm_keys").contains(vtm.get("key"))) {
                        JsonObject c = city.deepCopy();
                        c.remove("vtm_keys");
                        vtmCities.add(c);
                    }
                }
                item.add("cities", vtmCities);
                keys.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("title", String.valueOf(status.get("group_title")));
            group.add("tm_keys", keys);
            group.addProperty("can_use_limited_mode", false);
            JsonObject data = new JsonObject();
            data.add("group", group);
            return data;
        });

        server.route("/api/getClientInfo", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            JsonArray accounts = clients.computeIfAbsent(phone, p -> {
                JsonArray list = new JsonArray();
                list.add(personalAccount(clientIds.incrementAndGet(), p));
                return list;
            });
            JsonObject data = new JsonObject();
            data.add("clients", accounts.deepCopy());
            data.addProperty("current_client_id", accounts.get(0).getAsJsonObject().get("id").getAsInt());
            return data;
        });

        server.route("/api/logout", req -> {
            String token = req.require("token");
            Map<String, String> tokens = server.table("auth_tokens");
            JsonObject data = new JsonObject();
            data.addProperty("logged_out", tokens.remove(token) != null);
            return data;
        });
    }

    private static List<JsonObject> sorted(Map<String, JsonObject> table) {
        List<String> keys = new ArrayList<>(table.keySet());
        keys.sort(null);
        List<JsonObject> result = new ArrayList<>();
        for (String key : keys) {
            result.add(table.get(key));
        }
        return result;
    }

    private static JsonObject service(String key, String title) {
        JsonObject vtm = new JsonObject();
        vtm.addProperty("key", key);
        vtm.addProperty("title", title);
        vtm.addProperty("requirements_timestamp", 1L);
        vtm.addProperty("taxi_info_timestamp", 1L);
        vtm.addProperty("is_demo", false);
        return vtm;
    }

    private static JsonObject city(int id, String name, double lat, double lon, int radius, int position, String... vtmKeys) {
        JsonObject city = new JsonObject();
        city.addProperty("id", id);
        city.addProperty("name", name);
        city.addProperty("visible", true);
        city.addProperty("latitude", lat);
        city.addProperty("longitude", lon);
        city.addProperty("radius", radius);
        city.addProperty("company_radius", radius * 2);
        city.addProperty("position_in_list", position);
        JsonArray keys = new JsonArray();
        for (String key : vtmKeys) {
            keys.add(key);
        }
        city.add("vtm_keys", keys);
        return city;
    }

    private static JsonObject personalAccount(int id, String phone) {
        JsonObject client = new JsonObject();
        client.addProperty("id", id);
        client.addProperty("name", phone);
        client.addProperty("client_type", "individual");
        client.addProperty("is_personal_account", true);
        client.addProperty("taxophone_can_view_balance", true);
        client.addProperty("can_use_promo_codes", true);
        client.addProperty("bonus_value", 0.0);
        client.addProperty("cashless_value", 0.0);
        return client;
    }
}
