/*
 * Reverse-geocodes a map point. Each locate method asks one source or combines two: an "and"
 * method queries both sources and merges them with AddressTextSearch.and, while a "then" method
 * asks the second source only when the first returns an empty list. The history lookup reads every
 * saved address and filters in memory. The 2GIS lookup filters the GisFallbackSearch results by
 * radius. The taxi-server sources call getAddressesNear with a source tag and parse the reply with
 * AddressTextSearch.parseTaxiServer. Every single-source list except Yandex's is sorted by
 * distance from Location.distanceBetween, and failed history or server lookups are logged rather
 * than thrown.
 */
package address;

import android.location.Location;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import api.PaymentApiClient;
import city.CityRepository;
import database.DatabaseProvider;
import gis.GisFallbackSearch;
import logging.ErrorLogger;

/**
 * Finds the addresses at a point of the map (reverse geocoding) with the geocoders the company
 * uses, alone or combined, the nearest first. The sources and the "and"/"then" rules are those of
 * {@link AddressTextSearch}; radii are in metres. No method returns null.
 */
class AddressPositionSearch {

    // ---- single sources ----

    /** Addresses of the history within the radius. */
    ArrayList locateLocal(GeoPosition position, double radius) {
        // Typed locally so nearestFirst can sort it; the raw ArrayList return matches the other
        // sources.
        ArrayList<SuggestedAddress> found = new ArrayList<>();
        try {
            // Any RuntimeException, including a failed cast, is logged, and the matches gathered
            // before it are still sorted and returned.
            List history = DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().getAll();
            if (history != null) {
                for (Object item : history) {
                    HistoryAddress address = (HistoryAddress) item;
                    // Addresses without coordinates are skipped. For example, with radius 100 an
                    // address 80 m away is kept and one 120 m away is dropped.
                    if (address.withCoordinates() && distance(position, address.getLat(), address.getLon()) <= radius) {
                        found.add(new SuggestedAddress(address));
                    }
                }
            }
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
        }
        return nearestFirst(position, found);
    }

    ArrayList locateYandex(GeoPosition position) {
        // Longitude comes first, and Locale.US forces a dot as the decimal separator: latitude
        // 55.75 with longitude 37.62 becomes "37.620000,55.750000".
        String point = String.format(Locale.US, "%.6f,%.6f", position.getLongitude(), position.getLatitude());
        // Yandex takes no radius, and its order is left as AddressTextSearch.yandex returns it; it
        // is not re-sorted by distance.
        return AddressTextSearch.yandex(point, null, null, "house");
    }

    ArrayList locateDoubleGis(GeoPosition position, double radius) {
        String location = String.format(Locale.US, "%.6f,%.6f", position.getLongitude(), position.getLatitude());
        ArrayList found = GisFallbackSearch.search(null, location, "items.point,items.adm_div,items.address", null, null,
                Locale.getDefault().toString(), TaxophoneApplication.instance().getString(R.string.double_gis_key));
        // The radius filter keeps entries without coordinates, and a radius of 0 or less keeps
        // everything, before the sort.
        return nearestFirst(position, withinRadiusOf(position, found, radius));
    }

    ArrayList locateZenreNix(GeoPosition position, double radius) {
        // The taxi-server lookups differ only in the source tag sent to the server and passed to
        // the parser.
        return taxiServer(position, radius, AddressTextSearch.SOURCE_TAXI);
    }

    ArrayList locateTmGeoService(GeoPosition position, double radius) {
        return taxiServer(position, radius, AddressTextSearch.SOURCE_TM_GEO);
    }

    ArrayList locateGoogle(GeoPosition position, double radius) {
        return taxiServer(position, radius, AddressTextSearch.SOURCE_GOOGLE);
    }

    // ---- combinations ----

    ArrayList locateLocalAndYandex(GeoPosition position, double localRadius) {
        // Both sources are always queried here, even when the history already has matches.
        return AddressTextSearch.and(locateLocal(position, localRadius), locateYandex(position));
    }

    ArrayList locateLocalThenYandex(GeoPosition position, double radius) {
        ArrayList local = locateLocal(position, radius);
        // Yandex is asked only when no history address lies within the radius.
        return !local.isEmpty() ? local : locateYandex(position);
    }

    /**
     * localRadius filters the history and geoRadius filters the 2GIS results.
     */
    ArrayList locateLocalThenDoubleGis(GeoPosition position, double localRadius, double geoRadius) {
        ArrayList local = locateLocal(position, localRadius);
        return !local.isEmpty() ? local : locateDoubleGis(position, geoRadius);
    }

    ArrayList locateZenreNixAndYandex(GeoPosition position, double radius) {
        return AddressTextSearch.and(locateZenreNix(position, radius), locateYandex(position));
    }

    ArrayList locateZenreNixThenYandex(GeoPosition position, double radius) {
        ArrayList taxi = locateZenreNix(position, radius);
        return !taxi.isEmpty() ? taxi : locateYandex(position);
    }

    ArrayList locateZenreNixThenDoubleGis(GeoPosition position, double local, double geo) {
        ArrayList taxi = locateZenreNix(position, local);
        return !taxi.isEmpty() ? taxi : locateDoubleGis(position, geo);
    }

