package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's MapObject: something placed on the map. It stays valid until its
 * collection removes it, and keeps the tap listeners it was given.
 */
public class MapObject {

    private boolean valid = true;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    public void removeTapListener(MapObjectTapListener listener) {
        tapListeners.remove(listener);
    }

    List<MapObjectTapListener> getTapListeners() {
        return tapListeners;
    }
}
