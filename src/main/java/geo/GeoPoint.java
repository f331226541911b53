/*
 * Immutable latitude/longitude pair in degrees with two spherical helpers. destination moves the
 * point along a bearing, and distanceTo uses the haversine formula. Both treat the Earth as a
 * sphere of radius 6378137 m.
 */
package geo;

public class GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The bearing is measured clockwise from north: 0 raises the latitude and 90 raises the
     * longitude. Example: from (0, 0), 111319.49 m at 90 gives delta 0.017453 rad, which is 1
     * degree, so the result is (0, 1).
     */
    GeoPoint destination(double distanceInMeters, double angleInDegree) {
        final double EARTH_RADIUS_IN_METERS = 6378137.0;
        double delta = distanceInMeters / EARTH_RADIUS_IN_METERS;
        double theta = angleInDegree * (Math.PI / 180.0);

        double phi1 = latitude * (Math.PI / 180.0);
        double lambda1 = longitude * (Math.PI / 180.0);

        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
        double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));

        return new GeoPoint(phi2 / (Math.PI / 180.0), lambda2 / (Math.PI / 180.0));
    }

    public double distanceTo(GeoPoint point) {
        double lat1 = getLatitude();
        double lat2 = point.getLatitude();
        double lng1 = getLongitude();
        double lng2 = point.getLongitude();

        double phiLat1 = lat1 * (Math.PI / 180);
        double phiLat2 = lat2 * (Math.PI / 180);
        double lambdaLng1 = lng1 * (Math.PI / 180);
        double lambdaLng2 = lng2 * (Math.PI / 180);
        double dLat = phiLat2 - phiLat1;
        double dLng = lambdaLng2 - lambdaLng1;

        // Holds twice the radius, because the haversine distance is 2R·asin(√a).
        final double EARTH_RADIUS_IN_METERS = 6378137.0 * 2;

        // Capping at 1 stops rounding from pushing asin out of its domain, which would give NaN.
        // Example: (0, 0) to (0, 1) gives √a ≈ 0.008727, so the distance is about 111319 m.
        double distance = Math.min(1.0, Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
                Math.cos(phiLat1) * Math.cos(phiLat2) * Math.pow(Math.sin(dLng / 2), 2)));

        return EARTH_RADIUS_IN_METERS * Math.asin(distance);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
