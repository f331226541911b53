/*
 * Runs a fallback address search through the GisApiFactory instance and turns the JSON body into
 * suggested addresses with a shared GisResponseParser. requestFallback logs an error and returns
 * null on a null response, a null body or a non-2xx status. The parser turns that null into an
 * empty list, so search reports a failed request as an empty list rather than null.
 */
package gis;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressDoubleGis;

import g9.GisApiFactory;

import java.util.ArrayList;

import logging.ErrorLogger;

import retrofit2.Response;

public abstract class GisFallbackSearch {
    /**
     * The parser keeps no per-call fields, only a compiled regex, so one instance serves every
     * call.
     */
    private static final GisResponseParser parser = new GisResponseParser();

    private static JsonObject requestFallback(String name,
                                              String location,
                                              String fields,
                                              String builtAddr,
                                              String partialBuiltAddr,
                                              String locale,
                                              String key) {
        Response response = GisApiFactory.getInstance().fallbackSearch(name, location, fields, builtAddr,
                partialBuiltAddr, locale, key);
        // All three failure cases lead to the same logged error and null result, so callers cannot
        // tell them apart.
        if (response == null || response.body() == null || !response.isSuccessful()) {
            ErrorLogger.getInstance().logError(GisFallbackSearch.class, "DOUBLE_GIS_API", "response или response.body null");
            return null;
        }

        // The raw Response body is cast unchecked; a body that is not a JsonObject throws
        // ClassCastException here.
        return (JsonObject) response.body();
    }

    public static ArrayList<SuggestedAddressDoubleGis> search(String name,
                                                              String location,
                                                              String fields,
                                                              String builtAddr,
                                                              String partialBuiltAddr,
                                                              String locale,
                                                              String key) {
        JsonObject response = requestFallback(name, location, fields, builtAddr, partialBuiltAddr,
                locale, key);
        // Returns a new ArrayList built from the parsed items.
        return new ArrayList<>(parser.parseItems(response));
    }
}
