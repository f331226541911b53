/*
 * Registers the stub's start-up routes on shared server tables: the status and version check, the
 * service group with its cities, client accounts, push registration and favourite addresses.
 * Defaults go in with putIfAbsent, and the one service with its two cities is seeded only while
 * the services table is empty. getStatus accepts only a version listed in the comma-separated
 * supported_versions and answers code 4 for any other. getClientInfo makes one personal account
 * per phone on its first call, with ids counting up from 1001 within one register call and
 * account_defaults laid on top; the first account is the current one. Favourite addresses are kept
 * per phone and account id, and each sync replaces them whole.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server's start-up endpoints: its check and status, the service group with its services
 * ("vtms": key -> service) and their cities ("cities": id -> city, each naming the services that
 * serve it), and the signed-in user's client accounts ("clients": phone -> accounts), made when a
 * phone first asks for its profile; which account a device gets the pushes of ("push_clients":
 * phone -> account id) and each account's favourite addresses ("favorite_addresses":
 * "phone/account" -> addresses), with the token issued by AuthArea ("auth_tokens"). The fields a
 * new account gets beyond the company's usual ones are in "account_defaults" (field -> value, e.g.
 * can_use_jalda_to -> true).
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
        Map<String, Object> accountDefaults = server.table("account_defaults");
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
                JsonObject account = personalAccount(clientIds.incrementAndGet(), p);
                accountDefaults.forEach((field, value) -> account.add(field, new com.google.gson.Gson().toJsonTree(value)));
                list.add(account);
                return list;
            });
            JsonObject data = new JsonObject();
            data.add("clients", accounts.deepCopy());
            for (JsonElement client : data.getAsJsonArray("clients")) {
                // The most bonus points the account may spend on an order: all it holds.
                JsonObject account = client.getAsJsonObject();
                if (!account.has("bonus_max_value") && account.has("bonus_value")) {
                    account.add("bonus_max_value", account.get("bonus_value"));
                }
            }
            ReferralCodes.addReferralCodes(server, phone, data.getAsJsonArray("clients"));
            data.addProperty("current_client_id", accounts.get(0).getAsJsonObject().get("id").getAsInt());
            return data;
        });

        Map<String, Integer> pushClients = server.table("push_clients");
        server.route("/api/registerPush", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            int clientId = Integer.parseInt(req.require("client_id"));
            if (!hasClient(clients.get(phone), clientId)) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "unknown client " + clientId);
            }
            pushClients.put(phone, clientId);
            JsonObject data = new JsonObject();
            data.addProperty("client_id", clientId);
            return data;
        });

        Map<String, JsonObject> favorites = server.table("favorite_addresses");
        server.route("/api/syncFavoriteAddresses", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            if (req.body == null || !req.body.has("addresses") || !req.body.get("addresses").isJsonArray()) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "addresses missing");
            }
            int clientId = req.body.has("client_id") ? req.body.get("client_id").getAsInt() : -1;
            if (!hasClient(clients.get(phone), clientId)) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "unknown client " + clientId);
            }
            JsonObject stored = new JsonObject();
            stored.add("addresses", req.body.getAsJsonArray("addresses").deepCopy());
            favorites.put(phone + "/" + clientId, stored);
            JsonObject data = new JsonObject();
            data.addProperty("count", stored.getAsJsonArray("addresses").size());
            return data;
        });
        server.route("/api/getFavoriteAddresses", req -> {
            String phone = AuthArea.phoneOf(server, req.require("token"));
            int clientId = Integer.parseInt(req.require("client_id"));
            JsonObject stored = favorites.get(phone + "/" + clientId);
            JsonObject data = new JsonObject();
            data.add("addresses", stored != null ? stored.getAsJsonArray("addresses").deepCopy() : new JsonArray());
            return data;
        });
    }

    private static boolean hasClient(JsonArray accounts, int clientId) {
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getAsJsonObject().get("id").getAsInt() == clientId) {
                    return true;
                }
            }
        }
        return false;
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
        vtm.addProperty("currency_code", "RUB");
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
        client.addProperty("can_work_with_bonuses", true);
        client.addProperty("can_refill_balance_by_bank_card", true);
        client.addProperty("bonus_value", 0.0);
        client.addProperty("cashless_value", 0.0);
        // The special-transport work types the account may book; none listed means all of them.
        client.add("crew_order_bundle_type_filter", new JsonArray());
        return client;
    }
}
