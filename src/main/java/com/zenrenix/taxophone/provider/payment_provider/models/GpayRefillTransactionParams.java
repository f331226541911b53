/*
 * Gson writes this object under the keys in its @SerializedName annotations. The constructor fixes
 * every field except the payment system, which starts as "gpay" and can be changed with
 * setPaymentSystem before the object is serialized.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A refill paid through Google Pay (or SberPay): the sum, the payment token, the card Google Pay
 * reported and, for tips, the order and its crew.
 */
@Keep
public class GpayRefillTransactionParams {
    @SerializedName("amount")
    private final double amount;
    @SerializedName("token")
    private final String token;
    @SerializedName("card_network")
    private final String cardNetwork;
    @SerializedName("card_details")
    private final String cardDetails;
    @SerializedName("order_id")
    private final long orderId;
    @SerializedName("crew_id")
    private final String crewId;
    /**
     * Not final, unlike the other fields, so one object can be sent for either payment system.
     */
    @SerializedName("payment_system")
    private String paymentSystem = "gpay";

    public GpayRefillTransactionParams(double amount, String token, PaymentOptions.GpayCardInfo cardInfo, long orderId, String crewId) {
        this.amount = amount;
        this.token = token;
        // When cardInfo is null, both card fields stay null.
        this.cardNetwork = cardInfo != null ? cardInfo.cardNetwork : null;
        this.cardDetails = cardInfo != null ? cardInfo.cardDetails : null;
        this.orderId = orderId;
        this.crewId = crewId;
    }

    /**
     * Has an effect only if it is called before Gson serializes the object.
     */
    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public double getAmount() {
        return amount;
    }
}
