package geo;

/**
 * Turns distances on the ground into degrees.
 */
public final class DegreeConverter {

    /** Metres in one degree of latitude, and of longitude on the equator. */
    private static final double METERS_PER_DEGREE = 111_320d;

    private DegreeConverter() {
    }

    /**
     * How many degrees of longitude the given metres make at the given latitude (a degree of
     * longitude shrinks towards the poles: 1000 m are about 0.009° on the equator and 0.016° at
     * 55°).
     */
    public static double metersToLongitudeDegrees(int meters, double latitude) {
        double cos = Math.cos(Math.toRadians(latitude));
        if (Math.abs(cos) < 1e-9) {
            return 0;
        }
        return meters / (METERS_PER_DEGREE * cos);
    }
}
