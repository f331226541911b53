package com.zenrenix.taxophone.provider.order_canceling_provider.models;

public class OrderCancelReason {
}
