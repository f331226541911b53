/*
 * Gives order and client screens two helpers built on shared singletons. One checks whether a
 * string order ID names an order held by OrderManager2. The other reads a client_id deep-link
 * parameter, makes the matching client current and resets payment options. Neither method throws
 * on a bad number: the parse failure goes to ErrorLogger, and the method returns false or does
 * nothing.
 */
package com.zenrenix.taxophone.view.activities.base;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.load.BaseLoadingActivity;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import payment.PaymentManager;

import deeplinks.DeepLinkParams;

import client.ClientManager;

import orders.OrderManager2;

public abstract class OrderClientActivity extends BaseLoadingActivity {

    /**
     * Returns true only for a decimal string equal to the ID of a listed order whose ID is
     * positive and whose state is non-empty. For example, "42" matches order 42 with state "new",
     * while "abc", "-5", null or "" all give false.
     */
    protected boolean isCreatedOrderId(String orderId) {
        if (orderId == null || orderId.isEmpty()) {
            return false;
        }

        // When parsing fails, -1 stays in place, so an unparsable string is caught by the negative
        // check below and returns false.
        long id = -1;
        try {
            id = Long.parseLong(orderId);
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().log(e);
        }

        if (id < 0) {
            return false;
        }

        List<CreatedOrder> orders = OrderManager2.getInstance().getOrders();
        List<CreatedOrder> validOrders = new ArrayList<>();
        for (CreatedOrder order : orders) {
            // Orders without a positive ID, or with a null or empty state, are dropped before
            // matching, so "0" passes the sign check yet can never match.
            if (order != null && order.getOrderId() > 0 && order.getState() != null && !order.getState().isEmpty()) {
                validOrders.add(order);
            }
        }

        for (CreatedOrder order : validOrders) {
            if (order != null && order.getOrderId() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Acts only when the deep link carries a positive integer client_id that ClientManager can
     * resolve. The client is made current, then both kinds of payment option are reset, and the
     * change notification comes last, after both resets.
     */
    protected void restoreClientFromParams() {
        if (!DeepLinkParams.getInstance().hasParams() || DeepLinkParams.getInstance().getParams() == null) {
            return;
        }
        String clientIdStr = (String) DeepLinkParams.getInstance().getParams().get("client_id");
        if (clientIdStr == null || clientIdStr.isEmpty()) return;
        try {
            int clientId = Integer.parseInt(clientIdStr);
            if (clientId > 0) {
                ClientInfo client = ClientManager.getInstance().getClientInfo(clientId);
                if (client == null) return;
                ClientManager.getInstance().setCurrentClient(client);
                PaymentManager.getInstance().resetAllOptions();
                PaymentManager.getInstance().resetPartialOptions();
                ClientManager.getInstance().notifyClientChanged();
            }
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().log(e);
        }
    }
}
