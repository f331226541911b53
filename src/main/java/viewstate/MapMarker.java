package viewstate;

/**
 * A marker tapped on the map; road event markers carry the id of their event, others -1.
 */
public class MapMarker {

    private final long roadEventId;

    public MapMarker(long roadEventId) {
        this.roadEventId = roadEventId;
    }

    public long getRoadEventId() {
        return roadEventId;
    }
}
