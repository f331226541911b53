/*
 * Chooses a geocoding provider combination from a stored numeric setting and sends position
 * lookups and text searches to the matching GeocodingRouter method. Position lookups return the
 * router's list as it comes. Text searches go through more steps: results are kept only if they
 * lie inside the current city's circle, or inside a circle around the map position when the city
 * has no valid circle. Then optional query filtering, sorting by a comparator built from the
 * search text, refinement, filtering by address type and clearing of sort data follow in that
 * order. Both public lookups return an empty list instead of null when the router gives nothing.
 */
package address;

import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.internal.AddressSortException;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import types.AddressType;
import city.CityRepository;
import geo.LocationUtils;
import logging.ErrorLogger;
import geo.DefaultGeoPoint;
import search.AddressSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static address.GeocodingRouter.GeoProviderType.DOUBLE_GIS;
import static address.GeocodingRouter.GeoProviderType.GOOGLE;
import static address.GeocodingRouter.GeoProviderType.LOCAL;
import static address.GeocodingRouter.GeoProviderType.TAXI_MASTER;
import static address.GeocodingRouter.GeoProviderType.TM_GEO_SERVICE;

/**
 * Singleton entry point for address suggestions; its only per-instance state is the router
 * reference, so every call depends on settings read at call time.
 */
public class AddressSuggestionService {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AddressSuggestionService instance;
    /**
     * Fetched once when the service is built; every provider call in both lookups goes through
     * this one router.
     */
    private final GeocodingRouter router = GeocodingRouter.getInstance();

