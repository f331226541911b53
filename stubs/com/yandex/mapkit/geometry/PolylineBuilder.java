package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Yandex MapKit's PolylineBuilder: collects points into a Polyline. */
public class PolylineBuilder {

    private final List<Point> points = new ArrayList<>();

    public PolylineBuilder append(Point point) {
        points.add(point);
        return this;
    }

    public Polyline build() {
        return new Polyline(points);
    }
}
