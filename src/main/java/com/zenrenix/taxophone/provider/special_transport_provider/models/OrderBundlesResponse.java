package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of getOrderBundles: the client's current bundles under data.order_bundles.
 */
@Keep
public class OrderBundlesResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    /** The bundles, empty when the answer carries none. */
    public List<OrderBundle> getOrderBundles() {
        return data != null && data.orderBundles != null ? data.orderBundles : new ArrayList<>();
    }

    @Keep
    static class Data {
        @SerializedName("order_bundles")
        List<OrderBundle> orderBundles;
    }
}
