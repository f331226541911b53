/*
 * The gesture focus point and its mode are only stored here; nothing applies them to gestures as
 * MapKit does.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

/**
 * Stand-in for Yandex MapKit's MapWindow: the map as seen in the view. It turns points on the
 * screen into points on the earth and back with the Web Mercator projection at the camera's
 * position, and keeps the focus point gestures turn around.
 */
public class MapWindow {

    private static final double TILE_SIZE = 256d;

    private final android.view.View view;
    private final Map map;
    private ScreenPoint gestureFocusPoint;
    private GestureFocusPointMode gestureFocusPointMode = GestureFocusPointMode.AFFECTS_ONLY_ZOOM_GESTURES;

    public MapWindow(android.view.View view) {
        this.view = view;
        this.map = new Map(this);
    }

    int width() {
        return view.getWidth();
    }

    public Map getMap() {
        return map;
    }

    /**
     * The camera's azimuth and tilt are ignored here, so points convert as if the map were
     * unrotated and flat; MapKit's conversion takes both into account.
     */
    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, camera.getZoom());
        double x = (mercatorX(point.getLongitude()) - mercatorX(camera.getTarget().getLongitude())) * scale;
        double y = (mercatorY(point.getLatitude()) - mercatorY(camera.getTarget().getLatitude())) * scale;
        return new ScreenPoint((float) (view.getWidth() / 2d + x), (float) (view.getHeight() / 2d + y));
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, camera.getZoom());
        double mx = mercatorX(camera.getTarget().getLongitude()) + (screenPoint.getX() - view.getWidth() / 2d) / scale;
        double my = mercatorY(camera.getTarget().getLatitude()) + (screenPoint.getY() - view.getHeight() / 2d) / scale;
        double longitude = mx * 360d - 180d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new Point(latitude, longitude);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180d) / 360d;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public ScreenPoint getGestureFocusPoint() {
        return gestureFocusPoint;
    }

    public void setGestureFocusPoint(ScreenPoint point) {
        gestureFocusPoint = point;
    }

    public GestureFocusPointMode getGestureFocusPointMode() {
        return gestureFocusPointMode;
    }

    public void setGestureFocusPointMode(GestureFocusPointMode mode) {
        gestureFocusPointMode = mode;
    }
}
