/*
 * Reacts to the outcome of an order update started from the crew selection screen. On success it
 * refreshes requirements for the crew type the updated order used and returns the screen to its
 * idle, polling state. On a validation error it clears the custom-validation flag and asks again
 * for suggested crews, and status codes go straight to the activity.
 */
package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import orders.OrderManager2;

import orderupdate.OrderUpdateTask;

import app.requirements.RequirementsManager;

class OrderCrewCallback implements OrderUpdateTask.Callback {

    final SelectCrewActivity activity;
    final OrderManager2 orderManager;
    /**
     * May be null, in which case onValidationError does nothing.
     */
    final CrewSelectionEvent event;

    OrderCrewCallback(SelectCrewActivity activity, OrderManager2 orderManager, CrewSelectionEvent event) {
        this.activity = activity;
        this.orderManager = orderManager;
        this.event = event;
    }

    @Override
    public void onUpdated() {
        UpdatedOrder updatedOrder = orderManager.getUpdatedOrder();
        if (updatedOrder != null) {
            CrewType crewType = updatedOrder.getUsedCrewType();
            RequirementsManager.getInstance().refreshCrew(crewType);
        }
        // The reset, polling restart and loading flag run even when no updated order exists, so
        // the loading indicator is cleared either way.
        SelectCrewActivity.resetOrderState(activity);
        SelectCrewActivity.getOrderContentView(activity).setOrderUpdatedNow(false);
        SelectCrewActivity.restartPolling(activity);
        SelectCrewActivity.getOrderContentView(activity).setLoading(false);
        SelectCrewActivity.getOrderContentView(activity).setOrderUpdatedNow(false);
    }

    @Override
    public void onValidationError() {
        // Only a custom-validation failure is handled: the order is stored again with the flag
        // cleared before suggested crews are refreshed, so the next update skips that check.
        if (event != null && event.isCustomValidation()) {
            UpdatedOrder updatedOrder = orderManager.getUpdatedOrder();
            if (updatedOrder != null) {
                updatedOrder.setNeedCustomValidate(false);
                OrderManager2.getInstance().setUpdatedOrder(updatedOrder);
                SelectCrewActivity.refreshSuggestedCrewOf(activity);
            }
        }
    }

    @Override
    public void onStatus(int status) {
        activity.handleStatus(status);
    }
}
