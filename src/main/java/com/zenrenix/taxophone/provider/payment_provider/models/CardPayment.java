package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A card payment of an order at the gateway. A fake payment stands for an order that has nothing
 * to pay by card: it is never stored.
 */
@Keep
public class CardPayment extends BaseTransaction {
    @SerializedName("payment_id")
    private String paymentId;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("amount")
    private double amount;
    @SerializedName("commission")
    private String commission;
    @SerializedName("status")
    private String status;
    @SerializedName("confirmation")
    private String confirmation;
    @SerializedName("confirmation_path")
    private String confirmationPath;

    private transient boolean fake;

    /** The payment of an order with nothing to pay by card. */
    public static CardPayment fake(String orderId) {
        CardPayment payment = new CardPayment();
        payment.fake = true;
        payment.orderId = orderId;
        payment.status = "success";
        return payment;
    }

    public String getPaymentId() {
        return paymentId;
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

    public String getCommission() {
        return commission;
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

    public boolean isFake() {
        return fake;
    }

    public boolean isSuccessful() {
        return getStatus() == Status.SUCCESS;
    }

    public boolean isFailed() {
        Status s = getStatus();
        return s == Status.FAILED || s == Status.CANCELLED;
    }

    public boolean isWaitingConfirmation() {
        return getStatus() == Status.WAITING_CONFIRM;
    }

    public boolean isTransactionInProgress() {
        Status s = getStatus();
        return s == Status.NEW || s == Status.IN_PROGRESS;
    }

    /** A payment the gateway has accepted and that may go on to charge the card. */
    public boolean canInitiateTransaction() {
        return !fake && paymentId != null && !paymentId.isEmpty() && !isFailed();
    }
}
