/*
 * Lets the user pick a service city, either by tapping an entry from CityRepository or by matching
 * the device location against each city's polygon or circle. A tap goes through applyCity, which
 * stores the choice and then hands off to VTM selection, asks for confirmation when active orders
 * are affected, or confirms directly. Outside the city-change flow, confirming reverse-geocodes a
 * starting point and submits it as a JSON address; inside it, the app is relaunched through
 * InitialActivity. The static isCityChangeFlow flag, set by the launch methods, picks these
 * branches.
 */
package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import app.jaldato.JaldaToRepository;
import app.ui.adapters.CityAdapter;

import city.CityRepository;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import geo.LocationUtils;

import search.AddressSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import geo.DefaultGeoPoint;

import ixmedex.ThemeHelper;

import navigation.NavigationScreens;

import orders.OrderManager2;

import location.LocationProvider;

import prefs.AppPrefs;

import io.reactivex.rxjava3.schedulers.Schedulers;

import topbar.BackgroundType;

public class SelectCityActivity extends BaseActivity {

    /**
     * Static, so its value comes from whichever launch method ran last and is shared by every
     * instance; applyCity, confirmCity and updateSelectedCity all branch on it.
     */
    private static boolean isCityChangeFlow;
    private final boolean reserved = false;
    /**
     * Disposed and set to null in onDestroy, which cancels pending reverse-geocoding and shortcut
     * loads so their callbacks never reach destroyed views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private TopBarView topBar;
    private CityAdapter cityAdapter;
    private RecyclerView cityList;
    private TextView manualHintView;
    private View workProgressBackground;
    private ProgressBar workProgressBar;
    /**
     * The same list handed to cityAdapter in refreshCityList, so an adapter position indexes
     * directly into it in onCitySelected.
     */
    private List cities;

