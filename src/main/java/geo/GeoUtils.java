package geo;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

public abstract class GeoUtils {

    /**
     * wishedRadius is in meters; it becomes the corner distance in PositionBounds.
     */
    public static Bounds createBounds(GeoPosition position, double wishedRadius) {
        return new PositionBounds(position, wishedRadius);
    }

    public static double metersToLongitudeDegrees(double distanceInMeters, double atLatitude) {
        double lat = atLatitude * (Math.PI / 180.0);
        // At latitude 0 this is 111132.92 − 559.82 + 1.175 − 0.0023 ≈ 110574.27 m, so 1000 m ≈
        // 0.00904 degrees.
        double metersPerDegree = 111132.92 + -559.82 * Math.cos(2 * lat) + 1.175 * Math.cos(4 * lat) + -0.0023 * Math.cos(6 * lat);
        return distanceInMeters / metersPerDegree;
    }
}
