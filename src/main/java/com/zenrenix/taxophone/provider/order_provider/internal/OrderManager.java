/*
 * Builds JSON request bodies for creating, updating and cancelling taxi orders and for related
 * calls, sends them through PaymentApiClient, and turns each reply's "code" field into a return
 * value or an exception. Order creation runs from createOrder into buildCreateOrderJson, where a
 * chain of apply steps fills one OrderForCreatingRequest from the state held by the
 * PaymentManager, CrewTypeManager, ClientManager, PromoCodeManager and OrderManager2 singletons.
 * The request is then serialized with Gson and given a requirements array. Updates are built by
 * buildUpdateOrderJson, which serializes an UpdatedOrder and attaches requirement values through
 * buildRequirementsArray or buildChangedRequirements. The class keeps no fields of its own: order
 * state lives in those singletons, and acceleration values live in PreferenceStore under keys
 * built from two ids.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.requirements.RequirementsManager;

import analytics.Analytics;

import features.FeatureFlags;

import city.CityRepository;

import preferences.PreferenceStore;

import config.ConfigManager;

import promo.PromoCodeManager;

import api.PaymentApiClient;

import logging.ErrorLogger;

import client.ClientManager;

import text.ArrayUtils;

import text.DateUtils;

import text.NumberUtils;

import crewtypes.CrewTypeManager;

import payment.PaymentManager;

import cards.VirtualCard;

import cancelreasons.CancelReasonRepository;

import orders.OrderManager2;

import orders.OrderStateManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.SneakyThrows;

import retrofit2.Response;

/**
 * Класс для работы с заказами (делаем запросы к REST API)
 */
public class OrderManager {

    /**
     * Unchecked failure raised by requestDriverConnection when the server answers with a non-zero
     * code other than the rejection code.
     */
    public static class OrderRequestException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    /**
     * Raised instead of its parent when the driver-connection reply carries code 179, so callers
     * that care must catch this subclass before OrderRequestException.
     */
    public static class OrderRequestRejectedException extends OrderRequestException {}

    /**
     * Concatenates the prefix and both ids with no separator, so ids "12" and "34" give the key
     * "current_acceleration1234".
     */
    private String buildAccelerationKey(String firstId, String secondId) {
        return "current_acceleration" + firstId + secondId;
    }

    /**
     * Does nothing unless both ids are non-null and non-empty, which matches the guard in
     * getAcceleration.
     */
    public void removeAcceleration(String firstId, String secondId) {
        if (firstId != null && !firstId.isEmpty() && secondId != null && !secondId.isEmpty()) {
            PreferenceStore.remove(buildAccelerationKey(firstId, secondId));
        }
    }

    /**
     * Writes without checking the ids, unlike removeAcceleration and getAcceleration. Java string
     * concatenation turns a null id into the text "null" inside the key.
     */
    public void saveAcceleration(String acceleration, String firstId, String secondId) {
        PreferenceStore.setString(buildAccelerationKey(firstId, secondId), acceleration);
    }

    /**
     * Returns null when either id is null or empty. Otherwise it returns whatever PreferenceStore
     * holds under the built key, which is presumably null if saveAcceleration was never called for
     * that pair.
     */
    public String getAcceleration(String firstId, String secondId) {
        if (firstId != null && !firstId.isEmpty() && secondId != null && !secondId.isEmpty()) {
            return PreferenceStore.getString(buildAccelerationKey(firstId, secondId));
        }
        return null;
    }

