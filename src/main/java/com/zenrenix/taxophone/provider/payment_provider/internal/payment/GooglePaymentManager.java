/*
 * Builds Google Pay and SberPay request bodies from two sources: the shared PaymentOptions held by
 * PaymentManager and the current order in OrderManager2. It sends them through PaymentApiClient
 * and reads each answer with PaymentAnswers, so a non-zero server code arrives as an IOException
 * carrying that code. Sums are read from the options each time a body is built, never cached, so
 * they follow the options' state at that moment. Creation and update bodies come from one builder
 * per kind. Refill bodies are serialized, optionally extended, and sent to one refill endpoint
 * whose "refill" object becomes a CashlessTransaction.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.io.IOException;

import api.PaymentApiClient;
import orders.OrderManager2;
import payment.PaymentManager;

/**
 * Google Pay and SberPay payments at the gateway, through the taxi server: the payment made for
 * an order (created with the Google Pay token, then tied to the order and confirmed with the final
 * sum) and refills paid with Google Pay.
 */
public final class GooglePaymentManager {
    /**
     * One Gson instance both turns parameter objects into JSON trees and parses the "transaction"
     * and "refill" objects out of answers.
     */
    private static final Gson GSON = new Gson();
    /**
     * Sent as the payment system of a creation body. It is the only field that tells a Google Pay
     * payment from a SberPay one.
     */
    private static final String SYSTEM_GPAY = "gpay";
    private static final String SYSTEM_SBER_PAY = "sber_pay";

    private GooglePaymentManager() {
    }

    /**
     * Read anew on each call, so sums, bonus choice and token are those the options hold when a
     * body is built.
     */
    private static PaymentOptions options() {
        return PaymentManager.getInstance().getOptions();
    }

