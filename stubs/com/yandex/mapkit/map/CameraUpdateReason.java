package com.yandex.mapkit.map;

/** Stand-in for Yandex MapKit's CameraUpdateReason: who moved the camera. */
public enum CameraUpdateReason {
    GESTURES,
    APPLICATION
}
