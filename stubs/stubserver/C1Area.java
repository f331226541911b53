/*
 * Registers the stub's settings, crew, photo and time-zone routes on shared server tables.
 * Defaults go in with putIfAbsent, so values a test has already put stay, and the four crews are
 * seeded only while the crews table is empty. Each route reads the live tables on every request,
 * so later changes by a test show at once. getCrews keeps free crews within the radius, which is
 * 10 km when the radius is missing or not positive. It measures distance with the haversine
 * formula on a 6,371 km sphere, rounds it to whole metres and sets source_time to ceil(distance /
 * 500), so a crew 1,200 m away gets 3; results are sorted nearest first. Photos are 16x16
 * one-colour JPEGs in Base64.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The app settings and the crews. getAppSettings answers the company's settings ("app_settings":
 * name -> value), its customization ("customization": key -> value, with its "timestamp" in
 * "app_settings") and, for a signed-in client (token from AuthArea), the client's phone, whether
 * its profile has the required fields, its crew cookie ("crew_cookies": phone -> cookie, made on
 * first use) and virtual card ("virtual_cards": phone -> code, when it has one). A token the
 * server does not know is refused with 401.
 * <p>
 * getCrews answers the free crews ("crews": crew id -> crew in the app's form, plus "free") within
 * the radius of a point, nearest first, with their distance in metres, the minutes they need to
 * get there and whether the client marked the driver as a favourite (OrdersArea.favoriteKindOf).
 * Photos are not in the list: getCarPhoto and getDriverPhoto answer them (Base64 JPEG). getTimeZone answers a city's time zone ("city_timezones": city id -> {timezone,
 * utc_offset in minutes}; the "default" entry for the others). The company's set-up (settings, customization, a few crews in its cities) is written on
 * start; tests may change it through the tables.
 */
public final class C1Area implements TaxiServerStub.Area {
    /** Radius used when the app asks with none, metres. */
    private static final double DEFAULT_RADIUS = 10_000.0;
    /** Speed the arrival time is worked out with: 500 metres a minute (30 km/h). */
    private static final double METRES_PER_MINUTE = 500.0;
    /** The "city_timezones" entry for cities that have none of their own. */
    private static final String DEFAULT_ZONE = "default";

