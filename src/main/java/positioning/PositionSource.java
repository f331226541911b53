package positioning;

/** Anything that has a position on the map (0, 0 standing for "no position"). */
public interface PositionSource {
    double getLatitude();

    double getLongitude();
}
