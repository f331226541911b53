/*
 * Forwards address work to two searchers created with the router: text suggestions go to an
 * AddressTextSearch and position lookups to an AddressPositionSearch. Arguments are passed through
 * unchanged, except for two DoubleGis text searches, where the router looks up the DoubleGis
 * radius itself. Radii for other calls are supplied by the caller through getProviderRadius, which
 * takes default values from AddressHelper by provider type. The nested GeoProviderType enum turns
 * the stored integer setting into a provider combination, with UNKNOWN for codes that have no
 * match. One lazily created instance is shared through getInstance.
 */
package address;

import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

import java.util.ArrayList;

/**
 * Package-private forwarding methods make up all routing; public access is only getInstance and
 * the enum.
 */
public class GeocodingRouter {
    private static GeocodingRouter instance;
    /**
     * Both searchers are built once with the router and shared by every call through the
     * singleton.
     */
    private final AddressTextSearch textSearcher = new AddressTextSearch();
    private final AddressPositionSearch positionSearcher = new AddressPositionSearch();

    private GeocodingRouter() {}

    /**
     * The first call creates the router and later calls return the same instance.
     */
    public static GeocodingRouter getInstance() {
        if (instance == null) {
            instance = new GeocodingRouter();
        }
        return instance;
    }

    /**
     * Serves TAXI_MASTER_AND_MAP_MD text searches by forwarding to suggestZenreNixAndMapMd.
     */
    ArrayList searchLocalAddresses(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestZenreNixAndMapMd(queryText, searchInfo, queryHeaders);
    }

    // ZenreNix + Yandex combinations
    ArrayList searchZenreNixAddresses(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestZenreNixAndYandex(queryText, searchInfo, queryHeaders);
    }

    // DoubleGis integration
    ArrayList searchDoubleGisAddresses(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        // Serves TAXI_MASTER_THEN_DOUBLE_GIS; the DoubleGis radius is resolved here, so the caller
        // passes only text, search info and headers.
        return textSearcher.suggestZenreNixThenDoubleGis(queryText, searchInfo, getProviderRadius(GeoProviderType.DOUBLE_GIS), queryHeaders);
    }

    ArrayList searchZenreNixThenYandex(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestZenreNixThenYandex(queryText, searchInfo, queryHeaders);
    }

    ArrayList searchZenreNixThenGoogle(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        // Serves TAXI_MASTER_AND_DA_DATA, forwarding to suggestZenreNixAndDaData.
        return textSearcher.suggestZenreNixAndDaData(queryText, searchInfo, queryHeaders);
    }

    // TMGeoService search methods
    ArrayList searchGeoServiceAndGoogle(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestTmGeoServiceAndGoogle(queryText, searchInfo, queryHeaders);
    }

    ArrayList searchGeoServiceAndZenreNix(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestTmGeoServiceAndZenreNix(queryText, searchInfo, queryHeaders);
    }

    ArrayList searchGeoServiceAndYandex(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestTmGeoServiceAndYandex(queryText, searchInfo, queryHeaders);
    }

    ArrayList searchGeoServiceThenGoogle(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestTmGeoServiceThenGoogle(queryText, searchInfo, queryHeaders);
    }

    ArrayList searchGeoServiceThenYandex(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestTmGeoServiceThenYandex(queryText, searchInfo, queryHeaders);
    }

    ArrayList searchDoubleGisOnly(String queryText, AddressForOnlyHousesSearch searchInfo) {
        return textSearcher.suggestDoubleGis(queryText, searchInfo);
    }

    /**
     * Takes only query text and headers; any house data must already be in the text.
     */
    ArrayList searchGoogleText(String queryText, String queryHeaders) {
        return textSearcher.suggestGoogle(queryText, queryHeaders);
    }

    ArrayList searchLocalOnly(String queryText, AddressForOnlyHousesSearch searchInfo) {
        return textSearcher.suggestLocal(queryText, searchInfo);
    }

