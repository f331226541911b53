package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import types.AddressType;

/**
 * Which address of the order being made the user picked in the main menu's address list: the
 * pickup point or one of the destinations (index counts destinations from 0).
 */
public class AddressIndex {

    private final AddressType type;
    private final int index;

    public AddressIndex(AddressType type, int index) {
        this.type = type;
        this.index = index;
    }

    public AddressType getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public boolean isDeparture() {
        return type == AddressType.DEPARTURE || type == AddressType.DEPARTURE_ENTRANCE_IN_FOCUS;
    }
}
