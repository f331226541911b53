/*
 * Answers a typed address query from one geocoding source, or from two combined, and always hands
 * back a list. Every source first turns the input into query text through queryText, where a
 * chosen street with a typed house wins over the typed text. It then asks the source, centring
 * Yandex and the taxi server on the current city's circle when that circle has a centre. The
 * combination methods either merge two lists with and, or ask the second source only when the
 * first returned an empty list. The package-visible yandex and parseTaxiServer are also used by
 * the position search. Network, database and parsing exceptions are logged and turn into empty or
 * partial lists.
 */
package address;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.yandex.YandexApiService;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressYandex;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import address.GeocodingRouter.GeoProviderType;
import api.PaymentApiClient;
import app.geocode.GeocodeApiFactory;
import city.CityRepository;
import database.DatabaseProvider;
import gis.GisFallbackSearch;
import gis.GisSearch;
import logging.ErrorLogger;
import retrofit2.Response;

/**
 * Finds addresses for a typed text with the geocoders the company uses, alone or combined. "A and
 * B" lists the answers of both (A's first, repeats dropped); "A then B" asks B only when A finds
 * nothing. The sources:
 * <ul>
 *     <li>local: the addresses the client went to before (the device's history);</li>
 *     <li>Yandex's geocoder and 2GIS's catalog, over their HTTP APIs;</li>
 *     <li>the taxi server's address search (ZenreNix), which also fronts the company's geo
 *     service and the Google, map.md, DaData and 2GIS sources it is connected to.</li>
 * </ul>
 * A source that fails adds nothing; no method returns null.
 */
class AddressTextSearch {

    /** How many answers the Yandex geocoder gives at most. */
    static final int YANDEX_RESULTS = 10;

    /** Source names of the taxi server's address search. */
    static final String SOURCE_TAXI = "tm";
    /**
     * These values go out as the source argument of searchAddresses, and parseTaxiServer maps them
     * back to a provider type. Only tm_geo, google and 2gis get their own type; tm, map_md and
     * da_data all come back as TAXI_MASTER.
     */
    static final String SOURCE_TM_GEO = "tm_geo";
    static final String SOURCE_GOOGLE = "google";
    static final String SOURCE_MAP_MD = "map_md";
    static final String SOURCE_DA_DATA = "da_data";
    static final String SOURCE_DOUBLE_GIS = "2gis";

    // ---- single sources ----

    ArrayList suggestLocal(String queryText, AddressForOnlyHousesSearch searchInfo) {
        // Builds a typed list of history entries, which is returned to callers as a raw ArrayList.
        ArrayList<SuggestedAddress> found = new ArrayList<>();
        String text = queryText(queryText, searchInfo);
        // Null or blank text gives an empty list without touching the database.
        if (TextUtils.isEmpty(text)) {
            return found;
        }
        // A runtime failure, whether from the query or from a cast, is logged, and any entries
        // added before it stay in the returned list.
        try {
            List history = DatabaseProvider.getInstance().getDatabase().getHistoryAddressDao().findByText(text);
            if (history != null) {
                for (Object item : history) {
                    // findByText returns a raw List, so each item is cast to HistoryAddress and
                    // wrapped as a SuggestedAddress.
                    found.add(new SuggestedAddress((HistoryAddress) item));
                }
            }
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
        }
        return found;
    }

    /**
     * Searches Yandex around the current city when its centre is known, with the city name put in
     * front of the text.
     */
    ArrayList suggestYandex(String queryText, AddressForOnlyHousesSearch searchInfo) {
        String text = queryText(queryText, searchInfo);
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        CityInfo city = CityRepository.getInstance().getCurrentCity();
        String ll = null;
        String spn = null;
        // Without a city centre, ll and spn stay null, so Yandex gets no area hint and yandex also
        // sends null for the flag that follows them.
        if (city != null && city.getCityCircle() != null && city.getCityCircle().centerExists()) {
            CityInfo.CityCircle circle = city.getCityCircle();
            // Yandex expects longitude before latitude here.
            ll = circle.getLongitude() + "," + circle.getLatitude();
            // The radius is converted from metres to degrees at about 111 km per degree, then
            // doubled because the span covers the whole width; the default 30000 m gives 30000 /
            // 111000 * 2 ≈ 0.5405, sent as "0.5405,0.5405".
            double spanDegrees = AddressSettings.getDefaultSearchRadius() / 111_000d * 2;
            // Locale.US keeps a dot as the decimal separator whatever the device's locale is.
            spn = String.format(Locale.US, "%.4f,%.4f", spanDegrees, spanDegrees);
        }
        return yandex(withCity(text, searchInfo), ll, spn, null);
    }

