package config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.IOException;
import java.util.List;

import api.PaymentApiClient;
import cards.VirtualCard;
import city.CityRepository;
import client.ClientManager;
import customization.FeatureConfig;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import prefs.AppPrefs;
import referral.ReferralInfo;
import retrofit2.Response;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;

/**
 * The signed-in session and the app settings the server gives for it: the auth token, the
 * client's phone and its mask, the switches of the company's features, news and policy state,
 * and the promo and referral codes that came with links. Everything is kept in the preferences,
 * so the last known state is there on the next start.
 * <p>
 * Start-up waits on the flags in {@link AppPrefs}: when the client profile arrives (ClientManager
 * publishes the client) the profile counts as loaded and the settings are loaded; the settings
 * answer writes whether the app may work, the oldest supported version, and the settings flag.
 */
public final class ConfigManager {
    private static final String PREFS_NAME = "config";

    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_AUTH_EXPIRED = "auth_expired";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_PROMO_CODE = "promo_code";
    private static final String KEY_REFERRAL_CODE = "referral_code";
    private static final String KEY_REFERRAL_INFO_CODE = "referral_info_code";
    private static final String KEY_REFERRAL_INFO_TIME = "referral_info_time";
    private static final String KEY_DEEP_LINK = "deep_link";
    private static final String KEY_LOGOUT_REQUESTED = "logout_requested";
    private static final String KEY_LAUNCHED = "launched";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_NEWS_SHOWN = "news_shown_timestamp";
    private static final String KEY_ACTIONS_SHOWN = "actions_shown_timestamp";

    /** Link parameters: a promo code, a referral code; a link ending in these words acts. */
    private static final String PARAM_PROMO_CODE = "promo_code";
    private static final String PARAM_REFERRAL_CODE = "ref_code";
    private static final String LINK_LOGOUT = "logout";
    private static final String LINK_AUTH = "auth";

    /** The server's answer when it no longer accepts the token. */
    private static final int CODE_NOT_AUTHORIZED = 401;

    private static volatile ConfigManager instance;

    private final SharedPreferences preferences;
    private JsonObject settings;
    /** Whether the settings were loaded in this run; a reload is also forced by setReloadRequired. */
    private boolean settingsLoaded;
    private boolean reloadRequired;
    /** The promo code of the link this start came with, waiting to be applied. */
    private String linkPromoCode;
    private boolean promoCodePending;
    /** Null until markLaunched: whether this run is the app's first. */
    private Boolean firstLaunch;

    private ConfigManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settings = parse(preferences.getString(KEY_SETTINGS, null));
        ClientManager.getInstance().getClientChanges()
                .subscribe(client -> onProfileLoaded(), ErrorLogger.getInstance()::log);
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    // region session

    public String getAuthToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    /** A new sign-in: the token is kept and any earlier rejection is forgotten. */
    public void setAuthToken(String token) {
        preferences.edit()
                .putString(KEY_TOKEN, token)
                .remove(KEY_AUTH_EXPIRED)
                .apply();
    }

    public boolean isAuthorized() {
        return !TextUtils.isEmpty(getAuthToken());
    }

    /** The server has rejected the stored token: the user must sign in again. */
    public boolean isAuthorizationExpired() {
        return preferences.getBoolean(KEY_AUTH_EXPIRED, false);
    }

    /** Whether this app works only for signed-in users (a setting of the app's build). */
    public boolean isAuthRequired() {
        return TaxophoneApplication.getContext().getResources().getBoolean(R.bool.auth_required);
    }

