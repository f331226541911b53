package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import java.io.IOException;
import java.io.UncheckedIOException;

import api.PaymentApiClient;
import io.reactivex.rxjava3.core.Single;
import logging.ErrorLogger;
import orders.OrderManager2;
import retrofit2.Response;

/**
 * Card payments at the gateway, through the taxi server: an order's payment by the chosen card,
 * its status and confirmation, refills of the account and tips.
 */
public final class CardPaymentManager {
    private static final Gson GSON = new Gson();

    private CardPaymentManager() {
    }

    private static CardPayment payment(Response<JsonObject> response, String orderId) throws IOException {
        JsonObject data = PaymentAnswers.object(response);
        JsonElement payment = data.get("payment");
        if (payment == null || payment.isJsonNull()) {
            // Nothing to pay by card for the order.
            return CardPayment.fake(orderId);
        }
        try {
            return GSON.fromJson(payment, CardPayment.class);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    private static BaseTransaction.Refill refill(Response<JsonObject> response) throws IOException {
        JsonObject data = PaymentAnswers.object(response);
        JsonElement refill = data.get("refill");
        if (refill == null || !refill.isJsonObject()) {
            throw new IOException();
        }
        try {
            return GSON.fromJson(refill, BaseTransaction.Refill.class);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    /** Starts the card payment of the order (isList: paid from the order list, not the trip screen). */
    public static CardPayment createCardPayment(CreatedOrder order, boolean isList) throws IOException {
        String orderId = String.valueOf(order.getOrderId());
        return payment(PaymentApiClient.getService().createCardPayment(PaymentAnswers.token(),
                PaymentAnswers.params("order_id", orderId, "is_list", isList)), orderId);
    }

    /** Starts the payment of a family account's order with its owner's card. */
    public static CardPayment createFamilyPayment(String ownerId, CreatedOrder order, boolean isList) throws IOException {
        String orderId = String.valueOf(order.getOrderId());
        return payment(PaymentApiClient.getService().createCardPayment(PaymentAnswers.token(),
                PaymentAnswers.params("order_id", orderId, "is_list", isList, "owner_id", ownerId)), orderId);
    }

    public static CardPayment getPayment(String orderId, String paymentId) throws IOException {
        return payment(PaymentApiClient.getService().getCardPayment(PaymentAnswers.token(),
                PaymentAnswers.params("order_id", orderId, "payment_id", paymentId)), orderId);
    }

    public static CardPayment getPaymentStatus(String paymentId) throws IOException {
        return payment(PaymentApiClient.getService().getCardPayment(PaymentAnswers.token(),
                PaymentAnswers.params("payment_id", paymentId)), null);
    }

    /** A payment that failed ends the chain with its status; any other goes on. */
    public static Single<CardPayment> handlePayment(CardPayment payment) {
        if (payment == null) {
            return Single.error(new IOException());
        }
        if (payment.isFailed()) {
            return Single.error(new IOException(String.valueOf(payment.getStatus())));
        }
        return Single.just(payment);
    }

    /** Pays the order being finished with the card given (its callers pass the chosen card's id). */
    public static CardPayment payByCard(String cardId, double amount, String promoName) throws IOException {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String orderId = order != null ? String.valueOf(order.getOrderId()) : null;
        return payment(PaymentApiClient.getService().payOrderByCard(PaymentAnswers.token(),
                PaymentAnswers.params("order_id", orderId, "card_id", cardId, "amount", amount, "promo_name", promoName)), orderId);
    }

    /** As {@link #payByCard}, for callers that cannot pass the IOException on: it comes unchecked. */
    public static CardPayment payOrder(String cardId, double amount, String promoName) {
        try {
            return payByCard(cardId, amount, promoName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A family member's card part of the current order, paid by a card of the account's payer: the
     * finish screen passes the payer's gate owner id and the card (createSplitPaymentSingle).
     */
    public static CardPayment paySplit(String ownerId, String cardId, double amount, String promoName) throws IOException {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String orderId = order != null ? String.valueOf(order.getOrderId()) : null;
        return payment(PaymentApiClient.getService().payOrderByCard(PaymentAnswers.token(),
                PaymentAnswers.params("order_id", orderId, "owner_id", ownerId, "card_id", cardId, "amount", amount,
                        "promo_name", promoName)), orderId);
    }

    /** Sends the code the bank asked for (3-D Secure / OTP). */
    public static CardPayment confirmPayment(String paymentId, String code) throws IOException {
        return payment(PaymentApiClient.getService().confirmCardPayment(PaymentAnswers.token(),
                PaymentAnswers.params("payment_id", paymentId, "code", code)), null);
    }

    /** Cancels the order's card payment in progress. */
    public static Boolean cancelPayment(String orderId) throws IOException {
        PaymentAnswers.data(PaymentApiClient.getService().cancelCardPayment(PaymentAnswers.token(),
                PaymentAnswers.params("order_id", orderId)));
        return Boolean.TRUE;
    }

    public static CashlessTransaction createCashlessTransaction(String cardId, double amount) throws IOException {
        return new CashlessTransaction(refill(PaymentApiClient.getService().createRefill(PaymentAnswers.token(),
                PaymentAnswers.params("card_id", cardId, "amount", amount))));
    }

    public static CashlessTransaction getCashlessTransaction(String transactionId) throws IOException {
        return new CashlessTransaction(refill(PaymentApiClient.getService().getRefill(PaymentAnswers.token(),
                PaymentAnswers.params("transaction_id", transactionId))));
    }

    /** Tips for the order's driver, charged to the card given. */
    public static TipsTransaction createTips(String cardId, double amount) throws IOException {
        return new TipsTransaction(refill(PaymentApiClient.getService().createTips(PaymentAnswers.token(),
                PaymentAnswers.params("card_id", cardId, "amount", amount))));
    }

    public static TipsTransaction getTipsTransaction(String transactionId) throws IOException {
        return new TipsTransaction(refill(PaymentApiClient.getService().getRefill(PaymentAnswers.token(),
                PaymentAnswers.params("transaction_id", transactionId))));
    }

    /** The device data the gateway (bisys) asks for the transaction; the empty info when it cannot be had. */
    public static DeviceInfo getDeviceInfo(String tranId) {
        try {
            JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().getDeviceInfo(PaymentAnswers.token(),
                    PaymentAnswers.params("tran_id", tranId)));
            DeviceInfo info = GSON.fromJson(data, DeviceInfo.class);
            return info != null ? info : DeviceInfo.getEmpty();
        } catch (IOException | JsonParseException e) {
            ErrorLogger.getInstance().log(e);
            return DeviceInfo.getEmpty();
        }
    }
}
