/*
 * Holds the data part of a getCarsForOrderBundle answer as Gson fills it through the
 * @SerializedName keys. There are only getters and no setters, so every value is what the server
 * sent. A key missing from the answer leaves Java's default: false, 0 or null.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The data of getCarsForOrderBundle: the vehicles offered for the bundle, the time they are
 * offered from, and whether the request had data the server could not accept.
 */
@Keep
public class CarsForOrderBundleResponse {
    /**
     * A missing "success" key reads as false, the same as an explicit failure.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("nearest_available_time")
    private String nearestAvailableTime;

    @SerializedName("priority")
    private int priority;

    @SerializedName("duration")
    private int duration;

    @SerializedName("start_time_from_tm")
    private String startTimeFromTM;

    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode;

    /**
     * When true, incorrectDataMsg carries the server's text. When the key is missing it stays
     * false.
     */
    @SerializedName("incorrect_data")
    private boolean incorrectData;

    @SerializedName("incorrect_data_msg")
    private String incorrectDataMsg;

    /**
     * Null, not an empty list, when the answer has no "vehicles" key, so callers must check it
     * before iterating.
     */
    @SerializedName("vehicles")
    private List<VehicleItem> vehicles;

    public boolean isSuccess() {
        return success;
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public int getDuration() {
        return duration;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    public List<VehicleItem> getVehicles() {
        return vehicles;
    }
}
