/*
 * Turns settings, the city repository and a parsed HeuristicAddress into search inputs: the city
 * text sent with a query, a reference Location, a search radius, and joined house or full-address
 * text. Each call reads the global singletons AddressSettings, CityRepository, LocationProvider
 * and AddressSearch again, so results follow the current settings and city. buildCityAddressText
 * and isCityMatch both go through getCityNamesForSearch, which puts the current city first when
 * settings supply their own list.
 */
package address;

import android.location.Location;
import android.text.TextUtils;

import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import search.AddressSearch;

import text.ArrayUtils;

import city.CityRepository;

import location.LocationProvider;

import geo.DefaultGeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Вспомогательные методы для работы с адресами: построение текста города, местоположение,
 * вычисление радиусов и объединение полей адреса.
 */
abstract class AddressHelper {

    /**
     * Формирует текст для запроса по городам ({@code null}, если не нужно передавать).
     */
    static String buildCityAddressText(String cityName, HeuristicAddress address) {
        ArrayList<String> allowedCities = getCityNamesForSearch();
        // extractCityName yields a lowercase city name or "", and getCityIfMatches keeps the
        // address's own city only when that text contains it ignoring case, otherwise "".
        String extractedCity = getCityIfMatches(address, AddressHelper.extractCityName(cityName));

        // Multi-city mode always returns a comma-joined list, with a matched city put in front
        // unless the joined text already contains it. For example, allowed [Moscow, Tver] with
        // city Kazan gives "Kazan,Moscow,Tver", while city Tver gives "Moscow,Tver".
        if (AddressSettings.isMultiCitySearch()) {
            String allowedCitiesStr = TextUtils.join(",", allowedCities);
            if (TextUtils.isEmpty(extractedCity)
                    || TextUtils.isEmpty(allowedCitiesStr)
                    || allowedCitiesStr.contains(extractedCity.trim())) {
                return allowedCitiesStr;
            }
            return extractedCity.trim() + "," + allowedCitiesStr;
        }
        // Single-city mode sends only the matched city, or null when nothing matched.
        return !TextUtils.isEmpty(extractedCity) ? extractedCity : null;
    }

    /**
     * Возвращает имя города из адреса только если он входит в допустимые для поиска города.
     */
    static String getCityIfMatches(HeuristicAddress address, String cityName) {
        if (isCityMatch(address, cityName)) {
            return address.getCity();
        }
        return "";
    }

    /**
     * Takes the text between the first parentheses: "Lenina 5 (Tver)" splits on '(' and ')' into
     * ["Lenina 5 ", "Tver"] and gives "Tver". Failing that, it returns, lowercased, the first
     * whitespace-separated word equal, ignoring case and outer spaces, to a repository city name,
     * or "" if none. searchText must not be null.
     */
    static String extractCityName(String searchText) {
        String cityName = "";
        if (searchText.contains("(")) {
            String[] lines = searchText.split("[()]");
            if (lines.length > 1)
                cityName = lines[1];
        }
        if (cityName == null || cityName.isEmpty()) {
            String[] splits = searchText.split("\\s");
            if (!ArrayUtils.isEmptyArray(splits)) {
                List<CityInfo> list = CityRepository.getInstance().getCities(true);
                for (String str : splits) {
                    if (str != null && !str.isEmpty() && !ArrayUtils.isEmptyList(list)) {
                        for (CityInfo city : list) {
                            if (city != null && city.getName() != null) {
                                if (city.getName().trim().equalsIgnoreCase(str.trim())) {
                                    return city.getName().toLowerCase();
                                }
                            }
                        }
                    }
                }
            }
        }
        return cityName;
    }

    /** Возвращает лучшую известную точку: своя геолокация, иначе центр указанного города, иначе дефолт. */
    static Location getBestLocation(HeuristicAddress address) {
        Location location = LocationProvider.getInstance().getLastLocation();
        // A last fix counts only when neither coordinate is exactly 0.
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            return location;
        }

        // Next is the centre of the first repository city whose name equals the address city
        // ignoring case, provided its circle has non-zero coordinates.
        if (address != null && !TextUtils.isEmpty(address.getCity())) {
            List<CityInfo> allCities = CityRepository.getInstance().getCities(true);
            String cityName = address.getCity();
            for (CityInfo cityInfo : allCities) {
                if (cityInfo != null && cityInfo.getName().equalsIgnoreCase(cityName)) {
                    CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
                    if (cityCircle != null && cityCircle.getLatitude() != 0 && cityCircle.getLongitude() != 0) {
                        return createLocation(cityCircle.getLatitude(), cityCircle.getLongitude());
                    }
                }
            }
        }

