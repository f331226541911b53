package com.zenrenix.taxophone.provider.vtm_group_provider.models;

/**
 * In-memory copy of the last stored service key and city name, so VtmGroupPrefs writes only
 * changed values.
 */
public class CachedVtmGroupPreferences {
    private String selectedVtmKey;
    private String selectedCityName;

    public String getSelectedVtmKey() {
        return selectedVtmKey;
    }

    public void setSelectedVtmKey(String selectedVtmKey) {
        this.selectedVtmKey = selectedVtmKey;
    }

    public String getSelectedCityName() {
        return selectedCityName;
    }

    public void setSelectedCityName(String selectedCityName) {
        this.selectedCityName = selectedCityName;
    }
}
