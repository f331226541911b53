/*
 * Builds a Bounds around a position. It moves radius meters from the center at bearings 225
 * (south-west) and 45 (north-east), then takes the bounding box of those two corners. The
 * half-diagonal is therefore the radius, not the half-side.
 */
package geo;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

import java.util.ArrayList;
import java.util.Arrays;

public class PositionBounds implements Bounds {
    private final double maxLatitude;
    private final double maxLongitude;
    private final double minLatitude;
    private final double minLongitude;

    public PositionBounds(GeoPosition position, double radius) {
        final GeoPoint center = position.convertToOsmGeoPoint();
        // Example at the equator with 1000 m: each corner lies about 707 m north or south and east
        // or west, so latitude spans ±0.00635 degrees.
        final GeoPoint left = center.destination(radius, 225.0);
        final GeoPoint right = center.destination(radius, 45);

        ArrayList<GeoPoint> points = new ArrayList<>(Arrays.asList(left, right));
        BoundingBox box = BoundingBox.fromPoints(points);
        maxLatitude = box.getMaxLatitude();
        maxLongitude = box.getMaxLongitude();
        minLatitude = box.getMinLatitude();
        minLongitude = box.getMinLongitude();
    }

    @Override
    public double getMinLatitude() {
        return minLatitude;
    }

    @Override
    public double getMinLongitude() {
        return minLongitude;
    }

    @Override
    public double getMaxLatitude() {
        return maxLatitude;
    }

    @Override
    public double getMaxLongitude() {
        return maxLongitude;
    }
}