    @Override
    public void register(TaxiServerStub server) {
        Map<String, Object> settings = server.table("app_settings");
        Map<String, Object> customization = server.table("customization");
        Map<String, String> crewCookies = server.table("crew_cookies");
        Map<String, String> virtualCards = server.table("virtual_cards");
        Map<String, JsonObject> crews = server.table("crews");
        Map<String, JsonObject> timeZones = server.table("city_timezones");

        settings.putIfAbsent("access_granted", Boolean.TRUE);
        settings.putIfAbsent("min_version_code", 0L);
        settings.putIfAbsent("email_required", Boolean.FALSE);
        settings.putIfAbsent("policy_required", Boolean.FALSE);
        settings.putIfAbsent("phone_mask", "+7 (###) ###-##-##");
        settings.putIfAbsent("cost_calculation_enabled", Boolean.TRUE);
        settings.putIfAbsent("crew_switch_enabled", Boolean.FALSE);
        settings.putIfAbsent("taxi_companies_enabled", Boolean.TRUE);
        settings.putIfAbsent("payments_allowed", Boolean.TRUE);
        settings.putIfAbsent("route_transport_enabled", Boolean.FALSE);
        settings.putIfAbsent("road_events_enabled", Boolean.FALSE);
        settings.putIfAbsent("show_news_on_start", Boolean.FALSE);
        settings.putIfAbsent("news_timestamp", 0L);
        settings.putIfAbsent("actions_timestamp", 0L);
        settings.putIfAbsent("customization_timestamp", 1L);

        customization.putIfAbsent("work_status", 0);
        customization.putIfAbsent("allow_choose_crew", Boolean.TRUE);
        customization.putIfAbsent("car_photo_allowed", Boolean.TRUE);
        customization.putIfAbsent("driver_photo_allowed", Boolean.TRUE);
        customization.putIfAbsent("driver_name_allowed", Boolean.TRUE);
        customization.putIfAbsent("show_drivers_rating", Boolean.TRUE);
        customization.putIfAbsent("allow_add_drivers_to_favorites", Boolean.TRUE);
        customization.putIfAbsent("allow_add_drivers_to_blacklist", Boolean.TRUE);
        customization.putIfAbsent("show_cars_on_selection_screen", Boolean.TRUE);
        customization.putIfAbsent("show_all_crews_on_main_screen", Boolean.TRUE);
        customization.putIfAbsent("hide_crews_on_autosearch_screen", Boolean.FALSE);
        customization.putIfAbsent("collapse_vehicle_list", Boolean.FALSE);
        customization.putIfAbsent("update_interval_coordinates_on_main_screen", 10);
        customization.putIfAbsent("crew_display_radius", 5000.0);
        customization.putIfAbsent("address_search_radius", 500.0);
        customization.putIfAbsent("max_driver_map", 30);
        customization.putIfAbsent("orders_count", 20);
        customization.putIfAbsent("hide_order_id", Boolean.FALSE);
        customization.putIfAbsent("company_choosing_is_required", Boolean.FALSE);

        timeZones.putIfAbsent(DEFAULT_ZONE, timeZone("Europe/Moscow", 180));

        if (crews.isEmpty()) {
            crews.put("101", crew(101, 1, 501, "Ivan Petrov", "Kia", "Rio", "white", "A101AA", 55.7585, 37.6201, 4.8, new Color(0xE0E0E0), new Color(0x795548)));
            crews.put("102", crew(102, 1, 502, "Oleg Smirnov", "Skoda", "Octavia", "black", "B202BB", 55.7520, 37.6102, 4.6, new Color(0x212121), new Color(0x8D6E63)));
            crews.put("103", crew(103, 2, 503, "Anna Volkova", "Toyota", "Camry", "silver", "C303CC", 55.7612, 37.6290, 4.9, new Color(0x9E9E9E), new Color(0xA1887F)));
            crews.put("201", crew(201, 1, 601, "Rustam Galiev", "Lada", "Vesta", "blue", "K401KK", 55.7970, 49.1120, 4.7, new Color(0x1E88E5), new Color(0x6D4C41)));
        }

        server.route("/api/getAppSettings", req -> {
            JsonObject data = new JsonObject();
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                data.add(entry.getKey(), server.gson.toJsonTree(entry.getValue()));
            }
            JsonObject custom = new JsonObject();
            for (Map.Entry<String, Object> entry : customization.entrySet()) {
                custom.add(entry.getKey(), server.gson.toJsonTree(entry.getValue()));
            }
            data.add("customization", custom);
            String token = req.param("token");
            if (token != null && !token.isEmpty()) {
                String phone = AuthArea.phoneOf(server, token);
                data.addProperty("phone", phone);
                data.addProperty("profile_filled", isProfileFilled(server, phone));
                data.addProperty("crew_cookie", crewCookies.computeIfAbsent(phone, p -> UUID.randomUUID().toString()));
                String card = virtualCards.get(phone);
                if (card != null) {
                    JsonObject virtualCard = new JsonObject();
                    virtualCard.addProperty("code", card);
                    data.add("virtual_card", virtualCard);
                }
            }
            return data;
        });

        server.route("/api/getTimeZone", req -> {
            String cityId = req.param("city_id");
            JsonObject zone = cityId != null ? timeZones.get(cityId) : null;
            return (zone != null ? zone : timeZones.get(DEFAULT_ZONE)).deepCopy();
        });

