package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Thrown by an address comparator that cannot order two addresses; the search drops its sorted
 * result. Also names the order requests' log entries.
 */
public class AddressSortException extends RuntimeException {
    public AddressSortException(String message) {
        super(message);
    }
}
