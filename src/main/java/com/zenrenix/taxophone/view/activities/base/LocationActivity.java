package com.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import java.util.ArrayList;
import java.util.List;

import app.jaldato.JaldaToRepository;
import orders.OrderManager2;
import ordersdisplay.DisplayType;

/**
 * Base of screens that need the device's position: asks the system location service for the
 * last known fix and, when asked to, for one fresh fix, and hands it to the caller's listener.
 */
public abstract class LocationActivity extends StatusActivity {

    /** Gets the position a request found; null when no position could be had. */
    public interface LocationListener {
        void onLocationReceived(Location location);
    }

    /** Handles one position, e.g. a location update passed on by the screen. */
    public interface LocationHandler {
        void handleLocation(Location location);
    }

    private final List<android.location.LocationListener> pendingUpdates = new ArrayList<>();

    /**
     * Gives the listener the best last known position at once, and when forceUpdate is set (or
     * nothing is known yet) asks the providers for one fresh fix and gives that too. Without the
     * location permission the listener gets null.
     */
    protected void requestLocation(LocationListener listener, boolean forceUpdate) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !hasLocationPermission()) {
            listener.onLocationReceived(null);
            return;
        }
        Location last = findLastKnownLocation(manager);
        if (last != null) {
            listener.onLocationReceived(last);
        }
        if (!forceUpdate && last != null) {
            return;
        }
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            if (last == null) {
                listener.onLocationReceived(null);
            }
            return;
        }
        android.location.LocationListener update = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                pendingUpdates.remove(this);
                listener.onLocationReceived(location);
                onPinPositionChanged();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                manager.removeUpdates(this);
                pendingUpdates.remove(this);
                if (last == null) {
                    listener.onLocationReceived(null);
                }
            }
        };
        pendingUpdates.add(update);
        try {
            manager.requestLocationUpdates(provider, 0L, 0f, update, Looper.getMainLooper());
        } catch (SecurityException e) {
            pendingUpdates.remove(update);
            listener.onLocationReceived(last);
        }
    }

    /**
     * Called when a fresh position arrived for a request, so the screen can move its pin. Screens
     * without a pin (the bundle status screen) keep this default, which has nothing to move.
     */
    protected void onPinPositionChanged() {
    }

    /** Whether special transport bundles are part of this app. */
    protected boolean isBundlesEnabled() {
        return getResources().getBoolean(R.bool.bundles_enabled);
    }

    /**
     * What the current orders screen opened from here lists: bundles only when there are bundles
     * and no plain orders, else orders.
     */
    protected DisplayType getLaunchSource() {
        boolean onlyBundles = isBundlesEnabled() && JaldaToRepository.getInstance().getBundleItemCount() > 0
                && OrderManager2.getInstance().getActiveOrdersCount() == 0;
        return onlyBundles ? DisplayType.BUNDLES : DisplayType.ORDERS;
    }

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private Location findLastKnownLocation(LocationManager manager) {
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    @Override
    protected void onDestroy() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (android.location.LocationListener update : pendingUpdates) {
                manager.removeUpdates(update);
            }
        }
        pendingUpdates.clear();
        super.onDestroy();
    }
}
