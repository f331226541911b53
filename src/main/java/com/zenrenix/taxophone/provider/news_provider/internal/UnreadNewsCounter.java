package com.zenrenix.taxophone.provider.news_provider.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

import io.reactivex.rxjava3.core.Observable;
import androidx.core.util.Supplier;

/**
 * The number of unread news entries of each city, kept in the preferences so the badge survives
 * a restart.
 */
public final class UnreadNewsCounter {

    private static final String PREFS = "news_unread";

    private UnreadNewsCounter() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String city) {
        return city == null ? "" : city;
    }

    public static long getUnreadCount(String city) {
        return prefs().getLong(key(city), 0L);
    }

    public static void setUnreadCount(long count, String city) {
        prefs().edit().putLong(key(city), Math.max(count, 0L)).apply();
    }

    /**
     * The unread count of the city the supplier names, now and after every change of the stored
     * counts; the preferences listener goes with the subscription.
     */
    public static Observable<Long> observeUnreadCount(Supplier<String> city) {
        return Observable.create(emitter -> {
            SharedPreferences preferences = prefs();
            SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (changed, key) -> emitter.onNext(getUnreadCount(city.get()));
            preferences.registerOnSharedPreferenceChangeListener(listener);
            emitter.setCancellable(() -> preferences.unregisterOnSharedPreferenceChangeListener(listener));
            emitter.onNext(getUnreadCount(city.get()));
        });
    }

    /** One entry fewer is unread; the count never goes below 0. */
    public static synchronized void decrementUnreadCount(String city) {
        setUnreadCount(getUnreadCount(city) - 1, city);
    }
}
