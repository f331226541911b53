package network;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.api.LegacyServerAddressInterceptor;
import city.CityRepository;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * The client of the taxi server's client service (client_service_address, or the demo server in
 * demo mode), through {@link LegacyServerAddressInterceptor}. It answers the reachability check
 * that decides whether the start-up asks the server for its status.
 */
public final class ApiServiceHolder {

    interface CheckApi {
        @GET("/api/checkServer")
        Call<JsonObject> checkServer();
    }

    private static volatile ApiServiceHolder instance;

    private final LegacyServerAddressInterceptor addressInterceptor = new LegacyServerAddressInterceptor();
    private final CheckApi api;

    private ApiServiceHolder() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(addressInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        api = new Retrofit.Builder()
                .baseUrl(addressInterceptor.getApiUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CheckApi.class);
    }

    public static ApiServiceHolder getInstance() {
        if (instance == null) {
            synchronized (ApiServiceHolder.class) {
                if (instance == null) {
                    instance = new ApiServiceHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the server whether it is up. The HTTP answer is returned as is; a network failure
     * throws.
     */
    public Response<JsonObject> sendRequest() throws IOException {
        addressInterceptor.setDemoMode(CityRepository.getInstance().isDemoMode());
        return api.checkServer().execute();
    }
}
