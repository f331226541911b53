package com.zenrenix.taxophone.view.activities;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.jaldato.JaldaToRepository;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import payment.PaymentManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import prefs.AppPrefs;

import io.reactivex.rxjava3.subjects.PublishSubject;

import dialogs.ActiveDialog;
import dialogs.ListenerContract;
import dialogs.MailErrorDialog;
import dialogs.PaymentAuthListener;

import config.AppConfig;

import routes.RouteManager;

import orders.OrderManager2;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import crewtypes.CrewTypeManager;
import logging.ErrorLogger;
import location.LocationProvider;
import promo.PromoCodeManager;
import config.ConfigManager;
import client.ClientManager;
import search.AddressSearch;
import types.AddressType;
import types.DisplayingType;
import types.MapMode;
import events.OrderEvent;
import listeners.MainListener;
import display.DisplayState;
import ixmedex.ThemeHelper;

/**
 * Main map screen: it receives callbacks from the menu, map, touch layer, dialogs, GPS receiver
 * and crew type switch, and keeps the map, pin and bottom panels in step with the order being
 * built.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView2.MainMenuListener, MapView2.MapListener,
        MapViewTouchableLayer.MapTouchListener, ListenerContract.Callback,
        PaymentAuthListener.Listener, MainListener, ActiveDialog.Listener, MailErrorDialog.Listener,
        GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {

    /**
     * Static, so the flag is shared by every MainActivity instance and outlives recreation within
     * the process; onNewIntent reads it to reset the menu.
     */
    private static boolean autoRouteBlocked;
    private MapView2 mapView;
    private MainMenuView2 mainMenu;
    private View bottomSheetView;
    private CrewTypesSwitch crewTypesSwitch;
    private View arrivalGroupView;
    private ConstraintLayout bonusesLayout;
    private CrewType currentCrewType;
    private ConstraintLayout bottomPanel;
    private Handler cityInfoHandler;
    private ConstraintLayout backToPreScreenLayout;
    private Runnable pendingRunnable;
    private PinView pinView;
    private Button orderButton;
    private ActiveDialog activeDialog;
    private View gpsView;
    private ImageView currentLocationImage;
    private Handler delayHandler;
    private boolean isOrderCreated;
    private Runnable delayRunnable;
    private boolean departureTimeSetNow;
    private Disposable stateDisposable;
    private Disposable lastOrderState;
    private boolean isBonusEnabled;
    private boolean hasPendingOrders;
    private Runnable costRunnable;
    private Runnable dismissRunnable;
    private Handler departureHandler;
    private Runnable departureRunnable;
    /**
     * Holds the route subscriptions created in onRouteTransportRequested; onDestroy disposes them
     * all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean isCrewListShown = false;
    private final PublishSubject eventSubject = PublishSubject.create();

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

    @Override
    protected OrdersHistoryActivity.CloseCallback getOrdersHistoryCallback() {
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
        if (OrderManager2.getInstance().getCurrentOrder() != null)
            OrderManager2.getInstance().getCurrentOrder().setSelectedCrew(null);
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
        showMessage(rootView, messageRes, false);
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
        AddCardActivity.launch(this, url);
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
                    boolean isMovedChanged = OrderManager2.getInstance().getCurrentOrder().isAddressChanged();
                    if (pinView != null && isMovedChanged) {
                        // The changed flag is cleared even while an order is being edited. In that
                        // case the pin reset is skipped, not retried later.
                        OrderManager2.getInstance().getCurrentOrder().setAddressChanged(false);
                        if (!OrderManager2.getInstance().isEditingOrder()) {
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

    @Override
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
        if (menuButton.getVisibility() == View.VISIBLE) {
            animateViewScale(menuButton, animate);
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
                pinView.lowerPinThen(this::updatePinState);
            } else if (pinView != null) {
                pinView.dropPin();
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
    public void onMapTapped(MotionEvent ev) {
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
                showMessage(rootView, R.string.play_market_not_exists_error_msg, true);
            }
        }
    }

    @Override
    protected void onScreenReady() {
        if (isScreenActive()) {
            setAddressButtonEnabled(true);
            if (CrewTypeManager.getInstance().isAutoSelectEnabled()) {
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
            MailErrorDialog dialog = new MailErrorDialog(MailErrorDialog.Type.NO_MAIL_ERROR);
            dialog.setCallback(this);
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

    public void onMapMoveStarted() {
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
            pinView.liftPin(true);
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
                AuthActivity.launchWithMode(MainActivity.this, false);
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
                    AppPrefs.getInstance().setDarkThemeActive(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    AppPrefs.getInstance().setDarkThemeActive(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeActive(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeActive(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        if (mainMenu != null) {
            mainMenu.setNeedToUpdateList(true);
        }
        // Cached theme colors are dropped before the activity is recreated. recreate() runs after
        // every configuration change that reaches this method, even when the night mode did not
        // change.
        ThemeHelper.invalidateColors();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenType(MenuActivity.ScreenType.MAIN_ACTIVITY);
        setContentLayout(R.layout.activity_main);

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
            mapView.releaseResources();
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
        LocationProvider.getInstance().stop();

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
        applyAddressSelectionType();
        scheduleDelayedUpdate();
        if (isFeatureEnabled()) {
            // The pending city and its info are cleared before the city list is reloaded.
            DisplayState.getInstance().setPendingCity(null);
            DisplayState.getInstance().setPendingCityInfo(null);
            loadCityList();
        }
    }
}
