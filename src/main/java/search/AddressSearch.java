package search;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import java.util.ArrayList;
import java.util.List;

import address.AddressSuggestionService;
import customization.FeatureConfig;
import io.reactivex.rxjava3.core.Single;
import text.GeoUtils;
import types.AddressType;

/**
 * Address search and geocoding for the order screens: the company's search settings (the
 * address server, radius, minimum query length), the searches themselves (through
 * AddressSuggestionService) with the results of the last one, and the state that decides when a
 * position on the map is geocoded: the map at rest, geocoding allowed, no lookup running, a new
 * point (or a refresh asked for).
 */
public final class AddressSearch {
    private static final int DEFAULT_MIN_QUERY_LENGTH = 3;

    private static final AddressSearch INSTANCE = new AddressSearch();

    private final List<SuggestedAddress> results = new ArrayList<>();
    /** The query the stored results answer. */
    private String resultsQuery;
    /** Raised by cancelSearch: answers of searches started before are dropped. */
    private long generation;
    private String searchText;
    private String city;
    private boolean emptyQueryMode;
    private boolean suggestionSelected;
    private boolean searchEnabled = true;
    private boolean searching;
    private boolean geocoding;
    private boolean mapStopped = true;
    private boolean geocodeAllowed = true;
    private boolean needsRefresh;
    private boolean locationUsed;
    private boolean openedFromOrder;
    private LatLng lastGeocoded;

    private AddressSearch() {
    }

    public static AddressSearch getInstance() {
        return INSTANCE;
    }

    // region settings

    /** The company's address server ("host:port"), or null when it has none. */
    public String getAddressServer() {
        final Customization customization = FeatureConfig.getInstance().getCustomization();
        final String server = customization != null ? customization.getStringCustomization("address_server") : null;
        return server != null && !server.trim().isEmpty() ? server.trim() : null;
    }

    public boolean isAddressServerEnabled() {
        return getAddressServer() != null;
    }

    /** How far around the city's or map's centre found addresses are kept, metres; 0 keeps all. */
    public double getSearchRadius() {
        return Math.max(FeatureConfig.getInstance().getDouble("address_search_radius"), 0.0);
    }

    /** How many characters a query needs before it is searched. */
    public int getMinQueryLength() {
        final int length = FeatureConfig.getInstance().getInt("min_address_query_length");
        return length > 0 ? length : DEFAULT_MIN_QUERY_LENGTH;
    }

    /** Whether positions on the map are turned into addresses. */
    public boolean isGeocodingEnabled() {
        return !FeatureConfig.getInstance().getBoolean("map_geocoding_disabled");
    }

    /** Found addresses are shown as found, without dropping the chosen street. */
    public boolean isStrictSearch() {
        return FeatureConfig.getInstance().getBoolean("strict_address_search");
    }

    /** Several found places may be combined by their place ids. */
    public boolean isMultiSelect() {
        return FeatureConfig.getInstance().getBoolean("address_multi_select");
    }

    /** The geocoder (Google's) finds a place's details by its place id. */
    public boolean isPlaceIdRequired() {
        return AddressSuggestionService.getInstance().getProviderType().name().contains("GOOGLE");
    }

    /** No network: found addresses can't be refined. */
    public boolean isOffline() {
        final ConnectivityManager manager = (ConnectivityManager) TaxophoneApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info == null || !info.isConnected();
    }

    // endregion

    // region text search

    /**
     * Searches the query (or the houses of a chosen street) for the kind of address; results in
     * another city than the one set are dropped. The results are kept unless the search was
     * cancelled meanwhile or the query was emptied.
     */
    @SuppressWarnings("unchecked")
    public Single<ArrayList<SuggestedAddress>> search(String query, AddressForOnlyHousesSearch houseSearch,
                                                      AddressType addressType, String placeId) {
        return Single.fromCallable(() -> {
            final long started;
            final String cityFilter;
            synchronized (this) {
                started = generation;
                cityFilter = city;
                searching = true;
            }
            try {
                final ArrayList<SuggestedAddress> found = new ArrayList<>();
                final ArrayList<?> all = AddressSuggestionService.getInstance().findAddresses(query, houseSearch, addressType, placeId);
                for (Object item : all) {
                    final SuggestedAddress address = (SuggestedAddress) item;
                    if (cityFilter == null || address.getCity() == null || cityFilter.equalsIgnoreCase(address.getCity())) {
                        found.add(address);
                    }
                }
                synchronized (this) {
                    if (started == generation && !emptyQueryMode) {
                        results.clear();
                        results.addAll(found);
                        resultsQuery = query;
                    }
                }
                return found;
            } finally {
                synchronized (this) {
                    if (started == generation) {
                        searching = false;
                    }
                }
            }
        });
    }