    /**
     * The useGoogle flag passes straight through: false for TAXI_MASTER, true for
     * TAXI_MASTER_AND_GOOGLE.
     */
    ArrayList searchZenreNixText(String queryText, AddressForOnlyHousesSearch searchInfo, boolean useGoogle, String queryHeaders) {
        return textSearcher.suggestZenreNix(queryText, searchInfo, useGoogle, queryHeaders);
    }

    // TMGeoService address search
    ArrayList searchGeoServiceAddresses(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestTmGeoService(queryText, searchInfo, queryHeaders);
    }

    ArrayList searchYandexOnly(String queryText, AddressForOnlyHousesSearch searchInfo) {
        return textSearcher.suggestYandex(queryText, searchInfo);
    }

    /**
     * Radius for a provider type comes from AddressHelper's default, so every caller resolving a
     * radius uses the same source.
     */
    double getProviderRadius(GeoProviderType providerType) {
        return AddressHelper.getDefaultRadius(providerType);
    }

    // Positional searchers
    ArrayList findNearbyLocalAndGeo(GeoPosition position, double localRadius, double geoRadius) {
        // Serves LOCAL_THEN_DOUBLE_GIS position lookups, with the local radius first and the
        // DoubleGis radius second.
        return positionSearcher.locateLocalThenDoubleGis(position, localRadius, geoRadius);
    }

    /**
     * Serves TAXI_MASTER_AND_DA_DATA position lookups; the caller supplies the GOOGLE radius.
     */
    ArrayList findNearbyZenreNix(GeoPosition position, double radius) {
        return positionSearcher.locateZenreNixAndDaData(position, radius);
    }


    /**
     * Serves TAXI_MASTER_AND_DOUBLE_GIS_BY_TM position lookups; the caller supplies the
     * TAXI_MASTER radius.
     */
    ArrayList findNearbyDoubleGis(GeoPosition position, double radius) {
        return positionSearcher.locateZenreNixAndDoubleGisByTm(position, radius);
    }

    /**
     * Serves TAXI_MASTER_AND_MAP_MD position lookups, forwarding to locateZenreNixAndMapMd.
     */
    ArrayList findNearbyGoogleMap(GeoPosition position, double radius) {
        return positionSearcher.locateZenreNixAndMapMd(position, radius);
    }

    ArrayList findNearbyZenreNixThenDoubleGis(GeoPosition position, double local, double geo) {
        return positionSearcher.locateZenreNixThenDoubleGis(position, local, geo);
    }

    /**
     * Serves LOCAL_AND_YANDEX position lookups, forwarding to locateLocalAndYandex.
     */
    ArrayList findNearbyLocalThenYandex(GeoPosition position, double localRadius) {
        return positionSearcher.locateLocalAndYandex(position, localRadius);
    }

    /**
     * Serves LOCAL_THEN_YANDEX position lookups, forwarding to locateLocalThenYandex.
     */
    ArrayList findNearbyLocalOnly(GeoPosition position, double radius) {
        return positionSearcher.locateLocalThenYandex(position, radius);
    }

    ArrayList findNearbyZenreNixAndGoogle(GeoPosition position, double radius) {
        return positionSearcher.locateZenreNixAndGoogle(position, radius);
    }

    ArrayList findNearbyZenreNixAndYandex(GeoPosition position, double radius) {
        return positionSearcher.locateZenreNixAndYandex(position, radius);
    }

    ArrayList findNearbyZenreNixThenYandex(GeoPosition position, double radius) {
        return positionSearcher.locateZenreNixThenYandex(position, radius);
    }

    // TMGeoService positional searchers
    ArrayList findNearbyGeoAndGoogle(GeoPosition position, double googleRadius, double geoRadius) {
        return positionSearcher.locateTmGeoServiceAndGoogle(position, googleRadius, geoRadius);
    }

