package display;

import com.google.android.gms.maps.model.LatLng;

import mapmodels.MarkerInfo;

/**
 * The marker of a bus stop on the map; it remembers which stop it stands for.
 */
public class StopMarkerInfo extends MarkerInfo {

    /** The id bus stop markers carry. */
    public static final int ID_BUS_STOP = -108;

    private final long stopId;

    public StopMarkerInfo(long stopId, LatLng latLng) {
        super(ID_BUS_STOP, latLng);
        this.stopId = stopId;
    }

    public long getStopId() {
        return stopId;
    }
}
