package com.yandex.mapkit.map;

/** Stand-in for Yandex MapKit's CameraBounds: the zoom levels the camera may use. */
public class CameraBounds {

    private float minZoom = 0f;
    private float maxZoom = 21f;

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }
}
