package intents;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * What the intent the app was started with asks for: an intent that brings the pickup address
 * itself (a departure address, or a favourite address) makes the device's position unneeded.
 */
public final class IntentHandler {
    public static final String EXTRA_DEPARTURE = "DEPARTURE_STRING";
    public static final String EXTRA_FAVORITE_ID = "FAVORITE_ID";

    private static final IntentHandler INSTANCE = new IntentHandler();

    private volatile boolean locationSkipped;

    private IntentHandler() {
    }

    public static IntentHandler getInstance() {
        return INSTANCE;
    }

    /** Reads the intent; a null intent asks for nothing. */
    public void handleIntent(Intent intent) {
        boolean skip = false;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            skip = !TextUtils.isEmpty(intent.getStringExtra(EXTRA_DEPARTURE))
                    || (extras != null && extras.getLong(EXTRA_FAVORITE_ID) > 0L);
        }
        locationSkipped = skip;
    }

    /** The last intent handled brought the pickup address, so no position is asked for. */
    public boolean isLocationSkipped() {
        return locationSkipped;
    }
}
