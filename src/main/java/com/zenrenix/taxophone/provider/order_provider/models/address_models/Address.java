package com.zenrenix.taxophone.provider.order_provider.models.address_models;

/**
 * What every address of an order has, before and after the order is made: a place on the map that
 * can be read and moved.
 */
public interface Address {

    double getLatitude();

    double getLongitude();

    void setLatitude(double latitude);

    void setLongitude(double longitude);
}
