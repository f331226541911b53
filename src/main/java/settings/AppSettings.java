package settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.TaxophoneApplication;

import city.CityRepository;
import config.ConfigManager;
import referral.ReferralConfig;
import referral.ReferralInfo;

/**
 * App-wide facts the main and crew screens check: whether the user already made an order with
 * the app, the referral link to act on, and whether the app runs restricted (the demo service,
 * where no real codes may be used).
 */
public final class AppSettings {
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_ORDER_CREATED = "order_created";

    private static volatile AppSettings instance;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Remembers that the user has made an order with the app. */
    public void setOrderCreated(boolean created) {
        prefs().edit().putBoolean(KEY_ORDER_CREATED, created).apply();
    }

    /** The referral code of the link the app was opened with; null without such a link. */
    @Nullable
    public ReferralConfig getReferralConfig() {
        ReferralInfo info = ConfigManager.getInstance().getReferralInfo();
        return info != null ? new ReferralConfig(info.getCode()) : null;
    }

    /** The app talks to the demo service, where codes and payments are not real. */
    public boolean isRestricted() {
        return CityRepository.getInstance().isDemoMode();
    }
}
