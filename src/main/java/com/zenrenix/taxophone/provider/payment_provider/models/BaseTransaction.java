/*
 * Subclasses give the status as an enum through getStatus, turning the server's status text into
 * it with getFromString. getDoubleFromString handles sums that arrive as text. Refill, Attributes
 * and Meta are Gson shapes for the gateway's transaction object: the text fields come in as sent,
 * and any of them is null when the answer lacks it.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A payment transaction at the card gateway (refill, tips, Google Pay / SberPay payment) and the
 * JSON shapes the server describes them with: {"id","type","attributes":{...},"meta":{...}}.
 */
@Keep
public abstract class BaseTransaction {

    public enum Status {
        NEW, IN_PROGRESS, WAITING_CONFIRM, SUCCESS, FAILED, CANCELLED
    }

    public abstract Status getStatus();

    /** The status named by the server ("new", "in_progress", "waiting_confirm", "success", "failed", "cancelled"). */
    protected static Status getFromString(String status) {
        if (status == null) {
            return null;
        }
        // Lower-casing lets "SUCCESS" and "success" map alike.
        switch (status.toLowerCase()) {
            case "new":
                return Status.NEW;
            case "in_progress":
            // "pending" is read as IN_PROGRESS, and both spellings of cancelled map to CANCELLED.
            case "pending":
                return Status.IN_PROGRESS;
            case "waiting_confirm":
                return Status.WAITING_CONFIRM;
            case "success":
                return Status.SUCCESS;
            case "failed":
                return Status.FAILED;
            case "cancelled":
            case "canceled":
                return Status.CANCELLED;
            default:
                // Unknown text gives null, which matches no enum value. CardPayment.isFailed, for
                // instance, returns false for it.
                return null;
        }
    }

    /** A sum sent as text; 0 when absent or not a number. */
    protected static double getDoubleFromString(String value) {
        // For example "12.50" gives 12.5, while "12,50" throws NumberFormatException here and
        // gives 0, as does null or "".
        if (value == null || value.isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Keep
    public static class Refill {
        /**
         * The gateway's "id" is kept as paymentId.
         */
        @SerializedName("id")
        private String paymentId;
        @SerializedName("type")
        private String type;
        @SerializedName("attributes")
        private Attributes attributes;
        @SerializedName("meta")
        private Meta meta;

        public String getPaymentId() {
            return paymentId;
        }

        public String getType() {
            return type;
        }

        public Attributes getAttributes() {
            return attributes;
        }

        public Meta getMeta() {
            return meta;
        }
    }

    @Keep
    public static class Attributes {
        @SerializedName("card_id")
        private String cardId;
        /**
         * Amount and commission arrive as text; getDoubleFromString turns them into numbers, with
         * 0 for missing or bad values.
         */
        @SerializedName("amount")
        private String amount;
        @SerializedName("commission")
        private String commission;
        @SerializedName("currency")
        private String currency;
        @SerializedName("description")
        private String description;
        /**
         * Raw status text, to be mapped with getFromString.
         */
        @SerializedName("status")
        private String status;
        @SerializedName("failed_reason")
        private String failedReason;
        @SerializedName("created")
        private String created;
        @SerializedName("finished")
        private String finished;
        @SerializedName("payment_aggregator")
        private String paymentAggregator;

        public String getCardId() {
            return cardId;
        }

        public String getAmount() {
            return amount;
        }

        public String getCommission() {
            return commission;
        }

        public String getCurrency() {
            return currency;
        }

        public String getDescription() {
            return description;
        }

        public String getStatus() {
            return status;
        }

        public String getFailedReason() {
            return failedReason;
        }

        public String getCreated() {
            return created;
        }

        public String getFinished() {
            return finished;
        }

        public String getPaymentAggregator() {
            return paymentAggregator;
        }
    }

    @Keep
    public static class Meta {
        /**
         * Both stay null when the answer has no "meta" object or lacks these keys.
         */
        @SerializedName("confirmation")
        private String confirmation;
        @SerializedName("confirmation_path")
        private String confirmationPath;

        public String getConfirmation() {
            return confirmation;
        }

        public String getConfirmationPath() {
            return confirmationPath;
        }
    }
}
