/*
 * Decides, from the last known device location and the city and VTM data in CityRepository,
 * whether the user is outside the selected city, which city or VTM to suggest, and whether a city
 * is unavailable. A location counts as usable only when both coordinates are non-zero. Without
 * one, the current city falls back to the selected city, and the checks gated on
 * isLocationOutsideCity return false or null. The activity also tracks whether it sits between
 * onResume and onPause, and builds the intent that opens InitialActivity for a favourite address.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.location.Location;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import city.CityRepository;
import geo.LocationUtils;

import java.util.ArrayList;
import java.util.List;

import coordinates.CoordinatesValidator;
import location.LocationProvider;

public class StatusActivity extends PermissionsActivity {

    /**
     * Set true in onResume and false in onPause; read through isScreenResumed.
     */
    private boolean resumed;

    @Nullable
    private List<CityInfo> filterVisibleCities(List<CityInfo> cities) {
        if (cities == null || cities.isEmpty()) {
            return cities;
        }

        List<CityInfo> result = new ArrayList<>();
        for (CityInfo city : cities) {
            if (city != null && city.isVisible()) {
                result.add(city);
            }
        }
        return result;
    }

    private List<VtmInfo> findVtmsForCurrentCity() {
        CityInfo currentCity = findCurrentCity();
        return CityRepository.getInstance().getVtmsByCity(currentCity);
    }

    @Nullable
    private CityInfo findCurrentCity() {
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            return CityRepository.getInstance().getSelectedCity();
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        List<CityInfo> cities = CityRepository.getInstance().getCities(false);

        return LocationProvider.getInstance().findNearestCity(lat, lon, cities);
    }

    /**
     * True only when more than one VTM serves the current city: two VTMs give true, one gives
     * false.
     */
    protected boolean hasMultipleVtmsInCity() {
        CityInfo currentCity = findCurrentCity();
        if (currentCity == null) {
            currentCity = CityRepository.getInstance().getSelectedCity();
        }

        if (currentCity != null) {
            List<VtmInfo> vtms = CityRepository.getInstance().getVtmsByCity(currentCity);
            return vtms != null && vtms.size() > 1;
        }

        return false;
    }

    /**
     * Without a usable fix this returns false, so no outside-city prompt depends on a missing
     * location. With a selected city, the answer is whether the point lies outside that city's
     * area. With no selected city, it falls back to CoordinatesValidator and returns true only
     * when the coordinates fail validation.
     */
    protected boolean isLocationOutsideCity() {
        if (!hasValidLocation()) {
            return false;
        }

        Location location = LocationProvider.getInstance().getLastLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            return false;
        }

        CityInfo currentCity = CityRepository.getInstance().getSelectedCity();
        if (currentCity != null) {
            return !LocationUtils.isInCityArea(location, currentCity, false);
        }
        return !CoordinatesValidator.isValid(location.getLatitude(), location.getLongitude());
    }

    /**
     * A null new city counts as a change when a usable fix exists. Otherwise a missing old or new
     * city means no change, and two cities are compared with equals.
     */
    protected boolean isCityChanged(@Nullable CityInfo newCity) {
        if (newCity == null && hasValidLocation()) {
            return true;
        }

        CityInfo oldCity = CityRepository.getInstance().getSelectedCity();

        if (oldCity == null || newCity == null) {
            return false;
        }

        return !oldCity.equals(newCity);
    }

    protected boolean hasValidLocation() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    @Nullable
    protected CityInfo findSelectableCity() {
        if (!isLocationOutsideCity()) {
            return null;
        }

        CityInfo currentCity = findCurrentCity();
        if (currentCity == null) {
            return null;
        }

        List<CityInfo> allCities = CityRepository.getInstance().getCities(false);
        if (allCities == null || allCities.isEmpty()) {
            return null;
        }

        for (CityInfo city : allCities) {
            if (city.getName().equalsIgnoreCase(currentCity.getName()) && city.isSelected()) {
                return city;
            }
        }

        for (CityInfo city : allCities) {
            if (city.getName().equalsIgnoreCase(currentCity.getName())) {
                return city;
            }
        }

        if (allCities.contains(currentCity)) {
            return currentCity;
        }

        return null;
    }

    @Nullable
    protected CityInfo findAvailableCity(CityInfo currentCity) {
        List<CityInfo> availableCities = CityRepository.getInstance().getCities(true);
        if (availableCities == null || availableCities.isEmpty()) {
            return null;
        }

        if (availableCities.contains(currentCity)) {
            return currentCity;
        }

        return null;
    }

    @Nullable
    protected VtmInfo findSuggestedVtm() {
        if (!isLocationOutsideCity()) {
            return null;
        }

        VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
        if (currentVtm == null) {
            return null;
        }

        CityInfo currentCity = findCurrentCity();
        if (currentCity == null) {
            return null;
        }

        List<CityInfo> currentVtmCities = currentVtm.getCities();
        List<CityInfo> visibleCities = filterVisibleCities(currentVtmCities);

        if (visibleCities != null && visibleCities.contains(currentCity)) {
            return null;
        }

        List<VtmInfo> vtmsForCity = findVtmsForCurrentCity();

        if (vtmsForCity != null && vtmsForCity.size() == 1) {
            return vtmsForCity.get(0);
        }

        return null;
    }

    /**
     * A null or empty available list is read as no restriction and gives false.
     */
    protected boolean isCurrentCityUnavailable() {
        if (!isLocationOutsideCity()) {
            return false;
        }

        CityInfo currentCity = findCurrentCity();
        List<CityInfo> availableCities = CityRepository.getInstance().getCities(true);

        if (availableCities != null && !availableCities.isEmpty()) {
            return !availableCities.contains(currentCity);
        }
        return false;
    }

    /**
     * Same rule as isCurrentCityUnavailable, applied to a given city with no location check.
     */
    protected boolean isCityUnavailable(CityInfo city) {
        List<CityInfo> availableCities = CityRepository.getInstance().getCities(true);
        if (availableCities != null && !availableCities.isEmpty()) {
            return !availableCities.contains(city);
        }
        return false;
    }

    /**
     * True when the current VTM has cities but none of them is visible under this name, compared
     * ignoring case. A missing name, VTM or city list gives false.
     */
    protected boolean isCityMissingInVtm(String cityName) {
        if (cityName == null || cityName.isEmpty()) {
            return false;
        }

        VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
        if (currentVtm == null) {
            return false;
        }

        List<CityInfo> cities = currentVtm.getCities();
        if (cities == null || cities.isEmpty()) {
            return false;
        }

        for (CityInfo city : cities) {
            if (city != null && city.isVisible() && city.getName() != null && city.getName().equalsIgnoreCase(cityName)) {
                return false;
            }
        }

        return true;
    }

    protected boolean shouldSuggestVtmSwitch() {
        if (!isLocationOutsideCity()) {
            return false;
        }

        VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
        if (currentVtm == null) {
            return false;
        }

        CityInfo currentCity = findCurrentCity();
        if (currentCity == null) {
            return false;
        }

        List<CityInfo> currentVtmCities = currentVtm.getCities();
        List<CityInfo> filteredCities = filterVisibleCities(currentVtmCities);

        // Текущий город уже есть среди видимых городов текущего VTM
        if (filteredCities != null && filteredCities.contains(currentCity)) {
            return false;
        }

        List<VtmInfo> vtmsForCity = findVtmsForCurrentCity();
        // Two or more VTMs for the detected city means the user must choose; exactly one is
        // handled by findSuggestedVtm.
        return vtmsForCity != null && vtmsForCity.size() >= 2;
    }

    public boolean isScreenResumed() {
        return resumed;
    }

    /**
     * The favourite ID travels in the FAVORITE_ID extra. FLAG_ACTIVITY_NEW_TASK lets the intent be
     * started from a non-activity context as well.
     */
    protected Intent createFavoriteIntent(long favoriteId) {
        Intent favoriteAddressIntent = new Intent(this, InitialActivity.class);
        favoriteAddressIntent.setAction(Intent.ACTION_VIEW);
        favoriteAddressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        favoriteAddressIntent.putExtra("FAVORITE_ID", favoriteId);
        return favoriteAddressIntent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
