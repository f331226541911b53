/*
 * Keeps one process-wide registry of created orders keyed by order id, plus the id of the order
 * the user is working with. The list setter replaces the whole registry from server state
 * responses and carries device-only data of the active order across. setActive creates a
 * placeholder entry when the active id is not yet registered. getActive resolves the id against
 * the current map on each call, so an active id whose order vanished after a refresh yields null.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.util.LongSparseArray;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import orders.OrderManager2;

/**
 * This class holds all orders that have been created as well as active order.
 */
@Keep
public class CreatedOrders {

  private static CreatedOrders instance;

  /**
   * Null means no active order; a non-null value may still point at an id absent from ORDERS.
   */
  private Long activeOrderId; // ID of current active ORDER by user
  private final LongSparseArray<CreatedOrder> ORDERS = new LongSparseArray<>(); // All created orders

  private CreatedOrders() {
    // no-op
  }

  /**
   * Creates the single instance lazily, with double-checked locking on the class object.
   */
  public static CreatedOrders getInstance() {
    if (instance == null) {
      synchronized (CreatedOrders.class) {
        if (instance == null) {
          instance = new CreatedOrders();
        }
      }
    }
    return instance;
  }

  /**
   * Add new order in visual orders list
   */
  public void set(CreatedOrder order) {
    // Keyed by order id, so an order with an id already present replaces the stored one.
    ORDERS.put(order.getOrderId(), order);
  }

  /**
   * Set all orders in visuals orders list
   */
  public void set(List<OrderForStateResponse> orderForStateResponses) {
    // Captures the active order's locally held fields before the map is cleared, since orders
    // rebuilt from responses do not carry them; -1 marks that there was no active order.
    CreatedOrder createdOrder = getActive();
    long activOrderId = -1;
    TaxophoneTimeZone taxophoneTimeZone = null;
    Location correctLocation = null;
    Location specifiedLocation = null;
    List<Integer> refusedList = null;
    MapGeoPosition[] track = null;
    if (createdOrder != null) {
      activOrderId = getActive().getOrderId();
      taxophoneTimeZone = getActive().getDepartureTimezone();
      correctLocation = getActive().getCorrectedLocation();
      refusedList = getActive().getRefusedList();
      track = getActive().getTrack();
      specifiedLocation = getActive().getSpecifiedLocation();
    }
    // change all orders
    ORDERS.clear();

    for (OrderForStateResponse response: orderForStateResponses) {
      CreatedOrder order = new CreatedOrder(response);

      // Only the order whose id matches the previous active id gets the saved timezone, locations,
      // refused list and track back; its combine flags come from the new response.
      if ((activOrderId != -1) && (order.getOrderId() == activOrderId)) {
        order.setDepartureTimezone(taxophoneTimeZone);
        order.setCorrectedLocation(correctLocation);
        order.setSpecifiedLocation(specifiedLocation);
        order.setCanBeCombined(response.isCanBeCombined());
        order.setPartOfCombined(response.isPartOfCombined());
        // A null or empty saved refused list is skipped, leaving whatever the rebuilt order holds.
        if ((refusedList != null) && (!refusedList.isEmpty())) {
          order.setRefusedList(refusedList);
        }
        order.setTrack(track);
      }

      // Passes the active order from before the refresh, not the rebuilt one, as the first
      // argument.
      order.setNeedToGetOrderTrack(OrderManager2.getInstance().isNeedToGetOrderTrack(createdOrder, order));

      ORDERS.put(order.getOrderId(), order);
    }
  }

  /**
   * method clears field activeOrderId
   */
  public void clearActive() {
    activeOrderId = null;
  }

  /**
   * Get current active order.
   */
  public CreatedOrder getActive() {
    if (activeOrderId == null) {
      return null;
    }

    try {
      // Returns null when the id has no entry in the map.
      return ORDERS.get(activeOrderId);
    } catch (Exception exception) {
      ErrorLogger.getInstance()
          .log(exception);

      return null;
    }
  }

  /**
   * Get all orders that have been created as well as active order
   */
  public List<CreatedOrder> getOrders() {
    List<CreatedOrder> orders = new ArrayList<>();

    // Builds a new list on each call, so callers can change it without touching the registry.
    for (int i = 0; i < ORDERS.size(); i++) {
      try {
        orders.add(ORDERS.valueAt(i));
      } catch (ArrayIndexOutOfBoundsException exception) {
        ErrorLogger.getInstance()
            .log(exception);
      }
    }

    return orders;
  }

  public List<CreatedOrder> getTaxophoneOrders() {
    List<CreatedOrder> result = new ArrayList<>();

    for (int i = 0; i < ORDERS.size(); i++) {
      final CreatedOrder createdOrder = ORDERS.valueAt(i);
      // Null values are skipped here, while getOrders copies them as they are.
      if (createdOrder == null) {
        continue;
      }

      if (createdOrder.isTaxophoneOrder()) {
        try {
          result.add(createdOrder);
        } catch (ArrayIndexOutOfBoundsException exception) {
          ErrorLogger.getInstance()
              .log(exception);
        }
      }
    }

    return result;
  }

  /**
   * Method checks if the order{@link Order} is active.
   */
  public boolean isOrderActive(final Order order) {
    // An order id of 0 is never reported as active, even if activeOrderId is also 0.
    return order.getOrderId() != 0L
        && activeOrderId != null
        && order.getOrderId() == activeOrderId;
  }

  /**
   * Method removes order from list -> allOrders = {@link CreatedOrders#ORDERS}
   */
  public void remove(CreatedOrder order) {
    if (order == null) {
      return;
    }

    long cellNumIndex = order.getOrderId();
    // Clears the active id first when the removed order is the active one, so the registry stops
    // reporting an active order.
    if (activeOrderId != null && activeOrderId == cellNumIndex) {
      activeOrderId = null;
    }

    ORDERS.remove(cellNumIndex);
  }

  /**
   * Method sets that order is active one.
   */
  public void setActive(long activeOrderId, int clientId, List<AddressAfterCreating> addresses, boolean canBeCombined, boolean isPartOfCombined) {
    // The id is stored before the lookup so getActive resolves the new id; when no order exists, a
    // placeholder is built from the arguments and registered, otherwise only the combine flags are
    // refreshed and clientId and addresses are ignored.
    this.activeOrderId = activeOrderId;

    if (getActive() == null) {
      CreatedOrder createdOrder = new CreatedOrder();
      createdOrder.setOrderId(activeOrderId);
      createdOrder.setClientId(clientId);
      createdOrder.setCanBeCombined(canBeCombined);
      createdOrder.setPartOfCombined(isPartOfCombined);
      if (addresses != null) {
        createdOrder.setAddresses(addresses);
      }
      set(createdOrder);
    } else {
      getActive().setCanBeCombined(canBeCombined);
      getActive().setPartOfCombined(isPartOfCombined);
    }
  }

}
