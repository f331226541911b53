package com.yandex.mapkit;

import android.content.Context;

/**
 * Stand-in for Yandex MapKit's MapKitFactory (the SDK is not on Maven Central): keeps the API key
 * and whether the kit was initialized and started; no map tiles are fetched.
 */
public class MapKitFactory {

    private static String apiKey;
    private static MapKitFactory instance;

    private boolean started;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new MapKitFactory();
        }
    }

    public static synchronized MapKitFactory getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapKitFactory.initialize() was not called");
        }
        return instance;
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
