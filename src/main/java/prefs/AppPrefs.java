package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.Util;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The app's own settings, kept in one shared preferences file: colour scheme, PIN and fingerprint
 * lock, the order-screen flags and the state the start-up waits for. Changes to the file are
 * published through the observe* streams.
 */
public class AppPrefs {
    private static final String FILE_NAME = "app_prefs";

    private static final String KEY_DARK_MODE = "dark_mode";
    private static final String KEY_DARK_THEME = "dark_theme";
    private static final String KEY_PIN_ENABLED = "pin_enabled";
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final String KEY_FINGERPRINT_ENABLED = "fingerprint_enabled";
    private static final String KEY_FINGERPRINT_PROMPT = "fingerprint_prompt";
    private static final String KEY_VTM = "vtm_key";
    private static final String KEY_PRE_ORDER = "pre_order";
    private static final String KEY_FAST_MODE = "fast_mode";
    private static final String KEY_CARD_ADDITION_PENDING = "card_addition_pending";
    /** Written by the configuration when the client profile arrives. */
    public static final String KEY_PROFILE_LOADED = "profile_loaded";
    /** Written by the configuration when the company settings arrive. */
    public static final String KEY_SETTINGS_LOADED = "settings_loaded";
    /** Written by the configuration: whether the server lets this app in. */
    public static final String KEY_ACCESS_GRANTED = "access_granted";
    /** Written by the configuration: the oldest app version code the server supports. */
    public static final String KEY_MIN_VERSION_CODE = "min_version_code";
    /** Written when the user accepts the privacy policy. */
    public static final String KEY_POLICY_ACCEPTED = "policy_accepted";

    private static volatile AppPrefs instance;

    private final SharedPreferences preferences;
    private final BehaviorSubject<String> changes = BehaviorSubject.create();
    /** Held here: SharedPreferences keeps listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    private volatile boolean unlocked;

    private AppPrefs(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        changeListener = (prefs, key) -> {
            if (key != null) {
                changes.onNext(key);
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public static AppPrefs getInstance() {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    // --- colour scheme ---

    public DarkMode getDarkMode() {
        final String stored = preferences.getString(KEY_DARK_MODE, DarkMode.SYSTEM.name());
        try {
            return DarkMode.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return DarkMode.SYSTEM;
        }
    }

    /** The colour scheme the user chose. */
    public void setDarkMode(DarkMode mode) {
        preferences.edit().putString(KEY_DARK_MODE, (mode != null ? mode : DarkMode.SYSTEM).name()).apply();
    }