    /**
     * Null when no order has been created yet. A creation body then carries a null order id, while
     * update() sends 0 instead.
     */
    private static Long currentOrderId() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null ? order.getOrderId() : null;
    }

    private static GpayTransactionCreationParams creation(Long orderId, String system) {
        PaymentOptions options = options();
        // The bonus is taken off only when the options say to use it. For example, total 500 with
        // bonus 120 gives 380; with bonus 600 the result is -100, which the max below turns into
        // 0.
        double amount = options.getTotalSum() - (options.useBonus() ? options.getCalculatedBonusSum() : 0.0);
        return new GpayTransactionCreationParams(orderId, Math.max(amount, 0.0), system, options.getgPayToken(), options.getUseCard());
    }

    /** Google Pay payment for the order being made (no order yet). */
    public static GpayTransactionCreationParams buildCreationParams() {
        // A null order id marks a payment made before the order exists; it is tied to the order
        // later through the update parameters.
        return creation(null, SYSTEM_GPAY);
    }

    /** Google Pay payment for the current order. */
    public static GpayTransactionCreationParams buildOrderCreationParams() {
        return creation(currentOrderId(), SYSTEM_GPAY);
    }

    public static GpayTransactionCreationParams buildSberCreationParams() {
        return creation(null, SYSTEM_SBER_PAY);
    }

    public static GpayTransactionCreationParams buildSberOrderCreationParams() {
        return creation(currentOrderId(), SYSTEM_SBER_PAY);
    }

    /**
     * Uses the same amount formula as creation, recomputed from the current options, so a changed
     * total or bonus gives a new final sum. The transaction id comes from the GpayTransaction
     * stored in the options, or null when none is stored.
     */
    private static GpayTransactionUpdateParams update() {
        PaymentOptions options = options();
        GpayTransaction transaction = options.getGPayTransaction();
        Long orderId = currentOrderId();
        return new GpayTransactionUpdateParams(transaction != null ? transaction.getId() : null,
                orderId != null ? orderId : 0L,
                Math.max(options.getTotalSum() - (options.useBonus() ? options.getCalculatedBonusSum() : 0.0), 0.0));
    }

    /** Ties the stored payment to the current order. */
    public static GpayTransactionUpdateParams buildUpdateParams() {
        // Returns the same body as buildConfirmParams. Only the endpoint chosen, updateTransaction
        // or confirmTransaction, tells the two steps apart.
        return update();
    }

    /** Confirms the stored payment with the order's final sum. */
    public static GpayTransactionUpdateParams buildConfirmParams() {
        return update();
    }

    /** Creates the payment; autoConfirm: the gateway charges at once rather than holding the sum. */
    public static GpayTransaction createTransaction(GpayTransactionCreationParams params, boolean autoConfirm) throws IOException {
        // The params are turned into a tree so that auto_confirm can be added. addProperty
        // replaces any field of that name the params produced.
        JsonObject body = GSON.toJsonTree(params).getAsJsonObject();
        body.addProperty("auto_confirm", autoConfirm);
        // PaymentAnswers.object throws for a failed HTTP answer, a missing code, a non-zero code
        // or non-object data.
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().createGpayTransaction(PaymentAnswers.token(), body));
        JsonElement transaction = data.get("transaction");
        // An answer without a "transaction" object is treated as an error rather than returned as
        // null.
        if (transaction == null || !transaction.isJsonObject()) {
            throw new IOException();
        }
        try {
            return GSON.fromJson(transaction, GpayTransaction.class);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    public static Boolean updateTransaction(GpayTransactionUpdateParams params) throws IOException {
        // The answer's data is discarded. A failure throws, so the method only ever returns TRUE.
        PaymentAnswers.data(PaymentApiClient.getService().updateGpayTransaction(PaymentAnswers.token(),
                GSON.toJsonTree(params).getAsJsonObject()));
        return Boolean.TRUE;
    }

    public static Boolean confirmTransaction(GpayTransactionUpdateParams params) throws IOException {
        PaymentAnswers.data(PaymentApiClient.getService().confirmGpayTransaction(PaymentAnswers.token(),
                GSON.toJsonTree(params).getAsJsonObject()));
        return Boolean.TRUE;
    }

    /** A refill of the account paid with Google Pay (paymentMethod: Google Pay's token). */
    public static GpayRefillTransactionParams buildRefillParams(PaymentOptions.GpayCardInfo cardInfo, String paymentMethod, double amount) {
        // An order id of 0 and no crew mark a plain account refill, as opposed to the order-bound
        // tips body below.
        return new GpayRefillTransactionParams(amount, paymentMethod, cardInfo, 0L, null);
    }

    /** Tips for the order's crew paid with Google Pay. */
    public static GpayRefillTransactionParams buildOrderRefillParams(PaymentOptions.GpayCardInfo cardInfo, String paymentMethod,
                                                                     double amount, CrewInfo crew, long orderId) {
        // The crew id is sent as text. A null crew leaves it null, and Gson's default settings
        // omit null fields.
        return new GpayRefillTransactionParams(amount, paymentMethod, cardInfo, orderId, crew != null ? String.valueOf(crew.getId()) : null);
    }

    /**
     * Shared by both public refill paths: the plain one sends the params as they are, while
     * refillForOrder adds its fields first.
     */
    private static CashlessTransaction refill(JsonObject body) throws IOException {
        JsonObject data = PaymentAnswers.object(PaymentApiClient.getService().createGpayRefill(PaymentAnswers.token(), body));
        JsonElement refill = data.get("refill");
        if (refill == null || !refill.isJsonObject()) {
            throw new IOException();
        }
        try {
            return new CashlessTransaction(GSON.fromJson(refill, BaseTransaction.Refill.class));
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    public static CashlessTransaction refill(GpayRefillTransactionParams params) throws IOException {
        return refill(GSON.toJsonTree(params).getAsJsonObject());
    }

    /** Tips for an order; paymentMethod: the SberPay card details when paying by SberPay, else null. */
    public static CashlessTransaction refillForOrder(GpayRefillTransactionParams params, String paymentMethod) throws IOException {
        JsonObject body = GSON.toJsonTree(params).getAsJsonObject();
        // When given, this replaces any payment_method field the params produced; when null, the
        // serialized params are left as they are.
        if (paymentMethod != null) {
            body.addProperty("payment_method", paymentMethod);
        }
        // Always set here and never in refill(params), so it is the only thing that marks a refill
        // as tips.
        body.addProperty("tips", true);
        return refill(body);
    }
}