    ArrayList suggestDoubleGis(String queryText, AddressForOnlyHousesSearch searchInfo) {
        String text = queryText(queryText, searchInfo);
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        // The same location string is passed to both the main 2GIS search and the fallback search.
        String location = GisSearch.currentCoordinates();
        String key = TaxophoneApplication.instance().getString(R.string.double_gis_key);
        String locale = Locale.getDefault().toString();
        ArrayList found = GisSearch.search(text, location, null, null, null, null, null,
                "items.point,items.adm_div,items.address", null, null, locale, key, null, "distance");
        // The fallback search is tried only when the main search found nothing, using the same
        // text, location, field list, locale and key.
        if (found.isEmpty()) {
            found = GisFallbackSearch.search(text, location, "items.point,items.adm_div,items.address", null, null,
                    locale, key);
        }
        return found;
    }

    ArrayList suggestZenreNix(String queryText, AddressForOnlyHousesSearch searchInfo, boolean useGoogle,
                              String queryHeaders) {
        // The taxi server's own results always come first; with useGoogle, Google results from the
        // taxi server are appended and repeats are dropped.
        ArrayList found = taxiServer(queryText, searchInfo, SOURCE_TAXI);
        return useGoogle ? and(found, taxiServer(queryText, searchInfo, SOURCE_GOOGLE)) : found;
    }

    ArrayList suggestTmGeoService(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return taxiServer(queryText, searchInfo, SOURCE_TM_GEO);
    }

    /**
     * Passing null search info means the trimmed typed text is used, and the city name comes from
     * AddressSettings.
     */
    ArrayList suggestGoogle(String queryText, String queryHeaders) {
        return taxiServer(queryText, null, SOURCE_GOOGLE);
    }

    // ---- combinations ----

    ArrayList suggestLocalAndYandex(String queryText, AddressForOnlyHousesSearch searchInfo) {
        // Both sources are always queried, one after the other, on the calling thread.
        return and(suggestLocal(queryText, searchInfo), suggestYandex(queryText, searchInfo));
    }

    ArrayList suggestLocalThenYandex(String queryText, AddressForOnlyHousesSearch searchInfo) {
        ArrayList local = suggestLocal(queryText, searchInfo);
        // Yandex is called only when history found nothing, so a single history hit hides every
        // Yandex answer.
        return !local.isEmpty() ? local : suggestYandex(queryText, searchInfo);
    }

    /** Local addresses, else 2GIS's within the radius (metres) around the city. */
    ArrayList suggestLocalThenDoubleGis(String queryText, AddressForOnlyHousesSearch searchInfo, double radius) {
        ArrayList local = suggestLocal(queryText, searchInfo);
        // Only the 2GIS list goes through withinRadius; history entries are returned unfiltered.
        return !local.isEmpty() ? local : AddressPositionSearch.withinRadius(suggestDoubleGis(queryText, searchInfo), radius);
    }

    ArrayList suggestZenreNixAndYandex(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        // useGoogle is false, so the list holds the taxi server's own source first and Yandex
        // after it.
        return and(suggestZenreNix(queryText, searchInfo, false, queryHeaders), suggestYandex(queryText, searchInfo));
    }

    ArrayList suggestZenreNixThenYandex(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        ArrayList taxi = suggestZenreNix(queryText, searchInfo, false, queryHeaders);
        // Yandex is asked only when the taxi server's own source returned nothing, or failed.
        return !taxi.isEmpty() ? taxi : suggestYandex(queryText, searchInfo);
    }

    ArrayList suggestZenreNixThenDoubleGis(String queryText, AddressForOnlyHousesSearch searchInfo, double radius,
                                           String queryHeaders) {
        ArrayList taxi = suggestZenreNix(queryText, searchInfo, false, queryHeaders);
        // As in suggestLocalThenDoubleGis, the radius filter applies only to the 2GIS fallback.
        return !taxi.isEmpty() ? taxi : AddressPositionSearch.withinRadius(suggestDoubleGis(queryText, searchInfo), radius);
    }

