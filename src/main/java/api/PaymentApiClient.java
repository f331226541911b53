/*
 * Builds one Retrofit instance on an OkHttp client with a shared address interceptor, and creates
 * two endpoint interfaces from it: taxi functions, and payments with family and account history.
 * Callers reach them through the static getApi and getService. These create the singleton lazily,
 * then push the current demo-mode flag from CityRepository into the interceptor before returning.
 * Endpoints hand back Retrofit Response objects wrapping Gson JSON, so callers check the HTTP
 * status and then read the body's fields themselves.
 */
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
        /**
         * A plain GET with no parameters. A non-2xx reply leaves body() null and puts the content
         * in errorBody().
         */
        @GET("/api/checkServer")
        Response<JsonObject> checkServer() throws IOException;

        /**
         * api_version goes into the query string. A null value makes Retrofit leave the parameter
         * out.
         */
        @GET("/api/getStatus")
        Response<JsonObject> getStatus(@Query("api_version") String apiVersion) throws IOException;

        /**
         * Typed as JsonElement, so the parsed body may be an object, an array or a primitive. The
         * caller must check which before reading fields.
         */
        @GET("/api/getVtmGroup")
        Response<JsonElement> getVtmGroup() throws IOException;

        /**
         * Client endpoints in this block send the session under the query name token, while the
         * order endpoints further down use auth_token. The name must match what each endpoint
         * expects.
         */
        @GET("/api/getClientInfo")
        Response<JsonObject> getClientInfo(@Query("token") String authToken) throws IOException;

        /**
         * The boolean is written into the query as true or false.
         */
        @POST("/api/logout")
        Response<JsonObject> logout(@Query("token") String authToken,
                                    @Query("remove_push_token") boolean removePushToken) throws IOException;

        @GET("/api/getClientSettings")
        Response<JsonObject> getClientSettings(@Query("token") String authToken) throws IOException;

        /**
         * The JsonObject body is serialized by the Gson converter. A null body makes Retrofit
         * throw instead of sending.
         */
        @POST("/api/updateClientSettings")
        Response<JsonObject> updateClientSettings(@Query("token") String authToken, @Body JsonObject settings) throws IOException;

        /**
         * The vtmKey argument is sent under the query name tm_key.
         */
        @GET("/api/getAppSettings")
        Response<JsonObject> getAppSettings(@Query("token") String authToken, @Query("tm_key") String vtmKey) throws IOException;

        /**
         * Sends the token and an int client_id, both as query parameters.
         */
        @POST("/api/registerPush")
        Response<JsonObject> registerPush(@Query("token") String authToken, @Query("client_id") int clientId) throws IOException;

        @GET("/api/getFavoriteAddresses")
        Response<JsonObject> getFavoriteAddresses(@Query("token") String authToken, @Query("client_id") int clientId) throws IOException;

        @POST("/api/syncFavoriteAddresses")
        Response<JsonObject> syncFavoriteAddresses(@Query("token") String authToken, @Body JsonObject favorites) throws IOException;

        /**
         * Sign-in takes two calls, startAuth with the phone and then endAuth with the same phone
         * and the code. Neither call sends a token.
         */
        @POST("/api/startAuth")
        Response<JsonObject> startAuth(@Query("phone") String phone) throws IOException;

        @POST("/api/endAuth")
        Response<JsonObject> endAuth(@Query("phone") String phone, @Query("code") String code) throws IOException;

        @GET("/api/getClientFields")
        Response<JsonObject> getClientFields(@Query("token") String authToken) throws IOException;

        @POST("/api/updateClientFields")
        Response<JsonObject> updateClientFields(@Query("token") String authToken, @Body JsonObject fields) throws IOException;

        /**
         * From here the session is sent as auth_token.
         */
        @GET("/api/getOrderSettings")
        Response<JsonObject> getOrderSettings(@Query("auth_token") String authToken) throws IOException;

        /**
         * Coordinates go into the query as Java's decimal text of the doubles, for example 55.75
         * and 37.62.
         */
        @GET("/api/getCrewsInfo")
        Response<JsonObject> getCrewsInfo(@Query("auth_token") String authToken, @Query("lat") double lat,
                                          @Query("lon") double lon) throws IOException;

        @GET("/api/getCrewInfo")
        Response<JsonObject> getCrewInfo(@Query("auth_token") String authToken, @Query("crew_id") long crewId) throws IOException;

        /**
         * order_id and last_id are longs written in decimal.
         */
        @GET("/api/getOrderMessages")
        Response<JsonObject> getOrderMessages(@Query("auth_token") String authToken, @Query("order_id") long orderId,
                                              @Query("last_id") long lastId) throws IOException;

        @POST("/api/sendMessage")
        Response<JsonObject> sendMessage(@Query("auth_token") String authToken, @Body JsonObject message) throws IOException;

        /**
         * radius is sent as a double next to the coordinates, and order_id as a long.
         */
        @GET("/api/getCrews")
        Response<JsonObject> getCrews(@Query("auth_token") String authToken, @Query("lat") double lat, @Query("lon") double lon,
                                      @Query("radius") double radius, @Query("order_id") long orderId) throws IOException;

        /**
         * The photo endpoints send no token, only the int id.
         */
        @GET("/api/getCarPhoto")
        Response<JsonObject> getCarPhoto(@Query("crew_id") int crewId) throws IOException;

        @GET("/api/getDriverPhoto")
        Response<JsonObject> getDriverPhoto(@Query("driver_id") int driverId) throws IOException;

        @GET("/api/getTimeZone")
        Response<JsonObject> getTimeZone(@Query("city_id") String cityId) throws IOException;

        /**
         * A null city or source drops that parameter from the URL. Retrofit URL-encodes the query
         * text.
         */
        @GET("/api/searchAddresses")
        Response<JsonObject> searchAddresses(@Query("query") String query, @Query("city") String city, @Query("lat") double lat,
                                             @Query("lon") double lon, @Query("radius") double radius,
                                             @Query("source") String source) throws IOException;

        @GET("/api/getAddressesNear")
        Response<JsonObject> getAddressesNear(@Query("lat") double lat, @Query("lon") double lon, @Query("radius") double radius,
                                              @Query("source") String source) throws IOException;

        /**
         * guid goes into the query beside the token, and the order itself into the JSON body.
         */
        @POST("/api/createOrder")
        Response<JsonObject> createOrder(@Query("auth_token") String authToken, @Query("guid") String guid,
                                         @Body JsonObject order);

        @POST("/api/updateOrder")
        Response<JsonObject> updateOrder(@Query("auth_token") String authToken, @Body JsonObject order);

        /**
         * The cancel, notify and connect calls all post a JsonObject of parameters, with
         * auth_token in the query.
         */
        @POST("/api/cancelOrder")
        Response<JsonObject> cancelOrder(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/notifyOrderCancel")
        Response<JsonObject> notifyOrderCancel(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/notifyDriver")
        Response<JsonObject> notifyDriver(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        @POST("/api/connectWithDriver")
        Response<JsonObject> connectWithDriver(@Query("auth_token") String authToken, @Body JsonObject params) throws IOException;

        /**
         * submitAuction and deleteAuction post their parameters in the same way.
         */
        @POST("/api/submitAuction")
        Response<JsonObject> submitAuction(@Query("auth_token") String authToken, @Body JsonObject params);

        @POST("/api/deleteAuction")
        Response<JsonObject> deleteAuction(@Query("auth_token") String authToken, @Body JsonObject params);

        /**
         * The order id is sent as a long query value.
         */
        @GET("/api/getClientAgreement")
        Response<JsonObject> getClientAgreement(@Query("auth_token") String authToken,
                                                @Query("order_id") long orderId) throws IOException;

        /**
         * Here order_id is a String and is passed before the token. Retrofit appends query
         * parameters in argument order.
         */
        @GET("/api/getOrderFrameUrl")
        Response<JsonObject> getOrderFrameUrl(@Query("order_id") String orderId, @Query("auth_token") String authToken,
                                              @Query("group_key") String groupKey) throws IOException;

        /**
         * city_id is a String while order_id is a long.
         */
        @GET("/api/getOrderTrack")
        Response<JsonObject> getOrderTrack(@Query("order_id") long orderId, @Query("auth_token") String authToken,
                                           @Query("city_id") String cityId) throws IOException;

        /**
         * The priviTec argument is sent under the query name privi_tec, and the invoice as the
         * body.
         */
        @POST("/api/createInvoice")
        Response<JsonObject> createInvoice(@Query("privi_tec") String priviTec, @Body JsonObject invoice) throws IOException;

        /**
         * The order-bundle endpoints identify the caller by fleet_uri together with fleet_cookie
         * or crew_cookie, instead of a client token.
         */
        @GET("/api/getOrderBundleTypes")
        Response<JsonObject> getOrderBundleTypes(@Query("fleet_uri") String fleetUri,
                                                 @Query("fleet_cookie") String fleetCookie) throws IOException;

        @POST("/api/getCarsForOrderBundle")
        Response<JsonObject> getCarsForOrderBundle(@Query("fleet_uri") String fleetUri, @Query("fleet_cookie") String fleetCookie,
                                                   @Body JsonObject params) throws IOException;

        @GET("/api/getOrderBundles")
        Response<JsonObject> getOrderBundles(@Query("fleet_uri") String fleetUri,
                                             @Query("crew_cookie") String crewCookie) throws IOException;

        /**
         * history_offset is an int placed first in the query.
         */
        @GET("/api/getOrderBundlesHistory")
        Response<JsonObject> getOrderBundlesHistory(@Query("history_offset") int historyOffset, @Query("fleet_uri") String fleetUri,
                                                    @Query("crew_cookie") String crewCookie) throws IOException;

        @POST("/api/createOrderBundle")
        Response<JsonObject> createOrderBundle(@Query("fleet_uri") String fleetUri, @Query("guid") String guid,
                                               @Body JsonObject data) throws IOException;

        @GET("/api/getOrderBundleOrders")
        Response<JsonObject> getOrderBundleOrders(@Query("order_bundle_id") long orderBundleId, @Query("crew_uid") String crewUid,
                                                  @Query("crew_cookie") String crewCookie) throws IOException;

        /**
         * Posts with crew_cookie only and its parameters as the body.
         */
        @POST("/api/cancelJaldaToOrder")
        Response<JsonObject> cancelJaldaToOrder(@Query("crew_cookie") String crewCookie, @Body JsonObject params) throws IOException;

        @POST("/api/cancelOrderBundle")
        Response<JsonObject> cancelOrderBundle(@Query("fleet_uri") String fleetUri, @Query("fleet_cookie") String fleetCookie,
                                               @Body JsonObject params) throws IOException;

        // History area: news, road events, taxi company info, orders history and feedback
        // (stubs/stubserver/HistoryArea.java).

        @GET("/api/getNews")
        Response<JsonObject> getNews(@Query("city_id") String cityId) throws IOException;

        /**
         * The road-event endpoints use the token query name.
         */
        @GET("/api/getRoadEventTypes")
        Response<JsonObject> getRoadEventTypes(@Query("token") String token) throws IOException;

        @GET("/api/getRoadEvents")
        Response<JsonObject> getRoadEvents(@Query("token") String token) throws IOException;

        @POST("/api/createRoadEvent")
        Response<JsonObject> createRoadEvent(@Query("token") String token, @Body JsonObject event) throws IOException;

        /**
         * Uses the query name vtm_key, whereas getAppSettings uses tm_key.
         */
        @GET("/api/getTaxiCompany")
        Response<JsonObject> getTaxiCompany(@Query("vtm_key") String vtmKey) throws IOException;

        // Orders area: order state, preliminary cost, crew groups, requirements, cancel reasons,
        // route transport and promo codes (stubs/stubserver/OrdersArea.java).

        @GET("/api/getOrderState")
        Response<JsonObject> getOrderState(@Query("auth_token") String authToken, @Query("order_id") long orderId) throws IOException;

        /**
         * Takes only the token.
         */
        @GET("/api/getCurrentOrders")
        Response<JsonObject> getCurrentOrders(@Query("auth_token") String authToken) throws IOException;

        /**
         * Posts the order JSON as the body.
         */
        @POST("/api/calcOrderCost")
        Response<JsonObject> calcOrderCost(@Query("auth_token") String authToken, @Body JsonObject order) throws IOException;

        @GET("/api/getCrewGroups")
        Response<JsonObject> getCrewGroups(@Query("auth_token") String authToken, @Query("city_id") String cityId) throws IOException;

        @GET("/api/getRequirements")
        Response<JsonObject> getRequirements(@Query("auth_token") String authToken, @Query("city_id") String cityId) throws IOException;

        @GET("/api/getOrderCancelReasons")
        Response<JsonObject> getOrderCancelReasons(@Query("auth_token") String authToken) throws IOException;

        @GET("/api/getCancelOrderPenalty")
        Response<JsonObject> getCancelOrderPenalty(@Query("auth_token") String authToken, @Query("order_id") long orderId) throws IOException;

        @GET("/api/getRoutes")
        Response<JsonObject> getRoutes(@Query("auth_token") String authToken, @Query("city_id") String cityId) throws IOException;

        /**
         * The code string goes into the query, URL-encoded by Retrofit.
         */
        @GET("/api/checkPromoCode")
        Response<JsonObject> checkPromoCode(@Query("auth_token") String authToken, @Query("code") String code) throws IOException;

        @GET("/api/getPromoCodes")
        Response<JsonObject> getPromoCodes(@Query("auth_token") String authToken, @Query("client_id") int clientId) throws IOException;

        /**
         * The history endpoints use the token query name, like the client ones.
         */
        @GET("/api/getOrdersHistory")
        Response<JsonObject> getOrdersHistory(@Query("token") String token) throws IOException;

        @GET("/api/getOrderDetails")
        Response<JsonObject> getOrderDetails(@Query("token") String token, @Query("order_id") long orderId) throws IOException;

        @POST("/api/sendOrderFeedback")
        Response<JsonObject> sendOrderFeedback(@Query("token") String token, @Body JsonObject feedback) throws IOException;
    }

    /** The payment endpoints: the client's token and the request's fields as the JSON body. */
    public interface Service {
        /**
         * Every payment endpoint is a POST with the token in the query and all other fields in the
         * JSON body, including reads such as getCards.
         */
        @POST("/api/payOrder")
        Response<JsonObject> payOrder(@Query("token") String token, @Body JsonObject payment) throws IOException;

        @POST("/api/getPaymentSettings")
        Response<JsonObject> getPaymentSettings(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/getCards")
        Response<JsonObject> getCards(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/addCard")
        Response<JsonObject> addCard(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/registerCard")
        Response<JsonObject> registerCard(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/setCardFamilyAvailable")
        Response<JsonObject> setCardFamilyAvailable(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/deleteCard")
        Response<JsonObject> deleteCard(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/createCardPayment")
        Response<JsonObject> createCardPayment(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/getCardPayment")
        Response<JsonObject> getCardPayment(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/payOrderByCard")
        Response<JsonObject> payOrderByCard(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/confirmCardPayment")
        Response<JsonObject> confirmCardPayment(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/cancelCardPayment")
        Response<JsonObject> cancelCardPayment(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/createRefill")
        Response<JsonObject> createRefill(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/getRefill")
        Response<JsonObject> getRefill(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/createTips")
        Response<JsonObject> createTips(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/getDeviceInfo")
        Response<JsonObject> getDeviceInfo(@Query("token") String token, @Body JsonObject params) throws IOException;

        /**
         * The three Gpay transaction calls share that same token-plus-body shape.
         */
        @POST("/api/createGpayTransaction")
        Response<JsonObject> createGpayTransaction(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/updateGpayTransaction")
        Response<JsonObject> updateGpayTransaction(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/confirmGpayTransaction")
        Response<JsonObject> confirmGpayTransaction(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/createGpayRefill")
        Response<JsonObject> createGpayRefill(@Query("token") String token, @Body JsonObject params) throws IOException;
        /**
         * The family endpoints also take the token in the query and their fields as the body.
         */
        @POST("/api/getFamily")
        Response<JsonObject> getFamily(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/inviteFamilyMember")
        Response<JsonObject> inviteFamilyMember(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/updateFamilyMember")
        Response<JsonObject> updateFamilyMember(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/removeFamilyMember")
        Response<JsonObject> removeFamilyMember(@Query("token") String token, @Body JsonObject params) throws IOException;

        @POST("/api/updateFamilySettings")
        Response<JsonObject> updateFamilySettings(@Query("token") String token, @Body JsonObject params) throws IOException;

        /**
         * Account history is read with a POST as well.
         */
        @POST("/api/getAccountHistory")
        Response<JsonObject> getAccountHistory(@Query("token") String token, @Body JsonObject params) throws IOException;

    }

    /**
     * Declared volatile so that a thread seeing a non-null instance also sees its fully built
     * fields under double-checked locking.
     */
    private static volatile PaymentApiClient instance;

    /**
     * One interceptor lives as long as the client. prepared() changes its demo flag, so that
     * setting is shared by all requests and threads.
     */
    private final ServiceAddressInterceptor addressInterceptor = new ServiceAddressInterceptor();
    private final Api api;
    private final Service service;

    private PaymentApiClient() {
        // Allows 15 s to connect and 30 s to read a response. Every request passes through the
        // interceptor first.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(addressInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // The base URL is read from the interceptor once, here. Paths that start with / replace
        // any path in that base URL. The methods return Response rather than Call, which
        // Retrofit's built-in adapters do not produce, so the added call adapter factory has to.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(addressInterceptor.getApiUrl())
                .client(client)
                .addCallAdapterFactory(new SyncCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Both proxies share the same client and base URL.
        api = retrofit.create(Api.class);
        service = retrofit.create(Service.class);
    }

    public static PaymentApiClient getInstance() {
        // Double-checked: the unlocked test skips locking once the client is built, and the locked
        // test stops two threads from each building one.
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
        // Each lookup refreshes the demo flag, whereas a kept interface reference skips that
        // refresh.
        return getInstance().prepared().api;
    }

    public static Service getService() {
        return getInstance().prepared().service;
    }

    /** Requests follow the demo server while the app is in demo mode. */
    private PaymentApiClient prepared() {
        // Reads CityRepository on every call, so a change of demo mode affects requests made after
        // the next getApi or getService.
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
        // Caches are allowed exactly when demo mode is off.
        return !isEnabledFlag();
    }
}
