package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A stop of a route-transport line. Two stops are the same stop when their ids match, so a stop
 * met on both ways of a route is listed once.
 */
@Keep
public class Stop {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** False while both coordinates are 0, which the server sends for a stop it can't place. */
    public boolean withCoordinates() {
        return latitude != 0.0 || longitude != 0.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Stop) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
