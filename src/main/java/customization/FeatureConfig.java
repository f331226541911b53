package customization;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData.CacheDataType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.BehaviorProcessor;
import logging.ErrorLogger;

/**
 * The company's customization: the switches and values ("allow_choose_crew", "orders_count",
 * ...) that the server sends with the app settings. The last one received is kept in the
 * preferences, so it is there from the start; observers get each new one.
 */
public final class FeatureConfig {
    private static final String PREFS_NAME = "customization";
    private static final String KEY_DATA = "data";
    private static final String KEY_TIMESTAMP = "timestamp";

    private static volatile FeatureConfig instance;

    private final SharedPreferences preferences;
    private final BehaviorProcessor<Customization> customizations = BehaviorProcessor.create();
    private volatile Customization customization;

    private FeatureConfig(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String stored = preferences.getString(KEY_DATA, null);
        if (stored != null) {
            try {
                final JsonElement data = JsonParser.parseString(stored);
                if (data.isJsonObject()) {
                    customization = new Customization(preferences.getLong(KEY_TIMESTAMP, 0L), data.getAsJsonObject());
                    customizations.onNext(customization);
                }
            } catch (RuntimeException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    public static FeatureConfig getInstance() {
        if (instance == null) {
            synchronized (FeatureConfig.class) {
                if (instance == null) {
                    instance = new FeatureConfig(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    /** The customization in use, or null before the first one arrived. */
    public Customization getCustomization() {
        return customization;
    }

    /** The current customization, then each new one. */
    public Flowable<Customization> observeCustomization() {
        return customizations.onBackpressureLatest();
    }

    /** A new customization from the server: kept and published. */
    public void setCustomization(long timestamp, JsonObject data) {
        final Customization received = new Customization(timestamp, data);
        received.setCacheType(CacheDataType.NETWORK_VALID);
        preferences.edit()
                .putString(KEY_DATA, data.toString())
                .putLong(KEY_TIMESTAMP, timestamp)
                .apply();
        customization = received;
        customizations.onNext(received);
    }

    /** The switch under the key; false when it is missing. */
    public boolean getBoolean(String key) {
        final Customization current = customization;
        return current != null && current.getBooleanCustomization(key);
    }

    /** The number under the key; 0 when it is missing. */
    public int getInt(String key) {
        final Customization current = customization;
        return current != null ? current.getIntegerCustomization(key) : 0;
    }

    public double getDouble(String key) {
        final Customization current = customization;
        return current != null ? current.getDoubleCustomization(key) : 0.0;
    }
}
