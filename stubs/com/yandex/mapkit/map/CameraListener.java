package com.yandex.mapkit.map;

/** Stand-in for Yandex MapKit's CameraListener: told each time the camera moves. */
public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean finished);
}
