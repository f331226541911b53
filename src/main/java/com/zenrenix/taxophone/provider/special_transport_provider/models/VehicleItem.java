package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One vehicle offered for a bundle: its crew group, the crew, car and driver that would come,
 * whether it is free, and the time it is offered for (ISO 8601 strings).
 */
@Keep
public class VehicleItem {
    @SerializedName("crew_group_id")
    private int crewGroupId;

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("car_id")
    private int carId;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("available")
    private boolean available;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("finish_time")
    private String finishTime;

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getCarId() {
        return carId;
    }

    public int getDriverId() {
        return driverId;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }
}
