package paymentstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The taxi company's payment setup as the server gives it (getPaymentSettings, "config"): which
 * ways to pay are on, the card gateway and merchant, the payment flow. Kept on the device; until
 * the first load only cash is on.
 */
public final class PaymentConfig {
    private static final String KEY = "payment_config";

    private static JsonObject config;

    private PaymentConfig() {
    }

    /** Stores the config the server sent. */
    public static synchronized void update(JsonObject value) {
        config = value != null ? value.deepCopy() : new JsonObject();
        PaymentPrefs.prefs().edit().putString(KEY, config.toString()).apply();
    }

    static synchronized JsonObject get() {
        if (config == null) {
            config = load(KEY);
        }
        return config;
    }

    static JsonObject load(String key) {
        String json = PaymentPrefs.prefs().getString(key, null);
        if (json != null) {
            try {
                JsonElement element = JsonParser.parseString(json);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                PaymentPrefs.prefs().edit().remove(key).apply();
            }
        }
        return new JsonObject();
    }

    static boolean bool(JsonObject object, String name, boolean fallback) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsBoolean();
    }

    static String string(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double number(JsonObject object, String name, double fallback) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
    }

    private static boolean flag(String name, boolean fallback) {
        return bool(get(), name, fallback);
    }

    private static String text(String name) {
        return string(get(), name);
    }

    public static String getGatewayName() {
        return text("gateway_name");
    }

    public static String getMerchantId() {
        return text("merchant_id");
    }

    public static String getMerchantCode() {
        return text("merchant_code");
    }

    public static String getMerchantDisplayName() {
        return text("merchant_display_name");
    }

    /** The server's format of amounts; the city's price format until the payment setup has loaded. */
    public static String getAmountFormat() {
        String format = text("merchant_key");
        return format != null ? format : getPriceFormat();
    }

    /** Its callers format prices with it (String.format with one number): the city's price format. */
    public static String getPriceFormat() {
        return payment.PaymentManager.getInstance().getPriceFormat();
    }

    public static String getPaymentAuthKey() {
        return text("payment_auth_key");
    }

    /** "webform" or "application": where the client enters the card. */
    public static String getPaymentFlow() {
        return text("payment_flow");
    }

    public static int getPaymentGateCode() {
        return (int) number(get(), "payment_gate_code", 0);
    }

    /** The card gateway: "bisys", "stripe_pg", ... */
    public static String getPaymentGateway() {
        return text("payment_gateway");
    }

    /** "push" or "deeplink": how SberPay confirms a card. */
    public static String getPaymentMethod() {
        return text("payment_method");
    }

    public static String getSberSubmitUrl() {
        return text("sber_submit_url");
    }

    public static boolean isPaymentEnabled() {
        return flag("payment_enabled", false);
    }

    public static boolean isAutoPayEnabled() {
        return flag("auto_pay_enabled", false);
    }

    public static boolean isBonusEnabled() {
        return flag("bonus_enabled", false);
    }

    public static boolean isBonusSupported() {
        return flag("bonus_supported", false);
    }

    public static boolean isBonusWriteOffEnabled() {
        return flag("bonus_write_off_enabled", false);
    }

    public static boolean isCardPaymentDisabled() {
        return flag("card_payment_disabled", true);
    }

    /** Cards are paid outside the app's gateway (through Google Pay). */
    public static boolean isCardPaymentExternal() {
        return flag("card_payment_external", false);
    }

    public static boolean isCashPaymentEnabled() {
        return flag("cash_payment_enabled", true);
    }

    public static boolean isCashlessAllowed() {
        return flag("cashless_allowed", false);
    }

    public static boolean isCashlessEnabled() {
        return flag("cashless_enabled", false);
    }

    public static boolean isGooglePayDisabled() {
        return flag("google_pay_disabled", true);
    }

    public static boolean isOtpRequired() {
        return flag("otp_required", false);
    }

    public static boolean isSberPayOff() {
        return flag("sber_pay_off", true);
    }

    public static boolean isSbpEnabled() {
        return flag("sbp_enabled", false);
    }

    /** SBP payments go through the bank's own page, without a bound SBP account. */
    public static boolean isSbpPaymentEnabled() {
        return flag("sbp_payment_enabled", false);
    }

    /** Family accounts may pay with their owner's cards. */
    public static boolean isFamilyEnabled() {
        return flag("family_enabled", false);
    }

    public static boolean isWebformEnabled() {
        return flag("webform_enabled", false);
    }
}
