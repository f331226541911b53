package text;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.maps.android.SphericalUtil;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.Random;

import geo.DefaultGeoPoint;
import location.LocationProvider;
import orders.OrderManager2;

/**
 * Geometry on the map: distances and bearings on the earth's surface, the centre and extremes of
 * a set of points, comparing positions at the map's precision, and the crews' distances to an
 * order.
 */
public class GeoUtils {
    /** Positions closer than this (degrees, about 0.1 m) are the same place. */
    private static final double SAME_PLACE_DEGREES = 1e-6;
    /** Speed the arrival time is worked out with: 500 metres a minute (30 km/h in town). */
    private static final double METRES_PER_MINUTE = 500.0;

    private static final Random RANDOM = new Random();
    private static final Gson GSON = new Gson();

    /** Compass directions for {@link #getExtremePoint}. */
    public enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /** Moves a marker between two positions along the straight line between them. */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng start, LatLng end) {
            return new LatLng(start.latitude + (end.latitude - start.latitude) * fraction,
                    start.longitude + (end.longitude - start.longitude) * fraction);
        }
    }

    /** The initial bearing from one position to another, degrees clockwise from north (0..360). */
    public float getBearing(LatLng from, LatLng to) {
        final double heading = SphericalUtil.computeHeading(from, to);
        return (float) ((heading + 360.0) % 360.0);
    }

    /** Great-circle distance in kilometres (callers compare it, times 1000, with radii in metres). */
    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        final float[] result = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, result);
        return result[0] / 1000d;
    }

    public static boolean isSameLocation(double latitude1, double longitude1, double latitude2, double longitude2) {
        return Math.abs(latitude1 - latitude2) < SAME_PLACE_DEGREES && Math.abs(longitude1 - longitude2) < SAME_PLACE_DEGREES;
    }

    /** Both null, or the same place. */
    public static boolean isSameLocation(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        return isSameLocation(first.latitude, first.longitude, second.latitude, second.longitude);
    }

    /** The middle of the box around the positions that have coordinates; null when none has. */
    public static LatLng getCenter(MapGeoPosition[] positions) {
        final LatLng north = getExtremePoint(positions, Direction.NORTH);
        if (north == null) {
            return null;
        }
        final LatLng south = getExtremePoint(positions, Direction.SOUTH);
        final LatLng east = getExtremePoint(positions, Direction.EAST);
        final LatLng west = getExtremePoint(positions, Direction.WEST);
        return new LatLng((north.latitude + south.latitude) / 2.0, (east.longitude + west.longitude) / 2.0);
    }

    /** The position (with coordinates) farthest in the direction; null when none has coordinates. */
    public static LatLng getExtremePoint(MapGeoPosition[] positions, Direction direction) {
        MapGeoPosition extreme = null;
        if (positions != null) {
            for (MapGeoPosition position : positions) {
                if (position == null || !position.withCoordinates()) {
                    continue;
                }
                if (extreme == null || isBeyond(position, extreme, direction)) {
                    extreme = position;
                }
            }
        }
        return extreme != null ? new LatLng(extreme.getLatitude(), extreme.getLongitude()) : null;
    }

    private static boolean isBeyond(MapGeoPosition position, MapGeoPosition than, Direction direction) {
        switch (direction) {
            case NORTH:
                return position.getLatitude() > than.getLatitude();
            case SOUTH:
                return position.getLatitude() < than.getLatitude();
            case EAST:
                return position.getLongitude() > than.getLongitude();
            default:
                return position.getLongitude() < than.getLongitude();
        }
    }

    /** The point halfway along the great circle between the two positions. */
    public static MapGeoPosition midpoint(double latitude1, double longitude1, double latitude2, double longitude2) {
        final LatLng middle = SphericalUtil.interpolate(new LatLng(latitude1, longitude1), new LatLng(latitude2, longitude2), 0.5);
        return new MapGeoPosition(middle.latitude, middle.longitude);
    }

    /** A point at the distance (metres) from the location in a random direction. */
    public static Location randomPointAtDistance(Location from, double distance) {
        if (from == null) {
            return null;
        }
        final LatLng target = SphericalUtil.computeOffset(new LatLng(from.getLatitude(), from.getLongitude()),
                distance, RANDOM.nextDouble() * 360.0);
        final Location point = new Location(from.getProvider());
        point.setLatitude(target.latitude);
        point.setLongitude(target.longitude);
        return point;
    }

    /**
     * Works out each crew's distance (metres) to the created order's departure, or with
     * toDeparture unset to the device's position, and with withArrivalTime the minutes the crew
     * needs to get there. The crews are replaced in the list by their updated copies; crews or a
     * target without a position are left as they are.
     */
    public static void calculateDistances(List<CrewInfo> crews, boolean toDeparture, boolean withArrivalTime) {
        if (crews == null) {
            return;
        }
        double targetLatitude = 0.0;
        double targetLongitude = 0.0;
        if (toDeparture) {
            final CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            final AddressAfterCreating departure = order != null ? order.getDepartureAddress() : null;
            if (departure != null && departure.withCoordinates()) {
                targetLatitude = departure.getLatitude();
                targetLongitude = departure.getLongitude();
            }
        } else {
            final Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null) {
                targetLatitude = location.getLatitude();
                targetLongitude = location.getLongitude();
            }
        }
        if (targetLatitude == 0.0 && targetLongitude == 0.0) {
            return;
        }
        for (int i = 0; i < crews.size(); i++) {
            final CrewInfo crew = crews.get(i);
            if (crew == null || !crew.withCoordinates()) {
                continue;
            }
            final double metres = distance(crew.getLatitude(), crew.getLongitude(), targetLatitude, targetLongitude) * 1000d;
            final JsonObject json = GSON.toJsonTree(crew).getAsJsonObject();
            json.addProperty("distance", (int) Math.round(metres));
            if (withArrivalTime) {
                json.addProperty("source_time", (int) Math.ceil(metres / METRES_PER_MINUTE));
            }
            crews.set(i, GSON.fromJson(json, CrewInfo.class));
        }
    }

    /** Where a map opens: the device's position when known, else the default point. */
    public static MapGeoPosition getInitialMapPosition() {
        final Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            return new MapGeoPosition(location.getLatitude(), location.getLongitude());
        }
        return DefaultGeoPoint.getInstance().getPosition();
    }
}
