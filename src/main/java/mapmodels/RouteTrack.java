package mapmodels;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * A route drawn on the map as a line: the planned route of an order, the track the car drove, a
 * bus route. It travels through the marker lists with the other markers (it is no marker itself,
 * so isMarker is false) and its id tells which route it is. Before drawing, the map may replace the
 * points with a balanced copy (evenly spaced points, so the line can be animated); the points given
 * at creation stay known as the route's own.
 */
public class RouteTrack extends MarkerInfo {

    /** The planned route of the order (or of a past order). */
    public static final int ID_ROUTE = -104;
    /** The route to the release point and on through a combined order. */
    public static final int ID_COMBINED_ROUTE = -107;
    /** A bus route, drawn in the route's own colour. */
    public static final int ID_BUS_ROUTE = -109;

    private static final float LINE_WIDTH_DP = 4f;

    private final MapGeoPosition[] routePositions;
    @Nullable
    private MapGeoPosition[] balancedPositions;
    @Nullable
    @ColorInt
    private final Integer lineColor;
    private long routeId = System.currentTimeMillis();
    private boolean highlighted;

    public RouteTrack(int id, @Nullable MapGeoPosition[] positions, @Nullable @ColorInt Integer lineColor) {
        super(id, firstLatLng(positions));
        this.routePositions = positions != null ? positions : new MapGeoPosition[0];
        this.lineColor = lineColor;
        setMarker(false);
    }

    private static LatLng firstLatLng(@Nullable MapGeoPosition[] positions) {
        if (positions != null) {
            for (MapGeoPosition position : positions) {
                if (position != null) {
                    return new LatLng(position.getLatitude(), position.getLongitude());
                }
            }
        }
        return new LatLng(0, 0);
    }

    /** The points to draw: the balanced ones once set, else the route's own. */
    public MapGeoPosition[] getPositions() {
        return balancedPositions != null ? balancedPositions : routePositions;
    }

    /** Replaces the points to draw with a balanced copy of the route. */
    public void setPositions(MapGeoPosition[] positions) {
        this.balancedPositions = positions;
    }

    /** The balanced points, or null while the route has not been balanced. */
    @Nullable
    public MapGeoPosition[] getBalancedTrack() {
        return balancedPositions;
    }

    public long getRouteId() {
        return routeId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    /** A highlighted route (the one the car takes through a combined order) is drawn animated. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** The order's planned route and a highlighted route are drawn with a running animation. */
    public boolean isAnimated() {
        Integer id = getId();
        return highlighted || (id != null && id == ID_ROUTE);
    }

    /** The width of the line in pixels. */
    public float getLineWidth() {
        return LINE_WIDTH_DP * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    /** The colour the route was made with (a bus route's colour); the route colour when none. */
    @ColorInt
    public int getLineColor() {
        return lineColor != null ? lineColor : 0xFFFFC107;
    }

    @ColorInt
    public int getRouteColor(Context context) {
        return lineColor != null ? lineColor : ContextCompat.getColor(context, R.color.map_route);
    }

    /** The colour of the part of a route that leads to the destination. */
    @ColorInt
    public int getDestinationColor(Context context) {
        return ContextCompat.getColor(context, R.color.map_route_destination);
    }

    /** The colour of a route through a combined order. */
    @ColorInt
    public int getCombinedColor(Context context) {
        return ContextCompat.getColor(context, R.color.map_route_combined);
    }

    /** The colour of the part of a combined order's route up to the other order's pickup point. */
    @ColorInt
    public int getCombinedSourceColor(Context context) {
        return ContextCompat.getColor(context, R.color.map_route_combined);
    }

    /** The colour of the part of a combined order's route to the other order's destination. */
    @ColorInt
    public int getCombinedDestColor(Context context) {
        return ContextCompat.getColor(context, R.color.map_route_combined_destination);
    }
}
