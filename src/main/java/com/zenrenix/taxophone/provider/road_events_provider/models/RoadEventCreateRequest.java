/*
 * Immutable report of a road event, sent when Gson turns it into the request body in
 * VelvaDexLoader.a; the SerializedName keys are the JSON names the server reads. The default Gson
 * there skips null fields, so a null comment leaves the "comment" key out.
 */
package com.zenrenix.taxophone.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A road event the client reports: its kind, where it is and an optional comment. */
@Keep
public class RoadEventCreateRequest {

    @SerializedName("type_id")
    private final long typeId;
    @SerializedName("lat")
    private final double latitude;
    @SerializedName("lon")
    private final double longitude;
    @SerializedName("comment")
    private final String comment;

    /**
     * Nothing is checked here; a report without a comment passes null.
     */
    public RoadEventCreateRequest(long typeId, double latitude, double longitude, String comment) {
        this.typeId = typeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.comment = comment;
    }

    public long getTypeId() {
        return typeId;
    }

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
