package address;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;

import city.CityRepository;
import customization.FeatureConfig;

/**
 * The company's address search settings, as its customization sets them: which geocoder answers
 * (see {@link GeocodingRouter.GeoProviderType}), the search radii, the cities searched and how
 * found addresses are filtered and shown.
 */
public final class AddressSettings {

    /** Metres around the city's centre searched when the company sets no radius. */
    private static final double DEFAULT_SEARCH_RADIUS = 30_000d;
    /** Kilometres of the geo service's search when the company sets none. */
    private static final double DEFAULT_SEARCH_RADIUS_KM = 30d;

    private AddressSettings() {
    }

    /** The code of the geocoder in use; Yandex's (0) when the company sets none. */
    public static int getGeoProviderCode() {
        return FeatureConfig.getInstance().getInt("geo_provider");
    }

    /** Metres around the city's centre the geocoders search. */
    public static double getDefaultSearchRadius() {
        double radius = FeatureConfig.getInstance().getDouble("geo_search_radius");
        return radius > 0 ? radius : DEFAULT_SEARCH_RADIUS;
    }

    /** Kilometres around the city's centre the company's geo service searches. */
    public static double getSearchRadiusKm() {
        double radius = FeatureConfig.getInstance().getDouble("geo_search_radius_km");
        return radius > 0 ? radius : DEFAULT_SEARCH_RADIUS_KM;
    }

    /** Addresses of every city of the company are searched, not only of the current one. */
    public static boolean isMultiCitySearch() {
        return FeatureConfig.getInstance().getBoolean("multi_city_search");
    }

    /** Found addresses must contain the words of the query. */
    public static boolean isQueryFilterEnabled() {
        return FeatureConfig.getInstance().getBoolean("address_query_filter");
    }

    /** Found addresses must contain the query's words in any order, abbreviations allowed. */
    public static boolean isExtendedQueryFilterEnabled() {
        return FeatureConfig.getInstance().getBoolean("address_extended_query_filter");
    }

    /** 2GIS addresses show their city district. */
    public static boolean shouldShowDistrict() {
        return FeatureConfig.getInstance().getBoolean("show_address_district");
    }

    /** The name of the current city; null before a city is chosen. */
    public static String getCityName() {
        CityInfo city = CityRepository.getInstance().getCurrentCity();
        return city != null ? city.getName() : null;
    }

    /** The names of the cities searched: every city of the company's groups, each once. */
    public static ArrayList<String> getSearchCityNames() {
        ArrayList<String> names = new ArrayList<>();
        for (VtmInfo vtm : CityRepository.getInstance().getVtmList()) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }
            for (CityInfo city : vtm.getCities()) {
                if (city != null && city.getName() != null && !names.contains(city.getName())) {
                    names.add(city.getName());
                }
            }
        }
        return names;
    }
}
