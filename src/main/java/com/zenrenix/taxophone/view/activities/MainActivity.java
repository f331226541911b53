package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import app.jaldato.JaldaToRepository;
import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import text.ArrayUtils;
import text.ThemeUtils;

import payment.PaymentManager;

import city.CityRepository;

import invoice.InvoiceSender;

import analytics.Analytics;
import search.AddressSearch;
import company.cache.TaxiCompanyCache;
import config.ConfigManager;
import client.ClientManager;
import location.LocationProvider;
import logging.ErrorLogger;
import crewtypes.CrewTypeManager;
import geo.DefaultGeoPoint;
import navigation.NavigationScreens;
import types.AddressType;
import types.DisplayingType;
import events.OrderEvent;
import callbacks.ActivityCallbacks;
import routes.RouteManager;
import orders.OrderManager2;
import config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.subjects.PublishSubject;

import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ResultDialog;
import dialogs.OrderDialog;

public class MainActivity extends OrderChecksActivity implements MainMenuView2.MainMenuListener, MapView2.MapListener,
        MapViewTouchableLayer.MapTouchListener, ListenerContract.Callback, PaymentAuthListener.Callback, ActivityCallbacks, OrderDialog.Listener,
        ResultDialog.ResultListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {

    /**
     * Static so the flag set by launch and launchWithRoute is visible to whichever instance those
     * calls start; both set it before calling startActivity.
     */
    private static boolean pendingLaunch;
    // Route to restore when the activity is started with one.
    private static RouteInfo pendingRouteInfo;
    private int crewCount;
    private boolean isOrderCreated;
    private boolean addressSelectionPending;
    private CityInfo cityInfo;
    private View badgeView;
    private MapView2 mapView;
    private boolean canGeocodeFromMap;
    private MapViewTouchableLayer mapTouchableLayer;
    private View orderPanelView;
    private MainMenuView2 mainMenu;
    private ProgressBar progressBar;
    private FrameLayout fragmentContainer;
    private TextView costTextView;
    private View bottomSheetView;
    private TextView distanceTextView;
    private TextView addressTextView;
    private CrewTypesSwitch crewTypesSwitch;
    private View arrivalGroupView;
    private ConstraintLayout bonusesLayout;
    private TextView availableCrewsCountView;
    private CrewType currentCrewType;
    private ConstraintLayout bottomPanel;
    private Handler dismissHandler;
    private ConstraintLayout backToPreScreenLayout;
    private Runnable pendingRunnable;
    private PinView pinView;
    private boolean isNewsChecked;
    private Button orderButton;
    private boolean isDialogShown;
    private OrderDialog activeDialog;
    private boolean errorDialogShown;
    private View addressButton;
    private GpsStateChangeReceiver gpsStateReceiver;
    private View backToPreScreenClickable;
    private ConstraintLayout bonusSwitchesContainer;
    private ImageView currentLocationImage;
    private boolean mainMenuExpanded;
    private ImageView currentLocationHoverImage;
    private Handler geocodeHandler;
    private boolean isCostLoading;
    private Runnable geocodeRunnable;
    private io.reactivex.rxjava3.disposables.Disposable heightMeasureDisposable;
    private boolean mainMenuLoaded;
    private boolean initialLoadStarted;
    private boolean cityCenterApplied;
    private boolean cityCircleFallbackUsed;
    private io.reactivex.rxjava3.disposables.Disposable addressDisposable;
    private io.reactivex.rxjava3.disposables.Disposable departureDisposable;
    private io.reactivex.rxjava3.disposables.Disposable paymentRequest;
    private io.reactivex.rxjava3.disposables.Disposable addressRequest;
    private Handler costHandler;
    private Runnable costRunnable;
    private io.reactivex.rxjava3.disposables.Disposable confirmPending;
    private boolean isCrewListShown;
    private boolean hasPendingOrders;
    private Handler cancelHandler;
    private Runnable cancelRunnable;
    private Handler departureHandler;
    private Runnable departureRunnable;
    private Runnable refreshRunnable;
    private Handler cityInfoHandler;
    private Runnable cityInfoRunnable;
    private boolean bottomPaddingLocked;
    private io.reactivex.rxjava3.disposables.Disposable costCalculation;
    private io.reactivex.rxjava3.disposables.Disposable crewDisposable;
    private Handler bonusHandler;
    private Runnable bonusRunnable;
    private int crewGroupCount;
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    private boolean isFirstLaunch = false;
    private boolean canLoadSavedAddresses = true;
    private final PublishSubject eventSubject = PublishSubject.create();
    private boolean isBonusEnabled = false;

    public static void onAuthError(MainActivity self, Throwable error) {
        self.handleAuthError(error);
    }

    /**
     * Returns true only when cityId differs from the route manager's city, and in that case
     * nothing is reset here. For the same city (e.g. 5 and 5) it reloads saved addresses, clears
     * the route, resets the panels and returns false.
     */
    private boolean applyCityChange(int cityId) {
        boolean sameCity = false;
        RouteManager manager = RouteManager.getInstance();
        if (cityId == manager.getCityId()) {
            sameCity = true;
        }
        if (sameCity) {
            loadSavedAddresses();
            manager.clearRoute();
            updateRoutePanel();
            // After clearRoute the route may be null. A new route is created only then, so an
            // existing route object is kept.
            if (manager.getRoute() == null) {
                manager.createRoute();
            }
            hideWorkInProgress();
            resetCrewTypeSelection();
            showCitySelection();
            resetOrderPanel();
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                // Crew selection is shown only when the route has at least one point.
                menu.setCrewSelectionVisible(!ArrayUtils.isEmptyList(manager.getPoints()));
            }
        }
        return !sameCity;
    }

    private void findBaseViews() {
        addressButton = findViewById(R.id.current_location_button_clickable);
        backToPreScreenClickable = findViewById(R.id.back_to_pre_screen_clickable);
        currentLocationImage = findViewById(R.id.current_location_button_image);
        currentLocationHoverImage = findViewById(R.id.current_location_button_image_hover);
        mainLayout = findViewById(R.id.main_activity_view_group);
        mapTouchableLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        orderButton = findViewById(R.id.geocoding_finish);
        badgeView = findViewById(R.id.taxi_company_news_available_icon);
    }

    private static boolean shouldHandleLocationError(MainActivity self, Throwable error) {
        return self.isHandledError(error);
    }

    private void onPreliminaryCostLoaded(OrderPreliminaryInfo info) {
        if (info != null) {
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                menu.setIndeterminateCostState(false);
                menu.hideCostIndicator();
            }
        }
    }

    /**
     * These three keys must match the ones read in onCustomizationMapReady. If one side is
     * renamed, the other reads null and passes it on.
     */
    private static HashMap buildCustomizationMap(Customization customization,
                                                 TaxiCompanyTimestamped timestamped,
                                                 Boolean serverTimeOk) {
        HashMap map = new HashMap();
        map.put("customization", customization);
        map.put("taxiCompanyTimestamped", timestamped);
        map.put("serverTimeCheckSucceed", serverTimeOk);
        return map;
    }

    private void logCreateOrderClick() {
        Analytics.getInstance().logEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Card info is stored before the token check, so it is set even when the token is empty. Only
     * a non-null PaymentData with a non-empty token stores the token, clears the pending flag and
     * moves on to crew selection.
     */
    private void handleGpayResult(Intent data) {
        mainMenu.setLoadingState(true);
        OrderManager2.getInstance().setGpayFlow(true);
        PaymentData paymentData = PaymentData.getFromIntent(data);
        String token = getPaymentToken(paymentData);
        PaymentManager.getInstance().getOptions().setgPayCardInfo(getGpayCardInfo(paymentData));
        if (paymentData != null && !TextUtils.isEmpty(token)) {
            PaymentManager.getInstance().getOptions().setgPayToken(token);
            OrderManager2.getInstance().setGpayPending(false);
            showCrewSelection();
        }
    }

    public static List addressesFor(MainActivity self, GeoPosition item, ArrayList addresses) {
        return self.buildAddressList(item, addresses);
    }

    private void resetOrderState() {
        // Does nothing unless the order state equals 1.
        if (AppConfig.getInstance().getOrderState() == 1) {
            MapView2 map = mapView;
            if (map != null) {
                map.clearAnimations();
            }
            AppConfig.getInstance().resetOrderSelection();
            CrewTypeManager.getInstance().setCrewsHidden(true);
        }
    }

    private boolean hasBonusPayment() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        // Counts as bonus payment when the flag is set or the bonus sum is positive. For example,
        // useBonus false with a sum of 50 gives true. Null options give false.
        return options != null && (options.useBonus() || options.getBonusSum() > 0);
    }

    /**
     * Each error from the flowable goes through onPaymentRetryError. The 3000 ms value matches
     * withOrderTimeout.
     */
    private org.reactivestreams.Publisher withPaymentTimeout(io.reactivex.rxjava3.core.Flowable flowable) {
        return flowable
                .filter(error -> onPaymentRetryError(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void onCostError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setCostError(false);
            menu.setIndeterminateCostState(false);
            menu.hideCostIndicator();
        }
    }

    private void onCustomizationMapReady(HashMap map) {
        Customization customization = (Customization) map.get("customization");
        TaxiCompanyTimestamped timestamped = (TaxiCompanyTimestamped) map.get("taxiCompanyTimestamped");
        Boolean serverTimeCheckSucceed = (Boolean) map.get("serverTimeCheckSucceed");
        validateCustomization(customization, timestamped, serverTimeCheckSucceed);
    }

    private void logPreScreenOpen() {
        if (OrderManager2.getInstance().isPreScreenEnabled()) {
            Analytics.getInstance().logEvent("on_pre_screen_open", new Bundle());
        }
    }

    /**
     * The description is read once, before the chain, so every step uses the same text. Order
     * matters: onGpayOrderCreated runs on the creation response before confirmGpayOrder starts the
     * confirmation.
     */
    private void startGpayOrderCreation() {
        PaymentManager manager = PaymentManager.getInstance();
        String pendingDescription = PaymentManager.getInstance().getPaymentDescription(this);
        io.reactivex.rxjava3.disposables.Disposable disposable = manager.getPaymentStatusSingle()
                .flatMap(status -> deviceInfoForTransaction(pendingDescription, (GpayTransaction) status))
                .flatMap(deviceInfo -> gpayRequestFor((DeviceInfo) deviceInfo))
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnSuccess(response -> onGpayOrderCreated(this, (OrderForCreatingResponse) response))
                .flatMap(response -> confirmGpayOrder(this, manager, (OrderForCreatingResponse) response))
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(success -> onGpayOrderConfirmed(this, (Boolean) success),
                        error -> onGpayOrderError(this, (Throwable) error));
        // Kept in the shared container so it is disposed together with the activity's other
        // subscriptions.
        disposables.add(disposable);
    }

    public static MaybeSource crewTariffsFor(RouteManager manager, Integer timeSeconds) {
        return createCrewTariffs(manager, timeSeconds);
    }

    private void cancelPendingRequest() {
        // The field is nulled after disposing, so a second call finds nothing and does nothing.
        io.reactivex.rxjava3.disposables.Disposable pending = heightMeasureDisposable;
        if (pending != null) {
            pending.dispose();
            heightMeasureDisposable = null;
        }
    }

    private boolean isRegisteredUser() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        return info != null && !info.isUncreatedUser();
    }

    /**
     * hasPendingOrders is set here and consumed once in onItemsLoaded, which then refreshes the
     * crew list.
     */
    private void onPendingOrdersLoaded(List list) {
        disposeRouteSubscriptions();
        loadSavedAddresses();
        hasPendingOrders = true;
    }

    private void showMenuLoadingState() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setLoadingState(true);
        }
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
    }

    private void openRatingDialog() {
        Analytics.getInstance().openScreen(this, NavigationScreens.RATING, getClass(), new Bundle());
    }

    /**
     * The map moves to the chosen point before the address lookup starts, so the camera already
     * shows the position whether or not the lookup succeeds.
     */
    private void onGeoPositionSelected(GeoPosition position) {
        AddressSearch.getInstance().setSearchActive(true);
        onOrderInProgress();
        MapGeoPosition mapPosition = new MapGeoPosition(position.getLatitude(), position.getLongitude());
        onPositionChanged(mapPosition);
        io.reactivex.rxjava3.disposables.Disposable disposable = AddressSearch.getInstance().searchAddress(position)
                .map(addresses -> addressesFor(this, position, (ArrayList) addresses))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .map(address -> toDepartureAddress(position, (List) address))
                .map(address -> prepareDepartureAddress(this, position, (AddressBeforeCreating) address))
                .subscribe(address -> onDepartureAddressFound(this, (AddressBeforeCreating) address),
                        error -> onDepartureAddressError((Throwable) error));
        disposables.add(disposable);
    }

    public static org.reactivestreams.Publisher crewTimeoutFor(MainActivity self, io.reactivex.rxjava3.core.Flowable flowable) {
        return self.withCrewTimeout(flowable);
    }

    /**
     * The radius is passed multiplied by 1000. For example, a radius of 5 becomes 5000.
     */
    private boolean isOrderAvailableHere() {
        return TaxiCompanyCache.getInstance().checkAddress(
                OrderManager2.getInstance().getDepartureAddress(),
                CityRepository.getInstance().getCityInfo(),
                DefaultGeoPoint.getDefault().getLatitude(),
                DefaultGeoPoint.getDefault().getRadius() * 1000);
    }

    private static boolean shouldHandleOrderError(MainActivity dialog, Throwable error) {
        return dialog.isHandledError(error);
    }

    private void refreshMainMenu() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.refreshItems();
        }
    }

    /**
     * A null height throws when unboxed below. A zero or negative height changes nothing.
     */
    private void applyBottomPadding(Integer height) {
        int offset;
        if (mapView != null) {
            int h = height;
            if (h > 0) {
                mapView.setBottomPadding(height);
                if (isOrderMenuActive()) {
                    mapView.allowAutoCamera();
                }
                mapView.onContentReady();
                // Extra offset: auto settings outside special transport and crew mode get the
                // largest margin. Fast mode with the order menu active and the main menu expanded
                // gets the location-button margin. Everything else gets 0.
                if (OrderManager2.getInstance().isAutoSettingsEnabled()
                        && !JaldaToRepository.getInstance().isActive()
                        && !CrewTypeManager.getInstance().isCrewMode()) {
                    offset = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
                } else if (OrderManager2.getInstance().isFastModeEnabled()
                        && !CrewTypeManager.getInstance().isCrewMode()
                        && isOrderMenuActive()
                        && isMainMenuExpanded()) {
                    offset = (int) getResources().getDimension(R.dimen.location_button_margin);
                } else {
                    offset = 0;
                }
                // For example, a height of 400 with offset 0 animates the margin to 400. With an
                // offset of 48 it animates to 448.
                animateBottomMargin(h + offset);
                // The order panel is shown only after padding is applied, and only when the order
                // menu is active and the pre-screen is enabled.
                if (isOrderMenuActive() && OrderManager2.getInstance().isPreScreenEnabled()) {
                    updateOrderPanelVisibility(true);
                }
            }
        }
    }

    private void logScreenMode() {
        String modeKey = OrderManager2.getInstance().isFastModeEnabled() ? "fast" : "full";
        Bundle args = new Bundle();
        args.putString("mode", modeKey);
        Analytics.getInstance().logEvent("main_screen_mode", args);
    }

    /**
     * Leaves pendingRouteInfo as it is; only launchWithRoute writes it.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        pendingLaunch = true;
        context.startActivity(intent);
    }

    public static void updateAddressCityFor(MainActivity self, boolean modeChanged) {
        self.updateAddressCity(modeChanged);
    }

    /**
     * The display type is reset 1000 ms later, but auto refresh is switched off right away, before
     * the timer fires. Errors from the timer are only logged.
     */
    private void scheduleRefresh() {
        io.reactivex.rxjava3.core.Completable refreshCompletable = io.reactivex.rxjava3.core.Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
        io.reactivex.rxjava3.disposables.Disposable disposable = refreshCompletable
                .subscribe(
                        () -> this.resetDisplayingType(),
                        ErrorLogger.getInstance()::logError
                );
        disposables.add(disposable);
        AddressSearch.getInstance().setAutoRefresh(false);
    }

    private org.reactivestreams.Publisher withOrderTimeout(io.reactivex.rxjava3.core.Flowable flowable) {
        return flowable
                .filter(error -> onOrderRetryError(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void resetMainMenuView() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.clearMenuItems();
        }
    }

    private void onPositionsChanged(MapGeoPosition[] positions) {
        // The pin is refreshed only while the departure point is being chosen and before the main
        // menu has loaded.
        if (isDepartureSelecting()) {
            MainMenuView2 menu = mainMenu;
            if (menu != null && !menu.isMainMenuLoaded()) {
                refreshPinState();
            }
        }
    }

    private void loadCityList() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        io.reactivex.rxjava3.disposables.Disposable disposable = ClientManager.getInstance().getCityList()
                .flatMapCompletable(groups -> applyPaymentSettings(paymentManager, (List) groups))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> refreshClientState(),
                        ErrorLogger.getInstance()::logError
                );
        disposables.add(disposable);
    }

    /**
     * The route is stored in the static field before the activity is started.
     */
    public static void launchWithRoute(Context context, RouteInfo routeInfo) {
        pendingRouteInfo = routeInfo;
        pendingLaunch = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

    private void initBackToPreScreenButton() {
        backToPreScreenLayout = (ConstraintLayout) findViewById(R.id.back_to_pre_screen_button);
        // The back button is wired only when the pre-screen is enabled. Otherwise it is set to
        // GONE, so it takes no layout space.
        if (OrderManager2.getInstance().isPreScreenEnabled()) {
            mainMenu.attachBackButton(backToPreScreenLayout);
            backToPreScreenClickable.setOnClickListener(v -> this.onPreScreenClicked(v));
            Drawable icon = BitmapUtils.tint(this, R.drawable.ic_arrow_back, R.color.map_buttons_color);
            ImageView arrowView = backToPreScreenLayout.findViewById(R.id.back_to_pre_screen_image);
            arrowView.setImageDrawable(icon);
        } else {
            backToPreScreenLayout.setVisibility(View.GONE);
        }
    }

    private void onItemsLoaded(List list) {
        MainMenuView2 menu = mainMenu;
        // The flag is cleared before refreshing, so one pending-orders load leads to exactly one
        // crew list refresh. The pin is refreshed on every call.
        if (menu != null && hasPendingOrders) {
            hasPendingOrders = false;
            menu.refreshCrewList();
        }
        refreshPinState();
    }

    private void showRequestSuccessDialog(Boolean success) {
        hideWorkInProgress();
        ResultDialog dialog = new ResultDialog(ResultDialog.ResultType.REQUEST_SUCCESS);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void showMapView() {
        MapView2 map = mapView;
        if (map != null) {
            map.setMapVisible(true);
        }
    }

    private void detachMapView() {
        // Android rejects adding a view that already has a parent, so the map is removed from its
        // current ViewGroup. Nothing happens when it has no parent or mapView is null.
        View map = mapView;
        if (map != null && map.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    private void scheduleDelayedUpdate() {
        // Posted to the main looper, so showGuidesIfNeeded runs on the UI thread about one second
        // later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> showGuidesIfNeeded(), 1000L);
    }

    public static SingleSource gpayRequestFor(DeviceInfo deviceInfo) {
        return createGpayRequest(deviceInfo);
    }

    private void initCrewsButton() {
        arrivalGroupView = findViewById(R.id.show_available_crews_button);
        // Starts disabled. INVISIBLE rather than GONE keeps its layout space when ordering is not
        // allowed now.
        arrivalGroupView.setEnabled(false);
        arrivalGroupView.setVisibility(isOrderAllowedNow() ? View.VISIBLE : View.INVISIBLE);
        availableCrewsCountView = findViewById(R.id.crews_count);
        findViewById(R.id.crews_clickable).setOnClickListener(v -> this.onOrderClicked(v));
        int tintColor = ThemeUtils.isDarkTheme(this) ?
                R.color.map_buttons_color_dark : R.color.map_buttons_color;
        Drawable icon = BitmapUtils.tint(this, R.drawable.ic_crews, tintColor);
        ImageView crewsImg = findViewById(R.id.crews_img);
        crewsImg.setImageDrawable(icon);
    }

    private void onTimeZoneChanged(TaxophoneTimeZone timeZone) {
        final MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.refreshTimeZone();
        }
    }

    private void showRequestError(Throwable error) {
        hideWorkInProgress();
        // Only InvoiceRejectedException maps to NO_MAIL_ERROR; every other error shows
        // REQUEST_ERROR. The error is logged after the dialog is shown.
        ResultDialog.ResultType resultType = error instanceof InvoiceSender.InvoiceRejectedException
                ? ResultDialog.ResultType.NO_MAIL_ERROR
                : ResultDialog.ResultType.REQUEST_ERROR;
        ResultDialog dialog = new ResultDialog(resultType);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
        ErrorLogger.getInstance().logError(error);
    }

    private void openBonusScreen(View view) {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.BONUS_SELECT);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.setOpenedFromMainScreenButton(true);
            mainMenu.onContentReady();
            Analytics.getInstance().logEvent("on_open_bonus_main", new Bundle());
            Analytics.getInstance().flush();
        }
    }

    private void subscribeToUpdates() {
        Observable observable = getEventSource()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
        io.reactivex.rxjava3.disposables.Disposable disposable = observable.subscribe(
                event -> onActivityEvent(this, (OrderEvent) event),
                ErrorLogger.getInstance()::logError
        );
        disposables.add(disposable);
    }

    /**
     * Each guard returns early. Loading needs the config loaded, special transport enabled or crew
     * mode on, and special transport inactive.
     */
    private void subscribeToPromotions() {
        if (!ConfigManager.getInstance().isConfigLoaded()) {
            return;
        }
        boolean promoAllowed = AppConfig.getInstance().isJaldaToEnabled()
                || CrewTypeManager.getInstance().isCrewMode();
        if (!promoAllowed) {
            return;
        }
        if (JaldaToRepository.getInstance().isActive()) {
            return;
        }
        // Once crewDisposable is set, this method starts no further load; nothing here sets it
        // back to null.
        if (crewDisposable != null) {
            return;
        }
        crewDisposable = ConfigManager.getInstance().loadConfig()
                .ignoreElements()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onResumeRefresh(),
                        error -> onPromotionsLoadError((Throwable) error)
                );
        disposables.add(crewDisposable);
    }

    public static void onPromotionsLoadError(Throwable error) {
        logErrorSilently(error);
    }

    private void initMainScreen() {
        resetViews();
        // With no departure address, or with the pre-screen hidden, the pin hides its address.
        // Only when both are present does it show it.
        if (OrderManager2.getInstance().getDepartureInfo().getDepartureAddress() == null
                || !isPreScreenShown()) {
            pinView.hideAddressWithListener(false, null);
        } else if (OrderManager2.getInstance().getDepartureInfo().getDepartureAddress() != null && isPreScreenShown()) {
            pinView.showAddress(null);
        }
        if (!ViewCompat.isLaidOut(mainMenu)) {
            addFragment(R.id.main_activity_view_container, mainMenu);
        }
        initOrdersButton();
        initCrewsButton();
        updateSwitchVisibility();
        initFindLocationButton();
        initBackToPreScreenButton();
    }

    private boolean hasAuthToken() {
        String token = ClientManager.getInstance().getAuthToken();
        return !TextUtils.isEmpty(token);
    }

    private void onDataChanged(String value) {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.resetSearchInput();
        }
    }

    private void onPromoCodeResponse(CodeResponse response) {
        if (response == null) {
            return;
        }
        // A null kind throws here; a null response returns early above. Only "referral" and
        // "promo" are acted on, and the stored referral is cleared before the promo screen opens.
        boolean isReferral = response.getKind().equals("referral");
        boolean isPromo = response.getKind().equals("promo");
        if (isReferral || isPromo) {
            ConfigManager.getInstance().clearReferral();
            showReferralAppliedSnackbar();
            openPromoScreen(response.getKind());
        }
    }

    private void applyBonusState(PaymentManager manager, boolean shouldUseBonus) {
        if (shouldUseBonus) {
            manager.setBonusSelected(true);
            applyMaxBonus();
        } else {
            // Turning bonus off also deselects cashless. Turning it on leaves cashless untouched.
            manager.setCashlessSelected(false);
            manager.setBonusSelected(false);
            resetBonusUsage();
        }
    }

    /**
     * Runs only when location is disabled and the pre-screen is available. Both branches clear the
     * departure taken from location first.
     */
    private void checkLocationState() {
        if (LocationProvider.getInstance().isLocationEnabled()) {
            return;
        }
        if (!isPreScreenAvailable()) {
            return;
        }
        // With a departure already set, only the address check is turned off. Without one, an
        // address is requested from the map.
        if (isDepartureSet()) {
            updateDepartureFromLocation(null);
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                menu.setAddressCheckEnabled(false);
            }
        } else {
            updateDepartureFromLocation(null);
            LocationActivity.LocationListener listener = createSiLocationListener();
            requestAddressFromMap(listener, true);
        }
    }

    /**
     * Requires a loaded config and promo enabled. Each call replaces addressDisposable; the
     * previous one is still held by the shared container.
     */
    private void loadMainScreenData() {
        OrderManager2 manager = OrderManager2.getInstance();
        if (!ConfigManager.getInstance().isConfigLoaded()) {
            return;
        }
        if (!manager.isPromoEnabled()) {
            return;
        }
        addressDisposable = manager.getPromoObservable()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .retryWhen(source -> retryMainScreenSource(this, (io.reactivex.rxjava3.core.Flowable) source))
                .doOnNext(items -> loadMainScreenDetails(this, (List) items))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .retryWhen(source -> retryMainScreenDetails(this, (io.reactivex.rxjava3.core.Flowable) source))
                .flatMapSingle(items -> toMainScreenMap(this, (List) items))
                .doOnNext(map -> resolveMainScreenMap(this, (Map) map))
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        map -> onMainScreenDataLoaded(this, (Map) map),
                        error -> onMainScreenDataError(this, (Throwable) error)
                );
        disposables.add(addressDisposable);
    }

    private void initFindLocationButton() {
        bottomPanel = (ConstraintLayout) findViewById(R.id.find_current_location_button);
        mainMenu.attachLocationButton(bottomPanel);
        bottomPanel.setVisibility(View.VISIBLE);
        addressButton.setOnClickListener(v -> this.onFooterClicked(v));
        GpsStateChangeReceiver receiver = gpsStateReceiver;
        // A missing receiver is treated as GPS off.
        boolean isGpsEnabled = receiver != null && receiver.isGpsEnabled();
        updatePointerIcons(isGpsEnabled);
    }

    private static SingleSource fetchTariffs(RouteManager manager, List list) {
        return manager.getAddresses();
    }

    private void setDepartureAtPosition(MapGeoPosition position) {
        // The address type is set before the camera moves, so this move is taken as choosing the
        // departure point.
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveCamera(position, false);
        }
    }

}
