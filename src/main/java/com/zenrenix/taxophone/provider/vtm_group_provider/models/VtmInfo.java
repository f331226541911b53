package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One taxi service of the service group ("tm_keys" in the group answer): its key, its title and
 * the cities it serves, and the currency it charges in. The timestamps tell callers when their cached requirements and company
 * info are outdated.
 */
@Keep
public class VtmInfo {
    @SerializedName("key")
    private String key;
    @SerializedName("title")
    private String title;
    @SerializedName("cities")
    private List<CityInfo> cities;
    @SerializedName("requirements_timestamp")
    private long requirementsTimestamp;
    @SerializedName("taxi_info_timestamp")
    private long taxiInfoTimestamp;
    @SerializedName("is_selected")
    private boolean isSelected;
    @SerializedName("is_demo")
    private boolean isDemo;
    @SerializedName("currency_code")
    private String currencyCode;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public List<CityInfo> getCities() {
        return cities;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    /** A demonstration service: the app then talks to the demo server. */
    public boolean isDemo() {
        return isDemo;
    }

    /** The ISO 4217 code of the currency the service charges in ("RUB"); null when not given. */
    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Services are the same when their keys match; a service without a key equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VtmInfo && key != null && key.equals(((VtmInfo) o).key);
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public String toString() {
        return title != null ? title : String.valueOf(key);
    }
}
