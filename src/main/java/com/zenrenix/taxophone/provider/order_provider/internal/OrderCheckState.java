package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/**
 * What the server's check of the last attempt to create the order came to: whether the order
 * got made, and whether trying again can help.
 */
public class OrderCheckState {

    private final boolean resolved;
    private final boolean retryable;

    public OrderCheckState(OrderForCreatingResponse response) {
        resolved = response.isOrderSuccessfullyCreated();
        // Only a refusal about the chosen crew depends on the moment: another try may find the
        // crew free or pick another. The other refusals need the client to change the order.
        retryable = !resolved && (response.isCrewUnavailable() || response.isCrewWithIdNotFound());
    }

    /** The order was created: nothing is left to do about the check. */
    public boolean isResolved() {
        return resolved;
    }

    /** The order was refused for a reason a new attempt may get past. */
    public boolean canRetry() {
        return retryable;
    }
}