    /**
     * Метод определяет, является ли данный аккаунт семейным аккаунтом для не владельцев аккаунта
     *
     * @return true в случае если аккаунт является семейным для не владельца, иначе false
     */
    private boolean isFamilySimpleUser() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyAccountForSimpleUser();
    }

    /**
     * Uses the selected crew type's own flag. When nothing is selected or the selection is a
     * FakeCrewType placeholder, it falls back to the default from FeatureFlags.
     */
    public boolean isEstimateFinal() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && !(crewType instanceof FakeCrewType)) {
            return crewType.isEstimateIsFinal();
        } else {
            return FeatureFlags.isEstimateFinalByDefault();
        }
    }

    /**
     * Applies the same rule as isEstimateFinal to the given crew type instead of the selected one,
     * so a null or fake type also yields the FeatureFlags default.
     */
    public boolean isEstimateFinalForCrew(CrewType crewType) {
        if (crewType != null && !(crewType instanceof FakeCrewType)) {
            return crewType.isEstimateIsFinal();
        } else {
            return FeatureFlags.isEstimateFinalByDefault();
        }
    }

    /**
     * buildUpdateOrderJson uses this result to decide whether the UpdatedOrder is rebuilt with its
     * edit-allowed copy constructor and whether nulls are left out of the serialized JSON.
     */
    private boolean isOrderEditAllowed() {
        OrderManager2 localOrderManager = OrderManager2.getInstance();
        // Editing is allowed when no edit is in progress, or when one is and OrderManager2
        // permits it.
        return !localOrderManager.isOrderEditMode() || localOrderManager.isOrderEditingEnabled();
    }

    /**
     * True only when OrderManager2 holds a created order whose state is listed in
     * CreatedOrder.userCanUseChatStates(). With no created order the result is false, and
     * buildUpdateOrderJson then goes on to attach requirements.
     */
    private boolean canUserUseChat() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            return CreatedOrder.userCanUseChatStates().contains(order.getState());
        }
        return false;
    }

    /**
     * A reason id above zero takes priority over free text and returns at once. For example, id 3
     * with custom text "late" sends only order_cancel_reason_id 3 and no client_comment. With no
     * reason at all, the body holds just order_id and cancel_order_penalty_sum. Null comes back
     * only if a JsonSyntaxException is caught, and cancelOrder turns null into an IOException.
     */
    private JsonObject buildCancelOrderJson(CreatedOrder orderForCancel, double penaltySum) {
        try {
            JsonObject cancelOrderJson = new JsonObject();
            OrderCancelReason reason = orderForCancel.getOrderCancelReason();
            cancelOrderJson.addProperty("order_id", orderForCancel.getOrderId());
            cancelOrderJson.addProperty("cancel_order_penalty_sum", penaltySum);
            if (reason != null) {
                if (reason.getId() > 0) {
                    cancelOrderJson.addProperty("order_cancel_reason_id", reason.getId());
                    return cancelOrderJson;
                } else if (!TextUtils.isEmpty(reason.getCustomReason())) {
                    cancelOrderJson.addProperty("client_comment", reason.getCustomReason());
                }
            }
            return cancelOrderJson;
        } catch (JsonSyntaxException ex) {
            ErrorLogger.getInstance().log(ex);
            return null;
        }
    }

    /**
     * Minimal body holding only order_id. sendDriverNotification and requestDriverConnection send
     * it.
     */
    private JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("order_id", orderId);
            return json;
        } catch (JsonSyntaxException ex) {
            ErrorLogger.getInstance().log(ex);
            return null;
        }
    }

    /**
     * Each apply step receives and returns the same request object, so the steps accumulate fields
     * on one instance. ensureAddresses runs before the request is constructed from the uncreated
     * order. applyCrew may trim the address list that the constructor copied. applyBonus and
     * applyAuction both read the auction cost from PaymentManager independently.
     */
    private JsonObject buildCreateOrderJson(UncreatedOrder uncreatedOrder) {
        ensureAddresses(uncreatedOrder);
        OrderForCreatingRequest orderForCreating = new OrderForCreatingRequest(uncreatedOrder);
        orderForCreating = applyReferral(orderForCreating);
        orderForCreating = applyCrew(uncreatedOrder, orderForCreating);
        orderForCreating = applyPhoneToDial(orderForCreating);
        orderForCreating = applyPayment(orderForCreating);
        orderForCreating = applyBonus(orderForCreating);
        orderForCreating = applyCustomValidate(orderForCreating);
        orderForCreating = applyAuction(orderForCreating);
        orderForCreating = applyCombinedOrders(orderForCreating);

        // A plain Gson is used here, unlike the modifier-excluding builder used for replies, so
        // every non-transient field of the request is serialized.
        Gson orderGson = new Gson();
        String orderRequestJson = orderGson.toJson(orderForCreating);

        try {
            // The serialized text is parsed back into a tree so the requirements array can be
            // added as a JsonObject member under "attribute_values".
            JsonElement jsonElement = (JsonElement) JsonParser.parseString(orderRequestJson);
            if (jsonElement != null) {
                // Both mode flags are false and no states are passed, so buildRequirementsArray
                // writes each requirement's current value as it stands and adds no reset entries.
                List<Requirement> crewRequirements = OrderManager.getCrewRequirements();
                jsonElement = addRequirementsArray(jsonElement, crewRequirements, "attribute_values", null, false,
                        false);
                return (JsonObject) jsonElement;
            }
        } catch (JsonParseException ex) {
            ErrorLogger.getInstance().log(ex);
        }
        // Reached only after a JsonParseException. createOrder turns this null into an
        // IllegalStateException.
        return null;
    }

    /**
     * Same body as buildOrderIdJson, but the id is taken from the order. The order must not be
     * null, because only JsonSyntaxException is caught.
     */
    private JsonObject buildOrderIdJsonFromOrder(CreatedOrder order) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("order_id", order.getOrderId());
            return json;
        } catch (JsonSyntaxException ex) {
            ErrorLogger.getInstance().log(ex);
            return null;
        }
    }

    /**
     * Each analytics helper logs a named event with an empty Bundle. The two bonus helpers also
     * call a dedicated tracker method.
     */
    private void showBonusActiveMain() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_bonus_active_main", params);
        Analytics.getInstance().trackBonusActiveMain();
    }

    private void showBonusActivePayments() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_bonus_active_payments", params);
        Analytics.getInstance().trackBonusActivePayments();
    }

    /**
     * Only cancelOrder calls this, after a successful cancellation with a penalty sum above zero.
     */
    private void showPenaltyCancel() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_penalty_order_cancel", params);
    }

    /**
     * Применяем аукцион
     *
     * @param orderForCreatingRequest создаваемый заказ
     * @return возвращаем готовый заказ
     */
    private OrderForCreatingRequest applyAuction(OrderForCreatingRequest orderForCreatingRequest) {
        // Two routes set the auction. An explicit auction from PaymentManager with a positive cost
        // wins and returns at once. For example, isAuction true and cost 250 give auction true and
        // cost 250, while isAuction true and cost 0 fall through. The second route needs auctions
        // enabled in CrewTypeManager and permission from both the crew type and the client. It
        // then takes the preliminary cost for that crew group.
        OrderManager2 orderManager = OrderManager2.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        double auctionCost = PaymentManager.getInstance().getAuctionCost();

        if (paymentManager.isAuction() && auctionCost > 0) {

            orderForCreatingRequest.setAuction(true);
            orderForCreatingRequest.setAuctionCost(auctionCost);

            return orderForCreatingRequest;
        }

        if (CrewTypeManager.getInstance().isAuctionEnabled() && type != null && type.canUseAuctionOrders()
                && clientInfo != null && clientInfo.canUseAuctionOrders()) {

            // Without preliminary info from OrderManager2 the second route leaves the auction
            // fields as the constructor set them.
            OrderPreliminaryInfo orderPreliminaryInfo = orderManager.getPreliminaryInfo();

            if (orderPreliminaryInfo != null && clientInfo.canUseAuctionOrders() && type.canUseAuctionOrders()) {

                // getCostForCrewGroup must return a non-null entry for the selected type, since
                // its cost is read directly.
                double preliminaryOrderCost = orderPreliminaryInfo.getCostForCrewGroup(type).getCost();

                orderForCreatingRequest.setAuction(true);
                orderForCreatingRequest.setAuctionCost(preliminaryOrderCost);
            }
        }

        return orderForCreatingRequest;
    }

    /**
     * Применяем бонус для заказа
     *
     * @param orderForCreatingRequest создаваемый заказ
     * @return возвращаем готовый заказ
     */
    private OrderForCreatingRequest applyBonus(OrderForCreatingRequest orderForCreatingRequest) {
        // Nothing is changed unless the payment options enable bonuses. A bonus sum of exactly
        // zero sets only the use-bonus flag and no sum. A positive sum is capped by the cost that
        // applies to the case: the auction cost in auction mode, the auction cost or preliminary
        // cost in edit mode, and otherwise the preliminary cost. For example, bonus 500 with
        // preliminary cost 320 sends 320. In auction mode with an auction cost of 0, min(500, 0)
        // sends 0.
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        double rawBonusSum = options.getBonusSum();
        if (options.useBonus()) {
            if (options.getBonusSum() == 0) {
                orderForCreatingRequest.setClientUseBonus(true);
            } else if (options.getBonusSum() > 0) {

                double auctionCost = PaymentManager.getInstance().getAuctionCost();
                boolean isAuction = PaymentManager.getInstance().isAuction();
                // Edit mode is read from OrderManager2. There, a positive auction cost caps the
                // bonus even when PaymentManager is not in auction mode.
                boolean isUpdateRequested = OrderManager2.getInstance().isOrderEditMode();

                if (isAuction) {
                    orderForCreatingRequest.setBonusSum(Math.min(rawBonusSum, auctionCost));
                } else if (isUpdateRequested) {
                    if (auctionCost > 0) {
                        orderForCreatingRequest.setBonusSum(Math.min(rawBonusSum, auctionCost));
                    } else {
                        double cost = orderForCreatingRequest.getPreliminaryCost();
                        orderForCreatingRequest.setBonusSum(Math.min(rawBonusSum, cost));
                    }
                } else {
                    double cost = orderForCreatingRequest.getPreliminaryCost();
                    orderForCreatingRequest.setBonusSum(Math.min(rawBonusSum, cost));
                }
            }
            // The analytics events fire whenever bonuses are enabled, whatever the sum. Cashless
            // is checked first, so if both cashless and bonus are selected, only the payments
            // event is logged.
            if (PaymentManager.getInstance().isCashlessSelected()) {
                showBonusActivePayments();
            } else if (PaymentManager.getInstance().isBonusSelected()) {
                showBonusActiveMain();
            }
        }
        return orderForCreatingRequest;
    }

    /**
     * Does nothing for a null order.
     */
    private void ensureAddresses(final UncreatedOrder uncreatedOrder) {
        if (uncreatedOrder == null) {
            return;
        }

        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
        // With no addresses, a placeholder with blank text and source "map" is added through
        // OrderManager2, not directly to uncreatedOrder.
        if (addresses == null || addresses.size() == 0) {

            SuggestedAddress suggestedAddress = new SuggestedAddress("");
            AddressBeforeCreating address = new AddressBeforeCreating(suggestedAddress, "map");

            OrderManager2.getInstance().setDepartureAddress(address);
        }
    }

    /**
     * Применяем объединенные заказы
     *
     * @param orderForCreatingRequest создаваемый заказ
     * @return вернем готовый заказ
     */
    private OrderForCreatingRequest applyCombinedOrders(OrderForCreatingRequest orderForCreatingRequest) {
        // Sets the combinable flag only when the client, the selected crew type and the
        // CrewTypeManager switch all allow it. Otherwise the flag is left at the constructor value
        // and never set to false here. A missing client or crew type skips the step.
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isCombinedOrdersEnable = CrewTypeManager.getInstance().isCombinedOrdersEnabled();

        if (clientInfo != null && crewType != null) {

            if (clientInfo.isUseCombinedOrders() && crewType.isUseCombinedOrders() && isCombinedOrdersEnable) {

                orderForCreatingRequest.setCanBeCombined(true);
            }
        }
        return orderForCreatingRequest;
    }

    /**
     * Применяем группу экипажей и экипаж для заказа
     *
     * @param uncreatedOrder        получаем неотправленый на сервер заказ
     * @param orderForCreatingRequest создаваемый заказ
     * @return вернем готовый заказ
     */
    private OrderForCreatingRequest applyCrew(UncreatedOrder uncreatedOrder, OrderForCreatingRequest orderForCreatingRequest) {
        // A fake selection is first swapped for its real counterpart. The fallback to a default
        // group runs only if the result is still fake and the visible-type list is non-empty.
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType instanceof FakeCrewType) {
            crewType = CrewTypeManager.getInstance().getRealCrewType(crewType);
        }
        List<CrewType> availableCrewTypes = CrewTypeManager.getInstance().getCrewTypes(true);
        if (!(availableCrewTypes == null || availableCrewTypes.isEmpty()) && crewType instanceof FakeCrewType) {
            // группа по умолчанию берется, только если нет ни одной видимой обычной группы
            boolean hasVisibleCrewType = false;
            for (CrewType type : availableCrewTypes) {
                // A type counts as visible when it is neither hidden nor flagged by isJaldaTo, and
                // null entries are skipped.
                if (type != null && (!type.isHidden() && !type.isJaldaTo())) {
                    hasVisibleCrewType = true;
                    break;
                }
            }
            if (!hasVisibleCrewType) {
                crewType = CrewTypeManager.getInstance().getDefaultCrewType(availableCrewTypes);
            }
        }

        // With no crew type resolved, the crew group keeps whatever the request constructor set.
        if (crewType != null) {
            orderForCreatingRequest.setCrewGroup(crewType.getCrewTypeId());
        }

        // Auto search forces crew id 0 and overrides any crew the user selected. Without auto
        // search and without a selected crew, the crew id is left unchanged.
        if (uncreatedOrder.isUseAutoSearch()) {
            orderForCreatingRequest.setCrewId(0);
        } else if (uncreatedOrder.getSelectedCrew() != null) {
            orderForCreatingRequest.setCrewId(uncreatedOrder.getSelectedCrew().getId());
        }

        // Delivery crew types keep only the first address. For example, [A, B, C] becomes [A].
        // subList returns a view backed by the original list, not a separate copy.
        if (crewType != null && crewType.isDeliveryType()) {
            List<AddressAfterCreating> addresses = orderForCreatingRequest.getAddresses();
            if (!ArrayUtils.isEmptyList(addresses)) {
                orderForCreatingRequest.setAddresses(addresses.subList(0, 1));
            }
        }

        return orderForCreatingRequest;
    }

    /**
     * Добавляем способы оплаты к заказу
     *
     * @param orderForCreatingRequest создаваемый нами заказ
     * @return возвращаем заказ с проставленными параметрами
     */
    private OrderForCreatingRequest applyPayment(OrderForCreatingRequest orderForCreatingRequest) {
        // The cashless flag is copied straight from the options. Five payment methods are then
        // each gated on their option plus a PaymentManager condition, and the bank-card flag is
        // set if any one of them passes. One auto-payment is then chosen, and the first matching
        // branch wins: SberPay, family or ordinary SBP, plain card, Google Pay only, then QR.
        PaymentManager pm = PaymentManager.getInstance();
        orderForCreatingRequest.setCashless(pm.getOptions().useCashless());
        String cardId = pm.getOptions().getUseCard();

        /*
            Банковская карта
         */
        boolean useCard = pm.getOptions().useCard()
                && !TextUtils.isEmpty(cardId)
                && containsCard(cardId, getPaymentCards());

        /*
            Google pay
         */
        boolean useGPay = pm.getOptions().useGooglePay()
                && pm.isBonusSupported();

        /*
            QR
         */
        boolean useQr = pm.getOptions().useQR()
                && pm.isAutoPayEnabled();

        /*
            СберPay
         */
        boolean useSberPay = pm.getOptions().useSberPay()
                && pm.isPaymentEnabled();

        /*
            СБП
         */
        boolean useFamilySbp;
        // A simple user on an enabled family account uses the family SBP option. Everyone else
        // uses the ordinary SBP option.
        if (pm.isFamilyEnabled() && isFamilySimpleUser()) {
            useFamilySbp = pm.getOptions().useFamilySbpPay();
        } else {
            useFamilySbp = pm.getOptions().useSbpPay();
        }

        orderForCreatingRequest.setClientUseBankCard(useCard || useGPay || useQr || useSberPay || useFamilySbp);

        // The SberPay and SBP branches also need a usable card. For example, a card "c1" that is
        // present, SberPay allowed, but isSberPayEnabledNow false gives an auto payment of type
        // "sber_pay" with a null card id.
        if (useSberPay && !TextUtils.isEmpty(cardId) && useCard) {
            cardId = pm.isSberPayEnabledNow() ? cardId : null;
            orderForCreatingRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(cardId,
                    pm.getSberSubmitUrl(), "sber_pay")
            );
        } else if (useFamilySbp && !TextUtils.isEmpty(cardId) && useCard) {
            // For SBP the card id is kept only when family payments are on and SBP payment is
            // reported disabled. Otherwise it is sent as null.
            cardId = pm.isFamilyEnabled() && !pm.isSbpPaymentEnabled() ? cardId : null;
            orderForCreatingRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(cardId,
                    pm.getSberSubmitUrl(), "sbp")
            );
        } else if (useCard && !useSberPay && !useQr && !useGPay && !useFamilySbp
                && pm.isCardSelected() && !TextUtils.isEmpty(cardId)) {
            orderForCreatingRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(cardId,
                    pm.getSberSubmitUrl(), "card")
            );
        } else if (pm.isGooglePayOnly() && useGPay) {
            GpayTransaction gpayTransaction = pm.getOptions().getGPayTransaction();
            if (gpayTransaction != null && !TextUtils.isEmpty(gpayTransaction.getCardId())) {
                orderForCreatingRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(gpayTransaction.getCardId(),
                        pm.getSberSubmitUrl(), "gpay")
                );
            }
        } else if (useQr) {
            // QR payment sends no card id.
            orderForCreatingRequest.setAutoPayment(new OrderForCreatingRequest.AutoPaymentForCreating(null, pm.getSberSubmitUrl(), "qr"));
        }

        return orderForCreatingRequest;
    }

    /**
     * The alternative phone from OrderManager2 is sent only when it is non-empty and ConfigManager
     * accepts it as valid. Otherwise phone-to-dial is left untouched.
     */
    private OrderForCreatingRequest applyPhoneToDial(OrderForCreatingRequest orderForCreatingRequest) {
        String phone = OrderManager2.getInstance().getOtherPhone();
        if (!TextUtils.isEmpty(phone) && ConfigManager.getInstance().isPhoneValid(phone)) {
            orderForCreatingRequest.setPhoneToDial(phone);
        }

        return orderForCreatingRequest;
    }

    /**
     * The referral code falls back in order: PromoCodeManager, then ConfigManager, then the
     * virtual card's code. It is set even when all three are empty, so the request can receive
     * null.
     */
    private OrderForCreatingRequest applyReferral(OrderForCreatingRequest orderForCreatingRequest) {
        String referralCode = PromoCodeManager.getInstance().getReferralCode();
        if (referralCode == null || referralCode.isEmpty()) {
            referralCode = ConfigManager.getInstance().getReferralCode();
        }

        if (referralCode == null || referralCode.isEmpty()) {
            VirtualCard virtualCard = ConfigManager.getInstance().getVirtualCard();
            if (virtualCard != null) {
                referralCode = virtualCard.getCode();
            }
        }
        orderForCreatingRequest.setReferralCode(referralCode);

        String promoCode = PromoCodeManager.getInstance().getPromoCode();
        if (promoCode != null && !promoCode.isEmpty()) {
            orderForCreatingRequest.setPromoCode(promoCode);
        }

        // Partner and compare-taxi links write the same two fields. If both are present, the
        // compare-taxi values overwrite the partner-link values.
        if (PromoCodeManager.getInstance().hasPartnerLink()) {
            PartnerLink partnerLink = PromoCodeManager.getInstance().getPartnerLink();
            orderForCreatingRequest.setPartnerId(partnerLink.getPartnerId());
            orderForCreatingRequest.setPartnerInternalCode(partnerLink.getPartnerCode());
        }
        if (PromoCodeManager.getInstance().hasCompareTaxiLink()) {
            CompareTaxiLink compareTaxiLink = PromoCodeManager.getInstance().getCompareTaxiLink();
            orderForCreatingRequest.setPartnerId(compareTaxiLink.getPartnerId());
            orderForCreatingRequest.setPartnerInternalCode(compareTaxiLink.getPartnerCode());
        }

        return orderForCreatingRequest;
    }

    /**
     * Reads the flag from the uncreated order held by OrderManager2, not from the order passed to
     * buildCreateOrderJson. Without that order the flag is left as constructed.
     */
    private OrderForCreatingRequest applyCustomValidate(OrderForCreatingRequest orderForCreatingRequest) {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null) {
            orderForCreatingRequest.setNeedCustomValidate(order.isNeedCustomValidate());
        }

        return orderForCreatingRequest;
    }

    /**
     * Casts the element to JsonObject, so a non-object element throws ClassCastException. The
     * array is added only when the builder returns one, and the same object is mutated and
     * returned. A null element gives null.
     */
    public static JsonObject addRequirementsArray(JsonElement jsonElement, List<Requirement> requirementList,
                                                  String attributeName, List<RequirementState> attributeStates,
                                                  boolean isOrderUpdate, boolean isOrderCreating) {
        if (jsonElement != null) {
            JsonObject json = (JsonObject) jsonElement;

            JsonArray requirementsArray = buildRequirementsArray(requirementList, attributeStates, isOrderUpdate, isOrderCreating);
            if (requirementsArray != null) {
                json.add(attributeName, requirementsArray);
            }

            return json;
        }
        return null;
    }

    /**
     * Same contract as addRequirementsArray, but the array holds reset entries for the updated
     * order's existing requirements. The attribute is left out when there are none.
     */
    public static JsonObject addCrewRequirements(JsonElement jsonElement, String attributeName) {
        if (jsonElement != null) {
            JsonObject json = (JsonObject) jsonElement;

            JsonArray requirementsArray = buildChangedRequirements();
            if (requirementsArray != null) {
                json.add(attributeName, requirementsArray);
            }
            return json;
        }
        return null;
    }

    // Метод формирует массив со сброшенными значениями реквизитов текущего обновляемого заказа
    private static JsonArray buildChangedRequirements() {
        // Each state of the updated order is matched against the global requirement list, and the
        // first match is copied. Every copy becomes an entry with its id and NULL_VALUE in the
        // field for its type. DATE and DATE_TIME types hit the default branch and are left out.
        // Returns null when the global list, the updated order or its states are missing, or when
        // no entry results.
        ListRequirements listRequirements = RequirementsManager.getInstance().getListRequirements();
        if (listRequirements == null) {
            return null;
        }

        List<Requirement> allRequirements = listRequirements.getRequirements();
        if (allRequirements != null && !allRequirements.isEmpty()) {
            UpdatedOrder updatedOrder = OrderManager2.getInstance().getUpdatedOrder();
            if (updatedOrder == null) {
                return null;
            }

            List<RequirementState> requirementStates = updatedOrder.getRequirementsStates();
            if (requirementStates != null && !requirementStates.isEmpty()) {
                List<Requirement> orderRequirements = new ArrayList<>();
                for (RequirementState requirementState : requirementStates) {
                    for (Requirement requirement : allRequirements) {
                        if (requirementState.isTheSameRequirement(requirement)) {
                            // The copy is taken so the shared list in RequirementsManager is not
                            // touched.
                            orderRequirements.add(new Requirement(requirement));
                            break;
                        }
                    }
                }

                if (!orderRequirements.isEmpty()) {
                    JsonArray requirementsArray = new JsonArray();
                    for (Requirement requirement : orderRequirements) {
                        Requirement.Value requirementValue = requirement.getValue();
                        // Requirements with no value or no value type produce no entry.
                        if (requirementValue != null && requirementValue.getValueType() != null) {
                            JsonObject requirementJson = new JsonObject();
                            requirementJson.addProperty("id", requirement.getRequirementId());
                            switch (requirementValue.getValueType()) {
                                case BOOL:
                                    requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                                    requirementsArray.add(requirementJson);
                                    break;
                                case NUM:
                                case NUM_LIST:
                                case ENUM:
                                    requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    requirementsArray.add(requirementJson);
                                    break;
                                case STR:
                                    requirementJson.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                                    requirementsArray.add(requirementJson);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    if (requirementsArray.size() > 0) {
                        return requirementsArray;
                    }
                }
            }
        }
        return null;
    }

    // Метод формирует массив с реквизитами для ордера
    private static JsonArray buildRequirementsArray(List<Requirement> sourceRequirements, List<RequirementState> manualRequirements,
                                                    boolean isOrderUpdate, boolean isNewOrder) {
        // Chooses each value by mode. In update mode, a changed value is sent and an unchanged one
        // becomes NULL_VALUE. In new-order mode, a changed value is sent and an unchanged one
        // falls back to its default. With neither flag, the current value is sent. Update mode
        // wins when both flags are true. Null requirements are skipped.
        if (sourceRequirements == null || sourceRequirements.isEmpty()) {
            return null;
        }

        JsonArray requirementsArray = new JsonArray();
        for (Requirement requirement : sourceRequirements) {
            if (requirement == null) {
                continue;
            }
            JsonObject requirementJson = new JsonObject();
            requirementJson.addProperty("id", requirement.getRequirementId());

            Requirement.Value requirementValue = requirement.getValue();
            // A single requirement without a value or value type makes the whole method return
            // null. Entries built so far are dropped, and the caller adds no array at all.
            if (requirementValue == null || requirementValue.getValueType() == null) {
                return null;
            }

            // A value type not handled by this switch leaves the entry holding only its id.
            switch (requirementValue.getValueType()) {
                case STR:
                    if (isOrderUpdate) {
                        if (requirementValue.isValueChanged()) {
                            requirementJson.addProperty("str_value", requirementValue.getStringValue());
                        } else {
                            requirementJson.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else if (isNewOrder) {
                        if (requirementValue.isValueChanged()) {
                            requirementJson.addProperty("str_value", requirementValue.getStringValue());
                        } else {
                            requirementJson.addProperty("str_value", requirementValue.getStringDefaultValue());
                        }
                    } else {
                        requirementJson.addProperty("str_value", requirementValue.getStringValue());
                    }

                    break;
                case BOOL:
                    // For BOOL the test is the boolean itself, not isValueChanged. A false value
                    // becomes NULL_VALUE in update mode and the boolean default in new-order mode.
                    if (isOrderUpdate) {
                        if (requirementValue.getBooleanValue()) {
                            requirementJson.addProperty("bool_value", requirementValue.getBooleanValue());
                        } else {
                            requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else if (isNewOrder) {
                        if (requirementValue.getBooleanValue()) {
                            requirementJson.addProperty("bool_value", requirementValue.getBooleanValue());
                        } else {
                            requirementJson.addProperty("bool_value", requirementValue.getBooleanDefaultValue());
                        }
                    } else {
                        requirementJson.addProperty("bool_value", requirementValue.getBooleanValue());
                    }

                    break;
                // Number selection prefers the decimal value, then the integer value, then 0. For
                // example, decimal 0.0 with number 5 sends 5, and decimal 2.5 sends 2.5.
                case NUM:
                    if (isOrderUpdate) {
                        if (requirementValue.isValueChanged()) {
                            if (requirementValue.getDecimalValue() != 0.0) {
                                requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                            } else if (requirementValue.getNumberValue() != 0) {
                                requirementJson.addProperty("num_value", requirementValue.getNumberValue());
                            } else {
                                requirementJson.addProperty("num_value", 0);
                            }
                        } else {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else if (isNewOrder) {
                        if (requirementValue.isValueChanged()) {
                            Double decimalValue = requirementValue.getDecimalValue();
                            if (decimalValue != 0.0) {
                                requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                            } else if (requirementValue.getNumberValue() != 0) {
                                requirementJson.addProperty("num_value", requirementValue.getNumberValue());
                            } else {
                                requirementJson.addProperty("num_value", 0);
                            }
                        } else {
                            // Unchanged values in new-order mode apply the same rule to the
                            // default pair: decimal default, then integer default, then 0.
                            Double decimalDefaultValue = requirementValue.getDecimalDefaultValue();
                            if (decimalDefaultValue != 0.0) {
                                requirementJson.addProperty("num_value", requirementValue.getDecimalDefaultValue());
                            } else if (requirementValue.getNumberDefaultValue() != 0) {
                                requirementJson.addProperty("num_value", requirementValue.getNumberDefaultValue());
                            } else {
                                requirementJson.addProperty("num_value", 0);
                            }

                        }
                    } else {
                        Double decimalValue = requirementValue.getDecimalValue();
                        if (decimalValue != 0.0) {
                            requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                        } else if (requirementValue.getNumberValue() != 0) {
                            requirementJson.addProperty("num_value", requirementValue.getNumberValue());
                        } else {
                            requirementJson.addProperty("num_value", 0);
                        }
                    }
                    break;
                // num_value is written more than once. The decimal value is written first, as an
                // int when its fraction is zero after a float cast. It is then replaced by the
                // current value if one is set, or else by the first list option if the list is
                // non-empty. For example, decimal 3.0, no current value and options [1.0, 2.0]
                // send 1.0. A current value that is not a Number sends 0.
                case NUM_LIST:
                    if (isOrderUpdate) {
                        if (requirementValue.isValueChanged()) {
                            // The fraction test runs on the value cast to float, so the decimal
                            // must be exactly representable well enough there for the int path to
                            // be taken.
                            boolean isInteger = NumberUtils.compareFractionToZero((float) requirementValue.getDecimalValue()) == 0;
                            if (!isInteger) {
                                requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                            } else {
                                requirementJson.addProperty("num_value", (int) requirementValue.getDecimalValue());
                            }

                            if (requirementValue.getCurrentValue() != null) {
                                requirementJson.addProperty("num_value",
                                        requirementValue.getCurrentValue() instanceof Number ?
                                                (Number) requirementValue.getCurrentValue() : 0);
                            } else {
                                List<Double> typeNumListValues = requirementValue.getTypeNumListValues();
                                if (typeNumListValues != null && !typeNumListValues.isEmpty()) {
                                    requirementJson.addProperty("num_value", typeNumListValues.get(0));
                                }
                            }
                        } else {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else if (isNewOrder) {
                        if (requirementValue.isValueChanged()) {
                            boolean isInteger = NumberUtils.compareFractionToZero((float) requirementValue.getDecimalValue()) == 0;
                            if (!isInteger) {
                                requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                            } else {
                                requirementJson.addProperty("num_value", (int) requirementValue.getDecimalValue());
                            }

                            if (requirementValue.getCurrentValue() != null) {
                                requirementJson.addProperty("num_value",
                                        requirementValue.getCurrentValue() instanceof Number ?
                                                (Number) requirementValue.getCurrentValue() : 0);
                            } else {
                                List<Double> typeNumListValues = requirementValue.getTypeNumListValues();
                                if (typeNumListValues != null && !typeNumListValues.isEmpty()) {
                                    requirementJson.addProperty("num_value", typeNumListValues.get(0));
                                }
                            }

                        } else {
                            // The unchanged new-order case repeats the same overwrite sequence
                            // using the decimal default and the default value.
                            boolean isInteger = NumberUtils.compareFractionToZero((float) requirementValue.getDecimalDefaultValue()) == 0;
                            if (!isInteger) {
                                requirementJson.addProperty("num_value", requirementValue.getDecimalDefaultValue());
                            } else {
                                requirementJson.addProperty("num_value", (int) requirementValue.getDecimalDefaultValue());
                            }
                            if (requirementValue.getDefaultValue() != null) {
                                requirementJson.addProperty("num_value",
                                        requirementValue.getDefaultValue() instanceof Number ?
                                                (Number) requirementValue.getDefaultValue() : 0);
                            } else {
                                List<Double> typeNumListValues = requirementValue.getTypeNumListValues();
                                if (typeNumListValues != null && !typeNumListValues.isEmpty()) {
                                    requirementJson.addProperty("num_value", typeNumListValues.get(0));
                                }
                            }
                        }
                    } else {
                        boolean isInteger = NumberUtils.compareFractionToZero((float) requirementValue.getDecimalValue()) == 0;
                        if (!isInteger) {
                            requirementJson.addProperty("num_value", requirementValue.getDecimalValue());
                        } else {
                            requirementJson.addProperty("num_value", (int) requirementValue.getDecimalValue());
                        }

                        if (requirementValue.getCurrentValue() != null) {
                            requirementJson.addProperty("num_value",
                                    requirementValue.getCurrentValue() instanceof Number ?
                                            (Number) requirementValue.getCurrentValue() : 0);
                        } else {
                            List<Double> typeNumListValues = requirementValue.getTypeNumListValues();
                            if (typeNumListValues != null && !typeNumListValues.isEmpty()) {
                                requirementJson.addProperty("num_value", typeNumListValues.get(0));
                            }
                        }
                    }
                    break;
                // ENUM values are sent as numbers through getValueByName, or through
                // getDefaultValueByName for unchanged new-order values.
                case ENUM:
                    if (isOrderUpdate) {
                        if (requirementValue.isValueChanged()) {
                            requirementJson.addProperty("num_value", requirementValue.getValueByName());
                        } else {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }

                    } else if (isNewOrder) {
                        if (requirementValue.isValueChanged()) {
                            requirementJson.addProperty("num_value", requirementValue.getValueByName());
                        } else {
                            requirementJson.addProperty("num_value", requirementValue.getDefaultValueByName());
                        }
                    } else {
                        requirementJson.addProperty("num_value", requirementValue.getValueByName());
                    }
                    break;
                // Dates go out as timestamp numbers. An unchanged value in new-order mode uses the
                // default only if it is a Number and sends 0 otherwise.
                case DATE:
                case DATE_TIME:
                    if (isOrderUpdate) {
                        if (requirementValue.isValueChanged()) {
                            requirementJson.addProperty("num_value", requirementValue.getTimeStampValue());
                        } else {
                            requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else if (isNewOrder) {
                        if (requirementValue.isValueChanged()) {
                            requirementJson.addProperty("num_value", requirementValue.getTimeStampValue());
                        } else {
                            requirementJson.addProperty("num_value",
                                    requirementValue.getDefaultValue() instanceof Number ?
                                            (Number) requirementValue.getDefaultValue() : 0);
                        }
                    } else {
                        requirementJson.addProperty("num_value", requirementValue.getTimeStampValue());
                    }
                    break;
            } // end switch

            requirementsArray.add(requirementJson);
        } // end for

        // Without manual states the array holds one entry per non-null source requirement.
        if (manualRequirements == null || manualRequirements.isEmpty()) {
            return requirementsArray;
        }

        // Manual states that match no source requirement are looked up in the global list and sent
        // as NULL_VALUE entries of their type, which clears requirements the order carries but the
        // current list lacks. For example, with source ids 1 and 2 and states 2 and 7, only 7 gets
        // a reset entry.
        int sourceRequirementsSize = sourceRequirements.size();
        for (RequirementState requirementState : manualRequirements) {
            boolean isRequirementFinded = false;

            for (int index = 0; index < sourceRequirementsSize; index++) {
                Requirement requirement = sourceRequirements.get(index);
                if (requirement == null) {
                    continue;
                }

                if (requirementState.isTheSameRequirement(requirement)) {
                    isRequirementFinded = true;
                    break;
                }
            }

            if (isRequirementFinded) {
                continue;
            }

            // The global list is fetched again for each unmatched state, and a state with no
            // global match is skipped.
            ListRequirements otherRequirements = RequirementsManager.getInstance().getListRequirements();

            if (otherRequirements == null) {
                continue;
            }

            Requirement requirement = requirementState.getTheSameRequirement(otherRequirements.getRequirements());

            if (requirement == null) {
                continue;
            }

            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue == null || requirementValue.getValueType() == null) {
                continue;
            }

            JsonObject requirementJson = new JsonObject();
            requirementJson.addProperty("id", requirement.getRequirementId());

            switch (requirementValue.getValueType()) {
                case STR:
                    requirementJson.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                case BOOL:
                    requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                case NUM:
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                    requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
            }

            requirementsArray.add(requirementJson);
        }

        return requirementsArray;
    }

    /**
     * Sorted requirements for the currently selected crew type. The result may be null, in which
     * case buildRequirementsArray returns null and no attribute_values member is added.
     */
    public static List<Requirement> getCrewRequirements() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return RequirementsManager.getInstance().getSorted(crewType, false, false);
    }

    /**
     * Метод формирует реквизиты для массива requirements в json ордера
     * с учетом новых/удаленных, изменившихся и неизмененных реквизитов
     */
    public static List<Requirement> mergeRequirementStates(UpdatedOrder order) {
        // A null order gives null.
        if (order == null) {
            return null;
        }

        CrewType otherCrewType = order.getUsedCrewType();
        List<RequirementState> currentAttrs = order.getRequirementsStates();
        List<RequirementState> addedAttrs = order.getAttrsAdded();
        List<RequirementState> removedAttrs = order.getAttrsRemoved();

        // Values of added states are copied onto current states with the same id. This mutates the
        // state objects held by the UpdatedOrder.
        if (currentAttrs != null && !currentAttrs.isEmpty() && addedAttrs != null && !addedAttrs.isEmpty()) {

            for (RequirementState currentAttr : currentAttrs) {
                for (RequirementState addedAttr : addedAttrs) {
                    if (currentAttr.getId() == addedAttr.getId()) {
                        currentAttr.setBooleanValue(addedAttr.getBooleanValue());
                        currentAttr.setNumberValue(addedAttr.getNumberValue());
                        currentAttr.setStringValue(addedAttr.getStringValue());
                    }
                }
            }
        }

        // получаем реквизиты для группы
        List<Requirement> requirementList = RequirementsManager.getInstance().getRequirementsCopy(otherCrewType);
        List<Requirement> beforeCreatingRequirements = RequirementsManager.getInstance().getAllRequirements(otherCrewType, true);

        // проверяем requirementList на null
        if (requirementList != null) {
            if (beforeCreatingRequirements != null && !beforeCreatingRequirements.isEmpty()) {
                requirementList.addAll(beforeCreatingRequirements);
            }
        } else {
            if (beforeCreatingRequirements != null && !beforeCreatingRequirements.isEmpty()) {
                requirementList = beforeCreatingRequirements;
            }
        }

        List<Requirement> resultList = new ArrayList<>();

        // A null current list is replaced by an empty one only when there is something to add or
        // remove. If both are empty, it stays null and the method returns null.
        if (currentAttrs == null && ((addedAttrs != null && !addedAttrs.isEmpty())
                || (removedAttrs != null && !removedAttrs.isEmpty()))) {
            currentAttrs = new ArrayList<>();
        }

        if (addedAttrs != null && !addedAttrs.isEmpty()) {
            for (RequirementState addedAttr : addedAttrs) {
                // Membership and removal rely on RequirementState.equals. Both steps change the
                // order's own current-state list unless that list was just created here.
                if (addedAttr != null && !currentAttrs.contains(addedAttr)) {
                    currentAttrs.add(addedAttr);
                }
            }
        }

        if (removedAttrs != null && !removedAttrs.isEmpty()) {
            for (RequirementState removedAttr : removedAttrs) {
                if (removedAttr != null) {
                    currentAttrs.remove(removedAttr);
                }
            }
        }

        if (currentAttrs == null || currentAttrs.isEmpty()) {
            return null;
        }

        // Every source requirement matching a state is copied with the state's value. The inner
        // loop does not stop at the first match, so each matching source entry gives its own
        // result item.
        for (RequirementState requirementState : currentAttrs) {
            if (requirementState == null) {
                continue;
            }

            if (requirementList == null || requirementList.isEmpty()) {
                continue;
            }

            for (Requirement sourceRequirement : requirementList) {
                if (sourceRequirement == null) {
                    continue;
                }

                if (requirementState.isTheSameRequirement(sourceRequirement)) {
                    Requirement requirement = new Requirement(sourceRequirement);
                    Requirement.Value requirementValue = requirement.getValue();
                    if (requirementValue != null && requirementValue.getValueType() != null) {
                        switch (requirementValue.getValueType()) {
                            case BOOL:
                                requirementValue.setCurrentValue(requirementState.getBooleanValue());
                                break;
                            case NUM:
                            case NUM_LIST:
                                requirementValue.setCurrentValue(requirementState.getNumberValue());
                                break;
                            case ENUM:
                                List<Requirement.EnumValue> enumValues = requirementValue.getTypeEnumValues();
                                if (enumValues == null || enumValues.isEmpty()) {
                                    break;
                                }
                                // An ENUM state stores an index into the enum values, with 0 when
                                // the number is null. For example, index 2 with values [a, b, c]
                                // sets "c". An index at or beyond the size leaves the copied
                                // current value unchanged.
                                int index = requirementState.getNumberValue() != null
                                        ? requirementState.getNumberValue().intValue() : 0;
                                if (index < enumValues.size()) {
                                    requirementValue.setCurrentValue(enumValues.get(index).getName());
                                }
                                break;
                            case STR:
                                requirementValue.setCurrentValue(requirementState.getStringValue());
                                break;
                        }
                    }
                    resultList.add(requirement);
                }
            }
        }

        return resultList;
    }

    /**
     * Checks only the addresses between the first and the last. The local size holds the last
     * index, so four addresses test indices 1 and 2, three test index 1, and two test none.
     * OrderManager2 must hold an uncreated order with a non-null address list.
     */
    public boolean hasEmptyTitleIntermediateAddress() {
        boolean hasEmptyTitleAddress = false;

        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        List<AddressBeforeCreating> addressesBeforeCreating =
                Collections.unmodifiableList(order.getAddresses());
        int size = addressesBeforeCreating.size() - 1;

        if (size > 1) {
            for (int index = 1; index < size; index++) {
                AddressBeforeCreating addressBeforeCreating = addressesBeforeCreating.get(index);
                if (addressBeforeCreating != null) {
                    // A null address leaves the previous result in place, and the first empty
                    // title ends the search with true.
                    hasEmptyTitleAddress = addressBeforeCreating.isEmptyTitle();
                    if (hasEmptyTitleAddress) {
                        break;
                    }
                }
            }
        }

        return hasEmptyTitleAddress;
    }

    /**
     * True only when both the departure and destination addresses exist and have coordinates. A
     * missing uncreated order gives false.
     */
    public boolean hasRouteCoordinates() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order == null) {
            return false;
        }

        AddressBeforeCreating startAddress = OrderManager2.getInstance().getUncreatedOrder().getDepartureAddress();
        AddressBeforeCreating endAddress = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddress();

        boolean result = startAddress != null && endAddress != null
                && startAddress.withCoordinates() && endAddress.withCoordinates();

        return result;
    }

    /**
     * True as soon as any non-null address lacks coordinates. An empty list gives false. The
     * uncreated order and its address list must be non-null.
     */
    public boolean hasAddressWithoutCoordinates() {
        boolean hasOneAddressWithoutCoordinates = false;
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        List<AddressBeforeCreating> addressesBeforeCreating =
                Collections.unmodifiableList(order.getAddresses());
        int size = addressesBeforeCreating.size();

        for (int index = 0; index < size; index++) {
            AddressBeforeCreating addressBeforeCreating = addressesBeforeCreating.get(index);
            if (addressBeforeCreating != null) {
                hasOneAddressWithoutCoordinates = !addressBeforeCreating.withCoordinates();
                if (hasOneAddressWithoutCoordinates) {
                    break;
                }
            }
        }

        return hasOneAddressWithoutCoordinates;
    }

    /**
     * Uses the same intermediate-only window as hasEmptyTitleIntermediateAddress, and looks for
     * missing coordinates instead of empty titles.
     */
    public boolean hasIntermediateWithoutCoordinates() {
        boolean hasOneIntermediateWithoutCoordinates = false;

        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        List<AddressBeforeCreating> addressesBeforeCreating =
                Collections.unmodifiableList(order.getAddresses());
        int size = addressesBeforeCreating.size() - 1;

        if (size > 1) {
            for (int index = 1; index < size; index++) {
                AddressBeforeCreating addressBeforeCreating = addressesBeforeCreating.get(index);
                if (addressBeforeCreating != null) {
                    hasOneIntermediateWithoutCoordinates = !addressBeforeCreating.withCoordinates();
                    if (hasOneIntermediateWithoutCoordinates) {
                        break;
                    }
                }
            }
        }

        return hasOneIntermediateWithoutCoordinates;
    }

    /**
     * Separate from PaymentManager.isGooglePayOnly, which applyPayment calls. This one combines
     * payment options with the permission from OrderManager2.
     */
    public boolean isGooglePayOnly() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // True only when Google Pay is chosen without bonuses, isGpayAvailable reports false, and
        // OrderManager2 allows Google Pay.
        return paymentManager.getOptions().useGooglePay() &&
                !paymentManager.getOptions().useBonus() &&
                !paymentManager.isGpayAvailable() &&
                OrderManager2.getInstance().isGooglePayAllowed();
    }

    /**
     * The negated conjunction amounts to an OR. The result is true when card payment, a personal
     * car, cargo or animals option is available, or when the selected crew type has any
     * requirements.
     */
    public boolean hasOrderOptions() {
        boolean paymentOptions = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean personalCar = OrderStateManager.getInstance().hasPersonalCarOption();
        boolean whatTheClientIsCarrying = OrderStateManager.getInstance().hasCargoOption();
        boolean animals = OrderStateManager.getInstance().hasAnimalsOption();
        boolean otherOptions = false;

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<Requirement> requirements;
        if (crewType != null) {

            requirements = RequirementsManager.getInstance().getRequirementsCopy(crewType);
            if (requirements != null && !requirements.isEmpty()) {
                otherOptions = true;
            }
        }

        return !(!paymentOptions && !personalCar && !whatTheClientIsCarrying && !animals
                && !otherOptions);
    }

    /**
     * An invalid or null parameter throws IllegalArgumentException before the token is checked,
     * and an empty token then throws too. True needs an HTTP success, a body, and code 0. Any
     * other code and any caught parse failure return false.
     */
    public boolean submitAuction(String authToken, AuctionRequestParam auctionRequestParam) {
        if (auctionRequestParam != null && auctionRequestParam.isValid()) {
            if (authToken == null || authToken.isEmpty()) {
                throw new IllegalArgumentException("authToken cannot be null");
            }

            Gson gsonParser = new Gson();
            // The parameter object is serialized by Gson and reparsed to get the JsonObject the
            // API call expects.
            JsonObject jsonRequestParam = JsonParser.parseString(gsonParser.toJson(auctionRequestParam)).getAsJsonObject();

            Response<JsonObject> response = PaymentApiClient.getApi().submitAuction(authToken, jsonRequestParam);
            if (response != null && response.isSuccessful() && response.body() != null) {
                try {
                    JsonObject jsonObject = response.body();
                    JsonElement errorCodeValue = jsonObject.get("code");
                    int errorCode = errorCodeValue.getAsInt();
                    if (errorCode == 0) {
                        return true;
                    }
                } catch (JsonParseException | IllegalStateException ex) {
                    ErrorLogger.getInstance().log(ex);
                }
            }
        } else {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }
        return false;
    }

    /**
     * Same contract as submitAuction, but it calls the delete endpoint. A valid parameter returns
     * true only for a successful reply with code 0.
     */
    public boolean deleteAuction(String authToken, AuctionRequestParam auctionRequestParam) {
        if (auctionRequestParam != null && auctionRequestParam.isValid()) {
            if (authToken == null || authToken.isEmpty()) {
                throw new IllegalArgumentException("authToken cannot be null");
            }

            Gson gsonParser = new Gson();
            JsonObject jsonRequestParam = JsonParser.parseString(gsonParser.toJson(auctionRequestParam)).getAsJsonObject();

            Response<JsonObject> response = PaymentApiClient.getApi().deleteAuction(authToken, jsonRequestParam);
            if (response != null && response.isSuccessful() && response.body() != null) {
                try {
                    JsonObject jsonObject = response.body();
                    JsonElement errorCodeValue = jsonObject.get("code");
                    int errorCode = errorCodeValue.getAsInt();
                    if (errorCode == 0) {
                        return true;
                    }
                } catch (JsonParseException | IllegalStateException ex) {
                    ErrorLogger.getInstance().log(ex);
                }
            }
        } else {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }
        return false;
    }

    /**
     * Посылка уведомления водителю
     *
     * @param orderId идентификатор заказа
     */
    public void sendDriverNotification(long orderId) throws IOException {
        // Returns normally only when the reply has code 0, and every other path ends in
        // IOException. HTTP success is not checked separately, because Retrofit gives a null body
        // for unsuccessful responses, and that null is handled as a missing reply.
        String authToken = ConfigManager.getInstance().getAuthToken();

        if (authToken == null || authToken.isEmpty()) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject requestBodyJson = buildOrderIdJson(orderId);
        if (requestBodyJson != null) {

            Response<JsonObject> response = PaymentApiClient.getApi().notifyDriver(authToken, requestBodyJson);
            if (response != null && response.body() != null) {

                try {
                    JsonObject jsonObject = response.body();
                    JsonElement errorCodeValue = jsonObject.get("code");
                    int errorCode = errorCodeValue.getAsInt();
                    // This IOException is not caught by the JSON catch, so it goes straight to the
                    // caller. A parse failure is logged and reaches the final IOException instead.
                    if (errorCode != 0) {
                        throw new IOException();
                    }
                    return;
                } catch (JsonParseException | IllegalStateException ex) {
                    ErrorLogger.getInstance().log(ex);
                }
            } else {
                ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
            }
        }

        throw new IOException();
    }

    /**
     * Обновляем информацию об имеющемся заказе
     *
     * @param updatedOrderJson json для запроса
     */
    public UpdatedOrder.UpdateResult updateOrder(JsonObject updatedOrderJson) {
        // A null body or a missing token throws IllegalStateException instead of returning an
        // error result.
        if (updatedOrderJson == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        String authToken = ConfigManager.getInstance().getAuthToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("auth token cannot be null");
        }

        Response<JsonObject> response = PaymentApiClient.getApi().updateOrder(authToken, updatedOrderJson);
        if (response != null && response.body() != null) {
            try {
                JsonObject jsonObject = response.body();
                JsonElement codeElement = jsonObject.get("code");
                int code = codeElement.getAsInt();

                // Code 0 returns a result carrying only the code. For a non-zero code, message,
                // incorrect_field and can_create_order are copied from "data" when present.
                UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
                result.code = code;
                if (code != 0) {
                    JsonElement dataElement = jsonObject.get("data");
                    if (dataElement != null && dataElement.isJsonObject()) {
                        JsonElement messageElement = dataElement.getAsJsonObject().get("message");
                        JsonElement incorrectFieldElement = dataElement.getAsJsonObject().get("incorrect_field");
                        JsonElement canCreateOrderElement = dataElement.getAsJsonObject().get("can_create_order");
                        if (messageElement != null) {
                            result.message = messageElement.getAsString();
                        }
                        if (incorrectFieldElement != null) {
                            result.incorrectField = incorrectFieldElement.getAsString();
                        }
                        if (canCreateOrderElement != null) {
                            result.canCreateOrder = canCreateOrderElement.getAsBoolean();
                        }
                    }
                }
                return result;
            } catch (JsonParseException | IllegalStateException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }
        ErrorLogger.getInstance().logError(OrderManager.class, "Не удалось выполнить метод обновления заказа, response или response.body null");

        // Fallback when the body is missing or parsing fails: code ATTR_ERROR with an empty
        // message.
        UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
        result.code = UpdatedOrder.ATTR_ERROR;
        result.message = "";
        return result;
    }

    /**
     * Checks the token, the order and its creation guid before building anything. The guid is sent
     * as a separate argument next to the JSON body.
     */
    public OrderForCreatingResponse createOrder(String authToken, UncreatedOrder uncreatedOrder) {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (uncreatedOrder == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (uncreatedOrder.getCurrentGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject requestParamJson = buildCreateOrderJson(uncreatedOrder);
        if (requestParamJson == null) {
            throw new IllegalStateException("request param error");
        }

        Response<JsonObject> response = PaymentApiClient.getApi().createOrder(authToken,
                uncreatedOrder.getCurrentGuid().toString(), requestParamJson);
        if (response != null && response.body() != null) {
            try {
                JsonObject jsonObject = response.body();

                // Fields marked final, transient or static are excluded from deserialization into
                // the response model.
                Gson orderGson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                return orderGson.fromJson(jsonObject, OrderForCreatingResponse.class);
            } catch (JsonSyntaxException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }
        ErrorLogger.getInstance().logError(OrderManager.class, "Не удалось выполнить метод создания заказа, response или response.body null");

        // A missing body or a JsonSyntaxException gives a response with code -1 instead of an
        // exception.
        OrderForCreatingResponse responseWithUnknownCode = new OrderForCreatingResponse();
        responseWithUnknownCode.setCode(-1);
        return responseWithUnknownCode;
    }

    /**
     * Отправка на сервер запроса по отменяемому заказу
     *
     * @param order заказ
     */
    public void notifyOrderCancel(CreatedOrder order) throws IOException {
        String authToken = ConfigManager.getInstance().getAuthToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }


        JsonObject requestBodyJson = buildOrderIdJsonFromOrder(order);
        if (requestBodyJson == null) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        Response<JsonObject> response = PaymentApiClient.getApi().notifyOrderCancel(authToken, requestBodyJson);
        if (response != null && response.body() != null) {

            try {
                JsonObject jsonObject = response.body();
                JsonElement errorCodeValue = jsonObject.get("code");
                int errorCode = errorCodeValue.getAsInt();
                // A non-zero code throws an IOException that is not caught locally and reaches the
                // caller with the "request unsuccessful" message.
                if (errorCode != 0) {
                    throw new IOException("request unsuccessful");
                }
                return;
            } catch (JsonParseException | IllegalStateException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        } else {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить метод отмены заказа, response или response.body null");
        }

        throw new IOException("request param error");
    }

    /**
     * Метод запроса на соединение с водителем на сервере
     *
     * @param orderId идентификатор заказа
     */
    public void requestDriverConnection(long orderId) throws IOException {
        // The token check runs before the order-id check. A missing token is logged and gives
        // IOException, while an id of zero or below gives IllegalStateException.
        String authToken = ConfigManager.getInstance().getAuthToken();
        if (authToken == null || authToken.isEmpty()) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        if (orderId <= 0) {
            throw new IllegalStateException("invalid order id error");
        }

        JsonObject requestBodyJson = buildOrderIdJson(orderId);
        if (requestBodyJson == null) {
            throw new IOException();
        }

        Response<JsonObject> response = PaymentApiClient.getApi().connectWithDriver(authToken, requestBodyJson);
        if (response != null && response.body() != null) {

            try {
                JsonObject jsonObject = response.body();
                JsonElement errorCodeValue = jsonObject.get("code");
                int errorCode = errorCodeValue.getAsInt();
                if (errorCode != 0) {
                    // Both exceptions here extend RuntimeException rather than
                    // IllegalStateException, so the catch below does not swallow them and they
                    // reach the caller.
                    if (errorCode == 179) {
                        throw new OrderRequestRejectedException();
                    }
                    throw new OrderRequestException();
                }
                return;
            } catch (JsonParseException | IllegalStateException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        } else {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
        }

        throw new IOException();
    }

    /**
     * Only builds the body with order_id and auction_cost and makes no request. An id of zero or
     * below gives null, and the cost is not checked.
     */
    public JsonObject sendAuctionJson(long orderId, double cost) {
        if (orderId <= 0) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("order_id", orderId);
        json.addProperty("auction_cost", cost);
        return json;
    }

    /**
     * Метод формирует json для запроса на обновление заказа
     *
     * @param orderId идентификатор заказа
     * @param groupId группа экипажей, если в заказе она не задана
     */

    public JsonObject buildUpdateOrderJson(long orderId, int groupId) {

        JsonObject orderJson = null;

        // Returns null for an id of zero or below. Without an updated order in OrderManager2,
        // a fresh one for this id is used.
        if (orderId <= 0) {
            return null;
        }
        OrderManager2 orderManager = OrderManager2.getInstance();
        UpdatedOrder updatedOrder = orderManager.getUpdatedOrder();
        if (updatedOrder == null) {
            updatedOrder = new UpdatedOrder(orderId);
        }

        // The ISO source time is reformatted to the compact pattern of year, month, day, hour,
        // minute and second digits. The parsed Calendar must be non-null.
        Calendar sourceCalendar = DateUtils.parseIso8601(updatedOrder.getSourceTimeIso());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String sourceTimeString = simpleDateFormat.format(sourceCalendar.getTime());
        updatedOrder.setSourceTime(sourceTimeString);

        // условие для обновления только чата
        boolean isChatUpdateOnly = canUserUseChat();
        boolean isOrderEditAllowed = isOrderEditAllowed();
        // In the chat-only or edit-allowed case the order is rebuilt through the copy constructor.
        // Only when neither holds does Gson keep null fields, so they appear as JSON null.
        if (isChatUpdateOnly || isOrderEditAllowed) {
            updatedOrder = new UpdatedOrder(updatedOrder, isOrderEditAllowed);
        }
        GsonBuilder orderGsonBuilder = new GsonBuilder();
        // Only fields annotated with Expose are serialized.
        orderGsonBuilder.excludeFieldsWithoutExposeAnnotation();
        if (!isChatUpdateOnly && !isOrderEditAllowed) {
            orderGsonBuilder.serializeNulls();
        }
        Gson orderGson = orderGsonBuilder.create();
        String orderJsonString = orderGson.toJson(updatedOrder);

        try {
            JsonElement jsonElement = (JsonElement) JsonParser.parseString(orderJsonString);
            if (jsonElement != null) {

                JsonObject rawJson = jsonElement.getAsJsonObject();
                if (rawJson != null) {
                    jsonElement = rawJson;
                    // The ISO field is removed so that only the reformatted source time set above
                    // is sent.
                    jsonElement.getAsJsonObject().remove("source_time_iso8601");
                }

                // chat only
                if (isChatUpdateOnly) {

                    // A chat-only update returns before any requirements are attached.
                    if (jsonElement.isJsonObject()) {
                        orderJson = (JsonObject) jsonElement;
                        return orderJson;
                    } else {
                        return null;
                    }
                }

                List<Requirement> requirementsList;
                // In edit mode, all requirements for the order's crew type are used. Otherwise the
                // general requirement list is used.
                if (orderManager.isOrderEditMode()) {
                    requirementsList = RequirementsManager.getInstance().getAllRequirements(updatedOrder.getUsedCrewType(), false);
                } else {
                    requirementsList = RequirementsManager.getInstance().getRequirementsList(false);
                }

                JsonObject jsonElementEx;
                if (requirementsList != null && !requirementsList.isEmpty()) {
                    // isNewOrder is always true here, and update mode applies only when the crew
                    // group changed. After a crew-group change, unchanged values go out as
                    // NULL_VALUE. Otherwise unchanged values fall back to their defaults.
                    jsonElementEx =
                            addRequirementsArray(jsonElement, requirementsList, "requirements",
                                    updatedOrder.getRequirementsStates(),
                                    orderManager.hasChange(UpdatedOrder.OrderChangeType.CREW_GROUP), true);
                } else {
                    // An empty requirement list falls back to the reset array for the order's
                    // existing requirements.
                    jsonElementEx = addCrewRequirements(jsonElement, "requirements");
                }


                // The JSON has already been serialized at this point, so this group id only
                // affects the hasRequirementsForCrewGroup check below.
                if (updatedOrder.getCrewGroupId() == null) {
                    updatedOrder.setCrewGroupId(groupId);
                }
                // пустые реквизиты и реквизиты не для группы экипажей на сервер не отправляем
                if (jsonElementEx != null) {
                    // Only the first array entry is inspected. The whole array is removed if that
                    // entry has no keys or if the list holds no requirement for the order's crew
                    // group.
                    JsonElement requirementsArray = jsonElementEx.get("requirements");

                    if (requirementsArray != null && requirementsArray.isJsonArray()) {
                        JsonArray ja = requirementsArray.getAsJsonArray();
                        if (ja != null && !ja.isEmpty() && ja.get(0) != null) {
                            JsonObject jo = (JsonObject) ja.get(0);
                            if (jo != null) {
                                Set<String> stringSet = jo.keySet();
                                if (stringSet == null || stringSet.isEmpty()) {
                                    jsonElementEx.remove("requirements");
                                } else if (!hasRequirementsForCrewGroup(updatedOrder, requirementsList)) {
                                    jsonElementEx.remove("requirements");
                                }
                            }
                        }
                    }
                }

                orderJson = jsonElementEx;
            }
        } catch (JsonParseException ex) {
            ErrorLogger.getInstance().log(ex);
        } // end try catch

        // Null comes back for a non-positive id or after a JsonParseException.
        return orderJson;
    }

    /**
     * A missing or non-positive group id counts as a match. Otherwise the result is true when any
     * requirement lists that group. For example, group 5 and a requirement with groups [2, 5] give
     * true.
     */
    private boolean hasRequirementsForCrewGroup(UpdatedOrder order, List<Requirement> list) {
        if (list == null || list.isEmpty() || order == null) {
            return false;
        }

        int crewGroupId = order.getCrewGroupId() != null ? order.getCrewGroupId() : -1;
        if (crewGroupId <= 0) {
            return true;
        }

        for (Requirement requirement : list) {
            if (requirement == null) {
                continue;
            }

            List<Integer> crewGroups = requirement.getCrewGroups();
            if (crewGroups == null || crewGroups.isEmpty()) {
                continue;
            }

            for (Integer crewGroup : crewGroups) {
                if (crewGroup == crewGroupId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Метод запроса клиентского соглашения с сервера
     *
     * @param orderId идентификатор заказа
     * @return клиентское соглашение
     */
    public String getClientAgreement(String authToken, long orderId) throws IOException {
        // Bad arguments throw IllegalArgumentException. Every request or reply failure becomes an
        // IOException, and a non-zero code is used as the exception message.
        if (orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
        }

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        Response<JsonObject> response = PaymentApiClient.getApi().getClientAgreement(authToken, orderId);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("client agreement empty error");
        }

        try {
            JsonObject jsonObject = response.body();
            JsonElement errorCodeValue = jsonObject.get("code");
            int errorCode = errorCodeValue.getAsInt();
            if (errorCode != 0) {
                throw new IOException(String.valueOf(errorCode));
            }

            JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
            String clientAgreement = dataObject.get("client_agreement").getAsString();
            if (clientAgreement == null || clientAgreement.isEmpty()) {
                throw new IOException("client agreement empty error");
            }
            return clientAgreement;
        } catch (JsonParseException | IllegalStateException ex) {
            ErrorLogger.getInstance().log(ex);
            throw new IOException("client agreement empty error");
        }
    }

    /**
     * Отмена заказа
     *
     * @param order отменяемый заказ
     */
    public void cancelOrder(CreatedOrder order) throws IOException {
        // The penalty sum is read before the token check. It goes into the cancel body and decides
        // afterwards whether the penalty analytics event is logged.
        String authToken = ConfigManager.getInstance().getAuthToken();
        CancelReasonRepository cancelReason = CancelReasonRepository.getInstance();
        double sum = cancelReason.getPenaltySum();
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject requestBodyJson = buildCancelOrderJson(order, sum);
        if (requestBodyJson == null) {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        Response<JsonObject> response = PaymentApiClient.getApi().cancelOrder(authToken, requestBodyJson);
        if (response != null && response.body() != null) {

            try {
                JsonObject jsonObject = response.body();
                JsonElement errorCodeValue = jsonObject.get("code");
                int errorCode = errorCodeValue.getAsInt();
                // Code 169 raises CancelOrderException. Any other non-zero code throws an
                // IOException that the JSON catch does not intercept.
                if (errorCode == 169) {
                    throw new CancelOrderException();
                }
                if (errorCode != 0) {
                    throw new IOException();
                }
                if (sum > 0) {
                    showPenaltyCancel();
                }
                return;
            } catch (JsonParseException | IllegalStateException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        } else {
            ErrorLogger.getInstance().logError(AddressSortException.class, "Не удается выполнить метод отмены заказа, response или response.body null");
        }

        throw new IOException("request param error");

    }

    /**
     * Matches card ids exactly. An empty id or an empty or null list gives false, and null cards
     * are skipped.
     */
    public boolean containsCard(String cardId, List<CardForStorage> cards) {
        if (TextUtils.isEmpty(cardId)) {
            return false;
        }
        if (cards == null || cards.isEmpty()) {
            return false;
        }
        for (CardForStorage card : cards) {
            if (card != null && card.getCardId().equals(cardId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A simple user on a family account gets the owner's cards, looked up by payment-gate owner
     * id. Others get their stored cards, and with no client info the list is empty.
     */
    private List<CardForStorage> getPaymentCards() {
        List<CardForStorage> cards = new ArrayList<>();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                String key = clientInfo.getPaymentGateOwnerId();
                cards = PaymentManager.getInstance().getCardsForOwner(key);
            } else {
                cards = PaymentManager.getInstance().getStoredCards();
            }
        }
        return cards;
    }

    /**
     * Карты клиента, оформившего текущий заказ
     */
    public List<CardForStorage> getCurrentOrderCards() {
        // Uses the client of the created order rather than the signed-in client. No order, an id
        // of zero or below, or an unknown client each give a new empty list.
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        String key = clientInfo.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().getCardsForOwner(key);
                    }
                    return PaymentManager.getInstance().getStoredCards();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Получение url для просмотра заказа
     *
     * @param orderId идентификатор заказа
     * @return url адреса
     */
    public String getOrderFrameUrl(long orderId) throws IOException {
        if (orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
        }

        String authToken = ConfigManager.getInstance().getAuthToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        // The group key comes from a string resource, and an empty value throws
        // IllegalArgumentException before any request.
        String groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if (groupKey.isEmpty()) {
            throw new IllegalArgumentException("group key cannot be null");
        }

        Response<JsonObject> response = PaymentApiClient.getApi().getOrderFrameUrl(String.valueOf(orderId), authToken, groupKey);
        if (response != null && response.body() != null) {

            try {
                JsonObject jsonObject = response.body();
                JsonElement errorCodeValue = jsonObject.get("code");
                int errorCode = errorCodeValue.getAsInt();
                // Only code 0 returns the URL from data.order_frame_url. Every other outcome ends
                // in IOException "request error".
                if (errorCode == 0) {

                    JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                    JsonElement orderFrameUrlValue = dataObject.get("order_frame_url");
                    String orderFrameUrl = orderFrameUrlValue.getAsString();
                    return orderFrameUrl;
                }
            } catch (JsonParseException | IllegalStateException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }

        throw new IOException("request error");

    }

    /**
     * Mutates and returns the same response object. Any exception from getOrderTrack propagates.
     */
    public OrderForStateResponse attachOrderTrack(OrderForStateResponse orderForStateResponse) {
        orderForStateResponse.setOrderTrack(getOrderTrack(orderForStateResponse.getOrderId()));
        return orderForStateResponse;
    }

    /**
     * Lombok's SneakyThrows lets the checked IOException below leave the method without a throws
     * clause, so callers are not forced to catch it.
     */
    @SneakyThrows
    public ArrayList<MapGeoPosition> getOrderTrack(long orderId) {
        String authToken = ConfigManager.getInstance().getAuthToken();

        if (orderId <= 0) {
            throw new IllegalArgumentException("order id cannot be empty");
        }

        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("unauthorized access");
        }

        // The current city code is sent with the order id and token.
        String currentCityId = CityRepository.getInstance().getCityCode();

        Response<JsonObject> response = PaymentApiClient.getApi().getOrderTrack(orderId, authToken, currentCityId);
        if (response != null && response.body() != null) {

            try {
                JsonObject jsonObject = response.body();
                JsonElement codeElement = jsonObject.get("code");
                int code = codeElement.getAsInt();
                if (code == 0) {

                    // The track is read from the "route" array inside "data" and deserialized into
                    // MapGeoPosition items.
                    JsonElement dataObject = jsonObject.get("data").getAsJsonObject().get("route");

                    Gson orderGson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();

                    Type collectionType = new TypeToken<ArrayList<MapGeoPosition>>() {}.getType();
                    return orderGson.fromJson(dataObject.getAsJsonArray(), collectionType);
                }
                // Codes 116 and 104 return an empty track instead of an error, and any other
                // non-zero code throws IOException.
                if (code != 116 && code != 104) {
                    throw new IOException("unsuccessful request");
                }
                return new ArrayList<>();

            } catch (JsonParseException | IllegalStateException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }

        // Reached when the body is missing or a parse failure was logged.
        throw new IOException("request body = null");
    }
}
