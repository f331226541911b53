/*
 * Finds the smallest latitude/longitude rectangle around a list of GeoPoints and keeps its four
 * edges as immutable values. Only fromPoints can build one, because the constructor is private.
 */
package geo;

import java.util.List;

/**
 * A simple bounding box class.
 */
class BoundingBox {
    private final double maxLatitude;
    private final double minLatitude;
    private final double maxLongitude;
    private final double minLongitude;

    /**
     * Argument order is max latitude, max longitude, min latitude, min longitude, which differs
     * from the field order.
     */
    private BoundingBox(double maxLatitude, double maxLongitude, double minLatitude, double minLongitude) {
        this.maxLatitude = maxLatitude;
        this.minLatitude = minLatitude;
        this.maxLongitude = maxLongitude;
        this.minLongitude = minLongitude;
    }


    /**
     * Given a list of points, returns the smallest rectangle that contains all the points listed.
     */
    static BoundingBox fromPoints(List<GeoPoint> points) {
        // Starting at the extremes lets the first point replace all four values. An empty list
        // leaves min at MAX_VALUE and max at -MAX_VALUE, an inverted box.
        double minLatitude = Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not
        // the most negative.
        double maxLatitude = -Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        // Example: points (10, 20) and (12, 18) give latitude 10 to 12 and longitude 18 to 20.
        for (GeoPoint p : points) {
            double lat = p.getLatitude();
            double lng = p.getLongitude();
            minLatitude = Math.min(minLatitude, lat);
            minLongitude = Math.min(minLongitude, lng);
            maxLatitude = Math.max(maxLatitude, lat);
            maxLongitude = Math.max(maxLongitude, lng);
        }
        return new BoundingBox(maxLatitude , maxLongitude, minLatitude, minLongitude);
    }

    double getMaxLatitude() {
        return maxLatitude;
    }

    double getMinLatitude() {
        return minLatitude;
    }

    double getMaxLongitude() {
        return maxLongitude;
    }

    double getMinLongitude() {
        return minLongitude;
    }
}
