package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A kind of road event the client can report (accident, road works...), as the server lists them. */
@Keep
public class RoadEventType {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;

    public RoadEventType(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
