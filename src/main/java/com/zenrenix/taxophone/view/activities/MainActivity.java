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
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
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
import routes.RouteManager;
import orders.OrderManager2;
import config.AppConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.lang.ref.WeakReference;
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
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Pair;
import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.utils.animation_utils.PinAnimationUtils;
import app.requirements.RequirementsManager;
import customization.FeatureConfig;
import text.NumberUtils;
import guides.GuidesState;
import orders.OrderManager;
import permissions.PermissionResult;
import prefs.AppPrefs;
import promo.PromoCodeManager;
import io.reactivex.rxjava3.core.Single;
import time.DateFormatter;
import dialogs.FundsFlowListener;
import text.ScreenUtils;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import org.reactivestreams.Publisher;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.MotionEvent;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import android.widget.Toast;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import text.GeoUtils;
import androidx.fragment.app.Fragment;
import referral.ReferralConfig;

import app.requirements.RequirementsManager;

import settings.AppSettings;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.functions.Action;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;

import mapmodels.MarkerInfo;
import display.StopMarkerInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProvider;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCheckState;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager.OrderRequestException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;


import mapmodels.MapMarkerInfo;
import types.MapMode;
import java.util.Collections;
import dialogs.RoadEventDialog;
import dialogs.OrderStateListener;
import dialogs.CrewSelectDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import androidx.fragment.app.DialogFragment;
import dialogs.AlertDialogs;


import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.view.view.main_menu.ContentView;
import geo.LocationUtils;

import java.util.Date;
import app.news.NewsManager;

import io.reactivex.rxjava3.core.ObservableSource;
import android.content.IntentFilter;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;

import ixmedex.CreateOrderMapController;
import velvadex.VelvaDexManager;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import orderdialogs.OrderOptionsDialog;
import history.OrderFormatter;
import text.IntentLauncher;
import text.PhoneUtils;
import listeners.MainScreenListener;
import types.MenuSection;
import android.app.Activity;
import android.content.res.Configuration;
import androidx.appcompat.app.AppCompatDelegate;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;

import display.DisplayState;
import ixmedex.ThemeHelper;
import com.google.gson.Gson;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;

import schedule.NewsSchedule;
import addresses.LastAddressProvider;

