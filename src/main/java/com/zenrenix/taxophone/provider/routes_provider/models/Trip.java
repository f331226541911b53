package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One trip of a route-transport line: the stops it calls at on the way there and on the way back,
 * with its times there.
 */
@Keep
public class Trip {

    @SerializedName("direct_way")
    private RoutePoint[] directWay;
    @SerializedName("back_way")
    private RoutePoint[] backWay;

    public RoutePoint[] getDirectWay() {
        return directWay;
    }

    public RoutePoint[] getBackWay() {
        return backWay;
    }
}
