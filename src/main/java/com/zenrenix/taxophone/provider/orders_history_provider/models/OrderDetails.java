package com.zenrenix.taxophone.provider.orders_history_provider.models;

public class OrderDetails {
}
