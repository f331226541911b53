/*
 * Read-only rectangle given by its minimum and maximum latitude and longitude.
 */
package geo;

public interface Bounds {

    double getMinLatitude();

    double getMinLongitude();

    double getMaxLatitude();

    double getMaxLongitude();
}
