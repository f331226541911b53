package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Map behaviour settings, kept in SharedPreferences.
 */
public class MapSettings {

    private static final String PREFS = "map_settings";
    private static final String KEY_LONG_PRESS = "long_press_enabled";

    private static MapSettings instance;

    private final SharedPreferences prefs;

    private MapSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized MapSettings getInstance() {
        if (instance == null) {
            instance = new MapSettings(TaxophoneApplication.getInstance());
        }
        return instance;
    }

    /** A long press on the map creates a road event; on unless turned off. */
    public boolean isLongPressEnabled() {
        return prefs.getBoolean(KEY_LONG_PRESS, true);
    }

    public void setLongPressEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_LONG_PRESS, enabled).apply();
    }
}
