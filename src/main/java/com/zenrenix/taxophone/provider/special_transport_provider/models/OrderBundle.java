package com.zenrenix.taxophone.provider.special_transport_provider.models;

public class OrderBundle {
    public enum State { NEW }
}