    /** The intent opens a link that asks for the sign-in screen. */
    public boolean isAuthIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return false;
        }
        return LINK_AUTH.equals(linkAction(intent.getData()));
    }

    public void clearToken() {
        preferences.edit().remove(KEY_TOKEN).remove(KEY_AUTH_EXPIRED).apply();
    }

    /**
     * Signs out on this device: the token, the profile and the settings loaded for it, and the
     * PIN and fingerprint lock go.
     */
    public void logout() {
        clearToken();
        clearProfile();
        clearSettings();
        AppPrefs.getInstance().clearSession();
    }

    /** A link asked for the sign-out; InitialActivity carries it out on the next start step. */
    public boolean isLogoutRequested() {
        return preferences.getBoolean(KEY_LOGOUT_REQUESTED, false);
    }

    public void clearLogoutRequest() {
        preferences.edit().remove(KEY_LOGOUT_REQUESTED).apply();
    }

    // endregion

    // region profile

    /** The signed-in client's phone number as the server knows it; empty when not known. */
    public String getPhone() {
        final String phone = getString("phone");
        return phone != null ? phone : "";
    }

    /** Whether the profile has every field the company requires. */
    public boolean isProfileFilled() {
        return getBoolean("profile_filled");
    }

    /** Whether the company requires the client's e-mail. */
    public boolean isEmailRequired() {
        return getBoolean("email_required");
    }

    /** Forgets what came with the profile, so start-up waits for it again. */
    public void clearProfile() {
        synchronized (this) {
            if (settings != null) {
                settings.remove("phone");
                settings.remove("profile_filled");
                preferences.edit().putString(KEY_SETTINGS, settings.toString()).apply();
            }
        }
        AppPrefs.getInstance().clearProfile();
    }

    private void onProfileLoaded() {
        AppPrefs.getInstance().putBoolean(AppPrefs.KEY_PROFILE_LOADED, true);
        setReloadRequired(true);
        loadSettings()
                .subscribeOn(Schedulers.io())
                .subscribe(loaded -> {
                }, ErrorLogger.getInstance()::log);
    }

    // endregion

    // region settings

    public synchronized boolean isConfigLoaded() {
        return settingsLoaded;
    }

    /** The next loadSettings asks the server again (after the client or a code changed). */
    public synchronized void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    /**
     * Loads the settings for the signed-in client (or a guest) and the current service, unless
     * they were loaded in this run and no reload is due (cached data is never used for the demo
     * server). Emits true once they are there. A rejected token marks the sign-in as expired and
     * the settings as loaded, so start-up can send the user to sign in.
     */
    public Single<Boolean> loadSettings() {
        return Single.fromCallable(() -> {
            synchronized (this) {
                if (settingsLoaded && !reloadRequired && PaymentApiClient.getInstance().isCacheEnabled()) {
                    return Boolean.TRUE;
                }
            }
            fetchSettings();
            return Boolean.TRUE;
        });
    }

    private void fetchSettings() throws IOException {
        final VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
        final Response<JsonObject> response = PaymentApiClient.getApi()
                .getAppSettings(getAuthToken(), vtm != null ? vtm.getKey() : null);
        final JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("app settings: HTTP " + response.code());
        }
        final int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code == CODE_NOT_AUTHORIZED && isAuthorized()) {
            preferences.edit().putBoolean(KEY_AUTH_EXPIRED, true).apply();
            AppPrefs.getInstance().putBoolean(AppPrefs.KEY_SETTINGS_LOADED, true);
            return;
        }
        if (code != 0 || !body.has("data") || !body.get("data").isJsonObject()) {
            throw new IOException("app settings: " + code + " " + body.get("descr"));
        }
        applySettings(body.getAsJsonObject("data"));
    }

    private void applySettings(JsonObject data) {
        synchronized (this) {
            settings = data;
            settingsLoaded = true;
            reloadRequired = false;
            preferences.edit().putString(KEY_SETTINGS, data.toString()).apply();
        }
        final JsonElement customization = data.get("customization");
        if (customization != null && customization.isJsonObject()) {
            FeatureConfig.getInstance().setCustomization(getLong("customization_timestamp"),
                    customization.getAsJsonObject());
        }
        final AppPrefs appPrefs = AppPrefs.getInstance();
        appPrefs.putLong(AppPrefs.KEY_MIN_VERSION_CODE, getLong("min_version_code"));
        appPrefs.putBoolean(AppPrefs.KEY_ACCESS_GRANTED, getBoolean("access_granted"));
        appPrefs.putBoolean(AppPrefs.KEY_SETTINGS_LOADED, true);
    }

    /** Forgets the loaded settings, so they are loaded again. */
    public void clearSettings() {
        synchronized (this) {
            settings = null;
            settingsLoaded = false;
            preferences.edit().remove(KEY_SETTINGS).apply();
        }
        AppPrefs.getInstance().remove(AppPrefs.KEY_SETTINGS_LOADED);
        AppPrefs.getInstance().remove(AppPrefs.KEY_ACCESS_GRANTED);
    }

    /** Preliminary cost estimates for crew types and the route. */
    public boolean isCostCalculationEnabled() {
        return getBoolean("cost_calculation_enabled");
    }

    /** The switch between the taxi and the special transport on the main screen. */
    public boolean isCrewSwitchEnabled() {
        return getBoolean("crew_switch_enabled");
    }

    /** Whether the information about the taxi companies that serve orders is shown. */
    public boolean isTaxiCompaniesEnabled() {
        return getBoolean("taxi_companies_enabled");
    }

    /** Whether the client may pay by card and from its accounts. */
    public boolean isPaymentsAllowed() {
        return getBoolean("payments_allowed");
    }

    public boolean isRouteTransportEnabled() {
        return getBoolean("route_transport_enabled");
    }

    /** The road events on the map. */
    public boolean isVelvaDexEnabled() {
        return getBoolean("road_events_enabled");
    }

    public boolean isNewsOnStartEnabled() {
        return getBoolean("show_news_on_start");
    }

    /** The cookie the special transport server knows the client by. */
    public String getCrewCookie() {
        return getString("crew_cookie");
    }

    /** The client's virtual card, whose code serves as the referral code of orders. */
    public VirtualCard getVirtualCard() {
        final JsonObject card = getObject("virtual_card");
        if (card == null || !card.has("code") || card.get("code").isJsonNull()) {
            return null;
        }
        return new VirtualCard(card.get("code").getAsString());
    }

    /** The host of the taxi server the app works with now (the demo server in demo mode). */
    public String getServerAddress() {
        final Context context = TaxophoneApplication.getContext();
        final String demoAddress = context.getString(R.string.demo_server_address);
        if (CityRepository.getInstance().isDemoMode() && !demoAddress.isEmpty()) {
            return demoAddress;
        }
        return context.getString(R.string.service_address);
    }

    /** The key of the current service, which the invoice requests carry. */
    public String getPriviTec() {
        final VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
        return vtm != null ? vtm.getKey() : null;
    }

    // endregion

    // region phone

    /** The company's phone mask (slots written as letters or '_', '#'), or null for the default. */
    public String getPhoneMask() {
        final String mask = getString("phone_mask");
        return TextUtils.isEmpty(mask) ? null : mask;
    }

    /** A number is valid when it has as many digits as the mask, else 10 to 15 digits. */
    public boolean isPhoneValid(String phone) {
        if (phone == null) {
            return false;
        }
        final int digits = phone.replaceAll("\\D", "").length();
        final String mask = getPhoneMask();
        if (mask == null) {
            return digits >= 10 && digits <= 15;
        }
        int expected = 0;
        for (int i = 0; i < mask.length(); i++) {
            final char c = mask.charAt(i);
            if (Character.isDigit(c) || isMaskSlot(c)) {
                expected++;
            }
        }
        return digits == expected;
    }

    /** The number written in the company's mask. */
    public String formatPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        final String mask = getPhoneMask();
        final Slot[] slots;
        if (mask == null) {
            slots = PredefinedSlots.RUS_PHONE_NUMBER;
        } else {
            final StringBuilder underscored = new StringBuilder(mask.length());
            for (int i = 0; i < mask.length(); i++) {
                final char c = mask.charAt(i);
                underscored.append(isMaskSlot(c) ? '_' : c);
            }
            slots = new UnderscoreDigitSlotsParser().parseSlots(underscored.toString());
        }
        final MaskImpl formatted = MaskImpl.createTerminated(slots);
        formatted.insertFront(phone);
        return formatted.toString();
    }

    private static boolean isMaskSlot(char c) {
        return !Character.isDigit(c) && " +()-./".indexOf(c) < 0;
    }

    // endregion

    // region news, launches, policy

    public boolean hasNewNews() {
        return getLong("news_timestamp") > preferences.getLong(KEY_NEWS_SHOWN, 0L);
    }

    public boolean hasNewActions() {
        return getLong("actions_timestamp") > preferences.getLong(KEY_ACTIONS_SHOWN, 0L);
    }

    /** The news and actions there are now count as seen. */
    public void markNewsShown() {
        preferences.edit()
                .putLong(KEY_NEWS_SHOWN, getLong("news_timestamp"))
                .putLong(KEY_ACTIONS_SHOWN, getLong("actions_timestamp"))
                .apply();
    }

    /** Called once the user is past the sign-in checks; decides whether this run is the first. */
    public synchronized void markLaunched() {
        if (firstLaunch == null) {
            firstLaunch = !preferences.getBoolean(KEY_LAUNCHED, false);
            preferences.edit().putBoolean(KEY_LAUNCHED, true).apply();
        }
    }

    /** Whether this run of the app is its first one (until markLaunched, whether it will be). */
    public synchronized boolean isFirstLaunch() {
        return firstLaunch != null ? firstLaunch : !preferences.getBoolean(KEY_LAUNCHED, false);
    }

    public void incrementLaunchCount() {
        preferences.edit().putInt(KEY_LAUNCH_COUNT, getLaunchCount() + 1).apply();
    }

    public int getLaunchCount() {
        return preferences.getInt(KEY_LAUNCH_COUNT, 0);
    }

    /** The company asks its clients to accept its privacy policy. */
    public boolean isPolicyRequired() {
        return getBoolean("policy_required");
    }

    /** The company has a privacy policy the signed-in user has not accepted yet. */
    public boolean isPolicyAcceptanceRequired() {
        return getBoolean("policy_required")
                && !AppPrefs.getInstance().isPolicyAccepted(TaxophoneApplication.getContext());
    }

    public void acceptPrivacyPolicy() {
        AppPrefs.getInstance().putBoolean(AppPrefs.KEY_POLICY_ACCEPTED, true);
    }

    // endregion

    // region links, promo and referral codes

    /**
     * Keeps the link the app was opened with and acts on it: a promo code waits to be applied,
     * a referral code is kept as referral info, "logout" asks for the sign-out.
     */
    public void setDeepLink(Uri uri) {
        if (uri == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit().putString(KEY_DEEP_LINK, uri.toString());
        if (uri.isHierarchical()) {
            final String promoCode = uri.getQueryParameter(PARAM_PROMO_CODE);
            if (!TextUtils.isEmpty(promoCode)) {
                synchronized (this) {
                    linkPromoCode = promoCode;
                    promoCodePending = true;
                }
                editor.putString(KEY_PROMO_CODE, promoCode);
            }
            final String referralCode = uri.getQueryParameter(PARAM_REFERRAL_CODE);
            if (!TextUtils.isEmpty(referralCode)) {
                editor.putString(KEY_REFERRAL_INFO_CODE, referralCode)
                        .putLong(KEY_REFERRAL_INFO_TIME, System.currentTimeMillis());
            }
        }
        if (LINK_LOGOUT.equals(linkAction(uri))) {
            editor.putBoolean(KEY_LOGOUT_REQUESTED, true);
        }
        editor.apply();
    }

    /** The link the app was last opened with; null when there was none. */
    public Uri getDeepLink() {
        final String link = preferences.getString(KEY_DEEP_LINK, null);
        return link != null ? Uri.parse(link) : null;
    }

    /** The stored promo code (from a link), applied once the user is signed in. */
    public String getPromoCode() {
        return preferences.getString(KEY_PROMO_CODE, null);
    }

    /** The promo code of the link this start came with; it wins over the stored one. */
    public synchronized String getLinkPromoCode() {
        return linkPromoCode;
    }

    public synchronized boolean hasPendingPromoCode() {
        return promoCodePending;
    }

    /** The code is being checked now: it is not offered again in this run. */
    public synchronized void markPromoCodeApplying() {
        promoCodePending = false;
    }

    /** The code was checked (or can't be used): it is forgotten. */
    public void clearPromoCode() {
        synchronized (this) {
            linkPromoCode = null;
            promoCodePending = false;
        }
        preferences.edit().remove(KEY_PROMO_CODE).apply();
    }

    /** The referral code the client applied, sent with its next finished order. */
    public String getReferralCode() {
        return preferences.getString(KEY_REFERRAL_CODE, null);
    }

    public void setReferralCode(String code) {
        preferences.edit().putString(KEY_REFERRAL_CODE, code).apply();
    }

    public void clearReferralCode() {
        preferences.edit().remove(KEY_REFERRAL_CODE).apply();
    }

    /** The referral link the app was opened with, and when; null when there was none. */
    public ReferralInfo getReferralInfo() {
        final String code = preferences.getString(KEY_REFERRAL_INFO_CODE, null);
        if (code == null) {
            return null;
        }
        return new ReferralInfo(code, preferences.getLong(KEY_REFERRAL_INFO_TIME, 0L));
    }

    public void clearReferralInfo() {
        preferences.edit().remove(KEY_REFERRAL_INFO_CODE).remove(KEY_REFERRAL_INFO_TIME).apply();
    }

    // endregion

    /** The word a link acts on: its last path segment, else its host. */
    private static String linkAction(Uri uri) {
        if (!uri.isHierarchical()) {
            return null;
        }
        final List<String> segments = uri.getPathSegments();
        if (segments != null && !segments.isEmpty()) {
            return segments.get(segments.size() - 1);
        }
        return uri.getHost();
    }

    private static JsonObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            final JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    private synchronized JsonElement get(String key) {
        if (settings == null || !settings.has(key) || settings.get(key).isJsonNull()) {
            return null;
        }
        return settings.get(key);
    }

    private boolean getBoolean(String key) {
        final JsonElement value = get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private long getLong(String key) {
        final JsonElement value = get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsLong() : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String getString(String key) {
        final JsonElement value = get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private JsonObject getObject(String key) {
        final JsonElement value = get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}