        server.route("/api/getCrews", req -> {
            double latitude = number(req, "lat", "latitude");
            double longitude = number(req, "lon", "longitude");
            String radiusText = req.param("radius");
            double radius = radiusText != null && !radiusText.isEmpty() ? Double.parseDouble(radiusText) : 0.0;
            if (radius <= 0.0) {
                radius = DEFAULT_RADIUS;
            }
            String phone = null;
            String token = firstParam(req, "auth_token", "token");
            if (token != null && !token.isEmpty()) {
                phone = AuthArea.phoneOf(server, token);
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject crew : crews.values()) {
                if (crew.has("free") && !crew.get("free").getAsBoolean()) {
                    continue;
                }
                double distance = distanceMetres(latitude, longitude,
                        crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble());
                if (distance > radius) {
                    continue;
                }
                JsonObject item = crew.deepCopy();
                item.remove("free");
                item.remove("car_photo");
                item.remove("driver_photo");
                item.addProperty("distance", (int) Math.round(distance));
                item.addProperty("source_time", (int) Math.ceil(distance / METRES_PER_MINUTE));
                item.addProperty("is_favorite", phone != null && "favourite".equals(OrdersArea.favoriteKindOf(server, phone, crew)));
                found.add(item);
            }
            found.sort((a, b) -> Integer.compare(a.get("distance").getAsInt(), b.get("distance").getAsInt()));
            JsonArray array = new JsonArray();
            found.forEach(array::add);
            JsonObject data = new JsonObject();
            data.add("crews", array);
            return data;
        });

        server.route("/api/getCarPhoto", req -> {
            JsonObject crew = crews.get(req.require("crew_id"));
            // A special-transport vehicle (BundlesArea's "bundle_vehicles") has a plain grey photo.
            JsonObject vehicle = server.<JsonObject>table("bundle_vehicles").get(req.require("crew_id"));
            if (crew == null && vehicle == null) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such crew");
            }
            JsonObject data = new JsonObject();
            if (crew == null) {
                data.addProperty("car_photo", photo(Color.GRAY));
                return data;
            }
            data.add("car_photo", crew.get("car_photo"));
            return data;
        });

        server.route("/api/getDriverPhoto", req -> {
            int driverId = Integer.parseInt(req.require("driver_id"));
            for (JsonObject crew : crews.values()) {
                if (crew.get("driver_id").getAsInt() == driverId) {
                    JsonObject data = new JsonObject();
                    data.add("driver_photo", crew.get("driver_photo"));
                    return data;
                }
            }
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such driver");
        });
    }

    private static JsonObject timeZone(String name, int utcOffsetMinutes) {
        JsonObject zone = new JsonObject();
        zone.addProperty("timezone", name);
        zone.addProperty("utc_offset", utcOffsetMinutes);
        return zone;
    }

    private static boolean isProfileFilled(TaxiServerStub server, String phone) {
        Map<String, Map<String, String>> profiles = server.table("client_profiles");
        Map<String, String> profile = profiles.get(phone);
        for (String field : AuthArea.REQUIRED_FIELDS) {
            String value = profile != null ? profile.get(field) : null;
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static String firstParam(TaxiServerStub.Request req, String... names) {
        for (String name : names) {
            String value = req.param(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static double number(TaxiServerStub.Request req, String... names) throws TaxiServerStub.ApiError {
        String value = firstParam(req, names);
        if (value == null || value.isEmpty()) {
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "missing parameter: " + names[0]);
        }
        return Double.parseDouble(value);
    }

    /** Great-circle distance. */
    static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject crew(int id, int groupId, int driverId, String driver, String mark, String model,
                                   String color, String number, double lat, double lon, double rating,
                                   Color carColor, Color driverColor) {
        JsonObject crew = new JsonObject();
        crew.addProperty("crew_id", id);
        crew.addProperty("crew_group_id", groupId);
        crew.addProperty("driver_id", driverId);
        crew.addProperty("driver_name", driver);
        crew.addProperty("driver_phone", "7900" + String.format("%07d", driverId));
        crew.addProperty("car_id", id);
        crew.addProperty("car_mark", mark);
        crew.addProperty("car_model", model);
        crew.addProperty("car_color", color);
        crew.addProperty("car_number", number);
        crew.addProperty("lat", lat);
        crew.addProperty("lon", lon);
        crew.addProperty("rating", rating);
        crew.addProperty("passengers_places", 4);
        crew.addProperty("free", true);
        crew.addProperty("car_photo", photo(carColor));
        crew.addProperty("driver_photo", photo(driverColor));
        return crew;
    }

    /** A small JPEG of one colour, Base64. */
    private static String photo(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
