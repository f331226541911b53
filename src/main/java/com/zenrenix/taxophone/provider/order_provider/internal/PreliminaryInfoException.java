package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Errors of the preliminary cost check.
 */
public final class PreliminaryInfoException {

    private PreliminaryInfoException() {
    }

    /** The preliminary cost still has an amount to pay. */
    public static class Error extends Exception {
        public Error() {
            super("Preliminary cost has an unpaid amount");
        }
    }
}
