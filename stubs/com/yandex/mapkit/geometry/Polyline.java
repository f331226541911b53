package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Yandex MapKit's Polyline: a line through points. */
public class Polyline {

    private final List<Point> points;

    public Polyline(List<Point> points) {
        this.points = new ArrayList<>(points);
    }

    public List<Point> getPoints() {
        return points;
    }
}