    ArrayList locateZenreNixAndGoogle(GeoPosition position, double radius) {
        return AddressTextSearch.and(locateZenreNix(position, radius), locateGoogle(position, radius));
    }

    ArrayList locateZenreNixAndDaData(GeoPosition position, double radius) {
        return AddressTextSearch.and(locateZenreNix(position, radius),
                taxiServer(position, radius, AddressTextSearch.SOURCE_DA_DATA));
    }

    ArrayList locateZenreNixAndMapMd(GeoPosition position, double radius) {
        return AddressTextSearch.and(locateZenreNix(position, radius),
                taxiServer(position, radius, AddressTextSearch.SOURCE_MAP_MD));
    }

    ArrayList locateZenreNixAndDoubleGisByTm(GeoPosition position, double radius) {
        return AddressTextSearch.and(locateZenreNix(position, radius),
                taxiServer(position, radius, AddressTextSearch.SOURCE_DOUBLE_GIS));
    }

    ArrayList locateTmGeoServiceAndZenreNix(GeoPosition position, double geoRadius, double taxiRadius) {
        // geoRadius goes to the TM geo service and taxiRadius to the taxi server.
        return AddressTextSearch.and(locateTmGeoService(position, geoRadius), locateZenreNix(position, taxiRadius));
    }

    ArrayList locateTmGeoServiceAndYandex(GeoPosition position, double radius) {
        return AddressTextSearch.and(locateTmGeoService(position, radius), locateYandex(position));
    }

    ArrayList locateTmGeoServiceThenYandex(GeoPosition position, double radius) {
        ArrayList geo = locateTmGeoService(position, radius);
        return !geo.isEmpty() ? geo : locateYandex(position);
    }

    ArrayList locateTmGeoServiceAndGoogle(GeoPosition position, double googleRadius, double geoRadius) {
        // geoRadius applies to the TM geo service and googleRadius to Google, the reverse of their
        // parameter order.
        return AddressTextSearch.and(locateTmGeoService(position, geoRadius), locateGoogle(position, googleRadius));
    }

    ArrayList locateTmGeoServiceThenGoogle(GeoPosition position, double googleRadius, double geoRadius) {
        ArrayList geo = locateTmGeoService(position, geoRadius);
        return !geo.isEmpty() ? geo : locateGoogle(position, googleRadius);
    }

    // ---- helpers ----

    private static ArrayList taxiServer(GeoPosition position, double radius, String source) {
        // Any exception from the call or the parsing is logged and becomes an empty list, so a
        // "then" combination falls through to its second source.
        try {
            // The radius and source are passed to the server as given, and the parsed results are
            // then sorted nearest first.
            return nearestFirst(position, AddressTextSearch.parseTaxiServer(PaymentApiClient.getApi().getAddressesNear(
                    position.getLatitude(), position.getLongitude(), radius, source), source));
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
            return new ArrayList<>();
        }
    }

    /** The addresses with coordinates within the radius of the city's or map's centre; 0 keeps all. */
    static ArrayList withinRadius(ArrayList addresses, double radius) {
        // A radius of 0 or less skips filtering and returns the very list passed in.
        if (radius <= 0) {
            return addresses;
        }
        GeoPosition center = null;
        CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
        // The centre comes from the current city's circle only when it has one; with no city,
        // circle or centre, the list is returned unfiltered despite the radius.
        if (currentCity != null && currentCity.getCityCircle() != null && currentCity.getCityCircle().centerExists()) {
            center = new GeoPosition(currentCity.getCityCircle().getLatitude(), currentCity.getCityCircle().getLongitude());
        }
        if (center == null) {
            return addresses;
        }
        return withinRadiusOf(center, addresses, radius);
    }

    /** The addresses with coordinates within the radius of the given point; 0 keeps all. */
    private static ArrayList withinRadiusOf(GeoPosition position, ArrayList addresses, double radius) {
        if (radius <= 0) {
            return addresses;
        }
        ArrayList kept = new ArrayList<>();
        for (Object item : addresses) {
            SuggestedAddress address = (SuggestedAddress) item;
            // Entries without coordinates cannot be measured, so they are kept rather than
            // dropped.
            if (!address.withCoordinates() || distance(position, address.getLatitude(), address.getLongitude()) <= radius) {
                kept.add(address);
            }
        }
        return kept;
    }

    private static ArrayList nearestFirst(GeoPosition position, ArrayList addresses) {
        // The sort works on this copy, not on the caller's list, and every element must be a
        // SuggestedAddress or the cast throws.
        ArrayList<SuggestedAddress> sorted = new ArrayList<>();
        for (Object item : addresses) {
            sorted.add((SuggestedAddress) item);
        }
        // Collections.sort is stable, so addresses at equal distance keep their incoming order.
        Collections.sort(sorted, (first, second) -> Double.compare(
                distance(position, first.getLatitude(), first.getLongitude()),
                distance(position, second.getLatitude(), second.getLongitude())));
        return sorted;
    }

    private static double distance(GeoPosition position, double latitude, double longitude) {
        // Location.distanceBetween writes the distance in metres into result[0]; a longer array
        // would also receive bearings.
        float[] result = new float[1];
        Location.distanceBetween(position.getLatitude(), position.getLongitude(), latitude, longitude, result);
        return result[0];
    }
}
