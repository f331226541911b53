package com.zenrenix.taxophone.provider.order_provider.models.exceptions;


/**
 * The server refused to cancel the order (code 169): the order can no longer be cancelled.
 */
public class CancelOrderException extends java.io.IOException {

    public CancelOrderException() {
        super("order cannot be cancelled");
    }

}
