package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.MapWindow;

/**
 * Stand-in for Yandex MapKit's MapView (the SDK is not on Maven Central): a plain view that holds
 * the map window; it draws no map.
 */
public class MapView extends FrameLayout {

    private final MapWindow mapWindow = new MapWindow(this);
    private boolean started;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
