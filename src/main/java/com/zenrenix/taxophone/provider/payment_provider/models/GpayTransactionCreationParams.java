package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * What the gateway needs to create a Google Pay or SberPay payment: the order (none while the
 * order is being made), the sum, the payment system and its token or card.
 */
@Keep
public class GpayTransactionCreationParams {
    @SerializedName("order_id")
    private final Long orderId;
    @SerializedName("amount")
    private final double amount;
    @SerializedName("payment_system")
    private final String paymentSystem;
    @SerializedName("token")
    private final String token;
    @SerializedName("card_id")
    private final String cardId;

    public GpayTransactionCreationParams(Long orderId, double amount, String paymentSystem, String token, String cardId) {
        this.orderId = orderId;
        this.amount = amount;
        this.paymentSystem = paymentSystem;
        this.token = token;
        this.cardId = cardId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }
}
