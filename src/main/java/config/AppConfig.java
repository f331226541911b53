package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import api.PaymentApiClient;
import app.cyvabex.CyvaBex;
import crewtypes.CrewTypeManager;
import customization.FeatureConfig;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import orders.OrderManager2;
import photos.PhotoCache;
import photos.PhotoSelection;
import retrofit2.Response;
import routes.RouteManager;

/**
 * The crews shown to the client and how the order screens show them: the crews the server finds
 * around the departure (or for the created order), kept here while the screens poll them; their
 * photos; the company's switches for the crew screens (from the customization); and the state of
 * the crew choice on the order screens (map mode, chosen crew, the list's expansion).
 */
public final class AppConfig {
    private static final String PREFS_NAME = "app_config";
    private static final String KEY_MAP_MODE = "map_mode";
    /** Poll period when the company sets none. */
    private static final long DEFAULT_UPDATE_MILLIS = 10_000L;
    private static final String NO_PHOTO = "No photo";
    /** getOrderState(): nothing going on, or crews requested for a new order. */
    private static final int ORDER_STATE_IDLE = 0;
    private static final int ORDER_STATE_CREWS_REQUESTED = 1;

    private static volatile AppConfig instance;

    private final Gson gson = new Gson();
    private final SharedPreferences preferences;
    /** The crews last loaded; screens may take a crew out of it. */
    private final List<CrewInfo> crews = new CopyOnWriteArrayList<>();
    private final BehaviorSubject<List<CrewInfo>> crewsSubject = BehaviorSubject.create();
    private volatile List<Route> routes;
    private volatile boolean paused;
    /** Each pause (true) and resume (false) of the polls. */
    private final BehaviorSubject<Boolean> pauses = BehaviorSubject.createDefault(false);
    private volatile Object orderSettings;
    private volatile int orderState = ORDER_STATE_IDLE;
    private volatile boolean crewSelectEnabled;
    private volatile boolean crewConfirmed;
    /** Null until the list is expanded or collapsed by hand: then the company's choice holds. */
    private volatile Boolean crewListExpanded;