    /**
     * Radii are forwarded in the order received: geo radius, then taxi radius.
     */
    ArrayList findNearbyGeoAndZenreNix(GeoPosition position, double geoRadius, double taxiRadius) {
        return positionSearcher.locateTmGeoServiceAndZenreNix(position, geoRadius, taxiRadius);
    }

    ArrayList findNearbyGeoAndYandex(GeoPosition position, double radius) {
        return positionSearcher.locateTmGeoServiceAndYandex(position, radius);
    }

    ArrayList findNearbyGeoThenGoogle(GeoPosition position, double googleRadius, double geoRadius) {
        return positionSearcher.locateTmGeoServiceThenGoogle(position, googleRadius, geoRadius);
    }

    ArrayList findNearbyGeoThenYandex(GeoPosition position, double radius) {
        return positionSearcher.locateTmGeoServiceThenYandex(position, radius);
    }

    ArrayList findNearbyDoubleGisOnly(GeoPosition position, double radius) {
        return positionSearcher.locateDoubleGis(position, radius);
    }

    ArrayList findNearbyGoogleOnly(GeoPosition position, double radius) {
        return positionSearcher.locateGoogle(position, radius);
    }

    ArrayList findNearbyLocalOnlyPoint(GeoPosition position, double radius) {
        return positionSearcher.locateLocal(position, radius);
    }

    ArrayList findNearbyZenreNixOnly(GeoPosition position, double radius) {
        return positionSearcher.locateZenreNix(position, radius);
    }

    ArrayList findNearbyGeoOnly(GeoPosition position, double radius) {
        return positionSearcher.locateTmGeoService(position, radius);
    }

    /**
     * The Yandex position lookup takes no radius, so its caller resolves none.
     */
    ArrayList findNearbyYandexOnly(GeoPosition position) {
        return positionSearcher.locateYandex(position);
    }

    ArrayList searchLocalAndYandex(String queryText, AddressForOnlyHousesSearch searchInfo) {
        return textSearcher.suggestLocalAndYandex(queryText, searchInfo);
    }

    ArrayList searchLocalThenDoubleGis(String queryText, AddressForOnlyHousesSearch searchInfo) {
        // Serves LOCAL_THEN_DOUBLE_GIS text searches; as with searchDoubleGisAddresses, the
        // DoubleGis radius is added here.
        return textSearcher.suggestLocalThenDoubleGis(queryText, searchInfo, getProviderRadius(GeoProviderType.DOUBLE_GIS));
    }

    ArrayList searchLocalThenYandex(String queryText, AddressForOnlyHousesSearch searchInfo) {
        return textSearcher.suggestLocalThenYandex(queryText, searchInfo);
    }

    ArrayList searchZenreNixAndDoubleGisByTm(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return textSearcher.suggestZenreNixAndDoubleGisByTm(queryText, searchInfo, queryHeaders);
    }

    /**
     * Геокодинг провайдеры
     */
    public enum GeoProviderType {
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8),
        TM_GEO_SERVICE(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_THEN_YANDEX(11),
        TM_GEO_SERVICE_AND_YANDEX(12),
        TM_GEO_SERVICE_AND_GOOGLE(13),
        TAXI_MASTER_AND_GOOGLE(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15),
        LOCAL_THEN_DOUBLE_GIS(16),
        TAXI_MASTER_THEN_DOUBLE_GIS(17),
        TAXI_MASTER_AND_DOUBLE_GIS_BY_TM(18),
        TAXI_MASTER_AND_MAP_MD(19),
        TAXI_MASTER_AND_DA_DATA(20);

        /**
         * The integer that fromCode matches against the stored setting.
         */
        private final int code;

        GeoProviderType(int code) {
            this.code = code;
        }

        /**
         * Scans values() in declaration order and returns the match. Any code outside -1 to 20,
         * such as 21, gives UNKNOWN, and so does -1 itself; both lookups in
         * AddressSuggestionService then take their default branch.
         */
        public static GeoProviderType fromCode(int code) {
            for (GeoProviderType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        int getCode() {
            return code;
        }
    }
}
