/*
 * Reads order-history settings from FeatureConfig: the orders_count number and whether order ids
 * show, the inverse of hide_order_id.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import customization.FeatureConfig;

public class OrdersHistorySettings {

  public int getOrdersCount() {
    return FeatureConfig.getInstance().getInt("orders_count");
  }

  public boolean isOrderIdShown() {
    return !FeatureConfig.getInstance().getBoolean("hide_order_id");
  }
}
