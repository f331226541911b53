package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

public class OrderForCreatingRequest {
}
