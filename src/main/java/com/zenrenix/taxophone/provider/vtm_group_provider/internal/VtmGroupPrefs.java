/*
 * Static wrapper over PreferenceStore for the restart flag, the last chosen program key and the
 * selected city name. A shared CachedVtmGroupPreferences mirrors the key and the city name so that
 * a save can skip the store write when the new value equals the cached one. The getters read the
 * store, not the cache. The company-choosing requirement comes from FeatureConfig instead.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CachedVtmGroupPreferences;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import customization.FeatureConfig;
import preferences.PreferenceStore;

@SuppressWarnings("WeakerAccess")
abstract public class VtmGroupPrefs {
    private static final String NEED_TO_RESTART = "need_to_restart";
    /**
     * VtmSelectionRestorer reads and writes this same literal directly, so both places must change
     * together.
     */
    private static final String LAST_PROGRAM_KEY = "LastProgramKey";
    /**
     * Also used as a literal by VtmSelectionRestorer when it matches the saved city.
     */
    private static final String SELECTED_CITY_NAME = "selectedCity";

    /**
     * Consulted only to skip repeated writes. VtmSelectionRestorer writes LastProgramKey to the
     * store without touching this cache, so the two can disagree.
     */
    private static final CachedVtmGroupPreferences preferences = new CachedVtmGroupPreferences();

    /**
     * Reads false until setRestartNeeded runs, and false again after clearRestartFlag removes the
     * key.
     */
    public static boolean isRestartNeeded() {
        return PreferenceStore.getBoolean(NEED_TO_RESTART, false);
    }

    public static boolean isCompanyChoosingRequired() {
        return FeatureConfig.getInstance().getBoolean("company_choosing_is_required");
    }

    public static void clearRestartFlag() {
        PreferenceStore.remove(NEED_TO_RESTART);
    }

    /**
     * Clears the cache as well as the store, so the next save writes even if it repeats the old
     * key.
     */
    public static void clearLastProgramKey() {
        PreferenceStore.remove(LAST_PROGRAM_KEY);
        preferences.setSelectedVtmKey(null);
    }

    public static void clearSelectedCity() {
        PreferenceStore.remove(SELECTED_CITY_NAME);
        preferences.setSelectedCityName(null);
    }

    public static void setRestartNeeded() {
        PreferenceStore.setBoolean(NEED_TO_RESTART, true);
    }

    public static String getLastProgramKey() {
        return PreferenceStore.getString(LAST_PROGRAM_KEY);
    }

    /**
     * With a cached key "a", saving "a" writes nothing and saving "b" writes both store and cache.
     * A null vtmInfo or a null key always writes null to both.
     */
    public static void saveLastProgramKey(VtmInfo vtmInfo) {
        if (vtmInfo != null) {
            String lastProgramKey = vtmInfo.getKey();

            if (lastProgramKey != null) {
                if (!lastProgramKey.equals(preferences.getSelectedVtmKey())) {
                    PreferenceStore.setString(LAST_PROGRAM_KEY, lastProgramKey);
                    preferences.setSelectedVtmKey(lastProgramKey);
                }
            } else {
                PreferenceStore.setString(LAST_PROGRAM_KEY, null);
                preferences.setSelectedVtmKey(null);
            }
        } else {
            PreferenceStore.setString(LAST_PROGRAM_KEY, null);
            preferences.setSelectedVtmKey(null);
        }
    }

    /**
     * Same decisions as saveLastProgramKey, but the store write goes through setStringAsync while
     * the cache changes at once.
     */
    public static void saveLastProgramKeyAsync(VtmInfo vtmInfo) {
        if (vtmInfo != null) {
            String lastProgramKey = vtmInfo.getKey();

            if (lastProgramKey != null) {
                if (!lastProgramKey.equals(preferences.getSelectedVtmKey())) {
                    PreferenceStore.setStringAsync(LAST_PROGRAM_KEY, lastProgramKey);
                    preferences.setSelectedVtmKey(lastProgramKey);
                }
            } else {
                PreferenceStore.setStringAsync(LAST_PROGRAM_KEY, null);
                preferences.setSelectedVtmKey(null);
            }
        } else {
            PreferenceStore.setStringAsync(LAST_PROGRAM_KEY, null);
            preferences.setSelectedVtmKey(null);
        }
    }

    public static String getSelectedCityName() {
        return PreferenceStore.getString(SELECTED_CITY_NAME);
    }

    /**
     * Unlike the async variant, a null city or a city without a name erases the stored name and
     * the cache.
     */
    public static void saveSelectedCity(@Nullable CityInfo cityInfo) {
        if (cityInfo != null && cityInfo.getName() != null) {
            String cityName = cityInfo.getName();
            // Skips the write when the name equals the cached one, even if the store was changed
            // elsewhere since.
            if (!cityName.equals(preferences.getSelectedCityName())) {
                PreferenceStore.setString(SELECTED_CITY_NAME, cityName);
                preferences.setSelectedCityName(cityName);
            }
        } else {
            PreferenceStore.setString(SELECTED_CITY_NAME, null);
            preferences.setSelectedCityName(null);
        }
    }

    /**
     * Writes only a non-null name, so null input keeps the stored city. The store write is async,
     * but the cache updates at once, so cache and store can briefly differ.
     */
    public static void saveSelectedCityAsync(@Nullable CityInfo cityInfo) {
        if (cityInfo != null && cityInfo.getName() != null) {
            String cityName = cityInfo.getName();
            PreferenceStore.setStringAsync(SELECTED_CITY_NAME, cityName);
            preferences.setSelectedCityName(cityName);
        }
    }
}
