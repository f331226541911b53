package com.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import actions.OrderActionListener;

import dialogs.AlertDialogs;

import analytics.Analytics;

import cache.CrewsCache;
import cache.ServicesCache;

import client.ClientManager;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.ContentView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import config.ConfigManager;

import crewtypes.CrewTypeManager;

import dialogs.ActiveDialog;
import dialogs.ConfirmationCallback;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;

import geo.LocationUtils;
import geo.MathUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorLogger;

import types.AddressType;
import types.DisplayingType;
import mapmodels.MarkerInfo;
import events.OrderEvent;

import app.news.NewsManager;

import orders.OrderManager2;

import payment.PaymentManager;

import promo.PromoCodeManager;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.subjects.PublishSubject;

import routes.RouteManager;

import schedule.ScheduleManager;

import search.AddressSearch;

import app.jaldato.JaldaToRepository;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import org.reactivestreams.Publisher;

public class MainActivity extends OrderChecksActivity implements MainMenuView2.Listener,
        OrderMapBase.MapListener, MapViewTouchableLayer.MapTouchListener, ListenerContract.Callback,
        PaymentAuthListener.Callback, OrderActionListener, ActiveDialog.DialogListener,
        ConfirmationCallback.Listener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {
    private View newsBadge;
    private OrderMapBase mapView;
    private View workInProgressShadow;
    private MainMenuView2 mainMenu;
    private ProgressBar progressBar;
    private TextView workInProgressTitle;
    private TextView workInProgressMessage;
    private TextView requirementsCountView;
    private CrewTypesSwitch crewTypesSwitch;
    private View crewInfoView;
    private ConstraintLayout bonusesLayout;
    private ConstraintLayout bottomPanel;
    private PinView pinView;
    private boolean errorDialogShown;
    private ActiveDialog activeDialog;
    private Handler delayHandler;
    private boolean routeStateApplied;
    private Runnable delayRunnable;
    private boolean confirmPending;
    private Handler geocodeHandler;
    private Runnable pendingRunnable;
    private Handler cancelHandler;
    private boolean pendingFlag;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean canLoadSavedAddresses = true;
    private final PublishSubject eventSubject = PublishSubject.create();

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
            RouteManager.getInstance().reset();
            CrewsCache.clear();
            ServicesCache.clear();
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
        Disposable subscription = eventSubject.debounce(750L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
        OrderManager2.getInstance().setGeocodedAddress(null);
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
                updateShortcuts();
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
            Integer markerId = marker.getMarkerId();
            if (markerId != null) {
                OrderManager2 orderManager = OrderManager2.getInstance();
                // For -101 the index is the last destination slot when there are at least two
                // destinations: 3 destinations give 2, and 0 or 1 destinations give 0.
                if (markerId.intValue() == -101) {
                    int destinationAddressesCount = orderManager.getOrder().getDestinationAddressesCount();
                    if (destinationAddressesCount >= 2) {
                        index = destinationAddressesCount - 1;
                    }
                } else if (markerId.intValue() == -103) {
                    // For -103 only the intermediate stops are searched, skipping the first and
                    // last entries, and fewer than three addresses give 0. The result is shifted
                    // down by one, so with [departure, A, B, arrival] a marker on B (i = 2)
                    // returns 1. No match returns 0.
                    List<AddressBeforeCreating> addresses = orderManager.getOrder().getAddresses();
                    if (addresses != null && addresses.size() > 2) {
                        int lastIndex = addresses.size() - 1;
                        for (int i = 1; i < lastIndex; i++) {
                            AddressBeforeCreating address = addresses.get(i);
                            if (address != null && LocationUtils.isSamePoint(
                                    new LatLng(address.getLatitude(), address.getLongitude()), marker.getPosition())) {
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
        if (pin != null && !pin.isBackgroundVisible()) {
            pinView.showBackground(false);
        }
    }

    private void hidePinBackground() {
        PinView pin = pinView;
        if (pin != null && pin.isBackgroundVisible()) {
            // The pin is reset only when the hide animation ends, and the pin timer starts right
            // away.
            pinView.hideBackground(this::resetPin);
            startPinTimer();
        }
    }

    private void openGuidesIfNeeded() {
        if (ScheduleManager.getInstance().isEnabled() && ScheduleManager.getInstance().isDue()) {
            // Holds the MainActivity class lock while map updates are stopped and the guides
            // screen is started.
            synchronized (MainActivity.class) {
                OrderMapBase map = mapView;
                if (map != null) {
                    map.stopUpdates();
                }
                GuidesActivity.start(this, true, false);
                Analytics.getInstance().logGuidesOpened();
            }
        }
    }

    private void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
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
            showMenu(menu);
        }
    }

    private void refreshRouteState() {
        updateWaitTimeInfo();
        // routeStateApplied is cleared whenever no route is active.
        if (!RouteManager.getInstance().isActive()) {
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
            mapView.showAddressType(addressType);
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
        return PaymentManager.getInstance().getPaymentSettings().useGooglePay()
                && !PaymentManager.getInstance().getPaymentSettings().useBonus()
                && !PaymentManager.getInstance().isPaymentBlocked() && OrderManager2.getInstance().isOrderingEnabled()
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
            mapView.showAddressType(addressType);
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
        if (ScheduleManager.getInstance().isEnabled() && ScheduleManager.getInstance().isDue()) {
            return false;
        }
        if (NewsManager.getInstance().hasNews() && ScheduleManager.getInstance().isActiveOn(new Date())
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
        if (marker != null && marker.getPosition() != null && marker.getPosition().latitude != 0.0
                && marker.getPosition().longitude != 0.0) {
            // Coordinates are compared rounded to 6 decimal places
            LatLng markerPosition = new LatLng(MathUtils.round(marker.getPosition().latitude, 6),
                    MathUtils.round(marker.getPosition().longitude, 6));
            List list = OrderManager2.getInstance().getRouteAddresses();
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
                        rounded.setLatitude(MathUtils.round(rounded.getLatitude(), 6));
                        rounded.setLongitude(MathUtils.round(rounded.getLongitude(), 6));
                        if (markerPosition.longitude == rounded.getLongitude()
                                && markerPosition.latitude == rounded.getLatitude()) {
                            OrderManager2 orderManager = OrderManager2.getInstance();
                            // Index is shifted by one, so a match on the first route entry (i = 0)
                            // selects -1. Only the first matching address is selected.
                            orderManager.selectAddressIndex(i - 1);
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
        return clientInfo != null && clientInfo.useBonus() &&
                ConfigManager.getInstance().isAuthorized() && !JaldaToRepository.getInstance().isActive()
                && !RouteManager.getInstance().isActive() && !CrewTypeManager.getInstance().isPartnerSelected();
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
        pinView.clearAddress();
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
            mapView.showAddressType(addressType);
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
                && OrderManager2.getInstance().getOrder().isDepartureTimeNow()
                && !JaldaToRepository.getInstance().isActive() && type != null
                && !type.isPartnerType() && !type.isDeliveryType() && !isDeliveryMode() && !isTaxiServiceMode();
    }

    private void initBonusesButton() {
        ((ImageView) (bonusesLayout = (ConstraintLayout) findViewById(R.id.bonuses_button)).findViewById(R.id.bonus_icon))
                .setImageDrawable(BitmapUtils.loadDrawable(this, R.drawable.ic_bonus_main));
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
            mapView.moveToLocation(location);
        }
        // The previous geocoded address is cleared before the new position is geocoded, so the
        // address shown is never the previous one. The camera animation after that geocode is
        // turned off.
        OrderManager2.getInstance().setGeocodedAddress(null);
        LocationProvider.getInstance().onLocationFound();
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
        if (pin != null && pin.isBackgroundVisible()) {
            pinView.hideBackground(this::clearPin);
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
                    .show(AlertDialogs.Builder.defaultOptions());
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
}
