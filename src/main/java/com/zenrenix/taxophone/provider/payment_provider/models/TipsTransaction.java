/*
 * Builds a tip transaction from a gateway Refill. The payment id comes from the refill itself, the
 * card, amount and status from its attributes, and the confirmation data from its meta.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/** Tips paid to the driver with a saved card, as the gateway describes the transaction. */
@Keep
public class TipsTransaction extends BaseTransaction {
    private final String paymentId;
    private String cardId;
    private double amount;
    private Status status;
    private String confirmation;
    private String confirmationPath;

    /**
     * Each missing piece (the refill, its attributes or its meta) leaves its fields at null or 0,
     * so a null refill gives all nulls and an amount of 0.
     */
    public TipsTransaction(Refill refill) {
        this.paymentId = refill != null ? refill.getPaymentId() : null;
        if (refill != null && refill.getAttributes() != null) {
            Attributes attributes = refill.getAttributes();
            this.cardId = attributes.getCardId();
            // The amount arrives as text and is turned into a double by the base class helper.
            this.amount = getDoubleFromString(attributes.getAmount());
            this.status = getFromString(attributes.getStatus());
        }
        if (refill != null && refill.getMeta() != null) {
            this.confirmation = refill.getMeta().getConfirmation();
            this.confirmationPath = refill.getMeta().getConfirmationPath();
        }
    }

    public String getPaymentId() {
        return paymentId;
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
        // The status is fixed once in the constructor and is null when the refill or its
        // attributes were null.
        return status;
    }
}
