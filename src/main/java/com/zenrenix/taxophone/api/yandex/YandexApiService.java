package com.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The Yandex geocoder (HTTP API 1.x): addresses for a text, or at "longitude,latitude".
 */
public interface YandexApiService {

    /**
     * Geocodes the text or coordinates; ll and spn (centre and size of the area, "lon,lat") limit
     * the search to it when rspn is 1; kind narrows reverse geocoding ("house", "street").
     */
    @GET("1.x/")
    Call<JsonObject> geocode(@Query("apikey") String apiKey,
                             @Query("geocode") String geocode,
                             @Query("format") String format,
                             @Query("lang") String lang,
                             @Query("results") int results,
                             @Query("ll") String ll,
                             @Query("spn") String spn,
                             @Query("rspn") Integer rspn,
                             @Query("kind") String kind);
}
