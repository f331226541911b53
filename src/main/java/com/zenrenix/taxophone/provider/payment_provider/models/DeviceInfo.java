package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The device data the payment gateway asks for a card transaction (its "device check"), as the
 * server's getDeviceInfo answers it; {@link #getEmpty()} stands in where the gateway needs none.
 */
public class DeviceInfo {
    private static final DeviceInfo EMPTY = new DeviceInfo();

    @SerializedName("tran_id")
    private String tranId;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("device_data")
    private String deviceData;

    /** No device data: nothing to send to the gateway. */
    public static DeviceInfo getEmpty() {
        return EMPTY;
    }
}
