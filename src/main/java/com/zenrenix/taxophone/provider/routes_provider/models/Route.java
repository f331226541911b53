package com.zenrenix.taxophone.provider.routes_provider.models;

import android.graphics.Color;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A route-transport line of the city: its path on the map, its stops on the way there and on the
 * way back, and its trips.
 */
@Keep
public class Route {

    /** The line colour when the server sends none or one that doesn't parse. */
    private static final int DEFAULT_COLOR = Color.rgb(0x1E, 0x88, 0xE5);

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("color")
    private String color;
    @SerializedName("coordinates")
    private MapGeoPosition[] coordinates;
    @SerializedName("direct_way_stops")
    private Stop[] directWayStops;
    @SerializedName("back_way_stops")
    private Stop[] backWayStops;
    @SerializedName("trips")
    private Trip[] trips;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The line colour as an ARGB int, from the server's "#RRGGBB" text. */
    public int getColor() {
        if (color != null && !color.isEmpty()) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException ignored) {
                // an unknown colour name falls back to the default
            }
        }
        return DEFAULT_COLOR;
    }

    public MapGeoPosition[] getCoordinates() {
        return coordinates;
    }

    public Stop[] getDirectWayStops() {
        return directWayStops;
    }

    public Stop[] getBackWayStops() {
        return backWayStops;
    }

    public Trip[] getTrips() {
        return trips;
    }

    /** Every stop of the line once: the direct way in order, then the back-way stops not met yet. */
    public List<Stop> getStops() {
        List<Stop> stops = new ArrayList<>();
        addStops(stops, directWayStops);
        addStops(stops, backWayStops);
        return stops;
    }

    private static void addStops(List<Stop> target, Stop[] source) {
        if (source == null) {
            return;
        }
        for (Stop stop : source) {
            if (stop != null && !target.contains(stop)) {
                target.add(stop);
            }
        }
    }
}
