package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Errors an order update can end with.
 */
public final class OrderErrors {

    private OrderErrors() {
    }

    /** The server recalculated the cost; the client must accept the new one first. */
    public static class CostChangedException extends Exception {
        public CostChangedException(String message) {
            super(message);
        }
    }

    /** The server refused the update. */
    public static class UpdateRejectedException extends Exception {
        public UpdateRejectedException(String message) {
            super(message);
        }
    }

    /** The order request was rejected. */
    public static class RejectedException extends Exception {
        public RejectedException(String message) {
            super(message);
        }
    }

    /** The order request came too late: the order expired. */
    public static class ExpiredException extends Exception {
        public ExpiredException(String message) {
            super(message);
        }
    }
}
