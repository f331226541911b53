/*
 * Wraps the fleet API calls for order bundles: reading bundle history, current bundles and their
 * orders, creating and cancelling bundles, cancelling one order and asking to connect with the
 * driver. Each public method sends a synchronous request through PaymentApiClient and checks the
 * numeric "code" field of the body, where 0 means success. Most of them then map the body with
 * Gson, using custom deserializers for bundles and history items. Private helpers build the
 * request bodies. Two of them read shared state from JaldaToRepository (the selected work type's
 * requirements and the current bundle id), so that state must be set before createOrderBundle or
 * cancelOrderBundle is called.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.jaldato.JaldaToRepository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.internal.AddressSortException;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundlesResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.ResponseBase;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import config.ConfigManager;

import api.PaymentApiClient;

import logging.ErrorLogger;

import retrofit2.Response;

import errors.ApiCodeException;

public class JaldaToManager {

    /**
     * Requirements of the work type currently selected in JaldaToRepository. Returns null
     * when no type is selected.
     */
    private List<Requirement> getCurrentRequirements() {
        // The selection lives in the shared JaldaToRepository, so the requirements sent depend on
        // what was chosen before createOrderBundle runs.
        WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();
        if (workType == null) return null;
        return workType.getRequirements();
    }

    /**
     * Attaches the selected work type's requirements to the request object under "requirements"
     * and returns that same object. The element must be a JSON object or the cast fails. The key
     * is omitted when the type has no requirements or RequirementsJson returns null, and the
     * request still goes out.
     */
    @Nullable
    private JsonObject addRequirements(@Nullable JsonElement paramsJsonElement) {
        if (paramsJsonElement != null) {
            JsonObject params = (JsonObject) paramsJsonElement;
            JsonArray requirementsJson = toRequirementsJson(getCurrentRequirements());
            if (requirementsJson != null)
                params.add("requirements", requirementsJson);
            return params;
        }
        return null;
    }

    @Nullable
    private JsonArray toRequirementsJson(@Nullable List<Requirement> requirements) {
        return RequirementsJson.toJsonArray(requirements);
    }

    /**
     * A bundle id of zero or below is treated as no bundle. The null return then makes
     * cancelOrderBundle throw before any request is sent. For id 42 the body is
     * {"order_bundle_id": 42}.
     */
    private JsonObject buildBundleIdJson() {
        long bundleId = JaldaToRepository.getInstance().getOrderBundleId();
        if (bundleId <= 0) return null;
        JsonObject bundleJson = new JsonObject();
        bundleJson.addProperty("order_bundle_id", bundleId);
        return bundleJson;
    }

    /**
     * Builds the {"order_id": id} body that connectWithDriver sends.
     */
    private JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject orderJson = new JsonObject();
            orderJson.addProperty("order_id", orderId);
            return orderJson;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().log(e);
        }
        return null;
    }

    /**
     * Serializes the request with a plain Gson and parses the text back into a tree, so that
     * requirements can be added as a JSON array before sending. A null result makes
     * createOrderBundle throw IllegalStateException.
     */
    @Nullable
    private JsonObject buildCreateOrderJson(@NonNull UncreatedOrder uncreatedOrder,
                                            @NonNull CarsForOrderBundle carsForOrderBundle) {
        CreateOrderBundleRequest requestParams = new CreateOrderBundleRequest(uncreatedOrder, carsForOrderBundle);
        Gson gson = new Gson();
        String json = gson.toJson(requestParams);
        try {
            JsonElement paramsJsonElement = JsonParser.parseString(json);
            if (paramsJsonElement != null) {
                return addRequirements(paramsJsonElement);
            }
        } catch (JsonParseException e) {
            ErrorLogger.getInstance().log(e);
        }
        return null;
    }

    /**
     * Builds the same {"order_id": id} shape as buildOrderIdJson, taking the id from the order.
     * The order must not be null, since only JsonSyntaxException is caught.
     */
    private JsonObject buildOrderJson(JaldaToOrder orderForCancel) {
        try {
            JsonObject orderJson = new JsonObject();
            orderJson.addProperty("order_id", orderForCancel.getId());
            return orderJson;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().log(e);
        }
        return null;
    }

    /**
     * Loads one page of finished bundles starting at historyOffset. A missing body or a non-zero
     * code throws IOException. Each item passes through BundlesHistoryItemDeserializer, which can
     * leave null elements in the list.
     */
    public List<BundlesHistoryItem> getBundlesHistory(int historyOffset, String fleetUri, String crewCookie) throws IOException {
        Response<JsonObject> historyResponse = PaymentApiClient.getApi().getOrderBundlesHistory(historyOffset, fleetUri, crewCookie);
        JsonObject responseJson;
        if (historyResponse == null || (responseJson = historyResponse.body()) == null)
            throw new IOException("request body = null");

        int resultCode = responseJson.get("code").getAsInt();
        if (resultCode != 0) throw new IOException("unsuccessful request");

        try {
            JsonObject dataJson = responseJson.get("data").getAsJsonObject();
            JsonArray bundleHistory = dataJson.get("order_bundles").getAsJsonArray();

            return new GsonBuilder()
                    .registerTypeAdapter(BundlesHistoryItem.class, new BundlesHistoryItemDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create()
                    .fromJson(bundleHistory, new TypeToken<ArrayList<BundlesHistoryItem>>() {
                    }.getType());

        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().log(e);
        }
        // Reached only after a parse failure was logged, so the "request body = null" message here
        // means the history could not be parsed.
        throw new IOException("request body = null");
    }

    /**
     * Returns the crew's current bundles. The whole body, not just "data", is mapped to
     * OrderBundlesResponse, and each bundle is built by OrderBundleDeserializer.
     */
    public List<OrderBundle> getOrderBundles(String fleetUri, String crewCookie) throws IOException {
        Response<JsonObject> response = PaymentApiClient.getApi().getOrderBundles(fleetUri, crewCookie);
        JsonObject jsonOrder;
        if (response == null || ((jsonOrder = response.body()) == null))
            throw new IOException("request body = null");

        int resultCode = jsonOrder.get("code").getAsInt();
        if (resultCode != 0) {
            // Codes that ApiCodeException.isApiErrorCode accepts are thrown as ApiCodeException;
            // every other non-zero code becomes a plain IOException.
            if (ApiCodeException.isApiErrorCode(resultCode)) {
                throw new ApiCodeException();
            }
            throw new IOException("unsuccessful request");
        }
        try {
            OrderBundlesResponse orderBundles = new GsonBuilder()
                    .registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create().fromJson(jsonOrder, OrderBundlesResponse.class);
            if (orderBundles != null) return orderBundles.getOrderBundles();
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().log(e);
            throw new IOException("incorrect response");
        }
        throw new IOException("request body = null");
    }

    public CreateOrderBundleResponse createOrderBundle(String fleetUri,
                                                       UncreatedOrder uncreatedOrder,
                                                       CarsForOrderBundle carsForOrderBundle) throws IOException {
        // Argument problems and a failed body build throw IllegalStateException before any network
        // call. Only transport and response problems use IOException.
        if (uncreatedOrder == null)
            throw new IllegalStateException("uncreated order cannot be null");
        if (uncreatedOrder.getCurrentGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }
        JsonObject data = buildCreateOrderJson(uncreatedOrder, carsForOrderBundle);
        if (data == null)
            throw new IllegalStateException("Error creating request params");

        // The order's current GUID is sent with the request as a string, which is why a null GUID
        // is rejected above.
        Response<JsonObject> response = PaymentApiClient.getApi().createOrderBundle(fleetUri, uncreatedOrder.getCurrentGuid().toString(), data);
        JsonObject responseJson;
        if (response == null || ((responseJson = response.body()) == null))
            throw new IOException("request body = null");
        int resultCode = responseJson.get("code").getAsInt();
        if (resultCode == 0) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                return gson.fromJson(responseJson, CreateOrderBundleResponse.class);

            } catch (JsonSyntaxException e) {
                ErrorLogger.getInstance().log(e);
                throw new IOException("response parsing error");
            }

        } else {
            // Two server codes get their own messages: 123 for restricted and 124 for unavailable.
            // For example, code 124 yields "special transport unavailable", and any other non-zero
            // code gives "unsuccessful request".
            if (resultCode == 123) throw new IOException("special transport restricted");
            if (resultCode == 124) throw new IOException("special transport unavailable");
            throw new IOException("unsuccessful request");
        }
    }

    /**
     * Loads the orders inside bundle orderBundleId for the given crew. Error codes are handled as
     * in getOrderBundles. A parse failure is logged and ends in the final IOException rather than
     * getting its own message.
     */
    public List<JaldaToOrder> getOrders(long orderBundleId, String crewUid, String crewCookie) throws IOException {

        Response<JsonObject> response = PaymentApiClient.getApi().getOrderBundleOrders(orderBundleId, crewUid, crewCookie);
        JsonObject jsonOrders;
        if (response == null || ((jsonOrders = response.body()) == null))
            throw new IOException("request body = null");

        int resultCode = jsonOrders.get("code").getAsInt();
        if (resultCode != 0) {
            if (ApiCodeException.isApiErrorCode(resultCode)) {
                throw new ApiCodeException();
            }
            throw new IOException("unsuccessful request");
        }
        try {
            JaldaToOrderResponse orders = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create().fromJson(jsonOrders, JaldaToOrderResponse.class);
            if (orders != null) return orders.getOrders();
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().log(e);
        }
        throw new IOException("request body = null");
    }

    /**
     * Returns false, not an exception, when the server answers with a non-zero code. A missing
     * cookie, a body that cannot be built or an empty response throw IOException instead of
     * reaching that check.
     */
    public boolean cancelOrder(JaldaToOrder orderForCancel, String crewCookie) throws IOException {
        if (crewCookie == null || crewCookie.isEmpty())
            throw new IOException("request param error");
        JsonObject params = buildOrderJson(orderForCancel);
        if (params == null) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }
        Response<JsonObject> response = PaymentApiClient.getApi().cancelJaldaToOrder(crewCookie, params);
        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            throw new IOException("request param error");
        }
        JsonObject resultJson = response.body();
        try {
            int resultCode = resultJson.get("code").getAsInt();
            return resultCode == 0;
        } catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().log(e);
        }
        throw new IOException("request param error");
    }

    /**
     * Cancels the bundle whose id is held in JaldaToRepository. Returns true only when
     * code is 0 and ResponseBase also reports success.
     */
    public boolean cancelOrderBundle(String fleetUri, String fleetCookie) throws IOException {
        // The bundle id comes from JaldaToRepository, not from the arguments, so a bundle must be
        // set there first.
        JsonObject params = buildBundleIdJson();
        if (params == null) throw new IllegalStateException("incorrect bundle id");

        Response<JsonObject> response = PaymentApiClient.getApi().cancelOrderBundle(fleetUri, fleetCookie, params);
        if (response == null || response.body() == null)
            throw new IOException("request body = null");
        JsonObject resultJson = response.body();
        int resultCode = resultJson.get("code").getAsInt();
        boolean result = false;
        // Success needs the numeric code and the parsed ResponseBase to agree. A non-zero code
        // gives false without any parsing.
        if (resultCode == 0) {
            ResponseBase responseBase = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create()
                    .fromJson(resultJson, ResponseBase.class);
            if (responseBase != null && responseBase.isResultSuccess()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses the crew cookie from ConfigManager instead of a parameter, so it fails with IOException
     * when no cookie is stored. A response with code 0 returns normally; any other code is
     * reported as OrderManager.OrderRequestException.
     */
    public void connectWithDriver(JaldaToOrder selectedOrder) throws IOException {
        String crewCookie = ConfigManager.getInstance().getCrewCookie();
        if (crewCookie == null || crewCookie.isEmpty()) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }
        JsonObject orderNumberJson = buildOrderIdJson(selectedOrder.getId());
        if (orderNumberJson == null) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            throw new IOException();
        }
        Response<JsonObject> response = PaymentApiClient.getApi().connectWithDriver(crewCookie, orderNumberJson);
        if (response == null || response.body() == null) throw new IOException();
        JsonObject resultJson = response.body();
        try {
            int resultCode = resultJson.get("code").getAsInt();
            if (resultCode != 0) {
                throw new OrderManager.OrderRequestException();
            }
            return;
        } catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().log(e);
        }
        // Reached after a problem reading "code" was logged.
        throw new IOException();
    }
}
