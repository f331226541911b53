package com.yandex.mapkit.geometry;

/** Stand-in for Yandex MapKit's BoundingBoxHelper: the smallest box around a line. */
public final class BoundingBoxHelper {

    private BoundingBoxHelper() {
    }

    public static BoundingBox getBounds(Polyline polyline) {
        double south = 90, west = 180, north = -90, east = -180;
        for (Point point : polyline.getPoints()) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        if (polyline.getPoints().isEmpty()) {
            return new BoundingBox(new Point(0, 0), new Point(0, 0));
        }
        return new BoundingBox(new Point(south, west), new Point(north, east));
    }
}
