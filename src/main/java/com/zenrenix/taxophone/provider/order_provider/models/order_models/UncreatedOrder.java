package com.zenrenix.taxophone.provider.order_provider.models.order_models;

public class UncreatedOrder {
}
