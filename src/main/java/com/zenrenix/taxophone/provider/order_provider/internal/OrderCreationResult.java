package com.zenrenix.taxophone.provider.order_provider.internal;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * Outcome of creating an order: the created order, or none when the server did not create one.
 */
public class OrderCreationResult {

    @Nullable
    private final CreatedOrder order;

    public OrderCreationResult(@Nullable CreatedOrder order) {
        this.order = order;
    }

    @Nullable
    public CreatedOrder getOrder() {
        return order;
    }
}
