package geo;

/** A city's area as a closed polygon: its corner points in order, the last joined to the first. */
public class GeoPolygon {
    private final GeoPoint[] points;

    public GeoPolygon(GeoPoint[] points) {
        this.points = points != null ? points.clone() : new GeoPoint[0];
    }

    public GeoPoint[] getPoints() {
        return points.clone();
    }
}
