/*
 * A single lazily built instance wraps a Retrofit interface with the catalog's two endpoints. Each
 * public method passes its arguments straight through as query parameters, and Retrofit leaves out
 * any parameter whose value is null. The call then goes through execute, which blocks the calling
 * thread, strips the taxi server's envelope when the answer comes wrapped in one, and logs network
 * failures.
 */
package g9;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The client of 2GIS's catalog API: the search of places and addresses, and its geocoder used
 * when the search finds nothing. The base URL is the geocode_2gis_url setting. Calls are
 * synchronous and answer null when the server can't be reached.
 */
public final class GisApiFactory {

    /**
     * Only connection setup is limited; read and write timeouts keep OkHttp's defaults.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Built on the first getInstance call and kept for the rest of the process.
     */
    private static GisApiFactory instance;

    private final GisApi api;

    /**
     * Paths are relative to the base URL, so they carry no leading slash.
     */
    interface GisApi {
        @GET("3.0/items")
        Call<JsonObject> search(@Query("q") String name,
                                @Query("location") String location,
                                @Query("city_id") Integer cityId,
                                @Query("amenity") String amenity,
                                @Query("rubric_id") String rubricId,
                                @Query("rubrics") String rubrics,
                                @Query("attraction_id") String attractionId,
                                @Query("fields") String fields,
                                @Query("built_addr") String builtAddr,
                                @Query("attributes") String attributes,
                                @Query("locale") String locale,
                                @Query("key") String key,
                                @Query("version") String version,
                                @Query("sort") String sort);

        @GET("3.0/items/geocode")
        Call<JsonObject> fallbackSearch(@Query("q") String name,
                                        @Query("location") String location,
                                        @Query("fields") String fields,
                                        @Query("built_addr") String builtAddr,
                                        @Query("partial_built_addr") String partialBuiltAddr,
                                        @Query("locale") String locale,
                                        @Query("key") String key);
    }

    /**
     * Retrofit rejects a base URL that does not end in "/", so geocode_2gis_url must end with one
     * or this constructor throws.
     */
    private GisApiFactory() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        api = new Retrofit.Builder()
                .baseUrl(TaxophoneApplication.instance().getString(R.string.geocode_2gis_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GisApi.class);
    }

    /**
     * The method is synchronized, so threads that call it at the same moment still create only one
     * instance.
     */
    public static synchronized GisApiFactory getInstance() {
        if (instance == null) {
            instance = new GisApiFactory();
        }
        return instance;
    }

    @Nullable
    public Response<JsonObject> search(String name, String location, Integer cityId, String amenity, String rubricId,
                                       String rubrics, String attractionId, String fields, String builtAddr,
                                       String attributes, String locale, String key, String version, String sort) {
        return execute(api.search(name, location, cityId, amenity, rubricId, rubrics, attractionId, fields, builtAddr,
                attributes, locale, key, version, sort));
    }

    /**
     * Same flow as search, but against the geocode endpoint.
     */
    @Nullable
    public Response<JsonObject> fallbackSearch(String name, String location, String fields, String builtAddr,
                                               String partialBuiltAddr, String locale, String key) {
        return execute(api.fallbackSearch(name, location, fields, builtAddr, partialBuiltAddr, locale, key));
    }

    /**
     * The answer; the replacement catalog of this build answers inside the taxi server's envelope
     * ({"code":0,"data":...}), which is taken off.
     */
    @Nullable
    private static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            Response<JsonObject> response = call.execute();
            JsonObject body = response.body();
            // The answer is unwrapped only when it has no "result" key but has "code" and an
            // object "data". For example, {"code":0,"data":{"result":{}}} becomes {"result":{}},
            // while a body that already has "result" is passed on unchanged.
            if (body != null && !body.has("result") && body.has("code") && body.has("data")
                    && body.get("data").isJsonObject()) {
                // Building the new response from raw() keeps the real HTTP status and headers.
                return Response.success(body.getAsJsonObject("data"), response.raw());
            }
            return response;
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }
}