/**
 * Main map screen. It wires the map, pin, menu and order dialogs to the shared managers, and it
 * listens for their streams. Every subscription is added to the disposables container; some are
 * also kept in their own field so they can be cancelled one by one.
 *
 * Контроллер основного экрана приложения.
 *
 * Main map screen. It drives the pin, address geocoding from map movement, crew markers and the
 * order panels. Views may be null before setup, so most methods check for them first.
 *
 * Main map screen: it receives callbacks from the menu, map, touch layer, dialogs, GPS receiver
 * and crew type switch, and keeps the map, pin and bottom panels in step with the order being
 * built.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView2.MainMenuListener, OrderMapBase.MapListener,
        MapViewTouchableLayer.TouchListener, ListenerContract.Listener, MainScreenListener,
        GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener,
        ResultDialog.ResultListener, CrewSelectDialog.Listener {


    /**
     * Static so the flag set by launch and launchWithRoute is visible to whichever instance those
     * calls start; both set it before calling startActivity.
     */
    private static boolean pendingLaunch;
    /**
     * Static so it survives activity recreation; applyPendingRouteInfo consumes it and always
     * resets it to null, so it is applied at most once.
     */
    private static RouteInfo pendingRouteInfo = null;
    private int crewCount;
    private boolean isOrderCreated;
    private boolean addressSelectionPending;
    private CityInfo cityInfo;
    private View badgeView;
	//КАРТА
    private OrderMapBase mapView;
    /**
     * Set by DOWN in departure or pre-screen mode, and read and cleared by CANCEL in pre-screen
     * mode.
     */
    private boolean canGeocodeFromMap;
    private MapViewTouchableLayer mapTouchableLayer;
    private View orderPanelView;
	//МЕНЮ
    private MainMenuView2 mainMenu;
    private ProgressBar progressBar;
    private FrameLayout fragmentContainer;
    private TextView costTextView;
    private View bottomSheetView;
    private TextView distanceTextView;
    private TextView addressTextView;
    private CrewTypesSwitch crewTypesSwitch;
    private View arrivalGroupView;


    /**
     * Container for bonuses layout.
     */
    private ConstraintLayout bonusesLayout;
    private TextView availableCrewsCountView;


    // Cached objects
    private CrewType currentCrewType;
    private ConstraintLayout bottomPanel;
    private Handler dismissHandler;
    private ConstraintLayout backToPreScreenLayout;
    private Runnable pendingRunnable;
    private PinView pinView;
    /**
     * When true, the no-GPS banner no longer reacts to GPS state changes; set by the dismiss
     * button, cleared by the enable button.
     */
    private boolean isNewsChecked = false;
    private Button orderButton;
    private boolean isDialogShown;
        private CrewSelectDialog activeDialog;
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
        private Disposable heightMeasureDisposable;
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
        private boolean confirmPending;
	private boolean isCrewListShown = false;
    private boolean hasPendingOrders;
    private Handler cancelHandler;
    private Runnable cancelRunnable;
    private Handler departureHandler;
    private Runnable departureRunnable;
    private Runnable refreshRunnable;
    private Handler cityInfoHandler;
    private Runnable cityInfoRunnable;
    /**
     * While true, onBottomInsetChanged leaves the map padding alone.
     */
    private boolean bottomPaddingLocked;
    /**
     * While null, receiving preliminary info triggers another preliminary info load.
     */
    private io.reactivex.rxjava3.disposables.Disposable costCalculation;
    private io.reactivex.rxjava3.disposables.Disposable crewDisposable;
    private Handler bonusHandler;
    private Runnable bonusRunnable;
    private int crewGroupCount;
    /**
     * Holds the route subscriptions created in onRouteTransportRequested; onDestroy disposes them
     * all at once.
     */
    
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean isFirstLaunch = false;
    /**
     * Cleared once a location has been applied in applyInitialLocation.
     */
    private boolean canLoadSavedAddresses = true;
    private final PublishSubject eventSubject = PublishSubject.create();
    private boolean isBonusEnabled = false;


    private View ordersButton;
    private TextView ordersCountView;
    /**
     * Cleared when a dialog is dismissed or canceled, and after the transport options are shown.
     */
    private boolean isDialogShowing;
    private boolean hidePinOnDestination;


    private Disposable jaldaToDisposable;
    private Disposable velvaDexDisposable;
    private Disposable ordersDisposable;
    private Disposable authorizedOrdersDisposable;
    private Disposable preliminaryCostDisposable;
    private Handler menuHandler;
    private Runnable menuRunnable;
    private Disposable orderStateDisposable;
    /**
     * Starts as true. While it is false, subscribeToOrders does nothing.
     */
    private boolean canLoadOrders = true;


    private View selectorView;


    private FrameLayout mapContainer;
    private boolean animating;
    private boolean arrivalAnimationScheduled = false;
    private boolean menuLocked;


    private boolean firstStart;
    private boolean cityCenterShown;


    private static boolean preScreenRequested;


    /**
     * Static, so the flag is shared by every MainActivity instance and outlives recreation within
     * the process; onNewIntent reads it to reset the menu.
     */
    private static boolean autoRouteBlocked;
	private Runnable pendingRunnable2;
    private TextView badgeTextView;
    private boolean isMapReady;
    private Runnable pendingAction;
    private boolean canAnimate;
    private View newsBadge;
    private View workInProgressShadow;
    private TextView workInProgressTitle;
    private TextView workInProgressMessage;
    private TextView requirementsCountView;
    private View crewInfoView;
    private Handler delayHandler;
    private boolean routeStateApplied;
    private Runnable delayRunnable;
    private boolean pendingFlag;
    // The city change dialog is offered only once
    private boolean cityDialogShown;
    private View waitProgressShadow;
    private ConstraintLayout bottomBarLayout;
    private Runnable dismissRunnable;
    private boolean departureTimeSetNow;
    private boolean mapReady;
    /**
     * Ensures onCameraReady moves to the device location at most once per activity.
     */
    private boolean initialLocationApplied;
    private View gpsView;
    private Disposable stateDisposable;
    private Disposable crewTypesDisposable;
    private Disposable lastOrderState;
    private boolean transportUnavailableDialogShown;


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
            if (manager.getSelectedRoute() == null) {
                manager.createRoute();
            }
            hideWorkInProgress();
            resetCrewTypeSelection();
            showCitySelection();
            resetOrderPanel();
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                // Crew selection is shown only when the route has at least one point.
                menu.setCrewSelectionVisible(!ArrayUtils.isEmptyList(manager.getRoutePoints()));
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
        newsBadge = badgeView;
        mapContainer = findViewById(R.id.main_activity_map_view_container);
        // The orders button's counter shows the badge count; the crews button is the sheet whose
        // counter shows the crews and crew groups around.
        badgeTextView = findViewById(R.id.orders_count);
        bottomSheetView = findViewById(R.id.show_available_crews_button);
        addressTextView = findViewById(R.id.crews_count);
    }


    private static boolean shouldHandleLocationError(MainActivity self, Throwable error) {
        return self.isHandledError(error);
    }


    private void onPreliminaryCostLoaded(OrderPreliminaryInfo info) {
        if (info != null) {
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                menu.setIndeterminateCostState(false);
                menu.hideProgressCost();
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
            OrderMapBase map = mapView;
            if (map != null) {
                map.clearAnimations();
            }
            AppConfig.getInstance().resetOrderSelection();
            CrewTypeManager.getInstance().setCrewTypesHidden(true);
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
        ErrorLogger.getInstance().log(error);
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setCostError(false);
            menu.setIndeterminateCostState(false);
            menu.hideProgressCost();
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
        ErrorLogger.getInstance().log(error);
    }


    private void openRatingDialog() {
        Analytics.getInstance().logScreenView(this, NavigationScreens.RATING, getClass(), new Bundle());
    }


    /**
     * The map moves to the chosen point before the address lookup starts, so the camera already
     * shows the position whether or not the lookup succeeds.
     */
    private void onGeoPositionSelected(GeoPosition position) {
        AddressSearch.getInstance().setSearching(true);
        onOrderInProgress();
        MapGeoPosition mapPosition = new MapGeoPosition(position.getLatitude(), position.getLongitude());
        onPositionChanged(mapPosition);
        io.reactivex.rxjava3.disposables.Disposable disposable = AddressSearch.getInstance().reverseGeocode(position)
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
                CityRepository.getInstance().getCurrentCity(),
                DefaultGeoPoint.getInstance().getPosition(),
                (int) (DefaultGeoPoint.getInstance().getRadius() * 1000));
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
                    mapView.enableCameraMoving();
                }
                mapView.onContentReady();
                // Extra offset: auto settings outside special transport and crew mode get the
                // largest margin. Fast mode with the order menu active and the main menu expanded
                // gets the location-button margin. Everything else gets 0.
                if (OrderManager2.getInstance().isAutoSettingsEnabled()
                        && !JaldaToRepository.getInstance().isActive()
                        && !CrewTypeManager.getInstance().isCrewMode()) {
                    offset = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
                } else if (!OrderManager2.getInstance().isFullOrderMode()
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
        String modeKey = !OrderManager2.getInstance().isFullOrderMode() ? "fast" : "full";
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
                        () -> this.resetMenuSelection(),
                        ErrorLogger.getInstance()::log
                );
        disposables.add(disposable);
        AddressSearch.getInstance().setNeedsRefresh(false);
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
        io.reactivex.rxjava3.disposables.Disposable disposable = ClientManager.getInstance().loadList()
                .flatMapCompletable(groups -> applyPaymentSettings(paymentManager, (List) groups))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> refreshClientState(),
                        ErrorLogger.getInstance()::log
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
            Drawable icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_arrow_back, R.color.map_buttons_color);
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
        OrderMapBase map = mapView;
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
        findViewById(R.id.crews_clickable).setOnClickListener(v -> this.showMainScreenCrews());
        int tintColor = ThemeUtils.isDarkTheme(this) ?
                R.color.map_buttons_color_dark : R.color.map_buttons_color;
        Drawable icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_crews, tintColor);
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
        ErrorLogger.getInstance().log(error);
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
                error -> ErrorLogger.getInstance().log((Throwable) error)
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
        crewDisposable = ConfigManager.getInstance().loadSettings()
                .ignoreElement()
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
        if (OrderManager2.getInstance().getUncreatedOrder().getDepartureAddress() == null
                || !isPreScreenShown()) {
            pinView.hideAddressWithListener(false, null);
        } else if (OrderManager2.getInstance().getUncreatedOrder().getDepartureAddress() != null && isPreScreenShown()) {
            pinView.showAddress(null);
        }
        if (!ViewCompat.isLaidOut(mainMenu)) {
            attachViewById(R.id.main_activity_view_container, mainMenu);
        }
        initOrdersButton();
        initCrewsButton();
        updateSwitchVisibility();
        initFindLocationButton();
        initBackToPreScreenButton();
    }


    private boolean hasAuthToken() {
        String token = ConfigManager.getInstance().getAuthToken();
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
            ConfigManager.getInstance().clearReferralCode();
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
        addressButton.setOnClickListener(v -> this.onMyLocationClicked());
        GpsStateChangeReceiver receiver = gpsStateReceiver;
        // A missing receiver is treated as GPS off.
        boolean isGpsEnabled = receiver != null && receiver.isGpsEnabled();
        updatePointerIcons(isGpsEnabled);
    }


    private static SingleSource fetchTariffs(RouteManager manager, List list) {
        return CrewTypeManager.getInstance().loadCrewTypes();
    }


    private void setDepartureAtPosition(MapGeoPosition position) {
        // The address type is set before the camera moves, so this move is taken as choosing the
        // departure point.
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveCamera(position, false);
        }
    }


    private void subscribeToAuthorizedOrders() {
        // Both guards must hold. A second call while subscribed does nothing, because the field is
        // non-null. disposeAuthorizedOrders sets it back to null so a later call can subscribe
        // again.
        if (ConfigManager.getInstance().isAuthorized() && authorizedOrdersDisposable == null) {
            Flowable orders = AppConfig.getInstance().observeAuthorizedOrders()
                    .retryWhen(errors -> retryAuthorizedOrders(this, (Flowable) errors))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer onLoaded = list -> forwardAuthorizedOrdersLoaded(this, (List) list);
            ErrorLogger logger = ErrorLogger.getInstance();
            // The subscription is stored in the field, which acts as the guard above, and in the
            // container, so it is released with the rest.
            Disposable subscription = authorizedOrdersDisposable = orders.subscribe(onLoaded, error -> logger.log((Throwable) error));
            disposables.add(subscription);
        }
    }


    private void subscribeToLocationPermission() {
        Observable permissionResults = requestLocationPermission().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onResult = result -> handleLocationPermission((PermissionResult) result);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = permissionResults.subscribe(onResult, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }


    private void subscribeToJaldaTo() {
        if (!ConfigManager.getInstance().isAuthorized()) return;

        JaldaToRepository provider = JaldaToRepository.getInstance();
        if (!CrewTypeManager.getInstance().isJaldaToEnabled()) return;

        // Subscribes at most once while the field is set. Calls made while not authorized, or
        // while the provider is unavailable, return without subscribing.
        if (jaldaToDisposable == null) {
            Flowable transport = provider.getWorkTypes().ignoreElement()
                    .retryWhen(errors -> retryJaldaTo(this, (Flowable) errors))
                    .subscribeOn(Schedulers.io())
                    .andThen(provider.observeBundleItems())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer onLoaded = list -> forwardJaldaToLoaded(this, (List) list);
            ErrorLogger logger = ErrorLogger.getInstance();
            Disposable subscription = jaldaToDisposable = transport.subscribe(onLoaded, error -> logger.log((Throwable) error));
            disposables.add(subscription);
        }
    }


    // Static forwarders used as stream callbacks
    public static void showRequestSuccessDialog(MainActivity activity, Boolean result) {
        activity.showRequestSuccessDialog(result);
    }


    public static void forwardCountChanged(MainActivity activity, int count) {
        activity.onCountChanged(count);
    }


    private void resetToDeparture() {
        OrderMapBase map = mapView;
        // mainMenu and mainMenu must both be set here, while pinView is used without a null check.
        // Selection goes back to departure and the pin point to 0.
        if (map != null && mainMenu != null) {
            AddressType type = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.centerOnAddressType(type);
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }


    private boolean isFeatureEnabled() {
        return ClientManager.getInstance().hasMultipleClients();
    }


    private static MaybeSource reloadTransport(RouteManager routeManager, Integer value) {
        return routeManager.updateRoutes().toMaybe().subscribeOn(Schedulers.io());
    }


    private void moveMapToPosition(MapGeoPosition position) {
        OrderMapBase map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveCamera(position, false);
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null) menu.setMyLocationSelected(false);
    }


    private void subscribeToOrders() {
        // Needs both no active subscription and canLoadOrders. When canLoadOrders is false, every
        // call does nothing.
        if (ordersDisposable == null && canLoadOrders) {
            Flowable orders = AppConfig.getInstance().getCrewsForNewOrder()
                    .retryWhen(errors -> retryOrdersLoading(this, (Flowable) errors))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer onLoaded = list -> forwardOrdersLoaded(this, (List) list);
            ErrorLogger logger = ErrorLogger.getInstance();
            Disposable subscription = ordersDisposable = orders.subscribe(onLoaded, error -> logger.log((Throwable) error));
            disposables.add(subscription);
        }
    }


    private void loadPreliminaryCost() {
        Disposable subscription = OrderManager2.getInstance().calculatePreliminaryCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> forwardPreliminaryCostLoaded(this, (OrderPreliminaryInfo) info),
                        error -> forwardPreliminaryCostError(this, (Throwable) error));
        disposables.add(subscription);
    }


    public static Publisher retryOrdersLoading(MainActivity activity, Flowable errors) {
        return activity.createOrdersRetry(errors);
    }


    public static void forwardLoadError(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
    }


    public static void forwardRequestError(MainActivity activity, Throwable error) {
        activity.onRequestError(error);
    }


    private void initOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersButtonClicked);
        ordersCountView = (TextView) findViewById(R.id.orders_count);
        updateOrdersCount();
        TextView view = (TextView) findViewById(R.id.orders_title);
        // The title is limited to the screen width divided by 2.75, and the cast truncates the
        // result. For example, 1080 px gives 392.7, which becomes 392.
        view.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        view.setText(R.string.orders_button_title);
    }


    private static MaybeSource reloadRoutes(RouteManager routeManager, List addresses) {
        return routeManager.updateRoutes().toMaybe().subscribeOn(Schedulers.io());
    }


    private void onPinDropped() {
        pinView.onContentReady();
    }


    private Maybe getOrderTimeZone() {
        // A prior order loads the time zone again. Otherwise the zone already held by
        // DateFormatter is used as it is.
        if (OrderManager2.getInstance().getUncreatedOrder().isPrior()) {
            return DateFormatter.getInstance().loadTimeZone().toMaybe();
        }
        return Single.just(DateFormatter.getInstance().getTimeZone()).toMaybe();
    }


    private void subscribeToPreliminaryCost(long id) {
        Disposable subscription = preliminaryCostDisposable = OrderManager.getInstance().observePreliminaryCost(id)
                .retryWhen(errors -> retryPreliminaryCost(this, (Flowable) errors))
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> forwardPreliminaryCostUpdated(this, (OrderPreliminaryInfo) info),
                        error -> forwardPreliminaryCostUpdateError(this, (Throwable) error));
        disposables.add(subscription);
    }


    private void schedulePreliminaryCostLoading() {
        // A new Handler is created on each call. The runnable is kept in costRunnable, and the
        // load runs 500 ms later.
        costHandler = new Handler();
        Runnable runnable = costRunnable = this::loadPreliminaryCost;
        costHandler.postDelayed(runnable, 500L);
    }


    public static boolean checkShouldRetry(MainActivity activity, Throwable error) {
        return shouldRetry(activity, error);
    }


    private void updateAddressShortcuts() {
        // The shortcuts list is created empty and passed to the callback, which receives the
        // loaded addresses.
        if (OrderManager2.getInstance().isShortcutsEnabled() && !JaldaToRepository.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            Single addresses = SavedAddressesProvider.getInstance().getSavedAddresses().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            Consumer onLoaded = list -> onSavedAddressesLoaded(this, shortcuts, shortcutManager, (List) list);
            ErrorLogger logger = ErrorLogger.getInstance();
            Disposable subscription = addresses.subscribe(onLoaded, error -> logger.log((Throwable) error));
            disposables.add(subscription);
        }
    }


    private boolean isDoubleGisVectorMap() {
        return DefaultGeoPoint.getInstance().getMapType() == DefaultGeoPoint.MapType.DOUBLE_GIS_VECTOR;
    }


    private static MaybeSource reloadStops(RouteManager routeManager, List addresses) {
        return routeManager.updateRoutes().toMaybe().subscribeOn(Schedulers.io());
    }


    private void hidePinOnDestinationSet(AddressBeforeCreating destinationAddress) {
        if (hidePinOnDestination && OrderManager.getInstance().isAutoHidePinEnabled() && isMainScreenActive()) {
            PinView view = pinView;
            // The flag is cleared before the drop, so the pin is hidden automatically only once
            // each time the flag is set. A destination without coordinates leaves the pin lifted.
            if (view != null && view.isLifted() && destinationAddress != null && destinationAddress.withCoordinates()) {
                hidePinOnDestination = false;
                pinView.drop(this::onPinDropped);
            }
        }
    }


    private void loadTimeZone() {
        Maybe timeZone = DateFormatter.getInstance().loadTimeZone().toMaybe().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onLoaded = zone -> forwardTimeZoneLoaded(this, (TaxophoneTimeZone) zone);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = timeZone.subscribe(onLoaded, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }


    private void applyOrderData(CrewSelectionEvent event) {
        if (event != null && !event.isProcessed()) {
            String currentCityId = CityRepository.getInstance().getCityCode();
            // Pending data from another city is dropped without touching the order. If no current
            // city is known, the check is skipped and the data is applied.
            if (currentCityId != null && !currentCityId.equals(event.getCityId())) {
                OrderManager.getInstance().clearChanges();
                return;
            }
            UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            PaymentOptions options = PaymentManager.getInstance().getOptions();
            // Each field from the event replaces the order's value only when it is non-null and
            // non-empty. Missing fields keep what the order already has.
            if (event.getAddresses() != null && !event.getAddresses().isEmpty()) {
                order.setAddresses(event.getAddresses());
            }
            // A crew type id of 0 means no crew type was given, so the selection is left
            // unchanged.
            if (event.getCrewTypeId() != 0) {
                CrewType type = CrewTypeManager.getInstance().getCrewType(event.getCrewTypeId());
                if (type != null) {
                    CrewTypeManager.getInstance().setSelectedCrewType(type);
                }
            }
            if (event.getComment() != null && !event.getComment().isEmpty()) {
                order.setComment(event.getComment());
            }
            if (event.getPhone() != null && !event.getPhone().isEmpty()) {
                OrderManager2.getInstance().setOtherPhone(event.getPhone());
            }
            if (event.getFlightNumber() != null && !event.getFlightNumber().isEmpty()) {
                order.setFlightNumber(event.getFlightNumber());
            }
            if (event.getOptions() != null && !event.getOptions().isEmpty() && event.getCrewTypeId() != 0) {
                CrewType type = CrewTypeManager.getInstance().getCrewType(event.getCrewTypeId());
                RequirementsManager.getInstance().addRequirements(type, event.getOptions());
            }
            if (event.getDepartureTime() != null) {
                order.setDepartureTime(event.getDepartureTime());
            }
            // The bonus flag is always overwritten. For the payment type, cash wins over cashless,
            // and cashless wins over card. Card is chosen only with a non-empty card id. If none
            // of these is set, the current payment type stays as it is.
            options.setUseBonus(event.isUseBonus());
            if (event.isUseCash()) {
                options.setUseCash();
            } else if (event.isUseCashless()) {
                options.setUseCashless();
            } else if (event.isUseCard() && event.getCardId() != null && !event.getCardId().isEmpty()) {
                options.setUseCard(event.getCardId());
            }
            // The pending data is cleared on both the success path and the city-mismatch path.
            OrderManager.getInstance().clearChanges();
        }
    }


    private void disposeAuthorizedOrders() {
        // Disposes the subscription, then nulls the field. Without the null,
        // subscribeToAuthorizedOrders would never subscribe again.
        Disposable subscription = this.authorizedOrdersDisposable;
        if (subscription != null) {
            subscription.dispose();
            this.authorizedOrdersDisposable = null;
        }
    }


    public static Publisher retryTransportLoading(MainActivity activity, Flowable errors) {
        return activity.createTransportRetry(errors);
    }


    private void scheduleMainMenu() {
        menuHandler = new Handler();
        Runnable runnable = menuRunnable = this::showMainMenu;
        // Shows the menu 150 ms later. The handler and runnable are kept in fields.
        menuHandler.postDelayed(runnable, 150L);
    }


    private boolean isYandexMap() {
        return DefaultGeoPoint.getInstance().getMapType() == DefaultGeoPoint.MapType.YANDEX;
    }


    private void onRouteTransportLoaded(RouteManager routeManager, List addresses) {
        applyPendingRouteInfo();
        resetCrewTypeSelection();
        hideWorkInProgress();
        checkRouteTransportAvailability();
        routeManager.applyChanges();
        refreshRouteState();
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setRouteTransportVisible(!ArrayUtils.isEmptyList(routeManager.getRoutes()));
        }
    }


    private void moveMapToCurrentPosition(MapGeoPosition mapGeoPosition, boolean canGeocode, Location location) {
        // A null position does nothing. The user location is not shown either, even when one is
        // given.
        if (mapGeoPosition == null) return;

        mapView.setCanGeocodeFromCurrentPosition(canGeocode);
        mapView.moveCamera(mapGeoPosition, true);
        if (location != null) mapView.refreshWithLocation(location);
    }


    private Single loadJaldaToBundles() {
        if (JaldaToRepository.getInstance().canUseJaldaTo()) {
            return JaldaToRepository.getInstance().fetchBundleMap();
        }
        // When special transport is unavailable, an empty map is returned, so callers still get a
        // value instead of needing a null check.
        return Single.just(new HashMap<>());
    }


    private void createOrder() {
        prepareOrderScreen();
        OrderManager orderManager = OrderManager.getInstance();
        // The Google Pay path skips dismissing the dialog, freezing the map and hiding the menu.
        if (canUseGooglePay() && PaymentManager.getInstance().getOptions().useGooglePay()) {
            startGpayOrderCreation();
        } else {
            if (activeDialog != null && activeDialog.isAdded()) activeDialog.dismiss();
            OrderMapBase map = mapView;
            if (map != null) map.setFrozen(true);
            MainMenuView2 menu = mainMenu;
            if (menu != null) menu.hideMenu();
            OrderManager.getInstance().prepareOrder();

            logCreateOrderClick();
            SelectCrewActivity.launchWithTwoCallbacks(
                    this,
                    this::showMenuLoadingState,
                    this::refreshMainMenu
            );
            // The menu view is reset 1000 ms after the crew selection screen starts.
            new Handler().postDelayed(this::resetMainMenuView, 1000L);
            scheduleRefresh();
        }
    }


    public static void forwardJaldaToLoaded(MainActivity activity, List list) {
        activity.onJaldaToLoaded(list);
    }


    public static void forwardItemsLoaded(MainActivity activity, List list) {
        activity.onItemsLoaded(list);
    }


    public static void forwardCrewTypeChanged(MainActivity activity, Pair pair) {
        activity.onCrewTypeChanged(pair);
    }


    private void applyPromoCode() {
        ConfigManager config = ConfigManager.getInstance();
        PromoCodeManager promo = PromoCodeManager.getInstance();
        if (!config.isAuthorized()) return;

        ClientInfo info = ClientManager.getInstance().getClientInfo();
        if (info == null) return;

        String pendingCode = PromoCodeManager.getInstance().getPendingCode();
        // If no pending code is set, the code stored in the config is checked against the client's
        // own referral code instead.
        if (pendingCode == null || pendingCode.isEmpty()) pendingCode = config.getPromoCode();
        String ownRefCode = ClientManager.getInstance().getClientInfo().getRefCodeForSharing();
        // The client's own referral code cannot be applied to itself
        if (pendingCode != null && !pendingCode.isEmpty() && ownRefCode != null && !ownRefCode.isEmpty()
                && pendingCode.equalsIgnoreCase(ownRefCode)) {
            config.clearPromoCode();
            return;
        }

        boolean promoEnabled = info.isCanUsePromoCodes();
        boolean refEnabled = info.isCanUseReferralCodes();
        boolean refCodeAlreadyUsed = promo.isReferralCodeUsed();

        // The method stops when nothing is pending. It also stops when promo codes are off and
        // referral codes are either off or already used.
        if (!config.hasPendingPromoCode() && (pendingCode == null || pendingCode.isEmpty())) return;
        if (!promoEnabled && (!refEnabled || refCodeAlreadyUsed)) return;

        String code;
        // A code taken from a link has priority over the stored promo code.
        if (config.getLinkPromoCode() != null && !config.getLinkPromoCode().isEmpty()) {
            code = config.getLinkPromoCode();
        } else {
            code = pendingCode;
        }
        String lastUsed = PromoCodeManager.getInstance().getLastUsedCode();
        // Skipping the last used code stops the same code from being sent twice.
        if (code == null || code.isEmpty() || code.equals(lastUsed)) return;
        // The code is marked as being applied before the check starts, which runs after a 3000 ms
        // delay.
        config.markPromoCodeApplying();

        String finalCode = code;
        Observable codeCheck = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                .flatMap(tick -> fetchPromoCodeDelayed(promo, finalCode, (Long) tick))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer onResult = response -> onReferralCodeApplied(config, finalCode, (CodeResponse) response);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = codeCheck.subscribe(onResult, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }


    private static void doNothing() {}


    private void onRouteTransportError(Throwable e) {
        resetCrewTypeSelection();
        hideWorkInProgress();
        showMessage(R.string.route_transport_load_error);
        checkRouteTransportAvailability();
        ErrorLogger.getInstance().log(e);
    }


    private void onTransportOptionsRequested() {
        showJaldaToOptions();
        isDialogShowing = false;
    }


    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;

        Single link = OrderManager.getInstance().parseDeepLink(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer onLoaded = value -> onDeepLinkLoaded(this, (String) value);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = link.subscribe(onLoaded, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }


    private void storeLastOrderId() {
        CreatedOrder lastCreatedOrder = OrderManager2.getInstance().getCreatedOrder();
        // Only a positive order id is stored, and it is saved as a string.
        if (lastCreatedOrder != null && lastCreatedOrder.getOrderId() > 0L) {
            OrderManager.getInstance().setLastOrderId(String.valueOf(lastCreatedOrder.getOrderId()));
        }
    }


    private void subscribeToOrderState() {
        Flowable orderState = OrderManager.getInstance().observeOrderState()
                .onBackpressureDrop()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer onChanged = state -> forwardOrderStateChanged(this, (Boolean) state);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = orderStateDisposable = orderState.subscribe(onChanged, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }


    public static SingleSource mapBundleResponse(JaldaToRepository repository, CreateOrderBundleResponse response) {
        return createBundleSource(repository, response);
    }


    public static void forwardPermissionResult(MainActivity activity, PermissionResult result) {
        activity.handlePermissionResult(result);
    }


    private void onMyLocationClicked() {
        // "vibrator" is the system service name for the vibrator. The 25 ms pulse is skipped when
        // the service is null.
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        Analytics.getInstance().trackMyLocationClick();
        if (vibrator != null) vibrator.vibrate(25L);

        OrderMapBase map = mapView;
        if (map != null) map.setCanGeocodeFromCurrentPosition(true);
        requestLocation(createLocationListener(), true);
        PinView view = pinView;
        // The pin is lifted only if it is not already lifted.
        if (view != null && !view.isLifted()) pinView.setLifted(true);

        setAddressButtonEnabled(false);

        MainMenuView2 menu = mainMenu;
        if (menu != null) menu.setMyLocationSelected(true);
    }


    private void resetMenuSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu == null) return;

        menu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mainMenu.update();
    }


    private void setDestinationFromHistory(HistoryAddress address) {
        if (address != null) {
            UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setDestinationAddress(new AddressBeforeCreating(address));
                OrderMapBase map = mapView;
                if (map != null) map.refresh();
                MainMenuView2 menu = mainMenu;
                if (menu != null) {
                    menu.update();
                    PinAnimationUtils.animateAddressChange(pinView, OrderManager.getInstance().getCurrentAddressType(), null);
                }
            }
        }
    }


    private void onDialogDismissed() {
        isDialogShowing = false;
    }


    private void loadLastHistoryAddress() {
        // The id is cleared right after it is read. It is used at most once, even when history is
        // off or the id is not positive.
        long lastAddressId = SavedAddressesProvider.getInstance().getLastAddressId();
        SavedAddressesProvider.getInstance().clearLastAddressId();
        boolean showHistory = OrderManager2.getInstance().isShortcutsEnabled()
                && !JaldaToRepository.getInstance().isActive();

        // The address is loaded only for a positive id, with history enabled and special transport
        // inactive. The same rule applies to the shortcuts in updateAddressShortcuts.
        if (lastAddressId > 0L && showHistory) {
            Single addressSource = SavedAddressesProvider.getInstance()
                    .loadAddress(lastAddressId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .delay(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread());
            Consumer onLoaded = address -> onLastAddressLoaded(this, (HistoryAddress) address);
            ErrorLogger logger = ErrorLogger.getInstance();
            Disposable subscription = addressSource.subscribe(onLoaded, error -> logger.log((Throwable) error));
            disposables.add(subscription);
        }
    }


    private void subscribeToCrewTypeChanges() {
        if (crewTypesDisposable != null && !crewTypesDisposable.isDisposed()) return;
        Observable crewTypeChanges = CrewTypeManager.getInstance().observeCrewTypeChanges().observeOn(AndroidSchedulers.mainThread());
        Consumer onChanged = pair -> forwardCrewTypeChanged(this, (Pair) pair);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = crewTypesDisposable = crewTypeChanges.subscribe(onChanged, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }


    /**
     * Same steps as onMyLocationClicked, but without the analytics event and with a different
     * location listener.
     */
    private void moveToMyLocation() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) vibrator.vibrate(25L);

        OrderMapBase map = mapView;
        if (map != null) map.setCanGeocodeFromCurrentPosition(true);
        requestLocation(createTiLocationListener(), true);
        PinView view = pinView;
        if (view != null && !view.isLifted()) pinView.setLifted(true);

        setAddressButtonEnabled(false);

        MainMenuView2 menu = mainMenu;
        if (menu != null) menu.setMyLocationSelected(true);
    }


    private void refreshPin() {
        pinView.onContentReady();
    }


    /**
     * Unlike refreshPin, this one allows pinView to be null.
     */
    private void refreshPinIfPresent() {
        PinView view = pinView;
        if (view != null) view.onContentReady();
    }


    private void onDialogCanceled() {
        isDialogShowing = false;
    }


    private void hideMap() {
        OrderMapBase map = mapView;
        if (map != null) map.setMapVisible(false);
    }


    private void createInvoice(CreateInvoiceParam invoiceParam) {
        // The order id is saved before the invoice request starts.
        saveOrderId();
        Disposable subscription = PaymentManager.getInstance()
                .createInvoiceCompletable(invoiceParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> showRequestSuccessDialog(this, (Boolean) result),
                        error -> onInvoiceError(this, (Throwable) error)
                );
        disposables.add(subscription);
    }


    private void subscribeToCustomization() {
        // Merges customization, company and preference changes through combineCustomization. The
        // result is delivered as a HashMap.
        Disposable subscription = Flowable.combineLatest(
                FeatureConfig.getInstance().observeCustomization(),
                TaxiCompanyCache.getInstance().getObservable(),
                AppPrefs.getInstance().observeChanges(),
                (customization, company, flag) -> combineCustomization((Customization) customization,
                        (TaxiCompanyTimestamped) company, (Boolean) flag)
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> onCustomizationLoaded(this, (HashMap) map), error -> onCustomizationError((Throwable) error));
        disposables.add(subscription);
    }


    public static boolean checkRetryableError(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }


    public static MaybeSource mapFlagToCompletable(Boolean flag) {
        return toCompletableResult(flag);
    }


    public static CompletableSource mapPendingPayments(PaymentManager paymentManager, List list) {
        return processPendingPayments(paymentManager, list);
    }


    public static void handleLoadError(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
    }


    /**
     * Переключает нижнее меню в состояние, соответствующее изменению заказа.
     */
    private void onOrderChanged(CrewSelectionEvent event) {
        // Only the first matching change flag decides the new state, checked in this order: crew
        // type, pre-order time, payment, departure, arrival, comment. Changes are cleared only
        // when the menu exists, so with a null menu they stay pending.
        if (mainMenu != null) {
            updateMenu(event);
            if (event.isCrewTypeChanged()) {
                // A crew type change with no requirements leaves the current selection state as it
                // is.
                CrewType type = CrewTypeManager.getInstance().getCrewType(event.getCrewTypeId());
                List requirements = RequirementsManager.getInstance().getRequirements(type);
                if (requirements != null && !requirements.isEmpty()) {
                    if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
                }
            } else if (event.isPreOrderTimeChanged()) {
                if (OrderManager.getInstance().isPreOrderTimeRequired()) {
                    if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.SELECTING_PRE_ORDER_TIME);
                } else {
                    if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                }
            } else if (event.isPaymentChanged()) {
                if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            } else if (event.isDepartureChanged()) {
                if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            } else if (event.isArrivalChanged()) {
                if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            } else if (event.isCommentChanged()) {
                if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            }
            OrderManager.getInstance().clearChanges();
        }
    }


    protected void checkOrders() {
        // The guards run in order and any one ends the check silently. The user must be
        // authorized; crew types must be loaded unless balance is enabled; and no special
        // transport may be active.
        if (!ConfigManager.getInstance().isAuthorized()) return;

        if (!isBalanceViewEnabled() && !CrewTypeManager.getInstance().hasLoadedCrewTypes()) return;

        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        if (jaldaToRepository.isActive()) return;

        String cityUUID = CityRepository.getInstance().getCityCode();
        setBadgeVisibleForCount((int) NewsManager.getInstance().getUnreadCount(cityUUID));

        // Which load runs depends on whether the order section is visible; the two never both run
        // here.
        if (isOrderSectionVisible()) {
            observeCreatedOrders();
        } else {
            loadSavedAddresses();
        }
    }


    private void moveToCityCenter() {
        CityInfo info = CityRepository.getInstance().getCurrentCity();
        if (info != null) {
            CityInfo.CityCircle circle = info.getCityCircle();
            if (circle != null && circle.centerExists()) {
                MapGeoPosition cityCenter = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
                // The map moves to the city center only on first start or when location is
                // unavailable. cityCenterShown is set only when that move actually happens. Having
                // no current city, or a city without a center, leaves the map unchanged.
                final boolean moveToCity = firstStart || isLocationUnavailable();
                if (moveToCity) {
                    cityCenterShown = true;
                    LocationProvider.getInstance().setFollowLocation(false);
                    moveMapTo(cityCenter);
                }
            }
        }
    }


    /**
     * Передаёт событие касания контейнеру карты.
     *
     * @param motionEvent событие
     */
    private void dispatchToMapContainer(MotionEvent motionEvent) {
        mapContainer.dispatchTouchEvent(motionEvent);
    }


    private void stopPinAnimation() {
        pinView.stopAnimation();
    }


    private void hidePinAfterPreScreen() {
        pinView.hidePin(this::onPinHidden);
    }


    private void applyPendingChanges() {
        // A selection reset takes precedence over any pending event. The pending departure and
        // arrival are cleared first so resetSelection does not restore them.
        CrewSelectionEvent event = OrderManager.getInstance().getPendingChanges();
        if (shouldResetSelection()) {
            OrderManager2.getInstance().setDepartureDraft(null);
            OrderManager2.getInstance().setPendingAddress(null);
            resetSelection();
        } else if (event != null && !event.isEmpty()) {
            onOrderChanged(event);
        } else {
            showDefaultState();
        }
    }


    private void onPreScreenClicked(View view) {
        OrderManager orderManager = OrderManager.getInstance();
        // Used only while the pre-screen is active. The map recenters on the departure only when
        // the departure has coordinates, and the pin is hidden only after its visibility animation
        // ends.
        if (OrderManager2.getInstance().isPreScreenEnabled()) {
            if (mainMenu != null) mainMenu.hideForPreScreen();
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MapMode.PRE_SCREEN_CREWS);
                mapView.clearRoute();
                AddressBeforeCreating departure = OrderManager2.getInstance().getDepartureAddress();
                if (departure != null && departure.withCoordinates()) {
                    MapGeoPosition position = new MapGeoPosition(departure.getLatitude(), departure.getLongitude());
                    mapView.moveCamera(position, true);
                }
            }
            ViewAnimator.animateVisibility(pinView, true, this::hidePinAfterPreScreen);
        }
    }


    private void animatePinVisibility() {
        OrderManager orderManager = OrderManager.getInstance();
        ViewAnimator.animateVisibility(pinView, OrderManager2.getInstance().hasDepartureCoordinates(), null);
    }


    private void unlockMenu() {
        menuLocked = false;
    }


    private void updateBonusesConstraints(boolean isLoyaltyTabShowing) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(bonusesLayout);
        if (isLoyaltyTabShowing) {
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END, R.id.bonuses_button, ConstraintSet.END, 0);
        } else {
            // getDimension returns pixels as a float, and the cast drops the fraction; for
            // example, 4.5 becomes 4. When the loyalty tab is shown, the margin is 0 against the
            // button's end.
            int marginDp = (int) getResources().getDimension(R.dimen.smallest_margin);
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END, R.id.barrier, ConstraintSet.START, marginDp);
        }
        constraintSet.applyTo(bonusesLayout);
        // The new constraints are applied first; the layout request then makes them take effect on
        // the next pass.
        bonusesLayout.requestLayout();
    }


    /**
     * Активирует реферальный код, если клиент ещё не использовал ни одного.
     */
    private void checkReferralCode() {
        if (!ConfigManager.getInstance().isAuthorized()) return;

        ClientInfo info = ClientManager.getInstance().getClientInfo();
        if (info == null) return;

        String usedCode = PromoCodeManager.getInstance().getLastUsedCode();
        ReferralConfig referralConfig = AppSettings.getInstance().getReferralConfig();
        boolean restricted = AppSettings.getInstance().isRestricted();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        // The referral code is activated only when all of these hold: no promo code has been used,
        // the client may use referral codes, has not used another user's code, and has no sharing
        // code, the config is enabled, and the app is not restricted. Failures are logged and
        // never shown to the user.
        if ((usedCode == null || usedCode.isEmpty()) && canUseReferralCodes && !info.isRefCodeFromUsersUsed()
                && (info.getRefCodeForSharing() == null || info.getRefCodeForSharing().isEmpty()) && referralConfig != null
                && referralConfig.isEnabled() && !restricted) {
            Single single = PromoCodeManager.getInstance().checkCode(referralConfig.getCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer consumer = given -> handlePromoCodeResponse(this, (CodeResponse) given);
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            Disposable disposable = single.subscribe(consumer, given -> errorLogger.log((Throwable) given));
            disposables.add(disposable);
        }
    }


    private void subscribeToMenuHeight() {
        Observable observable = mainMenu.getHeightMeasureSubject()
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = given -> handleHeightMeasured(this, (Integer) given);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        // The handle is kept in its own field as well as in the shared container, so this one
        // subscription can be reached separately.
        heightMeasureDisposable = observable.subscribe(consumer, given -> errorLogger.log((Throwable) given));
        disposables.add(heightMeasureDisposable);
    }


    public static void handleHeightMeasured(MainActivity mainActivity, Integer num) {
        mainActivity.applyBottomPadding(num);
    }


    public static HashMap combineCustomization(Customization customization, TaxiCompanyTimestamped taxiCompanyTimestamped, Boolean bool) {
        return buildCustomizationMap(customization, taxiCompanyTimestamped, bool);
    }


    private void setSelectorEnabled(boolean show) {
        if (selectorView != null) {
            selectorView.setEnabled(show);
            selectorView.setClickable(show);
            selectorView.setFocusable(show);

            View countrySelector = (View) selectorView.getParent();
            if (countrySelector != null) {
                // When disabled, the parent is dimmed to 65% opacity; when enabled, it returns to
                // full opacity.
                countrySelector.setAlpha(show ? 1f : 0.65f);
                countrySelector.setEnabled(!show);
                countrySelector.setClickable(!show);
                countrySelector.setFocusable(!show);
            }
        }
    }


    private void showPinIfHidden() {
        if (pinView != null) {
            boolean shown = pinView.isPinShown();
            if (!shown) {
                pinView.showPin(false, null);
            }
        }
    }


    private void updatePinState() {
        if (isPreScreenShown()) {
            if (pinView != null) {
                pinView.startBouncing();
            }
        } else {
            if (isPreScreenShown()) {
                if (pinView != null) {
                    pinView.hidePin(this::animatePinVisibility);
                }
            }
        }
    }


    /**
     * Вызов платежного меню.
     */
    private void onPaymentOptionsClicked(View view) {
        if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
    }


    private void moveMapToCityCenter(MapGeoPosition cityCenter) {
        // Positions without coordinates, and calls made with no map, are ignored.
        if (mapView != null && cityCenter != null && cityCenter.withCoordinates()) {
            mapView.moveCamera(cityCenter, true);
        }
    }


    private void subscribeToRoutePositions() {
        Observable observable = OrderManager.getInstance().getRoutePositionsSubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = given -> handleRoutePositions(this, (MapGeoPosition[]) given);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = observable.subscribe(consumer, given -> errorLogger.log((Throwable) given));
        disposables.add(disposable);
    }


    public static AddressBeforeCreating mapSuggestionsToAddress(GeoPosition position, List suggestedAddresses) {
        return createAddressFromSuggestion(position, suggestedAddresses);
    }


    /**
     * Оставляет подсказки без координат и подсказки в пределах радиуса поиска от текущей позиции.
     */
    private List filterByRadius(List geoSuggestions, GeoPosition currentPos) {
        // With no usable current position, or with a null or empty list, the input list itself is
        // returned unfiltered. Otherwise a new list is built: null entries are dropped, and
        // entries without coordinates are always kept.
        if (currentPos == null || !currentPos.withCoordinates() || geoSuggestions == null || geoSuggestions.isEmpty()) return geoSuggestions;

        double radius = AddressSearch.getInstance().getSearchRadius();
        List<SuggestedAddress> suggestions = new ArrayList<>();
        for (SuggestedAddress suggestedAddress : (List<SuggestedAddress>) geoSuggestions) {
            if (suggestedAddress == null) continue;

            if (!suggestedAddress.withCoordinates()) {
                suggestions.add(suggestedAddress);
                continue;
            }

            // The distance is multiplied by 1000 before the comparison with the search radius. For
            // example, a result of 0.8 becomes 800 and is kept when the radius is 800 or more,
            // since the bound is inclusive.
            double distance = GeoUtils.distance(currentPos.getLatitude(), currentPos.getLongitude(),
                    suggestedAddress.getLatitude(), suggestedAddress.getLongitude()) * 1000d;

            if (distance <= radius) suggestions.add(suggestedAddress);
        }

        return suggestions;
    }


    private void onMenuClicked(View view) {

        // Nothing happens without a menu or when expansion is not allowed.
        if (mainMenu == null || !canExpandMenu()) {
            return;
        }

        mainMenu.expand();

        if (isPreScreenShown()) {

            // The pin check is posted 250 ms after expanding the menu and runs on this thread's
            // looper. It re-shows the pin only if it was hidden by then.
            new Handler().postDelayed(this::showPinIfHidden, 250L);

        }
    }


    private void resetPinState() {
        // Clearing the handler and runnable drops the last references to the pending geocode step.
        pinView.setGeocodeInProgress(false);
        pinView.stopAnimation();

        pinView.reset();
        geocodeHandler = null;
        geocodeRunnable = null;
    }


    private static SingleSource loadPaymentStatus(String orderId, GpayTransaction transaction) {

        return PaymentManager.getInstance()
                .getPaymentStatusSingle();
    }


    private boolean isOnlyJaldaTo() {
        ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
        // True only for exactly one loaded crew type that is special transport, and only when the
        // switch is enabled and a special transport type resolves.
        if (crewTypes != null && !ArrayUtils.isEmptyList(crewTypes.getCrewTypes()) && crewTypes.getCrewTypes().size() == 1) {
            CrewType crewType = (CrewType) crewTypes.getCrewTypes().get(0);
            return crewType != null && crewType.isJaldaTo() && isCrewTypesSwitchEnabled()
                    && CrewTypeManager.getInstance().getJaldaToCrewType(null) != null;
        }
        return false;
    }


    private void updateBonusesVisibility() {
        if (bonusesLayout != null) {
            bonusesLayout.setVisibility(ConfigManager.getInstance().isAuthorized()
                    ? View.VISIBLE
                    : View.GONE);
        }
    }


    private void subscribeToVtmInfo() {
        Observable observable = CityRepository.getInstance().getVtmInfoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = given -> handleVtmInfo(this, (VtmInfo) given);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = observable.subscribe(consumer, given -> errorLogger.log((Throwable) given));
        disposables.add(disposable);
    }


    public static Publisher applyTimeout(MainActivity mainActivity, Flowable flowable) {
        return mainActivity.subscribeWithTimeout(flowable);
    }


    public static boolean checkOrderError(MainActivity mainActivity, Throwable e1) {
        return isOrderError(mainActivity, e1);
    }


    public static void handlePromoCodeResponse(MainActivity mainActivity, CodeResponse response) {
        mainActivity.onPromoCodeResponse(response);
    }


    public static boolean checkHandledOrderError(MainActivity mainActivity, Throwable e1) {
        return shouldHandleOrderError(mainActivity, e1);
    }


    private List filterNormalCrews(List crewsList) {
        // Null or empty input is returned as is. Otherwise, null crews and crews whose group has
        // no known or normal crew type are dropped.
        if (ArrayUtils.isEmptyList(crewsList)) return crewsList;

        List<CrewInfo> crews = new ArrayList<>();
        for (CrewInfo crewInfo : (List<CrewInfo>) crewsList) {
            if (crewInfo == null) continue;

            CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewInfo.getCrewGroupId());
            if (crewType == null || !crewType.isNormalType()) continue;

            crews.add(crewInfo);
        }

        return crews;
    }


    private void onPinClicked(View view) {
        openAddressSelection();
    }


    private void hidePinAndReset() {
        if (pinView.isPinShown()) {
            // Geocoding is cancelled before the hide starts. The geocode handler and runnable are
            // cleared only once the hide completes; a pin that is not shown is left untouched.
            cancelGeocoding();
            pinView.hidePin(this::resetPinState);
        }
    }


    private static SingleSource registerDevice(DeviceInfo data) {
        return OrderManager.getInstance().registerPaymentDevice()
                .subscribeOn(Schedulers.io());
    }


    private boolean isOnlyHiddenCrewType() {
        // This checks the full crew type list rather than the filtered one. It is true only when
        // that list holds exactly one type and the type is hidden.
        ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
        boolean onlyHidden = false;
        if (types != null) {
            List<CrewType> crewTypes = types.getCrewTypes();
            if (crewTypes != null && crewTypes.size() == 1) {
                CrewType type = crewTypes.get(0);
                if (type != null && type.isHidden()) {
                    onlyHidden = true;
                }
            }
        }
        return onlyHidden;
    }


    private void updateBonusesAppearance(boolean active) {
        if (bonusesLayout != null) {
            TextView titleView = (TextView) bonusesLayout.findViewById(R.id.bonuses_title);
            // setFirstBaselineToTopHeight exists only from API 28, so older devices keep the
            // default title offset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                titleView.setFirstBaselineToTopHeight(0);
            }
            ImageView iconView = (ImageView) bonusesLayout.findViewById(R.id.bonus_icon);
            // The icon and title switch together: accent and info colors when active, the history
            // header color for both when inactive.
            if (active) {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main, R.color.accent));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
            } else {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main,
                        R.color.order_history_header_text_color));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
            }
        }
    }


    private void scheduleStartupAction() {
        // The startup action runs once after a 1000 ms delay; any error is logged only.
        Completable completable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        io.reactivex.rxjava3.functions.Action action = this::onStartupDelayFinished;
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = completable.subscribe(action, given -> errorLogger.log((Throwable) given));
        disposables.add(disposable);
    }


    public static void handleIgnoredError(Throwable error) {
        logIgnoredError(error);
    }


    private List filterBySelectedCrewType(List crewsList) {

        CrewType crewType = getSelectedCrewType();
        // With no selected crew type, the list is returned unfiltered. Otherwise only crews whose
        // group id equals the selected type id are kept.
        if (crewsList == null || crewsList.isEmpty() || crewType == null) return crewsList;

        List<CrewInfo> crews = new ArrayList<>();
        for (CrewInfo crewInfo : (List<CrewInfo>) crewsList) {
            if (crewInfo == null) continue;
            if (crewInfo.getCrewGroupId() != crewType.getCrewTypeId()) continue;
            crews.add(crewInfo);
        }

        return crews;

    }


    private void onCurrentOrdersClicked(View view) {
        // The badge is reset before leaving, so it is already cleared when the user comes back.
        OrderManager2.getInstance().onCurrentOrdersOpened();
        CurrentOrdersActivity.start(this, getLaunchSource());
    }


    private void resetPinAfterGeocoding() {
        pinView.setGeocodeInProgress(false);
        pinView.stopAnimation();

        pinView.reset();
        geocodeHandler = null;
        geocodeRunnable = null;
    }


    private void checkOrderResponse(OrderForCreatingResponse response) throws OrderForCreatingResponse.DriverBusyException,
            OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {

        // Each listed response code shows its dialog before throwing, so the user sees it even if
        // the caller swallows the exception. Any code not listed returns normally, and the caller
        // treats that as success.
        if (response.code == 135) {

            // Incorrect attributes are applied and the route is cleared before throwing. The
            // exception carries the response data only when route info is present; otherwise it
            // carries just the message.
            OrderManager.getInstance().applyIncorrectAttributes(response);
            if (mapView != null) mapView.clearRoute();

            if (response.data != null && response.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(response.data.message, response.data);
            } else if (response.data != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(response.data.message);
            }

        } else if (response.code == 140) {
            // Codes 140 and 122 both end in InsufficientFundsException. They differ only in the
            // first flag passed to the dialog (true for 140, false for 122).
            showInsufficientFundsDialog(true, isCardPayment(), false, getPaymentDialogMode());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (response.code == 122) {
            showInsufficientFundsDialog(false, isCardPayment(), false, getPaymentDialogMode());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (response.code == 112) {
            showDriverBusyDialog();
            throw new OrderForCreatingResponse.DriverBusyException();
        }

    }


    private boolean isPermissionsMissing() {
        int sdk = Build.VERSION.SDK_INT;
        boolean locationPermission1Granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationPermission2Granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean writeExternalStoragePermissionGranted = sdk >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean readExternalStoragePermissionGranted = sdk >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean readImagesPermissionGranted = sdk < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;

        // On API 33 and above, both storage permissions count as granted. Missing location or
        // storage permissions matter only when location is required.
        return (isLocationRequired() && (!locationPermission1Granted || !locationPermission2Granted || !writeExternalStoragePermissionGranted || !readExternalStoragePermissionGranted)) || !readImagesPermissionGranted;
    }


    /**
     * Bus selection uses the departure point (index 0) and hides the pin, while the address marker
     * stays visible on the map.
     */
    private void showBusSelection() {
        if (mainMenu != null) mainMenu.setDisplayingType(DisplayingType.BUS_SELECTED);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.showAddressMarkers();
        }
        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }


    private void unregisterGpsReceiver() {
        // With no registered receiver there is nothing to unregister.
        if (gpsStateReceiver == null) return;
        unregisterReceiver(gpsStateReceiver);
    }


    public static Publisher applyPaymentTimeout(MainActivity mainActivity, Flowable flowable) {
        return mainActivity.withPaymentTimeout(flowable);
    }


    public static void handlePreliminaryInfo(MainActivity mainActivity, OrderPreliminaryInfo orderPreliminaryInfo) {
        mainActivity.onPreliminaryInfo2(orderPreliminaryInfo);
    }


    private void finishWithSettingsResult() {
        // Order state is cleared before the result is set and the activity finishes.
        clearOrderState();
        setResult(1);
        finish();
    }


    private static SingleSource loadBundleMap(JaldaToRepository jaldaToRepository, CreateOrderBundleResponse bundle) {
        return jaldaToRepository.fetchBundleMap()
                .subscribeOn(Schedulers.io());
    }


    private void hidePinAfterGeocoding() {
        if (pinView.isPinShown()) {
            // Same order as hidePinAndReset: cancel first, reset after the hide completes.
            cancelGeocoding();
            pinView.hidePin(this::resetPinAfterGeocoding);
        }
    }


    private static boolean isHandledNetworkError(MainActivity activity, Throwable error) {
        return activity.handleNetworkError(error);
    }


    private boolean shouldShowPreScreen() {
        OrderManager orderManager = OrderManager.getInstance();
        // preScreenRequested is static, so a request survives into later instances of this
        // activity within the same process.
        return OrderManager2.getInstance().isPreScreenEnabled() && (isDepartureSelecting() || preScreenRequested);
    }


	private void setAvailableCrewsButtonBottom(int margin) {
		if (!isOrderSectionVisible()) {
			return;
		}

		// The whole root layout is cloned so that applyTo keeps every other constraint and only
		// this bottom margin changes.
		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(rootLayout);
		constraintSet.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
		constraintSet.applyTo(rootLayout);
	}


	private void disposeRouteSubscriptions() {
		// Fields are nulled after the call, so calling this again does nothing.
		if (addressRequest != null) {
			addressRequest.dispose();
			addressRequest = null;
		}
		if (crewDisposable != null) {
			crewDisposable.dispose();
			crewDisposable = null;
		}
	}


	/**
	 * The map from the previous step is not read. Prices are loaded for the bundle id the
	 * repository currently holds.
	 */
	private static SingleSource requestCrewPrices(JaldaToRepository repository,
										  Map map) {
		return repository.loadOrderDetails(repository.getOrderBundleId()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
	}


	private void refreshIfPending() {
		// A refresh runs when the order manager asks for one or when canGeocodeFromMap is set. The
		// flag is cleared before refreshScreen, so one set flag triggers only one refresh.
		if (!OrderManager2.getInstance().needsRefresh() && !canGeocodeFromMap) {
			return;
		}
		canGeocodeFromMap = false;
		refreshScreen();
	}


	private org.reactivestreams.Publisher subscribeWithTimeout(io.reactivex.rxjava3.core.Flowable observable) {
		return observable.filter(error -> handleOrderSubmissionError(this, (Throwable) error))
				 .delay(3000L, TimeUnit.MILLISECONDS);
	}


	private boolean canUseBonusPayment() {
		OrderManager2 orderManager = OrderManager2.getInstance();
		if (!orderManager.hasPaymentMethod() || !orderManager.allowsBonuses()) {
			if (!isJaldaToAllowed()) {
				return false;
			}
		}
		return true;
	}


	private void resetToNothingSelected() {
		if (mainMenu != null) {
			mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
		}

		if (mapView != null) {
			mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
			mapView.centerOnAddressType(AddressType.DEPARTURE);
		}

		if (pinView != null) {
			pinView.setPoint(0);
		}
	}


	private void disposeAddressSubscription() {
		if (addressDisposable != null) {
			addressDisposable.dispose();
			addressDisposable = null;
		}
	}


	/**
	 * When there is no VTM info, or its city list is empty, the selected city is returned
	 * unchanged. Otherwise the equal instance from the VTM list is returned, and failing that, the
	 * one from getCities(false).
	 */
	private CityInfo findMatchingCity(CityInfo selected) {
		VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
		if (vtm == null) {
			return selected;
		}

		List vCities = vtm.getCities();
		if (vCities != null && !vCities.isEmpty()) {
			for (CityInfo city : (List<CityInfo>) vCities) {
				if (city != null && city.equals(selected)) {
					return city;
				}
			}
			List cities = CityRepository.getInstance().getCities(false);

			for (CityInfo city : (List<CityInfo>) cities) {
				if (city != null && city.equals(selected)) {
					return city;
				}
			}
		}

		return selected;
	}


	private void resetMainMenu() {
		mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
		mainMenu.refresh();
		mainMenu.setInteractionEnabled(true);
	}


	private void resetPinView() {
		pinView.setGeocodeInProgress(false);
		pinView.refreshPoint(false);
		pinView.setProgressVisible(false);
		geocodeHandler = null;
		geocodeRunnable = null;
	}



	private void resetPinViewWhenReady() {
		// The pin is reset only if it is animating at the time of the call. Otherwise nothing
		// happens.
		if (pinView.isAnimating()) {
			pinView.runAfterAnimation(() -> resetPinView());
		}
	}


	private SingleSource createOrderObservable(PaymentManager manager,
			OrderForCreatingResponse response) {
		return manager.getPaymentCompletable().toSingleDefault(response.isOrderSuccessfullyCreated())
				.retryWhen(errors -> handleNoRoutesError(this, (io.reactivex.rxjava3.core.Flowable) errors))
				.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
	}


	private boolean hasUsableCrewTypes() {
		ListCrewTypes listCrewTypes = getCrewTypesWithFallback();
		// Usable means the fallback list is non-empty and is not exactly one special-transport
		// type. [special] gives false, while [hidden default, special] or [regular] gives true. A
		// single null entry also counts as usable.
		return listCrewTypes != null
				&& !ArrayUtils.isEmptyList(listCrewTypes.getCrewTypes())
				&& (listCrewTypes.getCrewTypes().size() != 1
				|| listCrewTypes.getCrewTypes().get(0) == null
				|| !((CrewType) listCrewTypes.getCrewTypes().get(0)).isJaldaTo());
	}


	private void startSelectingDeparture() {
		if (mainMenu != null) {
			mainMenu.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
		}

		if (mapView != null) {
			mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
			mapView.centerOnAddressType(AddressType.DEPARTURE);
		}

		if (pinView != null) {
			pinView.setPoint(0);
		}
	}


	private void disposeDepartureSubscription() {
		if (departureDisposable != null) {
			departureDisposable.dispose();
			departureDisposable = null;
		}
	}


	private PropertyAnimator.AnimationEndListener createShowContentCallback(View finalMenuContent, View viewToShow, PropertyAnimator.AnimationEndListener initialCallback) {
		return () -> {
			showContentView(initialCallback, viewToShow, finalMenuContent);
		};
	}


	private void finishSwitchingCity(List cities) {
		if (mainMenu != null) {
			// The menu reset waits 1000 ms. The crew setup and onOrderStarted below run at once.
			new Handler().postDelayed(() -> resetMainMenu(), 1000);
		}
		finishCrewSelectionSetup();
		mainMenu.onOrderStarted();
	}


	private void enableMainMenuInteraction() {
		if (mainMenu != null) {
			mainMenu.setInteractionEnabled(true);
		}
	}


	private void applyMaxBonus() {
		if (mainMenu != null && PaymentManager.getInstance().getOptions() != null) {
			// The current bonus is set to the computed maximum before applyBonus, and only then
			// marked as max-used.
			double bonusSum = mainMenu.getComputedBonusMaxValue();
			mainMenu.setBonusCurrent(bonusSum);
			mainMenu.applyBonus();
			mainMenu.markMaxBonusUsed();
			mainMenu.refresh();
		}
	}


	private void routeToNextScreen() {
		// Required bus selection is checked first and overrides any promo state or locked route.
		if (CrewTypeManager.getInstance().isBusSelectionRequired()) {
			showBusSelection();
			return;
		}
		if (autoRouteBlocked || PromoCodeManager.getInstance().isPromoActive() || PromoCodeManager.getInstance().hasPendingPromoCode()) {
			resetAddressSelection();
			return;
		}
		if (OrderManager2.getInstance().isPreScreenEnabled()) {
			// The pre-screen opens only when no promo is active, no route or crew is locked and
			// special transport is inactive.
			if (PromoCodeManager.getInstance().isPromoActive()
					|| RouteManager.getInstance().isRouteSelected()
					|| OrderManager2.getInstance().isCrewSelected()
					|| JaldaToRepository.getInstance().isActive()) {
				resetAddressSelection();
				return;
			}
			showPreScreen();
			return;
		}
		resetAddressSelection();
	}


	//обновление блока бонусов
	private void updateBonusesPanel() {
		if(bonusesLayout == null){
			return;
		}
		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
		if(!isBonusAvailable()){
			AnimationUtils2.animateVisibility(bonusesLayout,false,null);
		} else{
			AnimationUtils2.animateVisibility(bonusesLayout,true,null);
			View root = bonusesLayout.findViewById(R.id.bonuses_clickable);
			TaxophoneSwitchView switchView = bonusesLayout.findViewById(R.id.taxophone_checkbox_switch);
			View hint2 =  bonusesLayout.findViewById(R.id.bonuses_back);
			double current = clientInfo != null ? clientInfo.getBonusValue() : 0.0;
			TextView label = bonusesLayout.findViewById(R.id.bonuses_title);
			// setFirstBaselineToTopHeight exists only from API 28.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				label.setFirstBaselineToTopHeight(0);
			}
			root.setOnClickListener(view -> {
				openBonuses(view);
			});
			PaymentManager paymentManager = PaymentManager.getInstance();
			// The switch is disabled when the remaining bonus is in use and exceeds the bonus
			// value, or when the bonus value is zero or less. A null client takes the enabled
			// branch and shows 0.0.
			if ((clientInfo != null && clientInfo.useBonusLeft() && clientInfo.getBonusLeft() > clientInfo.getBonusValue()) || clientInfo != null && clientInfo.getBonusValue() <=0.0) {
				switchView.setEnabled(false);
				switchView.setClickable(false);
				hint2.setEnabled(false);
				hint2.setClickable(false);
				updateBonusesStyle(false);
				switchView.setOnCheckedChangeListener(null);
				if(clientInfo!=null && clientInfo.isTaxophoneCanViewBalance()) {
					label.setText(String.format(paymentManager.getAmountFormat(), current));
					label.setVisibility(View.VISIBLE);
				} else{
					label.setText(null);
					label.setVisibility(View.GONE);
				}
				setBonusesLayoutMode(true);
			} else {
				switchView.setEnabled(true);
				switchView.setClickable(true);
				hint2.setEnabled(true);
				hint2.setClickable(true);
				updateBonusesStyle(true);
				if(clientInfo!=null && clientInfo.isTaxophoneCanViewBalance()) {
					label.setText(String.format(paymentManager.getAmountFormat(), current));
					label.setVisibility(View.VISIBLE);
				} else{
					label.setText(null);
					label.setVisibility(View.GONE);
				}
				switchView.setChecked(hasBonusPayment());
				switchView.setOnCheckedChangeListener(checked -> {
					applyBonusState(paymentManager,checked);
				});
				setBonusesLayoutMode(false);
			}
		}
	}


	private PropertyAnimator.AnimationEndListener createShowContentOnlyCallback(final View viewToHide, final View viewToShow, final PropertyAnimator.AnimationEndListener callback) {
		return () -> {
			showContentViewOnly(callback, viewToShow, viewToHide);
		};
	}


	//обабатчик ошибок экипажей
	private void handleCrewError(Throwable error) {
		// Only the exact message resets special transport. A message starting with "attr error" is
		// shown as it is. Anything else, including a null message, is treated as no crews.
		if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
			showTransportUnavailableDialog();

			mainMenu.resetJaldaTo();
			mainMenu.setInteractionEnabled(true);
		} else {
			if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
				showErrorDialog(error.getMessage());
			} else {
				onCrewsNotAvailable();
			}
		}
	}


	private void refreshCrewFromSettings() {
		selectCrewType(CrewTypeManager.getInstance().getSelectedCrewType());
	}


	private void hideMenuSection() {
		if (mainMenu != null) {
			mainMenu.hideSection();
		}
	}


	/**
	 * The options end with both bonus flags off and a zero sum. applyBonus and refresh run after
	 * the options are changed, so the menu reads the cleared values.
	 */
	private void resetBonusUsage() {
		PaymentOptions options = PaymentManager.getInstance().getOptions();
		if (options != null && mainMenu != null) {
			options.setUseBonus(true);
			mainMenu.setBonusCurrent(0.0);
			options.setUseBonus(false);
			options.setUseBonusMax(false);
			options.setBonusSum(0.0);
			mainMenu.applyBonus();
			mainMenu.refresh();
		}
	}


	private void setBadgeVisibleForCount(int count) {
		// A zero or negative count hides the badge.
		if (count > 0) {
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}


	// обновлени свитчера или его скрытие если нет других кнопок спец
	private void updateCrewTypesSwitch() {
		if (!ConfigManager.getInstance().isCrewSwitchEnabled()) {
			crewTypesSwitch.setVisibility(View.GONE);
			return;
		}

		CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

		boolean hasSpecial = crewTypeManager.isJaldaToEnabled() && isJaldaToAllowed();
		boolean hasBus = clientInfo != null && clientInfo.isUseRouteTransport();
		// hasUsual is forced true whenever special is off. With no special and no bus the count is
		// 1, so the switch hides. With only bus it is 2, so the switch shows.
		boolean hasUsual = hasUsableCrewTypes() || !hasSpecial;

		int visibleCount = 0;
		if (hasSpecial) {
			visibleCount++;
		}
		if (hasBus) {
			visibleCount++;
		}
		if (hasUsual) {
			visibleCount++;
		}

		// Fewer than two options hide the switch. Its selection and flags are set only on the
		// branch that shows it.
		if (visibleCount < 2) {
			crewTypesSwitch.setVisibility(View.GONE);
		} else {
			CrewTypesSwitch.SwitchMode selected = selectedCrewTypeMode();
			crewTypesSwitch.setSelection(selected);
			crewTypesSwitch.setShowSpec(hasSpecial);
			crewTypesSwitch.setShowBus(hasBus);
			crewTypesSwitch.setShowUsual(hasUsual);
			crewTypesSwitch.setVisibility(View.VISIBLE);
			crewTypesSwitch.refresh();

			// Once the switch has been shown, selectedCrewTypeMode returns BUS in bus mode even
			// when bus selection is still required.
			isOrderCreated = true;
		}
	}


	//выбор режима
	private CrewTypesSwitch.SwitchMode selectedCrewTypeMode() {
		// Bus mode is checked before special transport, so it wins when both are on.
		if(CrewTypeManager.getInstance().isBusTypeSelected()) {
			if (isOrderCreated || !CrewTypeManager.getInstance().isBusSelectionRequired()) {
				return CrewTypesSwitch.SwitchMode.BUS;
			}
			else{
				return CrewTypesSwitch.SwitchMode.AUTO;
			}
		}else if(JaldaToRepository.getInstance().isActive()){
			return CrewTypesSwitch.SwitchMode.SPECIAL;
		}else{
			return CrewTypesSwitch.SwitchMode.AUTO;
		}
	}


	private void loadCrewOptions(final boolean jaldaToAvailable) {
		// Nothing is requested when special transport is unavailable. The steps run in this order:
		// create the order, load the bundle's orders, then their details, each starting after the
		// previous one; the status screen opens at the end.
		if (jaldaToAvailable) {
			final JaldaToRepository repository = JaldaToRepository.getInstance();
			io.reactivex.rxjava3.disposables.Disposable disposable = repository.createOrder().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
					.flatMap(response -> sendBundleOrders(repository, (CreateOrderBundleResponse) response))
					.flatMap(crewGroups -> requestCrewPrices(repository, (Map) crewGroups))
					.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(costResult -> handleCrewGroups(this, (List) costResult),
							error -> onCrewOptionsError(this, (Throwable) error));
			// This is kept with the screen's other subscriptions rather than in a field of its
			// own.
			disposables.add(disposable);
		}
	}


	private void refreshPinView() {
		pinView.refreshPoint(false);
	}


	//обновляем главное меню
	private void refreshMainMenuAfterDelay() {
		if (mainMenu != null) {
			mainMenu.refreshCrews();
		}
	}


	private void finishCrewSelectionSetup() {
		OrderManager2.getInstance().setOrderInProgress(true);
		resetToDepartureSelection();
		logCreateOrderClick();
		// Special transport is marked active before the status screen starts, and its data is
		// flagged as not loaded after it.
		JaldaToRepository.getInstance().setActive(true);
		BundlesStatusActivity.start(this);
		JaldaToRepository.getInstance().setDataLoaded(false);

		if (mapView != null) {
			mapView.setTrackingEnabled(true);
		}
	}


	private void geocodeFromPosition(MapGeoPosition position) {
		if (mapView != null) {
			mapView.setCanGeocodeFromCurrentPosition(true);
			TimeUnit unit = TimeUnit.MILLISECONDS;
			// геокодирование выполняется с задержкой 300 мс до и после начала
			io.reactivex.rxjava3.core.Completable timer = io.reactivex.rxjava3.core.Completable.timer(300L, unit).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> startGeocoding(position)).delay(300L, unit)
					.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
			io.reactivex.rxjava3.functions.Action onComplete = () -> finishGeocoding(position);
			io.reactivex.rxjava3.disposables.Disposable disposable = timer.subscribe(onComplete, ErrorLogger.getInstance()::log);
			disposables.add(disposable);
		}
	}


	private void updateAvailableCrewsCount() {
		if (isOrderSectionVisible()) {
			List crews = AppConfig.getInstance().filterCrews(AppConfig.getInstance().getCrews(), false, CrewTypeManager.getInstance().getSelectedCrewTypeId());
			if (crews != null) {
				if (shouldGroupCrews()) {
					List groupedCrews = groupCrews(crews);
					availableCrewsCountView.setText(String.valueOf(groupedCrews.size()));
				} else {
					availableCrewsCountView.setText(String.valueOf(crews.size()));
				}
				// Padding follows the ungrouped count even when the grouped count is displayed.
				// For example, 12 crews in 3 groups show "3" with the narrower micro padding.
				if (crews.size() < 10) {
					int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
					availableCrewsCountView.setPadding(padding, 0, padding, 0);
				} else {
					int padding = (int) getResources().getDimension(R.dimen.micro_margin);
					availableCrewsCountView.setPadding(padding, 0, padding, 0);
				}
			} else {
				// A null list shows "0" and keeps the previous padding.
				availableCrewsCountView.setText("0");
			}
		}
	}


	private ListCrewTypes getCrewTypesWithFallback() {
		// A null list is returned unchanged. A non-null empty list becomes one FakeCrewType with
		// the same timestamp, so callers never get an empty non-null list.
		ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
		if (types != null) {
			if (ArrayUtils.isEmptyList(types.getCrewTypes())) {
				ArrayList<CrewType> list = new ArrayList<>();
				list.add(new FakeCrewType());
				return new ListCrewTypes(types.getTimestamp(), list);
			}
			// A lone special-transport type gets the hidden default type placed before it, but
			// only when special transport is allowed. This gives a two-entry list, which
			// hasUsableCrewTypes then accepts.
			if (types.getCrewTypes().size() == 1) {
				CrewType type = (CrewType) types.getCrewTypes().get(0);
				if (type != null && type.isJaldaTo() && isJaldaToAllowed()) {
					CrewType defaultType = CrewTypeManager.getInstance().getDefaultCrewType();
					if (defaultType != null && defaultType.isHidden()) {
						ArrayList<CrewType> list = new ArrayList<>();
						list.add(defaultType);
						list.add(type);
						return new ListCrewTypes(types.getTimestamp(), list);
					}
				}
			}
		}
		return types;
	}


	/**
	 * The Boolean argument is not read.
	 */
	private static MaybeSource observeCrews(Boolean value) {
		return AppConfig.getInstance().getCrewsSubject().toMaybe();
	}


	private void refreshPinIfPreScreen() {
		// The pin refresh is deferred until its animation ends, and only on the map with
		// pre-screen enabled and a departure set.
		if (isMapShown() && OrderManager2.getInstance().isPreScreenEnabled() && OrderManager2.getInstance().getDepartureAddress() != null) {
			pinView.runAfterAnimation(() -> refreshPinView());
		}
	}


	/**
	 * The Boolean argument is not read.
	 */
	private void onCrewSearchStarted(Boolean started) {
		OrderManager2.getInstance().setOrderInProgress(true);
		mainMenu.setInteractionEnabled(true);
		OrderManager2.getInstance().setEditingAddress(false);
		if (activeDialog != null) {
			activeDialog.dismiss();
		}
		resetSearchPanel();
		OrderManager2.getInstance().setPendingOrder(null);
		logCreateOrderClick();
		AppConfig.getInstance().setCrewsRequested(true);
		if (mapView != null) {
			mapView.setTrackingEnabled(true);
		}
		if (mainMenu != null) {
			mainMenu.onCrewsRequested();
		}
		SelectCrewActivity.launchWithTwoCallbacks(this, () -> enableMainMenuInteraction(), () -> hideMenuSection());
		// Crews in the menu are refreshed 1000 ms after the selection screen is started.
		new Handler().postDelayed(() -> refreshMainMenuAfterDelay(), 1000L);
	}


	//обработка выбора остановки на карте
	private void handleStopSelected(MarkerInfo marker) {
		if (marker != null) {
			try {
				// A marker that is not a StopMarkerInfo throws here and is only logged. A null
				// marker or an unknown stop id does nothing.
				StopMarkerInfo stopMarker = (StopMarkerInfo) marker;
				Stop stop = RouteManager.getInstance().getStop(stopMarker.getStopId());
				if (stop != null) {
					RouteManager.getInstance().selectStop(stop);
					if (mainMenu != null) {
						mainMenu.dispatchOrderEvent(OrderEvent.SHOW_STOPS_LIST);
					}
				}
			} catch (ClassCastException e) {
				ErrorLogger.getInstance().log(e);
			}
		}
	}


	//обновление типа меню и центрирование карты
	private void updateDisplayingState() {
		if (hasDisplayedOrder()) {
			// With a displayed order, the menu type changes only when the map view and the menu
			// (shown 150 ms after onCreate) exist.
			if (mapView != null && mainMenu != null) {
				if (OrderManager2.getInstance().isPreScreenEnabled()) {
					mainMenu.setDisplayingType(DisplayingType.PRE_SCREEN);
				} else {
					mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
				}
				mapView.refresh();
			}
		} else {
			routeToNextScreen();
		}
	}


	//анимация основного меню
	private void animateBottomMargin(int margin) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
		// Without layout params, neither panel is animated.
		if (layoutParams != null) {
			PropertyAnimator p1 = AnimationUtils.createAnimator(
					bottomPanel, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
					layoutParams.bottomMargin, margin, 100
			);
			// The back-to-pre-screen panel follows the bottom panel only while the order menu is
			// active with the pre-screen enabled. Both use the same 100 ms and target margin.
			if (isOrderMenuActive() && OrderManager2.getInstance().isPreScreenEnabled()) {
				ViewGroup.MarginLayoutParams backParams =
						(ViewGroup.MarginLayoutParams) backToPreScreenLayout.getLayoutParams();
				PropertyAnimator p2 = AnimationUtils.createAnimator(
						backToPreScreenLayout, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
						backParams.bottomMargin, margin, 100
				);
				p2.start();
			}
			p1.start();
		}
	}


	private FundsFlowListener.Callback createFundsFillingListener() {
		return new FundsFlowListener.Callback() {
			@Override
			public void onFillFunds() {
				// Both outcomes clear the pending funds request. Only confirming opens funds
				// filling.
				OrderManager2.getInstance().setPaymentRequest(null);
				FundsFillingActivity.start(MainActivity.this, null);
			}

			@Override
			public void onDecline() {
				OrderManager2.getInstance().setPaymentRequest(null);
			}
		};
	}


	/**
	 * The list argument is not read. Crews are loaded afresh.
	 */
	private MaybeSource reloadCrews(List list) {
		return loadCrews();
	}


	private void applyCrewTypeScreen(CrewType type) {
		// Delivery types open delivery selection. Every other type goes back to departure
		// selection with nothing selected.
		if (type.isDeliveryType()) {
			showDeliverySelection();
		} else {
			resetToNothingSelected();
		}
	}


	//обработка ошибкок при расчете заказа СПЕЦ
	private void onIncorrectRouteAttr(OrderForCreatingResponse.IncorrectAttrException error) {
		// pendingRouteInfo is static, so it is shared by every instance of this activity and
		// outlives this one.
		pendingRouteInfo = error.getData().getRouteInfo();
		crewTypesSwitch.resetSelection();
	}


	private void onCrewTypeChanged(Pair pair) {
		// Changes are ignored while a route is being built.
		if (pair == null || RouteManager.getInstance().isBuildingRoute()) return;
		// The list may be another city's now (the pick kept its id): the row shows the loaded one.
		if (mainMenu != null) mainMenu.updateCrewTypes();
		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

		// pair.first is looked up as the new crew type and pair.second as the previous one.
		CrewType selectedCrew = CrewTypeManager.getInstance().getCrewType((Integer) pair.first);
		// -100 означает тип экипажа клиента
		CrewType previousCrew = ((Integer) pair.second == -100)
				? CrewTypeManager.getInstance().getJaldaToCrewType(clientInfo)
				: CrewTypeManager.getInstance().getCrewType((Integer) pair.second);

		// If either type cannot be found, nothing changes.
		if (selectedCrew == null || previousCrew == null) return;
		// Only a switch from a non-bus type into a bus type clears the bus route. Bus to bus and
		// bus to other keep it.
		if (selectedCrew.isBusType() && !previousCrew.isBusType()) {
			RouteManager.getInstance().clearRoute();
			updatePinVisibility();
			if (mainMenu != null) {
				mainMenu.refresh();
			}
		}
	}


    private void updateRendererIcons2(boolean hide) {
        boolean isDark = ThemeUtils.isDarkTheme(this);
        int colorRes = isDark ? R.color.map_buttons_color_dark : R.color.map_buttons_color;

        int tintColor = !ThemeUtils.isDarkTheme() ?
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


    private void createOrderWithProgress() {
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
        if (departure == null || departure.isEmptyAddress()) {
            refreshDriverLocationMarkers();
            refreshRippleAnimation();
        }

        boolean shouldSkipGeocode = (departure != null && !departure.isEmptyAddress())
                ||        AddressSearch.getInstance().isSearching();

        if (!shouldSkipGeocode) {
            geocodeFromPosition(position);
        }
    }


    private int calculateBottomPanelOffset() {
        int base = AnimationUtils.measureHeight(
                mainMenu.getTabsAndButtonView().getAdditionalGroup());
        int button = mainMenu.getCrewTypeViewHeight();
        return AnimationUtils.calculateMenuOffset(base, button, 0);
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
                    && !ArrayUtils.isEmptyList(exception.getData().getRouteInfo().getRouteSuggests())) {
                // Accepting applies the suggested route; declining creates the order again as it
                // is.
                showRouteSuggestionsDialog(exception.getData(), () -> applySuggestedRoute(exception),
                        () -> createOrderWithProgress(), null);
            } else {
                OrderCheckState result = OrderManager2.getInstance().getLastCheckState();
                // Retry is offered only when a last check state exists and allows it.
                showOrderErrorDialog(error.getMessage(), result != null && result.canRetry(), false,
                        createOrderCallback());
            }
        }
        ErrorLogger.getInstance().log(error);
    }


    private void showRoadEvent(MapMarkerInfo marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            List events = VelvaDexManager.getInstance().getVelvaDex();
            if (!events.isEmpty()) {
                for (RoadEvent event : (List<RoadEvent>) events) {
                    if (event != null && event.getId() == marker.getRoadEventId()) {
                        RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG");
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
            SavedAddressesProvider.getInstance().setMapAddress(null);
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
            LocationProvider.getInstance().setInitialPositionNeeded(false);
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

        io.reactivex.rxjava3.functions.Action onComplete = () -> moveMapToLocation(targetPosition, always, location);
        ErrorLogger logger = ErrorLogger.getInstance();

        Disposable disposable = completable.subscribe(onComplete, error -> logger.log((Throwable) error));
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
            pinView.onContentReady();
            pinView.setHintVisible(true);
        }
    }


    private LocationActivity.LocationHandler createLocationHandler() {
        return location -> handleLocation(location);
    }


    private void onOrderLoadingFailed(Throwable error) {
        // Orders are reset before the error is classified, whatever its type.
        OrderManager2.getInstance().clearOrders();
        if (error instanceof OrderRequestException) {
            showOrderRequestErrorDialog(new OrderErrorHandler(this));
        } else if (error instanceof AuthProvider.TokenException) {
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
            mapView.requestRedraw();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
            refreshMapIfNeeded();

            int addressCount = OrderManager2.getInstance().getUncreatedOrder().getAddressesCount();
            boolean isWaiting = OrderManager2.getInstance().isWaiting();
            boolean orderDone = OrderManager2.getInstance().isOrderClosed();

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
            pinView.onContentReady();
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
        AddressSearch.getInstance().setOpenedFromOrder(false);

        if (isOrderSectionVisible() && !JaldaToRepository.getInstance().isActive()) {
            AnimationUtils2.animateVisibility(arrivalGroupView, true, null);
        }

        // The departure check is scheduled only when a city is known, with a delay of 1000.
        if (cityInfo != null) {
            scheduleDepartureCheck(1000L);
        }

        if (backToPreScreenLayout != null && OrderManager2.getInstance().isPreScreenEnabled()) {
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
            mapView.requestRedraw();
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
                AuthActivity.startWithMode(this, true);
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
                mapView.centerOnPreliminaryRoute();
            } else {
                mapView.centerOnAddressType(type);
            }
        }
    }


    private int getBadgeCount() {
        // Special transport orders count only when it is available; for example, 2 active orders
        // plus 1 special transport order gives 3.
        return OrderManager2.getInstance().getActiveOrdersCount()
                + (isJaldaToAvailable() ? JaldaToRepository.getInstance().getBundleItemCount() : 0);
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
                            .setIntent(createAddressIntent(address.getId().intValue())).build());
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
        OrderManager2.getInstance().setDestinationAddress(null);
        OrderManager2.getInstance().setDepartureAddress(creating);
        AddressSearch.getInstance().setNeedsRefresh(false);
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
                mapView.requestRedraw();
                mapView.refreshMap();
            }
        }
    }


    private void saveSelectedCity(CityInfo info) {
        // A null city is ignored; otherwise it becomes both current and last selected, and is
        // saved.
        if (info != null) {
            CityRepository.getInstance().setCurrentCity(info);
            CityRepository.getInstance().setLastCity(info);
            CityRepository.getInstance().setCityConfirmed(true);
            CityRepository.getInstance().saveCity(info);
        }
    }


    /**
     * Null info is ignored. Route, crew and service caches are cleared before the menu is reset
     * and refreshed, so that refresh runs against emptied caches. The pending request is cancelled
     * before the menu state is reset.
     */
    private void onVtmInfoChanged(VtmInfo info) {
        if (info != null) {
            initMainScreen();
            initCrewsButton();
            resetVtmState();
            RouteManager.getInstance().clearRoutes();
            AppConfig.getInstance().clearCrews();
            RequirementsManager.getInstance().clearCache();
            if (mainMenu != null) {
                cancelPendingRequest();
                mainMenu.resetState();
                refreshMainMenu();
                mainMenu.setNeedToMeasureView(true);
                mainMenu.refresh();
            }
            // Crew info is shown only when crew types are enabled, the screen is not in delivery
            // mode and more than one crew type exists.
            if (crewInfoView != null) {
                if (isCrewInfoVisible()) {
                    crewInfoView.setVisibility(View.VISIBLE);
                } else {
                    crewInfoView.setVisibility(View.GONE);
                }
            }
            ConstraintLayout panel = bottomPanel;
            if (panel != null) {
                AnimationUtils2.animateVisibility(panel, true, null);
            }
            updateVtmViews();
        }
    }


    private void subscribeToEvents() {
        // Events are held back 750 ms by p before reaching onEventDebounced. The subscription goes
        // into disposables so it is released together with the others.
        if (stateDisposable != null && !stateDisposable.isDisposed()) return;
        Disposable subscription = stateDisposable = eventSubject.debounce(750L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> onEventDebounced(this, (Boolean) value));
        disposables.add(subscription);
    }


    /**
     * Always yields one OrderPreliminaryInfo. When the cost is hidden or cannot be calculated yet,
     * an empty one is returned without a request.
     */
    private Single loadPreliminaryInfo() {
        if (isCostHidden()) {
            return Single.just(new OrderPreliminaryInfo());
        }
        if (OrderManager2.getInstance().canCalculateCost()) {
            return OrderManager2.getInstance().calculatePreliminaryCost();
        }
        return Single.just(new OrderPreliminaryInfo());
    }


    private void resetAndHidePanels() {
        resetSelection();
        hidePanels();
    }


    private void resetPin() {
        pinView.reset();
    }


    /**
     * Clears the geocoded address and the searching state so the search is not left stuck after a
     * failed geocode.
     */
    private static void onGeocodeError(Throwable error) {
        OrderManager2.getInstance().setSelectedAddress(null);
        AddressSearch.getInstance().setSearching(false);
        ErrorLogger.getInstance().log(error);
        AddressSearch.getInstance().setSearching(false);
    }


    private void showPaymentOptions() {
        // pendingFlag turns true only after the first global layout pass. Before that, the request
        // is stored instead of run, and it always opens the options rather than toggling them. A
        // later postponed request replaces the earlier one.
        if (pendingFlag) {
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                if (menu.getDisplayingType() == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
                    mainMenu.closePaymentOptions();
                } else {
                    mainMenu.open(OrderEvent.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            // Opened once the first layout pass is done
            pendingRunnable = this::openPaymentOptions;
        }
    }


    private void subscribeToNewsCount() {
        if (ConfigManager.getInstance().isAuthorized()) {
            // Unread counts are held back 500 ms before reaching the badge. Errors are only
            // logged, so a failing count stream does not end in an unhandled error. Guests get no
            // subscription, and the badge is hidden.
            Observable countUpdates = NewsManager.getInstance().observeUnreadCount().debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer onCount = count -> onNewsCountChanged(this, (Integer) count);
            ErrorLogger logger = ErrorLogger.getInstance();
            Disposable subscription = countUpdates.subscribe(onCount, error -> logger.log((Throwable) error));
            disposables.add(subscription);
        } else {
            newsBadge.setVisibility(View.GONE);
        }
    }


    private void updateAppShortcuts() {
        // getSystemService may return null here, and then shortcuts are left untouched. Dynamic
        // shortcuts are removed whenever ordering is disabled or special transport is active.
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if (OrderManager2.getInstance().isOrderingEnabled() && !JaldaToRepository.getInstance().isActive()) {
            if (shortcutManager != null) {
                updateAddressShortcuts();
            }
        } else if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }


    public static void onCrewGroupCountLoaded(MainActivity activity, Map map) {
        activity.setCrewGroupCount(map);
    }


    public static Publisher applyLoadTimeout(MainActivity activity, Flowable source) {
        return activity.withLoadTimeout(source);
    }


    private void observeContentLayout() {
        View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so this body runs on the first layout pass
                // only.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = content.getHeight();
                // Runs the action postponed until the first layout pass
                MainActivity.setPendingFlag(MainActivity.this, true);
                if (MainActivity.getRetryRunnable(MainActivity.this) != null) {
                    new Handler(Looper.getMainLooper()).post(MainActivity.getRetryRunnable(MainActivity.this));
                    MainActivity.setPendingRunnable(MainActivity.this, null);
                }
                if (MainActivity.getMainMenuView(MainActivity.this) != null) {
                    // The menu receives the content height measured in this first pass.
                    MainActivity.getMainMenuView(MainActivity.this).setScreenHeight(height);
                }
            }
        });
    }


    /**
     * Maps a tapped marker to an address index. Null markers, null ids and ids other than -101 and
     * -103 all give 0.
     */
    private int getAddressIndexForMarker(MarkerInfo marker) {
        int index = 0;
        if (marker != null) {
            Integer markerId = marker.getId();
            if (markerId != null) {
                OrderManager2 orderManager = OrderManager2.getInstance();
                // For -101 the index is the last destination slot when there are at least two
                // destinations: 3 destinations give 2, and 0 or 1 destinations give 0.
                if (markerId.intValue() == -101) {
                    int destinationAddressesCount = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressesCount();
                    if (destinationAddressesCount >= 2) {
                        index = destinationAddressesCount - 1;
                    }
                } else if (markerId.intValue() == -103) {
                    // For -103 only the intermediate stops are searched, skipping the first and
                    // last entries, and fewer than three addresses give 0. The result is shifted
                    // down by one, so with [departure, A, B, arrival] a marker on B (i = 2)
                    // returns 1. No match returns 0.
                    List<AddressBeforeCreating> addresses = OrderManager2.getInstance().getUncreatedOrder().getAddresses();
                    if (addresses != null && addresses.size() > 2) {
                        int lastIndex = addresses.size() - 1;
                        for (int i = 1; i < lastIndex; i++) {
                            AddressBeforeCreating address = addresses.get(i);
                            if (address != null && GeoUtils.isSameLocation(
                                    new LatLng(address.getLatitude(), address.getLongitude()), marker.getLatLng())) {
                                return i - 1;
                            }
                        }
                        return index;
                    }
                }
            }
        }
        return index;
    }


    private void showPinBackground() {
        PinView pin = pinView;
        if (pin != null && !pin.isAddressShown()) {
            pinView.showAddress(null);
        }
    }


    private void hidePinBackground() {
        PinView pin = pinView;
        if (pin != null && pin.isAddressShown()) {
            // The pin is reset only when the hide animation ends, and the pin timer starts right
            // away.
            pinView.hideAddressWithListener(true, this::resetPin);
            startPinTimer();
        }
    }


    private void openGuidesIfNeeded() {
        if (GuidesState.getInstance().isGuidesEnabled() && GuidesState.getInstance().isFirstLaunch()) {
            // Holds the MainActivity class lock while map updates are stopped and the guides
            // screen is started.
            synchronized (MainActivity.class) {
                OrderMapBase map = mapView;
                if (map != null) {
                    map.cancelRefreshTimer();
                }
                GuidesActivity.start(this, true, false);
                Analytics.getInstance().logGuidesOpened();
            }
        }
    }


    private void initRequirementsCounter() {
        // The drawable may be null, and then the counter keeps its current background. The
        // resource must be a shape drawable for the cast to GradientDrawable.
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
                R.drawable.requirements_count_background);
        if (background != null) {
            background.setColor(ContextCompat.getColor(this, R.color.accent));
            requirementsCountView.setBackground(background);
            requirementsCountView.postInvalidate();
        }
    }


    public static ObservableSource requestPromoCode(PromoCodeManager manager, String code, Long tick) {
        return checkPromoCode(manager, code, tick);
    }


    private boolean isCrewInfoVisible() {
        return OrderManager2.getInstance().isCrewTypesEnabled() && !isDeliveryMode()
                && !CrewTypeManager.getInstance().isSingleCrewType();
    }


    private CrewType getSingleHiddenCrewType() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            return menu.getSingleHiddenCrewType();
        }
        return null;
    }


    private static ObservableSource checkPromoCode(PromoCodeManager manager, String code, Long tick) {
        return manager.checkCode(code).toObservable();
    }


    private void attachMainMenu() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            attachViewById(R.id.main_activity_view_container, menu);
        }
    }


    private void refreshRouteState() {
        updateWaitTimeInfo();
        // routeStateApplied is cleared whenever no route is active.
        if (!RouteManager.getInstance().isRouteTransportMode()) {
            routeStateApplied = false;
            updateCrewTypesSwitch();
        }
        updateCrewTypesSwitch();
        updateRoutePanel();
    }


    private void showPreScreen() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.PRE_SCREEN);
        }
        OrderMapBase map = mapView;
        if (map != null) {
            AddressType addressType = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(addressType);
            mapView.centerOnAddressType(addressType);
        }
        PinView pin = pinView;
        if (pin != null) {
            // Point 0 marks the departure pin. Arrival selection uses 2.
            pin.setPoint(0);
        }
    }


    public static void onAuthorizationChecked(MainActivity activity, Boolean authorized) {
        activity.onCrewSelectionComplete(authorized);
    }


    public static MaybeSource loadCustomerInfo(RouteManager routeManager, List list) {
        return fetchCustomerInfo(routeManager, list);
    }


    public static void onMapPositionsLoaded(MainActivity activity, MapGeoPosition[] positions) {
        activity.onPositionsChanged(positions);
    }


    /**
     * Google Pay needs it enabled in settings, no bonus payment, no payment block, ordering
     * enabled and Google Pay allowed for the order.
     */
    private boolean isGooglePayAvailable() {
        return PaymentManager.getInstance().getOptions().useGooglePay()
                && !PaymentManager.getInstance().getOptions().useBonus()
                && !PaymentManager.getInstance().isGooglePayDisabled() && OrderManager2.getInstance().isOrderingEnabled()
                && OrderManager2.getInstance().isGooglePayAllowed();
    }


    private void hidePanels() {
        animatePanels(false);
    }


    private void onReferralCodeApplied(ConfigManager configManager, String code, CodeResponse response) {
        // The stored referral code is cleared before the new one is saved.
        configManager.clearReferralCode();
        configManager.setReferralCode(code);
        showReferralAppliedSnackbar();
        Analytics.getInstance().logEvent("on_open_link_referral_code", new Bundle());
        openPromoScreen(response.getKind());
    }


    private void onMapPositionChanged(MapGeoPosition position) {
        geocodeFromPosition(position);
    }


    private static void logBackgroundError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }


    /**
     * Crew-type selection is set before requirements, so the menu passes through that state and
     * ends on SELECTING_REQUIREMENTS.
     */
    private void showRequirementsSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
            mainMenu.setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
        }
        OrderMapBase map = mapView;
        if (map != null) {
            AddressType addressType = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(addressType);
            mapView.centerOnAddressType(addressType);
        }
        PinView pin = pinView;
        if (pin != null) {
            pin.setPoint(0);
        }
    }


    public static SingleSource payForCreatedOrder(MainActivity activity, PaymentManager paymentManager,
            OrderForCreatingResponse response) {
        return activity.createOrderObservable(paymentManager, response);
    }


    public static void onPreliminaryCostFailed(MainActivity activity, Throwable error) {
        activity.onCostError(error);
    }


    public static void onPreliminaryCostReceived(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryCostLoaded(info);
    }


    /**
     * Hints are suppressed while guides are due, and for authorized users while news exists and
     * the schedule is active today. Otherwise they show only for guests or users whose profile is
     * not filled.
     */
    private boolean canShowHints() {
        if (GuidesState.getInstance().isGuidesEnabled() && GuidesState.getInstance().isFirstLaunch()) {
            return false;
        }
        if (NewsManager.getInstance().hasEntries() && NewsSchedule.getInstance().isActiveOn(new Date())
                && ConfigManager.getInstance().isAuthorized()) {
            return false;
        }
        return !ConfigManager.getInstance().isAuthorized() || !ConfigManager.getInstance().isProfileFilled();
    }


    private void hideWorkInProgress() {
        workInProgressShadow.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        workInProgressTitle.setVisibility(View.GONE);
        workInProgressMessage.setVisibility(View.GONE);
    }


    /**
     * The end listener runs first. The menu layout is updated before its child height is read for
     * the map's bottom padding. The container must be a ViewGroup and the content a ContentView,
     * or the casts throw. The old children are removed before the new content is added and
     * refreshed.
     */
    private void showContentView(PropertyAnimator.AnimationEndListener animationEndListener, View container,
            View content) {
        if (animationEndListener != null) {
            animationEndListener.onEnd();
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.updateLayout();
        }
        OrderMapBase map = mapView;
        if (map != null) {
            MainMenuView2 currentMenu = mainMenu;
            if (currentMenu != null) {
                map.setBottomPadding(currentMenu.getChildViewsHeight());
            }
        }
        if (isOrderMenuActive() && OrderManager2.getInstance().isOrderPanelVisible()) {
            updateOrderPanelVisibility(true);
        }
        if (container != null && content != null) {
            ViewGroup contentContainer = (ViewGroup) container;
            contentContainer.removeAllViews();
            contentContainer.addView(content);
            ((ContentView) content).refresh();
        }
    }


    private void openPaymentOptions() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.open(OrderEvent.SELECTING_PAYMENT_OPTIONS);
        }
    }


    private static boolean canRetry(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }


    private void selectAddressByMarker(MarkerInfo marker) {
        // A marker with a latitude or longitude of exactly 0.0 is ignored, as is a null position.
        if (marker != null && marker.getLatLng() != null && marker.getLatLng().latitude != 0.0
                && marker.getLatLng().longitude != 0.0) {
            // Coordinates are compared rounded to 6 decimal places
            LatLng markerPosition = new LatLng(NumberUtils.round(marker.getLatLng().latitude, 6),
                    NumberUtils.round(marker.getLatLng().longitude, 6));
            List list = OrderManager2.getInstance().getUncreatedOrder().getAddresses();
            if (list != null && !list.isEmpty()) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    AddressBeforeCreating address = (AddressBeforeCreating) list.get(i);
                    if (address != null) {
                        // Compares a copy, so the stored route address keeps its unrounded
                        // coordinates. Both sides are rounded to 6 places before the exact double
                        // comparison, so 55.1234567 and 55.1234571 both become 55.123457 and
                        // match.
                        AddressBeforeCreating rounded = new AddressBeforeCreating(address);
                        rounded.setLatitude(NumberUtils.round(rounded.getLatitude(), 6));
                        rounded.setLongitude(NumberUtils.round(rounded.getLongitude(), 6));
                        if (markerPosition.longitude == rounded.getLongitude()
                                && markerPosition.latitude == rounded.getLatitude()) {
                            OrderManager2 orderManager = OrderManager2.getInstance();
                            // Index is shifted by one, so a match on the first route entry (i = 0)
                            // selects -1. Only the first matching address is selected.
                            orderManager.selectArrival(i - 1);
                            return;
                        }
                    }
                }
            }
        }
    }


    public static void onPendingOrdersReceived(MainActivity activity, List list) {
        activity.onPendingOrdersLoaded(list);
    }


    public static void onRouteLoadFailed(MainActivity activity, Throwable error) {
        activity.onRouteLoadError(error);
    }


    public static AddressBeforeCreating fillAddress(MainActivity activity, GeoPosition position,
            AddressBeforeCreating address) {
        return activity.applyPositionToAddress(position, address);
    }


    /**
     * Family-account simple users without bonus use are excluded before the general checks.
     * Bonuses also need client info, authorization, no special transport, no active route and no
     * partner crew type.
     */
    private boolean isBonusAvailable() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            return false;
        }
        return clientInfo != null && clientInfo.canWorkWithBonuses() &&
                ConfigManager.getInstance().isAuthorized() && !JaldaToRepository.getInstance().isActive()
                && !RouteManager.getInstance().isRouteTransportMode() && !CrewTypeManager.getInstance().isPartnerSelected();
    }


    private void initDelayHandler() {
        delayHandler = new Handler();
        delayRunnable = this::onDelayElapsed;
    }


    /**
     * Same steps as showContentView, except that the container is only emptied and no new content
     * is added.
     */
    private void showContentViewOnly(PropertyAnimator.AnimationEndListener animationEndListener, View container,
            View content) {
        if (animationEndListener != null) {
            animationEndListener.onEnd();
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.updateLayout();
        }
        OrderMapBase map = mapView;
        if (map != null) {
            MainMenuView2 currentMenu = mainMenu;
            if (currentMenu != null) {
                map.setBottomPadding(currentMenu.getChildViewsHeight());
            }
        }
        if (isOrderMenuActive() && OrderManager2.getInstance().isOrderPanelVisible()) {
            updateOrderPanelVisibility(true);
        }
        if (container != null && content != null) {
            ((ViewGroup) container).removeAllViews();
        }
    }


    private void clearPin() {
        pinView.setAddress(null);
        pinView.reset();
    }


    /**
     * Each error from the stream goes through retryCondition, and the retry signal is then delayed
     * by 3000 ms.
     */
    private Publisher retryWithDelay(Flowable errors) {
        return errors.filter(error -> retryCondition(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }


    private void showArrivalSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        OrderMapBase map = mapView;
        if (map != null) {
            AddressType addressType = AddressType.ARRIVAL;
            map.setAddressTypeToSelectByMoving(addressType);
            mapView.centerOnAddressType(addressType);
        }
        PinView pin = pinView;
        if (pin != null) {
            pin.setPoint(2);
        }
    }


    public static SingleSource loadTariffs(RouteManager routeManager, List list) {
        return fetchTariffs(routeManager, list);
    }


    /**
     * Nearest crews need authorization, visible crew info, departure now, no special transport,
     * and a selected crew type that is neither partner nor delivery. Delivery and taxi-service
     * modes are excluded.
     */
    private boolean canShowNearestCrews() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return ConfigManager.getInstance().isAuthorized() && isCrewInfoVisible()
                && OrderManager2.getInstance().getUncreatedOrder().isDepartureTimeNow()
                && !JaldaToRepository.getInstance().isActive() && type != null
                && !type.isPartnerType() && !type.isDeliveryType() && !isDeliveryMode() && !isTaxiServiceMode();
    }


    private void initBonusesButton() {
        ((ImageView) (bonusesLayout = (ConstraintLayout) findViewById(R.id.bonuses_button)).findViewById(R.id.bonus_icon))
                .setImageDrawable(BitmapUtils.getDrawable(this, R.drawable.ic_bonus_main));
        TextView supTitle = (TextView) bonusesLayout.findViewById(R.id.bonuses_sup_title);
        // setFirstBaselineToTopHeight exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            supTitle.setFirstBaselineToTopHeight(0);
        }
        supTitle.setText(R.string.select_payment_options_bonus);
    }


    /**
     * Saved addresses stay blocked from this point until onDelayedRefresh runs 2000 ms later.
     */
    private void onLocationReceived(Location location) {
        canLoadSavedAddresses = false;
        stopLocationTimer();
        hideLocationProgress();
        AddressSearch.getInstance().reset();
        AddressSearch.getInstance().setLocationUsed(true);
        PinView pin = pinView;
        if (pin != null) {
            pin.stopSearchAnimation();
        }
        OrderMapBase map = mapView;
        if (map != null) {
            map.clearRoute();
            mapView.moveCamera(new MapGeoPosition(location.getLatitude(), location.getLongitude()), true);
        }
        // The previous geocoded address is cleared before the new position is geocoded, so the
        // address shown is never the previous one. The camera animation after that geocode is
        // turned off.
        OrderManager2.getInstance().setSelectedAddress(null);
        LocationProvider.getInstance().setInitialPositionNeeded(false);
        MapGeoPosition position = new MapGeoPosition();
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        OrderMapBase currentMap = mapView;
        if (currentMap != null) {
            currentMap.setNeedToAnimateAfterGeocoding(false);
            showGeocodingProgress();
            mapView.geocode(position);
        }
        setAddressButtonEnabled(true);
        // The Handler is bound to the looper of the calling thread.
        new Handler().postDelayed(this::onDelayedRefresh, 2000L);
    }


    private void onGeocodingFinished() {
        // Guest mode follows the authorization state each time geocoding ends. The address is
        // cleared only after the background hide animation finishes.
        pinView.setGuestMode(!ConfigManager.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        PinView pin = pinView;
        if (pin != null && pin.isAddressShown()) {
            pinView.hideAddressWithListener(true, this::clearPin);
        }
    }


    private static boolean canRetryRequest(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }


    /**
     * Shows at most one server error dialog: once errorDialogShown is set, later messages are
     * dropped. The message must contain "^^^" at least twice. The text between the first and the
     * last marker is shown, so "x^^^Disk full^^^y" gives "Disk full". With one marker or none,
     * substring throws StringIndexOutOfBoundsException.
     */
    private void showServerErrorDialog(String message) {
        if (!errorDialogShown) {
            errorDialogShown = true;
            // The text to show is enclosed in "^^^" markers
            String text = message.substring(message.indexOf("^^^") + 3, message.lastIndexOf("^^^"));
            new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(text)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, this::onErrorDialogPositive)
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onErrorDialogNegative)
                    .setOnDismissListener(this::onErrorDialogDismissed).setCancelable(false)
                    .show(AlertDialogs.Builder.defaultStyle());
        }
    }


    public static SingleSource sendPaymentToken(String code, GpayTransaction transaction) {
        return createPaymentRequest(code, transaction);
    }


    public static void onCrewStateLoaded(MainActivity activity, RouteManager routeManager, List list) {
        activity.applyCrewState(routeManager, list);
    }


    public static void onTimeZoneLoaded(MainActivity activity, TaxophoneTimeZone zone) {
        activity.onTimeZoneChanged(zone);
    }


    private boolean canRefillByBankCard() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCanRefillBalanceByBankCard();
    }


    private void initCrewTypesSwitch() {
        (crewTypesSwitch = (CrewTypesSwitch) findViewById(R.id.crew_types_switch)).setListener(this);
    }


    private void onDelayedRefresh() {
        canLoadSavedAddresses = true;
        updateWaitTimeInfo();
        observeNearbyTaxis();
    }


    /**
     * When ready and Google Pay applies, the menu is unlocked and refreshed unless nothing is
     * selected. Otherwise payment is marked chosen and not in progress, and the flow moves on to
     * crew selection. Map gestures are re-enabled in both ready branches.
     */
    private void onPaymentReadyChanged(boolean ready) {
        if (ready) {
            resetToDepartureSelection();
            if (isGooglePayAvailable()) {
                initGooglePayButton();
                MainMenuView2 menu = mainMenu;
                if (menu != null) {
                    menu.setPaymentLocked(false);
                    if (mainMenu.getDisplayingType() != DisplayingType.NOTHING_SELECTED) {
                        scheduleRefresh();
                    }
                }
            } else {
                OrderManager2.getInstance().setPaymentChosen(true);
                OrderManager2.getInstance().setPaymentInProgress(false);
                resetPaymentState();
                showCrewSelection();
            }
            OrderMapBase map = mapView;
            if (map != null) {
                map.setGestureEnabled(true);
            }
        } else {
            // When not ready, any open active dialog is dismissed and payment in the menu is
            // locked.
            DialogFragment dialog = activeDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            mainMenu.setPaymentLocked(true);
        }
    }


    /**
     * Same 3000 ms delay as retryWithDelay, with requestRetryCondition deciding on each error.
     */
    private Publisher retryRequestWithDelay(Flowable errors) {
        return errors.filter(error -> requestRetryCondition(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }


    private void refreshMenu() {
        refreshOrderInfo();
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.refreshAddresses();
        }
    }


    private void showWorkInProgress() {
        workInProgressTitle.setLines(1);
        workInProgressTitle.setGravity(Gravity.START);
        workInProgressTitle.setText(R.string.work_in_progress_title);
        workInProgressMessage.setText(R.string.work_in_progress_msg);
        workInProgressShadow.setBackgroundResource(R.color.funds_filling_shadow_color);
        workInProgressShadow.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        workInProgressTitle.setVisibility(View.VISIBLE);
        workInProgressMessage.setVisibility(View.VISIBLE);
    }


    public static boolean isAuthorizationGranted(MainActivity activity, Boolean authorized) {
        return activity.checkAuthorization(authorized);
    }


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
            if (!PromoCodeManager.getInstance().isPromoApplied()) {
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
        // The work-in-progress overlay is the same overlay with its own texts.
        workInProgressShadow = waitProgressShadow;
        workInProgressTitle = costTextView;
        workInProgressMessage = distanceTextView;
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
        dismissBtn.setBackground(BitmapUtils.getTintedSelector(this,
                R.drawable.background_gps_dismiss,
                R.color.auth_view_toolbar_action_color,
                R.color.track_to_release_color));
        enableBtn.setBackground(BitmapUtils.getTintedSelector(this,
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
        if (OrderManager2.getInstance().isOrderCreating()) {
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
                    if (OrderManager2.getInstance().needsRefresh()) {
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
        ErrorLogger.getInstance().log(throwable);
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
        AddressSearch.getInstance().setNeedsRefresh(true);

        if (mapView != null) {
            mapView.markStartTime();
            mapView.refreshWithLocation(location);
        }

        OrderManager2.getInstance().clearOrderRoute();
        LocationProvider.getInstance().clearLastLocation();
        GeoPosition coordinates = new GeoPosition(location.getLatitude(), location.getLongitude());
        SavedAddressesProvider.getInstance().setAddressType(AddressType.DEPARTURE);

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
        clearStalePromoCode();
    }


    /**
     * When the pin is shown for the order, the main menu is restored only after the pin's address
     * has finished hiding. If the pin is already hidden in that mode, nothing is restored here.
     */
    @Override
    public void onBottomSheetHidden() {
        if (OrderManager2.getInstance().isAddressSelectionMode()) {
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
        // The layer was attached before its first layout; it takes the touches once laid out.
        mapTouchableLayer.post(mapTouchableLayer::onContentReady);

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
                mainMenu.setDisplayingType(DisplayingType.BUS_SELECTED);
            } else {
                mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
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
                refreshMainViews();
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
        Snackbar snackbar = Snackbar.make(getRootView(), R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.code_applied_action_msg, view -> MainActivity.this.openBonusScreen(view));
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
                showToast(R.string.route_transport_load_error);
            }

            RouteManager manager = RouteManager.getInstance();
            List routes = manager.getRoutes();
            List suggests = manager.getTransportSuggests();
            if ((routes == null || routes.isEmpty())
                    && (suggests == null || suggests.isEmpty())) {
                onOrderNowSelected();
                showToast(R.string.route_transport_load_error);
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
            showErrorSnackbar(getRootView(), R.string.available_crews_status_create_order_error_message, true);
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
            showCrewChangedSnackbar(getRootView());
        }

        currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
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
                    routeManager.setStartStop(stop);
                }
            }
            Long destStopId = pendingRouteInfo.getDestStopId();
            if (destStopId != null && destStopId.longValue() != 0L) {
                Stop stop = routeManager.getStop(destStopId);
                if (stop != null) {
                    routeManager.setEndStop(stop);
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
                mismatchCity = city;
                new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title)
                        .setMessage(getString(R.string.main_city_change_message, currentCity.getName(), city.getName()))
                        .setPositiveButton(android.R.string.yes, this::onCityMismatchConfirmed)
                        .setNegativeButton(android.R.string.no, this::onCityMismatchCancelled)
                        .setCancelable(false)
                        .show(AlertDialogs.Builder.defaultStyle());
            }
        }
    }


    /**
     * A stored promo code is dropped when the client has no code from users, for example an empty
     * refCodeFromUsers with a saved promo code clears it. Nothing changes while client info is
     * unknown.
     */
    private void clearStalePromoCode() {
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


    /** Road events, when on: their kinds once, then the events polled onto the map (again after a failure). */
    private void loadVelvaDex() {
        if (!ConfigManager.getInstance().isVelvaDexEnabled() || (velvaDexDisposable != null && !velvaDexDisposable.isDisposed())) return;
        VelvaDexManager manager = VelvaDexManager.getInstance();
        velvaDexDisposable = manager.loadRoadEventTypesAsync().ignoreElement()
                .andThen(manager.pollVelvaDex())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onVelvaDexLoaded((List) list), error -> ErrorLogger.getInstance().log((Throwable) error));
        disposables.add(velvaDexDisposable);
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
        attachViewById(R.id.main_activity_map_view_container, mapView);
        mapView.onContentReady();
    }


    /**
     * Results for any other permission are ignored.
     */
    private void handleLocationPermission(PermissionResult permissionResult) {
        if (permissionResult.name.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)
                || permissionResult.name.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionMessage(permissionResult);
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
            showLocationPermissionMessage(result);
            if (result.granted) {
                if (!initialLoadStarted && !LocationProvider.getInstance().hasLastLocation()) {
                    initialLoadStarted = true;
                    checkLocationState();
                }
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (result.name.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || result.name.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStoragePermissionMessage(result);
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
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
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

        List<VtmInfo> vtmList = (List<VtmInfo>) CityRepository.getInstance().getVtmList();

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
        } else {
            // Off the pre-screen the pin's address opens the address editor (onPinClicked).
            onPinClicked(b);
        }
    }


    /**
     * The formatter is initialised and the tile cache is cleared. Errors go to ErrorLogger and
     * success is ignored.
     */
    protected void loadTiles() {
        Disposable disposable = OrderFormatter.getInstance().initialize()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearTileCache())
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
        if (mapTouchableLayer.isGestureEdgeTouch(motionEvent)) {
            onBackPressed();
            return;
        }
        if (mapTouchableLayer.isCancelAfterDown(motionEvent)) {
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
                    if (RouteManager.getInstance().isRouteTransportMode()) {
                        mapView.setTouchedByUser(true);
                    }
                    mapView.stopAnimations();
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
                    scheduleRefresh();
                } else if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(false);
                }
            }

            else if (isPreScreenShown()) {
                if (mapView != null) {
                    canGeocodeFromMap = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                scheduleRefresh();
            }
            else if (isArrivalSelecting()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    pinView.showArrivalMode();
                    hideArrivalPanel();
                }

            }

        }
         else if (motionEvent.getAction() == MotionEvent.ACTION_UP && !mapTouchableLayer.isLongPressTriggered()) {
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
        if (SavedAddressesProvider.getInstance().getAddressType() == AddressType.DEPARTURE) {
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
                mapView.centerOnAddressType(AddressType.DEPARTURE);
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


    protected void onMenuReset() {
        if (mainMenu != null) {
            mainMenu.resetState();
        }
    }


    protected void onAuctionModeSet() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.AUCTION);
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
            mainMenu.setRouteTransportVisible(false);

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
        if (SavedAddressesProvider.getInstance().getAddressType() == AddressType.DEPARTURE) {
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
        if (mainMenu.getPreviousDisplayingType() == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) {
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
            if (mainMenu.getDisplayingType() == DisplayingType.SELECTING_DEPARTURE_ADDRESS
            || mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED || mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
                    mapView.centerOnAddressType(AddressType.DEPARTURE);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
                    mapView.centerOnAddressType(AddressType.ARRIVAL);
                }
            }
        }

        if (mapView != null) {

            // In pre-screen mode this marker mode is overridden further down, after updateMarkers.
            // Keep that override after this block.
            if (RouteManager.getInstance().isRouteTransportMode() || RouteManager.getInstance().isStopsMode()) {
                mapView.setMarkersDisplayingType(MapMode.STOPS_BUSES_ADDRESSES);
            }
            else {
                mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
            }
            mapView.refresh();
            mapView.refresh();
            mapTouchableLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomPanel != null) {
            if (AddressSearch.getInstance().isGeocodingEnabled() && !CrewTypeManager.getInstance().isBusTypeSelected()) {
                AnimationUtils2.animateVisibility(bottomPanel, true, null);
                // The back-to-pre-screen control is shown only when none of these apply: pre-order
                // only, special transport active, a special crew type selected, or the pre-screen
                // already showing.
                AnimationUtils2.animateVisibility(backToPreScreenLayout, !CrewTypeManager.getInstance().isPreOrderOnly() && !JaldaToRepository.getInstance().isActive()  && !CrewTypeManager.getInstance().isJaldaToSelected()&& !isPreScreenShown(), null);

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
            pinView.refreshPoint(false);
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
        Integer markerType = markerInfo.getId();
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
                if (!RouteManager.getInstance().isRouteTransportMode()) {
                    onDepartureSelectionStarted();
                    mainMenu.showDepartureSelection();
                    Analytics.getInstance().trackDepartureMarkerClick();
                    Analytics.getInstance().logEvent("on_departure_marker_click", new Bundle());
                }
                break;
            case -101:
                if (!RouteManager.getInstance().isRouteTransportMode()) {
                    int index = getAddressIndexForMarker(markerInfo);
                    OrderManager2.getInstance().selectArrival(index);
                    selectArrivalAddress();
                    mainMenu.showArrivalSelection();
                    Analytics.getInstance().trackArrivalMarkerClick();
                    Analytics.getInstance().logEvent("on_arrival_marker_click", new Bundle());
                }

                break;
            case -103:
                if (!RouteManager.getInstance().isRouteTransportMode()) {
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
            MapGeoPosition mapGeoPosition = mapView.toMapPosition(motionEvent.getX(), motionEvent.getY());
            ListenerContract roadEventCreationDialog = new ListenerContract();
            roadEventCreationDialog.setListener(this);
            roadEventCreationDialog.setPosition(mapGeoPosition);
            roadEventCreationDialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG");
        }
    }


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
            AnimationUtils.animateCrewTypeChange(tabsAndButtonView,bottomPanel, OrderManager2.getInstance().isPreScreenEnabled() ? backToPreScreenLayout : null, AnimationUtils.addHeights(AnimationUtils.getViewHeight(tabsAndButtonView.getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0));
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
        RouteManager.getInstance().clearRoute();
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
        CurrentOrdersActivity.start(this, getLaunchSource());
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


    @Override
    public void onAddressChanged(AddressType type, String addressText) {
        // Any change to the departure address turns bonuses off. For every other type, bonuses are
        // on only when the text is empty, and null counts as empty.
        if (type == AddressType.DEPARTURE) {
            isBonusEnabled = false;
        } else {
            isBonusEnabled = TextUtils.isEmpty(addressText);
        }
    }


    @Override
    public void onMenuScreenRequested() {
        openMenuScreen();
    }


    @Override
    public void onResetToDeparture() {
        if (mainMenu != null) {
            OrderManager2.getInstance().resetRoute();
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.onContentReady();
        }

        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.onContentReady();
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
        selectAddressType(AddressType.DEPARTURE);
        refreshAddressPanel();
        refreshCostPanel();
        refreshRouteOnMap();
    }


    @Override
    public void onMapRefreshRequested() {
        if (mapView != null) {
            mapView.onContentReady();
        }
    }


    public OrdersHistoryActivity.CloseCallback getOrdersHistoryCallback() {
        return () -> refreshMainViews();
    }


    @Override
    public void onMenuHeightChanged() {
        if (mapView != null && mainMenu != null) {
            // The map's bottom padding follows the menu's current height, then the map content is
            // refreshed.
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
            mapView.onContentReady();
        }
    }


    @Override
    public void onRouteTransportRequested() {
        // Both the config switch and the client's own flag must be on; otherwise nothing happens
        // and no loading state is shown.
        if (ConfigManager.getInstance().isRouteTransportEnabled()) {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
            if (clientInfo != null && clientInfo.isUseRouteTransport()) {
                RouteManager routeManager = RouteManager.getInstance();
                showRouteTransportLoading();
                // Earlier route subscriptions are disposed and the stored routes reset before a
                // new subscription is made.
                disposeRouteSubscriptions();
                AppConfig.getInstance().resetRoutes();
                // The steps run in this order: each emitted route list is mapped to a selected
                // index, that index goes to onRouteIndexReceived, then routes are loaded for it,
                // filtered, sorted and passed to showRoutes. Any error in the chain goes to
                // onRoutesError.
                Disposable disposable = AppConfig.getInstance().observeRoutes()
                        .flatMap(routes -> toRouteIndex(routeManager, (List) routes))
                        .subscribeOn(Schedulers.io())
                        .delay(500L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(selected -> onRouteIndexReceived(this, (Integer) selected))
                        .subscribeOn(Schedulers.io())
                        .flatMap(selected -> loadRoutes(routeManager, (Integer) selected))
                        .flatMap(routes -> filterRoutes(routeManager, (List) routes))
                        .flatMap(routes -> sortRoutes(routeManager, (List) routes))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(routes -> showRoutes(this, routeManager, (List) routes),
                                throwable -> onRoutesError(this, (Throwable) throwable));
                // Adding it here means onDestroy disposes it along with the others.
                disposables.add(disposable);
            }
        }
    }


    public boolean isMainMenuExpanded() {
        return mainMenu != null && mainMenu.isExpanded();
    }


    @Override
    public void onMapIdle() {

    }


    @Override
    public void onBottomPanelLayoutChanged() {
        AnimationUtils2.moveToBottomOffset(bottomPanel, calculateBottomPanelOffset());
        updateMapBottomOffset(calculateBottomPanelOffset());
        animatePanels(true);
    }


    @Override
    public void onPaymentCardsChanged() {
        super.onPaymentCardsChanged();
        if (OrderManager2.getInstance().getUncreatedOrder() != null)
            OrderManager2.getInstance().getUncreatedOrder().setSelectedCrew(null);
        if (PaymentManager.getInstance().isCardPaymentEnabled() &&
                mainMenu != null)
            mainMenu.dispatchOrderEvent(OrderEvent.SELECTING_PAYMENT_OPTIONS);
    }


    @Override
    public void showMainScreenCrews() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
            mapView.onContentReady();
        }
    }


    @Override
    public void onShowMessage(int messageRes) {
        showViewMessage(getRootView(), messageRes, false);
    }


    @Override
    public void onCrewInfoRequested() {
        showCrewInfo();
    }


    @Override
    protected void resumeOrderChecks() {
        // The running-state guard makes repeated resumes start the checks only once;
        // pauseOrderChecks guards stopping the same way.
        if (!isOrderCheckRunning()) {
            startOrderChecks();
        }
    }


    @Override
    public void onAddCardRequested(String url) {
        AddCardActivity.startWithAuthPath(this, url);
    }


    @Override
    public void onDataChanged() {
        mainMenu.onContentReady();
    }


    @Override
    protected void pauseOrderChecks() {
        if (isOrderCheckRunning()) {
            stopOrderChecks();
        }
    }


    @Override
    public void onCrewTypeChanged() {
        if (pinView != null) {
            pinView.setStandardMode(!ConfigManager.getInstance().isRouteTransportEnabled());
        }
        if (mainMenu != null) {
            mainMenu.updateCrewTypes();
        }
        if (mapView != null) {
            mapView.onContentReady();
            if (RouteManager.getInstance().isRouteSelected()) {
                mapView.setTouchedByUser(false);
            }
        }
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isDelivery = false;
        CrewType tabCrew = CrewTypeManager.getInstance().getTabCrewType();

        if(tabCrew != null && tabCrew.isDeliveryType()) {
            isDelivery = true;
        }

        // Crew types inside a super group skip the pin, panel and route reset below, even when
        // they are delivery or partner types.
        if (crewType != null && !crewType.isInSuperGroup()) {
            if (crewType.isDeliveryType() || crewType.isPartnerType()) {
                if (pinView != null) {
                    // The pin goes back to nothing selected only when the departure time was just
                    // set and the tab crew type is not a delivery type; otherwise the display is
                    // reset for the new crew type.
                    if (departureTimeSetNow && !isDelivery) {
                        AnimationUtils2.animateVisibility(pinView, true, () -> resetToNothingSelected());
                    } else {
                        AnimationUtils2.animateVisibility(pinView, true, () -> resetDisplayForCrew(crewType));
                    }
                }
                if (bottomPanel != null) {
                    AnimationUtils2.animateVisibility(bottomPanel, true, null);
                }
                OrderManager2.getInstance().resetRoute();
                if (mapView != null) {
                    mapView.onContentReady();
                }
            }
        }
        // The flag is one-shot: it is cleared on every crew type change, whichever branch ran
        // above.
        departureTimeSetNow = false;
        // Bus types subscribe to promotions and hide bonuses. Every other type drops route
        // subscriptions, and bonuses are only ever shown here, never hidden.
        if (crewType != null && crewType.isBusType()) {
            subscribeToPromotions();
            AnimationUtils2.animateVisibility(bonusesLayout, false, null);
        } else {
            disposeRouteSubscriptions();
            if (isBonusAvailable()) {
                AnimationUtils2.animateVisibility(bonusesLayout, true, null);
            }
        }
        if (mapView != null) {
            mapView.onContentReady();
        }
        // With special transport active, the route and auction are always reset whatever the crew
        // type. In the other branch the auction is reset only when there is no crew type or it
        // cannot use auction orders.
        if (JaldaToRepository.getInstance().isActive()) {
            AnimationUtils2.animateVisibility(arrivalGroupView, false, null);
            OrderManager2.getInstance().resetRoute();
            if (pinView != null) {
                AnimationUtils2.animateVisibility(pinView, true, () -> resetToNothingSelected());
            }
            if (bottomPanel != null) {
                AnimationUtils2.animateVisibility(bottomPanel, true, null);
            }
            disposeRouteSubscriptions();
            cancelCreatedOrdersSubscription();
            if (mapView != null) {
                mapView.onContentReady();
            }
            PaymentManager.getInstance().setAuction(false);
            PaymentManager.getInstance().setAuctionCost(0.0);
            if (mainMenu != null) {
                mainMenu.resetAuction();
            }
        } else {
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
                AnimationUtils2.animateVisibility(arrivalGroupView, false, null);
            } else if (isOrderSectionVisible() && !hasActiveOrder() && !hasPreOrder()
                    && crewType != null && !crewType.isBusType()) {
                AnimationUtils2.animateVisibility(arrivalGroupView, true, null);
            } else {
                AnimationUtils2.animateVisibility(arrivalGroupView, false, null);
            }
            disposeRouteSubscriptions();
            cancelCreatedOrdersSubscription();
            resetOrderState();
            updateWaitTimeInfo();
            if (crewType == null || !crewType.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuction(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
                if (mainMenu != null) {
                    mainMenu.resetAuction();
                }
            }
        }
        updateShortcuts2();
        currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (mainMenu != null && mainMenu.isCrewGroupSelected()) {
            logCrewGroupSelect();
        }
        if (crewTypesSwitch != null && crewType != null && !crewType.isBusType() &&
                crewTypesSwitch.getVisibility() == View.VISIBLE) {
            updateCrewTypesSwitch();
        }
        // The previous crew type is recorded only after all steps above, so they still read the
        // earlier value.
        CrewTypeManager.getInstance().setPreviousCrewType(crewType);
    }


    @Override
    public void onOrderButtonStateChanged(boolean isOrderButtonEnabled) {
        if (isOrderSectionVisible() && !JaldaToRepository.getInstance().isActive()) {
            if (arrivalGroupView != null) {
                // The arrival group is visible only when the order section is visible, special
                // transport is off, the button is enabled and ordering is allowed now. In every
                // other case it is GONE.
                arrivalGroupView.setVisibility(isOrderButtonEnabled && isOrderAllowedNow() ? View.VISIBLE : View.GONE);
            }
        } else if (arrivalGroupView != null) {
            arrivalGroupView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        if(displayingType!=null){
            switch (displayingType){
                case SELECTING_ARRIVAL_ADDRESS:
                case SELECTING_DEPARTURE_ADDRESS:
                    // The current order must be non-null whenever an address is being selected.
                    boolean isMovedChanged = OrderManager2.getInstance().getUncreatedOrder().isAddressChanged();
                    if (pinView != null && isMovedChanged) {
                        // The changed flag is cleared even while an order is being edited. In that
                        // case the pin reset is skipped, not retried later.
                        OrderManager2.getInstance().getUncreatedOrder().setAddressChanged(false);
                        if (!OrderManager2.getInstance().isOrderEditMode()) {
                            pinView.reset();
                            disposeRouteSubscriptions();
                            cancelCreatedOrdersSubscription();
                            updateWaitTimeInfo();
                        }
                    }
                    // The drawer is unlocked only in NOTHING_SELECTED; a null type leaves the lock
                    // as it was.
                    lockDrawerMenu();
                    break;
                case NOTHING_SELECTED:
                    unlockDrawerMenu();
                    break;
                default:
                    lockDrawerMenu();
                    break;
            }
        }
    }


    @Override
    public void onArrivalAddressRequested() {
        mainMenu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        mainMenu.onContentReady();
    }


    protected void onFamilyChanged() {
        if (mainMenu != null) {
            mainMenu.reloadFamily();
        }
    }


    @Override
    public void onOrderAvailabilityChanged() {
        if (arrivalGroupView != null && !isArrivalSelecting()) {
            arrivalGroupView.setVisibility(isOrderAllowedNow() ? View.VISIBLE : View.GONE);
        }
    }


    public void updatePinAnimation() {
        if (isDepartureSelecting()) {
            // The pending delayed refresh is dropped before the pin is lifted. A pin that is
            // already lifted is left alone.
            delayHandler.removeCallbacks(delayRunnable);
            if (pinView != null && !pinView.isLifted())
                pinView.liftPinThen(true, this::onPinRefreshRequested);
        } else {
            if (isPreScreenShown()) {
                // A new Handler() binds to the calling thread's looper; the pre-screen refresh
                // runs 1750 ms later.
                new Handler().postDelayed(this::refreshPreScreen, 1750L);
            }
        }
    }


    public void animatePanels(boolean animate) {
        // Only views that are currently VISIBLE are scaled, and the back-to-pre-screen layout only
        // when that feature is on. All these views must already be set up.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            animateViewScale(bottomPanel, animate);
        }
        if (ordersButton.getVisibility() == View.VISIBLE) {
            animateViewScale(ordersButton, animate);
        }
        if (bottomSheetView.getVisibility() == View.VISIBLE) {
            animateViewScale(bottomSheetView, animate);
        }
        if (arrivalGroupView.getVisibility() == View.VISIBLE) {
            animateViewScale(arrivalGroupView, animate);
        }
        if (OrderManager2.getInstance().isPreScreenEnabled() &&
                backToPreScreenLayout.getVisibility() == View.VISIBLE) {
            animateViewScale(backToPreScreenLayout, animate);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            animateViewScale(crewTypesSwitch, animate);
        }
        if (bonusesLayout.getVisibility() == View.VISIBLE) {
            animateViewScale(bonusesLayout, animate);
        }
    }


    public void setDepartureTimeSetNow(boolean departureTimeSetNow) {
        this.departureTimeSetNow = departureTimeSetNow;
    }


    @Override
    public void onPositionChanged(MapGeoPosition position) {
        // Moving the map disables the address button while the panel is visible; onScreenReady
        // enables it again.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            setAddressButtonEnabled(false);
        }
        if (isPreScreenShown()) {
            // While the pre-screen is shown, a lifted pin is lowered and its state updated only
            // when the menu is hidden; otherwise the pin is dropped.
            if (pinView != null && pinView.isLifted() && isMenuHidden()) {
                pinView.drop(this::updatePinState);
            } else if (pinView != null) {
                pinView.drop(null);
            }
        }

        if (mainMenu != null) {
            mainMenu.setExpanded(false);
        }
    }


    @Override
    public void onFundsFillingRequested() {
        FundsFillingActivity.start(this, this::onFundsFilled);
    }


    @Override
    public void onMenuActionRequested()  {
        performMenuAction();
    }


    @Override
    public void onTabsLayoutChanged(MenuTabsAndButtonView view) {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && !crewType.isBusType()) {
            // getDimension returns pixels as a float; the cast truncates it. Bus types skip the
            // tab animation entirely.
            int bottomOffset = (int) getResources().getDimension(R.dimen.normal_margin);

            AnimationUtils.animateMenuTabs(view,
                    bottomPanel,
                    OrderManager2.getInstance().isPreScreenEnabled() ? backToPreScreenLayout : null,
                    JaldaToRepository.getInstance().isActive(),
                    AnimationUtils.calculateMenuOffset(AnimationUtils.getViewHeight(view.getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(),
                            bottomOffset)
            );
        }
    }


    // Simulates a tap by sending a down and an up event.
    @Override
    public void onTap(MotionEvent ev) {
        // The same MotionEvent is reused, so after this method its action is ACTION_UP whatever it
        // was before.
        ev.setAction(MotionEvent.ACTION_DOWN);
        forwardTouchEvent(ev);
        ev.setAction(MotionEvent.ACTION_UP);
        forwardTouchEvent(ev);
    }


    @Override
    public void onCostUpdateRequested() {
        if (JaldaToRepository.getInstance().isActive()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCost();
            return;
        }

        // With special transport active, or with neither a departure address nor departure
        // coordinates, the cost is shown as determinate at once and no load is scheduled.
        if (OrderManager2.getInstance().getDepartureAddress() == null
                && !OrderManager2.getInstance().hasDepartureCoordinates()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCost();
            return;
        }

        // The previous subscription is disposed before a new load is scheduled, so an older result
        // cannot arrive after a newer request.
        if (lastOrderState != null) {
            lastOrderState.dispose();
            lastOrderState = null;
        }
        if (ConfigManager.getInstance().isRouteTransportEnabled()) {
            if (mainMenu != null) {
                mainMenu.setCostLoading(true);
            }
        }
        // Cancelling first means repeated requests leave only the latest load pending.
        cancelPendingRunnable();
        scheduleInitialLoad();
    }


    /**
     * Открываем маркет с нашим приложением.
     */
    @Override
    public void openMarket() {
        PackageManager manager = getApplicationContext().getPackageManager();
        // The market URI is built from this app's own package name.
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed app handles the market scheme. The error
        // is shown only while the screen is active.
        if (rateIntent.resolveActivity(manager) != null) {
            startActivity(rateIntent);
            // The finish is posted to the main looper, so it runs after startActivity has
            // returned.
            new Handler(Looper.getMainLooper()).post(this::finishWithResult);
        } else {
            if (isScreenActive()) {
                showViewMessage(getRootView(), R.string.play_market_not_exists_error_msg, true);
            }
        }
    }


    @Override
    protected void onScreenReady() {
        if (isScreenActive()) {
            setAddressButtonEnabled(true);
            if (CrewTypeManager.getInstance().isAutoCrewSelection()) {
                // The auto-select event fires only when the screen is active and auto-select is
                // enabled.
                eventSubject.onNext(Boolean.TRUE);
            }
        }
    }


    @Override
    public void onDrawerRequested() {
        openDrawer();
    }


    @Override
    public boolean checkClientEmail() {
        // Only the auth token is checked, not the address itself. Without a token the dialog is
        // shown and false is returned.
        if (!hasAuthToken()) {
            ResultDialog dialog = new ResultDialog(ResultDialog.ResultType.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), null, this);
            return false;
        }
        return true;
    }


    @Override
    public void setBottomPanelShown(boolean changeMode) {
        // The non-short-circuit & always calls canChangeAddress(), even when changeMode is false.
        // The panel is visible only when both are true.
        boolean enable = changeMode & OrderManager2.getInstance().canChangeAddress();
        bottomPanel.setVisibility(enable ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onMapTouched() {
        List routes = AppConfig.getInstance().getRoutes();
        // The pin is reset only when a non-empty route list is stored.
        if (routes != null && !routes.isEmpty())
            pinView.reset();

        if ((isDepartureSelecting() || isPreScreenShown())) {
            // The menu collapses and the panels animate only on the first move; once the flag is
            // set, later moves skip this.
            if (!isCrewListShown) {
                mainMenu.collapse();
                animatePanels(false);
            }
            isCrewListShown = true;
            delayHandler.removeCallbacks(delayRunnable);
        }
        if (!pinView.isLifted())
            pinView.lift(true);
    }


    public void showJaldaToOptions() {
        mainMenu.setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenu.onContentReady();
    }


    @Override
    public void onFamilyRequested() {
        FamilyActivity.start(this, this::onFamilyChanged);
    }


    @Override
    public void onPaymentOptionSelected(boolean requestInvoice, boolean launchAuth) {
        if (launchAuth) {
            // Auth is launched only when the menu exists, so the menu event can be dispatched with
            // it.
            if (mainMenu != null) {
                AuthActivity.startWithMode(MainActivity.this, false);
                mainMenu.dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
            }
        } else {
            if (requestInvoice) {
                // No invoice is created without the map view or client info, or when the requested
                // value is zero or negative.
                if (mapView == null) {
                    return;
                }
                double paymentRequestValue = mainMenu.getInvoiceRequestValue();
                ClientInfo client = ClientManager.getInstance().getClientInfo();
                if (client != null && paymentRequestValue > 0) {
                    CreateInvoiceParam createInvoiceParam = new CreateInvoiceParam(client.getId(), paymentRequestValue);
                    createInvoice(createInvoiceParam);
                }
            } else {
                if (mainMenu != null) {
                    mainMenu.resetInvoice();
                    mainMenu.dispatchOrderEvent(OrderEvent.SELECTING_PAYMENT_OPTIONS);
                }
            }
        }
    }


    public void onMenuRefreshRequested() {
        if (mainMenu != null)
            mainMenu.refreshList();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK results are handled. 421, 422 and 42 exclude each other, while 457 is
            // checked separately from that chain.
            if (requestCode == 421) {
                if (mainMenu != null) {
                    mainMenu.onLocationResolved();
                }
            } else if (requestCode == 422) {
                handleIntentUri(data);
            } else if (requestCode == 42) {
                handleGpayResult(data);
            }

            if (requestCode == 457) {
                Bundle extras = data.getExtras();
                // Client info is reloaded only when the extras carry change=true; missing extras
                // or false leave it alone.
                if (extras != null && extras.getBoolean("change")) {
                    if (mainMenu != null) {
                        mainMenu.reloadClientInfo();
                    }
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The menu gets the first chance to consume back; with no menu, or when it declines, the
        // screen handles it.
        if (mainMenu == null || !mainMenu.handleBackPressed()) {
            handleBackPress();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            // Only the night bits of uiMode are compared. In SYSTEM mode both night and day are
            // followed, and any other value, such as undefined, leaves the theme as it was.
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
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        if (mainMenu != null) {
            mainMenu.setNeedToUpdateList(true);
        }
        // Cached theme colors are dropped before the activity is recreated. recreate() runs after
        // every configuration change that reaches this method, even when the night mode did not
        // change.
        ThemeHelper.refresh();
        super.onConfigurationChanged(newConfig);
        recreate();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenType(MenuActivity.ScreenType.MAIN_ACTIVITY);
        setContentLayout(R.layout.activity_main_drawer);
        findViewById(R.id.main_side_menu_button).setOnClickListener(v -> onDrawerRequested());

        if (PromoCodeManager.getInstance().hasPendingPromoCode()) {
            applyPendingPromoCode();
            // The pending promo code is applied at once, and onMenuResumed is posted 2000 ms
            // later.
            new Handler().postDelayed(this::onMenuResumed, 2000L);
        }

        AddressSearch.getInstance().setNeedsRefresh(true);
        initMapView();
        findBaseViews();
        initBonusesButton();
        initPinView();
        initMapListeners();
        initWaitProgressViews();

        setupReferralButton();

        initHandlers();

        loadCustomizationAndTaxi();

        updateDisplayingState();

        loadTiles();
        observeMapHeight();
        observeVtmInfo();
        initMenu();
        logPreScreenOpen();

        subscribeDebouncedState();
        loadOrderStatus();
        initOrderProgressViews();

        initNoGpsView();
        registerGpsReceiver();
        initCrewTypesSwitch();
        // The switch is set up before it is updated, and the bonuses panel is updated before its
        // visibility is set.
        updateCrewTypesSwitch();
        updateBonusesPanel();
        updateBonusesVisibility();
    }


    @Override
    protected void onDestroy() {
        ErrorLogger.getInstance().log(MainActivity.class, "onDestroy");
        // Subscriptions are disposed first, before any view or handler is released.
        disposables.dispose();
        lastOrderState = null;

        cancelPendingRunnable();
        cancelDismissCallback();
        cancelDelayedRefresh();
        if (mainMenu != null) {
            mainMenu.releaseResources();
        }

        if (mapView != null) {
            mapView.release();
            // Nulling the map view makes the null checks elsewhere skip it; onNewIntent also
            // treats null as a signal to rebuild the map.
            mapView = null;
        }
        // Callbacks are removed only when both the handler and its runnable are set; both are then
        // nulled together.
        if (departureHandler != null && departureRunnable != null) {
            departureHandler.removeCallbacks(departureRunnable);
            departureHandler = null;
            departureRunnable = null;
        }
        if (cityInfoHandler != null && pendingRunnable != null) {
            cityInfoHandler.removeCallbacks(pendingRunnable);
            cityInfoHandler = null;
            pendingRunnable = null;
        }
        LocationProvider.getInstance().stopUpdates();

        com.bumptech.glide.Glide.get(this).clearMemory();
        // super.onDestroy() runs last, after all of this screen's resources are released.
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Because autoRouteBlocked is static, a flag set by any instance resets this menu to
        // nothing selected.
        if (autoRouteBlocked && mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.onContentReady();
        }
        if (JaldaToRepository.getInstance().isActive() && mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.onContentReady();
        }
        AddressSearch.getInstance().setNeedsRefresh(true);
        reloadIntentData();

        if (PromoCodeManager.getInstance().hasPendingPromoCode()) {
            applyPendingPromoCode();
            if (pinView != null) {
                pinView.onContentReady();
            }
        }

        // The map is rebuilt when it was released or never finished initializing.
        if (mapView == null || !mapView.isInitialized()) {
            detachMapView();
            initMapView();
        }

        ensureDisplayingType();
        applyAddressSelectionType(mapView.getAddressSelectionType());
        scheduleDelayedUpdate();
        if (isFeatureEnabled()) {
            // The pending city and its info are cleared before the city list is reloaded.
            DisplayState.getInstance().setPendingCity(null);
            DisplayState.getInstance().setPendingCityInfo(null);
            loadCityList();
        }
    }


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

        loadVelvaDex();
        // After a new sign-in no client account is known yet (onNewIntent reloads only several):
        // the accounts and their payment settings load now.
        if (hasAuthToken() && ClientManager.getInstance().getClients().isEmpty()) {
            loadCityList();
        }
        updatePinVisibility();
        updateBottomPanelVisibility();
        if (OrderManager2.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            bottomPaddingLocked = true;
        }
        updateDepartureFromPosition();

        updateSwitchVisibility();

        // Initial positioning is skipped entirely when a promo is active or a preliminary or
        // loaded order exists, so the map does not move away from that order.
        if (!PromoCodeManager.getInstance().isPromoActive()
                && !OrderManager2.getInstance().isPreliminaryCostReady()
                && !OrderManager2.getInstance().hasCreatedOrder()) {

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
                        centerMapOnCity(true);
                    }
                } else {
                    centerMapOnCity(true);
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
        setAnchorView(bottomPanel);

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
            mapView.subscribeToRefreshTimer();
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
                && !RouteManager.getInstance().isRouteTransportMode()
                && !JaldaToRepository.getInstance().isActive()
                && !CrewTypeManager.getInstance().isJaldaToSelected();

        if (isButtonReturnToMainDisplayed) {
            backToPreScreenLayout.setVisibility(View.VISIBLE);
        } else {
            backToPreScreenLayout.setVisibility(View.GONE);
        }

        // News opens on start only when there is news, the schedule allows it now, and the setting
        // is on; all three are required.
        if (NewsManager.getInstance().hasEntries()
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
            if (mainMenu.getDisplayingType() == DisplayingType.BUS_SELECTED
                    && !RouteManager.getInstance().isRouteTransportMode()
                    && currentCrew != null
                    && !currentCrew.isBusType()
                    && !currentCrew.isJaldaTo()) {
                mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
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
            mapView.cancelRefreshTimer();
            mapView.onMapStop();
            mapView.hideMarkers();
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

        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteTransportMode(false);
        RouteManager.getInstance().clearRoutes();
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
        AddressBeforeCreating origin = OrderManager2.getInstance().getDraftDeparture();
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
                moveMapToPosition(getDefaultMapPosition());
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
            ResultDialog errorInfoDialogFragment =
                    new ResultDialog(ResultDialog.ResultType.NO_MAIL_ERROR);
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
                & !RouteManager.getInstance().isRouteTransportMode()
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
                isOnlyJaldaTo() ? eSpecialButton : null,
                isOnlyJaldaTo() ? eRepeatedOrder : null,
                bottomPanel,
                OrderManager2.getInstance().isPreScreenEnabled() ? backToPreScreenLayout : null,
                overlayTop,
                infoHeight,
                effectiveMenuHeight,
                createExpandEndListener(
                        isOnlyJaldaTo() ? eSpecialButton : null,
                        isOnlyJaldaTo() ? eRepeatedOrder : null,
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
    public void onCrewTypeSelected(CrewTypesSwitch.SwitchMode option) {
        if (crewTypesSwitch != null && option != null) {
            crewTypesSwitch.setSelection(option);
            crewTypesSwitch.refresh();
        }
        // Special transport makes the order a bundle at the place already picked and opens its
        // request with the menu's tabs (a bundle has no pre-screen); the usual taxi goes back to
        // an order now from that place, the request closed.
        AddressBeforeCreating departure = OrderManager2.getInstance().getDepartureAddress();
        if (option == CrewTypesSwitch.SwitchMode.SPECIAL && mainMenu != null) {
            onTaxiSelected();
            OrderManager2.getInstance().setDepartureAddress(departure);
            mainMenu.showTabs();
            mainMenu.open(OrderEvent.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else if (option == CrewTypesSwitch.SwitchMode.AUTO && JaldaToRepository.getInstance().isActive()
                && mainMenu != null) {
            onOrderNowSelected();
            OrderManager2.getInstance().setDepartureAddress(departure);
            mainMenu.onConfirmed();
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
            int lastArrivalAddressIndex = OrderManager2.getInstance().getSelectedStopIndex();
            AddressBeforeCreating destination = OrderManager2.getInstance().getUncreatedOrder().
                    getDestinationAddressAtIndex(lastArrivalAddressIndex);

            // The camera moves only when the selected destination has coordinates; otherwise it
            // stays where it is.
            if (destination != null && destination.withCoordinates()) {
                mapView.centerOnAddressType(AddressType.ARRIVAL);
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
                    .show(AlertDialogs.Builder.defaultStyle());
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
                        pinView.refreshPoint(false);
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refreshPoint(false);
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
                            pinView.refreshPoint(false);
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refreshPoint(false);
                        }
                    }
                }
            } else if (isKnownCity(actualCity)) {
                if (!isArrivalSelecting()) {
                    if (!isOrderAvailableHere()) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refreshPoint(false);
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refreshPoint(false);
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
                isOnlyJaldaTo() ? eSpecialButton : null,
                isOnlyJaldaTo() ? eRepeatedOrder : null,
                bottomPanel,
                OrderManager2.getInstance().isPreScreenEnabled() ? backToPreScreenLayout : null,
                mainMenu.getTabsAndButtonView(),
                overlayBottom,
                effectiveMenuHeight,
                createCollapseEndListener(isOnlyJaldaTo() ? eSpecialButton : null,
                        isOnlyJaldaTo() ? eRepeatedOrder : null,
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
        AddressType addressType = SavedAddressesProvider.getInstance().getAddressType();
        OrderManager2 orderManager = OrderManager2.getInstance();
        if (addressType != null) {
            switch (addressType) {
                case DEPARTURE:
                    startSelectingDeparture();
                    break;
                case ARRIVAL:
                    int destinationIndex = orderManager.getSelectedStopIndex();
                    // -1 means no destination is selected, so the last one is used. With 3
                    // destinations, -1 becomes 2, which is not below 2, so card payment
                    // confirmation runs; index 0 opens the arrival screen. With no destinations,
                    // -1 stays -1 and also leads to confirmation.
                    if (destinationIndex == -1) {
                        destinationIndex = OrderManager2.getInstance().getUncreatedOrder().getDestinationAddressesCount() - 1;
                    }

                    if (destinationIndex < OrderManager2.getInstance().getUncreatedOrder().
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


    /** The menu's order button: the order is created from what the menu holds. */
    @Override
    public void onCreateOrderRequested() {
        // With special transport on, the order is a bundle: it is made and followed on its own screen.
        if (JaldaToRepository.getInstance().isActive()) {
            loadCrewOptions(isJaldaToAvailable());
            return;
        }
        createOrder();
    }


    @Override
    public void onDestinationAddressSelecting() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
            AddressBeforeCreating addressBeforeCreating = OrderManager2.getInstance().getFirstDestinationAddress();

            // Moves to the arrival only when the first destination has coordinates.
            if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                mapView.centerOnAddressType(AddressType.ARRIVAL);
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


    // ---- Helpers the merged pieces call: stream forwarders, retry checks and small view steps ----

    private long startedAt;
    private ViewGroup mainLayout;

    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** Network failures and time-outs are worth another try; anything else is logged and dropped. */
    private boolean isRetryableError(Throwable error) {
        boolean retry = error instanceof java.io.IOException || error instanceof java.util.concurrent.TimeoutException;
        if (!retry) {
            ErrorLogger.getInstance().log(error);
        }
        return retry;
    }

    private static boolean isRetryableError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean shouldRetry(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean retryCondition(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean requestRetryCondition(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean isOrderTimeoutError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean isCityTimeoutError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean isLoadTimeoutError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean onOrderRetryError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean onPaymentRetryError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean handleOrderSubmissionError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    /** An order request error is retried only while it is a network failure, never a server answer. */
    private static boolean isOrderError(MainActivity activity, Throwable error) {
        return !(error instanceof OrderRequestException) && activity.isRetryableError(error);
    }

    /** Errors the screen itself deals with: an expired session goes to sign-in, network errors retry. */
    private boolean isHandledError(Throwable error) {
        if (error instanceof AuthProvider.TokenException) {
            onUnauthorized();
            return false;
        }
        return isRetryableError(error);
    }

    private boolean handleNetworkError(Throwable error) {
        return isRetryableError(error);
    }

    private boolean handleOrderError(Throwable error) {
        if (error instanceof OrderRequestException) {
            ErrorLogger.getInstance().log(error);
            return false;
        }
        return isHandledError(error);
    }

    private void handleAuthError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        if (error instanceof AuthProvider.TokenException) {
            onUnauthorized();
        }
    }

    private Publisher delayRetries(Flowable errors, io.reactivex.rxjava3.functions.Predicate check) {
        return errors.filter(check).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private Publisher createOrdersRetry(Flowable errors) {
        return delayRetries(errors, error -> isRetryableError((Throwable) error));
    }

    private Publisher createTransportRetry(Flowable errors) {
        return delayRetries(errors, error -> isRetryableError((Throwable) error));
    }

    private Publisher withCrewTimeout(Flowable errors) {
        return delayRetries(errors, error -> handleOrderError((Throwable) error));
    }

    private Publisher withErrorTimeout(Flowable errors) {
        return delayRetries(errors, error -> isHandledError((Throwable) error));
    }

    private static Publisher applyRetryTimeout(MainActivity activity, Flowable errors) {
        return activity.delayRetries(errors, error -> activity.isRetryableError((Throwable) error));
    }

    private static Publisher handleNoRoutesError(MainActivity activity, Flowable errors) {
        return activity.delayRetries(errors, error -> isOrderError(activity, (Throwable) error));
    }

    private static Publisher retryAuthorizedOrders(MainActivity activity, Flowable errors) {
        return activity.createOrdersRetry(errors);
    }

    private static Publisher retryJaldaTo(MainActivity activity, Flowable errors) {
        return activity.createTransportRetry(errors);
    }

    private static Publisher retryMainScreenSource(MainActivity activity, Flowable errors) {
        return activity.delayRetries(errors, error -> activity.isRetryableError((Throwable) error));
    }

    private static Publisher retryMainScreenDetails(MainActivity activity, Flowable errors) {
        return activity.delayRetries(errors, error -> activity.isRetryableError((Throwable) error));
    }

    private static Publisher retryPreliminaryCost(MainActivity activity, Flowable errors) {
        return activity.delayRetries(errors, error -> activity.isRetryableError((Throwable) error));
    }

    private static void logErrorSilently(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private static void logIgnoredError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private static void noOp() {
    }

    // ---- Stream results passed back to the screen ----

    private static void forwardAuthorizedOrdersLoaded(MainActivity activity, List list) {
        activity.onPendingOrdersLoaded(list);
    }

    private static void forwardOrdersLoaded(MainActivity activity, List list) {
        activity.onItemsLoaded(list);
        activity.updateOrdersCount();
    }

    private static void forwardOrderStateChanged(MainActivity activity, Boolean changed) {
        if (Boolean.TRUE.equals(changed)) {
            activity.refreshOrderState();
        }
    }

    private static void forwardPreliminaryCostLoaded(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryCostLoaded(info);
    }

    private static void forwardPreliminaryCostError(MainActivity activity, Throwable error) {
        activity.onCostError(error);
    }

    private static void forwardPreliminaryCostUpdated(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo2(info);
    }

    private static void forwardPreliminaryCostUpdateError(MainActivity activity, Throwable error) {
        activity.onPreliminaryInfoError(error);
    }

    private static void forwardTimeZoneLoaded(MainActivity activity, TaxophoneTimeZone zone) {
        activity.onTimeZoneChanged(zone);
    }

    private static void onPreliminaryInfoLoaded(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    private static void onPreliminaryInfoError(MainActivity activity, Throwable error) {
        activity.onPreliminaryInfoError(error);
    }

    private void onPreliminaryInfo(OrderPreliminaryInfo info) {
        onPreliminaryInfo2(info);
    }

    private void onPreliminaryCostUpdated() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setCostLoaded(true);
            menu.setCostLoading(false);
            menu.hideProgressCost();
        }
        isCostLoading = false;
    }

    private void onCountChanged(int count) {
        crewCount = count;
        updateAvailableCrewsCount();
    }

    private void onLoadError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        hideWorkInProgress();
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setLoadingState(false);
        }
    }

    private void onRequestError(Throwable error) {
        showRequestError(error);
    }

    private void onRouteLoadError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setLoadingState(false);
        }
        updateRoutePanel();
    }

    private void onJaldaToLoaded(List list) {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setJaldaToItems(list);
        }
        updateBadge();
    }

    private static void onActivityEvent(MainActivity activity, OrderEvent event) {
        if (event != null) {
            activity.refreshOrderState();
            activity.updateOrdersCount();
        }
    }

    private static void onNewsCountChanged(MainActivity activity, Integer count) {
        View badge = activity.newsBadge;
        if (badge != null) {
            badge.setVisibility(count != null && count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private static void onEventDebounced(MainActivity activity, Boolean refresh) {
        if (Boolean.TRUE.equals(refresh)) {
            activity.refreshMainViews();
        }
    }

    private static void onDeepLinkLoaded(MainActivity activity, String promoCode) {
        if (!TextUtils.isEmpty(promoCode)) {
            PromoCodeManager.getInstance().setPendingCode(promoCode);
            activity.applyPromoCode();
        }
    }

    private static void onLastAddressLoaded(MainActivity activity, HistoryAddress address) {
        if (address != null) {
            activity.setDestinationFromHistory(address);
        }
    }

    private static void onInvoiceError(MainActivity activity, Throwable error) {
        activity.showRequestError(error);
    }

    private static void onCrewPricesLoaded(MainActivity activity, List prices) {
        MainMenuView2 menu = activity.mainMenu;
        if (menu != null) {
            menu.setJaldaToItems(prices);
            menu.setInteractionEnabled(true);
        }
    }

    private static void onCrewOptionsError(MainActivity activity, Throwable error) {
        activity.handleCrewError(error);
    }

    private static void onGpayOrderCreated(MainActivity activity, OrderForCreatingResponse response) {
        activity.storeLastOrderId();
    }

    private static SingleSource confirmGpayOrder(MainActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return payForCreatedOrder(activity, manager, response);
    }

    private static void onGpayOrderConfirmed(MainActivity activity, Boolean success) {
        activity.hideWorkInProgress();
        OrderManager2.getInstance().setGpayFlow(false);
        if (Boolean.TRUE.equals(success)) {
            activity.routeToNextScreen();
        } else {
            activity.showRequestError(new IllegalStateException("Google Pay payment was not confirmed"));
        }
    }

    private static void onGpayOrderError(MainActivity activity, Throwable error) {
        OrderManager2.getInstance().setGpayFlow(false);
        activity.onOrderCreationFailed(error);
        MainMenuView2 menu = activity.mainMenu;
        if (menu != null) {
            menu.setLoadingState(false);
        }
    }

    private static void onMainScreenDataLoaded(MainActivity activity, Map data) {
        activity.setCrewGroupCount(data);
        activity.mainMenuLoaded = true;
    }

    private static void onMainScreenDataError(MainActivity activity, Throwable error) {
        ErrorLogger.getInstance().log(error);
        activity.setCrewGroupCount(null);
    }

    private static void loadMainScreenDetails(MainActivity activity, List items) {
        activity.crewGroupCount = items == null ? 0 : items.size();
    }

    /** Groups the loaded items by crew group id: group id -> items of that group. */
    private static SingleSource toMainScreenMap(MainActivity activity, List items) {
        Map grouped = new HashMap();
        if (items != null) {
            for (Object item : items) {
                Object key = item instanceof CrewInfo ? (Object) ((CrewInfo) item).getCrewGroupId() : item;
                List group = (List) grouped.get(key);
                if (group == null) {
                    group = new ArrayList();
                    grouped.put(key, group);
                }
                group.add(item);
            }
        }
        return Single.just(grouped);
    }

    private static void resolveMainScreenMap(MainActivity activity, Map map) {
        activity.crewGroupCount = map == null ? 0 : map.size();
    }

    private static void onCustomizationLoaded(MainActivity activity, HashMap map) {
        activity.onCustomizationMapReady(map);
    }

    private void onCustomizationError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        showCustomizationError();
    }

    private void onDepartureAddressError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        AddressSearch.getInstance().setSearching(false);
        onGeocodingFinished();
    }

    private static void onDepartureAddressFound(MainActivity activity, AddressBeforeCreating address) {
        AddressSearch.getInstance().setSearching(false);
        activity.onDepartureAddressGeocoded(address);
    }

    private static AddressBeforeCreating prepareDepartureAddress(MainActivity activity, GeoPosition position, AddressBeforeCreating address) {
        return activity.applyPositionToAddress(position, address);
    }

    private static AddressBeforeCreating toDepartureAddress(GeoPosition position, List addresses) {
        return createAddressFromSuggestions(position, addresses);
    }

    private static AddressBeforeCreating createAddressFromSuggestion(GeoPosition position, List addresses) {
        return createAddressFromSuggestions(position, addresses);
    }

    /** Keeps the geocoded addresses that lie within the search radius of the position, nearest first. */
    private List buildAddressList(GeoPosition position, ArrayList addresses) {
        return filterAddressesByDistance(addresses, position);
    }

    private static List filterAddressesByDistance(ArrayList addresses, GeoPosition position) {
        List result = new ArrayList();
        if (addresses == null) {
            return result;
        }
        double radius = AddressSearch.getInstance().getSearchRadius();
        for (Object item : addresses) {
            SuggestedAddress address = (SuggestedAddress) item;
            if (address == null) continue;
            if (!address.withCoordinates() || position == null
                    || GeoUtils.distance(position.getLatitude(), position.getLongitude(),
                    address.getLatitude(), address.getLongitude()) * 1000d <= radius) {
                result.add(address);
            }
        }
        if (position != null) {
            Collections.sort(result, (a, b) -> Double.compare(
                    distanceTo(position, (SuggestedAddress) a), distanceTo(position, (SuggestedAddress) b)));
        }
        return result;
    }

    private static double distanceTo(GeoPosition position, SuggestedAddress address) {
        if (!address.withCoordinates()) return Double.MAX_VALUE;
        return GeoUtils.distance(position.getLatitude(), position.getLongitude(),
                address.getLatitude(), address.getLongitude());
    }

    // ---- Single steps of the order, route and payment chains ----

    private static CompletableSource applyPaymentSettings(PaymentManager manager, List groups) {
        return manager.updatePaymentSettings(groups);
    }

    private static CompletableSource processPendingPayments(PaymentManager manager, List payments) {
        return manager.getPaymentCompletable();
    }

    private static MaybeSource createCrewTariffs(RouteManager manager, Integer timeSeconds) {
        return CrewTypeManager.getInstance().loadCrewTypes().toMaybe();
    }

    private static MaybeSource fetchCustomerInfo(RouteManager manager, List list) {
        return ClientManager.getInstance().loadClient().toMaybe();
    }

    private static MaybeSource loadOrderOptions(RouteManager manager, List list) {
        return RequirementsManager.getInstance().loadRequirements().toMaybe();
    }

    private static SingleSource createBundleSource(JaldaToRepository repository, CreateOrderBundleResponse response) {
        if (response != null) {
            repository.setOrderBundleId(response.getOrderBundleId());
        }
        return repository.loadBundleOrders(repository.getOrderBundleId());
    }

    private static SingleSource sendBundleOrders(JaldaToRepository repository, CreateOrderBundleResponse response) {
        return loadBundleMap(repository, response);
    }

    private static MaybeSource toCompletableResult(Boolean flag) {
        return Boolean.TRUE.equals(flag) ? Maybe.just(flag) : Maybe.empty();
    }

    private static ObservableSource fetchPromoCodeDelayed(PromoCodeManager manager, String code, Long tick) {
        return checkPromoCode(manager, code, tick);
    }

    private static ObservableSource toRouteIndex(RouteManager manager, List routes) {
        return Observable.just(manager.getSelectedRouteIndex(routes));
    }

    private static boolean onRouteIndexReceived(MainActivity activity, Integer index) {
        return index != null && index >= 0 && !activity.isFinishing();
    }

    private static ObservableSource loadRoutes(RouteManager manager, Integer index) {
        return manager.loadRoutes(index).toObservable();
    }

    /** Keeps the routes that have stops to show. */
    private static ObservableSource filterRoutes(RouteManager manager, List routes) {
        List result = new ArrayList();
        if (routes != null) {
            for (Object item : routes) {
                Route route = (Route) item;
                if (route != null && !ArrayUtils.isEmptyList(route.getStops())) {
                    result.add(route);
                }
            }
        }
        return Observable.just(result);
    }

    /** Sorts the routes by their number of stops, shortest first. */
    private static ObservableSource sortRoutes(RouteManager manager, List routes) {
        List sorted = new ArrayList(routes);
        Collections.sort(sorted, (a, b) -> Integer.compare(((Route) a).getStops().size(), ((Route) b).getStops().size()));
        return Observable.just(sorted);
    }

    private static void showRoutes(MainActivity activity, RouteManager manager, List routes) {
        manager.setRoutes(routes);
        activity.setRouteTransportCount(routes);
        activity.onRouteTransportLoaded(manager, routes);
    }

    private static void onRoutesError(MainActivity activity, Throwable error) {
        activity.onRouteTransportError(error);
    }

    private static boolean onConfigLoaded(MainActivity activity, Boolean loaded) {
        return Boolean.TRUE.equals(loaded) && activity.mainMenu != null;
    }

    private MaybeSource chainAfterConfigLoaded(Boolean loaded) {
        return observeOrdersState(loaded);
    }

    private MaybeSource loadListAfterCheck(Boolean checked) {
        // The service's requirements (the menu's requirements step) come with its crew types when
        // the stored list is older than the service's.
        VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
        if (vtm != null && RequirementsManager.isOutdated(RequirementsManager.getInstance().getListRequirements(), vtm)) {
            return RequirementsManager.getInstance().loadRequirements().onErrorComplete()
                    .andThen(Maybe.wrap(reloadCrews(null))).map(types -> ((ListCrewTypes) types).getCrewTypes());
        }
        return Maybe.wrap(reloadCrews(null)).map(types -> ((ListCrewTypes) types).getCrewTypes());
    }

    private static MaybeSource loadTimeZoneForList(MainActivity activity, List list) {
        return activity.getOrderTimeZone();
    }

    private static MaybeSource loadPreliminaryInfoForTimeZone(MainActivity activity, TaxophoneTimeZone zone) {
        JaldaToRepository.getInstance().setDepartureTimezone(zone);
        return activity.loadPreliminaryInfo().toMaybe();
    }

    private MaybeSource createTimeZoneObservable(TaxophoneTimeZone zone) {
        return onTimeZoneLoaded(zone);
    }

    private Single timeZoneRequest() {
        return DateFormatter.getInstance().loadTimeZone();
    }

    private MaybeSource loadCrews() {
        return CrewTypeManager.getInstance().loadCrewTypes().toMaybe();
    }

    private Single refreshMainScreenState() {
        return CrewTypeManager.getInstance().loadCrewTypes();
    }

    private Observable<OrderEvent> getEventSource() {
        return OrderManager.getInstance().observeEvents();
    }

    private Observable requestLocationPermission() {
        return new com.tbruyelle.rxpermissions2.RxPermissions(this).requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                .map(permission -> new PermissionResult(((com.tbruyelle.rxpermissions2.Permission) permission).name, ((com.tbruyelle.rxpermissions2.Permission) permission).granted));
    }

    private static void handleRoutePositions(MainActivity activity, MapGeoPosition[] positions) {
        onMapPositionsLoaded(activity, positions);
    }

    private static void onSavedAddressesLoaded(MainActivity activity, List shortcuts, ShortcutManager manager, List addresses) {
        activity.updateShortcuts(shortcuts, manager, addresses);
    }

    private void applyCrewState(RouteManager manager, List list) {
        onRouteTransportLoaded(manager, list);
    }

    private void applyVtmInfo(VtmInfo info) {
        onVtmInfoChanged(info);
    }

    private void onCrewSelectionComplete(Boolean authorized) {
        if (Boolean.TRUE.equals(authorized)) {
            showCrewSelection();
        } else {
            hideWorkInProgress();
        }
    }

    private void handleOrderResponseCode(OrderForCreatingResponse response) throws OrderForCreatingResponse.DriverBusyException,
            OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {
        checkOrderResponse(response);
    }

    private void updateAddressCity(boolean modeChanged) {
        applySelectedAddressCity(modeChanged);
    }

    /** The payment token Google Pay returns in paymentMethodData.tokenizationData.token. */
    private String getPaymentToken(PaymentData data) {
        com.google.gson.JsonObject method = getPaymentMethodData(data);
        if (method == null || !method.has("tokenizationData")) return null;
        com.google.gson.JsonObject tokenization = method.getAsJsonObject("tokenizationData");
        return tokenization.has("token") ? tokenization.get("token").getAsString() : null;
    }

    /** Card network and last digits from paymentMethodData.info; null without payment data. */
    private PaymentOptions.GpayCardInfo getGpayCardInfo(PaymentData data) {
        com.google.gson.JsonObject method = getPaymentMethodData(data);
        if (method == null || !method.has("info")) return null;
        com.google.gson.JsonObject info = method.getAsJsonObject("info");
        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardNetwork = info.has("cardNetwork") ? info.get("cardNetwork").getAsString() : null;
        cardInfo.cardDetails = info.has("cardDetails") ? info.get("cardDetails").getAsString() : null;
        return cardInfo;
    }

    private static com.google.gson.JsonObject getPaymentMethodData(PaymentData data) {
        if (data == null || data.toJson() == null) return null;
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(data.toJson()).getAsJsonObject();
        return json.has("paymentMethodData") ? json.getAsJsonObject("paymentMethodData") : null;
    }

    @Override
    public void onGeocodeStarted() {
        showGeocodingProgress();
    }

    @Override
    public void onGeocodeFinished() {
        onGeocodingFinished();
    }

    private void onPanelStateChanged(boolean animate) {
        animatePanels(animate);
    }

    @Override
    public void onCrewsRefresh() {
        observeNearbyTaxis();
    }

    private void selectAddressType(AddressType type) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(type);
        }
        applyAddressSelectionType(type);
    }

    /** Accepting the server's suggested route: its route info is applied as the pending route, then the order is created again. */
    private void applySuggestedRoute(OrderForCreatingResponse.IncorrectAttrException exception) {
        onIncorrectRouteAttr(exception);
        applyPendingRouteInfo();
        createOrderWithProgress();
    }

    /** The device data for the transaction's 3-D Secure step, loaded for the transaction id. */
    private SingleSource deviceInfoForTransaction(String description, GpayTransaction transaction) {
        return PaymentManager.getInstance().getDeviceInfoSingle(transaction.getId());
    }

    /**
     * Loads the preliminary cost after delaySeconds (0 loads at once). While the wait runs,
     * costCalculation is set, so no second wait is started; it is cleared when the load starts.
     */
    private void loadOrderPreliminaryInfo(long delaySeconds) {
        if (costCalculation != null) {
            costCalculation.dispose();
        }
        costCalculation = Completable.timer(delaySeconds, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    costCalculation = null;
                    loadOrderPreliminaryInfo();
                }, ErrorLogger.getInstance()::log);
        disposables.add(costCalculation);
    }

    // ---- Views and state of the screen ----

    private static MainMenuView2 getMainMenuView(MainActivity activity) {
        return activity.mainMenu;
    }

    private static Runnable getRetryRunnable(MainActivity activity) {
        return activity.pendingRunnable;
    }

    private static void setPendingRunnable(MainActivity activity, Runnable runnable) {
        activity.pendingRunnable = runnable;
    }

    private static void setPendingFlag(MainActivity activity, boolean flag) {
        activity.pendingFlag = flag;
    }

    private static void showStartupBlocker(MainActivity activity) {
        activity.showWorkInProgress();
        activity.lockDrawerMenu();
    }

    private void setPanelStateListener(MainMenuView2.PanelStateListener listener) {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setPanelStateListener(listener);
        }
    }

    private boolean isCardPayment() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        return options != null && options.useCard();
    }

    private int getPaymentDialogMode() {
        return isCardPayment() ? 1 : 0;
    }

    private boolean canUseGooglePay() {
        return isGooglePayAvailable() && OrderManager2.getInstance().isGooglePayAllowed();
    }

    private boolean isCostHidden() {
        return !OrderManager2.getInstance().isCostVisible();
    }

    private boolean isAuthRequired() {
        return ConfigManager.getInstance().isAuthRequired();
    }

    private boolean isDeliveryMode() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return type != null && type.isDeliveryType();
    }

    private boolean isTaxiServiceMode() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return type != null && type.isPartnerType();
    }

    private CrewType getSelectedCrewType() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return type != null ? type : currentCrewType;
    }

    private boolean isCrewTypesSwitchEnabled() {
        return crewTypesSwitch != null && crewTypesSwitch.isEnabled();
    }

    private boolean isJaldaToAllowed() {
        return JaldaToRepository.getInstance().canUseJaldaTo();
    }

    private boolean isJaldaToAvailable() {
        return ConfigManager.getInstance().isAuthorized() && JaldaToRepository.getInstance().canUseJaldaTo();
    }

    private boolean isDoubleGisMap() {
        return isDoubleGisVectorMap() || DefaultGeoPoint.getInstance().getMapType() == DefaultGeoPoint.MapType.DOUBLE_GIS;
    }

    private boolean isMapShown() {
        return mapView != null && mapView.getVisibility() == View.VISIBLE;
    }

    private boolean isMainScreenActive() {
        return isScreenActive() && isOnMainScreen();
    }

    private boolean isOnMainScreen() {
        MainMenuView2 menu = mainMenu;
        return menu != null && !menu.isMenuOpened() && fragmentContainer != null
                && fragmentContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isOrderSectionVisible() {
        MainMenuView2 menu = mainMenu;
        return menu != null && menu.getSelectedSection() == MenuSection.ORDER;
    }

    private boolean isOrderFlowActive() {
        return OrderManager2.getInstance().isOrderInProgress();
    }

    private boolean isOrderAllowedNow() {
        return isOrderAvailableHere() && OrderManager2.getInstance().getUncreatedOrder().isDepartureTimeNow();
    }

    private boolean isOrderCreationAllowed() {
        return ConfigManager.getInstance().isAuthorized() && isOrderAvailableHere();
    }

    private boolean hasActiveOrder() {
        return OrderManager2.getInstance().getActiveOrdersCount() > 0;
    }

    private boolean hasPreOrder() {
        return OrderManager2.getInstance().getUncreatedOrder().isPrior();
    }

    private boolean hasDisplayedOrder() {
        return OrderManager2.getInstance().getCreatedOrder() != null;
    }

    private boolean hasClientEmail() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        return info != null && !TextUtils.isEmpty(info.getEmail());
    }

    private boolean isDepartureSet() {
        AddressBeforeCreating departure = OrderManager2.getInstance().getDepartureAddress();
        return departure != null && !departure.isEmptyAddress();
    }

    private boolean isPreScreenAvailable() {
        return OrderManager2.getInstance().isPreScreenEnabled() && isPreScreenShown();
    }

    private boolean isLocationRequired() {
        return !RouteManager.getInstance().isRouteTransportMode();
    }

    private boolean isLocationUnavailable() {
        return !LocationProvider.getInstance().isLocationEnabled() || !hasLocationPermission();
    }

    private boolean needsLocationPermission() {
        return isLocationRequired() && !hasLocationPermission();
    }

    private boolean isBadgeVisible() {
        return getBadgeCount() > 0;
    }

    private boolean canExpandMenu() {
        return !menuLocked && !animating && mainMenuLoaded;
    }

    private boolean canGeocodeFromMapPosition() {
        return mapView != null && mapView.canGeocodeFromAnyPosition();
    }

    private boolean shouldGroupCrews() {
        return OrderManager2.getInstance().isCrewGroupingEnabled();
    }

    /** Crews of one group count once: one entry per crew group id, in the order first seen. */
    private List groupCrews(List crews) {
        List grouped = new ArrayList();
        List seen = new ArrayList();
        for (Object item : crews) {
            CrewInfo crew = (CrewInfo) item;
            if (crew != null && !seen.contains(crew.getCrewGroupId())) {
                seen.add(crew.getCrewGroupId());
                grouped.add(crew);
            }
        }
        return grouped;
    }

    private boolean shouldResetSelection() {
        return OrderManager.getInstance().isSelectionResetRequested();
    }

    private boolean isKnownCity(CityInfo city) {
        return city != null && CityRepository.getInstance().findCity(city.getGeoObjectId()) != null;
    }

    /** The known city of the same id when ordering is supported there, else null. */
    private CityInfo findSupportedCity(CityInfo city) {
        if (city == null) return null;
        CityInfo known = CityRepository.getInstance().findCity(city.getGeoObjectId());
        return known != null && known.isVisible() ? known : null;
    }

    private boolean needsCityChangeConfirmation(String cityName) {
        CityInfo current = CityRepository.getInstance().getCurrentCity();
        return !cityDialogShown && current != null && cityName != null && !cityName.equals(current.getName());
    }

    private void saveCityInfo(CityInfo city) {
        cityInfo = city;
        saveSelectedCity(city);
    }

    private CityInfo mismatchCity;

    private void onCityMismatchConfirmed() {
        CityInfo city = findMatchingCity(mismatchCity);
        if (city != null) {
            saveCityInfo(city);
        }
        refreshMainMenu();
    }

    private void onCityMismatchCancelled() {
        cityDialogShown = true;
    }

    private void saveAddressJson(String json) {
        LastAddressProvider.getInstance().save(json);
    }

    private void saveOrderId() {
        storeLastOrderId();
    }

    private MapGeoPosition getDefaultMapPosition() {
        DefaultGeoPoint point = DefaultGeoPoint.getInstance();
        return new MapGeoPosition(point.getLatitude(), point.getLongitude());
    }

    // ---- Pin, map and panels ----

    private void cancelGeocoding() {
        if (geocodeHandler != null && geocodeRunnable != null) {
            geocodeHandler.removeCallbacks(geocodeRunnable);
        }
        if (mapView != null) {
            mapView.disposeGeocoding();
        }
    }

    private void showGeocodingProgress() {
        if (pinView != null) {
            pinView.setGeocodeInProgress(true);
        }
    }

    private void hideLocationProgress() {
        if (currentLocationImage != null) {
            currentLocationImage.setVisibility(View.VISIBLE);
        }
        if (currentLocationHoverImage != null) {
            currentLocationHoverImage.setVisibility(View.GONE);
        }
    }

    private void stopLocationTimer() {
        if (departureHandler != null && departureRunnable != null) {
            departureHandler.removeCallbacks(departureRunnable);
        }
    }

    private void startPinTimer() {
        departureHandler = new Handler(Looper.getMainLooper());
        departureRunnable = this::refreshPinIfPresent;
        departureHandler.postDelayed(departureRunnable, 1000L);
    }

    private void setAddressButtonEnabled(boolean enabled) {
        if (addressButton != null) {
            addressButton.setEnabled(enabled);
        }
        if (currentLocationHoverImage != null) {
            currentLocationHoverImage.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    private void updatePointerIcons(boolean gpsEnabled) {
        if (currentLocationImage != null) {
            currentLocationImage.setImageResource(gpsEnabled ? R.drawable.ic_my_location : R.drawable.ic_my_location_disabled);
        }
    }

    private void moveMapTo(MapGeoPosition position) {
        moveMapToPosition(position);
    }

    private void centerMapOnPosition(MapGeoPosition position) {
        if (mapView != null && position != null) {
            mapView.centerOnMapPosition(position, true);
        }
    }

    private void centerPinOnAddress(AddressBeforeCreating address) {
        if (address != null && address.withCoordinates()) {
            centerMapOnPosition(new MapGeoPosition(address));
        }
    }

    private void moveMapToLocation(MapGeoPosition position, boolean usedDeviceLocation, Location location) {
        if (position == null) return;
        moveMapToCurrentPosition(position, !usedDeviceLocation, location);
    }

    private void onPositionSelected(MapGeoPosition position) {
        geocodeFromPosition(position);
    }

    private void startGeocoding(MapGeoPosition position) {
        showGeocodingProgress();
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
        }
    }

    private void finishGeocoding(MapGeoPosition position) {
        if (mapView != null && position != null) {
            mapView.moveCamera(position, false);
            // A camera already there (the pin after signing in) moves nowhere and reports no
            // position, so the position is looked up as if the map had stopped there.
            mapView.geocode(position);
        }
        onGeocodingFinished();
    }

    private void geocodeMapCenter() {
        if (mapView != null) {
            MapGeoPosition center = mapView.getCurrentPosition();
            if (center != null) {
                geocodeFromPosition(center);
            }
        }
    }

    private void onMapLongPress() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        moveToMyLocation();
    }

    private void onMapLongPressWithFeedback() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) vibrator.vibrate(25L);
        onMapLongPress();
    }

    private void forwardTouchEvent(MotionEvent event) {
        dispatchToMapContainer(event);
    }

    private void requestAddressFromMap(LocationActivity.LocationListener listener, boolean forceUpdate) {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(true);
        }
        requestLocation(listener, forceUpdate);
    }

    private LocationActivity.LocationListener createLocationListener() {
        return location -> createLocationHandler().handleLocation(location);
    }

    private LocationActivity.LocationListener createSiLocationListener() {
        return location -> createLastKnownLocationHandler().handleLocation(location);
    }

    private LocationActivity.LocationListener createTiLocationListener() {
        return location -> createLocationUpdateHandler().handleLocation(location);
    }

    private void handleLocation(Location location) {
        if (location != null) {
            onLocationReceived(location);
        } else {
            hideLocationProgress();
            setAddressButtonEnabled(true);
        }
    }

    private void handleLastKnownLocation(Location location) {
        if (location != null) {
            handleFirstLocation(location);
        } else {
            moveToCityCenter();
        }
    }

    private void handleLocationUpdate(Location location) {
        if (location != null) {
            applyInitialLocation(location);
        } else {
            hideLocationProgress();
            setAddressButtonEnabled(true);
        }
    }

    private void refreshPinState() {
        updatePinState();
    }

    private boolean refreshDriverLocationMarkers() {
        if (mapView == null) return false;
        mapView.setNeedToUpdateCrews(true);
        mapView.requestRedraw();
        return true;
    }

    private boolean refreshRippleAnimation() {
        if (pinView == null) return false;
        pinView.refreshPoint(false);
        return true;
    }

    private void clearPinView() {
        if (pinView != null) {
            pinView.setShowPencil(false);
            pinView.refreshPoint(true);
        }
    }

    private void resetPin2() {
        resetPin();
    }

    private void onPinHidden() {
        resetPinState();
        showPreScreen();
    }

    private void onPinRefreshRequested() {
        refreshPinView();
    }

    private void refreshPreScreen() {
        if (isPreScreenShown()) {
            refreshPinIfPreScreen();
        }
    }

    private void resetGeocodeAfterIdle() {
        geocodeRunnable = null;
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(true);
        }
    }

    private void clearGeocodeAfterIdleAlt() {
        geocodeRunnable = null;
        if (pinView != null) {
            pinView.setGeocodeInProgress(false);
        }
    }

    private void updatePinGeocoding() {
        costRunnable = null;
        geocodeMapCenter();
    }

    private void focusDepartureAddress() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.focusAddress(AddressType.DEPARTURE);
        }
    }

    private void onDelayElapsed() {
        refreshPinIfPresent();
    }

    private void onStartupDelayFinished() {
        showGuidesIfNeeded();
    }

    private void showMainMenu() {
        attachMainMenu();
        menuRunnable = null;
    }

    private void restoreMainMenu() {
        setMapMode(MapMode.MAIN_SCREEN_CREWS);
        attachMainMenu();
        refreshMainMenu();
    }

    private void updateMapBottomOffset(int offset) {
        if (mapView != null && !bottomPaddingLocked) {
            mapView.setBottomPadding(offset);
        }
    }

    private void hideKeyboard(ConstraintLayout layout) {
        android.view.inputmethod.InputMethodManager manager =
                (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && layout != null) {
            manager.hideSoftInputFromWindow(layout.getWindowToken(), 0);
            layout.clearFocus();
        }
    }

    private void hideOverlay() {
        if (workInProgressShadow != null) {
            workInProgressShadow.setVisibility(View.GONE);
        }
    }

    private void hideOrderControls() {
        if (orderButton != null) orderButton.setVisibility(View.GONE);
        if (arrivalGroupView != null) arrivalGroupView.setVisibility(View.INVISIBLE);
    }

    private void hideArrivalPanel() {
        if (bottomSheetView != null) {
            bottomSheetView.setVisibility(View.GONE);
        }
    }

    private void collapseMenuPanels() {
        MainMenuView2 menu = mainMenu;
        if (menu != null && menu.isExpanded()) {
            menu.collapse();
        }
    }

    private void toggleOrderPanel() {
        MainMenuView2 menu = mainMenu;
        if (menu == null) return;
        if (menu.isExpanded()) {
            menu.collapse();
        } else if (canExpandMenu()) {
            menu.expand();
        }
    }

    private void lockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        menuLocked = true;
    }

    private void unlockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        menuLocked = false;
    }

    private void openDrawer() {
        if (drawerLayout != null && !menuLocked) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    private void openMenuScreen() {
        openDrawer();
    }

    private void performMenuAction() {
        MainMenuView2 menu = mainMenu;
        if (menu != null && menu.isMenuOpened()) {
            updateMainScreenState();
        } else {
            openDrawer();
        }
    }

    private void openAddressSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(isArrivalSelecting() ? DisplayingType.SELECTING_ARRIVAL_ADDRESS
                    : DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
    }

    private void openBonuses(View view) {
        openBonusScreen(view);
    }

    private void setBadgeCount(int count, TextView view) {
        setCountText(count, view);
    }

    private void setCountText(int count, TextView view) {
        if (view != null) {
            view.setText(count > 0 ? String.valueOf(count) : "");
            view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void updateOrdersCount() {
        int count = OrderManager2.getInstance().getActiveOrdersCount();
        setCountText(count, ordersCountView);
        if (ordersButton != null) {
            ordersButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void onOrdersButtonClicked(View view) {
        onCurrentOrdersClicked(view);
    }

    private void setBonusesLayoutMode(boolean disabled) {
        if (bonusesLayout != null) {
            bonusesLayout.setAlpha(disabled ? 0.5f : 1f);
        }
    }

    private void updateBonusesStyle(boolean active) {
        updateBonusesAppearance(active);
    }

    private void updateSwitchVisibility() {
        if (crewTypesSwitch != null) {
            crewTypesSwitch.setVisibility(isOnlyJaldaTo() || !hasUsableCrewTypes() ? View.GONE : View.VISIBLE);
        }
    }

    private void updateWaitTimeInfo() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.refreshCrews();
        }
    }

    private void updateVtmViews() {
        initCrewsButton();
        updateSwitchVisibility();
        updateBonusesVisibility();
    }

    private void resetVtmState() {
        crewGroupCount = 0;
        crewCount = 0;
        cityCenterApplied = false;
    }

    private void updateArrivalViews() {
        updateBottomPanelVisibility();
    }

    private void updateOrderButton() {
        if (orderButton != null) {
            orderButton.setEnabled(isDepartureSet() && isOrderAvailableHere());
        }
    }

    private void updateBottomButtons() {
        updateOrderButton();
        updateSwitchVisibility();
    }

    private void updateOrderPanel() {
        updateOrderPanelVisibility(isOrderMenuActive());
    }

    private void updateOrderState() {
        refreshOrderState();
    }

    private void refreshTopPanel() {
        updateBadge();
        updateOrdersCount();
    }

    private void updateAddressText() {
        AddressBeforeCreating departure = OrderManager2.getInstance().getDepartureAddress();
        if (addressTextView != null && departure != null) {
            addressTextView.setText(departure.getTitle());
        }
    }

    private void refreshAddressPanel() {
        updateAddressText();
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.refreshMenu();
        }
    }

    private void refreshCostPanel() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setCostLoaded(false);
        }
        schedulePreliminaryCostLoading();
    }

    private void refreshRouteOnMap() {
        if (mapView != null) {
            mapView.updateRouteAnimations();
            mapView.refreshMap();
        }
    }

    private void refreshBottomSheet() {
        if (bottomSheetView != null) {
            bottomSheetView.setVisibility(crewGroupCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshOrderInfo() {
        updateWaitTimeInfo();
        updateAddressText();
    }

    private void refreshScreen() {
        refreshMainViews();
        refreshMenu();
    }

    private void refreshMainMenu2() {
        refreshMainMenu();
    }

    private void refreshAfterCrewTypesLoaded() {
        updateSwitchVisibility();
        updateAvailableCrewsCount();
        refreshPinState();
    }

    private void updateRoutePanel() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setRouteTransportVisible(RouteManager.getInstance().isRouteTransportMode());
        }
    }

    private void updateMenu(CrewSelectionEvent event) {
        MainMenuView2 menu = mainMenu;
        if (menu != null && event != null) {
            menu.refreshMenu();
        }
    }

    private void resetOrderPanel() {
        updateOrderPanelVisibility(false);
        resetOrderMenu();
    }

    private void resetSearchPanel() {
        AddressSearch.getInstance().reset();
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.resetSearchInput();
        }
    }

    private void resetCrewListState() {
        isCrewListShown = false;
    }

    private void resetPaymentState() {
        PaymentManager.getInstance().clearSession();
    }

    private void resetSelection() {
        resetMenuSelection();
        resetAddressSelection();
    }

    private void resetToDepartureSelection() {
        resetToDeparture();
    }

    private void resetViews() {
        hideWorkInProgress();
        setNoGpsVisible(false);
    }

    private void resetDisplayForCrew(CrewType crewType) {
        applyCrewTypeScreen(crewType);
    }

    private void clearOrderState() {
        resetOrderState();
        OrderManager2.getInstance().setPendingOrder(null);
    }

    private void showDefaultState() {
        resetToNothingSelected();
    }

    private void showCitySelection() {
        selectCityForDeparture();
    }

    private void showCrewSelection() {
        showCrewSelectDialog((int) OrderManager2.getInstance().getSelectedCrewId());
    }

    private void showCrewInfo() {
        if (crewInfoView != null) {
            crewInfoView.setVisibility(isCrewInfoVisible() ? View.VISIBLE : View.GONE);
        }
    }

    private void showDeliverySelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
    }

    private void showArrivalAddressScreen() {
        showArrivalSelection();
    }

    private void selectArrivalAddress() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        }
    }

    private void handleCardPaymentConfirmation() {
        if (isCardPayment()) {
            showPaymentOptions();
        } else {
            showCrewSelection();
        }
    }

    private void applyRouteTransportSelection() {
        RouteManager.getInstance().setRouteTransportMode(true);
        refreshMapView();
    }

    private void applySelectionLayout() {
        updateBottomPanelVisibility();
        animatePanels(true);
    }

    private void prepareOrderScreen() {
        hideKeyboard(rootLayout);
        OrderManager2.getInstance().setOrderInProgress(true);
    }

    private void togglePaymentOptions() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setPaymentLocked(!isRegisteredUser());
        }
    }

    private void showCustomizationError() {
        showServerErrorDialog("^^^" + getString(R.string.app_error_dialog_message) + "^^^");
    }

    private void showErrorDialog(String message) {
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(message)
                .setPositiveButton(android.R.string.ok, MainActivity::noOp).setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private void showDriverBusyDialog() {
        showErrorDialog(getString(R.string.driver_busy_dialog_message));
    }

    private void showOrderLoadingError() {
        showViewMessage(getRootView(), R.string.order_loading_error_message, false);
    }

    private void showReferralAppliedSnackbar() {
        showCodeAppliedSnackbar();
    }

    private void showGuidesIfNeeded() {
        openGuidesIfNeeded();
    }

    private void onErrorDialogPositive() {
        errorDialogShown = false;
        refreshMainMenu();
    }

    private void onErrorDialogNegative() {
        errorDialogShown = false;
    }

    private void onErrorDialogDismissed() {
        errorDialogShown = false;
    }

    private void onUnauthorized() {
        ConfigManager.getInstance().clearToken();
        AuthActivity.startWithMode(this, true);
    }

    private void onCancellationChecked() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setButtonsEnabled(true);
        }
        refreshOrderState();
    }

    private void onFundsFilled() {
        refreshClientState();
        updateBonusesPanel();
    }

    private void onDepartureChanged() {
        saveDraftAddress();
        updateAddressText();
    }

    private void onResumeRefresh() {
        refreshMainViews();
    }

    private void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void handleIntentUri(Intent data) {
        if (data != null && data.getData() != null) {
            handleDeepLink(data);
        }
    }

    private void reloadIntentData() {
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            handleDeepLink(intent);
        }
    }

    private void applyPendingPromoCode() {
        applyPromoCode();
    }

    private void updateReferralCodeStatus() {
        checkReferralCode();
    }

    private void updateShortcuts2() {
        updateAppShortcuts();
    }

    private void startCostCalculation(long delaySeconds) {
        loadOrderPreliminaryInfo(delaySeconds);
    }

    private void startInitialLoad() {
        loadMainScreenData();
        subscribeToOrders();
    }

    private void scheduleInitialLoad() {
        cancelHandler = new Handler(Looper.getMainLooper());
        cancelRunnable = this::startInitialLoad;
        cancelHandler.postDelayed(cancelRunnable, 500L);
    }

    private void startPeriodicRefresh() {
        resumeOrderChecks();
    }

    private void initHandlers() {
        initDelayHandler();
        geocodeHandler = new Handler(Looper.getMainLooper());
        costHandler = new Handler(Looper.getMainLooper());
    }

    private void initMenu() {
        // The menu panel, made by observeMapHeight, is put on the screen 150 ms later.
        scheduleMainMenu();
    }

    private void initOrderProgressViews() {
        initWaitProgressViews();
    }

    private void initGooglePayButton() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.reloadPaymentMethods();
        }
    }

    private void loadCustomizationAndTaxi() {
        subscribeToCustomization();
        // The current service's taxi company is loaded when the stored one is missing or outdated
        // (the service announces another timestamp); the cache publishes it to the customization.
        VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
        TaxiCompanyCache companies = TaxiCompanyCache.getInstance();
        if (vtm != null && companies.canRequest(vtm.getKey()) && TaxiCompanyCache.isOutdated(companies.findCompany(vtm), vtm)) {
            disposables.add(companies.loadCompany(vtm.getKey()).subscribeOn(Schedulers.io())
                    .subscribe(company -> { }, error -> ErrorLogger.getInstance().log((Throwable) error)));
        }
    }

    private void loadOrderStatus() {
        subscribeToOrderState();
    }

    private void loadSavedAddresses() {
        if (canLoadSavedAddresses) {
            updateAddressShortcuts();
        }
    }

    private void loadLastSavedAddress() {
        loadLastHistoryAddress();
    }

    private void observeActiveOrder() {
        subscribeToAuthorizedOrders();
    }

    private void observeCreatedOrders() {
        subscribeToOrders();
    }

    private void cancelCreatedOrdersSubscription() {
        if (ordersDisposable != null) {
            ordersDisposable.dispose();
            ordersDisposable = null;
        }
    }

    private void observeCrewTypes() {
        subscribeToCrewTypeChanges();
    }

    private void observeCrewsOnMap() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    private void observeLoadingState() {
        subscribeToEvents();
    }

    private void observeMapHeight() {
        // The menu panel is made here, once, before its height is observed.
        initOrderPanel();
        subscribeToMenuHeight();
    }

    private void observeNearbyTaxis() {
        // The free crews around the departure are polled while the screen lives (held in
        // departureDisposable, which restartNearbyTaxisObserving disposes first); each list is
        // drawn on the map and counted.
        if (departureDisposable == null) {
            departureDisposable = AppConfig.getInstance().getCrewsForNewOrder()
                    .retryWhen(errors -> createOrdersRetry((Flowable) errors))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> onNearbyCrewsLoaded(), ErrorLogger.getInstance()::log);
            disposables.add(departureDisposable);
        }
        observeCrewsOnMap();
        updateAvailableCrewsCount();
    }

    private void onNearbyCrewsLoaded() {
        observeCrewsOnMap();
        if (mapView != null) {
            mapView.refresh();
        }
        updateAvailableCrewsCount();
    }

    private void observeTimeZone() {
        loadTimeZone();
    }

    private void observeVtmInfo() {
        subscribeToVtmInfo();
    }

    private void subscribeDebouncedState() {
        subscribeToUpdates();
    }

    private void waitForLayout() {
        observeContentLayout();
    }

    private AnimationRunner.AnimationEndListener createExpandEndListener(View specialButton, View repeatedOrder,
                                                                         AnimationRunner.AnimationEndListener listener) {
        return () -> {
            if (specialButton != null) specialButton.setVisibility(View.VISIBLE);
            if (repeatedOrder != null) repeatedOrder.setVisibility(View.VISIBLE);
            animating = false;
            if (listener != null) listener.onEnd();
        };
    }

    private AnimationRunner.AnimationEndListener createCollapseEndListener(View specialButton, View repeatedOrder,
                                                                           AnimationRunner.AnimationEndListener listener) {
        return () -> {
            if (specialButton != null) specialButton.setVisibility(View.GONE);
            if (repeatedOrder != null) repeatedOrder.setVisibility(View.GONE);
            animating = false;
            if (listener != null) listener.onEnd();
        };
    }

    // ---- Helpers the first-commit calls name: dialogs, messages and small order steps ----

    /** Cleared when back leaves the screen; no fragment is kept across it. */
    private Fragment currentFragment;
    /** The view snackbars of this screen keep above; the bottom panel unless the menu is open. */
    private View snackbarAnchor;

    /** The screen's root view: messages are shown in it. */
    private View getRootView() {
        View root = findViewById(R.id.main_activity_view_group);
        return root != null ? root : findViewById(android.R.id.content);
    }

    /** Snackbars shown from now on keep above this view (the menu while it is open). */
    private void setAnchorView(View anchor) {
        snackbarAnchor = anchor;
    }

    private void showAnchoredSnackbar(View root, int messageRes, boolean longDuration) {
        if (root == null || messageRes == 0) {
            return;
        }
        Snackbar snackbar = Snackbar.make(root, messageRes, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        View anchor = snackbarAnchor;
        if (anchor != null && anchor.isShown()) {
            snackbar.setAnchorView(anchor);
        }
        snackbar.show();
    }

    private void showErrorSnackbar(View root, int messageRes, boolean longDuration) {
        showAnchoredSnackbar(root, messageRes, longDuration);
    }

    private void showCrewChangedSnackbar(View root) {
        showAnchoredSnackbar(root, R.string.main_crew_type_changed_msg, false);
    }

    private void showToast(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /** Shows the progress overlay with the text, or hides it. */
    private void showProgressDialog(boolean show, String message) {
        if (show) {
            showWorkInProgress();
            workInProgressMessage.setText(message);
        } else {
            hideWorkInProgress();
        }
    }

    /** The client's account shows its balance, so the order checks need no crew types. */
    private boolean isBalanceViewEnabled() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isTaxophoneCanViewBalance();
    }

    /** The menu shows the picked crew type. */
    private void selectCrewType(CrewType crewType) {
        if (mainMenu != null && crewType != null) {
            mainMenu.selectCrewType(crewType);
        }
    }

    /** After the special transport dialog: the menu's card is laid out again. */
    private void restoreTextInfoView() {
        if (mainMenu != null) {
            mainMenu.restoreLayout();
        }
    }

    /** A stop marker was tapped: that stop is taken out of the route, to be chosen again. */
    private void removeAddressAtPosition(MarkerInfo marker) {
        int index = getAddressIndexForMarker(marker);
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null && index >= 0 && index < order.getDestinationAddressesCount()) {
            order.removeDestinationAddressAtIndex(index);
        }
    }

    /** A road event marker was tapped: the event is shown when the marker carries one. */
    private void showRoadEventDialog(MarkerInfo marker) {
        if (marker instanceof MapMarkerInfo) {
            showRoadEvent((MapMarkerInfo) marker);
        }
    }

    /**
     * Cancels the followed order on the server; the callback runs once that is done (also after a
     * failure, which is logged) and right away when no order is followed.
     */
    private void checkOrderCancellation(Runnable onChecked) {
        if (!OrderManager2.getInstance().hasCreatedOrder()) {
            onChecked.run();
            return;
        }
        Disposable disposable = OrderManager2.getInstance().cancelCreatedOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onChecked::run, error -> {
                    ErrorLogger.getInstance().log((Throwable) error);
                    onChecked.run();
                });
        disposables.add(disposable);
    }

    /**
     * Asks the client what to do about money the order needs: the text tells a debt, a
     * cancellation or a shortfall; topping up is offered when paying by card (payment mode 1) and
     * the account can be refilled.
     */
    private void showInsufficientFundsDialog(boolean negativeBalance, boolean canRefill, boolean cancelling, int paymentMode) {
        int message = negativeBalance ? R.string.select_crew_negative_balance_msg
                : cancelling ? R.string.select_crew_cancel_insufficient_funds_msg : R.string.select_crew_insufficient_funds_msg;
        FundsFlowListener.Callback callback = createFundsFillingListener();
        AlertDialogs.Builder builder = new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(message)
                .setNegativeButton(R.string.app_cancel, callback::onDecline).setCancelable(false);
        if (canRefill && paymentMode == 1) {
            builder.setPositiveButton(R.string.select_crew_fill_funds_btn, callback::onFillFunds);
        }
        builder.show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * The server suggests route transport instead of the route asked for: accepting applies the
     * suggestion, declining keeps the order as it is.
     */
    private void showRouteSuggestionsDialog(OrderForCreatingResponse.Data data, Runnable onAccept, Runnable onDecline,
                                            Runnable onDismiss) {
        String message = data != null && data.message != null ? data.message : getString(R.string.main_route_suggest_msg);
        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.main_route_suggest_accept, onAccept)
                .setNegativeButton(R.string.main_route_suggest_decline, onDecline)
                .setOnDismissListener(onDismiss)
                .setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Why the order was not created, with what the client can do: try again (when that can help),
     * create it anyway (when allowed), or change the order in the menu.
     */
    private void showOrderErrorDialog(String message, boolean canRetry, boolean canCreateAnyway,
                                      OrderStateListener.Callback callback) {
        AlertDialogs.Builder builder = new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(message != null ? message : getString(R.string.main_order_error_msg))
                .setNegativeButton(R.string.main_order_error_change, () -> callback.onMenuItemSelected(MenuSection.ORDER.ordinal()))
                .setCancelable(false);
        if (canRetry) {
            builder.setPositiveButton(R.string.main_order_error_retry, callback::onCheckAgain);
        }
        if (canCreateAnyway) {
            builder.setNeutralButton(R.string.main_order_error_create_anyway, callback::onCreateAnyway);
        }
        builder.show(AlertDialogs.Builder.defaultStyle());
    }

    /** A refusal that a new attempt may get past is tried again; otherwise the order card opens. */
    private void onOrderStateChanged(OrderCheckState state) {
        if (state.canRetry()) {
            createOrderWithProgress();
        } else if (mainMenu != null) {
            mainMenu.showSection(MenuSection.ORDER);
        }
    }

    /** Opens the menu section with this id (a MenuSection ordinal); other ids are ignored. */
    private void onMenuItemSelected(int menuItemId) {
        MenuSection[] sections = MenuSection.values();
        if (mainMenu != null && menuItemId >= 0 && menuItemId < sections.length) {
            mainMenu.showSection(sections[menuItemId]);
        }
    }

    /**
     * Google Pay steps: the device data the gateway returned is kept on the payment options, and
     * the order is created with the preliminary cost shown.
     */
    private static SingleSource createGpayRequest(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            PaymentManager.getInstance().setDeviceInfo(deviceInfo);
        }
        return OrderManager2.getInstance().createOrder(OrderManager2.getInstance().getPreliminaryInfo());
    }

    /** Keeps the Google Pay token and loads the device data of its transaction. */
    private static SingleSource createPaymentRequest(String code, GpayTransaction transaction) {
        PaymentManager.getInstance().setPaymentToken(code);
        return PaymentManager.getInstance().getDeviceInfoSingle(transaction != null ? transaction.getId() : null);
    }

    @Override
    public void onResultDialogClosed(ResultDialog.ResultType type) {
        // Without an e-mail the request can't go: the profile opens so the client can add one.
        if (type == ResultDialog.ResultType.NO_MAIL_ERROR) {
            UserInfoActivity.start(this);
        }
    }

    @Override
    public void onCrewSelected(CrewInfo crew) {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        if (order != null && crew != null) {
            order.setSelectedCrew(crew);
            Analytics.getInstance().logCrewSelectedOnMap();
            createOrderWithProgress();
        }
    }

    /**
     * What the dialog about refused order requests does: it checks the client's orders again. It
     * holds the screen weakly, so a dialog left open does not keep a closed screen.
     */
    private static final class OrderErrorHandler {
        private final WeakReference<MainActivity> activity;

        OrderErrorHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        void retry() {
            MainActivity screen = activity.get();
            if (screen != null && !screen.isFinishing()) {
                screen.checkOrders();
            }
        }
    }

    /** The server refused to give the client's orders: the client may ask for them again. */
    private void showOrderRequestErrorDialog(OrderErrorHandler handler) {
        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.order_loading_error_message)
                .setPositiveButton(R.string.main_order_error_retry, handler::retry)
                .setNegativeButton(R.string.app_cancel, null)
                .show(AlertDialogs.Builder.defaultStyle());
    }
}