    /** The addresses at the position (nearest first, as the geocoder gives them). */
    @SuppressWarnings("unchecked")
    public Single<ArrayList<SuggestedAddress>> reverseGeocode(GeoPosition position) {
        return Single.fromCallable(() ->
                (ArrayList<SuggestedAddress>) AddressSuggestionService.getInstance().findAddressesNearPosition(position));
    }

    /** Drops the answers of the searches running now. */
    public synchronized void cancelSearch() {
        generation++;
        searching = false;
    }

    /** The text in the search field; results of another query no longer count. */
    public synchronized void setSearchText(String text) {
        searchText = text;
        if (resultsQuery != null && !resultsQuery.equals(searchText)) {
            results.clear();
            resultsQuery = null;
        }
    }

    /** While the query is empty, answers are not kept. */
    public synchronized void setEmptyQueryMode(boolean emptyQueryMode) {
        this.emptyQueryMode = emptyQueryMode;
    }

    public synchronized void clearResults() {
        results.clear();
        resultsQuery = null;
    }

    /** Whether the last search found something that is still shown (nothing chosen from it yet). */
    public synchronized boolean hasResults() {
        return !suggestionSelected && !results.isEmpty();
    }

    public synchronized void setSuggestionSelected(boolean selected) {
        suggestionSelected = selected;
    }

    /** The city searches are narrowed to (the chosen street's); null for any. */
    public synchronized void setCity(String city) {
        this.city = city;
    }

    /** Whether the map's centre may be searched (the search field is empty). */
    public synchronized boolean isSearchEnabled() {
        return searchEnabled;
    }

    public synchronized void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    public synchronized void setSearching(boolean searching) {
        this.searching = searching;
    }

    public synchronized boolean isSearching() {
        return searching;
    }

    // endregion

    // region map geocoding

    /** A position on the map is being turned into an address. */
    public synchronized void setGeocoding(boolean geocoding) {
        this.geocoding = geocoding;
    }

    /** A lookup (search or geocoding) is running. */
    public synchronized boolean isBusy() {
        return geocoding || searching;
    }

    /** The map came to rest (the finger is up); resting re-allows geocoding. */
    public synchronized void setMapStopped(boolean stopped) {
        mapStopped = stopped;
        if (stopped) {
            geocodeAllowed = true;
        }
    }

    /** The map is at rest. */
    public synchronized boolean isReady() {
        return mapStopped;
    }

    public synchronized void setGeocodeAllowed(boolean allowed) {
        geocodeAllowed = allowed;
    }

    public synchronized boolean isGeocodingFromMapAllowed() {
        return geocodeAllowed;
    }

    /** The map's position is to be geocoded again even when it did not move. */
    public synchronized void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /** The address search was opened from the order screen: the map does not change the departure. */
    public synchronized void setOpenedFromOrder(boolean openedFromOrder) {
        this.openedFromOrder = openedFromOrder;
    }

    /**
     * Whether the point the map rests at is to be geocoded: geocoding on and allowed, the map at
     * rest, no search opened from the order, and a new point (or a refresh asked for). A point
     * that is to be geocoded counts as geocoded.
     */
    public synchronized boolean shouldGeocode(LatLng point) {
        if (point == null || !isGeocodingEnabled() || !geocodeAllowed || !mapStopped || openedFromOrder) {
            return false;
        }
        if (!needsRefresh && lastGeocoded != null && GeoUtils.isSameLocation(point, lastGeocoded)) {
            return false;
        }
        needsRefresh = false;
        lastGeocoded = point;
        return true;
    }

    /** The device's position was used as the departure. */
    public synchronized void setLocationUsed(boolean used) {
        locationUsed = used;
    }

    /** Whether the departure was filled from the device's position. */
    public synchronized boolean isDepartureFilled() {
        return locationUsed;
    }

    /** Back to the start: no lookup, no results, nothing geocoded yet, the map free to geocode. */
    public synchronized void reset() {
        generation++;
        results.clear();
        resultsQuery = null;
        searchText = null;
        city = null;
        emptyQueryMode = false;
        suggestionSelected = false;
        searching = false;
        geocoding = false;
        mapStopped = true;
        geocodeAllowed = true;
        needsRefresh = false;
        locationUsed = false;
        openedFromOrder = false;
        lastGeocoded = null;
    }

    // endregion
}
