package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of getOrderBundleOrders: the orders of one bundle under data.orders.
 */
@Keep
public class JaldaToOrderResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    /** The bundle's orders, empty when the answer carries none. */
    public List<JaldaToOrder> getOrders() {
        return data != null && data.orders != null ? data.orders : new ArrayList<>();
    }

    @Keep
    static class Data {
        @SerializedName("orders")
        List<JaldaToOrder> orders;
    }
}
