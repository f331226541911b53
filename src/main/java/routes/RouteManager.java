package routes;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.PaymentApiClient;
import city.CityRepository;
import config.ConfigManager;
import io.reactivex.rxjava3.core.Single;
import retrofit2.Response;

/**
 * The route transport (the city's bus lines) on the main screen: whether the client switched to
 * it, the lines of the current city as the server lists them, the lines suggested for the trip,
 * and the line the client picked with the stop to board at (start) and the stop to leave at (end).
 */
public class RouteManager {

    private static volatile RouteManager instance;

    private final Gson gson = new Gson();

    private volatile boolean routeTransportMode;
    private volatile boolean buildingRoute;
    private volatile int cityId;
    private volatile List<Route> routes = new ArrayList<>();
    private volatile List<RouteTransportSuggest> transportSuggests = new ArrayList<>();
    private volatile Route selectedRoute;
    private volatile Stop startStop;
    private volatile Stop endStop;

    private RouteManager() {
    }

    public static RouteManager getInstance() {
        if (instance == null) {
            synchronized (RouteManager.class) {
                if (instance == null) {
                    instance = new RouteManager();
                }
            }
        }
        return instance;
    }

    // region Mode

    /** The client switched the main screen from taxis to the route transport. */
    public boolean isRouteTransportMode() {
        return routeTransportMode;
    }

    public void setRouteTransportMode(boolean routeTransportMode) {
        this.routeTransportMode = routeTransportMode;
    }

    /** The lines are being loaded from the server. */
    public boolean isBuildingRoute() {
        return buildingRoute;
    }

    /** A line is picked and both its stops are chosen: the trip can be shown. */
    public boolean isRouteReady() {
        return selectedRoute != null && startStop != null && endStop != null;
    }

    /** The picked line is drawn on the map. */
    public boolean isRouteShown() {
        return routeTransportMode && selectedRoute != null;
    }

    /** A line is picked but its stops are still being chosen. */
    public boolean isStopsMode() {
        return routeTransportMode && selectedRoute != null && (startStop == null || endStop == null);
    }

    // endregion

    // region Lines

    /**
     * Loads the lines of the current city from the server and keeps them (they replace the lines
     * kept before, and a picked line the city no longer has is dropped).
     */
    public Single<List<Route>> updateRoutes() {
        return Single.fromCallable(() -> {
            buildingRoute = true;
            try {
                String token = ConfigManager.getInstance().getAuthToken();
                if (token == null || token.isEmpty()) {
                    throw new IOException("not signed in");
                }
                String city = CityRepository.getInstance().getCityCode();
                JsonObject data = data(PaymentApiClient.getApi().getRoutes(token, city));
                List<Route> loaded = new ArrayList<>();
                JsonElement list = data.get("routes");
                if (list != null && list.isJsonArray()) {
                    for (JsonElement item : list.getAsJsonArray()) {
                        loaded.add(gson.fromJson(item, Route.class));
                    }
                }
                cityId = currentCityId();
                setRoutes(loaded);
                return loaded;
            } finally {
                buildingRoute = false;
            }
        });
    }

    /**
     * The lines kept, with the line at the index picked when none is picked yet (the index into
     * the lines as {@link #getSelectedRouteIndex} gave it).
     */
    public Single<List<Route>> loadRoutes(int index) {
        return Single.fromCallable(() -> {
            List<Route> current = routes;
            if (selectedRoute == null && index >= 0 && index < current.size()) {
                selectedRoute = current.get(index);
            }
            return current;
        });
    }