    ArrayList suggestZenreNixAndDaData(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        // DaData results come through the taxi server and are labelled TAXI_MASTER by
        // parseTaxiServer.
        return and(suggestZenreNix(queryText, searchInfo, false, queryHeaders),
                taxiServer(queryText, searchInfo, SOURCE_DA_DATA));
    }

    ArrayList suggestZenreNixAndMapMd(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        // map.md results likewise come back labelled TAXI_MASTER.
        return and(suggestZenreNix(queryText, searchInfo, false, queryHeaders),
                taxiServer(queryText, searchInfo, SOURCE_MAP_MD));
    }

    ArrayList suggestZenreNixAndDoubleGisByTm(String queryText, AddressForOnlyHousesSearch searchInfo,
                                              String queryHeaders) {
        // The taxi server's 2GIS source is labelled DOUBLE_GIS, unlike suggestDoubleGis, which
        // calls 2GIS directly.
        return and(suggestZenreNix(queryText, searchInfo, false, queryHeaders),
                taxiServer(queryText, searchInfo, SOURCE_DOUBLE_GIS));
    }

    ArrayList suggestTmGeoServiceAndZenreNix(String queryText, AddressForOnlyHousesSearch searchInfo,
                                             String queryHeaders) {
        // The geo service's answers come before the taxi server's own answers.
        return and(suggestTmGeoService(queryText, searchInfo, queryHeaders),
                suggestZenreNix(queryText, searchInfo, false, queryHeaders));
    }

    ArrayList suggestTmGeoServiceAndYandex(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return and(suggestTmGeoService(queryText, searchInfo, queryHeaders), suggestYandex(queryText, searchInfo));
    }

    ArrayList suggestTmGeoServiceThenYandex(String queryText, AddressForOnlyHousesSearch searchInfo,
                                            String queryHeaders) {
        ArrayList geo = suggestTmGeoService(queryText, searchInfo, queryHeaders);
        // Yandex is asked only when the geo service returned an empty list.
        return !geo.isEmpty() ? geo : suggestYandex(queryText, searchInfo);
    }

    ArrayList suggestTmGeoServiceAndGoogle(String queryText, AddressForOnlyHousesSearch searchInfo, String queryHeaders) {
        return and(suggestTmGeoService(queryText, searchInfo, queryHeaders),
                taxiServer(queryText, searchInfo, SOURCE_GOOGLE));
    }

    ArrayList suggestTmGeoServiceThenGoogle(String queryText, AddressForOnlyHousesSearch searchInfo,
                                            String queryHeaders) {
        ArrayList geo = suggestTmGeoService(queryText, searchInfo, queryHeaders);
        // Google, through the taxi server, is asked only when the geo service returned an empty
        // list.
        return !geo.isEmpty() ? geo : taxiServer(queryText, searchInfo, SOURCE_GOOGLE);
    }

    // ---- the sources' clients, shared with the position search ----

    /** The query text: the typed text, or the chosen street and the typed house. */
    private static String queryText(String queryText, AddressForOnlyHousesSearch searchInfo) {
        // A chosen street turns the request into a house search, and the typed text is then not
        // used here at all.
        if (searchInfo != null && !TextUtils.isEmpty(searchInfo.getOriginalStreetName())) {
            return AddressHelper.buildHouseSearchText(searchInfo);
        }
        // The typed text is trimmed and null stays null, so text of only spaces becomes "" and
        // every caller treats it as empty.
        return queryText != null ? queryText.trim() : null;
    }

    /** The text with the city in front, as the outside geocoders want it. */
    private static String withCity(String text, AddressForOnlyHousesSearch searchInfo) {
        // The city given in the search info wins; otherwise the current city is used, which may be
        // null.
        String city = searchInfo != null && !TextUtils.isEmpty(searchInfo.getCityName())
                ? searchInfo.getCityName() : AddressSettings.getCityName();
        // The city is put in front only when the text does not already hold it, ignoring case;
        // with city "Minsk", "Lenina 5" becomes "Minsk, Lenina 5" while "minsk lenina 5" is left
        // as it is.
        return TextUtils.isEmpty(city) || text.toUpperCase(Locale.ROOT).contains(city.toUpperCase(Locale.ROOT))
                ? text : city + ", " + text;
    }

