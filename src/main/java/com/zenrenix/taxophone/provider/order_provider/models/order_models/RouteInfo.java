package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What the server suggests when an order's route can't be taken as it is: route-transport lines
 * that go the way asked for, and the stops to get on and off at. Stop ids of 0 or none mean the
 * server has no stop to suggest.
 */
@Keep
public class RouteInfo {

    @SerializedName("route_suggests")
    private List<RouteSuggest> routeSuggests;
    @SerializedName("source_stop_id")
    private Long sourceStopId;
    @SerializedName("dest_stop_id")
    private Long destStopId;

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }

    public Long getSourceStopId() {
        return sourceStopId;
    }

    public Long getDestStopId() {
        return destStopId;
    }
}