    /**
     * Sets sortInfo to null on each address; it runs only after sorting and type filtering, so the
     * order is already final. Null or empty lists are skipped.
     */
    private void clearSortInfo(ArrayList<SuggestedAddress> addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            for (SuggestedAddress addr : addresses) {
                addr.sortInfo = null;
            }
        }
    }

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private AddressSuggestionService() {}

    /**
     * Без текста запроса собирает его из улицы и дома, если дом задан.
     */
    private String withHouseName(String query, AddressForOnlyHousesSearch searchInfo) {
        // Only fills in a query when none was given and house data exists; a non-null query is
        // returned unchanged, and null stays null when there is no house name. Example: street
        // "Main" and house "12" give "Main 12".
        if (query == null && searchInfo != null) {
            String houseName = searchInfo.getHouseNameIfHas();
            if (houseName != null && !houseName.isEmpty()) {
                query = String.format("%1$s %2$s", searchInfo.getOriginalStreetName(), houseName);
            }
        }
        return query;
    }

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static AddressSuggestionService getInstance() {
        if (instance == null) {
            instance = new AddressSuggestionService();
        }
        return instance;
    }

    /**
     * Тип провайдера геокодинга.
     */
    public GeocodingRouter.GeoProviderType getProviderType() {
        // The code is read from settings on every call, so a changed setting applies to the next
        // lookup; a code with no matching enum value becomes UNKNOWN.
        return GeocodingRouter.GeoProviderType.fromCode(AddressSettings.getGeoProviderCode());
    }

    /**
     * Each provider type maps to exactly one router call, with radii taken from getProviderRadius
     * for the named provider types; UNKNOWN and any unlisted type fall to the default and give an
     * empty list.
     */
    public ArrayList findAddressesNearPosition(GeoPosition point) {
        ArrayList addresses;
        switch (getProviderType()) {
            case YANDEX:
                addresses = router.findNearbyYandexOnly(point);
                break;
            case LOCAL:
                addresses = router.findNearbyLocalOnlyPoint(point, router.getProviderRadius(LOCAL));
                break;
            case TAXI_MASTER:
                addresses = router.findNearbyZenreNixOnly(point, router.getProviderRadius(TAXI_MASTER));
                break;
            case LOCAL_THEN_YANDEX:
                addresses = router.findNearbyLocalOnly(point, router.getProviderRadius(LOCAL));
                break;
            case TAXI_MASTER_THEN_YANDEX:
                addresses = router.findNearbyZenreNixThenYandex(point, router.getProviderRadius(TAXI_MASTER));
                break;
            case LOCAL_AND_YANDEX:
                addresses = router.findNearbyLocalThenYandex(point, router.getProviderRadius(LOCAL));
                break;
            case TAXI_MASTER_AND_YANDEX:
                addresses = router.findNearbyZenreNixAndYandex(point, router.getProviderRadius(TAXI_MASTER));
                break;
            case DOUBLE_GIS:
                addresses = router.findNearbyDoubleGisOnly(point, router.getProviderRadius(DOUBLE_GIS));
                break;
            case GOOGLE:
                addresses = router.findNearbyGoogleOnly(point, router.getProviderRadius(GOOGLE));
                break;
            case TM_GEO_SERVICE:
                addresses = router.findNearbyGeoOnly(point, router.getProviderRadius(TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                addresses = router.findNearbyGeoThenYandex(point, router.getProviderRadius(TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                // Two radii are passed, TM_GEO_SERVICE first and TAXI_MASTER second, matching the
                // router's geoRadius and taxiRadius order.
                addresses = router.findNearbyGeoAndZenreNix(point, router.getProviderRadius(TM_GEO_SERVICE), router.getProviderRadius(TAXI_MASTER));
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                addresses = router.findNearbyGeoAndYandex(point, router.getProviderRadius(TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                addresses = router.findNearbyGeoAndGoogle(point, router.getProviderRadius(TM_GEO_SERVICE), router.getProviderRadius(GOOGLE));
                break;
            case TAXI_MASTER_AND_GOOGLE:
                addresses = router.findNearbyZenreNixAndGoogle(point, router.getProviderRadius(GOOGLE));
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                addresses = router.findNearbyGeoThenGoogle(point, router.getProviderRadius(TM_GEO_SERVICE), router.getProviderRadius(GOOGLE));
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                addresses = router.findNearbyLocalAndGeo(point, router.getProviderRadius(LOCAL), router.getProviderRadius(DOUBLE_GIS));
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                addresses = router.findNearbyZenreNixThenDoubleGis(point, router.getProviderRadius(TAXI_MASTER), router.getProviderRadius(DOUBLE_GIS));
                break;
            case TAXI_MASTER_AND_MAP_MD:
                addresses = router.findNearbyGoogleMap(point, router.getProviderRadius(GOOGLE));
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                addresses = router.findNearbyDoubleGis(point, router.getProviderRadius(TAXI_MASTER));
                break;
            case TAXI_MASTER_AND_DA_DATA:
                addresses = router.findNearbyZenreNix(point, router.getProviderRadius(GOOGLE));
                break;
            default:
                addresses = new ArrayList<>();
                break;
        }
        // A null result from the router becomes an empty list, so callers never need a null check.
        return addresses != null ? addresses : new ArrayList<>();
    }

    /**
     * The raw list from the chosen provider is narrowed by location, optionally filtered by the
     * query, sorted, refined and type-filtered. Elements are treated as SuggestedAddress
     * throughout.
     */
    public ArrayList findAddresses(String query, AddressForOnlyHousesSearch searchInfo, AddressType addressType, String queryHeaders) {
        ArrayList results;

        switch (getProviderType()) {
            case YANDEX:
                results = router.searchYandexOnly(query, searchInfo);
                break;
            case LOCAL:
                results = router.searchLocalOnly(query, searchInfo);
                break;
            case TAXI_MASTER:
                // TAXI_MASTER and TAXI_MASTER_AND_GOOGLE share this router method and differ only
                // in the boolean passed here: false here, true below.
                results = router.searchZenreNixText(query, searchInfo, false, queryHeaders);
                break;
            case LOCAL_THEN_YANDEX:
                results = router.searchLocalThenYandex(query, searchInfo);
                break;
            case TAXI_MASTER_THEN_YANDEX:
                results = router.searchZenreNixThenYandex(query, searchInfo, queryHeaders);
                break;
            case LOCAL_AND_YANDEX:
                results = router.searchLocalAndYandex(query, searchInfo);
                break;
            case TAXI_MASTER_AND_YANDEX:
                results = router.searchZenreNixAddresses(query, searchInfo, queryHeaders);
                break;
            case DOUBLE_GIS:
                results = router.searchDoubleGisOnly(query, searchInfo);
                break;
            case GOOGLE:
                // The Google text search takes no searchInfo, so house data is folded into the
                // query text by withHouseName beforehand.
                results = router.searchGoogleText(withHouseName(query, searchInfo), queryHeaders);
                break;
            case TM_GEO_SERVICE:
                results = router.searchGeoServiceAddresses(query, searchInfo, queryHeaders);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                results = router.searchGeoServiceThenYandex(query, searchInfo, queryHeaders);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                results = router.searchGeoServiceAndZenreNix(query, searchInfo, queryHeaders);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                results = router.searchGeoServiceAndYandex(query, searchInfo, queryHeaders);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                results = router.searchGeoServiceAndGoogle(query, searchInfo, queryHeaders);
                break;
            case TAXI_MASTER_AND_GOOGLE:
                results = router.searchZenreNixText(query, searchInfo, true, queryHeaders);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                results = router.searchGeoServiceThenGoogle(query, searchInfo, queryHeaders);
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                results = router.searchLocalThenDoubleGis(query, searchInfo);
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                results = router.searchDoubleGisAddresses(query, searchInfo, queryHeaders);
                break;
            case TAXI_MASTER_AND_MAP_MD:
                results = router.searchLocalAddresses(query, searchInfo, queryHeaders);
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                results = router.searchZenreNixAndDoubleGisByTm(query, searchInfo, queryHeaders);
                break;
            case TAXI_MASTER_AND_DA_DATA:
                results = router.searchZenreNixThenGoogle(query, searchInfo, queryHeaders);
                break;
            default:
                results = new ArrayList<>();
                break;
        }


        // Location filtering needs the current city; with no city, results skip both circle
        // filters and go straight to post-processing.
        CityInfo cityInfo = CityRepository.getInstance().getCurrentCity();

        if (cityInfo != null && results != null) {
            CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();

            // Оставляем улицы и адреса внутри круга города
            if (cityCircle != null && cityCircle.isValid()) {
                List<SuggestedAddress> filteredResults = new ArrayList<>();

                // Unchecked cast: each element is read as SuggestedAddress.
                for (SuggestedAddress address : (ArrayList<SuggestedAddress>) results) {
                    // Kept are addresses with coordinates inside the circle, and streets whatever
                    // their coordinates; null entries are dropped in both cases.
                    if ((address != null && address.withCoordinates()
                            && LocationUtils.isInCircle(address.getLatitude(), address.getLongitude(), cityCircle))
                            || (address != null && address.isStreet())) {
                        filteredResults.add(address);
                    }
                }

                // The list is cleared and refilled in place, so the same list object the router
                // returned carries on through the rest of the method.
                results.clear();
                results.addAll(filteredResults);
            } else {
                // Без круга города берём круг вокруг позиции на карте
                MapGeoPosition position = DefaultGeoPoint.getInstance().getPosition();
                // The search radius is read at call time from AddressSearch.
                double radius = AddressSearch.getInstance().getSearchRadius();


                // The fallback circle needs map coordinates and a positive radius; otherwise
                // results pass through unfiltered. The radius is cut to int, so 1500.7 becomes
                // 1500.
                if (position.withCoordinates() && radius > 0) {
                    cityCircle = new CityInfo.CityCircle(position.getLatitude(), position.getLongitude(), (int) radius, 0);
                    List<SuggestedAddress> filteredResults = new ArrayList<>();

                    for (SuggestedAddress address : (ArrayList<SuggestedAddress>) results) {
                        if ((address != null && address.withCoordinates()
                                && LocationUtils.isInCircle(address.getLatitude(), address.getLongitude(), cityCircle))
                                || (address != null && address.isStreet())) {
                            filteredResults.add(address);
                        }
                    }

                    results.clear();
                    results.addAll(filteredResults);
                }
            }
        }

        // Post-processing runs only on a non-empty list; an empty or null list goes straight to
        // the final return.
        if (results != null && !results.isEmpty()) {
            // Either setting turns on query filtering; the query is upper-cased and normalized
            // before being handed over.
            if (AddressSettings.isQueryFilterEnabled() || AddressSettings.isExtendedQueryFilterEnabled()) {
                String cityName = "";

                if (query != null) {
                    cityName = StringListUtils.normalizeQuery(query.toUpperCase());
                }

                results = StringListUtils.filterByQuery(results, cityName);
            }

            // Текст, по которому сортируются адреса
            String searchText = "";
            if (query != null) {
                searchText = query;
            } else if (searchInfo != null) {
                searchText = searchInfo.getCityName() + " " + searchInfo.getOriginalStreetName();
            }

            Comparator<SuggestedAddress> comparator = StringListUtils.createComparator(results, searchText.replace("-", " "));

            // An AddressSortException is logged and discards all results. An
            // IllegalArgumentException, which Java's sort can throw for an inconsistent
            // comparator, returns the list as it stands and skips refinement, type filtering and
            // sort-data clearing.
            try {
                Collections.sort(results, comparator);
            } catch (AddressSortException e) {
                ErrorLogger.getInstance().log(e);
                return new ArrayList<>();
            } catch (IllegalArgumentException e) {
                return results;
            }

            // Refinement applies only to free-text searches, meaning a query was given and there
            // is no house-search info.
            if (searchInfo == null && query != null ) {
                results = StringListUtils.refineResults(results);
            }

            // Type filtering runs after sorting, then sortInfo is cleared on the final list.
            results = StringListUtils.filterByType(results,addressType);
            clearSortInfo(results);
        }

        // Returns an empty list rather than null, for example when the router gave nothing.
        return results != null ? results : new ArrayList<>();
    }
}
