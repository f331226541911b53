/*
 * Static geographic helpers. Two of them compute the great-circle midpoint of two coordinates,
 * returned either as a MapGeoPosition or as an android Location. The others test whether a
 * location falls inside a city: by polygon through PolygonUtils, by city circle or company radius
 * through CircleUtils, or by a default point and radius from DefaultGeoPoint when the city has no
 * circle. Each ispolygonOptional flag makes only the polygon decide.
 */
package geo;

import android.location.Location;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import geo.GeoPolygon;
import polygons.PolygonUtils;
import circles.CircleUtils;
import geo.DefaultGeoPoint;

public abstract class LocationUtils {

    /**
     * Despite the name, this returns the great-circle midpoint of the two points, in degrees.
     * Example: (0, 0) and (0, 90) give x = 0 and y = 1, so lat3 = 0 and lon3 = atan2(1, 1) = 45
     * degrees.
     */
    public static MapGeoPosition destinationPosition(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        // lon2 is never converted, because only its difference from lon1 is used, and that
        // difference is already in radians.
        lon1 = Math.toRadians(lon1);

        double x = Math.cos(lat2) * Math.cos(dLon);
        double y = Math.cos(lat2) * Math.sin(dLon);

        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + x) * (Math.cos(lat1) + x) + y * y));
        double lon3 = lon1 + Math.atan2(y, Math.cos(lat1) + x);

        return new MapGeoPosition(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * Same midpoint as destinationPosition, returned as a Location with an empty provider name;
     * only latitude and longitude are set.
     */
    public static Location destinationLocation(double lat1, double lon1, double lat2, double lon2) {
        Location destinationPosition = new Location("");

        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        double x = Math.cos(lat2) * Math.cos(dLon);
        double y = Math.cos(lat2) * Math.sin(dLon);

        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + x) * (Math.cos(lat1) + x) + y * y));
        double lon3 = lon1 + Math.atan2(y, Math.cos(lat1) + x);

        destinationPosition.setLatitude(Math.toDegrees(lat3));
        destinationPosition.setLongitude(Math.toDegrees(lon3));

        return destinationPosition;
    }

    public static boolean containsCityNamed(String requiredCityStringName, List<CityInfo> cityFromZone) {
        // A null or empty list or name gives false.
        if (cityFromZone == null || cityFromZone.isEmpty() || requiredCityStringName == null || requiredCityStringName.isEmpty()) {
            return false;
        } else {
            for (CityInfo loopCity : cityFromZone) {
                // The match ignores case, and null entries in the list are skipped.
                if (loopCity != null && loopCity.getName().equalsIgnoreCase(requiredCityStringName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isInPolygonOrCircle(double lat, double lon, GeoPolygon polygon, CityInfo.CityCircle cityCircle) {
        return PolygonUtils.isPointInPolygon(new GeoPoint(lat, lon), polygon)
                || isInCircle(lat, lon, cityCircle);
    }

    /**
     * When ispolygonOptional is true only the polygon result counts, although the circle test
     * still runs.
     */
    public static boolean isInCityArea(Location loc, CityInfo city, boolean ispolygonOptional) {
        final double lat = loc.getLatitude();
        final double lng = loc.getLongitude();
        boolean fromPolygon = PolygonUtils.isPointInPolygon(new GeoPoint(lat, lng), city.getPolygon());
        boolean fromCircle = isInCircle(lat, lng, city.getCityCircle());
        if (ispolygonOptional) {
            return fromPolygon;
        } else {
            return fromPolygon || fromCircle;
        }
    }

    public static boolean isInCircle(double lat, double lng, CityInfo.CityCircle circle) {
        // A latitude or longitude of exactly 0.0 makes this return false, as do a missing circle
        // or a circle with no center.
        if (circle == null || (lat == 0.0) || (lng == 0.0) || !circle.centerExists()) {
            return false;
        } else {
            return CircleUtils.isWithinRadius(lat, lng, circle.getLatitude(), circle.getLongitude(), circle.getRadius());
        }
    }

    public static boolean isInCityCircle(Location loc, CityInfo foundCity) {
        if (foundCity == null || loc == null || loc.getLatitude() == 0.0 || loc.getLongitude() == 0.0) {
            return false;
        }
        CityInfo.CityCircle circle = foundCity.getCityCircle();

        if (circle == null || !circle.centerExists()) {
            return false;
        }

        return CircleUtils.isWithinRadius(loc.getLatitude(), loc.getLongitude(), circle.getLatitude(), circle.getLongitude(), circle.getRadius());
    }

    /**
     * This uses the company radius rather than the city radius. When the circle fails
     * isValidForRadiusCheck the location counts as inside, so the result is true.
     */
    public static boolean isInCompanyRadius(Location loc, CityInfo.CityCircle circle) {
        if (circle.isValidForRadiusCheck()) {
            return CircleUtils.isWithinRadius(loc.getLatitude(), loc.getLongitude(), circle.getLatitude(), circle.getLongitude(), circle.getCompanyRadius());
        }
        return true;
    }

    public static boolean isInCityOrNearby(Location loc, CityInfo city, boolean ispolygonOptional) {
        final double lat = loc.getLatitude();
        final double lng = loc.getLongitude();
        boolean fromPolygon = PolygonUtils.isPointInPolygon(new GeoPoint(lat, lng), city.getPolygon());
        CityInfo.CityCircle circle = city.getCityCircle();
        MapGeoPosition center = DefaultGeoPoint.getInstance().getPosition();
        double radius = DefaultGeoPoint.getInstance().getRadius();
        boolean fromCircle;

        // A city without a circle is checked against the default point's position and radius
        // instead.
        if (circle == null) {
            fromCircle = CircleUtils.isWithinRadius(center.getLatitude(), center.getLongitude(), loc.getLatitude(), loc.getLongitude(), radius);
        } else {
            fromCircle = CircleUtils.isWithinRadius(circle.getLatitude(), circle.getLongitude(), loc.getLatitude(), loc.getLongitude(), circle.getRadius());
        }

        // With ispolygonOptional true, the circle or default-radius result computed above does not
        // affect the answer.
        if (ispolygonOptional) {
            return fromPolygon;
        } else {
            return fromPolygon || fromCircle;
        }
    }
}
