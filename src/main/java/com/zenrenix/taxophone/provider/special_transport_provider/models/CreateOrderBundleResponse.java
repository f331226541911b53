package com.zenrenix.taxophone.provider.special_transport_provider.models;

public class CreateOrderBundleResponse {
}
