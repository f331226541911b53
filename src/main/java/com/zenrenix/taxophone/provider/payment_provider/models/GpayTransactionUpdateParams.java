package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** Ties a created Google Pay / SberPay payment to its order, or confirms it with the final sum. */
@Keep
public class GpayTransactionUpdateParams {
    @SerializedName("transaction_id")
    private final String transactionId;
    @SerializedName("order_id")
    private final long orderId;
    @SerializedName("amount")
    private final double amount;

    public GpayTransactionUpdateParams(String transactionId, long orderId, double amount) {
        this.transactionId = transactionId;
        this.orderId = orderId;
        this.amount = amount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getOrderId() {
        return orderId;
    }
}
