package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One vehicle the client already picked, as getCarsForOrderBundle is asked about it: its crew
 * group and, when the vehicle was offered for a time, that time (ISO 8601, null when none).
 */
@Keep
public class RequestedGroup {
    @SerializedName("crew_group_id")
    private final int crewGroupId;

    @SerializedName("start_time")
    private final String startTime;

    @SerializedName("finish_time")
    private final String finishTime;

    public RequestedGroup(int crewGroupId, String startTime, String finishTime) {
        this.crewGroupId = crewGroupId;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }
}
