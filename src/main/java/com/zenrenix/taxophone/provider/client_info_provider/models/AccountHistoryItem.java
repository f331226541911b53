package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * One operation on a client's balance (cashless or bonus) as the server lists it: when, how much,
 * in or out, what kind, and the server's description.
 */
@Keep
public class AccountHistoryItem {

    /** Money in or out of the balance. */
    @Keep
    public enum OperationType {
        @SerializedName("income")
        INCOME,
        @SerializedName("expense")
        EXPENSE
    }

    /** What the operation was for. */
    @Keep
    public enum OperationKind {
        @SerializedName("replenish_balance")
        REPLENISH_BALANCE,
        @SerializedName("order_payment")
        ORDER_PAYMENT,
        @SerializedName("referrer")
        REFERRER,
        @SerializedName("referral")
        REFERRAL,
        @SerializedName("promo_code")
        PROMO_CODE,
        @SerializedName("cancel_order_penalty")
        CANCEL_ORDER_PENALTY,
        @SerializedName("order_extra_operations")
        ORDER_EXTRA_OPERATIONS,
        @SerializedName("other")
        OTHER
    }

    @SerializedName("id")
    private long id;
    /** ISO 8601 with the offset, e.g. "2024-05-01T10:15:00+03:00". */
    @SerializedName("date")
    private String date;
    @SerializedName("sum")
    private Double sum;
    @SerializedName("operation_type")
    private OperationType operationType;
    @SerializedName("operation_kind")
    private OperationKind operationKind;
    @SerializedName("description")
    private String description;

    public long getId() {
        return id;
    }

    /** The operation's time, or null when the server gave none or an unreadable one. */
    public Calendar getCalendar() {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            OffsetDateTime time = OffsetDateTime.parse(date);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(time.getOffset()));
            calendar.setTimeInMillis(time.toInstant().toEpochMilli());
            return calendar;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public Double getSum() {
        return sum;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public OperationKind getOperationKind() {
        return operationKind;
    }

    public String getDescription() {
        return description;
    }
}
