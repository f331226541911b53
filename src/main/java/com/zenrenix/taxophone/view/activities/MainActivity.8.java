package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.jaldato.JaldaToRepository;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import analytics.Analytics;
import company.cache.TaxiCompanyCache;
import config.ConfigManager;
import crewtypes.CrewTypeManager;
import dialogs.ListenerContract;
import dialogs.OrderInfoDialog;
import orderdialogs.OrderOptionsDialog;
import dialogs.PaymentAuthListener;
import history.OrderFormatter;
import search.AddressSearch;
import text.IntentLauncher;
import text.PhoneUtils;
import java.util.List;
import listeners.MainScreenListener;
import location.LocationProvider;
import logging.ErrorLogger;
import orders.OrderManager2;
import velvadex.VelvaDexManager;
import routes.RouteManager;
import types.AddressType;
import types.MapMode;
import mapmodels.MarkerInfo;
import types.MenuDisplayingType;
import types.MenuSection;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Main map screen. It drives the pin, address geocoding from map movement, crew markers and the
 * order panels. Views may be null before setup, so most methods check for them first.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView2.MenuListener, MapView2.MapListener, MapViewTouchableLayer.MapTouchListener, ListenerContract.Callback, PaymentAuthListener.Callback, MainScreenListener, OrderOptionsDialog.Listener, OrderInfoDialog.Listener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Handler delayHandler;
    private Runnable delayRunnable;
    private ConstraintLayout bottomPanel;
    private ConstraintLayout backToPreScreenLayout;
    private TextView addressTextView;
    /**
     * While true, onBottomInsetChanged leaves the map padding alone.
     */
    private boolean bottomPaddingLocked;

    private Handler geocodeHandler;
    private Runnable geocodeRunnable;

    private MainMenuView2 mainMenu;
    private boolean isCrewListShown = false;
    private boolean departureTimeSetNow;

    private PinView pinView;

    private MapViewTouchableLayer mapTouchableLayer;
    /**
     * Set by DOWN in departure or pre-screen mode, and read and cleared by CANCEL in pre-screen
     * mode.
     */
    private boolean canGeocodeFromMap;
    private ProgressBar progressBar;
    private View arrivalGroupView;
    private Button orderButton;
    private int crewCount;
    private CityInfo cityInfo;
    private boolean mapReady;
    /**
     * Ensures onCameraReady moves to the device location at most once per activity.
     */
    private boolean initialLocationApplied;
    private Runnable pendingRunnable;
    private MapView2 mapView;

    /**
     * The formatter is initialised and the tile cache is cleared. Errors go to ErrorLogger and
     * success is ignored.
     */
    protected void loadTiles() {
        Disposable disposable = OrderFormatter.getInstance().initialize()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearCache())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(MainActivity::noOp, ErrorLogger.getInstance()::log);

        // Kept with the screen's other subscriptions in disposables.
        disposables.add(disposable);
    }

    /**
     * Touches are ignored until the touch layer, map and pin all exist. The order of checks
     * matters: a back touch exits first, and a touch the layer handles itself stops here. After
     * that, DOWN, UP and CANCEL each follow their own branch below.
     */
    @Override
    public void onTouchDispatch(MotionEvent motionEvent) {
        if (mapTouchableLayer==null|| mapView==null||pinView ==null) return;
        if (mapTouchableLayer.isBackTouch(motionEvent)) {
            onBackPressed();
            return;
        }
        if (mapTouchableLayer.handleTouch(motionEvent)) {
            return;
        }

        // A DOWN starts a drag. It cancels the delayed crew-list and geocode runnables left from
        // the previous gesture, so none of them fires while the map is moving. Geocoding is then
        // switched off and the pin is marked as geocoding until the map stops.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !mapTouchableLayer.isDownBlocked()) {
            if (delayHandler != null && delayRunnable != null) {
                delayHandler.removeCallbacks(delayRunnable);
            }
            if (geocodeHandler != null && geocodeRunnable != null) {
                geocodeHandler.removeCallbacks(geocodeRunnable);
            }

                if (mapView != null) {
                    if (RouteManager.getInstance().isRouteMode()) {
                        mapView.setTouchedByUser(true);
                    }
                    mapView.stopCameraAnimation();
                }
            AddressSearch.getInstance().setMapStopped(false);
            AddressSearch.getInstance().setGeocodeAllowed(false);
            pinView.setGeocodeInProgress(true);
            collapseMenuPanels();

            if (isDepartureSelecting()) {
                if (AddressSearch.getInstance().isGeocodingEnabled() && AddressSearch.getInstance().isGeocodingFromMapAllowed()) {
                    canGeocodeFromMap = true;
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(true);
                    }
                    scheduleRefresh2();
                } else if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(false);
                }
            }

            else if (isPreScreenShown()) {
                if (mapView != null) {
                    canGeocodeFromMap = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                scheduleRefresh2();
            }
            else if (isArrivalSelecting()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    pinView.showArrivalMode();
                    hideArrivalPanel();
                }

            }

        }
         else if (motionEvent.getAction() == MotionEvent.ACTION_UP && !mapTouchableLayer.isUpBlocked()) {
            AddressSearch.getInstance().setMapStopped(true);
            cancelDismissCallback();
            if (geocodeHandler != null && geocodeRunnable != null) {
                geocodeHandler.removeCallbacks(geocodeRunnable);
                geocodeHandler = null;
                geocodeRunnable = null;
            }
            if (isArrivalSelecting()) {

                geocodeHandler = new Handler();
                geocodeRunnable = MainActivity.this::resetGeocodeAfterIdle;
                geocodeHandler.postDelayed(geocodeRunnable, 1750);
            }
            else if (isPreScreenShown()) {
                if (mainMenu != null && isCrewListShown) {
                    delayHandler.removeCallbacks(delayRunnable);
                    delayHandler.postDelayed(delayRunnable, 500);
                }
                geocodeHandler = new Handler();
                geocodeRunnable = MainActivity.this::clearGeocodeAfterIdleAlt;
                geocodeHandler.postDelayed(geocodeRunnable, 1750);

            }
            else if (isDepartureSelecting()) {
                if (mainMenu != null && isCrewListShown) {
                    delayHandler.removeCallbacks(delayRunnable);
                    delayHandler.postDelayed(delayRunnable, 500);
                }
            }

        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (geocodeHandler != null && geocodeRunnable != null) {
                geocodeHandler.removeCallbacks(geocodeRunnable);
                geocodeHandler = null;
                geocodeRunnable = null;
            }
            if (isDepartureSelecting()) {
                if (mainMenu != null && isCrewListShown) {
                    delayHandler.removeCallbacks(delayRunnable);
                    delayHandler.postDelayed(delayRunnable, 500);

                }
                // This Handler is not stored, so a later DOWN cannot cancel this callback.
                new Handler().postDelayed(MainActivity.this::refreshIfPending, 1750);
            }
            else if (isPreScreenShown()) {
                geocodeHandler = new Handler();
                geocodeRunnable = MainActivity.this::resetPinViewWhenReady;
                geocodeHandler.postDelayed(geocodeRunnable, 1750);
                    // This geocodes the map centre at once, either when the order allows selecting
                    // an address on the map or when the last DOWN set canGeocodeFromMap. The flag
                    // is cleared first, so a second CANCEL from the same gesture does not geocode
                    // again.
                    if (OrderManager2.getInstance().canSelectAddressOnMap() || canGeocodeFromMap) {
                        canGeocodeFromMap = false;
                        geocodeMapCenter();
                    }
            }
        }
        // CANCEL is never forwarded. A DOWN or UP that the layer reports as blocked skips the
        // branches above but is still forwarded here.
        if (motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
            forwardTouchEvent(motionEvent);
        }
    }


        @Override
    public void onMenuClosed() {
        mainMenu.setButtonsEnabled(true);
    }

    @Override
    public void onSavedDepartureSelected() {
        if (SavedAddressesProvider.B().A() == AddressType.DEPARTURE) {
            observeTimeZone();
        }
    }

    @Override
    public void onBottomInsetChanged(int i) {

        // Only a positive inset changes the padding. Zero or a negative value leaves the current
        // padding as it is.
        if (mapView != null && i > 0 && !bottomPaddingLocked) {
            mapView.setBottomPadding(i);
            mapView.refresh();
        }
    }

    /**
     * A missing menu counts as hidden.
     */
    public boolean isMenuHidden() {
        return mainMenu == null || !mainMenu.isExpanded();
    }

    public boolean isOrderMenuActive() {
        return mainMenu != null && mainMenu.isOrderMode();
    }

    /**
     * The camera moves to the departure only if it has coordinates. The panels and order controls
     * are hidden while the departure is chosen.
     */
    @Override
    public void onDepartureSelectionStarted() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.refresh();
            AddressBeforeCreating departure = OrderManager2.getInstance().getDepartureAddress();
            if (departure != null && departure.withCoordinates()) {
                mapView.moveToAddress(AddressType.DEPARTURE);
            }
        }
        if (bottomPanel != null) {
            bottomPanel .setVisibility(View.GONE);
        }
        if (backToPreScreenLayout != null) {
            backToPreScreenLayout .setVisibility(View.GONE);
        }

        if (arrivalGroupView != null) {
            arrivalGroupView .setVisibility(View.GONE);
        }
        if(pinView != null) {
            pinView.setPoint(0);
        }
        hideOrderControls();
        // The focus runs 500 ms later on a Handler that is not kept, so nothing in this class
        // cancels it.
        new Handler().postDelayed(MainActivity.this::focusDepartureAddress, 500);

    }

    @Override
    public void onAddressIndexSelected(AddressIndex index) {
        if (mainMenu != null) {
            mainMenu.selectAddress(index);
        }
    }

    public boolean isPreScreenShown() {
        return mainMenu != null && mainMenu.isPreScreen();
    }

    @Override
    public void refreshMap() {
         if (mapView != null) {
             mapView.refresh();
         }
    }

    @Override
    public void onNavigationRequested() {
        finishWithResult();
    }

    @Override
    protected void onMenuReset() {
        if (mainMenu != null) {
            mainMenu.resetState();
        }
    }

    @Override
    protected void onAuctionModeSet() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(MenuDisplayingType.AUCTION);
            mainMenu.refresh();
        }

    }

    /**
     * The pin stays fixed unless road events are enabled. A lifted pin with the menu hidden is
     * dropped now. In every other case the pin is reset after 200 ms.
     */
    @Override
    public void onAddressReset() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.showRouteTransport(false);

        }
        if (pinView != null) {
            pinView.setFixed(!ConfigManager.getInstance().isVelvaDexEnabled());
            pinView.setGeocodeInProgress(false);
        }
        if (pinView != null && (isPreScreenShown() || isArrivalSelecting())) {
            if (pinView.isLifted() && isMenuHidden()) {
                pinView.setShowPencil(isPreScreenShown());
                pinView.drop(MainActivity.this::clearPinView);
            }
            else {
                new Handler().postDelayed(MainActivity.this::resetPin2, 200);
            }
        }
        if (SavedAddressesProvider.B().A() == AddressType.DEPARTURE) {
            observeTimeZone();
        }
        // Route and created-order subscriptions are dropped before the promotions subscription and
        // the panels are refreshed.
        disposeRouteSubscriptions();
        cancelCreatedOrdersSubscription();
        subscribeToPromotions();
        refreshTopPanel();
        updateOrderPanel();
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }
        orderButton.setEnabled(true);
        // The address button is enabled only while the bottom panel is visible.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            setAddressButtonEnabled(true);
        }

    }

    @Override
    public void onDisplayingTypeChanged() {
        if (mainMenu == null) return;
        if (mapView == null) return;
        if (mainMenu.getPreviousDisplayingType() == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }
        if (mainMenu != null) {
            int count = OrderManager2.getInstance().getUncreatedOrder().getAddressesCount();
            boolean extra =  OrderManager2.getInstance().hasArrivalAddress();
            boolean t = OrderManager2.getInstance().isIndeterminateCostAllowed();
            mainMenu.setIndeterminateCostState(t && (count >= 1 || extra));
            // Indeterminate cost is shown only when it is allowed and the order has at least one
            // address or an arrival. For example, allowed with 0 addresses and an arrival gives
            // true, while allowed with 0 addresses and no arrival gives false.
            mainMenu.updateCost();

        }
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }
        // The pin selects the departure in the three departure-like menu states. In every other
        // state it selects the arrival.
        if (OrderManager2.getInstance().canSelectAddressOnMap()) {
            if (mainMenu.getDisplayingType() == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
            || mainMenu.getDisplayingType() == MenuDisplayingType.NOTHING_SELECTED || mainMenu.getDisplayingType() == MenuDisplayingType.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
                    mapView.moveToAddress(AddressType.DEPARTURE);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
                    mapView.moveToAddress(AddressType.ARRIVAL);
                }
            }
        }

        if (mapView != null) {

            // In pre-screen mode this marker mode is overridden further down, after updateMarkers.
            // Keep that override after this block.
            if (RouteManager.getInstance().isRouteMode() || RouteManager.getInstance().isStopsMode()) {
                mapView.setMarkersDisplayingType(MapMode.STOPS_BUSES_ADDRESSES);
            }
            else {
                mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
            }
            mapView.updateMarkers();
            mapView.refresh();
            mapTouchableLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomPanel != null) {
            if (AddressSearch.getInstance().isGeocodingEnabled() && !CrewTypeManager.getInstance().isBusTypeSelected()) {
                AnimationUtils2.animateVisibility(bottomPanel, true, null);
                // The back-to-pre-screen control is shown only when none of these apply: pre-order
                // only, special transport active, a special crew type selected, or the pre-screen
                // already showing.
                AnimationUtils2.animateVisibility(backToPreScreenLayout, !CrewTypeManager.getInstance().isPreOrderOnly() && !JaldaToRepository.getInstance().isActive()  && !CrewTypeManager.getInstance().isSpecialTypeSelected()&& !isPreScreenShown(), null);

            }
        }

        if (arrivalGroupView != null) {
            if (isOrderAllowedNow()) {
                arrivalGroupView.setVisibility(View.VISIBLE);
            }
        }

        if (pinView != null) {
            if (isOrderAvailableHere()) {
                pinView.setPoint(0);
                if (JaldaToRepository.getInstance().canUseJaldaTo()) {
                    pinView.showSpecialBadge();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.refresh();
        }
        refreshTopPanel();
        if (addressTextView != null && TextUtils.isEmpty(addressTextView.getText())) {
            updateAddressText();
        }
        updateOrderPanel();
        // With special transport active, route and created-order subscriptions are disposed.
        // Otherwise the created-order subscription is cancelled before it is observed again, so it
        // is never held twice.
        if (JaldaToRepository.getInstance().isActive()) {
             disposeRouteSubscriptions();
             cancelCreatedOrdersSubscription();
        } else {
            updateWaitTimeInfo();
            if (isOrderSectionVisible()) {
                cancelCreatedOrdersSubscription();
                observeCreatedOrders();
            }
        }

        // The pin is shown only when the map can select an address or the pre-screen is up, and
        // never for the bus type. It is hidden in every other case.
        if (OrderManager2.getInstance().canSelectAddressOnMap() || isPreScreenShown()) {
            if (pinView.getVisibility() != View.VISIBLE && !CrewTypeManager.getInstance().isBusTypeSelected()) {
                AnimationUtils2.animateVisibility(pinView, true, null);
            }
        }
         else if (pinView.getVisibility() == View.VISIBLE){
            AnimationUtils2.animateVisibility(pinView, false, null);
        }


        if (isPreScreenShown()) {
            mapView.setMarkersDisplayingType(MapMode.PRE_SCREEN_CREWS);
            mapView.refresh();
        }

        updateBonusesPanel();

    }


    @Override
    public void onMarkerSelected(MarkerInfo markerInfo) {
        // A positive marker type is treated as a crew number. It opens the crew dialog only while
        // the order section is visible and no order is in progress. Every other value falls
        // through to the switch, where the address and stop cases do nothing in route mode.
        if (markerInfo == null || mainMenu == null) return;
        Integer markerType = markerInfo.getType();
        if(markerType==null) return;
        if (markerType > 0 && isOrderSectionVisible() && !OrderManager2.getInstance().isOrderInProgress()) {
            cancelDismissCallback();
            int crewNumber = markerType;
            showCrewSelectDialog(crewNumber);
            Analytics.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
            return;
        }

        switch (markerType) {
            case -100:
                if (!RouteManager.getInstance().isRouteMode()) {
                    onDepartureSelectionStarted();
                    mainMenu.showDepartureSelection();
                    Analytics.getInstance().trackDepartureMarkerClick();
                    Analytics.getInstance().logEvent("on_departure_marker_click", new Bundle());
                }
                break;
            case -101:
                if (!RouteManager.getInstance().isRouteMode()) {
                    int index = findAddressIndex(markerInfo);
                    OrderManager2.getInstance().setSelectedAddressIndex(index);
                    selectArrivalAddress();
                    mainMenu.showArrivalSelection();
                    Analytics.getInstance().trackArrivalMarkerClick();
                    Analytics.getInstance().logEvent("on_arrival_marker_click", new Bundle());
                }

                break;
            case -103:
                if (!RouteManager.getInstance().isRouteMode()) {
                    removeAddressAtPosition(markerInfo);
                    mainMenu.showStopSelection();
                    Analytics.getInstance().trackStopMarkerClick();
                    Analytics.getInstance().logEvent("on_stop_marker_click", new Bundle());
                }
                break;
            case -108:
                handleStopSelected(markerInfo);
                break;


            case -105:
                if (VelvaDexManager.getInstance().isCacheValid()) {
                    showRoadEventDialog(markerInfo);
                }
        }
    }


    @Override
    protected void onMenuResumed() {
        if (mainMenu !=null) {
            mainMenu.restoreState();
            mainMenu.updateViews();

        }
    }

    public boolean isDepartureSelecting() {
        return mainMenu != null && mainMenu.isSelectingDeparture();
    }

    /**
     * The menu buttons stay disabled while the cancellation is checked. onMenuClosed is where this
     * class enables them again.
     */
    @Override
    public void onOrderCancelled() {
        mainMenu.setButtonsEnabled(false);
        checkOrderCancellation(this::onCancellationChecked);
    }

    @Override
    public void hidePin() {
        AnimationUtils2.animateVisibility(pinView, false, null);
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // A long press opens road-event creation only when the cache is valid, road events are
        // enabled and at least one event type exists. The press point is converted from screen to
        // map coordinates.
        if (VelvaDexManager.getInstance().isCacheValid() && ConfigManager.getInstance().isVelvaDexEnabled() &&
                (VelvaDexManager.getInstance().getRoadEventTypes()!= null &&
                VelvaDexManager.getInstance().getRoadEventTypes().size()>0)) {
            MapGeoPosition mapGeoPosition = mapView.toGeoPosition(motionEvent.getX(), motionEvent.getY());
            ListenerContract roadEventCreationDialog = new ListenerContract();
            roadEventCreationDialog.setListener(this);
            roadEventCreationDialog.setPosition(mapGeoPosition);
            roadEventCreationDialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    protected void onAgreementClicked() {
        CrewType crew = CrewTypeManager.getInstance().getSelectedCrewType();
        if (mainMenu != null) {
           if (crew != null) {
                if (crew.isUseClientAgreement()) {
                    if (crew.getAgreementOfferUrl()!= null && !crew.getAgreementOfferUrl().isEmpty()) {
                        String url = crew.getAgreementOfferUrl();
                        if (url != null && !url.isEmpty()) {
                                IntentLauncher.openUrl(this, url, ErrorLogger.getInstance());
                            } else {
                            showToast(R.string.download_agreement_error);
                            }

                        }
                    }
                }
        }
    }

    public void resetOrderMenu() {
        if (mainMenu != null) {
            if (mainMenu != null) {
                mainMenu.resetOrder();
            }
        }
    }

    @Override
    public void onDetachedFromScreen() {
        super.onDetachedFromScreen();
    }

    public boolean isArrivalSelecting() {
        return mainMenu != null && mainMenu.isSelectingArrival();
    }

    @Override
    public void onCrewTypeAnimated(MenuTabsAndButtonView tabsAndButtonView) {

        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null && !type.isBusType()) {
            AnimationUtils.animateCrewTypeChange(tabsAndButtonView,bottomPanel, OrderManager2.getInstance().isPreScreenEnabled() ? backToPreScreenLayout : null, AnimationUtils.sumHeights(AnimationUtils.getViewHeight(tabsAndButtonView.getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0));
        }
    }

    @Override
    public void onPaymentSelectionRequested() {
        super.onPaymentSelectionRequested();
        if (mainMenu != null) {
            mainMenu.showSection(MenuSection.SELECTING_PAYMENT_OPTIONS);
        }
    }
    /**
     * The order is reset first. The departure-now flag and the current time are then written both
     * to the order object and through OrderManager2. Routes are cleared so the new order does not
     * keep the old route.
     */
    @Override
    public void onOrderNowSelected() {
        departureTimeSetNow=true;
        OrderManager2.getInstance().resetOrder();
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(new java.util.Date());
            OrderManager2.getInstance().setUncreatedOrder(uncreatedOrder);
        }
        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteSelected(false);
        RouteManager.getInstance().clearRoutes();
        OrderManager2.getInstance().setDepartureTimeNow(true);
        OrderManager2.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
        OrderManager2.getInstance().getUncreatedOrder().setDepartureTime(new java.util.Date());
        List<CrewType> crewTypes = null;
        ListCrewTypes types = getCrewTypesWithFallback();
        if (types != null) {
            crewTypes = types.getCrewTypes();
        }
        // The first crew type in the list becomes the selection. Nothing changes if the list is
        // null or empty.
        if (crewTypes != null && !crewTypes.isEmpty()) {
            CrewType crewType = crewTypes.get(0);
            if (crewType != null) {
                if (mainMenu != null) {
                    mainMenu.setSwitchClicked(true);
                    CrewTypeManager.getInstance().setSelectedCrewType(crewType);
                    resetCrewTypeSelection();
                    JaldaToRepository.getInstance().setActive(false);
                    mainMenu.selectCrewType(crewType);

                }
            }
        }
        if (mapView != null) {
            // The pin goes back to choosing the departure only when the order has at most one
            // address.
            if (uncreatedOrder == null || uncreatedOrder.getAddresses().size() <= 1) {
                mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            }
            mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
            mapView.setTouchedByUser(false);
            mapView.refresh();
        }
        if (pinView != null) {
            // The order menu needs a lifted pin, and the pre-screen needs it dropped. Each call
            // only happens if the pin is not already in that state.
            if (isOrderMenuActive()) {
                if (!pinView.isLifted()) {
                pinView.lift(false);
                }
            }
            else if (isPreScreenShown()) {
                if(pinView.isLifted()) {
                    pinView.drop(null);
                }
            }
        }

        if (OrderManager2.getInstance().canSelectAddressOnMap() && !CrewTypeManager.getInstance().isBusTypeSelected()) {
            AnimationUtils2.animateVisibility(pinView, true, null);
        }
        updateBonusesPanel();

    }

    @Override
    protected void onBecomeDriverRequested() {
        if (mainMenu != null) {
            mainMenu.showSection(MenuSection.BECOME_DRIVER);
        }
    }

    public void resetCrewTypeSelection() {
        if (mainMenu != null) {
            mainMenu.resetCrewTypes();
        }
    }

    @Override
    public void refreshOrderState() {
        updateBonusesPanel();
    }

    @Override
    public void onPermissionDenied() {
        subscribeToUpdates();
    }

    @Override
    protected void onResumeRetry() {
        // The pin is dropped only if it is lifted and the departure has coordinates. The
        // crew-selection delay restarts at 500 ms.
        if (OrderManager2.getInstance().isPreScreenEnabled() && isPreScreenShown()) {
            AddressBeforeCreating departure = OrderManager2.getInstance().getDepartureAddress();
            if(pinView.isLifted() && departure != null && departure.withCoordinates())
                pinView.drop(MainActivity.this::refreshPin);
        }
        if (mainMenu != null && mainMenu.isCrewSelection()) {
            delayHandler.postDelayed(delayRunnable, 500);
        }
    }

    @Override
    public void onLayoutRestored() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);

        }
        if (mainMenu != null) {
            mainMenu.restoreLayout();
        }
    }

    @Override
    protected void onPinPositionChanged() {
       if (!pinView.isLifted()) {
            pinView.lift(false);
        }
    }

    @Override
        public void onPhoneAddRequested() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenu != null) {
            mainMenu.showSection(MenuSection.ADDING_PHONE);
        }
    }

    /**
     * A scale of 1 shows the view at full size and 0 collapses it. Both directions take 250 ms.
     */
    public void animateViewScale(View view, boolean scaleUp) {
        if (scaleUp) {
            view.animate().scaleX(1f).scaleY(1f).setDuration(250L);
        } else {
            view.animate().scaleX(0f).scaleY(0f).setDuration(250L);
        }
    }

    @Override
    public void hideActionButton() {
        orderButton.setVisibility(View.GONE);
    }

    /**
     * The screen finishes only after dialing. With an empty office phone label, nothing happens.
     */
    @Override
    public void onShareLinkRequested() {
        String phone = TaxiCompanyCache.getInstance().getOfficePhoneLabel();
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dialPhone(this, phone);
            finishWithResult();
        }
    }

    @Override
    public void openCurrentOrders() {
        OrderManager2.getInstance().onCurrentOrdersOpened();
        CurrentOrdersActivity.show(this, getLaunchSource());
    }
    /**
     * mapReady is set on every call. The jump to the last known location happens only once, and is
     * skipped if the order already has a saved departure. If the last location is null, nothing is
     * applied and initialLocationApplied stays false.
     */
    @Override
    public void onCameraReady() {
        mapReady = true;

        if (initialLocationApplied || OrderManager2.getInstance().hasSavedDeparture()) return;
        LocationProvider locationProvider = LocationProvider.getInstance();
        if (locationProvider.isFollowLocation()) {
            locationProvider.setFollowLocation(false);
            Location location = locationProvider.getLastLocation();

            if (location != null) {
                MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                initialLocationApplied = true;
                locationProvider.setFollowLocation(false);
                // When isYandexMap() is true, the position goes through onPositionSelected after
                // 500 ms. Otherwise it is geocoded straight away.
                if (isYandexMap()) {
                    new Handler().postDelayed(() -> onPositionSelected(position), 500);
                }
                 else {
                     geocodeFromPosition(position);
                 }
            }
        }
    }
}
