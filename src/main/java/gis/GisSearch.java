/*
 * Runs the main place search through the GisApiFactory instance with fourteen pass-through query
 * values and parses the JSON body with a shared GisResponseParser. A null response, null body or
 * non-2xx status is logged and handed to the parser as null, which gives an empty list.
 * currentCoordinates builds a "longitude,latitude" string from the last device fix. It falls back
 * to the centre of the current city's circle, or returns null when neither has non-zero
 * coordinates.
 */
package gis;

import android.location.Location;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressDoubleGis;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import g9.GisApiFactory;

import city.CityRepository;

import java.util.ArrayList;

import location.LocationProvider;

import logging.ErrorLogger;

import retrofit2.Response;

public abstract class GisSearch {
    /**
     * This instance is separate from the fallback search's parser and holds no per-call state.
     */
    private static final GisResponseParser parser = new GisResponseParser();

    public static ArrayList<SuggestedAddressDoubleGis> search(String name,
                                                              String location,
                                                              Integer cityId,
                                                              String amenity,
                                                              String rubricId,
                                                              String rubrics,
                                                              String attractionId,
                                                              String fields,
                                                              String builtAddr,
                                                              String attributes,
                                                              String locale,
                                                              String key,
                                                              String version,
                                                              String sort) {
        JsonObject response = requestSearch(name, location, cityId, amenity,
                rubricId, rubrics, attractionId, fields, builtAddr, attributes, locale, key, version, sort);
        // Returns the parser's own list directly, without copying it; a failed request yields an
        // empty list, not null.
        return parser.parseItems(response);
    }

    private static JsonObject requestSearch(String name,
                                            String location,
                                            Integer cityId,
                                            String amenity,
                                            String rubricId,
                                            String rubrics,
                                            String attractionId,
                                            String fields,
                                            String builtAddr,
                                            String attributes,
                                            String locale,
                                            String key,
                                            String version,
                                            String sort) {
        // Every argument is forwarded in the same order, and null values pass through unchanged to
        // the factory call.
        Response response = GisApiFactory.getInstance().search(name, location, cityId, amenity, rubricId, rubrics,
                attractionId, fields, builtAddr, attributes, locale, key, version, sort);
        if (response == null || response.body() == null || !response.isSuccessful()) {
            ErrorLogger.getInstance().logError(GisSearch.class, "DOUBLE_GIS_API", "response или response.body null");
            return null;
        }

        // The raw Response body is cast unchecked; a body of another type throws
        // ClassCastException here.
        return (JsonObject) response.body();
    }

    /**
     * Longitude comes first: a fix at latitude 55.75, longitude 37.61 gives "37.61,55.75", the
     * same lon-lat order that parsePosition reads from WKT.
     */
    public static String currentCoordinates() {
        Location location = LocationProvider.getInstance().getLastLocation();
        // A latitude or longitude of exactly zero counts as no fix, so a real position on the
        // equator or prime meridian falls through to the city circle.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            // The doubles are concatenated with their default toString, so full precision is kept
            // and values below 0.001 appear in exponent form.
            return location.getLongitude() + "," + location.getLatitude();
        } else {
            CityInfo cityInfo = CityRepository.getInstance().getCurrentCity();
            if (cityInfo != null) {
                CityInfo.CityCircle circle = cityInfo.getCityCircle();
                // The city circle gets the same zero checks; a missing city, a missing circle or a
                // zero centre ends in null.
                if (circle != null && circle.getLatitude() != 0 && circle.getLongitude() != 0) {
                    return circle.getLongitude() + "," + circle.getLatitude();
                }
            }
        }

        return null;
    }
}
