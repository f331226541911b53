package com.yandex.mapkit.map;

/** Stand-in for Yandex MapKit's GestureFocusPointMode: which gestures turn around the focus point. */
public enum GestureFocusPointMode {
    AFFECTS_ALL_GESTURES,
    AFFECTS_ONLY_ZOOM_GESTURES
}
