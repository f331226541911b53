/*
 * Static helpers that build a Bounds around a position for a given radius, and convert an
 * east-west distance in meters to degrees of longitude at a latitude.
 */
package geo;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

public abstract class GeoUtils {

    public static Bounds createBounds(GeoPosition position, double wishedRadius) {
        return new PositionBounds(position, wishedRadius);
    }

    /**
     * Degrees per meter rise with latitude as the cosine terms shrink. Near the poles the divisor
     * nears zero and the result grows very large.
     */
    public static double metersToLongitudeDegrees(double distanceInMeters, double atLatitude) {
        double lat = atLatitude * (Math.PI / 180.0);
        // At latitude 0 this is 111412.84 − 93.5 + 0.118 ≈ 111319.46 m, so 1000 m ≈
        // 0.00898 degrees.
        double metersPerDegree = 111412.84 * Math.cos(lat) + -93.5 * Math.cos(3 * lat) + 0.118 * Math.cos(5 * lat);
        return distanceInMeters / metersPerDegree;
    }
}
