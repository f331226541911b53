package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An event drivers or clients reported on the road (a jam, an accident, a closed street): its kind
 * ({@link RoadEventType} id), where it is and the reporter's comment.
 */
@Keep
public class RoadEvent {

    @SerializedName("id")
    private long id;
    @SerializedName("type_id")
    private long typeId;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("comment")
    private String comment;

    public long getId() {
        return id;
    }

    public long getTypeId() {
        return typeId;
    }

    /** Where the event is, for its map marker. */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getComment() {
        return comment;
    }
}
