package ixmedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import crewtypes.CrewTypeManager;
import display.StopMarkerInfo;
import mapmodels.MapMarkerInfo;
import mapmodels.MarkerInfo;
import mapmodels.RouteTrack;

/**
 * Builds the markers the maps draw (crews, order addresses, stops, road events, routes) and gives
 * the order they are drawn in: routes at the bottom, then road events, crews, stops and addresses,
 * the user's position on top.
 */
public final class MarkerSorter {

    /** The release point: where the crew finishes the order it is on before coming. */
    public static final int ID_RELEASE_POINT = -106;
    /** A pickup or drop point of the other order of a combined order. */
    public static final int ID_COMBINED_POINT = -110;

    /** Index, in a crew marker's image keys, of the picture of the car seen from above. */
    private static final int CREW_ICON_INDEX = 0;
    private static final float BUS_MARKER_SCALE = 0.8f;

    private static final Comparator<MarkerInfo> DRAW_ORDER = (first, second) ->
            Integer.compare(drawLayer(first), drawLayer(second));

    private MarkerSorter() {
    }

    /** The order markers are drawn in; sort a marker list with it before drawing. */
    public static Comparator<MarkerInfo> getComparator() {
        return DRAW_ORDER;
    }

    private static int drawLayer(@Nullable MarkerInfo marker) {
        if (marker == null || !marker.isMarker()) {
            return 0;
        }
        Integer id = marker.getId();
        if (id == null) {
            return 1;
        }
        if (id > 0) {
            return marker.isSelected() ? 4 : 3;
        }
        switch (id) {
            case MarkerInfo.ID_ROAD_EVENT:
                return 2;
            case StopMarkerInfo.ID_BUS_STOP:
            case ID_COMBINED_POINT:
                return 3;
            case MarkerInfo.ID_STOP:
            case ID_RELEASE_POINT:
                return 5;
            case MarkerInfo.ID_ARRIVAL:
                return 6;
            case MarkerInfo.ID_DEPARTURE:
                return 7;
            case MarkerInfo.ID_LOCATION:
                return 8;
            default:
                return 1;
        }
    }

    /** Which of a crew marker's pictures shows the moving car. */
    public static int crewIconRes() {
        return CREW_ICON_INDEX;
    }

    // ---- addresses ----

    /**
     * The marker of an address of the order: index 0 is the pickup point, 1 the destination and
     * any other index a stop on the way. Null for an address without coordinates.
     */
    @Nullable
    public static MarkerInfo createAddressMarker(AddressEntry entry, Context context) {
        if (entry == null || entry.address == null || !entry.address.withCoordinates()) {
            return null;
        }
        if (entry.index == 0 || entry.index == 1) {
            MarkerInfo marker = new MarkerInfo(entry.address, entry.index == 0, context);
            marker.setPayload(entry.address);
            return marker;
        }
        MarkerInfo marker = pictureMarker(MarkerInfo.ID_STOP, latLng(entry.address), R.drawable.map_marker_stop, context);
        marker.setOrder(entry.index);
        marker.setFixedPosition(true);
        marker.setPayload(entry.address);
        return marker;
    }

    /** The marker of the point where the crew finishes its current order; null without coordinates. */
    @Nullable
    public static MarkerInfo createReleaseMarker(AddressEntry entry, Context context) {
        if (entry == null || entry.address == null || !entry.address.withCoordinates()) {
            return null;
        }
        MarkerInfo marker = pictureMarker(ID_RELEASE_POINT, latLng(entry.address), R.drawable.map_marker_release, context);
        marker.setOrder(entry.index);
        marker.setFixedPosition(true);
        marker.setPayload(entry.address);
        return marker;
    }

