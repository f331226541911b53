package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Pay or SberPay payment created at the gateway for an order (or for the order being
 * made). {@link #EMPTY_TRAN} stands for "no such payment is needed".
 */
@Keep
public class GpayTransaction extends BaseTransaction {
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    @SerializedName("id")
    private String id;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("amount")
    private double amount;
    @SerializedName("status")
    private String status;
    @SerializedName("confirmation")
    private String confirmation;
    @SerializedName("confirmation_path")
    private String confirmationPath;

    public String getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCardId() {
        return cardId;
    }

    public double getAmount() {
        return amount;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    @Override
    public Status getStatus() {
        return getFromString(status);
    }
}
