package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import config.ConfigManager;

import analytics.EventTracker;

import city.CityRepository;

import client.ClientManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.animation_utils.PinAnimationUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.MapController;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import company.cache.TaxiCompanyCache;

import config.AppConfig;

import crew.CrewTypesProvider;

import customization.FeatureConfig;

import dialogs.ActionDialog;
import dialogs.ChoiceDialog;
import dialogs.MessageDialog;
import dialogs.OrderDialog;

import features.FeatureProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import listeners.OrderEventsListener;

import logging.ErrorLogger;

import geo.DefaultGeoPoint;

import options.CrewOptionsProvider;

import orders.OrderManager;

import payment.PaymentManager;

import permissions.PermissionResult;

import prefs.AppPrefs;

import promo.PromoCodeManager;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import routes.RouteManager;

import app.jaldato.JaldaToRepository;

import time.DateFormatter;

import transport.TransportProvider;

import types.AddressType;
import types.DisplayingType;

import text.ArrayUtils;
import text.ScreenUtils;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import org.reactivestreams.Publisher;

/**
 * Main map screen. It wires the map, pin, menu and order dialogs to the shared managers, and it
 * listens for their streams. Every subscription is added to the disposables container; some are
 * also kept in their own field so they can be cancelled one by one.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MapController.Listener,
        MapViewTouchableLayer.Listener, ActionDialog.Listener, MessageDialog.Listener, OrderEventsListener,
        OrderDialog.Listener, ChoiceDialog.Listener, GpsStateChangeReceiver.Listener, CrewTypesSwitch.Listener {

    private MapController mapView;
    private MainMenuView mainMenu;

    private View ordersButton;
    private TextView ordersCountView;

    private PinView pinView;
    /**
     * Cleared when a dialog is dismissed or canceled, and after the transport options are shown.
     */
    private boolean isDialogShowing;

    private OrderDialog activeDialog;
    private boolean hidePinOnDestination;

    private Disposable jaldaToDisposable;
    private Disposable ordersDisposable;
    private Disposable authorizedOrdersDisposable;
    private Disposable preliminaryCostDisposable;
    private Handler menuHandler;
    private Runnable menuRunnable;
    private Runnable refreshRunnable;
    private Handler costHandler;
    private Runnable costRunnable;
    private Disposable orderStateDisposable;

    /**
     * Holds every subscription the screen makes, so they can all be released together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts as true. While it is false, subscribeToOrders does nothing.
     */
    private boolean canLoadOrders = true;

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
        Consumer onResult = result -> forwardLocationPermission(this, (PermissionResult) result);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = permissionResults.subscribe(onResult, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }

    private void subscribeToJaldaTo() {
        if (!ConfigManager.getInstance().isAuthorized()) return;

        TransportProvider provider = TransportProvider.getInstance();
        if (!provider.isAvailable()) return;

        // Subscribes at most once while the field is set. Calls made while not authorized, or
        // while the provider is unavailable, return without subscribing.
        if (jaldaToDisposable == null) {
            Flowable transport = provider.loadTransport().ignoreElement()
                    .retryWhen(errors -> retryJaldaTo(this, (Flowable) errors))
                    .subscribeOn(Schedulers.io())
                    .andThen(provider.getTransformer())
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
        MapController map = mapView;
        // mainMenu and mainMenu must both be set here, while pinView is used without a null check.
        // Selection goes back to departure and the pin point to 0.
        if (map != null && mainMenu != null) {
            AddressType type = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.selectAddressType(type);
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }

    private boolean isFeatureEnabled() {
        return FeatureProvider.getInstance().isEnabled();
    }

    private static MaybeSource reloadTransport(RouteManager routeManager, Integer value) {
        return routeManager.updateTransport().toMaybe().subscribeOn(Schedulers.io());
    }

    private void moveMapToPosition(MapGeoPosition position) {
        MapController map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveTo(position, false);
        }
        MainMenuView menu = mainMenu;
        if (menu != null) menu.setMyLocationSelected(false);
    }

    private void subscribeToOrders() {
        // Needs both no active subscription and canLoadOrders. When canLoadOrders is false, every
        // call does nothing.
        if (ordersDisposable == null && canLoadOrders) {
            Flowable orders = AppConfig.getInstance().observeOrders()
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
        Disposable subscription = OrderManager.getInstance().loadPreliminaryCost()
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
        pinView.update();
    }

    private Maybe getOrderTimeZone() {
        // A prior order loads the time zone again. Otherwise the zone already held by
        // DateFormatter is used as it is.
        if (OrderManager.getInstance().getUncreatedOrder().isPrior()) {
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
        if (OrderManager.getInstance().isAddressHistoryEnabled() && !JaldaToRepository.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            Single addresses = SavedAddressesProvider.getInstance().loadAddresses().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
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
        return routeManager.updateStops().toMaybe().subscribeOn(Schedulers.io());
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
            String currentCityId = CityRepository.getInstance().getCityId();
            // Pending data from another city is dropped without touching the order. If no current
            // city is known, the check is skipped and the data is applied.
            if (currentCityId != null && !currentCityId.equals(event.getCityId())) {
                OrderManager.getInstance().clearPendingOrderData();
                return;
            }
            UncreatedOrder order = OrderManager.getInstance().getUncreatedOrder();
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            // Each field from the event replaces the order's value only when it is non-null and
            // non-empty. Missing fields keep what the order already has.
            if (event.getAddresses() != null && !event.getAddresses().isEmpty()) {
                order.setAddresses(event.getAddresses());
            }
            // A crew type id of 0 means no crew type was given, so the selection is left
            // unchanged.
            if (event.getCrewTypeId() != 0) {
                CrewType type = CrewTypesProvider.getInstance().getCrewType(event.getCrewTypeId());
                if (type != null) {
                    CrewTypesProvider.getInstance().selectCrewType(type);
                }
            }
            if (event.getComment() != null && !event.getComment().isEmpty()) {
                order.setComment(event.getComment());
            }
            if (event.getPhone() != null && !event.getPhone().isEmpty()) {
                order.setPhoneToDial(event.getPhone());
            }
            if (event.getFlightNumber() != null && !event.getFlightNumber().isEmpty()) {
                order.setFlightNumber(event.getFlightNumber());
            }
            if (event.getOptions() != null && !event.getOptions().isEmpty() && event.getCrewTypeId() != 0) {
                CrewType type = CrewTypesProvider.getInstance().getCrewType(event.getCrewTypeId());
                CrewOptionsProvider.getInstance().applyOptions(type, event.getOptions());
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
            OrderManager.getInstance().clearPendingOrderData();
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
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setRouteTransportVisible(!ArrayUtils.isEmpty(routeManager.getTransports()));
        }
    }

    private void moveMapToCurrentPosition(MapGeoPosition mapGeoPosition, boolean canGeocode, Location location) {
        // A null position does nothing. The user location is not shown either, even when one is
        // given.
        if (mapGeoPosition == null) return;

        mapView.setCanGeocodeFromCurrentPosition(canGeocode);
        mapView.moveTo(mapGeoPosition, true);
        if (location != null) mapView.showUserLocation(location);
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
        if (canUseGooglePay() && orderManager.isPaidByGooglePay()) {
            startGpayOrderCreation();
        } else {
            if (activeDialog != null) activeDialog.dismiss();
            MapController map = mapView;
            if (map != null) map.setFrozen(true);
            MainMenuView menu = mainMenu;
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
        if (!config.hasPendingPromoCode() && (config.getPromoCode() == null || config.getPromoCode().isEmpty())) return;
        if (!promoEnabled && (!refEnabled || refCodeAlreadyUsed)) return;

        String code;
        // A code taken from a link has priority over the stored promo code.
        if (config.getLinkPromoCode() != null && !config.getLinkPromoCode().isEmpty()) {
            code = config.getLinkPromoCode();
        } else {
            code = config.getPromoCode();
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
        Consumer onResult = response -> onPromoCodeResult(this, config, finalCode, (CodeResponse) response);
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
        CreatedOrder lastCreatedOrder = OrderManager.getInstance().getLastCreatedOrder();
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
        activity.onPermissionResult(result);
    }

    private void onMyLocationClicked() {
        // "vibrator" is the system service name for the vibrator. The 25 ms pulse is skipped when
        // the service is null.
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        EventTracker.getInstance().trackMyLocationClick();
        if (vibrator != null) vibrator.vibrate(25L);

        MapController map = mapView;
        if (map != null) map.setCanGeocodeFromCurrentPosition(true);
        requestLocation(createLocationListener(), true);
        PinView view = pinView;
        // The pin is lifted only if it is not already lifted.
        if (view != null && !view.isLifted()) pinView.setLifted(true);

        setAddressButtonEnabled(false);

        MainMenuView menu = mainMenu;
        if (menu != null) menu.setMyLocationSelected(true);
    }

    private void resetMenuSelection() {
        MainMenuView menu = mainMenu;
        if (menu == null) return;

        menu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mainMenu.update();
    }

    private void setDestinationFromHistory(HistoryAddress address) {
        if (address != null) {
            UncreatedOrder order = OrderManager.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setDestinationAddress(new AddressBeforeCreating(address));
                MapController map = mapView;
                if (map != null) map.update();
                MainMenuView menu = mainMenu;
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
        boolean showHistory = OrderManager.getInstance().isAddressHistoryEnabled()
                && !JaldaToRepository.getInstance().isActive();

        // The address is loaded only for a positive id, with history enabled and special transport
        // inactive. The same rule applies to the shortcuts in updateAddressShortcuts.
        if (lastAddressId > 0L && showHistory) {
            Single addressSource = SavedAddressesProvider.getInstance()
                    .loadAddress(lastAddressId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .delay(1000L, TimeUnit.MILLISECONDS);
            Consumer onLoaded = address -> onLastAddressLoaded(this, (HistoryAddress) address);
            ErrorLogger logger = ErrorLogger.getInstance();
            Disposable subscription = addressSource.subscribe(onLoaded, error -> logger.log((Throwable) error));
            disposables.add(subscription);
        }
    }

    private void subscribeToCrewTypeChanges() {
        Observable crewTypeChanges = CrewTypesProvider.getInstance().observeCrewTypeChanges().observeOn(AndroidSchedulers.mainThread());
        Consumer onChanged = pair -> forwardCrewTypeChanged(this, (Pair) pair);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = crewTypeChanges.subscribe(onChanged, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }

    /**
     * Same steps as onMyLocationClicked, but without the analytics event and with a different
     * location listener.
     */
    private void moveToMyLocation() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) vibrator.vibrate(25L);

        MapController map = mapView;
        if (map != null) map.setCanGeocodeFromCurrentPosition(true);
        requestLocation(createTiLocationListener(), true);
        PinView view = pinView;
        if (view != null && !view.isLifted()) pinView.setLifted(true);

        setAddressButtonEnabled(false);

        MainMenuView menu = mainMenu;
        if (menu != null) menu.setMyLocationSelected(true);
    }

    private void refreshPin() {
        pinView.update();
    }

    /**
     * Unlike refreshPin, this one allows pinView to be null.
     */
    private void refreshPinIfPresent() {
        PinView view = pinView;
        if (view != null) view.update();
    }

    private void onDialogCanceled() {
        isDialogShowing = false;
    }

    private void hideMap() {
        MapController map = mapView;
        if (map != null) map.setMapVisible(false);
    }

    private void createInvoice(CreateInvoiceParam invoiceParam) {
        // The order id is saved before the invoice request starts.
        saveOrderId();
        Disposable subscription = PaymentManager.getInstance()
                .createInvoice(invoiceParam)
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
                TaxiCompanyCache.getInstance().observeTaxiCompany(),
                AppPrefs.getInstance().observeChanges(),
                (customization, company, flag) -> combineCustomization((Customization) customization,
                        (TaxiCompanyTimestamped) company, (Boolean) flag)
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> onCustomizationLoaded(this, (HashMap) map), error -> onCustomizationError((Throwable) error));
        disposables.add(subscription);
    }
}
