/*
 * Holds one shared location for the order screens, behind a lazily created, synchronized
 * singleton.
 */
package location;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * The last location the order screens worked with (the device's or the pin's).
 */
public class LocationStore {

    private static LocationStore instance;

    @Nullable
    private Location lastLocation;

    public static synchronized LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    @Nullable
    public synchronized Location getLastLocation() {
        // Hands out copies both ways, so callers can never change the stored fix.
        return lastLocation != null ? new Location(lastLocation) : null;
    }

    public synchronized void setLastLocation(@Nullable Location location) {
        lastLocation = location != null ? new Location(location) : null;
    }
}