    /** Where the picked line is among the lines: 0 when none is picked, -1 when there are no lines. */
    public int getSelectedRouteIndex(List<Route> list) {
        if (list == null || list.isEmpty()) {
            return -1;
        }
        Route selected = selectedRoute;
        if (selected != null) {
            for (int i = 0; i < list.size(); i++) {
                Route route = list.get(i);
                if (route != null && route.getId() == selected.getId()) {
                    return i;
                }
            }
        }
        return 0;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /** The lines to offer; a picked line that is not among them is dropped with its stops. */
    public void setRoutes(List<Route> list) {
        List<Route> kept = list != null ? new ArrayList<>(list) : new ArrayList<>();
        routes = kept;
        Route selected = selectedRoute;
        if (selected != null && getRoute(selected.getId()) == null) {
            clearRoute();
        }
    }

    public boolean hasRoutes() {
        return !routes.isEmpty();
    }

    /** The city the lines were loaded for. */
    public int getCityId() {
        return cityId;
    }

    public Route getRoute(long routeId) {
        for (Route route : routes) {
            if (route != null && route.getId() == routeId) {
                return route;
            }
        }
        return null;
    }

    /** The stop with this id on any line. */
    public Stop getStop(long stopId) {
        for (Route route : routes) {
            if (route == null) {
                continue;
            }
            for (Stop stop : route.getStops()) {
                if (stop.getId() == stopId) {
                    return stop;
                }
            }
        }
        return null;
    }

    /** The lines the server suggested for the trip, best first. */
    public List<RouteTransportSuggest> getTransportSuggests() {
        return transportSuggests;
    }

    public void setRouteTransportSuggests(List<RouteTransportSuggest> suggests) {
        this.transportSuggests = suggests != null ? new ArrayList<>(suggests) : new ArrayList<>();
    }

    /** Forgets the lines, the suggestions and the pick (another city or service, or back to taxis). */
    public void clearRoutes() {
        routes = new ArrayList<>();
        transportSuggests = new ArrayList<>();
        cityId = 0;
        clearRoute();
    }

    // endregion

    // region The picked line

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    /** Picks a line; its stops are chosen again. */
    public void setSelectedRoute(Route route) {
        Route previous = selectedRoute;
        selectedRoute = route;
        if (route == null || previous == null || previous.getId() != route.getId()) {
            startStop = null;
            endStop = null;
        }
    }

    public boolean isRouteSelected() {
        return selectedRoute != null;
    }

    /**
     * Applies freshly loaded lines: with no line picked, the first suggested line is picked, else
     * the first line.
     */
    public void applyChanges() {
        if (selectedRoute != null) {
            return;
        }
        for (RouteTransportSuggest suggest : transportSuggests) {
            if (suggest != null && suggest.getRoute() != null && getRoute(suggest.getRoute().getId()) != null) {
                setSelectedRoute(suggest.getRoute());
                return;
            }
        }
        createRoute();
    }

    /** Picks the first line when none is picked. */
    public void createRoute() {
        List<Route> current = routes;
        if (selectedRoute == null && !current.isEmpty()) {
            setSelectedRoute(current.get(0));
        }
    }

    /** Drops the picked line and its stops. */
    public void clearRoute() {
        selectedRoute = null;
        startStop = null;
        endStop = null;
    }

    /** The stop to board at. */
    public Stop getStartStop() {
        return startStop;
    }

    public void setStartStop(Stop stop) {
        this.startStop = stop;
    }

    /** The stop to leave at. */
    public Stop getEndStop() {
        return endStop;
    }

    public void setEndStop(Stop stop) {
        this.endStop = stop;
    }

    /** A stop tapped on the map: the boarding stop first, then the one to leave at; a third tap starts over. */
    public void selectStop(Stop stop) {
        if (startStop == null || endStop != null) {
            startStop = stop;
            endStop = null;
        } else if (!startStop.equals(stop)) {
            endStop = stop;
        }
    }

    /** The chosen stops of the trip, boarding first. */
    public List<Stop> getRoutePoints() {
        List<Stop> points = new ArrayList<>();
        if (startStop != null) {
            points.add(startStop);
        }
        if (endStop != null) {
            points.add(endStop);
        }
        return Collections.unmodifiableList(points);
    }

    // endregion

    private static int currentCityId() {
        CityInfo city = CityRepository.getInstance().getCurrentCity();
        return city != null ? city.getGeoObjectId() : 0;
    }

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("routes request failed: HTTP " + response.code());
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
