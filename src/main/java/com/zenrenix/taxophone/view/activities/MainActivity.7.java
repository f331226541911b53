package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import app.jaldato.JaldaToRepository;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import payment.PaymentManager;

import geo.LocationUtils;

import city.CityRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import prefs.AppPrefs;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.SingleSource;

import contracts.CrewsContract;
import contracts.DialogsContract;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;

import text.ArrayUtils;

import routes.RouteManager;

import types.AddressType;
import types.MapMode;
import types.MenuDisplayingType;

import orders.OrderManager;

import mainscreen.CityChangeTexts;
import mainscreen.MainCallbacks;
import ixmedex.CreateOrderMapController;
import velvadex.VelvaDexManager;
import search.AddressSearch;
import analytics.Analytics;
import permissions.PermissionResult;
import config.ConfigManager;
import promo.PromoCodeManager;
import location.LocationProvider;
import logging.ErrorLogger;
import client.ClientManager;
import dialogs.AlertDialogs;
import crewtypes.CrewTypeManager;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView2.MainMenuListener,
        MapView2.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        ListenerContract.Callbacks,
        PaymentAuthListener.Listener,
        MainCallbacks,
        CrewsContract.CrewCallbacks,
        DialogsContract.DialogCallbacks,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypesSwitchListener {

    /**
     * Static, so it is shared by every instance; launch2 resets it to false before starting the
     * activity.
     */
    private static boolean autoRouteBlocked = false;
    /**
     * Static so it survives activity recreation; applyPendingRouteInfo consumes it and always
     * resets it to null, so it is applied at most once.
     */
    private static RouteInfo pendingRouteInfo = null;

    private int crewGroupCount;
    private MapView2 mapView;
    // The city change dialog is offered only once
    private boolean cityDialogShown;
    private MapViewTouchableLayer mapTouchableLayer;
    private View waitProgressShadow;
    private MainMenuView2 mainMenu;
    private ProgressBar progressBar;
    private FrameLayout fragmentContainer;
    private TextView costTextView;
    private View bottomSheetView;
    private TextView distanceTextView;
    private TextView addressTextView;

    // Cached objects
    private CrewType currentCrewType;

    private PinView pinView;
    private Button orderButton;
    private boolean initialLoadStarted;
    private GpsStateChangeReceiver gpsStateReceiver;
    private ConstraintLayout bottomBarLayout;
    /**
     * When true, the no-GPS banner no longer reacts to GPS state changes; set by the dismiss
     * button, cleared by the enable button.
     */
    private boolean isNewsChecked = false;
    private boolean confirmPending;
    /**
     * While null, receiving preliminary info triggers another preliminary info load.
     */
    private io.reactivex.rxjava3.disposables.Disposable costCalculation;

    private Handler dismissHandler;
    private Runnable dismissRunnable;

    private Handler cancelHandler;
    private Runnable cancelRunnable;

    private Handler departureHandler;
    private Runnable departureRunnable;

    private int crewCount;
    private boolean isCrewListShown = false;
    /**
     * Cleared once a location has been applied in applyInitialLocation.
     */
    private boolean canLoadSavedAddresses = true;

    private static io.reactivex.rxjava3.core.CompletableSource loadCrewRoutes(PaymentManager paymentManager, List crewRoutesResult) {
        return paymentManager.getFamilyCardsSingle(true).ignoreElements();
    }

    /**
     * Runs only when both handler and runnable are set; both are nulled afterwards, so a second
     * call does nothing.
     */
    private void cancelPendingRunnable() {
        if (cancelHandler != null && cancelRunnable != null) {
            cancelHandler.removeCallbacks(cancelRunnable);
            cancelHandler = null;
            cancelRunnable = null;
        }
    }

    /**
     * Same rule as cancelPendingRunnable: both references are nulled after removal, so repeated
     * calls are harmless.
     */
    private void cancelDismissCallback() {
        if (dismissHandler != null && dismissRunnable != null) {
            dismissHandler.removeCallbacks(dismissRunnable);
            dismissHandler = null;
            dismissRunnable = null;
        }
    }

    /**
     * The button starts hidden (GONE); its click returns the main screen to its normal state.
     */
    private void setupReferralButton() {
        orderButton.setText(R.string.fragment_referral_code_checked_button);
        orderButton.setVisibility(View.GONE);
        orderButton.setOnClickListener(b -> MainActivity.this.onReferralButtonClick(b));
    }

    /**
     * Only acts when the departure is already filled; a stored promo code suppresses the periodic
     * refresh and the departure update. initialLoadStarted is always cleared so a later permission
     * grant can start the location check again.
     */
    private void handleFirstLocation(Location location) {
        if (AddressSearch.getInstance().isDepartureFilled()) {
            if (mainMenu != null) {
                mainMenu.setPlaceholderVisible(true);
            }
            if (!PromoCodeManager.getInstance().hasPromoCode()) {
                startPeriodicRefresh();
                updateDepartureFromLocation(location);
            }
        }
        initialLoadStarted = false;
    }

    /**
     * A null or empty map counts as zero groups, so updateCrewCount can hide the bottom sheet.
     */
    private void setCrewGroupCount(Map map) {
        if (map != null && !map.isEmpty()) {
            crewGroupCount = map.size();
        } else {
            crewGroupCount = 0;
        }
    }

    /**
     * The visible count is routes plus crew groups, for example crewCount 0 and crewGroupCount 2
     * gives 2 and shows the sheet. A pending special transport keeps the sheet visible even when
     * the sum is 0.
     */
    private void updateCrewCount(Map map) {
        int counter = crewCount + crewGroupCount;
        if (JaldaToRepository.getInstance().isPending()) {
            bottomSheetView.setVisibility(View.VISIBLE);
        } else {
            bottomSheetView.setVisibility(counter <= 0 ? View.GONE : View.VISIBLE);
        }

        setCountText(counter, addressTextView);
    }

    private org.reactivestreams.Publisher withLoadTimeout(io.reactivex.rxjava3.core.Flowable observable) {
        return observable.filter(error -> {
            return MainActivity.isLoadTimeoutError(MainActivity.this, (Throwable) error);
        }).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void initWaitProgressViews() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress_transfer_progress);
        costTextView = (TextView) findViewById(R.id.wait_progress_transfer_progress_title);
        distanceTextView = (TextView) findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private void initNoGpsView() {
        bottomBarLayout = (ConstraintLayout) findViewById(R.id.no_gps_container);
        TextView titleView = (TextView) findViewById(R.id.no_gps_title);
        TextView textView = (TextView) findViewById(R.id.no_gps_msg);
        TextView dismissBtn = (TextView) findViewById(R.id.no_gps_dismiss);
        TextView enableBtn = (TextView) findViewById(R.id.no_gps_enable);
        titleView.setText(R.string.no_gps_title);
        textView.setText(R.string.no_gps_msg);
        dismissBtn.setText(R.string.app_error_dialog_btn);
        enableBtn.setText(R.string.no_gps_enable);
        dismissBtn.setBackground(BitmapUtils.createRoundedBackground(this,
                R.drawable.background_gps_dismiss,
                R.color.auth_view_toolbar_action_color,
                R.color.track_to_release_color));
        enableBtn.setBackground(BitmapUtils.createRoundedBackground(this,
                R.drawable.background_gps_enable,
                R.color.accent,
                R.color.accent_darken));
        dismissBtn.setOnClickListener(view -> MainActivity.this.onNoGpsDismissClick(view));
        enableBtn.setOnClickListener(view -> MainActivity.this.onNoGpsEnableClick(view));
    }

    private void onReferralButtonClick(View view) {
        updateMainScreenState();
    }

    /**
     * Hide the banner before setting the flag: once isNewsChecked is true, setNoGpsVisible ignores
     * every call, so hiding afterwards would leave the banner on screen. After a dismiss the
     * banner stays hidden until the enable button resets the flag.
     */
    private void onNoGpsDismissClick(View view) {
        setNoGpsVisible(false);
        isNewsChecked = true;
    }

    private void onNoGpsEnableClick(View view) {
        setNoGpsVisible(false);
        if (OrderManager.getInstance().isOrderBeingCreated()) {
            onMapLongPress();
        } else {
            onMapLongPressWithFeedback();
        }
        isNewsChecked = false;
    }

    private void initOrderPanel() {
        mainMenu
                = new MainMenuView2(this);
        mainMenu.setNeedToMeasureView(true);
        mainMenu.setListener(this);
    }

    /**
     * Every path ends the cost loading state. With a result, a new preliminary info load starts
     * only when no cost calculation exists, and the pin point is refreshed only when the order
     * manager asks for it.
     */
    private void onPreliminaryInfo2(OrderPreliminaryInfo result) {
        if (mainMenu != null) {
            if (result != null) {

                if (mapView != null) {
                    mapView.setNeedCheckAllPointVisible(true);
                    mapView.onContentReady();
                }

                mainMenu.setIndeterminateCostState(false);
                PaymentManager.getInstance().clearSession();
                mainMenu.setCostLoading(false);
                mainMenu.hideProgressCost();

                if (costCalculation == null) {
                    loadOrderPreliminaryInfo(60L);
                }
                if (pinView != null) {
                    if (OrderManager.getInstance().isRefreshNeeded()) {
                        pinView.refreshPoint(true);
                    }
                }
            } else {
                mainMenu.setCostLoading(false);
                mainMenu.setIndeterminateCostState(false);
                mainMenu.hideProgressCost();
            }
        }
    }

    /**
     * Loading indicators are cleared on error so the cost panel does not keep spinning.
     */
    private void onPreliminaryInfoError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
        if (mainMenu != null) {
            mainMenu.setCostLoading(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.hideProgressCost();
        }
    }

    private void initPinView() {
        pinView.setPoint(0);
        pinView.setOnClickListener(b -> MainActivity.this.onPinClick(b));
    }

    /**
     * The flag blocks both showing and hiding, not just showing; while it is true the banner keeps
     * whatever visibility it had.
     */
    private void setNoGpsVisible(boolean isVisible) {
        if (!isNewsChecked)
            AnimationUtils2.animateVisibility(bottomBarLayout, isVisible, null);
    }

    /**
     * The receiver is created once and reused. From API 33 registerReceiver takes an export flag;
     * PROVIDERS_CHANGED is sent by the system, so the receiver is registered as exported. The
     * banner is synced with the current GPS state right after registering.
     */
    private void registerGpsReceiver() {
        if (gpsStateReceiver == null) {
            (gpsStateReceiver = new GpsStateChangeReceiver()).setListener(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"),
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }
        setNoGpsVisible(!gpsStateReceiver.isGpsEnabled());
    }

    /**
     * Earlier route and departure subscriptions and the address search are cleared before the new
     * position is geocoded, so stale results cannot overwrite it. location must not be null.
     * Geocoding starts only when the map exists.
     */
    private void applyInitialLocation(Location location) {
        canLoadSavedAddresses = false;
        disposeRouteSubscriptions();
        disposeDepartureSubscription();
        AddressSearch.getInstance().reset();
        AddressSearch.getInstance().setAutoSearch(true);

        if (mapView != null) {
            mapView.markStartTime();
            mapView.refreshWithLocation(location);
        }

        OrderManager.getInstance().setCurrentRoutes(null);
        LocationProvider.getInstance().clearLocation();
        GeoPosition coordinates = new GeoPosition(location.getLatitude(), location.getLongitude());
        SavedAddressesProvider.getInstance().setCurrentAddressType(AddressType.DEPARTURE);

        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
            startPeriodicRefresh();
            onGeoPositionSelected(coordinates);
        }
    }

    public static void applyHistoryAddress(MainActivity activity, HistoryAddress historyAddress) {
        activity.setDestinationFromHistory(historyAddress);
    }

    public static MaybeSource fetchOrderOptionsFor(RouteManager manager, List list) {
        return loadOrderOptions(manager, list);
    }

    public static MaybeSource createTimeZoneFor(MainActivity activity, TaxophoneTimeZone obj) {
        return activity.createTimeZoneObservable(obj);
    }

    private static boolean handleRouteError(MainActivity activity, Throwable throwable) {
        return activity.handleOrderError(throwable);
    }

    private void refreshClientState() {
        togglePaymentOptions();
        checkReferralCode();
    }

    /**
     * When the pin is shown for the order, the main menu is restored only after the pin's address
     * has finished hiding. If the pin is already hidden in that mode, nothing is restored here.
     */
    @Override
    public void onBottomSheetHidden() {
        if (OrderManager.getInstance().isPinVisibleForOrder()) {
            if ((pinView != null) && !pinView.isHidden()) {
                setMapMode(MapMode.MAIN_SCREEN_CREWS);
                pinView.hideAddressWithListener(true, () -> restoreMainMenu());
            }
        } else {
            restoreMainMenu();
        }
    }

    /**
     * A null mode keeps the current marker type but still refreshes the map content.
     */
    @Override
    public void setMapMode(MapMode mapMode) {
        if (mapView != null) {
            if (mapMode != null) {
                mapView.setMarkersDisplayingType(mapMode);
            }
            mapView.onContentReady();
        }
    }

    public static void handleCrewGroups(MainActivity activity, List list) {
        activity.finishSwitchingCity(list);
    }

    public static void handleVtmInfo(MainActivity activity, VtmInfo info) {
        activity.applyVtmInfo(info);
    }

    public static org.reactivestreams.Publisher applyCityTimeout(MainActivity activity, io.reactivex.rxjava3.core.Flowable observable) {
        return activity.withCityTimeout(observable);
    }

    /**
     * mainMenu must be initialised before this is called.
     */
    private void resetOrderState2() {
        mainMenu.resetMenu();
        animatePanels(true);
        isCrewListShown = false;
    }

    private static boolean handleCrewError(MainActivity activity, Throwable e) {
        return activity.handleOrderError(e);
    }

    private static boolean handleCityError(MainActivity activity, Throwable e) {
        return activity.handleOrderError(e);
    }

    /**
     * Long press on the map is enabled only when the road events cache is valid at setup time.
     */
    private void initMapListeners() {
        fragmentContainer = (FrameLayout) findViewById(R.id.main_activity_map_view_container);

        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);

        boolean hasEvents = VelvaDexManager.getInstance().isCacheValid();
        mapTouchableLayer.setLongPressable(hasEvents);
    }

    /**
     * The city check for the departure runs after a 500 ms delay, and a newer request replaces a
     * pending one.
     */
    private void refreshMainViews() {
        if (mainMenu != null) {
            if (CrewTypeManager.getInstance().isBusTypeSelected()) {
                mainMenu.setDisplayingType(MenuDisplayingType.BUS_SELECTED);
            } else {
                mainMenu.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            }
            mainMenu.onContentReady();
        }

        if ((pinView != null) && !pinView.isHidden()) {
            pinView.hideAddress(false);
        }

        scheduleDepartureCheck(500L);
        loadTiles();
    }

    /**
     * The post defers updateMenuState until the current message finishes on this thread's Looper,
     * rather than running it inside the caller's callback.
     */
    @Override
    public void onRefreshRequested() {
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateMenuState();
            }
        });
    }

    private org.reactivestreams.Publisher withOrderTimeout2(io.reactivex.rxjava3.core.Flowable observable) {
        return observable.filter(error -> {
            return MainActivity.isOrderTimeoutError(MainActivity.this, (Throwable) error);
        }).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private org.reactivestreams.Publisher withCityTimeout(io.reactivex.rxjava3.core.Flowable observable) {
        return observable.filter(error -> {
            return MainActivity.isCityTimeoutError(MainActivity.this, (Throwable) error);
        }).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void showCodeAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(rootView, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.code_applied_action_msg, view -> MainActivity.this.onCodeAppliedActionClick(view));
        snackbar.show();
    }

    private void logCrewGroupSelect() {
        Analytics.getInstance().logEvent("on_auction_crewgroup_select", new Bundle());
    }

    /**
     * The static flag is reset before the start so the new screen begins with automatic routing
     * unblocked.
     */
    public static void launch2(Context from) {
        Intent intent = new Intent(from, MainActivity.class);
        autoRouteBlocked = false;
        from.startActivity(intent);
    }

    /**
     * Runs only when route transport is enabled. The client check and the routes check are
     * independent; either one switches to an immediate order and shows the load error.
     */
    private void checkRouteTransportAvailability() {
        if (ConfigManager.getInstance().isRouteTransportEnabled()) {
            ClientInfo client = ClientManager.getInstance().getClientInfo();
            if ((client == null) || !client.isUseRouteTransport()) {
                onOrderNowSelected();
                showErrorToast(R.string.route_transport_load_error);
            }

            RouteManager manager = RouteManager.getInstance();
            List routes = manager.getRoutes();
            List suggests = manager.getSuggestedRoutes();
            if ((routes == null || routes.isEmpty())
                    && (suggests == null || suggests.isEmpty())) {
                onOrderNowSelected();
                showErrorToast(R.string.route_transport_load_error);
            }
        }
    }

    /**
     * The message uses two centered lines, and the distance text is cleared so no stale value
     * shows under it.
     */
    private void showRouteTransportLoading() {
        costTextView.setLines(2);
        costTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        costTextView.setText(R.string.route_transport_load_msg);
        distanceTextView.setText(null);
        waitProgressShadow.setBackgroundResource(R.color.route_transport_shadow_color);
        waitProgressShadow.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        costTextView.setVisibility(View.VISIBLE);
        distanceTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Only "referral" and "promo" are logged; null, empty or other values are ignored.
     */
    private void openPromoScreen(String promoStringExtra) {
        if (promoStringExtra != null && !promoStringExtra.isEmpty()) {
            if (promoStringExtra.equals("referral")) {
                Analytics.getInstance().logReferralOpened();
            } else if (promoStringExtra.equals("promo")) {
                Analytics.getInstance().logPromoOpened();
            }
        }
    }

    public static void onPreliminaryInfoCallback(MainActivity activity, OrderPreliminaryInfo preliminaryInfo) {
        activity.onPreliminaryInfo(preliminaryInfo);
    }

    public static void handleOrderResponse(MainActivity activity, OrderForCreatingResponse orderCreatingResponse) throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {
        activity.handleOrderResponseCode(orderCreatingResponse);
    }

    public static void handleDataChange(MainActivity activity, String event) {
        activity.onDataChanged(event);
    }

    /**
     * Auction mode is always switched on; the error snackbar is shown only while order creation is
     * allowed.
     */
    private void onCrewsNotAvailable() {
        mainMenu.setAuctionMode(true);
        if (isOrderCreationAllowed()) {
            showErrorSnackbar(rootView, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    /**
     * A null or empty route list counts as zero, which feeds the bottom sheet visibility in
     * updateCrewCount.
     */
    private void setRouteTransportCount(List routes) {
        if (routes != null && !routes.isEmpty()) {
            crewCount = routes.size();
        } else {
            crewCount = 0;
        }
    }

    /**
     * The snackbar appears only when a previous type exists, its id differs from the new one, no
     * routes are loaded and special transport is inactive. The cached type is then read back from
     * CrewTypeManager, not taken from the argument.
     */
    private void onCrewTypeChanged(CrewType newCrewType) {
        if (newCrewType != null
                && !RouteManager.getInstance().hasRoutes()
                && !JaldaToRepository.getInstance().isActive()
                && (currentCrewType != null)
                && !currentCrewType.getCrewTypeId().equals(newCrewType.getCrewTypeId())) {
            showCrewChangedSnackbar(rootView);
        }

        currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
    }

    /**
     * A suggestion whose route id is not known to RouteManager is dropped, and the suggestion list
     * is replaced even when nothing resolves. The first resolved suggestion becomes the selected
     * route, and backWay is passed negated. Stop ids that are null or 0 count as absent and leave
     * the current stop unchanged.
     */
    private void applyPendingRouteInfo() {
        if (pendingRouteInfo != null) {
            RouteManager routeManager = RouteManager.getInstance();
            List<RouteSuggest> routeSuggests = pendingRouteInfo.getRouteSuggests();
            if (!ArrayUtils.isEmptyList(routeSuggests)) {
                List list = new ArrayList<>();
                for (RouteSuggest suggest : routeSuggests) {
                    long routeId = suggest.getRouteId();
                    boolean backWay = suggest.isBackWay();
                    Route route = routeManager.getRoute(routeId);
                    if (route != null) {
                        list.add(new RouteTransportSuggest(route, !backWay));
                    }
                }
                routeManager.setRouteTransportSuggests(list);
                if (!ArrayUtils.isEmptyList(list)) {
                    routeManager.setSelectedRoute(((RouteTransportSuggest) list.get(0)).getRoute());
                    if (mainMenu != null) {
                        mainMenu.refreshRoutes();
                    }
                }
            }
            Long sourceStopId = pendingRouteInfo.getSourceStopId();
            if (sourceStopId != null && sourceStopId.longValue() != 0L) {
                Stop stop = routeManager.getStop(sourceStopId);
                if (stop != null) {
                    routeManager.setSourceStop(stop);
                }
            }
            Long destStopId = pendingRouteInfo.getDestStopId();
            if (destStopId != null && destStopId.longValue() != 0L) {
                Stop stop = routeManager.getStop(destStopId);
                if (stop != null) {
                    routeManager.setDestStop(stop);
                }
            }
        }
        // Cleared outside the null check so the same route info is never applied twice.
        pendingRouteInfo = null;
    }

    /**
     * The flag is set before the cities are checked, so if either city is null no dialog appears
     * and it is not offered again for this activity. The dialog cannot be cancelled, so one of the
     * two buttons has to be pressed.
     */
    private void showCityMismatchDialog(CityInfo city) {
        if (!cityDialogShown) {
            cityDialogShown = true;
            CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
            if (city != null && currentCity != null) {
                new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title)
                        .setMessage(CityChangeTexts.formatMessage(currentCity.getName(), city.getName()))
                        .setPositiveButton(android.R.string.yes, this::onCityMismatchConfirmed)
                        .setNegativeButton(android.R.string.no, this::onCityMismatchCancelled)
                        .setCancelable(false)
                        .show(AlertDialogs.Builder.createDefaultStyle());
            }
        }
    }

    /**
     * A stored promo code is dropped when the client has no code from users, for example an empty
     * refCodeFromUsers with a saved promo code clears it. Nothing changes while client info is
     * unknown.
     */
    private void checkReferralCode() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        if (info != null) {
            String promoCode = PromoCodeManager.getInstance().getPromoCode();
            String refCodeFromUsers = info.getRefCodeFromUsers();
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty()) && promoCode != null && !promoCode.isEmpty()) {
                PromoCodeManager.getInstance().clearPromoCode();
            }
        }
    }

    private void listenPanelState() {
        setPanelStateListener(animate -> MainActivity.this.onPanelStateChanged(animate));
    }

    private void onVelvaDexLoaded(List list) {
        VelvaDexManager.getInstance().setCacheValid(true);
        if (mapView != null) {
            mapView.onContentReady();
        }
    }

    /**
     * Returns early when the map could not be created. A latitude or longitude of exactly 0 is
     * treated as no fix and leaves the default position. The container is emptied first so only
     * one map view is attached.
     */
    private void initMapView() {
        CreateOrderMapController mapManager = new CreateOrderMapController();
        mapView = mapManager.createAndConfigureMap(this, this);
        if (mapView == null) return;

        if (hasLocation()) {
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null && location.getLongitude() != 0D && location.getLatitude() != 0D) {
                mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(),
                        location.getLongitude()));
            }
        }

        FrameLayout container = (FrameLayout) findViewById(R.id.main_activity_map_view_container);
        container.removeAllViews();
        attachMapView(R.id.main_activity_map_view_container, mapView);
        mapView.onContentReady();
    }

    /**
     * Results for any other permission are ignored.
     */
    private void handleLocationPermission(PermissionResult permissionResult) {
        if (permissionResult.name.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)
                || permissionResult.name.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            handleGrantedPermission(permissionResult);
        }
    }

    /**
     * initialLoadStarted keeps a repeated grant from starting a second location check while one is
     * running. Storage permissions are handled only below API 33, where those permissions still
     * apply.
     */
    private void handlePermissionResult(PermissionResult result) {
        if (result.name.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)
                || result.name.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            handleGrantedPermission(result);
            if (result.granted) {
                if (!initialLoadStarted && !LocationProvider.getInstance().isLocationAvailable()) {
                    initialLoadStarted = true;
                    checkLocationState();
                }
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (result.name.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || result.name.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                handleStoragePermission(result);
            }
        }
    }

    private SingleSource loadCrewGroups(List vtmList) {
        return refreshMainScreenState()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .retryWhen(value -> applyRetryTimeout(MainActivity.this, (io.reactivex.rxjava3.core.Flowable) value));
    }

    /**
     * Back closes the open drawer first, then the open menu, and only then leaves. currentFragment
     * is cleared before the default handling.
     */
    private void handleBackPress() {
        DrawerLayout drawer = drawerLayout;
        // 8388611 is the START gravity
        if (drawer != null && drawer.isDrawerOpen(8388611)) {
            closeDrawer();
        } else if (mainMenu != null && mainMenu.isMenuOpened()) {
            updateMainScreenState();
        } else {
            currentFragment = null;
            super.onBackPressed();
        }
    }

    public static org.reactivestreams.Publisher applyErrorTimeout(MainActivity activity, io.reactivex.rxjava3.core.Flowable observable) {
        return activity.withErrorTimeout(observable);
    }

    @Override
    protected void onFragmentResumed() {
        if (mainMenu != null) {
            mainMenu.setAuctionMode(true);
        }
    }

    /**
     * A null or false needRefresh always shows the startup blocker. With refresh requested and
     * both caches valid, a non-Ok work status blocks startup, and Ok with the policy not accepted
     * shows the customization error. Invalid caches with a refresh requested show nothing.
     */
    private void validateCustomization(Customization customization, TaxiCompanyTimestamped taxiCompanyTimestamped, Boolean needRefresh) {
        boolean isCustomizationValid = CacheableData.isCachedDataValid(customization);
        boolean isTaxiCompanyValid = CacheableData.isCachedDataValid(taxiCompanyTimestamped);

        if (needRefresh != null && needRefresh) {
            if (isCustomizationValid && isTaxiCompanyValid) {
                if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
                    if (!AppPrefs.getInstance().isPolicyAccepted(getApplicationContext())) {
                        showCustomizationError();
                    }
                } else {
                    showStartupBlocker(this);
                }
            }
        } else {
            showStartupBlocker(this);
        }
    }

    private boolean hasLocation() {
        return LocationProvider.getInstance().getLastLocation() != null;
    }

    /**
     * Any pending check is removed first, so quick repeated calls collapse into one check that
     * runs delay ms after the last call. The Handler is bound to the calling thread's Looper.
     */
    private void scheduleDepartureCheck(long delay) {
        if ((departureHandler != null) && (departureRunnable != null)) {
            departureHandler.removeCallbacks(departureRunnable);
        }

        departureHandler = new Handler();
        Runnable task = departureRunnable = () -> {
            MainActivity.this.selectCityForDeparture();
        };
        departureHandler.postDelayed(task, delay);
    }

    /**
     * Does nothing when there is no uncreated order, no departure address or no city containing
     * the point. Every city is tested and later matches overwrite earlier ones, so when city areas
     * overlap the last match in iteration order is passed to onCityChanged.
     */
    private void selectCityForDeparture() {
        UncreatedOrder uncreatedOrder = OrderManager.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return;
        }

        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        if (departureAddress == null) {
            return;
        }

        Location departureLocation = new Location("");
        departureLocation.setLatitude(departureAddress.getLatitude());
        departureLocation.setLongitude(departureAddress.getLongitude());

        CityInfo departureCity = null;

        List<VtmInfo> vtmList = (List<VtmInfo>) CityRepository.getInstance().getVtmInfos();

        for (VtmInfo vtm : vtmList) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }

            List<CityInfo> cities = vtm.getCities();

            for (CityInfo city : cities) {
                if (city == null) {
                    continue;
                }

                boolean inCityArea = LocationUtils.isInCityArea(departureLocation, city, true);
                if (inCityArea) {
                    departureCity = city;
                }
            }
        }

        if (departureCity == null) {
            return;
        }

        onCityChanged(departureCity);
    }

    private void onPinClick(View b) {
        if (isPreScreenShown()) {
            toggleOrderPanel();
        } else if (isPreScreenShown() && (mainMenu != null)) {
            updateMainScreenState();
        }
    }
}
