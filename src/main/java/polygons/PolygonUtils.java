package polygons;

import geo.GeoPoint;
import geo.GeoPolygon;

/** Point-in-polygon tests on latitude/longitude, treating the coordinates as a plane. */
public final class PolygonUtils {
    private PolygonUtils() {
    }

    /**
     * Ray casting: a point is inside when a ray from it crosses the polygon's edges an odd number
     * of times. A missing polygon or one with fewer than three points contains nothing.
     */
    public static boolean isPointInPolygon(GeoPoint point, GeoPolygon polygon) {
        if (point == null || polygon == null) {
            return false;
        }
        final GeoPoint[] corners = polygon.getPoints();
        if (corners.length < 3) {
            return false;
        }
        final double x = point.getLongitude();
        final double y = point.getLatitude();
        boolean inside = false;
        for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
            final double xi = corners[i].getLongitude();
            final double yi = corners[i].getLatitude();
            final double xj = corners[j].getLongitude();
            final double yj = corners[j].getLatitude();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
