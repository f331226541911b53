/*
 * Static network helpers for the group data. sendAndReport sends a request through
 * ApiServiceHolder and reports whether it succeeded. loadVtmGroupInfo fetches the group JSON
 * through PaymentApiClient and parses it into a VtmGroupInfo. A failed fetch or parse ends in a
 * message-less IOException, while a server code of 4 is raised as
 * CityRepository.ApiErrorException. Both public methods are marked for worker threads because the
 * calls wait for the response.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import api.PaymentApiClient;
import debug.DebugLogger;
import logging.ErrorLogger;
import network.ApiServiceHolder;
import city.CityRepository;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

abstract public class VtmGroupLoader {
    @WorkerThread
    public static boolean sendAndReport(boolean needToReport) {
        try {
            Response response = ApiServiceHolder.getInstance().sendRequest();
            if (needToReport) {
                DebugLogger.getInstance().logResponse(response);
            }
            // A null response counts as failure, as does any status outside the successful range.
            return response != null && response.isSuccessful();
        } catch (Throwable e) {
            if (needToReport) {
                DebugLogger.getInstance().logError(e);
            }
            ErrorLogger.getInstance().log(e);
            return false;
        }
    }

    @WorkerThread
    @NonNull
    public static VtmGroupInfo loadVtmGroupInfo() throws IOException {
        return parseVtmGroupInfo(fetchGroupJson());
    }

    @NonNull
    private static JsonElement fetchGroupJson() throws IOException {
        Response<JsonElement> response;

        try {
            response = PaymentApiClient.getApi().getVtmGroup();
            // Success needs a response, a body and a successful status; anything else, or a caught
            // exception after logging, falls through to the IOException below.
            if (response != null && response.body() != null && response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }

        throw new IOException();
    }

    @NonNull
    private static VtmGroupInfo parseVtmGroupInfo(@Nullable JsonElement vtmGroup) throws IOException {
        if (vtmGroup == null) {
            throw new IOException();
        }

        if (vtmGroup.isJsonObject()) {
            JsonObject vtmGroupObject = vtmGroup.getAsJsonObject();
            // Checked before the data path so that code 4 reaches callers as its own exception
            // type; other codes go on to normal parsing.
            JsonElement errorCodeElement = vtmGroupObject.get("code");
            int errorCode = errorCodeElement.getAsInt();
            if (errorCode == 4) {
                throw new CityRepository.ApiErrorException();
            }
        }

        // Registering CityInfoDeserializer makes every CityInfo nested in the group go through it.
        // Passing these modifiers replaces Gson's default exclusion set, so final fields are
        // skipped as well as transient and static ones.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(CityInfo.class, new CityInfoDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);

        try {
            // Expects {"data":{"group":{...}}}; a top level that is not an object, or one without
            // "data", throws here, is logged, and ends as an IOException.
            JsonObject jsonData = vtmGroup.getAsJsonObject();
            jsonData = jsonData.getAsJsonObject("data");
            jsonData = jsonData.getAsJsonObject("group");

            Gson gson = gsonBuilder.create();
            return gson.fromJson(jsonData, VtmGroupInfo.class);
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }

        throw new IOException();
    }
}
