package circles;

import android.location.Location;

/** Circle tests on the earth's surface. */
public final class CircleUtils {
    private CircleUtils() {
    }

    /** Whether the first point lies within radiusMeters of the second (great-circle distance). */
    public static boolean isWithinRadius(double latitude, double longitude,
                                         double centerLatitude, double centerLongitude, double radiusMeters) {
        final float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, centerLatitude, centerLongitude, distance);
        return distance[0] <= radiusMeters;
    }
}