    private AppConfig(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    // region company switches

    public boolean isCarPhotoEnabled() {
        return CyvaBex.isCarPhotoAllowed();
    }

    public boolean isDriverPhotoEnabled() {
        return CyvaBex.isDriverPhotoAllowed();
    }

    public boolean isDriverNameEnabled() {
        return FeatureConfig.getInstance().getBoolean("driver_name_allowed");
    }

    /** Drivers' ratings are shown. */
    public boolean isRatingEnabled() {
        return CyvaBex.isShowDriversRating();
    }

    /** The "most rated" crew tab: only where ratings are shown. */
    public boolean isMostRatedEnabled() {
        return CyvaBex.isShowDriversRating();
    }

    /** Drivers may be added to the client's favourites (and the favourites tab is shown). */
    public boolean isFavouriteEnabled() {
        return CyvaBex.isAddDriversToFavoritesAllowed();
    }

    public boolean isBlackListEnabled() {
        return CyvaBex.isAddDriversToBlacklistAllowed();
    }

    /** The client may choose the crew for the order. */
    public boolean isCrewSelectionEnabled() {
        return CyvaBex.isChooseCrewAllowed();
    }

    /** Free crews are drawn on the crew selection map. */
    public boolean isCrewsOnMapEnabled() {
        return CyvaBex.isShowCarsOnSelectionScreen();
    }

    /** The pin shows how soon the nearest crew can come. */
    public boolean isCrewsRequestEnabled() {
        return CyvaBex.isShowAllCrewsOnMainScreen();
    }

    /** The crews are not drawn while the crew is searched for automatically. */
    public boolean isCrewListHidden() {
        return CyvaBex.isHideCrewsOnAutosearchScreen();
    }

    public boolean isCrewInfoDisabled() {
        return FeatureConfig.getInstance().getBoolean("hide_crew_info");
    }

    public boolean isSearchInfoDisabled() {
        return FeatureConfig.getInstance().getBoolean("hide_search_info");
    }

    /** The order screen keeps its panel as it is instead of folding it when the map grows. */
    public boolean isSimpleMode() {
        return FeatureConfig.getInstance().getBoolean("simple_order_screen");
    }

    /** The order panel is not reloaded when the order screen comes back. */
    public boolean isContentRefreshDisabled() {
        return FeatureConfig.getInstance().getBoolean("disable_order_refresh");
    }

    /** The order statistics step (cost and route figures) is shown. */
    public boolean isStatisticsOn() {
        return FeatureConfig.getInstance().getBoolean("order_statistics_enabled");
    }

    /** Routes are built for orders. */
    public boolean isRoutingEnabled() {
        return FeatureConfig.getInstance().getBoolean("routing_enabled");
    }

    /** The special transport (order bundles) is part of this app. */
    public boolean isJaldaToEnabled() {
        return TaxophoneApplication.getContext().getResources().getBoolean(R.bool.bundles_enabled);
    }

    /** How many crew markers a map holds at most. */
    public int getMarkersCapacity() {
        return CyvaBex.getMaxDriverMap();
    }

    // endregion

    // region order screen state

    /** Whether the order screens show the map rather than the list (kept across runs). */
    public boolean isMapMode() {
        return preferences.getBoolean(KEY_MAP_MODE, false);
    }

    public void enableMapMode() {
        preferences.edit().putBoolean(KEY_MAP_MODE, true).apply();
    }

    public void disableMapMode() {
        preferences.edit().putBoolean(KEY_MAP_MODE, false).apply();
    }

    /** The settings of the order on the screen, as last loaded. */
    public void setOrderSettings(Object orderSettings) {
        this.orderSettings = orderSettings;
    }

    public void resetOrderSettings() {
        orderSettings = null;
    }

    /** The client picked a crew by hand. */
    public void setCrewSelectEnabled(boolean enabled) {
        crewSelectEnabled = enabled;
    }

    public boolean isCrewSelectEnabled() {
        return crewSelectEnabled;
    }

    /** The client confirmed the crew before the order was created. */
    public void setCrewConfirmed(boolean confirmed) {
        crewConfirmed = confirmed;
    }

    public boolean isCrewConfirmed() {
        return crewConfirmed;
    }

    public void setCrewListExpanded(boolean expanded) {
        crewListExpanded = expanded;
    }

    /** Whether the crew panel opens folded: as last left, else as the company sets. */
    public boolean isStartCollapsed() {
        final Boolean expanded = crewListExpanded;
        return expanded != null ? !expanded : CyvaBex.isCollapseVehicleList();
    }

    /** Crews were requested for a new order (the crew screen was opened). */
    public void setCrewsRequested(boolean requested) {
        orderState = requested ? ORDER_STATE_CREWS_REQUESTED : ORDER_STATE_IDLE;
    }

    /** 1 while crews are requested for a new order, else 0. */
    public int getOrderState() {
        return orderState;
    }

    /** Back on the main screen: the crew choice of the abandoned order is forgotten. */
    public void resetOrderSelection() {
        orderState = ORDER_STATE_IDLE;
        crewSelectEnabled = false;
        crewConfirmed = false;
        crewListExpanded = null;
    }

    /** The main screen is away: polls skip the server until resume. */
    public void pause() {
        paused = true;
        pauses.onNext(true);
    }

    public void resume() {
        paused = false;
        pauses.onNext(false);
    }

    // endregion

    // region crews

    /** The crews last loaded (the list itself). */
    public List<CrewInfo> getCrews() {
        return crews;
    }

    public boolean hasCrews() {
        return !crews.isEmpty();
    }

    /** Forgets the loaded crews (they belong to the service left); observers get an empty list. */
    public void clearCrews() {
        crews.clear();
        crewsSubject.onNext(Collections.<CrewInfo>emptyList());
    }

    /** The crews belong to more than one crew group. */
    public boolean hasCrewGroups() {
        final Set<Integer> groups = new HashSet<>();
        for (CrewInfo crew : crews) {
            groups.add(crew.getCrewGroupId());
        }
        return groups.size() > 1;
    }

    public CrewInfo getCrewInfo(int crewId) {
        for (CrewInfo crew : crews) {
            if (crew.getId() == crewId) {
                return crew;
            }
        }
        return null;
    }

    /** Nearest first. */
    public List<CrewInfo> getNearestCrews() {
        final List<CrewInfo> result = new ArrayList<>(crews);
        Collections.sort(result, (first, second) -> Integer.compare(first.getDistance(), second.getDistance()));
        return result;
    }

    public List<CrewInfo> getMostRatedCrews() {
        return getMostRatedCrews(crews);
    }

    /** Highest rating first; equal ratings nearest first. */
    public List<CrewInfo> getMostRatedCrews(List<CrewInfo> list) {
        final List<CrewInfo> result = new ArrayList<>();
        if (list != null) {
            result.addAll(list);
        }
        Collections.sort(result, (first, second) -> {
            final int byRating = Double.compare(second.getRating(), first.getRating());
            return byRating != 0 ? byRating : Integer.compare(first.getDistance(), second.getDistance());
        });
        return result;
    }

    public List<CrewInfo> getFavouriteCrews() {
        return getFavouriteCrews(crews);
    }

    /** The client's favourite drivers among the crews, nearest first. */
    public List<CrewInfo> getFavouriteCrews(List<CrewInfo> list) {
        final List<CrewInfo> result = new ArrayList<>();
        if (list != null) {
            for (CrewInfo crew : list) {
                if (crew != null && crew.isFavorite()) {
                    result.add(crew);
                }
            }
        }
        Collections.sort(result, (first, second) -> Integer.compare(first.getDistance(), second.getDistance()));
        return result;
    }

    /** The crews whose type is a bus (route transport). */
    public List<CrewInfo> getBusCrews() {
        final List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crews) {
            final CrewType type = CrewTypeManager.getInstance().getCrewType(crew.getCrewGroupId());
            if (type != null && type.isBusType()) {
                result.add(crew);
            }
        }
        return result;
    }