    /** Records whether the dark theme is the one in use now (resolved from the mode and system). */
    public void setDarkThemeEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_DARK_THEME, enabled).apply();
    }

    public boolean isDarkThemeEnabled() {
        return preferences.getBoolean(KEY_DARK_THEME, false);
    }

    // --- PIN and fingerprint lock ---

    /** The PIN lock is offered once the device can keep a secure lock (API 23+ keystore). */
    public boolean isPinAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isPinEnabled() {
        return preferences.getBoolean(KEY_PIN_ENABLED, false);
    }

    public void setPinEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PIN_ENABLED, enabled).apply();
    }

    /** Stores the PIN as its hash (Util.hash); the PIN itself is never kept. */
    public void setPin(String pin) {
        preferences.edit().putString(KEY_PIN_HASH, Util.hash(pin)).apply();
    }

    /** The stored PIN hash, empty when no PIN is set. */
    public String getPinHash() {
        return preferences.getString(KEY_PIN_HASH, "");
    }

    public void clearPin() {
        preferences.edit().remove(KEY_PIN_ENABLED).apply();
    }

    public void clearPinHash() {
        preferences.edit().remove(KEY_PIN_HASH).apply();
    }

    public boolean isFingerprintEnabled() {
        return preferences.getBoolean(KEY_FINGERPRINT_ENABLED, false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        preferences.edit()
                .putBoolean(KEY_FINGERPRINT_ENABLED, enabled)
                .putBoolean(KEY_FINGERPRINT_PROMPT, enabled)
                .apply();
    }

    /** False once the user has declined fingerprint login (clearFingerprint). */
    public boolean isFingerprintPromptEnabled() {
        return preferences.getBoolean(KEY_FINGERPRINT_PROMPT, true);
    }

    public void clearFingerprint() {
        preferences.edit()
                .remove(KEY_FINGERPRINT_ENABLED)
                .putBoolean(KEY_FINGERPRINT_PROMPT, false)
                .apply();
    }

    /** Whether the lock screen was passed in this run of the app; not stored. */
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    // --- company, order screen ---

    public void setVtm(VtmInfo vtm) {
        if (vtm == null) {
            preferences.edit().remove(KEY_VTM).apply();
        } else {
            preferences.edit().putString(KEY_VTM, vtm.getKey()).apply();
        }
    }

    public Observable<Boolean> observePreOrderFlag() {
        return observeFlag(KEY_PRE_ORDER);
    }

    public Observable<Boolean> observeFastModeFlag() {
        return observeFlag(KEY_FAST_MODE);
    }

    /** Drops the order-screen flags when an order flow ends. */
    public void resetOrderPreferences() {
        preferences.edit().remove(KEY_PRE_ORDER).remove(KEY_FAST_MODE).apply();
    }

    /** Drops what belongs to the selected city (the company key) after the city changes. */
    public void resetCityData() {
        preferences.edit().remove(KEY_VTM).apply();
    }

    // --- payments ---

    /** Whether the user went off to add a bank card (from the family screen) and its return is awaited. */
    public boolean isCardAdditionPending() {
        return preferences.getBoolean(KEY_CARD_ADDITION_PENDING, false);
    }

    public void setCardAdditionPending(boolean pending) {
        preferences.edit().putBoolean(KEY_CARD_ADDITION_PENDING, pending).apply();
    }

    // --- start-up ---

    /** Emits true once the settings file has been read. */
    public Observable<Boolean> observeReady() {
        return Observable.fromCallable(() -> preferences.getAll() != null);
    }

    public Observable<Boolean> observeProfileLoaded() {
        return observeSet(KEY_PROFILE_LOADED);
    }

    public Observable<Boolean> observeSettingsLoaded() {
        return observeSet(KEY_SETTINGS_LOADED);
    }

    /** The server's answer on whether this app may work, as it arrives. */
    public Observable<Boolean> observeAccess() {
        return observeSet(KEY_ACCESS_GRANTED)
                .map(ignored -> preferences.getBoolean(KEY_ACCESS_GRANTED, false));
    }

    /** Emits true now and again on every change of these settings. */
    public Flowable<Boolean> observeChanges() {
        return changes.map(key -> Boolean.TRUE)
                .startWithItem(Boolean.TRUE)
                .toFlowable(BackpressureStrategy.LATEST);
    }

    public boolean isVersionSupported(Context context) {
        final long minVersion = preferences.getLong(KEY_MIN_VERSION_CODE, 0L);
        try {
            final long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
                    : context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return current >= minVersion;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public boolean isPolicyAccepted(Context context) {
        // A company that asks for no privacy policy leaves none to accept.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(KEY_POLICY_ACCEPTED, false)
                || !config.ConfigManager.getInstance().isPolicyRequired();
    }

    /** Marks a start-up value as written (profile, settings, access, policy). */
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /** Marks a start-up value as not known (yet) again. */
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    // --- clearing ---

    /** Drops what was loaded from the server (profile, settings, access) so it is loaded again. */
    public void clearCachedData() {
        preferences.edit()
                .remove(KEY_PROFILE_LOADED)
                .remove(KEY_SETTINGS_LOADED)
                .remove(KEY_ACCESS_GRANTED)
                .apply();
    }

    public void clearProfile() {
        preferences.edit().remove(KEY_PROFILE_LOADED).apply();
    }

    /** Logout: the lock and the order-screen flags go with the session. */
    public void clearSession() {
        unlocked = false;
        preferences.edit()
                .remove(KEY_PIN_ENABLED)
                .remove(KEY_PIN_HASH)
                .remove(KEY_FINGERPRINT_ENABLED)
                .remove(KEY_FINGERPRINT_PROMPT)
                .apply();
        resetOrderPreferences();
    }

    public void clearLocation() {
        resetCityData();
    }

    /** Everything but the colour scheme. */
    public void clearPreferences() {
        final DarkMode darkMode = getDarkMode();
        final boolean darkTheme = isDarkThemeEnabled();
        preferences.edit().clear()
                .putString(KEY_DARK_MODE, darkMode.name())
                .putBoolean(KEY_DARK_THEME, darkTheme)
                .apply();
    }

    private Observable<Boolean> observeFlag(String key) {
        return changes.filter(key::equals)
                .map(changed -> preferences.getBoolean(key, false))
                .startWithItem(preferences.getBoolean(key, false))
                .distinctUntilChanged();
    }

    /** Emits true once the flag is set, at once when it already is. */
    private Observable<Boolean> observeSet(String key) {
        return changes.filter(key::equals)
                .startWithItem(key)
                .filter(changed -> preferences.contains(key))
                .map(changed -> Boolean.TRUE)
                .take(1);
    }
}
