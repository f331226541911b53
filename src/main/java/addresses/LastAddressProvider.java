package addresses;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Keeps the pickup address the client was choosing (as JSON) on the device, so a draft survives
 * the app being closed.
 */
public final class LastAddressProvider {

    private static final String PREFERENCES = "last_address";
    private static final String KEY_ADDRESS = "address_json";

    private static LastAddressProvider instance;

    private final SharedPreferences preferences;

    private LastAddressProvider(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized LastAddressProvider getInstance() {
        if (instance == null) {
            instance = new LastAddressProvider(TaxophoneApplication.getContext());
        }
        return instance;
    }

    public void save(String addressJson) {
        preferences.edit().putString(KEY_ADDRESS, addressJson).apply();
    }

    public void clear() {
        preferences.edit().remove(KEY_ADDRESS).apply();
    }
}
