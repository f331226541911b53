package com.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.jaldato.JaldaToRepository;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCheckState;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequests;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import text.ThemeUtils;
import text.ArrayUtils;

import city.CityRepository;

import config.ConfigManager;

import crewtypes.CrewTypeManager;

import location.LocationProvider;

import search.AddressSearch;

import logging.LogUtil2;

import config.AppConfig;

import velvadex.VelvaDexProvider;

import types.AddressType;
import types.DisplayingType;
import mapmodels.MapMarkerInfo;
import types.MapMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.MaybeSource;

import dialogs.ListenerContract;
import dialogs.RoadEventDialog;
import dialogs.OrderStateListener;
import dialogs.PaymentAuthListener;
import dialogs.MenuItemSource;
import dialogs.CrewSelectDialog;

import orders.OrderManager2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView2.MainMenuListener,
        MapView2.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        ListenerContract.Callback,
        PaymentAuthListener.Callback,
        events.MapEventListener,
        CrewSelectDialog.Listener,
        MenuItemSource.Listener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypesSwitchListener
{

    private boolean isDialogShown;
    private CityInfo cityInfo;
    private View bottomSheetView;
    private MapView2 mapView;
    private MainMenuView2 mainMenu;
    private View badgeView;
    private TextView badgeTextView;
    private View arrivalGroupView;
    private ConstraintLayout bottomPanel;
    private ConstraintLayout backToPreScreenLayout;
    private PinView pinView;
    private Button orderButton;
    private CrewSelectDialog activeDialog;
    private ImageView currentLocationImage;
    private ImageView currentLocationHoverImage;
    private boolean isMapReady;
    private Runnable pendingAction;
    private boolean canAnimate;
    private int crewCount;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private boolean isCrewListShown = false;

    private boolean canLoadSavedAddresses = true;

    private void updateRendererIcons2(boolean hide) {
        boolean isDark = ThemeUtils.isDarkMode(this);
        int colorRes = isDark ? R.color.map_buttons_color_dark : R.color.map_buttons_color;

        int tintColor = ThemeUtils.useDarkIcons() ?
                R.color.black :
                R.color.primary_text_color;

        // Hiding clears and collapses the hover image; the pointer image is set in both branches.
        if (!hide) {
            currentLocationHoverImage.setImageDrawable(
                    BitmapUtils.getTintedDrawable(this, R.drawable.ic_question, tintColor)
            );
            currentLocationImage.setImageDrawable(
                    BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, colorRes)
            );
            currentLocationHoverImage.setVisibility(View.VISIBLE);
        } else {
            currentLocationHoverImage.setImageDrawable(null);
            currentLocationHoverImage.setVisibility(View.GONE);
            currentLocationImage.setImageDrawable(
                    BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, colorRes)
            );
        }
    }

    private void updateBottomPanelVisibility() {
        if (bottomPanel == null) {
            return;
        }

        // The panel is visible while the pre-screen, arrival selection or address selection mode
        // is active.
        boolean shouldHide = !isPreScreenShown()
                && !isArrivalSelecting()
                && !OrderManager2.getInstance().isAddressSelectionMode();

        if (shouldHide) {
            // A hidden panel keeps its layout space (INVISIBLE) while ordering is allowed now and
            // is collapsed (GONE) otherwise.
            bottomPanel.setVisibility(isOrderAllowedNow() ? View.INVISIBLE : View.GONE);
        } else {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    private OrderStateListener.Callback createOrderCallback() {
        return new OrderStateListener.Callback() {
            @Override
            public void onCheckAgain() {
                OrderCheckState result = OrderManager2.getInstance().getLastCheckState();
                // Reruns the state handling only for an unresolved last check; a null or resolved
                // state does nothing.
                if (result != null && !result.isResolved()) {
                    onOrderStateChanged(result);
                }
            }
            @Override
            public void onCreateAnyway() {
                // Same steps as createOrder, minus the progress dialog: creation state is reset
                // and the attribute check is turned off before creation starts.
                OrderManager2.getInstance().resetOrderCreationState();
                OrderManager2.getInstance().setCheckOrderAttributes(false);
                startGpayOrderCreation();
            }
            @Override
            public void onMenuItemSelected(int menuItemId) {
                MainActivity.this.onMenuItemSelected(menuItemId);
            }
        };
    }

    private MaybeSource onTimeZoneLoaded(TaxophoneTimeZone zone) {
        return timeZoneRequest().toMaybe();
    }

    private void refreshPin() {
        pinView.update();
    }

    private void createOrder() {
        showProgressDialog(true, getString(R.string.progress_dialog_create_order));
        // The progress dialog is shown before the creation state is reset and the attribute check
        // is turned off.
        OrderManager2.getInstance().resetOrderCreationState();
        OrderManager2.getInstance().setCheckOrderAttributes(false);
        startGpayOrderCreation();
    }

    private void showCrewSelectDialog(int crewId) {
        // A crew id of zero or less shows nothing. The dialog is kept in activeDialog even when no
        // crew info is found, but it is only shown when info exists.
        if (crewId > 0) {
            activeDialog = new CrewSelectDialog();
            activeDialog.setListener(this);
            CrewInfo info = AppConfig.getInstance().getCrewInfo(crewId);
            if (info != null) {
                activeDialog.setCrewInfo(info);
                activeDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    private void resetAddressSelection() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.centerOnAddressType(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            // Point 0 is the same value restorePinState uses for departure selection.
            pinView.setPoint(0);
        }
    }

    private void updateDepartureFromPosition() {
        if (mapView == null) {
            return;
        }

        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();

        // With no uncreated order, the position is always geocoded.
        if (order == null) {
            geocodeFromPosition(position);
            return;
        }

        AddressBeforeCreating departure = order.getDepartureAddress();

        boolean shouldSkipGeocode = (departure != null && !departure.isEmptyAddress())
                ||       refreshDriverLocationMarkers() && refreshRippleAnimation()
                ||        AddressSearch.getInstance().isSearching();

        if (!shouldSkipGeocode) {
            geocodeFromPosition(position);
        }
    }

    private int calculateBottomPanelOffset() {
        int base = AnimationUtils.measureHeight(
                mainMenu.getTabsAndButtonView().getAdditionalGroup());
        int button = mainMenu.getCrewTypeViewHeight();
        return AnimationUtils.calculateOffset(base, button, 0);
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
        onPreliminaryCostUpdated();
    }

    private void hideMainMenuTabs() {
        if (mainMenu != null) {
            mainMenu.hideTabs();
        }
    }

    private void onOrderCreationFailed(Throwable error) {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        // Only IncorrectAttrException opens a dialog; every error is logged.
        if (error instanceof OrderForCreatingResponse.IncorrectAttrException) {
            OrderForCreatingResponse.IncorrectAttrException exception =
                    (OrderForCreatingResponse.IncorrectAttrException) error;
            if (exception.getData() != null && exception.getData().getRouteInfo() != null
                    && !ArrayUtils.isEmpty(exception.getData().getRouteInfo().getRouteSuggests())) {
                // Accepting applies the suggested route; declining creates the order again as it
                // is.
                showRouteSuggestionsDialog(exception.getData(), () -> applySuggestedRoute(exception),
                        () -> createOrder(), null);
            } else {
                OrderCheckState result = OrderManager2.getInstance().getLastCheckState();
                // Retry is offered only when a last check state exists and allows it.
                showOrderErrorDialog(error.getMessage(), result != null && result.canRetry(), false,
                        createOrderCallback());
            }
        }
        LogUtil2.getInstance().logError(error);
    }

    private void showRoadEvent(MapMarkerInfo marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            List events = VelvaDexProvider.getInstance().getVelvaDex();
            if (!events.isEmpty()) {
                for (RoadEvent event : (List<RoadEvent>) events) {
                    if (event != null && event.getId() == marker.getRoadEventId()) {
                        RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    private void updateDepartureFromLocation(Location location) {
        if (!OrderManager2.getInstance().isAddressSelectionMode()) {
            return;
        }

        if (mapView == null || mainMenu == null) {
            return;
        }

        DisplayingType type = mainMenu.getDisplayingType();
        // The departure is filled from location only while departure selection, nothing selected
        // or the pre-screen is showing; any other state drops the pending saved address and leaves
        // the map alone.
        if (type != DisplayingType.SELECTING_DEPARTURE_ADDRESS
                && type != DisplayingType.NOTHING_SELECTED
                && type != DisplayingType.PRE_SCREEN) {
            SavedAddressesProvider.getInstance().setPendingAddress(null);
            return;
        }

        // Relies on an uncreated order existing whenever address selection mode is on.
        AddressBeforeCreating departure = OrderManager2.getInstance().getUncreatedOrder().getDepartureAddress();

        MapGeoPosition position = null;
        boolean usedDeviceLocation = false;

        // An existing departure wins when the map position may be geocoded; otherwise the device
        // location is used and marked as used. If neither applies, position stays null and is
        // passed on as null.
        if (departure != null && canGeocodeFromMapPosition()) {
            position = new MapGeoPosition(departure);
        } else if (location != null) {
            position = new MapGeoPosition(location);
            usedDeviceLocation = true;
            LocationProvider.getInstance().markLocationUsed();
        }

        TimeUnit unit = TimeUnit.MILLISECONDS;
        Completable completable = Completable.timer(300L, unit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> centerPinOnAddress(departure))
                .delay(300L, unit)
                .observeOn(AndroidSchedulers.mainThread());

        // position and usedDeviceLocation are reassigned in the branches above, so they are not
        // effectively final; these copies let the lambda below capture them.
        MapGeoPosition targetPosition = position;
        boolean always = usedDeviceLocation;

        Action onComplete = () -> moveMapToLocation(targetPosition, always, location);
        LogUtil2 logger = LogUtil2.getInstance();

        Disposable disposable = completable.subscribe(onComplete, logger::logError);
        disposables.add(disposable);
    }

    private void restorePinState() {
        refreshMapIfNeeded();
        updateBottomButtons();
        if (!arrivalGroupView.isEnabled()) {
            arrivalGroupView.setEnabled(true);
        }
        if (pinView != null) {
            // An area where ordering is unavailable takes precedence over the address type. Any
            // address type other than departure or arrival leaves the point unchanged.
            if (!isOrderAvailableHere()) {
                pinView.setPoint(4);
            } else if (mapView.getAddressSelectionType() == AddressType.DEPARTURE) {
                pinView.setPoint(0);
            } else if (mapView.getAddressSelectionType() == AddressType.ARRIVAL) {
                pinView.setPoint(1);
            }
            pinView.update();
            pinView.setHintVisible(true);
        }
    }

    private LocationActivity.LocationHandler createLocationHandler() {
        return location -> handleLocation(location);
    }

    private void onOrderLoadingFailed(Throwable error) {
        // Orders are reset before the error is classified, whatever its type.
        OrderManager2.getInstance().resetOrders();
        if (error instanceof OrderRequests.OrderException) {
            showOrderRequestErrorDialog(new OrderErrorHandler(this));
        } else if (error instanceof AuthRequests.UnauthorizedException) {
            onUnauthorized();
        } else {
            showOrderLoadingError();
        }
    }

    private void resetTabsState() {
        mainMenu.showTabs();
    }

    private List filterGeocodedAddresses(GeoPosition position, ArrayList addresses) {
        return filterAddressesByDistance(addresses, position);
    }

    private void updateMainScreenState() {
        if (mapView != null) {
            // Preliminary info is cleared and map-position geocoding is turned off before markers
            // switch to crews.
            OrderManager2.getInstance().clearPreliminaryInfo();
            mapView.invalidateMarkers();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
            refreshMapIfNeeded();

            int addressCount = OrderManager2.getInstance().getUncreatedOrder().getAddressesCount();
            boolean isWaiting = OrderManager2.getInstance().isWaiting();
            boolean orderDone = OrderManager2.getInstance().isOrderDone();

            mainMenu.setIndeterminateCostState(orderDone && (addressCount >= 1 || isWaiting));
            mainMenu.updateCost();
        }

        if (mainMenu != null && mainMenu.areTabsHidden()) {
            // If the pin is not in its default state, tabs come back only after it has animated to
            // default.
            if (!pinView.isInDefaultState()) {
                pinView.animateToDefault(true, () -> resetTabsState());
            } else {
                mainMenu.showTabs();
            }
        }

        if (pinView != null) {
            if (!isOrderAvailableHere()) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.update();
        }

        updatePinAnimation();
        AnimationUtils2.animateVisibility(orderButton, false, null);

        // In address selection mode the pin stays and the panel animates before sliding down.
        // Otherwise the pin is hidden and the panel slides down and is made invisible at once.
        if (!OrderManager2.getInstance().isAddressSelectionMode()) {
            AnimationUtils2.animateVisibility(pinView, false, null);
        }

        if (OrderManager2.getInstance().isAddressSelectionMode()) {
            AnimationUtils2.animateVisibility(bottomPanel, true, () -> hideBottomPanel());
        } else {
            AnimationUtils2.translateDown(bottomPanel, calculateBottomPanelOffset());
            bottomPanel.setVisibility(View.INVISIBLE);
        }

        // The crew button uses the same offset as the bottom panel.
        setAvailableCrewsButtonBottom(calculateBottomPanelOffset());
        resetCrewListState();
        AddressSearch.getInstance().setSearchShown(false);

        if (isOrderSectionVisible() && !JaldaToRepository.getInstance().isActive()) {
            AnimationUtils2.animateVisibility(arrivalGroupView, true, null);
        }

        // The departure check is scheduled only when a city is known, with a delay of 1000.
        if (cityInfo != null) {
            scheduleDepartureCheck(1000L);
        }

        if (backToPreScreenLayout != null && OrderManager2.getInstance().isBackToPreScreenAvailable()) {
            // The back button shows only when the crew type is not locked, special transport is
            // inactive and crew types are not hidden.
            boolean showBackButton =
                    !CrewTypeManager.getInstance().isCrewTypeLocked()
                            && !JaldaToRepository.getInstance().isActive()
                            && !CrewTypeManager.getInstance().isCrewTypesHidden();
            AnimationUtils2.animateVisibility(backToPreScreenLayout, showBackButton, () -> notifyTabsShown());
        }
    }

    private void updateAddressTypeToSelectByMoving() {
        // Moving the map selects the departure while nothing is selected or the pre-screen is
        // shown. Any other state, including a null menu, selects the arrival.
        if (mainMenu != null
                && (mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED
                || mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN)) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            }
        } else {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            }
        }
    }

    private void refreshMapIfNeeded() {
        // Skipped until the map is ready.
        if (mapView != null && isMapReady) {
            mapView.invalidateMarkers();
            mapView.refreshMap();
        }
    }

    private LocationActivity.LocationHandler createLocationUpdateHandler() {
        return location -> handleLocationUpdate(location);
    }

    /**
     * When auth is required, a missing or expired authorization opens AuthActivity and returns
     * false. When it is not required, nothing is opened and the stored authorization state is
     * returned. The argument is ignored.
     */
    private boolean checkAuthorization(Boolean ignored) {
        boolean authorized = ConfigManager.getInstance().isAuthorized();
        if (isAuthRequired()) {
            boolean expired = ConfigManager.getInstance().isAuthorizationExpired();
            if (!authorized || expired) {
                AuthActivity.start(this, true);
                return false;
            }
            return true;
        }
        return authorized;
    }

    private void hideBottomPanel() {
        AnimationUtils2.translateDown(bottomPanel, calculateBottomPanelOffset());
    }

    /**
     * Only the first suggestion is used. A first suggestion without coordinates takes the geocoded
     * position's latitude and longitude. With no usable first suggestion, a coordinate-only
     * address is built from the position. The geocode start time is copied in both cases; the city
     * only comes from a suggestion.
     */
    private static AddressBeforeCreating createAddressFromSuggestions(GeoPosition position, List addresses) {
        // Suggestions without coordinates take the geocoded position
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) addresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) addresses.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }
        AddressBeforeCreating creating;
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            // The "map" tag is what applyPositionToAddress checks before overwriting coordinates.
            creating = new AddressBeforeCreating((SuggestedAddress) addresses.get(0), "map");
        } else {
            creating = new AddressBeforeCreatingByCoordinate(new MapGeoPosition(position.getLatitude(),
                    position.getLongitude()));
        }
        creating.setGeocodeStartTime(position.getGeocodeStartTime());
        if (!addresses.isEmpty() && addresses.get(0) != null) {
            creating.setCity(((SuggestedAddress) addresses.get(0)).getCity());
        }
        return creating;
    }

    private void ensureDisplayingType() {
        if (mainMenu != null) {
            // Falls back to nothing selected only when no type is set and the feature is off.
            if (mainMenu.getDisplayingType() == null && !isFeatureEnabled()) {
                mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            }
        }
    }

    private void updateBadge() {
        badgeView.setVisibility(isBadgeVisible() ? View.VISIBLE : View.GONE);
        setBadgeCount(getBadgeCount(), badgeTextView);
    }

    private LocationActivity.LocationHandler createLastKnownLocationHandler() {
        return location -> handleLastKnownLocation(location);
    }

    private static MaybeSource observeOrdersState(Boolean ignored) {
        return OrderManager2.getInstance().observeOrders().toSingleDefault(Boolean.TRUE).toMaybe();
    }

    private void notifyTabsShown() {
        if (mainMenu != null) {
            mainMenu.onBackToPreScreenShown();
        }
    }

    private AddressBeforeCreating applyPositionToAddress(
            GeoPosition position, AddressBeforeCreating creating) {
        // Only addresses obtained from "map" take the position's coordinates; others keep their
        // own.
        if (creating.getObtainedFrom().equals("map")) {
            creating.setLatitude(position.getLatitude());
            creating.setLongitude(position.getLongitude());
        }
        // The need-geocode flag and both map geocoding sources are switched off before the address
        // reset is reported.
        OrderManager2.getInstance().setNeedGeocode(false);
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        onAddressReset();
        return creating;
    }

    private void centerMapOnCity(boolean flag) {
        CityInfo info = CityRepository.getInstance().getCurrentCity();
        // The current city's circle center wins. The last known position is the fallback; with
        // neither, the map is not moved. The flag is ignored.
        if (info != null && info.getCityCircle() != null && info.getCityCircle().centerExists()) {
            centerMapOnPosition(new MapGeoPosition(info.getCityCircle().getLatitude(),
                    info.getCityCircle().getLongitude()));
            return;
        }
        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        if (position != null) {
            centerMapOnPosition(position);
        }
    }

    private void updatePinVisibility() {
        // A disabled pin overrides every rule below.
        if (CrewTypeManager.getInstance().isPinDisabled()) {
            pinView.setVisibility(View.GONE);
            return;
        }
        if (pinView != null) {
            pinView.setHintVisible(!ConfigManager.getInstance().isAuthorized());
            // Special transport always shows the pin. The main screen shows it only in address
            // selection mode once search is ready, and hides it otherwise. Any other screen always
            // shows it.
            if (JaldaToRepository.getInstance().isActive()) {
                AnimationUtils2.animateVisibility(pinView, true, null);
            } else if (isOnMainScreen()) {
                if (OrderManager2.getInstance().isAddressSelectionMode()) {
                    if (pinView.getVisibility() != View.VISIBLE && AddressSearch.getInstance().isReady()
                            && !CrewTypeManager.getInstance().isPinDisabled()) {
                        AnimationUtils2.animateVisibility(pinView, true, null);
                    }
                } else if (pinView.getVisibility() == View.VISIBLE) {
                    AnimationUtils2.animateVisibility(pinView, false, null);
                }
            } else {
                AnimationUtils2.animateVisibility(pinView, true, null);
            }
        }
    }

    private void applyAddressSelectionType(AddressType type) {
        MapGeoPosition[] positions = OrderManager2.getInstance().getRoutePositions();
        if (mapView != null) {
            // A preliminary route with at least one position takes priority over centering on the
            // address type.
            if (positions != null && positions.length > 0) {
                mapView.centerOnOrderPreliminaryRoute();
            } else {
                mapView.centerOnAddressType(type);
            }
        }
    }

    private int getBadgeCount() {
        // Special transport orders count only when it is available; for example, 2 active orders
        // plus 1 special transport order gives 3.
        return OrderManager2.getInstance().getActiveOrdersCount()
                + (isJaldaToAvailable() ? JaldaToRepository.getInstance().getOrdersCount() : 0);
    }

    private void updateShortcuts(List shortcuts, ShortcutManager manager, List addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            CityInfo info = CityRepository.getInstance().getCurrentCity();
            List cityAddresses = SavedAddressesProvider.getInstance().filterByCity(addresses, info);
            Collections.sort(cityAddresses, new HistoryAddress.SortComparator());
            for (HistoryAddress address : (List<HistoryAddress>) cityAddresses) {
                String name = address.getName();
                // At most five shortcuts. Entries already in the list count toward the five, and
                // the sort above decides which addresses get the remaining places. Addresses with
                // a null or empty name are skipped. The shortcut id is the address id as text.
                if (name != null && !name.isEmpty() && shortcuts.size() < 5) {
                    shortcuts.add(new ShortcutInfo.Builder(this, "" + address.getId()).setShortLabel(name)
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                            .setIntent(createAddressShortcutIntent(address.getId().intValue())).build());
                }
            }
            manager.removeAllDynamicShortcuts();
            manager.setDynamicShortcuts(shortcuts);
        } else {
            manager.removeAllDynamicShortcuts();
        }
    }

    private void hidePinAndRestore() {
        if (!OrderManager2.getInstance().isAddressSelectionMode()) {
            AnimationUtils2.animateVisibility(pinView, false, null);
        }
        restorePinState();
    }

    private void onDepartureAddressGeocoded(AddressBeforeCreating creating) {
        // The city is switched before the order changes. The route and arrival are cleared before
        // the new departure is set, so a new departure always starts without a route or arrival.
        CityInfo info = LocationProvider.getInstance().findCity(creating, true);
        if (info != null) {
            onCityChanged(info);
        }
        OrderManager2.getInstance().resetRoute();
        OrderManager2.getInstance().setArrivalAddress(null);
        OrderManager2.getInstance().setDepartureAddress(creating);
        AddressSearch.getInstance().setNeedToSearch(false);
        onDepartureChanged();
        updateArrivalViews();
        if (mainMenu != null) {
            mainMenu.refreshMenu();
        }
        if (mapView != null) {
            mapView.refreshMap();
        }
        // Saved addresses may be loaded again once a departure has been geocoded.
        canLoadSavedAddresses = true;
        updateOrderButton();
        refreshOrderState();
    }

    private void applySelectedAddressCity(boolean flag) {
        DisplayingType type = mainMenu != null ? mainMenu.getDisplayingType() : DisplayingType.NOTHING_SELECTED;
        OrderManager2.getInstance().resetRoute();
        CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
        AddressBeforeCreating creating = OrderManager2.getInstance().getSelectedAddress();
        // The route is reset in every case above. The city update is skipped for an empty address
        // and while an arrival is chosen from suggestions.
        if (creating != null && !creating.isEmptyAddress()
                && type != DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED) {
            CityInfo addressCity = LocationProvider.getInstance().findCity(creating, true);
            if (addressCity != null) {
                onCityChanged(addressCity);
            }
            if (mapView != null) {
                // Counts as a city change only when both cities are known and their geo object ids
                // differ; an unknown city on either side counts as unchanged.
                boolean cityChanged = addressCity != null && currentCity != null
                        && addressCity.getGeoObjectId() != currentCity.getGeoObjectId();
                mapView.setCityChanged(cityChanged);
                mapView.invalidateMarkers();
                mapView.refreshMap();
            }
        }
    }

    private void saveSelectedCity(CityInfo info) {
        // A null city is ignored; otherwise it becomes both current and last selected, and is
        // saved.
        if (info != null) {
            CityRepository.getInstance().setCurrentCity(info);
            CityRepository.getInstance().setLastSelectedCity(info);
            CityRepository.getInstance().setCitySelected(true);
            CityRepository.getInstance().saveCity(info);
        }
    }
}
