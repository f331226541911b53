package com.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * An order as listed to the client: either one the server created ({@link CreatedOrder}) or the
 * draft not sent yet ({@link UncreatedOrder}).
 */
public interface Order {

    /** The server's id of the order; 0 for a draft the server has not created. */
    long getOrderId();
}
