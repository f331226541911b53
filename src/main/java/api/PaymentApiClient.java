package api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.api.ServiceAddressInterceptor;
import city.CityRepository;
import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The client of the taxi server's API: Retrofit over OkHttp over HTTPS. The address comes from
 * the settings through {@link ServiceAddressInterceptor} (service, client and demo addresses);
 * every endpoint is {@code /api/<method>} and answers {"code":N,"descr":...,"data":...}.
 * {@link #getApi()} holds the taxi endpoints, {@link #getService()} the payment ones.
 */
public final class PaymentApiClient {

    /** The taxi server's endpoints. */
    public interface Api {
        @GET("/api/checkServer")
        Response<JsonObject> checkServer() throws IOException;

        @GET("/api/getStatus")
        Response<JsonObject> getStatus(@Query("api_version") String apiVersion) throws IOException;

        @GET("/api/getVtmGroup")
        Response<JsonElement> getVtmGroup() throws IOException;

        @GET("/api/getClientInfo")
        Response<JsonObject> getClientInfo(@Query("token") String authToken) throws IOException;

        @POST("/api/logout")
        Response<JsonObject> logout(@Query("token") String authToken,
                                    @Query("remove_push_token") boolean removePushToken) throws IOException;

        @POST("/api/startAuth")
        Response<JsonObject> startAuth(@Query("phone") String phone) throws IOException;

        @POST("/api/endAuth")
        Response<JsonObject> endAuth(@Query("phone") String phone, @Query("code") String code) throws IOException;

        @GET("/api/getClientFields")
        Response<JsonObject> getClientFields(@Query("token") String authToken) throws IOException;

        @POST("/api/updateClientFields")
        Response<JsonObject> updateClientFields(@Query("token") String authToken, @Body JsonObject fields) throws IOException;

        @POST("/api/createOrder")
        Response<JsonObject> createOrder(@Query("auth_token") String authToken, @Query("guid") String guid,
                                         @Body JsonObject order) throws IOException;

        @POST("/api/updateOrder")
        Response<JsonObject> updateOrder(@Query("auth_token") String authToken, @Body JsonObject order) throws IOException;

        @POST("/api/cancelOrder")
        Response<JsonObject> cancelOrder(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/notifyOrderCancel")
        Response<JsonObject> notifyOrderCancel(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/notifyDriver")
        Response<JsonObject> notifyDriver(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/connectWithDriver")
        Response<JsonObject> connectWithDriver(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/submitAuction")
        Response<JsonObject> submitAuction(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/deleteAuction")
        Response<JsonObject> deleteAuction(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @GET("/api/getClientAgreement")
        Response<JsonObject> getClientAgreement(@Query("auth_token") String authToken,
                                                @Query("order_id") long orderId) throws IOException;

        @GET("/api/getOrderFrameUrl")
        Response<JsonObject> getOrderFrameUrl(@Query("order_id") String orderId, @Query("auth_token") String authToken,
                                              @Query("group_key") String groupKey) throws IOException;

        @GET("/api/getOrderTrack")
        Response<JsonObject> getOrderTrack(@Query("order_id") long orderId, @Query("auth_token") String authToken,
                                           @Query("city_id") String cityId) throws IOException;

        @POST("/api/createInvoice")
        Response<JsonObject> createInvoice(@Query("privi_tec") String priviTec, @Body JsonObject invoice) throws IOException;

        @GET("/api/getOrderBundleTypes")
        Response<JsonObject> getOrderBundleTypes(@Query("fleet_uri") String fleetUri,
                                                 @Query("fleet_cookie") String fleetCookie) throws IOException;

        @POST("/api/getCarsForOrderBundle")
        Response<JsonObject> getCarsForOrderBundle(@Query("fleet_uri") String fleetUri, @Query("fleet_cookie") String fleetCookie,
                                                   @Body JsonObject params) throws IOException;

        @GET("/api/getOrderBundles")
        Response<JsonObject> getOrderBundles(@Query("fleet_uri") String fleetUri,
                                             @Query("crew_cookie") String crewCookie) throws IOException;

        @GET("/api/getOrderBundlesHistory")
        Response<JsonObject> getOrderBundlesHistory(@Query("history_offset") int historyOffset, @Query("fleet_uri") String fleetUri,
                                                    @Query("crew_cookie") String crewCookie) throws IOException;

        @POST("/api/createOrderBundle")
        Response<JsonObject> createOrderBundle(@Query("fleet_uri") String fleetUri, @Query("guid") String guid,
                                               @Body JsonObject data) throws IOException;

        @GET("/api/getOrderBundleOrders")
        Response<JsonObject> getOrderBundleOrders(@Query("order_bundle_id") long orderBundleId, @Query("crew_uid") String crewUid,
                                                  @Query("crew_cookie") String crewCookie) throws IOException;

        @POST("/api/cancelJaldaToOrder")
        Response<JsonObject> cancelJaldaToOrder(@Query("crew_cookie") String crewCookie, @Body JsonObject params) throws IOException;

        @POST("/api/cancelOrderBundle")
        Response<JsonObject> cancelOrderBundle(@Query("fleet_uri") String fleetUri, @Query("fleet_cookie") String fleetCookie,
                                               @Body JsonObject params) throws IOException;
    }

    /** The payment endpoints. */
    public interface Service {
        @POST("/api/payOrder")
        Response<JsonObject> payOrder(@Query("token") String token, @Body JsonObject payment) throws IOException;
    }

    private static volatile PaymentApiClient instance;

    private final ServiceAddressInterceptor addressInterceptor = new ServiceAddressInterceptor();
    private final Api api;
    private final Service service;

    private PaymentApiClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(addressInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(addressInterceptor.getApiUrl())
                .client(client)
                .addCallAdapterFactory(new SyncCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(Api.class);
        service = retrofit.create(Service.class);
    }

    public static PaymentApiClient getInstance() {
        if (instance == null) {
            synchronized (PaymentApiClient.class) {
                if (instance == null) {
                    instance = new PaymentApiClient();
                }
            }
        }
        return instance;
    }

    public static Api getApi() {
        return getInstance().prepared().api;
    }

    public static Service getService() {
        return getInstance().prepared().service;
    }

    /** Requests follow the demo server while the app is in demo mode. */
    private PaymentApiClient prepared() {
        addressInterceptor.setDemoMode(isEnabledFlag());
        return this;
    }

    /**
     * True while the app talks to the demo server: demo data is never trusted from caches, so
     * callers reload it.
     */
    public boolean isEnabledFlag() {
        return CityRepository.getInstance().isDemoMode();
    }

    /** Cached server data may stand in for a load, except against the demo server. */
    public boolean isCacheEnabled() {
        return !isEnabledFlag();
    }
}
