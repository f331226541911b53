package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

/**
 * The whole answer of createOrder: its code and, on success or a recoverable refusal, its data.
 * The codes are those of the server: 0 created, 100 too little data, 105 negative balance, 114/115 crew
 * unavailable or unknown, 135 incorrect attribute value, 151 too little money, 180 a route is suggested instead.
 */
@Keep
public class OrderForCreatingResponse {

    @SerializedName("code")
    public int code;
    @SerializedName("descr")
    public String descr;
    @SerializedName("data")
    public Data data;

    @Keep
    public static class Data {
        @SerializedName("order_id")
        public long orderId;
        @SerializedName("message")
        public String message;
        @SerializedName("route_info")
        private RouteInfo routeInfo;

        public RouteInfo getRouteInfo() {
            return routeInfo;
        }
    }

    /** The server refused a value of an order attribute; data may suggest a route instead. */
    public static class IncorrectAttrException extends RuntimeException {
        private final Data data;

        public IncorrectAttrException(String message) {
            this(message, null);
        }

        public IncorrectAttrException(String message, Data data) {
            super(message);
            this.data = data;
        }

        public Data getData() {
            return data;
        }
    }

    public static class InsufficientFundsException extends RuntimeException {
        public InsufficientFundsException() {
            super("insufficient funds");
        }
    }

    public static class DriverBusyException extends RuntimeException {
        public DriverBusyException() {
            super("driver busy");
        }
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isOrderSuccessfullyCreated() {
        return code == 0 && data != null && data.orderId > 0;
    }

    public boolean isAttemptToCreateWithInsufficientData() {
        return code == 100;
    }

    public boolean isNegativeBalance() {
        return code == 105;
    }

    public boolean isCrewUnavailable() {
        return code == 114;
    }

    public boolean isCrewWithIdNotFound() {
        return code == 115;
    }

    public boolean isIncorrectAttrValue() {
        return code == 135;
    }

    public boolean isInsufficientFunds() {
        return code == 151;
    }

    public boolean isRouteSuggest() {
        return code == 180;
    }

    public String getIncorrectAttrMessage() {
        return data != null && data.message != null ? data.message : descr;
    }

}