    private void setupTopBar() {
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.setTitleSingleLine();
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);
        // setTopBarTitle sets its own gravity, so the START gravity set just above ends up
        // replaced by CENTER_HORIZONTAL.
        setTopBarTitle();
        // A back button is offered only once some city is already selected; on a first selection
        // the user has no way back from the top bar.
        if (CityRepository.getInstance().isCitySelected()) {
            topBar.setBackButtonVisibility(true, false);
            topBar.setClickListener(v -> onTopBarBackClick(v));
        } else {
            topBar.setBackButtonVisibility(false, false);
        }
        topBar.onContentReady();
    }

    /**
     * Picks the city name in priority order: the geocoded address's own city if non-empty, else
     * the passed city's name, else the repository's current city, else an empty string. Example: a
     * coordinates-only address with a null city and a passed city named Kazan gets Kazan; with no
     * usable passed name and no current city it gets an empty string. The result is serialized
     * with Gson and handed to submitAddress.
     */
    private void proceedWithAddress(SuggestedAddress suggestedAddress, CityInfo city) {
        AddressBeforeCreating addressBeforeCreating;
        if (suggestedAddress.getCity() == null || suggestedAddress.getCity().isEmpty()) {
            if (city != null && city.getName() != null && !city.getName().isEmpty()) {
                addressBeforeCreating = new AddressBeforeCreating(suggestedAddress);
                addressBeforeCreating.setCity(city.getName());
            } else {
                CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
                addressBeforeCreating = new AddressBeforeCreating(suggestedAddress);
                addressBeforeCreating.setCity(currentCity != null ? currentCity.getName() : "");
            }
        } else {
            addressBeforeCreating = new AddressBeforeCreating(suggestedAddress);
        }

        submitAddress(new Gson().toJson(addressBeforeCreating));
    }

    private void hideProgress() {
        workProgressBackground.setVisibility(View.GONE);
        workProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        // Views are bound first because every later step writes to them, and the adapter built in
        // setupCityList must exist before refreshCityList fills it.
        bindViews();
        setHintText();
        setupTopBar();
        setupCityList();
        refreshCityList();
        // Automatic detection runs only when both fine and coarse location are granted; otherwise
        // the user picks from the list by hand.
        if (!isLocationPermissionMissing()) {
            requestLocation();
        }
    }

    private void setupCityList() {
        cityAdapter = new CityAdapter(this);

        CityRepository cityRepository = CityRepository.getInstance();
        cityAdapter.setOnItemClickListener(index -> onCitySelected(cityRepository, index));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        cityList.setLayoutManager(layoutManager);
        cityList.setAdapter(cityAdapter);
    }

    private void bindViews() {
        cityList = findViewById(R.id.select_city_recycler);
        manualHintView = findViewById(R.id.select_city_activity_manual_selection_title);
        topBar = findViewById(R.id.select_city_activity_top_bar);
        workProgressBackground = findViewById(R.id.work_in_progress_background);
        workProgressBar = findViewById(R.id.work_in_progress_progress);
    }

    private void onTopBarBackClick(View v) {
        onBackPressed();
    }

    private void onCitySelected(CityRepository cityRepository, int itemPosition) {
        // The tapped entry is mapped through resolveCity to the repository's CityInfo before it is
        // applied.
        CityInfo cityInfo = cityRepository.resolveCity((CityInfo) cities.get(itemPosition));
        applyCity(cityInfo);
    }

    /**
     * Runs only from the confirmation dialog shown in applyCity, after the user accepts it.
     */
    private void selectCityAfterConfirm(CityInfo suitableCity) {
        confirmCity(suitableCity);
    }

    private void onAddressesFound(GeoPosition location, CityInfo suitableCity, List addresses) {
        hideProgress();

        // Only the first geocoding result is used; a null or empty list falls back to a
        // placeholder address that carries just the raw coordinates, so the flow still submits an
        // address.
        SuggestedAddress suggestedAddress = (addresses != null && !addresses.isEmpty())
                ? (SuggestedAddress) addresses.get(0) : null;

        if (suggestedAddress == null) {
            suggestedAddress = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
            suggestedAddress.setLatitude(location.getLatitude());
            suggestedAddress.setLongitude(location.getLongitude());
        }

        proceedWithAddress(suggestedAddress, suitableCity);
    }

    private void onAddressLookupFailed(GeoPosition location, CityInfo suitableCity, Throwable error) {
        // A failed lookup takes the same coordinates-only fallback as an empty result, so the user
        // still moves on and the error is only logged.
        SuggestedAddress suggestedAddress = new SuggestedAddress(TaxophoneApplication.instance()
                .getString(R.string.address_view_only_coordinates));
        suggestedAddress.setLatitude(location.getLatitude());
        suggestedAddress.setLongitude(location.getLongitude());
        proceedWithAddress(suggestedAddress, suitableCity);
        hideProgress();
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Rebuilds the launcher's dynamic shortcuts from saved addresses in the current city: the list
     * is filtered by city and sorted with HistoryAddress.SortComparator, and blank names are
     * skipped, so the first named entries in sort order are the ones kept. Each shortcut id is the
     * address id as text, and its intent carries the id as an int.
     */
    private void updateShortcuts(SavedAddressesProvider savedAddressesProvider,
                                 List<ShortcutInfo> shortcutInfoList,
                                 ShortcutManager shortcutManager,
                                 List<HistoryAddress> addresses) {
        // With no saved addresses at all, every dynamic shortcut is cleared rather than left from
        // an earlier city.
        if (addresses == null || addresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        List<HistoryAddress> subAddresses =
                savedAddressesProvider.filterByCity(addresses, CityRepository.getInstance().getCurrentCity());

        Collections.sort(subAddresses, new HistoryAddress.SortComparator());
        for (HistoryAddress address : subAddresses) {
            String shortLabel = address.getName();
            // At most five dynamic shortcuts are published
            if (shortLabel != null && !shortLabel.isEmpty() && shortcutInfoList.size() < 5) {
                shortcutInfoList.add(new ShortcutInfo.Builder(this, "" + address.getId())
                        .setShortLabel(shortLabel)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(createAddressIntent(address.getId().intValue())).build());
            }
        }
        // Clearing first means that when every address is filtered out or unnamed, the launcher
        // ends up with no dynamic shortcuts.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcutInfoList);
    }

    /**
     * Returns true if either permission is absent; it returns false only when both are granted.
     */
    private boolean isLocationPermissionMissing() {
        boolean hasFine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return (!hasFine || !hasCoarse);
    }

    private void requestLocation() {
        obtainLocation(location -> selectCityAtLocation(location), true);
    }

    /**
     * Walks the full city list from getCities(false) and acts on the first city whose polygon or
     * circle contains the location. If that city is already selected it is refreshed and the
     * method returns; otherwise nearestCity is set and the check below stops the loop on that same
     * city. Example: cities A, B and C with the point inside B and C, neither selected, passes B
     * to updateSelectedCity and never tests C. With no match the selection stays as it was.
     */
    private void selectCityAtLocation(Location location) {
        CityInfo nearestCity = null;
        for (CityInfo cityInfo : (List<CityInfo>) CityRepository.getInstance().getCities(false)) {
            if (LocationUtils.isInPolygonOrCircle(
                    location.getLatitude(), location.getLongitude(),
                    cityInfo.getPolygon(), cityInfo.getCityCircle()
            )) {
                if (cityInfo.isSelected()) {
                    updateSelectedCity(cityInfo);
                    return;
                }
                nearestCity = cityInfo;
            }
            if (nearestCity != null) {
                updateSelectedCity(cityInfo);
                break;
            }
        }
    }

    private void refreshCityList() {
        // The list is read again on every call and also stored in cities, so click positions stay
        // aligned with what the adapter shows.
        List cityInfoList = CityRepository.getInstance().getCities(true);
        cities = cityInfoList;
        cityAdapter.setCities(cityInfoList);
        cityAdapter.notifyDataSetChanged();
    }

    private void logScreenView() {
        Analytics.getInstance().logScreenView(this, NavigationScreens.SELECT_CITY, getClass(), new Bundle());
    }

    private void loadSavedAddressShortcuts() {
        // Runs only when shortcuts are enabled in OrderManager2 and JaldaToRepository is not
        // active.
        if (OrderManager2.getInstance().isShortcutsEnabled() && !JaldaToRepository.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            final List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
            final SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();

            // Saved addresses load on the IO scheduler and updateShortcuts runs on the main
            // thread; a load error is only logged and leaves the current shortcuts as they are.
            Disposable shortCutLoadDisposable = savedAddressesProvider
                    .getSavedAddresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> updateShortcuts(savedAddressesProvider, shortcutInfoList, shortcutManager, addresses),
                            error -> ErrorLogger.getInstance().log(error)
                    );

            disposables.add(shortCutLoadDisposable);
        }
    }

    private void applyCity(CityInfo updatedCity) {
        // If the last known location already lies inside the chosen city's area and that city has
        // a circle with a centre, location updates are stopped.
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null && updatedCity != null) {
            CityInfo.CityCircle circle = updatedCity.getCityCircle();
            if (circle != null && circle.centerExists()
                    && LocationUtils.isInCityArea(location, updatedCity, false)) {
                LocationProvider.getInstance().stopUpdates();
            }
        }

        List newList = CityRepository.getInstance().getCities(true);

        // A city that is missing from a freshly fetched list is ignored and nothing is stored; a
        // null list skips this check.
        if (newList != null && !newList.contains(updatedCity)) {
            return;
        }
        CityRepository.getInstance().setSelectedCity(updatedCity);
        LocationProvider.getInstance().setCityConfirmed(true);

        // When VTM selection is required, control moves to SelectVtmActivity and this screen
        // finishes; only the first-selection path saves the city before leaving.
        if (CityRepository.getInstance().isVtmSelectionRequired()) {
            if (!isCityChangeFlow) {
                CityRepository.getInstance().saveCity(updatedCity);
                SelectVtmActivity.start(this);
            } else {
                SelectVtmActivity.launchForCityChange(this);
            }
            finish();
        } else if (updatedCity != null && updatedCity.getVtmInfo() != null && CityRepository.getInstance().getCurrentVtm() != null
                && !updatedCity.getVtmInfo().equals(CityRepository.getInstance().getCurrentVtm())
                && OrderManager2.getInstance().getActiveOrdersCount() > 0) {
            // Confirmation is asked only when the city has a VTM, a current VTM exists, the two
            // differ and there is at least one active order; confirmCity then runs from the dialog
            // callback.
            showChangeConfirmation(() -> selectCityAfterConfirm(updatedCity));
        } else {
            confirmCity(updatedCity);
        }
        // Reached on every branch except the early return, including right after finish().
        loadSavedAddressShortcuts();
    }

    private void confirmCity(CityInfo updatedCity) {
        // Outside the change flow, the starting point is the city's circle centre, or else the
        // DefaultGeoPoint position when it has coordinates; with neither, a message is shown and
        // no address is loaded. Inside the change flow, the city is saved and applied and the app
        // restarts through InitialActivity.
        if (!isCityChangeFlow) {
            MapGeoPosition currentPosition = DefaultGeoPoint.getInstance().getPosition();
            if (updatedCity != null) {
                CityInfo.CityCircle circle = updatedCity.getCityCircle();
                if (circle != null && circle.centerExists()) {
                    GeoPosition geoPosition = new GeoPosition();
                    geoPosition.setLatitude(circle.getLatitude());
                    geoPosition.setLongitude(circle.getLongitude());
                    CityRepository.getInstance().saveCity(updatedCity);
                    CityRepository.getInstance().applyCityChange();
                    AppPrefs.getInstance().resetCityData();
                    loadAddressForPosition(geoPosition, updatedCity);
                } else if (currentPosition != null && currentPosition.withCoordinates()) {
                    GeoPosition geoPosition = new GeoPosition();
                    geoPosition.setLatitude(currentPosition.getLatitude());
                    geoPosition.setLongitude(currentPosition.getLongitude());
                    CityRepository.getInstance().applyCityChange();
                    AppPrefs.getInstance().resetCityData();
                    loadAddressForPosition(geoPosition, updatedCity);
                } else {
                    showMessage(R.string.dialog_about_unable_to_cancel_order_title);
                }
                CityRepository.getInstance().saveCity(updatedCity);
            }
        } else {
            CityRepository.getInstance().saveCity(updatedCity);
            CityRepository.getInstance().applyCityChange();
            AppPrefs.getInstance().resetCityData();
            InitialActivity.launch(this);
            finish();
        }
    }

    private void loadAddressForPosition(GeoPosition position, CityInfo suitableCity) {
        // A position without coordinates is ignored and no progress is shown. Reverse geocoding
        // runs on the IO scheduler, and the result or error reaches onAddressesFound or
        // onAddressLookupFailed on the main thread; both hide the progress again.
        if (position != null && position.withCoordinates()) {
            showProgress();
            Disposable addressLoadDisposable = AddressSearch
                    .getInstance()
                    .reverseGeocode(position)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> onAddressesFound(position, suitableCity, list),
                            error -> onAddressLookupFailed(position, suitableCity, error)
                    );
            // Held in disposables so onDestroy can cancel a lookup that is still running.
            disposables.add(addressLoadDisposable);
        }
    }

    private void updateSelectedCity(CityInfo selectedCity) {
        // Repository writes happen only in the city-change flow; in both flows the list is read
        // again so it reflects the current repository state.
        if (selectedCity != null) {
            if (isCityChangeFlow) {
                CityRepository.getInstance().setSelectedCity(selectedCity);
                CityRepository.getInstance().setDetectedCity(selectedCity);
            }
            refreshCityList();
        }
    }

    private void showProgress() {
        workProgressBackground.setVisibility(View.VISIBLE);
        workProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Location updates are stopped before leaving so detection does not keep running once this
        // screen is gone.
        LocationProvider.getInstance().stopUpdates();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Logged on every resume, not just on creation, so coming back to the screen counts as a
        // new view.
        logScreenView();
        super.onResume();
    }

    public static void launch(Context context) {
        // Sets the same flag as launchForCityChange but leaves the repository's initial-selection
        // state unchanged.
        isCityChangeFlow = true;
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    public static void launchForCityChange(Context context) {
        isCityChangeFlow = true;
        CityRepository.getInstance().setInitialSelection(false);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    public static void launchFromStart(Context context) {
        // Starting fresh clears the stored last location and marks the selection as initial, so
        // confirmCity later loads a starting address instead of relaunching the app.
        isCityChangeFlow = false;
        LocationProvider.getInstance().clearLastLocation();
        CityRepository.getInstance().setInitialSelection(true);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    private void setHintText() {
        if (manualHintView != null) manualHintView.setText(R.string.select_city_manual_hint);
    }

    /**
     * Also called from setupTopBar, and the centred gravity set here is the one that stays.
     */
    private void setTopBarTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_city_title));
            topBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBar.onContentReady();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // With DarkMode.SYSTEM the app follows the new night flag both ways; with DARK it reacts
        // only when the system turns night on, and with WHITE only when it turns night off.
        // Example: with DARK saved and the system switching to day, no preference or night mode
        // changes.
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    AppPrefs.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    AppPrefs.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else if(AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            if((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if(AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            if((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // The theme is refreshed and the activity recreated on every configuration change,
        // whatever changed.
        ThemeHelper.refresh();

        super.onConfigurationChanged(newConfig);
        // recreate rebuilds the screen, so onCreate runs again and location detection may start
        // again.
        recreate();
    }
}
