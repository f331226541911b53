/*
 * Gesture and night-mode switches only store flags here; in MapKit they change how the map reacts
 * to touch and how it looks.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's Map: keeps the camera position, the map objects and the gesture
 * switches. A camera move takes effect at once (nothing is animated or drawn); camera listeners and
 * the move callback are told as the SDK would tell them.
 */
public class Map {

    /** Told when a camera move has ended; finished is false when another move cut it short. */
    public interface CameraCallback {
        void onMoveFinished(boolean finished);
    }

    private static final double WORLD_TILE_SIZE = 256d;

    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final CameraBounds cameraBounds = new CameraBounds();
    private final MapWindow window;
    private CameraPosition cameraPosition = new CameraPosition(new Point(55.751244, 37.618423), 10f, 0f, 0f);
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean nightModeEnabled;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        move(position, null, null);
    }

    /**
     * The animation argument is never read, so its type and duration have no effect here, unlike
     * MapKit, which moves the camera over that duration.
     */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        float zoom = Math.max(cameraBounds.getMinZoom(), Math.min(cameraBounds.getMaxZoom(), position.getZoom()));
        cameraPosition = new CameraPosition(position.getTarget(), zoom, position.getAzimuth(), position.getTilt());
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
        }
        if (callback != null) {
            callback.onMoveFinished(true);
        }
    }

    /** The camera position that shows the whole geometry in the window. */
    public CameraPosition cameraPosition(Geometry geometry) {
        BoundingBox box = geometry.getBoundingBox();
        double south = box.getSouthWest().getLatitude();
        double west = box.getSouthWest().getLongitude();
        double north = box.getNorthEast().getLatitude();
        double east = box.getNorthEast().getLongitude();
        Point center = new Point((south + north) / 2, (west + east) / 2);
        double span = Math.max(Math.abs(east - west), Math.abs(north - south));
        int width = Math.max(window.width(), 1);
        float zoom = span <= 0 ? cameraBounds.getMaxZoom()
                : (float) (Math.log(width * 360d / (span * WORLD_TILE_SIZE)) / Math.log(2));
        zoom = Math.max(cameraBounds.getMinZoom(), Math.min(cameraBounds.getMaxZoom(), zoom));
        return new CameraPosition(center, zoom, cameraPosition.getAzimuth(), cameraPosition.getTilt());
    }

    public CameraBounds getCameraBounds() {
        return cameraBounds;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public void addCameraListener(CameraListener listener) {
        if (!cameraListeners.contains(listener)) {
            cameraListeners.add(listener);
        }
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isNightModeEnabled() {
        return nightModeEnabled;
    }

    public void setNightModeEnabled(boolean enabled) {
        nightModeEnabled = enabled;
    }
}
