package com.zenrenix.taxophone.provider.order_provider.models.address_models;

public class AddressAfterCreating {
    public enum AddressType { DEPARTURE, ARRIVAL }
}
