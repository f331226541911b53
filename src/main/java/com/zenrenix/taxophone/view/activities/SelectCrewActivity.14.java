package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.CrewAuctionView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import com.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;

import payment.PaymentManager;

import animation.AnimationTarget;
import java.lang.ref.WeakReference;

import prefs.AppPrefs;

import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;

import config.AppConfig;

import types.AddressType;
import states.ContainerState;
import orderstate.CrewTab;
import types.MapMode;
import states.OrderState;

import flow.OrderFlow;
import drag.DragCallback;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import text.ScreenUtils;
import ixmedex.ThemeHelper;
import sf.DialogHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import location.LocationProvider;
import orders.OrderManager2;
import crewtypes.CrewTypeManager;

public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, OrderMapBase.MapListener, MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.ReasonsListener, CardAuthDialog.PaymentType, ListenerContract.Listener,
        PaymentAuthListener.Callback, ChatView.ChatViewListener, MapChatView.MapChatListener, DragCallback, AuctionDriversView.AuctionDriversListener, CrewAuctionView.AuctionListener, DragTouchHandler.DragListener, ReceiptListener.ReceiptCallback, CrewInfoView.OnCrewInfoListener {

    private static boolean isStarted;
    private static WeakReference activityRef;

    private SelectCrewButtonsView buttonsView;
    private OrderStatusView orderStatusView;
    private ConstraintLayout rootLayout;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer;
    private OrderContentView orderContentView;
    private AccelerationView accelerationView;
    private CancelReasonsView cancelReasonsView;
    private PinView pinView;
    private TouchImageView fullscreenImageView;
    private FooterButtonView footerButton;
    private OrderMapBase orderMap;

    private MapViewTouchableLayer mapTouchableLayer;
    private ChatView chatView;
    private MapChatView mapChatView;
    private AuctionDriversView auctionDriversView;
    private CrewAuctionView crewAuctionView;
    private View topBarView;

    private View chooseCrewButton;
    private TextView titleTextView;
    private OrderFlow orderFlow;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private MapMode previousMapMode;
    private boolean isOrderFinished;
    private PanelDragAnimator panelAnimator;
    private boolean isEditing;
    private Disposable auctionDisposable;
    private Disposable statusDisposable;
    private int lastContainerHeight;
    private boolean isDoneClicked;
    private CreatedOrder lastOrder;
    private boolean isOrderLoaded;
    private boolean isFirstResume;
    private String lastStatus;
    private Handler uiHandler;
    private boolean isFirstLaunch = true;
    private float touchStartY;
    private boolean canEdit = true;
    private boolean isBackBlocked;
    private ViewGroup.LayoutParams savedContainerParams;
    private boolean isPaused;
    private boolean isInitialState = true;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable paymentDisposables = new CompositeDisposable();

    @Override
    public void onOrderClosed() {

        // These three values must be read before the resets below, which clear the created order
        // and the draft that they come from.
        CreatedOrder agreedOrder = OrderManager2.getInstance().getCreatedOrder();
        Location location = LocationProvider.getInstance().getLastLocation();

        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();

        // The order, its draft and the stored order preferences are all cleared before any
        // navigation, so the next screen starts with no order state.
        OrderManager2.resetOrder();
        OrderManager2.resetOrderDraft();
        AppPrefs.getInstance().clearOrderPreferences();
        finishOrderFlow();

        // If an order was created, the closed-order details are shown. Otherwise the addresses of
        // the old draft are carried into the new one.
        if (agreedOrder != null) {
            openOrderDetails(agreedOrder, location);
        } else if (order != null) {
            // the reset above leaves a fresh draft, which keeps the addresses of the old one
            UncreatedOrder newOrder = OrderManager2.getInstance().getUncreatedOrder();
            if (newOrder != null) {
                newOrder.setAddresses(order.getAddresses());
                OrderManager2.getInstance().setUncreatedOrder(newOrder);
            }
        }

        // Only the two creating flows and the restoring flow are handled; any other flow leaves
        // the activity open after the order is cleared.
        if (orderFlow.equals(OrderFlow.CREATING_NEW_ORDER) || orderFlow.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderFlow.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().setCreatedOrder(null);
            if (CrewTypeManager.getInstance().isActive()) {
                CrewTypeManager.getInstance().setActive(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.launch(this);
            finish();
        }
    }

    public void enableGeocodingFromCurrentPosition() {
        if (orderMap != null) {
            orderMap.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(location -> updateMapPosition(location), true);
    }

    @Override
    public void onEditFinished() {
        // The panel and status changes only run when editing was active. restoreBottomViews and
        // the first-launch flag always run.
        if (isEditing) {
            isInitialState = false;
            isEditing = false;

            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);

                AnimationUtils.animatePosition(mainContainer, computeSheetOffset());

                // The order info is only expanded when editing is not locked and the current user
                // owns the order. Otherwise the edit content is shown, and it moves to the bottom
                // if the panels are low.
                if (!OrderManager2.getInstance().isOrderEditLocked() && isCurrentUserOrderOwner()) {
                    orderContentView.expandOrderInfo();
                } else {
                    boolean lowPanels = panelAnimator.getCurrentPosition() == PanelDragAnimator.PanelPosition.BOTTOM;
                    if (lowPanels) {
                        orderContentView.moveToBottom();
                    }
                    orderContentView.showEditContent(lowPanels);
                    logOrderEditOpen();
                }
            }

            if (buttonsView != null) {
                buttonsView.setConfirmVisible(false);
            }
            // Only one overlay is faded back in: acceleration wins over cancel reasons.
            if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                accelerationView.animate().alpha(1).setDuration(150).start();
            } else {
                if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    cancelReasonsView.animate().alpha(1).setDuration(150).start();
                }
            }
            if (topBarView != null) {
                topBarView.animate().alpha(1).setDuration(150).start();
            }
        }
        restoreBottomViews();
        isFirstLaunch = false;
    }

    @Override
    public void onOrderCompleted() {

        isOrderFinished = true;

        // If the status or maximized panel is showing, it is only collapsed and the screen stays
        // open. Otherwise the status animation finishes the screen when it ends.
        if (orderContentView.getAnimatingState() == ContainerState.STATUS
                || orderContentView.getAnimatingState() == ContainerState.MAXIMIZED) {
            collapseToStatus();
            return;
        }

        animateStatus(createAnimationInfo(null), () -> finishOrderScreen());
    }

    @Override
    public void onLocationButtonClicked() {
        // In driver-location mode the button refocuses the map on the driver. Otherwise it is
        // disabled until a new location is applied.
        if (mapChatView.getWorkMode() == MapChatView.WorkMode.DRIVER_LOCATION) {
            if (orderMap != null) {
                orderMap.setMarkersDisplayingType(MapMode.DRIVER_LOCATION);
                orderMap.onContentReady();
            }
        } else {
            mapChatView.setLocationEnabled(false);
            requestLocation(location -> applyLocation(location), true);
        }
    }

    @Override
    public void onMovedDown() {
        closeCrewOverlay();
    }

    public void markCrewsForUpdate() {
        if (orderMap != null) {
            orderMap.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void onEditAddressOnMap(AddressType failedIndex, UpdatedOrder order, Runnable onCalcAnimationStart) {
        if (orderMap != null) {
            // The current map mode is saved so it can be restored after address editing ends.
            previousMapMode = orderMap.getMarkersDisplayingType();
            orderMap.setUpdatedOrderWorkCopy(order);
            orderMap.setMarkersDisplayingType(MapMode.ORDER_EDIT);
            orderMap.setAddressTypeToSelectByMoving(failedIndex);
            orderMap.onContentReady();
        }

        if (mapTouchableLayer != null) {
            mapTouchableLayer.setMapUserInteractionEnabled(true);
            mapTouchableLayer.setLongPressable(true);
        }

        // The pin gets the same work copy as the map, so both show the address being edited.
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updatePointMarker(failedIndex, order);
            pinView.onContentReady();
        }

        panelAnimator.animateToMap(createAnimationInfo(null), createAnimationCallback(onCalcAnimationStart));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Other request codes and cancelled results are
        // ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleDeepLink(data);
            } else if (requestCode == 421) {
                if (orderContentView != null) {
                    orderContentView.refreshPayment();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        OrderManager2 orderManager2 = OrderManager2.getInstance();
        CreatedOrder o = orderManager2.getCreatedOrder();

        if (!isBackBlocked) {
            if (fullscreenImageView.getVisibility() == View.VISIBLE) {
                hideOverlayViews();
            } else {
                if (crewAuctionView != null && crewAuctionView.isAttachedToWindow()) {
                    onBlackBackgroundClicked();
                } else if (accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onAccelerationClosed();
                } else if (cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onViewClosed(false);
                } else if (mapChatView != null && mapChatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onTopBarClicked();
                } else if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onRefreshRequested();
                } else if (orderContentView.isEditing()) {
                    isDoneClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.cancelEditing();
                } else if (orderContentView.isExpanded()) {
                    // An expanded order with no assigned crew collapses back to the content. Once
                    // a crew is assigned, it goes back to the status view instead.
                    if (o == null || o.getAssignedCrew() == null) {
                        collapseOrderContent(null);
                    } else {
                        animateStatus(createAnimationInfo(null), null);
                    }
                } else {
                    // With a live order, the order is released as part of the default back
                    // handling. Without one, the draft is reset and the screen is closed.
                    if (o != null) {
                        backPressedAction = () -> orderManager2.releaseOrder();
                        super.onBackPressed();
                    } else {
                        OrderManager2.resetOrder();
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With SYSTEM, the theme follows both night and day changes. DARK only reacts to night,
        // and WHITE only reacts to day, so a system switch in the other direction leaves the
        // chosen theme alone.
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    AppPrefs.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    AppPrefs.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE &&
                (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            AppPrefs.getInstance().setDarkThemeEnabled(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // The cache is cleared before recreate(), so the recreated activity does not start from
        // values built under the old theme.
        ThemeHelper.clearCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Keep
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenType(MenuActivity.ScreenType.SELECT_CREW_ACTIVITY);
        determineOrderMode();

        setContentLayout(R.layout.activity_select_crew);

        contentHolder = createContentHolder();

        bindViews();
        initAnimations();

        loadCrews();

        loadUpdatedOrderPrice();

        // Without an order flow the screen cannot work, so an error dialog is shown and the rest
        // of setup is skipped. Later callbacks must therefore cope with views and state that were
        // never set up.
        if (orderFlow == null) {
            hideFooterAndBottom();
            showLaunchTypeErrorDialog();
            return;
        }

        createAccelerationView();

        isOrderSectionVisible();

        initCrewInfoView();

        subscribeDebouncedState();

        initOrderInfoView();

        initCrewInfoView2();

        setupOrdersButton();

        initMapFragment();

        setupOrderContent();

        setupNewOrderView();

        setupOrderFlow();

        processIntent();

        hidePinView();

        isOrderStateBlocked();

        createDialogController();

        initListeners();

        initObservers();

        attachTouchListener();

        initServices();

        isGooglePayAvailable();

        observeSettingsFlag();

        waitForLayout();

        updateBadgeCount(OrderManager2.getInstance().getBadgeCount());

        bindFundsFillingViews();

        observeMapHeight();

        initImageViews();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();

        cancelDelayedRunnable();
        cancelDelayedHide();

        if (orderContentView != null) {
            orderContentView.release();
            orderContentView = null;
        }

        if (orderStatusView != null) {
            orderStatusView.release();
            orderStatusView = null;
        }

        // The listener is cleared so the map cannot call back into this destroyed activity.
        if (orderMap != null) {
            orderMap.releaseResources();
            orderMap.setListener(null);
            orderMap = null;
        }

        if (chatView != null) {
            chatView.dispose();
            chatView = null;
        }

        if (mapChatView != null) {
            mapChatView = null;
        }

        if (auctionDriversView != null) {
            auctionDriversView.clear();
            auctionDriversView = null;
        }

        lastOrder = null;
        Glide.get(this).clearMemory();
        unsubscribeOrdersCounter();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // If the order manager asks for it, the activity is rebuilt. The new intent is still
        // processed afterwards.
        if (OrderManager2.getInstance().needsRecreate()) {
            recreate();
        }

        processIntent();

        updateChatState();
    }

    @Override
    protected void onPause() {

        resetMapLayer();
        hideMap();

        cancelOrderSubscription();

        isPaused = true;

        // The keyboard is put back to resize mode here. onInputFocused switches it to pan mode
        // while an input has focus.
        setSoftInputAdjustResize();

        if (isAllowed()) {
            auctionDriversView.setActivityPaused(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending update rebuilds the flow first, because the subscriptions below are only made
        // when a flow exists.
        if (hasPendingOrderUpdate())
            createOrderFlow();

        if (orderFlow != null) {
            subscribeOrdersUpdates();
            updateOrdersCounter();
            subscribeOrdersCounter();
        }

        isPaused = false;

        startOneSecondTimer();

        loadOrderStatus();

        if (isNewOrderWithCrew()) {
            showInfoDialog();
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // The payment is refreshed once per applied bonus or promo. The flags are cleared right
        // after, so the next resume does not refresh again.
        if ((orderContentView != null && (paymentManager.isBonusApplied() || paymentManager.isPromoApplied()))) {
            orderContentView.refreshPayment();
            paymentManager.setBonusApplied(false);
            paymentManager.setPromoApplied(false);

            updatePaymentInfo();
        }
        if (orderMap != null) {

            // The map padding is reapplied while the bottom panels are hidden, so markers are not
            // placed under them.
            if (isBottomPanelsHidden()) {
                orderMap.setBottomPadding(getContainersHeight());
            }
            orderMap.onContentReady();
        }

        if (isAllowed()) {
            auctionDriversView.setActivityPaused(false);
        }

        if (orderContentView != null) {
            orderContentView.onContentReady();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceivers();
        if (orderMap != null) {
            orderMap.clearMapOverlays();
        }
    }

    @Override
    protected void onStop() {
        if (orderMap != null) {
            orderMap.cancelDelayedRedraw();
            orderMap.refreshMapMarkers();
        }
        super.onStop();
    }

    @Override
    public void onEditStarted() {

        isEditing = true;

        resetBackgrounds();

        // The bottom buttons are hidden and running animations are cleared before the panel is
        // rebound to the container and measured.
        hideBottomButtons();

        clearAnimations();

        panelAnimator.bindContainer(mainContainer);

        orderContentView.prepareForEdit();
        orderContentView.resetScroll();

        // containers taller than 75% of the screen are placed in the top position
        if (mainContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            panelAnimator.setCurrentPosition(PanelDragAnimator.PanelPosition.TOP);
        } else {
            panelAnimator.setCurrentPosition(PanelDragAnimator.PanelPosition.BOTTOM);
        }
    }

    @Override
    public void onContentExpanded() {
    }

    @Override
    public void onContentCollapsed() {
    }

    @Override
    public void onFlapStateChanged(boolean value) {

        if (orderStatusView == null) return;

        if (value) {
            orderStatusView.showFlap();
            orderStatusView.topDivider.setAlpha(0);
        } else {
            orderStatusView.hideFlap();
            orderStatusView.topDivider.setAlpha(0);
        }
    }

    @Override
    public void onMapReady() {
    }

    @Override
    public void onShowMap() {

        resetBackgrounds();

        panelAnimator.animateFromMap(createAnimationInfo(null), () -> hideCrewDetailsDelayed());
    }

    @Override
    public void onListTabSelected(CrewTab crewTab) {

        if (orderMap != null) {
            orderMap.setSelectedListTab(crewTab);
            orderMap.onContentReady();
        }
    }

    @Override
    public void onInputFocused() {
        Window w = getWindow();
        // Pan mode moves the window instead of resizing it, so the bottom panels keep their size
        // while typing.
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean draggingState) {
        mainContainer.setInterceptable(draggingState);
    }

    @Override
    public void onChatOpen() {
        if (OrderManager2.getInstance().isChatEnabled()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager2.getInstance().getCrewInfo());
                prepareLayoutHeights();
            }
        }
    }

    @Override
    public void onOrderUpdateRequested() {
        cancelOrderSubscription();
        subscribeOrdersUpdates();
    }

    @Override
    public void onBankOrderReceived(String bankOrderId) {

        // A bank order is only looked up for card payments, with a non-empty bank id, a created
        // order and a known payment id for that order. If any of these is missing, the call
        // returns and does nothing.
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentOptions().useCard()) return;

        if (bankOrderId == null || TextUtils.isEmpty(bankOrderId)) {
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) return;

        String orderPaymentId = paymentManager.getOrderPaymentStatus(order.getOrderId());
        if (orderPaymentId == null || TextUtils.isEmpty(orderPaymentId)) return;

        // The lookup runs on the io scheduler and delivers its result on the main thread, because
        // the handlers touch views.
        Disposable d = paymentManager.getCardPaymentByIds(orderPaymentId, bankOrderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cardPayment -> onCardPaymentReceived(cardPayment),
                        throwable -> onCardPaymentFailed(this, throwable));

        // The subscription is kept in the payment container rather than the general one.
        paymentDisposables.add(d);
    }

    @Override
    public void onAcceleratePressed() {

        ViewAnimationUtils.animateAccelerationExpanding(crewAuctionView, auctionDriversView.getBlackBackground(),
                () -> showFooterPanel(),
                () -> setupViews());
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
    }

    @Override
    public void onMapMoved() {
    }

    @Override
    public boolean onError(Throwable throwable) {
        return handleError(throwable);
    }

    @Override
    public void onCrewsHidden() {
    }

    @Override
    public void onPaymentOptionsLoaded(final PaymentOptionsForEdit paymentOptionsForEdit, String price) {
        if (footerButton == null) return;

        CrewType crewType = OrderManager2.getInstance().getSelectedCrewType();
        if (paymentOptionsForEdit != null && OrderManager2.getInstance().isPriceShown() && isEstimateRequired(crewType)) {

            double sum = paymentOptionsForEdit.getTotalSum();
            double bonusSum = paymentOptionsForEdit.getBonusSum();
            boolean finalEstimate = isEstimateFinal(crewType);
            String censoredEstimate = "";

            // The "~" marks a non-final estimate. It is never added to a zero price, so a free or
            // unknown price shows no prefix.
            if (!finalEstimate && sum > 0) {
                censoredEstimate = "~";
            }

            // A bonus sum takes priority over the per-order discount. Example: sum 500 and bonus
            // 120 show 380, labelled "~500" if the estimate is not final. The result is clamped at
            // 0, so a bonus larger than the sum never shows a negative price.
            if (bonusSum > 0) {
                showReferralFooter(Math.max(sum - bonusSum, 0), String.format("%1$s%2$s", censoredEstimate, PaymentManager.getInstance().formatPriceLabel(sum)), censoredEstimate);
            } else if (paymentOptionsForEdit.useBonus()) {
                showReferralFooter(Math.max(sum - paymentOptionsForEdit.getDiscountForCurrentOrder(), 0), String.format("%1$s%2$s", censoredEstimate, PaymentManager.getInstance().formatPriceLabel(sum)), censoredEstimate);
            } else {
                showFooterPrice(paymentOptionsForEdit.getTotalSum(), price, censoredEstimate);
            }
        } else {
            footerButton.setWithoutDiscountPrice(null);
            footerButton.setText(price);
        }
    }

    @Override
    public void onPreAuthRequested() {
        DialogHelper.show(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    public void setBottomViewsEnabled(boolean enabled) {
        // Only visible buttons are animated; hidden ones keep their current scale.
        if (selectCrewButton.getVisibility() == View.VISIBLE)
            animateScaleView(selectCrewButton, enabled);
        if (chooseCrewButton.getVisibility() == View.VISIBLE)
            animateScaleView(chooseCrewButton, enabled);
    }

    @Override
    public void onRefreshRequested() {

        if (orderContentView != null && !orderContentView.isFooterHidden()) {
            if (topBarView != null) {
                topBarView.setVisibility(View.VISIBLE);
            }
        }
        if (bottomContainer != null) {
            // The bottom container only gets its saved layout params back if they were stored
            // earlier. The constraints below then pin it to the bottom of the root, with no top
            // constraint.
            if (savedContainerParams != null) {
                bottomContainer.setLayoutParams(savedContainerParams);
                bottomContainer.requestLayout();
            }
        }

        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        final AnimationTarget target = createAnimationInfo(null);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.clear(R.id.select_crew_activity_bottom_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.select_crew_activity_bottom_container, ConstraintSet.BOTTOM, R.id.select_crew_activity_root_view, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);

        resetBackgroundColors();

        // Views are made visible again only after the collapse animation ends.
        animateAccelerateCollapse(target, () -> restoreViewsVisibility());

        if (OrderManager2.getInstance().isChatEnabled()) {
            updateChatIcon(true);
            updateUnreadBadge(true);
        }
    }

    @Override
    public void disableFooterButton() {
        footerButton.setEnabled(false);
    }

    @Override
    public void refreshMenu() {
        super.refreshMenu();
    }

    @Override
    public void onDriverChosen(int index) {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // The previous auction request is disposed before the new one, so only the latest
            // choice of driver can deliver a result.
            if (auctionDisposable != null) {
                auctionDisposable.dispose();
                auctionDisposable = null;
            }
            subscribeAuction(new AuctionRequestParam(currentOrder.getOrderId(), index));
        }
    }

    public void onAutoSearchStarted() {
        AppConfig config = AppConfig.getInstance();

        if (orderMap != null) {
            // While the chat is open or the details are shown, the map is left as it is. The
            // ripple mode is stored instead and applied when the map mode is restored.
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN && !orderContentView.isDetailsShown()) {
                if (auctionDriversView.isAuctionActive()) {
                    orderMap.setMarkersDisplayingType(MapMode.RIPPLE_ANIMATION);
                } else {
                    orderMap.setMarkersDisplayingType(MapMode.RIPPLE_ANIMATION);
                }

                mapTouchableLayer.setMapUserInteractionEnabled(false);
                mapTouchableLayer.setLongPressable(false);

                // Padding only goes up to the bottom inset while the panels are hidden.
                if (isBottomPanelsHidden()) {
                    orderMap.setBottomPadding(getBottomInset());
                }

                orderMap.onContentReady();
            } else {
                previousMapMode = MapMode.RIPPLE_ANIMATION;
            }
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.onContentReady();
        }

        // A deferred refresh is posted only when the content is neither collapsed, expanded nor
        // editing, no overlay is visible, no auction is running, and crew selection is
        // unavailable.
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.COLLAPSED &&
                !orderContentView.isExpanded() && !orderContentView.isEditing() &&
                (accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE &&
                        cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE &&
                        (!isSelectingCrewAllowed() || !config.isCrewSelectEnabled()) &&
                        !auctionDriversView.isAuctionActive())) {
            postDeferredRefresh();
        }
    }

    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }


}
