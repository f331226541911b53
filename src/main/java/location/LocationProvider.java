package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import city.CityRepository;
import geo.LocationUtils;

/**
 * The device's position as the app uses it: the newest fix known (its own updates, the bound
 * screen's updates, the system's last known fixes), whether the map still has to be placed and
 * follows the device, and which city the position or an address belongs to. The updates start
 * when a position is asked for (with the location permission) and run until stopUpdates.
 */
public final class LocationProvider {
    private static final long MIN_INTERVAL_MS = 2000L;
    private static final float MIN_DISTANCE_M = 10f;

    /** Told of every new position while set. */
    public interface Listener {
        void onLocationChanged(Location location);
    }

    private static volatile LocationProvider instance;

    private final Context context;
    private Location lastLocation;
    /** Fixes from before this time (a clear) are not used. */
    private long clearedAt;
    private boolean updatesRunning;
    private Listener listener;
    private boolean followLocation = true;
    private boolean initialPositionNeeded = true;
    private boolean loadFinished;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            final Listener current;
            synchronized (LocationProvider.this) {
                if (lastLocation == null || location.getTime() >= lastLocation.getTime()) {
                    lastLocation = location;
                }
                current = listener;
            }
            if (current != null) {
                current.onLocationChanged(location);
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

    private LocationProvider(Context context) {
        this.context = context;
    }

    public static LocationProvider getInstance() {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null) {
                    instance = new LocationProvider(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    // region position

    /** The newest position known since the last clear; null when there is none. */
    public Location getLastLocation() {
        startUpdates();
        Location best;
        synchronized (this) {
            best = lastLocation;
        }
        best = newer(best, LocationServiceManager.getInstance().getLastLocation());
        final LocationManager manager = locationManager();
        if (manager != null && hasPermission()) {
            try {
                for (String provider : manager.getProviders(true)) {
                    best = newer(best, manager.getLastKnownLocation(provider));
                }
            } catch (SecurityException ignored) {
                // the permission was taken back meanwhile: only the fixes already had count
            }
        }
        return best;
    }

    private synchronized Location newer(Location best, Location candidate) {
        if (candidate == null || candidate.getTime() < clearedAt) {
            return best;
        }
        return best == null || candidate.getTime() > best.getTime() ? candidate : best;
    }

    public boolean hasLastLocation() {
        return getLastLocation() != null;
    }

    /** The last position for the map; 0, 0 when there is none. */
    public MapGeoPosition getLastPosition() {
        final Location location = getLastLocation();
        return location != null ? new MapGeoPosition(location.getLatitude(), location.getLongitude()) : new MapGeoPosition();
    }

    /** Forgets the positions known so far; only newer fixes count from now on. */
    public synchronized void clearLastLocation() {
        lastLocation = null;
        clearedAt = System.currentTimeMillis();
    }

    /** Whether the device's location services (GPS or network) are on. */
    public boolean isLocationEnabled() {
        final LocationManager manager = locationManager();
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public synchronized void setLocationListener(Listener listener) {
        this.listener = listener;
    }

    private void startUpdates() {
        synchronized (this) {
            if (updatesRunning) {
                return;
            }
        }
        final LocationManager manager = locationManager();
        if (manager == null || !hasPermission()) {
            return;
        }
        boolean started = false;
        try {
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                manager.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M, updates, Looper.getMainLooper());
                started = true;
            }
        } catch (SecurityException e) {
            manager.removeUpdates(updates);
            started = false;
        }
        synchronized (this) {
            updatesRunning = started;
        }
    }

    /** Stops the updates (and the bound screen's); the next request for a position starts them again. */
    public void stopUpdates() {
        final LocationManager manager = locationManager();
        if (manager != null) {
            manager.removeUpdates(updates);
        }
        synchronized (this) {
            updatesRunning = false;
        }
        LocationServiceManager.getInstance().unbind();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // endregion

    // region map placing

    /** Whether the map moves with the device's position (until the user moves it). */
    public synchronized boolean isFollowLocation() {
        return followLocation;
    }

    public synchronized void setFollowLocation(boolean followLocation) {
        this.followLocation = followLocation;
    }

    /** Whether the map still waits to be placed at a first position. */
    public synchronized void setInitialPositionNeeded(boolean needed) {
        initialPositionNeeded = needed;
    }

    /** The map is still to be placed and no position is known: it starts at the city's centre. */
    public boolean isCityCenterMode() {
        final boolean needed;
        synchronized (this) {
            needed = initialPositionNeeded;
        }
        return needed && !hasLastLocation();
    }

    // endregion

    // region cities

    /** The user confirmed the city (kept across runs): the one flag CityRepository keeps. */
    public void setCityConfirmed(boolean confirmed) {
        CityRepository.getInstance().setCityConfirmed(confirmed);
    }

    public boolean isCitySelected() {
        return CityRepository.getInstance().isCitySelected();
    }

    /** The start-up's wait for a position is over. */
    public synchronized void setLoadFinished(boolean finished) {
        loadFinished = finished;
    }

    /** Once the start-up's wait is over: whether the position lies in the current city. */
    public boolean isCityDetected() {
        synchronized (this) {
            if (!loadFinished) {
                return false;
            }
        }
        final Location location = getLastLocation();
        final CityInfo city = CityRepository.getInstance().getCurrentCity();
        return location != null && city != null && LocationUtils.isInCityArea(location, city, false);
    }

    /**
     * The city whose area holds the address (with polygonOnly, only a city polygon counts); null
     * for an address without a position or outside every city.
     */
    public CityInfo findCity(AddressBeforeCreating address, boolean polygonOnly) {
        if (address == null || !address.withCoordinates()) {
            return null;
        }
        final Location location = new Location("address");
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());
        for (CityInfo city : CityRepository.getInstance().getCities(false)) {
            if (city != null && LocationUtils.isInCityArea(location, city, polygonOnly)) {
                return city;
            }
        }
        return null;
    }

    /** The city of the list whose centre is nearest to the point; null when none has a centre. */
    public CityInfo findNearestCity(double latitude, double longitude, List<CityInfo> cities) {
        if (cities == null) {
            return null;
        }
        CityInfo nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        final float[] distance = new float[1];
        for (CityInfo city : cities) {
            final CityInfo.CityCircle circle = city != null ? city.getCityCircle() : null;
            if (circle == null || !circle.centerExists()) {
                continue;
            }
            Location.distanceBetween(latitude, longitude, circle.getLatitude(), circle.getLongitude(), distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = city;
            }
        }
        return nearest;
    }

    // endregion
}
