/*
 * Fetches reference data from the fleet API: the list of work (order bundle) types and the cars
 * available for a bundle. Both methods call PaymentApiClient synchronously and accept the body
 * only when HTTP succeeds and its "code" is 0. They then map "data" through Gson, skipping final,
 * transient and static fields. A null response, an HTTP failure, an empty body or a non-zero code
 * ends in IOException.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.PaymentApiClient;

import retrofit2.Response;

public abstract class JaldaToLoader {
    public static List<WorkType> loadWorkTypes(String pFleetUri, String pFleetCookie) throws IOException {
        Response<JsonObject> response = PaymentApiClient.getApi().getOrderBundleTypes(pFleetUri, pFleetCookie);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body == null) {
                throw new IOException("response == null");
            }
            // A non-zero code is not handled separately; control falls through to the IOException
            // at the end.
            int code = body.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = body.get("data").getAsJsonObject();
                JsonArray arr = data.get("order_bundle_types").getAsJsonArray();
                // Each array element goes through the LocaleProvider adapter registered for
                // WorkType instead of plain reflection.
                return new GsonBuilder()
                        .registerTypeAdapter(WorkType.class, new LocaleProvider())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create().fromJson(arr, new TypeToken<ArrayList<WorkType>>() {
                        }.getType());
            }
        }
        // Reached for a null response, an HTTP failure or a non-zero code, so the message covers
        // all three.
        throw new IOException("response == null or unsuccessful");
    }

    public static CarsForOrderBundle loadCarsForOrderBundle(String pFleetUri, String pFleetCookie) throws IOException {
        // The request body comes from CrewTypeFinder rather than from the arguments; only the URI
        // and the cookie are passed in.
        JsonObject jsonObject = CrewTypeFinder.buildRequestParams();
        Response<JsonObject> response = PaymentApiClient.getApi().getCarsForOrderBundle(pFleetUri, pFleetCookie, jsonObject);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body == null) {
                throw new IOException("response == null");
            }
            int code = body.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = body.get("data").getAsJsonObject();
                CarsForOrderBundleResponse carsResponse = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create()
                        .fromJson(data, new TypeToken<CarsForOrderBundleResponse>() {
                        }.getType());
                // The parsed response is wrapped into CarsForOrderBundle, so callers get that type
                // rather than CarsForOrderBundleResponse.
                return new CarsForOrderBundle(carsResponse);
            }
        }
        throw new IOException("response == null or unsuccessful");
    }

}
