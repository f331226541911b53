package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.jaldato.JaldaToRepository;
import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import payment.PaymentManager;

import city.CityRepository;
import java.util.Date;
import java.util.List;

import fragments.ErrorInfoDialogFragment;
import fragments.InfoDialogFragment;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;

import config.AppConfig;

import routes.RouteManager;

import orders.OrderManager2;

import crewtypes.CrewTypeManager;
import location.LocationProvider;
import logging.ErrorLogger;
import promo.PromoCodeManager;
import config.ConfigManager;
import app.news.NewsManager;
import schedule.NewsSchedule;
import addresses.LastAddressProvider;
import client.ClientManager;
import types.AddressType;
import types.MapMode;
import types.MenuDisplayingType;
import dialogs.AlertDialogs;
import listeners.MainScreenListener;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView2.Listener, MapView2.MapListener, MapViewTouchableLayer.MapTouchListener,
        ListenerContract.Listener, PaymentAuthListener.Callback, MainScreenListener, InfoDialogFragment.Listener,
        ErrorInfoDialogFragment.Listener, GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypesSwitchListener {

    private static RouteInfo pendingRouteInfo;
    private MapView2 mapView;
    private View bottomSheetView;
    private View arrivalGroupView;
    private ConstraintLayout bottomPanel;
    private PinView pinView;
    private ConstraintLayout backToPreScreenLayout;
    private Button orderButton;
    private MainMenuView2 mainMenu;
    private ImageView currentLocationImage;
    private boolean isCostLoading;
    private boolean transportUnavailableDialogShown;
    private boolean confirmPending;
    private boolean initialLoadStarted;
    private Runnable geocodeRunnable;
    private Handler geocodeHandler;
    private Handler costHandler;
    private Runnable costRunnable;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private GpsStateChangeReceiver gpsStateReceiver;
    private boolean bottomPaddingLocked;
    private int crewGroupCount;
    private int crewCount;
    private io.reactivex.rxjava3.disposables.Disposable costCalculation;
    private CityInfo cityInfo;
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    private Handler cancelHandler;
    private Runnable cancelRunnable;
    private io.reactivex.rxjava3.disposables.Disposable paymentRequest;
    private Handler cityInfoHandler;
    private Runnable pendingRunnable;
    private boolean cityCenterApplied;
    private boolean cityCircleFallbackUsed;
    private boolean addressSelectionPending;
    private CrewTypesSwitch crewTypesSwitch;
    private CrewType currentCrewType;

    // lifecycle
    @Override
    protected void onPause() {
        hideMap();
        // Both fields are nulled after removal, so a later pause skips this block.
        if (geocodeHandler != null && geocodeRunnable != null) {
            geocodeHandler.removeCallbacks(geocodeRunnable);
            geocodeHandler = null;
            geocodeRunnable = null;
        }
        if (mapView != null) {
            mapView.onMapPause();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            confirmPending = false;
        }
        // Relies on delayHandler and delayRunnable having been set before the first pause; there
        // is no null check here.
        delayHandler.removeCallbacks(delayRunnable);
        if (mainMenu != null) {
            mainMenu.pause();
        }
        disposeRouteSubscriptions();
        cancelCreatedOrdersSubscription();
        disposeDepartureSubscription();
        disposeAddressSubscription();

        AppConfig.getInstance().pause();

        // Locked while paused. onResume locks it again when a departure address already exists.
        bottomPaddingLocked = true;
        unregisterOrderChecks();

        // The anchor moves to the menu while paused; onResume restores defaultAnchorView.
        if (mainMenu != null) {
            setAnchorView(mainMenu);
        }

        // Nulled here so that onResume sees null and starts a new cost calculation from 0.
        if (costCalculation != null) {
            costCalculation.dispose();
            costCalculation = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerOrderChecks();
        // Cleared in onPause only when mapView exists, but set here on every resume.
        confirmPending = true;

        if (mainMenu != null) {
            mainMenu.resume();
            mainMenu.refresh();
        }
        if (mapView != null) {
            mapView.onMapResume(true);
        }

        if (mapView != null) {
            if (!RouteManager.getInstance().isRouteTransportMode()) {
                if (isPreScreenShown()) {
                    mapView.setMarkersDisplayingType(MapMode.PRE_SCREEN_CREWS);
                } else if (isDepartureSelecting()) {
                    mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
                }
                observeCrewsOnMap();
                mapView.refresh();
            }
            AppConfig.getInstance().resume();
            subscribeToPromotions();
            observeNearbyTaxis();
            loadMainScreenData();
            refreshPinState();
        }

        updatePinVisibility2();
        updateBottomPanelVisibility();
        if (OrderManager2.getInstance().getCurrentOrder().getDepartureAddress() != null) {
            bottomPaddingLocked = true;
        }
        updateDepartureFromPosition();

        updateSwitchVisibility();

        // Initial positioning is skipped entirely when a promo is active or a preliminary or
        // loaded order exists, so the map does not move away from that order.
        if (!PromoCodeManager.getInstance().hasActivePromo()
                && !OrderManager2.getInstance().hasPreliminaryOrder()
                && !OrderManager2.getInstance().hasLoadedOrder()) {

            LocationProvider provider = LocationProvider.getInstance();
            boolean coordsExists = hasLocation();

            // The initial load runs at most once per instance. It starts only when there are no
            // coordinates, ordering is allowed now, and initialLoadStarted is still false.
            // Otherwise the map is positioned from the city centre or the last location.
            if (coordsExists || !isOrderAllowedNow() || initialLoadStarted) {

                ErrorLogger.getInstance().log(getClass(), "Initial_load", "coords exists");

                if (LocationProvider.getInstance().isCityCenterMode()) {

                    // The city centre is used only when the circle fallback was used or the map is
                    // 2GIS, and only if the circle has a centre. Otherwise nothing is geocoded
                    // here.
                    if (cityCircleFallbackUsed || isDoubleGisMap()) {
                        CityInfo list = CityRepository.getInstance().getCurrentCity();

                        if (list != null) {
                            CityInfo.CityCircle cityCircle = list.getCityCircle();

                            if (cityCircle != null && cityCircle.centerExists()) {
                                MapGeoPosition centerPoint = new MapGeoPosition
                                        (cityCircle.getLatitude(), cityCircle.getLongitude());
                                cityCenterApplied = true;
                                LocationProvider.getInstance().setInitialPositionNeeded(false);
                                geocodeFromPosition(centerPoint);
                            }
                        }
                    }
                } else if (provider.hasLastLocation()) {
                    Location location = provider.getLastLocation();
                    if (location != null) {
                        MapGeoPosition pos = new MapGeoPosition(location.getLatitude(), location.getLongitude());

                        // A known last location is geocoded under the same fallback/2GIS
                        // condition. If that condition fails, the camera is left as is rather than
                        // centred on the city.
                        if (cityCircleFallbackUsed || isDoubleGisMap()) {
                            cityCenterApplied = true;
                            LocationProvider.getInstance().setInitialPositionNeeded(false);
                            geocodeFromPosition(pos);
                        }
                    } else {
                        centerMapOnCity();
                    }
                } else {
                    centerMapOnCity();
                }
            } else {
                initialLoadStarted = true;
                startInitialLoad();
                checkLocationState();
            }
        }

        startPeriodicRefresh();
        openRatingDialog();

        if (costCalculation == null) {
            startCostCalculation(0L);
        }
        setAnchorView(defaultAnchorView);

        currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        PaymentManager paymentManager = PaymentManager.getInstance();

        // The flags are cleared only after a reload, so each change made elsewhere causes exactly
        // one reload here.
        if (mainMenu != null && (paymentManager.isCardListChanged() || paymentManager.isPaymentMethodChanged())) {
            mainMenu.reloadPaymentMethods();
            paymentManager.setCardListChanged(false);
            paymentManager.setPaymentMethodChanged(false);
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        // pendingRouteInfo is static and outlives this instance. crewTypesSwitch must already be
        // set when it is non-null.
        if (pendingRouteInfo != null) {
            crewTypesSwitch.selectRouteTab();
        }

        if (mapView != null) {
            mapView.refresh();
        }

        if (mainMenu != null) {
            mainMenu.updateState();
            mainMenu.refresh();
            mainMenu.updateButtons();
        }

        updateBonusesPanel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        observeLoadingState();
        scheduleDelayedUpdate();
        if (needsLocationPermission()) {
            observeActiveOrder();
        }
        loadLastSavedAddress();
        updateShortcuts2();
        updateOrderState();
        waitForLayout();
        registerGpsReceiver();
        initMainScreen();
        if (mapView != null) {
            mapView.onMapStart();
            mapView.subscribeToUpdates();
            if (!RouteManager.getInstance().isRouteTransportMode()) {
                // Here departure selection takes precedence over the pre-screen; onResume checks
                // the pre-screen first.
                if (isDepartureSelecting()) {
                    mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
                } else if (isPreScreenShown()) {
                    mapView.setMarkersDisplayingType(MapMode.PRE_SCREEN_CREWS);
                }
                if (!OrderManager2.getInstance().isOrderCreating()) {
                    mapView.showAddressMarkers();
                }
                mapView.refresh();
            }
        }
        // The return button appears only during the order flow and when no route or special
        // transport is selected or active.
        boolean isButtonReturnToMainDisplayed = isOrderFlowActive()
                && !CrewTypeManager.getInstance().isRouteTransportSelected()
                && !JaldaToRepository.getInstance().isActive()
                && !CrewTypeManager.getInstance().isJaldaToSelected();

        if (isButtonReturnToMainDisplayed) {
            backToPreScreenLayout.setVisibility(View.VISIBLE);
        } else {
            backToPreScreenLayout.setVisibility(View.GONE);
        }

        // News opens on start only when there is news, the schedule allows it now, and the setting
        // is on; all three are required.
        if (NewsManager.getInstance().hasNews()
                && NewsSchedule.getInstance().isTimeToShow(new Date())
                && ConfigManager.getInstance().isNewsOnStartEnabled()) {

            NewsActivity.start(this, true,
                    1, -1, true);
        }

        logScreenMode();
        updateReferralCodeStatus();

        if (mainMenu != null) {
            CrewType currentCrew = CrewTypeManager.getInstance().getSelectedCrewType();
            // The special transport flag follows the selected crew type; with no selection it
            // keeps its previous value.
            if (currentCrew != null) {
                JaldaToRepository.getInstance().setActive(currentCrew.isJaldaTo());
            }

            // A bus-selected menu falls back to nothing-selected when route mode is off and the
            // current crew is neither bus nor special transport. A null crew leaves it unchanged.
            if (mainMenu.getDisplayingType() == MenuDisplayingType.BUS_SELECTED
                    && !RouteManager.getInstance().isRouteTransportMode()
                    && currentCrew != null
                    && !currentCrew.isBusType()
                    && !currentCrew.isJaldaTo()) {
                mainMenu.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            }
            mainMenu.updateDisplayingType();
        }

        if (JaldaToRepository.getInstance().isActive()) {
            pinView.setProgressVisible(false);
        }
        observeCrewTypes();
    }

    @Override
    public void onStateChanged(boolean isEnabled) {
        // Reacts only when the reported state differs from the receiver's own GPS state. Calls
        // before the receiver exists are ignored.
        if (gpsStateReceiver != null && isEnabled != gpsStateReceiver.isGpsEnabled()) {
            setNoGpsVisible(!isEnabled);
            updatePointerIcons(isEnabled);
        }
    }

    @Override
    protected void onStop() {
        unregisterGpsReceiver();
        if (mapView != null) {
            mapView.unsubscribeFromUpdates();
            mapView.onMapStop();
            mapView.clearMarkers();
        }

        if (paymentRequest != null && !paymentRequest.isDisposed()) {
            paymentRequest.dispose();
            paymentRequest = null;
        }
        super.onStop();

    }

    @Override
    public void onMapMoved() {
        // Debounce: each move cancels the pending update, so updatePinGeocoding runs once, 500 ms
        // after the last move. This happens only on the pre-screen.
        if (isPreScreenShown()) {
            cancelDelayedRefresh();
            costHandler = new Handler();
            costRunnable = this::updatePinGeocoding;
            costHandler.postDelayed(costRunnable, 500);
        }
    }

    public void resetAddressSelectionPending() {
        addressSelectionPending = false;
    }

    @Override
    public void onTaxiSelected() {
        isCostLoading = true;
        OrderManager2.getInstance().resetOrder();

        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteTransportMode(false);
        RouteManager.getInstance().clear();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        CrewType crewType = CrewTypeManager.getInstance().getDefaultCrewType(clientInfo);

        if (crewType != null && mainMenu != null) {
            resetCrewTypeSelection();
            // Special transport is marked active before the crew type is selected; neither happens
            // without both a default type and a menu.
            JaldaToRepository.getInstance().setActive(true);
            mainMenu.selectCrewType(crewType);
        }

        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }

        if (pinView != null && !pinView.isPinShown()) {
            pinView.showPin(true, null);
        }
        updateBonusesPanel();
    }

    public void saveDraftAddress() {
        // Cleared first, so when there is no departure draft no earlier address remains saved.
        LastAddressProvider.getInstance().clear();
        AddressBeforeCreating origin = OrderManager2.getInstance().getDepartureDraft();
        if (origin != null) {
            saveAddressJson(new Gson().toJson(origin));
        }
        addressSelectionPending = false;
    }

    @Override
    public void centerOnCurrentLocation() {
        Location currentLocation = LocationProvider.getInstance().getLastLocation();

        // A fix with latitude or longitude exactly 0 counts as no fix, so (0.0, 37.6) falls back
        // to the default position, or leaves the camera alone in route transport mode.
        if (currentLocation == null || currentLocation.getLongitude() == 0 || currentLocation.getLatitude() == 0) {
            if (!RouteManager.getInstance().isRouteTransportMode()) {
                moveMapToPosition(getDefaultMapPosition(), true);
            }
            return;
        }

        if (mapView != null) {
            MapGeoPosition pos = new MapGeoPosition(currentLocation.getLatitude(),
                    currentLocation.getLongitude());
            mapView.moveCamera(pos, true);
        }
    }

    @Override
    public void onPaymentAmountChosen(double amount) {
        // An e-mail is required before an invoice. Zero or negative amounts and missing client
        // info are ignored without a message.
        if (!hasClientEmail()) {
            ErrorInfoDialogFragment errorInfoDialogFragment =
                    new ErrorInfoDialogFragment(ErrorInfoDialogFragment.ErrorType.NO_MAIL_ERROR);
            errorInfoDialogFragment.setListener(this);
            errorInfoDialogFragment.show(getSupportFragmentManager(), null, this);
            return;
        }

        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo != null && amount > 0) {
            CreateInvoiceParam param = new CreateInvoiceParam(clientInfo.getId(), amount);
            createInvoice(param);
        }
    }

    @Override
    public void loadOrderPreliminaryInfo() {
        startedAt = getCurrentTime();
        mainMenu.setCostLoaded(false);
        // Each stage feeds the next, and the casts must match that order: config Boolean, checked
        // Boolean, List, TaxophoneTimeZone, then OrderPreliminaryInfo. startedAt and the
        // cost-loaded flag are reset before the chain starts.
        io.reactivex.rxjava3.disposables.Disposable disposable = ConfigManager.getInstance().loadSettings()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .filter(value -> onConfigLoaded(this, (Boolean) value))
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .flatMap(value -> chainAfterConfigLoaded((Boolean) value))
                .flatMap(value -> loadListAfterCheck((Boolean) value))
                .flatMap(value -> loadTimeZoneForList(this, (List) value))
                .flatMap(value -> loadPreliminaryInfoForTimeZone(this, (TaxophoneTimeZone) value))
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> onPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) value),
                        value -> onPreliminaryInfoError(this, (Throwable) value));
        disposables.add(disposable);
    }

    @Override
    public void restartNearbyTaxisObserving() {
        disposeDepartureSubscription();
        observeNearbyTaxis();
    }

    @Override
    public void updateOrderPanelVisibility(boolean isVisible) {
        // The non-short-circuit & calls every getter even after one is false. The panel shows only
        // if the caller passed true and all five conditions hold.
        isVisible &= isOrderFlowActive() & isOrderMenuActive()
                & !CrewTypeManager.getInstance().isJaldaToSelected()
                & !CrewTypeManager.getInstance().isRouteTransportSelected()
                & !JaldaToRepository.getInstance().isActive();

        backToPreScreenLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void animateExpand(View eOverlay,
                                 View eInfoCard,
                                 View eOrderButton,
                                 View[] eExtraCards,
                                 View eSpecialButton,
                                 View eRepeatedOrder,
                                 int overlayTop,
                                 int infoHeight,
                                 AnimationRunner.AnimationEndListener animationEndListener) {

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // No expand animation for bus types or when nothing is selected; animateMenuTransition has
        // the same rule.
        if (crewType == null || crewType.isBusType()) {
            return;
        }

        int tabsHeight = AnimationUtils.getVisibleHeight(mainMenu.
                getTabsAndButtonView().getAdditionalGroup());

        int effectiveMenuHeight = AnimationUtils.addHeights(tabsHeight,
                mainMenu.getCrewTypeViewHeight(), 0);

        // The special button and the repeated-order view are animated only for
        // special-transport-only mode. The return layout is animated only when going back to the
        // pre-screen is available.
        AnimationUtils.expand(eOverlay,
                eInfoCard,
                eOrderButton,
                eExtraCards,
                isJaldaToOnly() ? eSpecialButton : null,
                isJaldaToOnly() ? eRepeatedOrder : null,
                bottomPanel,
                OrderManager2.getInstance().isBackToPreScreenAvailable() ? backToPreScreenLayout : null,
                overlayTop,
                infoHeight,
                effectiveMenuHeight,
                createExpandEndListener(
                        isJaldaToOnly() ? eSpecialButton : null,
                        isJaldaToOnly() ? eRepeatedOrder : null,
                        animationEndListener)
        );
    }

    public void cancelDelayedRefresh() {
        // Calling this with nothing pending does nothing; both fields are nulled together.
        if (costHandler != null && costRunnable != null) {
            costHandler.removeCallbacks(costRunnable);
            costHandler = null;
            costRunnable = null;
        }
    }

    @Override
    public void onCrewTypesUpdated() {

        cancelCreatedOrdersSubscription();
        disposeRouteSubscriptions();

        refreshMapIfNeeded();
        int overallSize = crewCount + crewGroupCount;

        boolean shouldShow = JaldaToRepository.getInstance().canUseJaldaTo();

        // The bottom sheet stays visible while special transport is usable, even with zero crews
        // and crew groups.
        if (shouldShow) {
            bottomSheetView.setVisibility(View.VISIBLE);
        } else if (overallSize > 0) {
            bottomSheetView.setVisibility(View.VISIBLE);
        } else {
            bottomSheetView.setVisibility(View.GONE);
        }

        onCrewTypeChanged(CrewTypeManager.getInstance().getSelectedCrewType());
        refreshAfterCrewTypesLoaded();
        updateBonusesPanel();
    }

    @Override
    public void onCrewTypeSelected(CrewTypesSwitch.Selection option) {
        if (crewTypesSwitch != null && option != null) {
            crewTypesSwitch.setSelection(option);
            crewTypesSwitch.refresh();
        }
    }


    @Override
    public void refreshMapView() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void showStopsBusesAddresses() {
        if (mainMenu != null) {
            // The overlay is hidden 100 ms later, after the menu has handled the current change.
            mainMenu.postDelayed(() -> hideOverlay(), 100);
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapMode.STOPS_BUSES_ADDRESSES);
            mapView.showAddressMarkers();
            mapView.refresh();
        }
    }

    @Override
    public void onArrivalAddressSelecting() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
            int lastArrivalAddressIndex = OrderManager2.getInstance().getSelectedDestinationIndex();
            AddressBeforeCreating destination = OrderManager2.getInstance().getCurrentOrder().
                    getDestinationAddressAtIndex(lastArrivalAddressIndex);

            // The camera moves only when the selected destination has coordinates; otherwise it
            // stays where it is.
            if (destination != null && destination.withCoordinates()) {
                mapView.moveToAddress(AddressType.ARRIVAL);
            }
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (backToPreScreenLayout != null) {
            backToPreScreenLayout.setVisibility(View.GONE);
        }

        if (arrivalGroupView != null) {
            arrivalGroupView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(2);
        }

        applySelectionLayout();
    }

    protected void showTransportUnavailableDialog() {
        if (!transportUnavailableDialogShown) {
            // The flag is not cleared on dismiss, so later calls do nothing. The dialog cannot be
            // cancelled, so it closes through its button or a dismiss.
            transportUnavailableDialogShown = true;
            new AlertDialogs.Builder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::refreshMainMenu2)
                        .setCancelable(false)
                        .setOnDismissListener(() -> MainActivity.this.restoreTextInfoView())
                    .show(AlertDialogs.Builder.defaultTheme());
        }
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
        // When selecting an arrival or staying in the same city, only the pin state and the stored
        // cityInfo change. The else branch does not assign this.cityInfo.
        if (isArrivalSelecting() || !isCityChanged(cityInfo)) {
            if (!isArrivalSelecting()) {
                if (!isOrderAvailableHere()) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            }

            this.cityInfo = cityInfo;
        } else {

            CityInfo actualCity = findMatchingCity(cityInfo);

            // beginCityChange is paired with finishCityChange only when a supported city is found.
            // For a known but unsupported city, or no match, no finish call follows here.
            CrewTypeManager.getInstance().beginCityChange();

            CityInfo resultCity = findSupportedCity(actualCity);

            if (resultCity != null) {
                CrewTypeManager.getInstance().finishCityChange();
                // A city needing confirmation is not saved here; the mismatch dialog is shown for
                // the matched city instead.
                if (needsCityChangeConfirmation(resultCity.getName())) {
                    showCityMismatchDialog(actualCity);
                } else {
                    saveCityInfo(resultCity);
                }
                if (mainMenu != null) {
                    mainMenu.refresh();
                }
                if (!isArrivalSelecting()) {
                    if (!isOrderAvailableHere()) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
            } else if (isKnownCity(actualCity)) {
                if (!isArrivalSelecting()) {
                    if (!isOrderAvailableHere()) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
                if (mainMenu != null) {
                    mainMenu.refresh();
                }
            }
        }

        ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
        if (crewTypes != null) {
            List<CrewType> crewTypeList = crewTypes.getCrewTypes();

            // A single hidden crew type is reset, so the city is not left with only a hidden type
            // selected.
            if (crewTypeList != null && crewTypeList.size() == 1) {
                CrewType crewType = crewTypeList.get(0);
                if (crewType != null && crewType.isHidden()) {
                    CrewTypeManager.getInstance().resetHiddenCrewType();
                }
            }
        }

        // Any pending refresh is removed first, so a burst of city changes gives one
        // refreshCrewFromSettings call, 150 ms after the last one.
        if (cityInfoHandler != null && pendingRunnable != null) {
            cityInfoHandler.removeCallbacks(pendingRunnable);
            cityInfoHandler = null;
            pendingRunnable = null;
        }

        cityInfoHandler = new Handler();
        pendingRunnable = this::refreshCrewFromSettings;
        cityInfoHandler.postDelayed(pendingRunnable, 150);

    }

    @Override
    public void onOrderProcessingFinished() {
        if (mainMenu != null) {
            mainMenu.setOrderInProgress(false);
        }
    }

    @Override
    public void animateMenuTransition(View eOverlay,
                                         View eInfoCard,
                                         View eOrderButton,
                                         View[] eExtraCards,
                                         View eSpecialButton,
                                         View eRepeatedOrder,
                                         int overlayBottom,
                                         AnimationRunner.AnimationEndListener animationEndListener) {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType == null || crewType.isBusType()) {
            return;
        }

        int tabsHeight = AnimationUtils.getVisibleHeight(mainMenu.
                getTabsAndButtonView().getAdditionalGroup());

        int effectiveMenuHeight = AnimationUtils.addHeights(tabsHeight,
                mainMenu.getCrewTypeViewHeight(), 0);

        AnimationUtils.collapse(eOverlay,
                eInfoCard,
                eOrderButton,
                eExtraCards,
                isJaldaToOnly() ? eSpecialButton : null,
                isJaldaToOnly() ? eRepeatedOrder : null,
                bottomPanel,
                OrderManager2.getInstance().isBackToPreScreenAvailable() ? backToPreScreenLayout : null,
                mainMenu.getMenuTabsAndButtonView(),
                overlayBottom,
                effectiveMenuHeight,
                createCollapseEndListener(isJaldaToOnly() ? eSpecialButton : null,
                        isJaldaToOnly() ? eRepeatedOrder : null,
                        animationEndListener));
    }

    @Override
    public void onRouteTransportEnabled() {
        isCostLoading = true;
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        // Nothing changes unless the client may use route transport.
        if (clientInfo != null && clientInfo.isUseRouteTransport()) {
            RouteManager.getInstance().setRouteTransportMode(true);
            resetOrderMenu();
            if (mainMenu != null) {
                mainMenu.updateState();
                // Both branches mark route transport for loading. Only an expanded menu applies
                // the selection now.
                if (mainMenu.isExpanded()) {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.setRouteCrewTypes(CrewTypeManager.getInstance().getRouteTransportCrewTypes());
                    applyRouteTransportSelection();
                } else {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.setRouteCrewTypes(CrewTypeManager.getInstance().getRouteTransportCrewTypes());
                }
            }
            updateBonusesPanel();
        }
    }

    @Override
    public void onSavedAddressSelected() {
        AddressType addressType = SavedAddressesProvider.getInstance().getSelectedAddressType();
        OrderManager2 orderManager = OrderManager2.getInstance();
        if (addressType != null) {
            switch (addressType) {
                case DEPARTURE:
                    startSelectingDeparture();
                    break;
                case ARRIVAL:
                    int destinationIndex = orderManager.getSelectedDestinationIndex();
                    // -1 means no destination is selected, so the last one is used. With 3
                    // destinations, -1 becomes 2, which is not below 2, so card payment
                    // confirmation runs; index 0 opens the arrival screen. With no destinations,
                    // -1 stays -1 and also leads to confirmation.
                    if (destinationIndex == -1) {
                        destinationIndex = orderManager.getCurrentOrder().getDestinationAddressesCount() - 1;
                    }

                    if (destinationIndex < orderManager.getCurrentOrder().
                            getDestinationAddressesCount() - 1) {
                        showArrivalAddressScreen();
                    } else {
                        handleCardPaymentConfirmation();
                    }
                    break;
                default:
                    break;
            }
        }

        AnimationUtils2.animateVisibility(orderButton, true, null);
        if (mapView != null) {
            CrewTypeManager.getInstance().setShownOnPreScreen(true);
            mapView.setMarkersDisplayingType(MapMode.PRE_SCREEN_CREWS);
            mapView.refresh();
        }

        refreshBottomSheet();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.setProgressVisible(false);
            AnimationUtils2.animateVisibility(pinView, true, null);
        }

        // The running animation is cancelled first so it cannot override the new visibility.
        AnimationUtils2.cancelAnimation(bottomPanel);
        AnimationUtils2.animateVisibility(bottomPanel, true, null);
        // The arrival group is hidden only if it is currently visible and the order section is
        // shown.
        if (isOrderSectionVisible() && arrivalGroupView.getVisibility() == View.VISIBLE) {
            AnimationUtils2.animateVisibility(arrivalGroupView, false, null);
        }
    }

    @Override
    public void onDestinationEditRequested() {
        // A new destination is prepared before the map switches to arrival selection, so moving
        // the map fills the new slot.
        OrderManager2.getInstance().prepareNewDestination();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }

        if (mainMenu != null) {
            mainMenu.onDestinationAdded();
        }
    }

    @Override
    public void onOrderInProgress() {
        // Requires mainMenu and orderButton to be initialised; neither is null-checked.
        mainMenu.setOrderInProgress(true);
        orderButton.setEnabled(false);
    }

    @Override
    public void onDestinationAddressSelecting() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
            AddressBeforeCreating addressBeforeCreating = OrderManager2.getInstance().getFirstDestinationAddress();

            // Moves to the arrival only when the first destination has coordinates.
            if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                mapView.moveToAddress(AddressType.ARRIVAL);
            }
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (backToPreScreenLayout != null) {
            backToPreScreenLayout.setVisibility(View.GONE);
        }

        if (arrivalGroupView != null) {
            arrivalGroupView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }

        applySelectionLayout();
    }

    @Override
    public void onBackendReset() {
        super.onBackendReset();
    }
}
