package coordinates;

/** Tells real positions from missing or impossible ones. */
public final class CoordinatesValidator {
    private CoordinatesValidator() {
    }

    /**
     * A position is valid when both values are numbers within the earth's ranges (latitude -90 to
     * 90, longitude -180 to 180) and it is not 0, 0, which stands for "no position".
     */
    public static boolean isValid(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) {
            return false;
        }
        return latitude != 0.0 || longitude != 0.0;
    }
}
