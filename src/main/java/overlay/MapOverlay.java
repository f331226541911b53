package overlay;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * A marker on the osmdroid map that keeps the size (in pixels) its picture is drawn at, for
 * markers whose picture is rebuilt as they grow.
 */
public class MapOverlay extends Marker {

    private int size;

    public MapOverlay(MapView mapView) {
        super(mapView);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
