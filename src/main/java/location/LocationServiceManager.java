/*
 * Runs system location updates on behalf of one bound screen and keeps the newest fix they
 * deliver. bind first releases any earlier registration, then seeds the stored fix from each
 * enabled provider's last known location and registers the same listener on the main looper.
 * unbind only removes the registration; the stored fix survives for
 * LocationProvider.getLastLocation to weigh against its own fixes. The listener and the public
 * methods all synchronize on this instance, so the registration fields and the fix change
 * together.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Keeps the system location service's updates running for one screen at a time (bound to it) and
 * holds the latest position they brought. Without the location permission nothing is bound.
 */
public final class LocationServiceManager {
    /**
     * Updates arrive at most every 2000 ms and only after a move of 10 m, the same thresholds
     * LocationProvider uses.
     */
    private static final long MIN_INTERVAL_MS = 2000L;
    private static final float MIN_DISTANCE_M = 10f;

    private static final LocationServiceManager INSTANCE = new LocationServiceManager();

    /**
     * A weak reference, so binding does not keep a finished screen alive.
     */
    private WeakReference<Context> boundContext;
    private LocationManager locationManager;
    private Location lastLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            synchronized (LocationServiceManager.this) {
                // A fix that arrives later but was taken earlier (say a cached last-known fix)
                // does not replace a newer one; an equal time does replace it.
                if (lastLocation == null || location.getTime() >= lastLocation.getTime()) {
                    lastLocation = location;
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationServiceManager() {
    }

    public static LocationServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the updates for the screen (a screen bound before is let go). Returns whether the
     * updates run.
     */
    public synchronized boolean bind(Context context) {
        // Releasing first means that after a false return nothing stays registered, even from an
        // earlier bind.
        unbind();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        boolean started = false;
        try {
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                // Seeding through the listener lets getLastLocation answer before the first live
                // update, while the newer-only rule still holds.
                Location known = manager.getLastKnownLocation(provider);
                if (known != null) {
                    listener.onLocationChanged(known);
                }
                manager.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
                started = true;
            }
        } catch (SecurityException e) {
            // Registrations already made for earlier providers are removed; locationManager stays
            // null, so a later unbind has nothing to remove.
            manager.removeUpdates(listener);
            return false;
        }
        // With no enabled non-passive provider, nothing is recorded and false is returned.
        if (started) {
            locationManager = manager;
            boundContext = new WeakReference<>(context);
        }
        return started;
    }

    /** The updates run for this screen. */
    public synchronized boolean isBound(Context context) {
        // Once the screen is collected, get() returns null, so the check fails for any non-null
        // screen.
        return boundContext != null && boundContext.get() == context;
    }

    /** Stops the updates; the last position is kept. */
    public synchronized void unbind() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        locationManager = null;
        boundContext = null;
    }

    /** The latest position the updates brought, null before the first. */
    @Nullable
    public synchronized Location getLastLocation() {
        return lastLocation;
    }
}
