/*
 * Tracks whether the GPS location provider is on and forwards changes to one registered
 * GpsStateListener. The cached gpsEnabled starts from the application's LocationManager when the
 * receiver is constructed. After that it is updated only by onReceive on PROVIDERS_CHANGED_ACTION
 * broadcasts. Broadcasts that arrive before setListener is called are ignored and leave the cache
 * unchanged.
 */
package com.zenrenix.taxophone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.TaxophoneApplication;

public class GpsStateChangeReceiver extends BroadcastReceiver {
    private GpsStateListener listener;

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * This initializer runs during construction, so TaxophoneApplication.getApplication() must
     * already return the application; a null LocationManager yields false.
     */
    private boolean gpsEnabled = isGpsProviderEnabled();

    private boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) TaxophoneApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setListener(GpsStateListener listener) {
        this.listener = listener;
    }

    private boolean hasLocationPermissions(Context context) {
        boolean isAccessFineLocationGranted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        boolean isAccessCoarseGranted = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        // Both fine and coarse location must be granted; coarse alone counts as denied.
        return isAccessFineLocationGranted && isAccessCoarseGranted;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && listener != null && intent.getAction() != null) {
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // On denial the listener hears only onPermissionDenied, and gpsEnabled keeps its
                // previous value.
                if (!hasLocationPermissions(context)) {
                    listener.onPermissionDenied();
                    return;
                }

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // The listener is called before gpsEnabled is updated, so isGpsEnabled read
                    // inside onStateChanged still returns the old state.
                    listener.onStateChanged(true);
                    gpsEnabled = true;

                } else {
                    listener.onStateChanged(false);
                    gpsEnabled = false;
                }
            }
        }

    }

    public interface GpsStateListener {
        void onStateChanged(boolean enable);
        void onPermissionDenied();
    }
}
