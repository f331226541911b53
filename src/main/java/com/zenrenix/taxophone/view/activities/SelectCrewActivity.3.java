package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.CrewAuctionView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import com.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import com.zenrenix.taxophone.view.view.AccelerationView;

import chat.ChatManager;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import dialogs.CardAuthDialog;
import dialogs.FundsFlowListener;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;

import drag.DragCallback;

import app.ui.base.SwipeGestureDetector;

import java.util.Queue;

import logging.ErrorLogger;

import orders.OrderManager2;

import payment.PaymentManager;

import app.requirements.RequirementsManager;

import sequencing.AnimationQueueRunner;

import states.CancelState;
import states.ContainerState;
import types.MapMode;

import animation.AnimationTarget;

import text.NumberUtils;
import text.ScreenUtils;

public class SelectCrewActivity extends OrdersCounterActivity implements
        SelectCrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener,
        MapView2.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener,
        AccelerationView.AccelerationListener,
        CancelReasonsView.CloseListener,
        CancelReasonsView.ReasonsListener,
        CardAuthDialog.PaymentType,
        ListenerContract.Listener,
        PaymentAuthListener.Callback,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        DragCallback,
        AuctionDriversView.AuctionDriversListener,
        CrewAuctionView.AuctionListener,
        DragTouchHandler.DragListener,
        ReceiptListener.ReceiptCallback,
        CrewInfoView.OnCrewInfoListener {
    private static final int SWIPE_MIN_DISTANCE = 30;
    /**
     * Static, so the value is shared by every instance of this screen and outlives any one of
     * them.
     */
    private static boolean fastTransition;

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * Holds the subscriptions started by this screen so they can be disposed together.
     */
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    private boolean canSwipeUp = false;
    private boolean isActive = true;
    private boolean crewAvailabilityChecked;
    /**
     * UNKNOWN makes animateChoice do nothing.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean combineEnabled = true;

    private View overlayView;
    private ViewGroup touchTarget;
    private ConstraintLayout rootLayout;
    private PanelDragAnimator animationController;
    private AnimationQueueRunner animationQueue;
    private ComplexAnimatorController animatorController;

    private ViewGroup bottomContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup middleContainer;

    private SwipeGestureDetector.SlideDirection detectionState;
    private MapViewTouchableLayer mapLayer;
    private OrderStatusView crewListView2;
    private OrderContentView orderContentView;
    private int availableScreenHeight;

    /**
     * startY and savedScrollOffset use -1 to mean no touch start recorded.
     */
    private float startY, savedScrollOffset;
    private int collapsedHeight, bottomOffset;

    /**
     * Non-null while an auction request is running. It is cleared once a crew is assigned.
     */
    private io.reactivex.rxjava3.disposables.Disposable auctionDisposable;
    /**
     * The current cancel state. crewState keeps the previous one; see setOrderStatus.
     */
    private CancelState orderState;
    private CancelState crewState;

    private ChatView chatView;
    private AccelerationView accelerationPanel;
    private CancelReasonsView actionPanel;
    private MapChatView bottomPanel;
    private AuctionDriversView backgroundView;
    private SelectCrewButtonsView crewListView;
    private MapView2 mapView;

    private boolean awaitingStateCheck;
    private boolean isNavigatingBack;
    private boolean isMapReady;
    private boolean activeOrderToken;
    private Handler delayHandler;
    private Runnable delayedRunnable;
    private String chatOrderKey;

    /**
     * Snapshot of the current layout and order state for the animators. event may be null. Any
     * exception is logged and the partly filled target is still returned, so callers never get
     * null.
     */
    private AnimationTarget createAnimationInfo(MotionEvent event) {
        OrderManager2 im = OrderManager2.getInstance();
        CreatedOrder createdOrder = im.getCreatedOrder();
        UncreatedOrder uncreatedOrder = im.getUncreatedOrder();
        AnimationTarget animationTarget = new AnimationTarget();
        try {
            animationTarget.rootLayout = rootLayout;
            animationTarget.bottomContainer = bottomContainer;
            animationTarget.mainContainer = mainContainer;
            animationTarget.middleContainer = middleContainer;
            animationTarget.overlayView = overlayView;
            animationTarget.motionEvent = event;
            animationTarget.orderContentView = orderContentView;
            animationTarget.statusView = crewListView2;
            animationTarget.hasOrder = createdOrder != null;
            // A new order never counts as having a crew selected, whatever the manager holds.
            animationTarget.crewSelected = isNewOrder()
                    ? false
                    : im.hasCrewSelection() || (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null);

            // Only one view fades. The acceleration panel wins, then the cancel reasons panel,
            // then a takeable auction, then the order content's own view.
            if (accelerationPanel != null && accelerationPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationTarget.alphaView = accelerationPanel;
            } else if (actionPanel != null && actionPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationTarget.alphaView = actionPanel;
            } else if (backgroundView != null && backgroundView.canTakeAuction()) {
                animationTarget.alphaView = backgroundView;
            } else if (orderContentView != null) {
                animationTarget.alphaView = orderContentView.getViewToAlphaAnimation();
            }

            // "new" for a new order. It is null while navigating back or when no order is created.
            animationTarget.orderState = isNewOrder()
                    ? "new"
                    : (!isNavigatingBack && createdOrder != null
                    ? createdOrder.getState()
                    : null);
            animationTarget.bottomOffset = bottomOffset;
            animationTarget.collapsedHeight = collapsedHeight;
            animationTarget.middleContainerHeight = AnimationUtils.getVisibleHeight(middleContainer);
            animationTarget.selectingCrew = im.isSelectingCrew();
            animationTarget.fullScreen = orderContentView != null && orderContentView.isFullScreen();
            animationTarget.crewInfoShown = isCrewInfoShown();
            animationTarget.multiOrder = im.isMultiOrder();
            animationTarget.prior = createdOrder != null && createdOrder.isPrior();
            animationTarget.screenHeight = ScreenUtils.getScreenHeight();

            // Screen height without the status bar, measured once
            if (availableScreenHeight == 0) {
                availableScreenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this);
            }
            animationTarget.availableHeight = availableScreenHeight;

        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }
        return animationTarget;
    }

    // Whether the touch stayed close to the point where it started
    private boolean isNearStartPoint(float xAxe, float yAxe) {

        // -1 marks that no start point was recorded, so the touch never counts as near.
        if (startY == -1.0f || savedScrollOffset == -1.0f) {
            return false;
        }
        float dY = Math.abs(startY - yAxe);
        float dX = Math.abs(savedScrollOffset - xAxe);
        // Both axes must stay under 30 px. Example: start (100, 200), end (120, 225) gives dX 20
        // and dY 25, so the touch counts as near. savedScrollOffset holds the start x.
        return dY < SWIPE_MIN_DISTANCE && dX < SWIPE_MIN_DISTANCE;
    }

    /**
     * isAssigned is unboxed, so it must not be null. The auction subscription is dropped only once
     * a crew is assigned, and views refresh only when something was actually disposed.
     */
    private void disposeCrewRequest(Boolean isAssigned) {
        if (isAssigned && auctionDisposable != null) {
            auctionDisposable.dispose();
            auctionDisposable = null;
            updateViews();
        }
    }

    private static void invokeStateCallback(OrderStatusView.SuccessCallback cb) {
        if (cb != null)
            cb.onSuccess();
    }

    private void showInfoView() {
        if (accelerationPanel != null) {
            accelerationPanel.setVisibility(View.VISIBLE);
            accelerationPanel.setAlpha(1.0f);
        }
    }

    /**
     * orderContentView must already exist; it is not null-checked here.
     */
    private void resetOrderState() {
        PaymentManager.getInstance().dropChangeFlags();
        orderContentView.resetCancelState();
        orderContentView.setCancelling(false);
        orderContentView.setOrderUpdatedNow(false);
        updateViews();
    }

    private void resetMapAndViews() {
        disableMapInteraction();
        updateViews();
        updateOrdersCounter();
    }

    /**
     * Runs only when the panel is not already in SELECTION. Map touches are turned off for the
     * animation and turned back on in onSelectionFinished.
     */
    private void animateSelect(AnimationTarget info, PropertyAnimator.AnimationEndListener listener) {

        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.SELECTION) {

            mapLayer.setMapUserInteractionEnabled(false);
            Queue hideSequence = animatorController.hideViews(info, false, this::hideSelectionView);
            Queue selectAnimation = animatorController.buildAnimation(info, ComplexAnimatorController.Animation.SELECT);
            animationQueue.run(selectAnimation, hideSequence, () -> onSelectionFinished(listener));
        }
    }

    private void refreshBottomPanel() {
        if (combineEnabled && canShowCombinedOrders()) {
            showCombinedOrderViews();
        } else {
            hideCombinedOrderViews();
        }
    }

    /**
     * Null when no assigned crew info is available.
     */
    private String getCrewDriverPhone() {
        CrewInfo info = getAssignedCrewInfo();
        if (info == null) return null;
        return info.getDriverPhone();
    }

    private boolean hasAssignedCrew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    private void collapseOrderPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        onPanelStateChanged();
    }

    private static void notifyError(OrderStatusView.ErrorCallback cb, Throwable err) {
        if (cb != null)
            cb.onError(err);
    }

    private void hideOrderViews() {
        if (orderContentView != null) orderContentView.setVisibility(View.GONE);
        if (middleContainer != null) middleContainer.setVisibility(View.GONE);
        if (crewListView2 != null) {
            crewListView2.setAlpha(1.0f);
            orderContentView.setAlpha(1.0f);
        }
    }

    /**
     * The cancelling flags are cleared first so the panel leaves its cancelling state even when no
     * dialog follows. A message that parses to 122 opens the funds dialog with the cancel
     * listener. Other errors are shown and logged only when PaymentManager asks for it; otherwise
     * they pass silently.
     */
    private void handleCancelError(Throwable t) {
        orderContentView.setCancelling(false);
        orderContentView.setOrderUpdatedNow(false);
        String errMessage = t.getMessage();
        if (errMessage != null && !errMessage.isEmpty()
                && NumberUtils.parseInt(errMessage) == 122) {

            showInsufficientFundsDialog(false, isCashlessPayment(), true, createCancelListener());
            ErrorLogger.getInstance().log(t);
            updateViews();

        } else if (PaymentManager.getInstance()
                .shouldShowCancelError(t)) {

            showMessageDialog(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
            ErrorLogger.getInstance().log(t);
            updateViews();
        }
    }

    /**
     * The hide sequence is skipped when the overlay is already gone. saveOrderId runs as a step
     * inside the status animation.
     */
    private void animateStatus(AnimationTarget info, PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.STATUS) {
            Queue hideSequence = overlayView.getVisibility() != View.GONE
                    ? animatorController.hideViews(info, false, this::hideMainMenu)
                    : animatorController.emptyQueue();
            Queue statusAnimation = animatorController.buildAnimationWithStep(info, ComplexAnimatorController.Animation.STATUS, this::saveOrderId);
            animationQueue.run(statusAnimation, hideSequence, () -> onStatusShown(listener));
        }
    }

    /**
     * Combined mode changes only when the order's flag disagrees with the manager, so the hint is
     * shown or hidden once per change. Disabled combining, a missing or stateless order, or a
     * finished order resets it.
     */
    private void updateCombinedOrder() {
        OrderManager2 im = OrderManager2.getInstance();
        CreatedOrder order = im.getCreatedOrder();

        if (combineEnabled && order != null && order.isCanBeCombined() == true &&
                order.getState() != null &&
                !order.getState().equals("finished")) {

            if (order.isPartOfCombined() == true && im.isCombinedMode() == false) {
                im.setCombinedMode(true);
                showCombinedOrderHint(order.getOrderId(), order.isCanBeCombined(), order.isPartOfCombined());
            } else if (order.isPartOfCombined() == false && im.isCombinedMode() == true) {
                im.setCombinedMode(false);
                hideCombinedOrderHint(order.getOrderId(), order.isCanBeCombined(), order.isPartOfCombined());
            }
        } else {
            im.resetCombinedMode();
        }
    }

    /**
     * Top of the sheet when expanded, in pixels. Example: screen 2000, header 56, corner 16,
     * status 300 gives 2000-56-16-300 = 1628. Full screen adds the corner back, giving 1644. The
     * attached status view's height wins over the buttons view's height.
     */
    private int computeSheetOffset() {
        int buttonHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        int statusViewHeight = crewListView2.isAttachedToWindow() ? crewListView2.getHeight() : crewListView.getHeight();

        int screenHeight = rootLayout.getMeasuredHeight();

        int expandedPosition = screenHeight - buttonHeight - cornerRadius - statusViewHeight + (orderContentView.isFullScreen() ? cornerRadius : 0);
        return expandedPosition;

    }

    /**
     * Operator precedence makes this true when there is no created order at all, and otherwise
     * only when the state is exactly "driver_refused".
     */
    private boolean isDriverRefused() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order == null || order.getState() != null
                && order.getState().equals("driver_refused");
    }

    private void hideWithAnimation() {
        animationController.collapse(createAnimationInfo(null), () -> {
            collapseOrderPanel();
        });
    }

    private void applyLocation(Location loc) {
        OrderManager2.getInstance().setDriverLocation(loc);
        if (bottomPanel != null) {
            bottomPanel.updateLocation(loc);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MapMode.CHAT);
            mapView.refreshMarkers();
        }
    }

    /**
     * The refresh runs 2 s later on the looper of the calling thread, so this must be called on a
     * looper thread.
     */
    private void scheduleOrderRefresh() {
        OrderManager2 im = OrderManager2.getInstance();
        delayHandler = new Handler();
        delayedRunnable = () -> refreshOrderState(im);
        delayHandler.postDelayed(delayedRunnable, 2000L);
    }

    /**
     * A null intent or one without data is ignored. The subscription joins disposables so it is
     * disposed together with the others.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        io.reactivex.rxjava3.disposables.Disposable disposable = OrderManager2.getInstance()
                .parseDeepLink(data)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        result -> handleDeepLinkResult(this, (String) result),
                        error -> errorLogger.log((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * All order state is cleared before FinishOrderActivity starts, so the next screen sees no
     * active order. finish() only schedules closing, so the counter update after it still runs.
     */
    private void completeOrder2() {
        stopTimers();
        OrderManager2 im = OrderManager2.getInstance();
        im.clearCreatedOrder();
        RequirementsManager.getInstance().clear();
        im.clearPreliminaryInfo();
        im.clearSelectedCrew();
        im.clearOrderDraft();
        stopOrderUpdates();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        PaymentManager.getInstance().clearCurrentOrder();
        FinishOrderActivity.start(this);
        applyExitTransition();
        finish();
        updateOrdersCounter();
    }

    private void dispatchTouch(MotionEvent event) {
        touchTarget.dispatchTouchEvent(event);
    }

    /**
     * Preparation starts only when Google Pay is enabled and the options hold no transaction yet.
     */
    private io.reactivex.rxjava3.core.Completable prepareGpay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        GpayTransaction transaction = null;
        if (options != null) {
            transaction = options.getGPayTransaction();
        }
        if (paymentManager.isGpayEnabled() && transaction == null) {
            return paymentManager.getGpayManager().prepare();
        }
        return io.reactivex.rxjava3.core.Completable.complete();
    }

    private static io.reactivex.rxjava3.core.SingleSource requestCrewData(String s) {
        return OrderManager2.getInstance().requestOrder(s);
    }

    /**
     * Used when paying: filling funds leaves this screen, and declining returns to the main
     * screen. In both cases the payment request is dropped.
     */
    private FundsFlowListener.Callback createFundsListener() {
        return new FundsFlowListener.Callback() {
            @Override
            public void onFillFunds() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.startForPayment(activity, () ->
                        refreshCrewState(activity));
                finish();
            }

            @Override
            public void onDecline() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                // Crew type changes held back during the flow are applied only after the user
                // declines.
                if (CrewTypeManager.getInstance().hasPendingChanges()) {
                    CrewTypeManager.getInstance().setPendingChanges(false);
                    CrewTypeManager.getInstance().applyChanges();
                }
                MainActivity.start(SelectCrewActivity.this);
                finish();
            }
        };
    }

    /**
     * A null state counts as not detected.
     */
    private boolean isActivityDetected() {
        return detectionState != null &&
                detectionState != SwipeGestureDetector.SlideDirection.NOT_DETECTED;
    }

    private void expandOrderPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        onPanelStateChanged();
    }

    /**
     * Without a calculation order or a target location the camera does not move.
     */
    private void updateMapPosition(Location targetLoc) {
        if (OrderManager2.getInstance().getCalculationOrder() == null || targetLoc == null) {
            return;
        }

        MapGeoPosition geoPosition = new MapGeoPosition();
        geoPosition.setLatitude(targetLoc.getLatitude());
        geoPosition.setLongitude(targetLoc.getLongitude());

        if (mapView != null) {
            mapView.moveCamera(geoPosition, true);
        }
    }

    /**
     * A finished order shows the finish and rating views only when feedback is enabled; otherwise
     * the status view is shown. The screen is marked active again either way.
     */
    private void refreshOrderState(OrderManager2 im) {
        if (crewListView2 != null) {
            crewListView2.refreshStatus();
            orderContentView.getItemHeightForState();
        }

        CreatedOrder order = im.getCreatedOrder();
        if (im.isFeedbackEnabled() && order != null
                && im.isOrderFinished(String.valueOf(order.getOrderId()))) {
            showOrderFinished();
            showRatingRequest();
        } else {
            showOrderStatus();
        }
        isActive = true;
        if (crewListView != null) {
            UncreatedOrder uncreatedOrder = im.getUncreatedOrder();
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewListView.refresh();
                crewListView.setCrewSelected(true);
            }
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Chat opens when it is available, not yet visible and allowed, and there are unread messages
     * or a fast transition. The pending message is cleared before opening. The early return keeps
     * a chat that was just opened from being closed below.
     */
    private void updateChatState() {
        if ((fastTransition || ChatManager.getInstance().hasUnreadMessages())
                && OrderManager2.getInstance().isChatAvailable()) {
            if (chatView != null
                    && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && canOpenChat()) {
                ChatManager.getInstance().setPendingMessage(null);
                openChat();
                return;
            }
        }

        // During a fast transition a visible chat is left open.
        if (fastTransition == false && chatView != null
                && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }
    }

    /**
     * isMapReady is consumed here, so only the first call after it is set asks for a fresh
     * estimate. Later calls reuse the stored info, or an empty OrderPreliminaryInfo when there is
     * none.
     */
    private io.reactivex.rxjava3.core.Flowable getPreliminaryCost() {
        if (isMapReady) {
            isMapReady = false;
            OrderManager2 im = OrderManager2.getInstance();
            return im.calculatePreliminaryCost(im.getCalculationOrder()).toFlowable();
        } else if (OrderManager2.getInstance().getPreliminaryInfo() != null) {
            return io.reactivex.rxjava3.core.Flowable.just(OrderManager2.getInstance().getPreliminaryInfo());
        } else {
            return io.reactivex.rxjava3.core.Flowable.just(new OrderPreliminaryInfo());
        }
    }

    /**
     * awaitingStateCheck is reset even when there is no map.
     */
    private void disableMapInteraction() {
        if (mapView != null) {
            mapLayer.setMapUserInteractionEnabled(false);
            mapLayer.setLongPressable(false);
        }
        awaitingStateCheck = false;
    }

    private void clearOrderNotifications() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().clearTipsNotification(order.getOrderId());
            PaymentManager.getInstance().clearReceiptNotification(order.getOrderId());
            PaymentManager.getInstance().clearPaymentNotification(order.getOrderId());
        }
    }

    /**
     * Used when cancelling: unlike the payment listener, neither choice closes this screen.
     */
    private FundsFlowListener.Callback createCancelListener() {
        return new FundsFlowListener.Callback() {
            @Override
            public void onFillFunds() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.startForCancellation(activity, () -> refreshCrewState(activity));
            }

            @Override
            public void onDecline() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                if (CrewTypeManager.getInstance().hasPendingChanges()) {
                    CrewTypeManager.getInstance().setPendingChanges(false);
                    CrewTypeManager.getInstance().applyChanges();
                }
            }
        };
    }

    /**
     * With no crew type, the manager's default decides whether the estimate is final.
     */
    private boolean isEstimateFinal(CrewType crewType) {
        return crewType == null
                ? OrderManager2.getInstance().isDefaultEstimateFinal()
                : crewType.isEstimateIsFinal();
    }

    private void resetOrderPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        onPanelStateChanged();
    }

    private void enableMapUpdates() {
        activeOrderToken = true;
        if (mapView != null) {
            mapView.showDriverRoute();
            mapView.refreshMarkers();
        }
    }

    private void hideSelectionView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * The old state must be copied before it is overwritten, because crewState always holds the
     * state before the latest one.
     */
    private void setOrderStatus(CancelState state) {
        crewState = orderState;
        orderState = state;
    }

    /**
     * Flips the app-wide map mode, not just this screen's.
     */
    private void toggleMode() {
        if (AppConfig.getInstance().isMapMode()) {
            AppConfig.getInstance().disableMapMode();
        } else {
            AppConfig.getInstance().enableMapMode();
        }
    }

    /**
     * Full measured height is used only for an expanded panel whose driver refused. With no order
     * the default height is used. The visible status view height is added on top.
     */
    private int computeContentOffset() {
        int orderContentHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isStatusMode()) {
                CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
                if (order != null) {
                    if (order.getState() != null
                            && order.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == ContainerState.EXPANDED) {
                        orderContentHeight = orderContentView.getMeasuredHeight();
                    } else {
                        orderContentHeight = orderContentView.getCollapsedHeight();
                    }
                } else {
                    orderContentHeight = getDefaultContentHeight();
                }
            } else {
                orderContentHeight = orderContentView.getCollapsedHeight();
            }
        }

        int statusViewHeight = 0;

        if (crewListView2 != null) {
            statusViewHeight = AnimationUtils.getVisibleHeight(crewListView2);
        }

        return orderContentHeight + statusViewHeight;
    }

    /**
     * True once the state is no longer NEW, or when the order already has an assigned crew.
     */
    private boolean isNewOrderWithCrew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return orderState != CancelState.NEW || order != null &&
                order.getAssignedCrew() != null;
    }

    /**
     * Only a known answer moves the panel. UNKNOWN leaves it where it is.
     */
    private void animateChoice() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationController.expand(createAnimationInfo(null),
                    this::expandOrderPanel);
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationController.collapse(createAnimationInfo(null),
                    this::resetOrderPanel);
        }
    }

    /**
     * Setting SELECTION here stops animateSelect from starting again. The map interaction disabled
     * in animateSelect is restored, and the listener is called last, after the state is final.
     */
    private void onSelectionFinished(PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView != null) {
            orderContentView.prepareSelection();
            orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        }

        if (OrderManager2.getInstance().isSelectingCrew()) {
            if (orderContentView != null) {
                orderContentView.showSelectedCrew();
            }
            if (crewListView != null) {
                UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                if (order != null && order.getSelectedCrew() != null) {
                    crewListView.refresh();
                    crewListView.setCrewSelected(true);
                }
            }
        } else {
            if (crewListView != null) {
                crewListView.setCrewSelected(false);
            }
            if (orderContentView != null) {
                orderContentView.showCrewList();
                orderContentView.updateSelectionLayout();
            }
        }

        canSwipeUp = false;
        if (mapLayer != null) mapLayer.setMapUserInteractionEnabled(true);
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }
}