    /** Markers of the pickup and drop points of the other order of a combined order. */
    public static List<MarkerInfo> createCombinedMarkers(Context context, @Nullable List<MapGeoPosition> points) {
        List<MarkerInfo> markers = new ArrayList<>();
        if (points != null) {
            int order = 0;
            for (MapGeoPosition point : points) {
                if (point != null && point.withCoordinates()) {
                    MarkerInfo marker = pictureMarker(ID_COMBINED_POINT, point.getLatLng(), R.drawable.map_marker_combined, context);
                    marker.setOrder(order++);
                    marker.setFixedPosition(true);
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    /**
     * The markers of a map with crews and the order's addresses. The selected crew is marked;
     * with active false the crews are drawn dimmed (ordering is not possible there).
     */
    public static List<MarkerInfo> createMarkers(@Nullable List crews, @Nullable List<AddressEntry> addresses,
                                                 @Nullable CrewInfo selectedCrew, boolean active, Context context) {
        List<MarkerInfo> markers = new ArrayList<>();
        if (addresses != null) {
            for (AddressEntry entry : addresses) {
                MarkerInfo marker = createAddressMarker(entry, context);
                if (marker != null) {
                    markers.add(marker);
                }
            }
        }
        if (crews != null) {
            for (Object item : crews) {
                CrewInfo crew = (CrewInfo) item;
                if (crew != null && crew.withCoordinates()) {
                    boolean selected = selectedCrew != null && selectedCrew.getId() == crew.getId();
                    MarkerInfo marker = createCrewMarker(crew, selected, context);
                    marker.setActive(active);
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    // ---- crews ----

    /** The marker of a crew, drawn as its crew group's car and turned the way it drives. */
    public static MarkerInfo createCrewMarker(CrewInfo crew, boolean selected, Context context) {
        MarkerInfo marker = new MarkerInfo(crew.getId(), new LatLng(crew.getLatitude(), crew.getLongitude()));
        marker.setPayload(crew);
        marker.setSelected(selected);
        marker.setCrewGroupId(crew.getCrewGroupId());
        marker.setKeyPoints(crew.getCrewKeyPoints());
        int iconId = crewIconId(crew);
        marker.setImageKeys(Collections.singletonList(iconId));
        ImageView image = new ImageView(context);
        image.setImageDrawable(new BitmapDrawable(context.getResources(), CrewType.getMarkerImage(iconId)));
        image.setTag(iconId);
        marker.setImageViews(Collections.singletonList(image));
        return marker;
    }

    private static int crewIconId(CrewInfo crew) {
        CrewType crewType = CrewTypeManager.getInstance().getCrewType(crew.getCrewGroupId());
        return crewType != null ? crewType.getCrewMapIconId() : 0;
    }

    /** The marker of the crew assigned to a work address (a technician). */
    public static MarkerInfo createCrewInfoMarker(CrewInfo crew, Context context) {
        MarkerInfo marker = createCrewMarker(crew, true, context);
        marker.setFixedPosition(true);
        return marker;
    }

    /** The marker of the crew of a past order: where it stood, not moving. */
    public static MarkerInfo createHistoryCrewMarker(CrewInfo crew, Context context) {
        MarkerInfo marker = createCrewMarker(crew, false, context);
        marker.setKeyPoints(null);
        marker.setFixedPosition(true);
        return marker;
    }

    /** Crews the client may pick on the map (inside the crew selection). */
    public static ArrayList<MarkerInfo> createSelectableCrewMarkers(@Nullable List crews, Context context) {
        return crewMarkers(crews, null, context);
    }

    /** All crews of a list, none selected. */
    public static ArrayList<MarkerInfo> createCrewMarkersFromList(@Nullable List crews, Context context) {
        return crewMarkers(crews, null, context);
    }

    /** All crews in the "all crews" mode. */
    public static List<MarkerInfo> createAllCrewsMarkers(@Nullable List crews, Context context) {
        return crewMarkers(crews, null, context);
    }

    /** Crews that can take the order; the crew last picked by the client is marked. */
    public static List<MarkerInfo> createAvailableCrewMarkers(@Nullable List crews, @Nullable CrewInfo lastCrew,
                                                              Context context) {
        return crewMarkers(crews, lastCrew, context);
    }

    private static ArrayList<MarkerInfo> crewMarkers(@Nullable List crews, @Nullable CrewInfo selectedCrew,
                                                     Context context) {
        ArrayList<MarkerInfo> markers = new ArrayList<>();
        if (crews != null) {
            for (Object item : crews) {
                CrewInfo crew = (CrewInfo) item;
                if (crew != null && crew.withCoordinates()) {
                    markers.add(createCrewMarker(crew, selectedCrew != null && selectedCrew.getId() == crew.getId(),
                            context));
                }
            }
        }
        return markers;
    }

    /**
     * The picture of a bus on the map: the bus crew group's car when the crew type is known, the
     * crew's own group otherwise, at the given size.
     */
    public static Bitmap createBusMarkerBitmap(CrewInfo crew, @Nullable CrewType crewType, float scale, Context context) {
        int iconId = crewType != null ? crewType.getCrewMapIconId() : crewIconId(crew);
        return BitmapUtils.scaleBitmap(CrewType.getMarkerImage(iconId), scale * BUS_MARKER_SCALE);
    }

    // ---- road events, stops, routes ----

    /** Markers of the road events (accidents, road works) users reported. */
    public static List<MarkerInfo> createRoadEventMarkers(@Nullable List roadEvents, Context context) {
        List<MarkerInfo> markers = new ArrayList<>();
        if (roadEvents != null) {
            for (Object item : roadEvents) {
                RoadEvent event = (RoadEvent) item;
                if (event != null && (event.getLatitude() != 0 || event.getLongitude() != 0)) {
                    MapMarkerInfo marker = new MapMarkerInfo(event.getId(),
                            new LatLng(event.getLatitude(), event.getLongitude()));
                    marker.setPayload(event);
                    marker.setFixedPosition(true);
                    setPicture(marker, R.drawable.map_marker_road_event, context);
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    /**
     * Markers of bus stops; terminal stops (the first and last of a route) are drawn larger.
     */
    public static List<MarkerInfo> createStopMarkers(Context context, @Nullable List stops, boolean terminal) {
        List<MarkerInfo> markers = new ArrayList<>();
        if (stops != null) {
            for (Object item : stops) {
                Stop stop = (Stop) item;
                if (stop != null && stop.withCoordinates()) {
                    StopMarkerInfo marker = new StopMarkerInfo(stop.getId(),
                            new LatLng(stop.getLatitude(), stop.getLongitude()));
                    marker.setPayload(stop);
                    marker.setFixedPosition(true);
                    marker.setScale(terminal ? 1f : 0.7f);
                    setPicture(marker, terminal ? R.drawable.map_marker_bus_terminal : R.drawable.map_marker_bus_stop,
                            context);
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    /**
     * A route to draw as a line. The id tells which route it is (the planned route, a combined
     * order's route, a bus route...); the colour is the route's own (a bus route's) or null for the
     * map's route colours.
     */
    public static MarkerInfo createRouteMarker(@Nullable MapGeoPosition[] positions, @Nullable Integer color, int id) {
        return new RouteTrack(id, positions, color);
    }

    // ---- helpers ----

    private static LatLng latLng(AddressBeforeCreating address) {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }

    private static MarkerInfo pictureMarker(int id, LatLng latLng, @DrawableRes int picture, Context context) {
        MarkerInfo marker = new MarkerInfo(id, latLng);
        setPicture(marker, picture, context);
        return marker;
    }

    private static void setPicture(MarkerInfo marker, @DrawableRes int picture, Context context) {
        ImageView image = new ImageView(context);
        image.setImageDrawable(ContextCompat.getDrawable(context, picture));
        marker.setImageViews(Collections.singletonList(image));
    }
}
