package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One vehicle of a bundle being created: its crew group, the time it was offered for (ISO 8601,
 * null when none), and the car, driver and crew the offer named.
 */
@Keep
public class RequestedGroupForCreateBundle {
    @SerializedName("crew_group_id")
    private final int crewGroupId;

    @SerializedName("start_time")
    private final String startTime;

    @SerializedName("finish_time")
    private final String finishTime;

    @SerializedName("car_id")
    private final int carId;

    @SerializedName("driver_id")
    private final int driverId;

    @SerializedName("crew_id")
    private final int crewId;

    public RequestedGroupForCreateBundle(int crewGroupId, String startTime, String finishTime, int carId, int driverId, int crewId) {
        this.crewGroupId = crewGroupId;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.carId = carId;
        this.driverId = driverId;
        this.crewId = crewId;
    }
}
