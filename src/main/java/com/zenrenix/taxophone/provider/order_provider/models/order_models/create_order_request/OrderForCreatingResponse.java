package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

public class OrderForCreatingResponse {
    public static class IncorrectAttrException extends RuntimeException {}
    public static class InsufficientFundsException extends RuntimeException {}
    public static class DriverBusyException extends RuntimeException {}
}
