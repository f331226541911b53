package mapmodels;

import com.google.android.gms.maps.model.LatLng;

/**
 * The marker of a road event on the map; it remembers which event it stands for.
 */
public class MapMarkerInfo extends MarkerInfo {

    private final long roadEventId;

    public MapMarkerInfo(long roadEventId, LatLng latLng) {
        super(ID_ROAD_EVENT, latLng);
        this.roadEventId = roadEventId;
    }

    /** The road event's id; -1 when the marker stands for none. */
    public long getRoadEventId() {
        return roadEventId;
    }
}
