package paymentstore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The payment limits and rules the server gives for the client (getPaymentSettings, "settings"):
 * refill amounts, commission, bonus use, cashless defaults. Kept on the device.
 */
public final class PaymentSettings {
    private static final String KEY = "payment_settings";

    private static JsonObject settings;

    private PaymentSettings() {
    }

    /** Stores the settings the server sent. */
    public static synchronized void update(JsonObject value) {
        settings = value != null ? value.deepCopy() : new JsonObject();
        PaymentPrefs.prefs().edit().putString(KEY, settings.toString()).apply();
    }

    private static synchronized JsonObject get() {
        if (settings == null) {
            settings = PaymentConfig.load(KEY);
        }
        return settings;
    }

    /** The commission on card payments, in percent. */
    public static double getCommissionRate() {
        return PaymentConfig.number(get(), "commission_rate", 0);
    }

    public static double getMinAmount() {
        return PaymentConfig.number(get(), "min_amount", 0);
    }

    public static double getMaxAmount() {
        return PaymentConfig.number(get(), "max_amount", 0);
    }

    /** The most the client's cashless account may go into (0: none given). */
    public static double getCashlessLimit() {
        return PaymentConfig.number(get(), "cashless_limit", 0);
    }

    /** How many cards the client may save. */
    public static int getCardsLimit() {
        return (int) PaymentConfig.number(get(), "cards_limit", 0);
    }

    public static String getPaymentSystem() {
        return PaymentConfig.string(get(), "payment_system");
    }

    public static boolean isBonusAllowed() {
        return PaymentConfig.bool(get(), "bonus_allowed", false);
    }

    public static boolean isBonusSpendAllowed() {
        return PaymentConfig.bool(get(), "bonus_spend_allowed", false);
    }

    public static boolean isCashlessPaymentAllowed() {
        return PaymentConfig.bool(get(), "cashless_payment_allowed", false);
    }

    public static boolean isPrepaymentEnabled() {
        return PaymentConfig.bool(get(), "prepayment_enabled", false);
    }

    public static boolean isCashlessDefault() {
        return PaymentConfig.bool(get(), "cashless_default", false);
    }

    /** Cashless by default for this client: listed among "cashless_default_clients", else the general rule. */
    public static boolean isCashlessDefault(int clientId) {
        JsonElement clients = get().get("cashless_default_clients");
        if (clients != null && clients.isJsonArray()) {
            JsonArray list = clients.getAsJsonArray();
            for (JsonElement id : list) {
                if (!id.isJsonNull() && id.getAsInt() == clientId) {
                    return true;
                }
            }
        }
        return isCashlessDefault();
    }
}
