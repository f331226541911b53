/*
 * Flattens a Refill response into one transaction record. The id and type come from the refill,
 * the amounts, status and timestamps from its attributes, and the confirmation data from its meta.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import text.DateUtils;

import java.util.Calendar;

@Keep
public class CashlessTransaction extends BaseTransaction {
    private String paymentId;
    private String cardId;
    private double amount;
    private double fee;
    private String currency;
    private String description;
    private String confirmation;
    private String confirmationPath;
    private Status status;
    private String failedReason;
    private Calendar created;
    private String finished;
    private String type;
    private String paymentAggregator;

    /**
     * A null refill, attributes or meta skips its fields, leaving nulls and 0.0 amounts. getStatus
     * then returns null when attributes were absent.
     */
    public CashlessTransaction(Refill refill) {
        if (refill != null) {
            this.paymentId = refill.getPaymentId();
            this.type = refill.getType();

            Attributes attributes = refill.getAttributes();
            if (attributes != null) {
                this.cardId = attributes.getCardId();
                // Amount and commission arrive as strings and go through the base class's
                // getDoubleFromString; the status string goes through getFromString.
                this.amount = getDoubleFromString(attributes.getAmount());
                this.fee = getDoubleFromString(attributes.getCommission());
                this.currency = attributes.getCurrency();
                this.description = attributes.getDescription();
                this.status = getFromString(attributes.getStatus());
                this.failedReason = attributes.getFailedReason();
                // created is parsed into a Calendar, while finished stays the raw string.
                this.created = DateUtils.parseCalendar(attributes.getCreated());
                this.finished = attributes.getFinished();
                this.paymentAggregator = attributes.getPaymentAggregator();
            }

            Meta meta = refill.getMeta();
            if (meta != null) {
                this.confirmation = meta.getConfirmation();
                this.confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public String getCardId() {
        return cardId;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getPaymentId() {
        return paymentId;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
