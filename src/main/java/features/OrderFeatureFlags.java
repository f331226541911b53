package features;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Order features the taxi company turns on (getPaymentSettings, "features"): auctions, barcodes,
 * the calc_completed order state, order polling and the order socket. Kept on the device; off
 * until first loaded.
 */
public final class OrderFeatureFlags {
    private static final String FILE = "order_features";

    private OrderFeatureFlags() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Stores the flags the server sent (true/false values by name); those not sent are off. */
    public static void update(JsonObject features) {
        SharedPreferences.Editor editor = prefs().edit().clear();
        if (features != null) {
            for (String name : features.keySet()) {
                JsonElement value = features.get(name);
                if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                    editor.putBoolean(name, value.getAsBoolean());
                }
            }
        }
        editor.apply();
    }

    public static boolean isAuctionEnabled() {
        return prefs().getBoolean("auction", false);
    }

    public static boolean isBarcodeEnabled() {
        return prefs().getBoolean("barcode", false);
    }

    public static boolean isCalcCompletedEnabled() {
        return prefs().getBoolean("calc_completed", false);
    }

    public static boolean isPollingEnabled() {
        return prefs().getBoolean("polling", false);
    }

    public static boolean isSocketEnabled() {
        return prefs().getBoolean("socket", false);
    }
}
