package com.zenrenix.taxophone.provider.road_events_provider.internal;

/**
 * Whether the road events the app holds may be shown and reported: set once the events feature
 * is switched on for the screen and events were loaded.
 */
public class VelvaDexCache {

    private volatile boolean valid;

    /** True while the held events are valid. */
    public boolean a() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
