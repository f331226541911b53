package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Checks an order before it is sent.
 */
public final class OrderValidation {

    private OrderValidation() {
    }

    /** The order cannot be sent: a sum is still pending. */
    public static class InvalidOrderException extends Exception {
        public InvalidOrderException() {
            super("Order has a pending sum");
        }
    }
}