    /**
     * The crews of the crew group (all groups when allGroups is set or the group is not above 0)
     * that have a position on the map.
     */
    public List<CrewInfo> filterCrews(List<CrewInfo> list, boolean allGroups, int crewGroupId) {
        final List<CrewInfo> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (CrewInfo crew : list) {
            if (crew != null && crew.withCoordinates()
                    && (allGroups || crewGroupId <= 0 || crew.getCrewGroupId() == crewGroupId)) {
                result.add(crew);
            }
        }
        return result;
    }

    public boolean containsCrew(List<CrewInfo> list, CrewInfo crew) {
        return findCrew(list, crew) != null;
    }

    /** The crew of the list with the same id, or null. */
    public CrewInfo findCrew(List<CrewInfo> list, CrewInfo crew) {
        if (list == null || crew == null) {
            return null;
        }
        for (CrewInfo item : list) {
            if (item != null && item.getId() == crew.getId()) {
                return item;
            }
        }
        return null;
    }

    /** Both lists hold the same crews in the same order. */
    public boolean isSameList(List<CrewInfo> first, List<CrewInfo> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            final CrewInfo a = first.get(i);
            final CrewInfo b = second.get(i);
            if (a == null || b == null ? a != b : a.getId() != b.getId()) {
                return false;
            }
        }
        return true;
    }

    /** The crews as soon as a list is there. */
    public Single<List<CrewInfo>> getCrewsSubject() {
        return crewsSubject.firstOrError();
    }

    /**
     * The crews that can take the order being created (around the departure), every poll period
     * while not paused.
     */
    public Flowable<List<CrewInfo>> getCrewsForNewOrder() {
        return poll(() -> {
            final AddressBeforeCreating departure = OrderManager2.getInstance().getUncreatedOrder().getDepartureAddress();
            if (departure == null || !departure.withCoordinates()) {
                return Collections.emptyList();
            }
            return loadCrews(departure.getLatitude(), departure.getLongitude(), 0L);
        });
    }

    /** The crews offered for the created order, every poll period. */
    public Flowable<List<CrewInfo>> getCrewsForOrder() {
        return poll(() -> {
            final CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order == null) {
                return Collections.emptyList();
            }
            final AddressAfterCreating departure = order.getDepartureAddress();
            final boolean located = departure != null && departure.withCoordinates();
            return loadCrews(located ? departure.getLatitude() : 0.0, located ? departure.getLongitude() : 0.0,
                    order.getOrderId());
        });
    }

    /** The signed-in client's orders, loaded again every poll period while not paused. */
    public Flowable<List<CreatedOrder>> observeAuthorizedOrders() {
        return Flowable.interval(0L, updateMillis(), TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .filter(tick -> !paused)
                .concatMapSingle(tick -> OrderManager2.getInstance().observeOrders()
                        .toSingle(() -> OrderManager2.getInstance().getOrders()));
    }

    private interface CrewSource {
        List<CrewInfo> load() throws IOException;
    }

    private Flowable<List<CrewInfo>> poll(CrewSource source) {
        // A resumed poll loads at once (a screen subscribed while paused gets its crews when it
        // resumes), then every period until paused again.
        return pauses.toFlowable(io.reactivex.rxjava3.core.BackpressureStrategy.LATEST)
                .distinctUntilChanged()
                .switchMap(away -> away ? Flowable.<Long>empty()
                        : Flowable.interval(0L, updateMillis(), TimeUnit.MILLISECONDS).onBackpressureDrop())
                .concatMapMaybe(tick -> Single.fromCallable(source::load).toMaybe().onErrorComplete());
    }

    private static long updateMillis() {
        final long millis = CyvaBex.getUpdateIntervalMillis();
        return millis > 0 ? millis : DEFAULT_UPDATE_MILLIS;
    }

    /** Asks the server for the free crews around the point (or offered for the order) and keeps them. */
    private List<CrewInfo> loadCrews(double latitude, double longitude, long orderId) throws IOException {
        final JsonObject data = checked(PaymentApiClient.getApi().getCrews(
                ConfigManager.getInstance().getAuthToken(), latitude, longitude,
                CyvaBex.getCrewDisplayRadius(), orderId));
        final List<CrewInfo> loaded = new ArrayList<>();
        final JsonElement array = data.get("crews");
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : (JsonArray) array) {
                loaded.add(gson.fromJson(element, CrewInfo.class));
            }
        }
        final int limit = CyvaBex.getMaxDriverMap();
        final List<CrewInfo> kept = limit > 0 && loaded.size() > limit ? loaded.subList(0, limit) : loaded;
        synchronized (crews) {
            crews.clear();
            crews.addAll(kept);
        }
        final List<CrewInfo> snapshot = Collections.unmodifiableList(new ArrayList<>(kept));
        crewsSubject.onNext(snapshot);
        return snapshot;
    }

    // endregion

    // region photos

    /** The car photo of the crew: Base64 JPEG, or "No photo". */
    public Single<String> loadCarPhoto(int crewId) {
        return Single.fromCallable(() -> photoOf(checked(PaymentApiClient.getApi().getCarPhoto(crewId)), "car_photo"));
    }

    /** The crew with its car photo filled in. */
    public Single<CrewInfo> loadCarPhoto(CrewInfo crew) {
        return loadCarPhoto(crew.getId()).map(photo -> withField(crew, "car_photo", photo));
    }

    /** The driver's photo: Base64 JPEG, or "No photo". */
    public Single<String> loadDriverPhoto(int driverId) {
        return Single.fromCallable(() -> photoOf(checked(PaymentApiClient.getApi().getDriverPhoto(driverId)), "driver_photo"));
    }

    /** The crew with its driver's photo filled in. */
    public Single<CrewInfo> loadDriverPhoto(CrewInfo crew) {
        return loadDriverPhoto(crew.getDriverId()).map(photo -> withField(crew, "driver_photo", photo));
    }

    /** The photo is also kept in the photo cache under the string returned, where the order screen's viewer takes it. */
    private static String photoOf(JsonObject data, String key) {
        final JsonElement photo = data.get(key);
        final String id = photo != null && !photo.isJsonNull() && !photo.getAsString().isEmpty() ? photo.getAsString() : NO_PHOTO;
        if (!NO_PHOTO.equals(id)) {
            PhotoCache.getInstance().put(id, PhotoSelection.getInstance().loadBitmap(id));
        }
        return id;
    }

    /** A copy of the crew with one field of its server form replaced. */
    private CrewInfo withField(CrewInfo crew, String key, String value) {
        final JsonObject json = gson.toJsonTree(crew).getAsJsonObject();
        json.addProperty(key, value);
        return gson.fromJson(json, CrewInfo.class);
    }

    // endregion

    // region routes

    /** Loads the route transport's routes (through RouteManager) and keeps them. */
    @SuppressWarnings("unchecked")
    public Observable<List<Route>> observeRoutes() {
        return RouteManager.getInstance().updateRoutes()
                .toObservable()
                .map(loaded -> {
                    routes = (List<Route>) loaded;
                    return routes;
                });
    }

    /** The routes last loaded, or null. */
    public List<Route> getRoutes() {
        return routes;
    }

    public void resetRoutes() {
        routes = null;
    }

    // endregion

    private static JsonObject checked(Response<JsonObject> response) throws IOException {
        final JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("HTTP " + response.code());
        }
        final int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException(code + " " + body.get("descr"));
        }
        final JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
