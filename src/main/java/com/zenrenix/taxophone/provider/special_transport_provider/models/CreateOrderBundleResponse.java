package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of createOrderBundle: the id the server gave the new bundle under data.order_bundle_id
 * (0 when the answer carries none).
 */
@Keep
public class CreateOrderBundleResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    public long getOrderBundleId() {
        return data != null ? data.orderBundleId : 0L;
    }

    @Keep
    static class Data {
        @SerializedName("order_bundle_id")
        long orderBundleId;
    }
}