    /** Both lists, the first's entries first, each address once. */
    static ArrayList and(ArrayList first, ArrayList second) {
        // Works on a copy, so neither argument is modified; repeats already inside first are kept.
        ArrayList merged = new ArrayList<>(first);
        for (Object item : second) {
            // Repeats are found with the address classes' equals, and each check scans the whole
            // merged list.
            if (!merged.contains(item)) {
                merged.add(item);
            }
        }
        return merged;
    }

    /** The Yandex geocoder's answer for a text, or for "longitude,latitude" with a kind. */
    static ArrayList yandex(String geocode, String ll, String spn, String kind) {
        ArrayList<SuggestedAddress> found = new ArrayList<>();
        // If the factory gives no client, the result is an empty list and no request is made.
        YandexApiService service = new GeocodeApiFactory().getHttpClient();
        if (service == null) {
            return found;
        }
        try {
            // The key comes from resources, the language tag has '-' turned into '_' (for example
            // "ru-RU" becomes "ru_RU"), at most YANDEX_RESULTS answers are asked for, and the flag
            // after spn is 1 only when an area centre is sent.
            Response<JsonObject> response = service.geocode(
                    TaxophoneApplication.instance().getString(R.string.yandex_geocoder_key), geocode, "json",
                    Locale.getDefault().toLanguageTag().replace('-', '_'), YANDEX_RESULTS, ll, spn,
                    ll != null ? 1 : null, kind).execute();
            JsonObject body = response.body();
            // The replacement geocoder of this build answers inside the taxi server's envelope.
            if (body != null && !body.has("response") && body.has("data") && body.get("data").isJsonObject()) {
                body = body.getAsJsonObject("data");
            }
            // An unsuccessful response is not parsed, even when it has a body.
            if (response.isSuccessful() && body != null) {
                parseYandex(body, found);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }
        return found;
    }

    /** Reads response.GeoObjectCollection.featureMember[].GeoObject of a Yandex answer. */
    private static void parseYandex(JsonObject body, ArrayList<SuggestedAddress> found) {
        // A missing response, collection or featureMember array leaves the list unchanged.
        JsonObject response = body.getAsJsonObject("response");
        JsonObject collection = response != null ? response.getAsJsonObject("GeoObjectCollection") : null;
        JsonArray members = collection != null ? collection.getAsJsonArray("featureMember") : null;
        if (members == null) {
            return;
        }
        for (JsonElement member : members) {
            // A member that is not a JSON object throws here, and the exception reaches the catch
            // in yandex.
            JsonObject geoObject = member.getAsJsonObject().getAsJsonObject("GeoObject");
            if (geoObject == null) {
                continue;
            }
            // pos holds "longitude latitude" separated by a space; a missing Point gives "", which
            // splits into a single piece and the object is skipped.
            String[] pos = string(geoObject.getAsJsonObject("Point"), "pos").split(" ");
            if (pos.length < 2) {
                continue;
            }
            // Latitude is passed first, as parseTaxiServer does too; "27.56 53.90" gives
            // GeoPosition(53.90, 27.56).
            GeoPosition position = new GeoPosition(Double.parseDouble(pos[1]), Double.parseDouble(pos[0]));
            JsonObject meta = geoObject.getAsJsonObject("metaDataProperty");
            JsonObject geocoderMeta = meta != null ? meta.getAsJsonObject("GeocoderMetaData") : null;
            String kind = string(geocoderMeta, "kind");
            JsonObject address = geocoderMeta != null ? geocoderMeta.getAsJsonObject("Address") : null;
            String street = null;
            String house = null;
            String city = null;
            JsonArray components = address != null ? address.getAsJsonArray("Components") : null;
            if (components != null) {
                for (JsonElement component : components) {
                    JsonObject item = component.getAsJsonObject();
                    // string returns "" for a missing kind, so the switch never receives null;
                    // when a kind appears twice, the later component wins.
                    switch (string(item, "kind")) {
                        case "locality":
                            city = string(item, "name");
                            break;
                        case "street":
                            street = string(item, "name");
                            break;
                        case "house":
                            house = string(item, "name");
                            break;
                        default:
                            break;
                    }
                }
            }
            // Only the GeoObject's own kind chooses the type, and any kind other than house or
            // street, such as locality, becomes POINT.
            SuggestedAddress.AddressType type = "house".equals(kind) ? SuggestedAddress.AddressType.HOUSE
                    : "street".equals(kind) ? SuggestedAddress.AddressType.STREET : SuggestedAddress.AddressType.POINT;
            String name = string(geoObject, "name");
            // Only a POINT keeps its name as the place name; houses and streets are shown by their
            // components.
            String poi = type == SuggestedAddress.AddressType.POINT ? name : null;
            found.add(new SuggestedAddressYandex(street, house, city, poi, name, string(geoObject, "description"),
                    position, type, GeoProviderType.YANDEX));
        }
    }

    /**
     * Returns "" for a missing or JSON-null key; a value that is an object or an array throws
     * instead.
     */
    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        return object.get(key).getAsString();
    }

