/*
 * Fetches the requirement list in a blocking call with the stored auth token and the current
 * city's geo object id. It checks the HTTP status and the body's "code" field, then maps the
 * body's "data" object to ListRequirements with Gson. A bad status, a missing body or a nonzero
 * code surfaces as an IOException.
 */
package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;

import java.io.IOException;

import api.PaymentApiClient;
import city.CityRepository;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import config.ConfigManager;
import retrofit2.Response;

/**
 * Loads the service's order requirements for the current city from the taxi server
 * (/api/getRequirements).
 */
public final class RequirementsLoader {

    private RequirementsLoader() {
    }

    public static ListRequirements load() throws IOException {
        Response<JsonObject> response = PaymentApiClient.getApi().getRequirements(ConfigManager.getInstance().getAuthToken(),
                currentCityId());
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("getRequirements failed: HTTP " + response.code());
        }
        // Code 0 means success; any other code puts the server's "descr" text into the exception
        // message.
        if (body.get("code").getAsInt() != 0) {
            throw new IOException("getRequirements failed: " + body.get("descr").getAsString());
        }
        return new Gson().fromJson(body.getAsJsonObject("data"), ListRequirements.class);
    }

    private static String currentCityId() {
        CityInfo city = CityRepository.getInstance().getCurrentCity();
        // With no current city the request goes out with a null city id.
        return city != null ? String.valueOf(city.getGeoObjectId()) : null;
    }
}
