package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A call of a trip at a stop: the stop and the time the bus is there ("HH:mm").
 */
@Keep
public class RoutePoint {

    @SerializedName("stop")
    private Stop stop;
    @SerializedName("time")
    private String time;

    public Stop getStop() {
        return stop;
    }

    public String getTime() {
        return time;
    }
}
