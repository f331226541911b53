package com.yandex.mapkit.geometry;

/** Stand-in for Yandex MapKit's Geometry: here, an area given by its bounding box. */
public class Geometry {

    private final BoundingBox boundingBox;

    private Geometry(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public static Geometry fromBoundingBox(BoundingBox boundingBox) {
        return new Geometry(boundingBox);
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