        // The configured default point ends the chain, so a Location is always returned.
        DefaultGeoPoint defaultPoint = DefaultGeoPoint.getInstance();
        return createLocation(defaultPoint.getLatitude(), defaultPoint.getLongitude());
    }

    private static Location createLocation(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Список допустимых городов для поиска с приоритетом текущего. */
    static ArrayList getCityNamesForSearch() {
        ArrayList<String> allowedCities = new ArrayList<>();
        ArrayList<String> vtmGroupCities = AddressSettings.getSearchCityNames();
        // Without a settings list, every repository city name is used in repository order and the
        // current city gets no special place.
        if (vtmGroupCities == null || vtmGroupCities.isEmpty()) {
            List<CityInfo> list = CityRepository.getInstance().getCities(true);
            if (list != null && !list.isEmpty()) {
                for (CityInfo city : list) {
                    allowedCities.add(city.getName());
                }
            }
            return allowedCities;
        } else {
            CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
            String currentCityName = (currentCity != null) ? currentCity.getName() : null;
            // The current city is put first only when it is non-empty and missing. Reverse,
            // append, reverse keeps the rest in order: [A, B] with C becomes [B, A], then [B, A,
            // C], then [C, A, B]. The list obtained from settings is itself reordered and
            // returned.
            if (!StringListUtils.contains(vtmGroupCities, currentCityName) && (currentCityName != null && !currentCityName.isEmpty())) {
                Collections.reverse(vtmGroupCities);
                vtmGroupCities.add(currentCityName);
                Collections.reverse(vtmGroupCities);
            }
            return vtmGroupCities;
        }
    }

    /**
     * DOUBLE_GIS uses the radius held by AddressSearch, TM_GEO_SERVICE the settings kilometre
     * value times 1000 (15 gives 15000.0), and any other provider the settings default. Both
     * settings values are read even when unused.
     */
    static double getDefaultRadius(GeocodingRouter.GeoProviderType geoProviderType) {

        double defaultRadius = AddressSettings.getDefaultSearchRadius();
        double cityRadius = AddressSettings.getSearchRadiusKm() * 1000.0;

        switch (geoProviderType) {
            case DOUBLE_GIS:
                return AddressSearch.getInstance().getSearchRadius();
            case TM_GEO_SERVICE:
                return cityRadius;
            default:
                return defaultRadius;
        }
    }

    /**
     * A valid circle on the current city wins; otherwise the provider-specific value from
     * getDefaultRadius is used.
     */
    static double getCityRadius(GeocodingRouter.GeoProviderType geoProviderType) {
        CityInfo currentCity = CityRepository.getInstance().getCurrentCity();

        if (currentCity != null) {
            CityInfo.CityCircle cityCircle = currentCity.getCityCircle();
            if (cityCircle != null && cityCircle.isValid()) {
                return cityCircle.getRadius();
            }
        }

        return getDefaultRadius(geoProviderType);
    }

    /**
     * Null input gives "". With a house, ignored words are stripped from the street before the
     * house is appended after one space; without one, the original street is returned untouched.
     */
    static String buildHouseSearchText(AddressForOnlyHousesSearch addressForOnlyHousesSearch) {
        if (addressForOnlyHousesSearch == null) {
            return "";
        }

        String streetName = addressForOnlyHousesSearch.getOriginalStreetName();
        String houseName = addressForOnlyHousesSearch.getHouseNameIfHas();
        if (!TextUtils.isEmpty(houseName)) {
            return AddressParser.removeIgnoredWords(streetName) + " " + houseName;
        }

        return streetName;
    }

    /**
     * Only street and house are separated by a space; part is glued on, so "Lenina", "5", "a" give
     * "Lenina 5a".
     */
    static String buildFullAddress(HeuristicAddress heuristicAddress) {
        if (heuristicAddress == null) {
            return "";
        }

        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            return heuristicAddress.getStreet() + " " + heuristicAddress.getHouse() + heuristicAddress.getPart();
        }
        return heuristicAddress.getStreet() + heuristicAddress.getPart();
    }

    static String nullToEmpty(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }

    /** Проверяет принадлежность адреса к числу допустимых для поиска городов. */
    static boolean isCityMatch(HeuristicAddress address, String cityName) {
        // True when cityName contains the address city after both are upper-cased, e.g. "tver" and
        // "Tver", and the search list is non-empty; the list is only checked for emptiness, not
        // searched.
        ArrayList<String> allowedCities = getCityNamesForSearch();
        return !TextUtils.isEmpty(cityName)
                && address != null
                && !TextUtils.isEmpty(address.getCity())
                && allowedCities != null
                && cityName.toUpperCase().contains(address.getCity().toUpperCase())
                && !allowedCities.isEmpty();
    }
}
