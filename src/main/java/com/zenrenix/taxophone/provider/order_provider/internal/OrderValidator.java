package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Validation of the preliminary info of an order.
 */
public final class OrderValidator {

    private OrderValidator() {
    }

    /** The preliminary info does not allow the order. */
    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