    /** The taxi server's address search of one source. */
    private static ArrayList taxiServer(String queryText, AddressForOnlyHousesSearch searchInfo, String source) {
        // Empty text means no request is sent.
        String text = queryText(queryText, searchInfo);
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        CityInfo city = CityRepository.getInstance().getCurrentCity();
        // Without a city centre, 0, 0 is sent as the centre together with the usual radius.
        double lat = 0;
        double lon = 0;
        if (city != null && city.getCityCircle() != null && city.getCityCircle().centerExists()) {
            lat = city.getCityCircle().getLatitude();
            lon = city.getCityCircle().getLongitude();
        }
        String cityName = searchInfo != null && !TextUtils.isEmpty(searchInfo.getCityName())
                ? searchInfo.getCityName() : AddressSettings.getCityName();
        try {
            // The server's answer is parsed with the same source, so the returned addresses carry
            // that source's provider type.
            return parseTaxiServer(PaymentApiClient.getApi().searchAddresses(text, cityName, lat, lon,
                    AddressSettings.getDefaultSearchRadius(), source), source);
        } catch (Exception e) {
            // A failed request or parse is logged and yields an empty list, which lets the
            // fallback combinations move on to their second source.
            ErrorLogger.getInstance().log(e);
            return new ArrayList<>();
        }
    }

    /** Reads data.addresses[] of the taxi server's answer ({"code":0,...}). */
    static ArrayList parseTaxiServer(Response<JsonObject> response, String source) {
        ArrayList<SuggestedAddress> found = new ArrayList<>();
        JsonObject body = response != null ? response.body() : null;
        // Only an answer with a numeric code equal to 0 is read; a missing code or any other value
        // gives an empty list.
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            return found;
        }
        JsonObject data = body.getAsJsonObject("data");
        JsonArray addresses = data != null ? data.getAsJsonArray("addresses") : null;
        if (addresses == null) {
            return found;
        }
        // Any source not named here gets TAXI_MASTER, including an unknown one.
        GeoProviderType provider = SOURCE_TM_GEO.equals(source) ? GeoProviderType.TM_GEO_SERVICE
                : SOURCE_GOOGLE.equals(source) ? GeoProviderType.GOOGLE
                : SOURCE_DOUBLE_GIS.equals(source) ? GeoProviderType.DOUBLE_GIS : GeoProviderType.TAXI_MASTER;
        for (JsonElement element : addresses) {
            JsonObject item = element.getAsJsonObject();
            String kind = string(item, "kind");
            SuggestedAddress.AddressType type = "house".equals(kind) ? SuggestedAddress.AddressType.HOUSE
                    : "street".equals(kind) ? SuggestedAddress.AddressType.STREET : SuggestedAddress.AddressType.POINT;
            // A missing lat or lon becomes 0, so such an entry has a position at 0 for that axis.
            GeoPosition position = new GeoPosition(item.has("lat") ? item.get("lat").getAsDouble() : 0,
                    item.has("lon") ? item.get("lon").getAsDouble() : 0);
            // Empty fields are stored as null, so callers see null rather than "" for absent
            // parts.
            found.add(new SuggestedAddressZenreNix(emptyToNull(string(item, "street")), emptyToNull(string(item, "house")),
                    emptyToNull(string(item, "city")), emptyToNull(string(item, "poi")), position, type, provider,
                    emptyToNull(string(item, "place_id"))));
        }
        return found;
    }

    /**
     * Undoes string's "" for absent values.
     */
    private static String emptyToNull(String text) {
        return TextUtils.isEmpty(text) ? null : text;
    }
}
