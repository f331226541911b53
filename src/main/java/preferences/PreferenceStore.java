package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Plain key-value settings kept in the app's shared preferences file. setString writes at once;
 * setStringAsync writes in the background.
 */
public final class PreferenceStore {
    private static final String FILE_NAME = "taxophone_store";

    private PreferenceStore() {
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** A key never written (or removed) reads as an empty string, as the callers compare it with "". */
    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public static void setStringAsync(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).commit();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).commit();
    }
}
