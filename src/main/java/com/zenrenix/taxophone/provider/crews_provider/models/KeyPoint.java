package com.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import java.util.Calendar;
import text.DateUtils;

/**
 * A point a crew passed, with the time it was there; the map moves the car marker from one to the next.
 */
@Keep
public class KeyPoint {

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("time")
    private String time;
    @SerializedName("duration")
    private long duration;
    private transient LatLng latLng;
    private transient long actualDuration;
    private transient long startTimestamp;

    public LatLng getLatLng() {
        if (latLng == null) {
            latLng = new LatLng(latitude, longitude);
        }
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
        if (latLng != null) {
            this.latitude = latLng.latitude;
            this.longitude = latLng.longitude;
        }
    }

    public long getActualDuration() {
        return actualDuration;
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Calendar getTimeInCalendarFormat() {
        return DateUtils.parseIso8601(time);
    }

    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }

    public boolean sameCoordinates(KeyPoint other) {
        return other != null && Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    /** The bearing from this point to the next, in degrees from north; 0 when they are the same point. */
    public float getValidRotation(KeyPoint next) {
        if (next == null || sameCoordinates(next)) {
            return 0f;
        }
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(next.latitude);
        double dLon = Math.toRadians(next.longitude - longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getDuration() {
        return duration;
    }

}
