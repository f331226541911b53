package geo;

import android.location.Location;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.Locale;

import city.CityRepository;
import customization.FeatureConfig;
import location.LocationProvider;
import tilesource.TileSourceConfig;

/**
 * The map's defaults: where it shows when nothing else is known (the centre of the current city,
 * else of the first city), the area around that point, the map provider and tiles, and the zoom
 * levels, as the company's customization sets them.
 */
public final class DefaultGeoPoint {

    /** The map providers the app can show. */
    public enum MapType {
        OSM,
        GOOGLE,
        GOOGLE_SATELLITE,
        YANDEX,
        DOUBLE_GIS,
        DOUBLE_GIS_VECTOR,
        /** OpenStreetMap-style tiles from the company's own tile server. */
        CUSTOM,
        /** The company shows no map ("none" in its settings): the screens go without one. */
        NONE
    }

    private static final int DEFAULT_ZOOM = 15;
    private static final String OSM_TILES = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
    private static final int OSM_MIN_ZOOM = 0;
    private static final int OSM_MAX_ZOOM = 19;

    private static final DefaultGeoPoint INSTANCE = new DefaultGeoPoint();

    private volatile boolean apiKeySet;

    private DefaultGeoPoint() {
    }

    public static DefaultGeoPoint getInstance() {
        return INSTANCE;
    }

    // region position

    /** The centre of the current city (else of the first city); 0, 0 when no city is known. */
    public MapGeoPosition getPosition() {
        final CityInfo.CityCircle circle = getCircle();
        if (circle == null) {
            return new MapGeoPosition();
        }
        return new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
    }

    public double getLatitude() {
        return getPosition().getLatitude();
    }

    public double getLongitude() {
        return getPosition().getLongitude();
    }

    /** The radius of the city around the point, in kilometres; 0 when no city is known. */
    public double getRadius() {
        final CityInfo.CityCircle circle = getCircle();
        return circle != null ? circle.getRadius() / 1000.0 : 0.0;
    }

    private static CityInfo.CityCircle getCircle() {
        final CityRepository repository = CityRepository.getInstance();
        CityInfo city = repository.getCurrentCity();
        if (city == null || city.getCityCircle() == null || !city.getCityCircle().centerExists()) {
            final List<CityInfo> cities = repository.getCities(false);
            city = null;
            for (CityInfo candidate : cities) {
                if (candidate.getCityCircle() != null && candidate.getCityCircle().centerExists()) {
                    city = candidate;
                    break;
                }
            }
        }
        return city != null ? city.getCityCircle() : null;
    }

    /**
     * Whether the device's position is known (and, when inCurrentCity is set, lies in the current
     * city's area).
     */
    public boolean isDeviceLocated(boolean inCurrentCity) {
        final Location location = LocationProvider.getInstance().getLastLocation();
        if (location == null) {
            return false;
        }
        if (!inCurrentCity) {
            return true;
        }
        final CityInfo city = CityRepository.getInstance().getCurrentCity();
        return city != null && LocationUtils.isInCityArea(location, city, false);
    }

    /**
     * Whether there is a position to order from: the device's, or (unless requireDeviceLocation
     * is set) the city's centre.
     */
    public boolean checkGeoAvailable(boolean requireDeviceLocation) {
        if (LocationProvider.getInstance().getLastLocation() != null) {
            return true;
        }
        return !requireDeviceLocation && getPosition().withCoordinates();
    }

    // endregion

    // region map provider

    /** The customization's "map_type" (a MapType name); OpenStreetMap when it names none. */
    public MapType getMapType() {
        final String name = getString("map_type");
        if (name != null) {
            try {
                return MapType.valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ignored) {
                // an unknown provider falls back to OpenStreetMap
            }
        }
        return MapType.OSM;
    }

    /**
     * The new map screens are used: when the customization or this build's setting
     * (R.bool.new_map_enabled) says so.
     */
    public boolean isNewMapEnabled() {
        return FeatureConfig.getInstance().getBoolean("new_map_enabled")
                || TaxophoneApplication.getContext().getResources().getBoolean(R.bool.new_map_enabled);
    }

    /** The company's tile server is switched off (its maps fall back to OpenStreetMap). */
    public boolean isCustomMapDisabled() {
        return FeatureConfig.getInstance().getBoolean("custom_map_disabled");
    }

    /** Short routes are not widened when the map frames them. */
    public boolean isSmallRouteExpansionDisabled() {
        return FeatureConfig.getInstance().getBoolean("small_route_expansion_disabled");
    }

    /** Whether the map provider's API key was set in this run (it is set once). */
    public boolean isApiKeySet() {
        return apiKeySet;
    }

    public void setApiKeySet(boolean apiKeySet) {
        this.apiKeySet = apiKeySet;
    }

    /** The base tiles: the company's tile server ("tile_url"), else OpenStreetMap's. */
    public TileSourceConfig getDefaultTileSource() {
        final String url = getString("tile_url");
        if (url == null) {
            return new TileSourceConfig("OpenStreetMap", OSM_TILES, OSM_MIN_ZOOM, OSM_MAX_ZOOM);
        }
        return new TileSourceConfig("custom", url, zoomOr(getMinZoom(), OSM_MIN_ZOOM), zoomOr(getMaxZoom(), OSM_MAX_ZOOM));
    }

    /** The tiles drawn over the base map ("overlay_tile_url"), else the base tiles. */
    public TileSourceConfig getOverlayTileSource() {
        final String url = getString("overlay_tile_url");
        if (url == null) {
            return getDefaultTileSource();
        }
        return new TileSourceConfig("overlay", url, zoomOr(getMinZoom(), OSM_MIN_ZOOM), zoomOr(getMaxZoom(), OSM_MAX_ZOOM));
    }

    private static int zoomOr(int zoom, int fallback) {
        return zoom > 0 ? zoom : fallback;
    }

    // endregion

    // region zoom

    /** The zoom the map shows an address at. */
    public int getDefaultZoom() {
        final int zoom = FeatureConfig.getInstance().getInt("default_zoom");
        return zoom > 0 ? zoom : DEFAULT_ZOOM;
    }

    public int getMinZoom() {
        return FeatureConfig.getInstance().getInt("min_zoom");
    }

    public int getMaxZoom() {
        return FeatureConfig.getInstance().getInt("max_zoom");
    }

    /** Whether the company limits the zoom (both limits set, the lower below the upper). */
    public boolean hasZoomLimits() {
        final int min = getMinZoom();
        final int max = getMaxZoom();
        return min > 0 && max > 0 && min < max;
    }

    // endregion

    private static String getString(String key) {
        final Customization customization = FeatureConfig.getInstance().getCustomization();
        final String value = customization != null ? customization.getStringCustomization(key) : null;
        return value != null && !value.trim().isEmpty() ? value : null;
    }
}
