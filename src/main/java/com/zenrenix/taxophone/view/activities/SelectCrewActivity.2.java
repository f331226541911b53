package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.FooterButtonView;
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
import com.zenrenix.taxophone.view.view.AccelerationView;

import client.ClientManager;
import config.AppConfig;
import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;
import drag.DragCallback;
import app.ui.base.SwipeGestureDetector;
import logging.ErrorLogger;
import animation.AnimationTarget;
import orders.OrderManager2;
import payment.PaymentManager;
import photos.PhotoSelection;
import app.requirements.RequirementsManager;
import sequencing.AnimationQueueRunner;
import states.CancelState;
import states.ContainerState;
import types.MapMode;

import java.util.Queue;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;

public class SelectCrewActivity extends OrdersCounterActivity
    implements SelectCrewButtonsView.ButtonsListener,
    OrderContentView.OrderContentListener,
    OrderMapBase.MapListener,
    MapViewTouchableLayer.MapTouchListener,
    OrderStatusView.OrderStatusListener,
    AccelerationView.AccelerationListener,
    CancelReasonsView.CloseListener,
    CancelReasonsView.ReasonsListener,
    CardAuthDialog.PaymentType,
    ListenerContract.Callback,
    PaymentAuthListener.Callback,
    ChatView.ChatViewListener,
    MapChatView.MapChatListener,
    DragCallback,
    AuctionDriversView.AuctionDriversListener,
    CrewAuctionView.AuctionListener,
    DragTouchHandler.DragListener,
    ReceiptListener.ReceiptCallback,
    CrewInfoView.OnCrewInfoListener {

    private InterceptableFrameLayout mainContainer;
    private MapViewTouchableLayer
        mapLayer;
    private OrderMapBase mapView;
    private ViewGroup bottomContainer;
    private ViewGroup bottomContainer2;
    private OrderContentView orderContentView;
    private OrderStatusView crewListView2;
    private AuctionDriversView backgroundView;
    private CrewAuctionView mainMenuView;
    private FooterButtonView footerButton;
    private AccelerationView accelerationPanel;
    private CancelReasonsView actionPanel;
    private ProgressBar progressBar;
    private TouchImageView crewPhotoView;
    private ChatView chatView;
    private MapChatView mapChatView;
    private View overlayView;

    private ComplexAnimatorController animatorController;
    private AnimationQueueRunner animationQueue;

    private String chatOrderKey;
    private boolean orderUpdated;
    private boolean abortDialogShown;

    private boolean crewAvailabilityChecked;
    private boolean cornerRadiusApplied;

    /**
     * Starts false, so swipe-down stays off until enabled.
     */
    private boolean canSwipeDown = false;

    private boolean crewSelectionDone;
    private boolean dispatchEnabled;

    private boolean isNavigatingBack;
    private boolean activityPaused;
    private boolean activeOrderToken;

    private MapMode markersDisplayType;
    private SwipeGestureDetector.SlideDirection detectionState;
    private CancelState crewState;
    private CancelState orderState;
    private Disposable crewSubscription;
    private Disposable crewDetailsSubscription;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Shared by all instances, because the field is static.
     */
    private static boolean fastTransition;

    private float sheetOffset;

    private boolean isActive = true;

    /**
     * True only when all four panel views exist and none of the order overlays (photo, editing,
     * payment, tariffs, comment, options, rating) is open. A panel whose display state is still
     * null counts as not visible.
     */
    private boolean isBottomPanelsHidden() {
        return orderContentView != null && chatView != null && accelerationPanel != null && actionPanel != null
            && !orderContentView.isPhotoExpanded() && !orderContentView.isEditingOrder()
            && !orderContentView.isPaymentShown()
            && !orderContentView.isTariffsShown() && !orderContentView.isCommentShown() && !orderContentView.isOptionsShown()
            && !orderContentView.isRatingShown()
            && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
            && (mapChatView.getDisplayState() == null || !mapChatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
            && (accelerationPanel.getDisplayState() == null
            || !accelerationPanel.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
            && (actionPanel.getDisplayState() == null || !actionPanel.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE));
    }

    /**
     * The combined title needs both flags, and no order gives the uncombined title.
     */
    private String getOrderTitle() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null && order.isCanBeCombined() && order.isPartOfCombined()) {
            return getResources().getString(R.string.combined_order_title);
        } else {
            return getResources().getString(R.string.uncombined_order_title);
        }
    }

    /**
     * Selection needs the config flag and a closed drawer.
     */
    private boolean isSelectingCrewAllowed() {
        return AppConfig.getInstance().isCrewSelectionEnabled() && !isDrawerOpened();
    }

    /**
     * The footer listener is always set. The map setup is skipped when either the mode or the map
     * is null.
     */
    private void configureFooterAndMap(Runnable targetAction) {
        footerButton.setOnClickListener(v -> runFooterAction(targetAction, v));
        if (markersDisplayType != null && mapView != null) {
            // Ripple and departure-with-available-crews modes lock map gestures and long press,
            // and every other mode unlocks both.
            if (markersDisplayType == MapMode.RIPPLE_ANIMATION || markersDisplayType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
            } else {
                mapLayer.setMapUserInteractionEnabled(true);
                mapLayer.setLongPressable(true);
            }

            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onContentReady();
        }
    }

    /**
     * The bottom container hides at once, while the overlay background is cleared only after the
     * delay.
     */
    private void hideCrewDetailsDelayed() {
        View contentView;
        final int hideDelayMs;

        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }

        contentView = orderContentView;
        if (contentView != null) {
            contentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }

        hideDelayMs = 500;
        contentView = mainContainer;
        if (contentView != null) {
            contentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        // Posts to the looper of the calling thread.
        new Handler().postDelayed(this::clearOverlayBackground, hideDelayMs);
    }

    private static void doNothing() {

    }

    /**
     * Polling restarts on both success and failure. On failure the code becomes the message, for
     * example "error code 3".
     */
    private void onOrderUpdated(UpdatedOrder.UpdateResult result) {
        if (result.code == UpdatedOrder.SUCCESS) {
            if (isAllowed()) {
                mainMenuView.updateAuction();
            }
            performCleanupForSuccess();
            startPolling();
        } else {
            onAuctionError(new Exception("error code " + result.code));
            startPolling();
        }
    }

    /**
     * Delayed work is cancelled before the crews are reloaded, and the back-navigation flag is
     * cleared for the next back press.
     */
    private void finishCrewSelection() {
        cancelDelayedRunnable();
        loadCrews();
        onAutoSearchStarted();
        if (accelerationPanel != null) {
            accelerationPanel.initOnce();
        }

        isNavigatingBack = false;
        // The declined dialog appears only for assigned, awaiting-arrival or arrived crew states.
        if (crewState != null && (crewState.equals(CancelState.CREW_AVAILABLE_AND_ASSIGNED)
            || crewState.equals(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
            || crewState.equals(CancelState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showCrewDeclinedDialog();
        }

        if (crewListView2 != null) {
            crewListView2.resetMinHeight();
            crewListView2.showDetachedControls(isSheetExpanded());
        }

        // The map padding changes only when no bottom overlay covers the map.
        if (mapView != null && isBottomPanelsHidden()) {
            mapView.setBottomPadding(computeBottomPadding());
        }

        // The flag is cleared before acceleration is re-enabled, so this block runs once per flag
        // set.
        if (accelerationPanel != null && accelerationPanel.isListenOrderState()) {
            accelerationPanel.setListenOrderStateUpdate(false);
            accelerationPanel.enableAcceleration();
            accelerationPanel.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            orderContentView.refresh();
        }

        if (OrderManager2.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }

        // Extended mode is re-synced with the manager on every call, in both directions.
        if (OrderManager2.getInstance().isExtendedModeEnabled()) {
            if (orderContentView != null) {
                orderContentView.showExtendedMode();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hideExtendedMode();
            }
        }
    }

    /**
     * An empty string stands for "no created order".
     */
    private String getOrderState() {
        String state = "";
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            state = order.getState();
        }

        return state;
    }

    /**
     * This is a static bridge to a private handler. The activity must not be null.
     */
    public static void forwardRequestError(SelectCrewActivity activity, Throwable throwable) {
        activity.handleRequestError(throwable);
    }

    public static void forwardCrewCheckResult(SelectCrewActivity activity, Boolean result) {
        activity.onCrewCheckResult(result);
    }

    private boolean isOrderWithoutCrew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() == null;
    }

    /**
     * Negative costs are clamped to 0, so -5.0 is shown as 0. An exact cost uses "%s", which
     * leaves the price label bare. An inexact one uses the "from" template, and the amount format
     * ignores both templates.
     */
    private String formatMinimalCost(double minCost) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager2 orderManager = OrderManager2.getInstance();
        String formatTemplate = orderManager.isCostExact() ? "%s" : getString(R.string.available_crew_minimal_cost_format_from);

        if (orderManager.useAmountFormat()) {
            return PaymentManager.getInstance().formatAmount(Math.max(minCost, 0));
        } else {
            return String.format(formatTemplate, paymentManager.formatPriceLabel(Math.max(minCost, 0)));
        }
    }

    private boolean isOrderSheetAttached() {
        return backgroundView != null && backgroundView.isAttachedToWindow();
    }

    /**
     * The subscription is disposed and nulled, so a repeated call skips it. The zoom is reset and
     * capped at 5 before the bitmap is dropped.
     */
    private void releasePhotoResources() {
        if (crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
        }

        crewPhotoView.resetZoom();
        crewPhotoView.setMaxZoom(5);
        crewPhotoView.setImageBitmap(null);
    }

    private void loadCrewPhoto(String photoUri) {
        // A null or empty URI shows an error and hides the overlays without loading anything.
        if (photoUri == null || photoUri.isEmpty()) {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        } else {
            if (photoUri.equals("No photo")) {
                showError(R.string.crew_state_image_no_photo_msg);
                hideOverlayViews();
            }

            AnimationUtils2.setVisibleAnimated(progressBar, false, null);

            Bitmap bitmap = PhotoSelection.getInstance().getBitmap(photoUri);
            setPhotoSampleSize(BitmapUtils.computeSampleSize(bitmap, 1));
            showImage(bitmap);
        }
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo result) {
        finishOrderFlow();
    }

    private static TaxophoneTimeZone setDepartureTimezone(OrderManager2 om, TaxophoneTimeZone timezone) {
        // Stores the timezone in the updated order copy, if there is one
        UpdatedOrder o = om.getUpdatedOrder();
        if (o != null) {
            o.setDepartureTimezone(timezone);
            om.setUpdatedOrder(o);
        }
        return timezone;
    }

    /**
     * While an order is in progress, the status animation runs before completing only when the
     * panel is neither in STATUS nor MAXIMIZED and no cancel reasons, chat, editing or expanded
     * photo is showing. In every other case it completes at once.
     */
    private void handleBackNavigation() {
        if (OrderManager2.getInstance().isOrderInProgress()) {
            if (orderContentView != null) {
                if (orderContentView.getAnimatingState() != ContainerState.STATUS
                    && actionPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !isChatOrOrdersVisible()
                    && !orderContentView.isEditingOrder() && !orderContentView.isPhotoExpanded()
                    && orderContentView.getAnimatingState() != ContainerState.STATUS
                    && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED
                ) {
                    animateStatus(createAnimationInfo(null), this::completeBackNavigation);
                } else {
                    completeBackNavigation();
                }
            } else {
                completeBackNavigation();
            }
        } else {
            // With no order in progress, the panel is collapsed when the auction cannot be taken.
            // When it can and the panel is not maximized, the panel is hidden instead. Otherwise
            // crew selection finishes directly.
            if (orderContentView != null && isBottomPanelsHidden()) {
                if (orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !backgroundView.canTakeAuction()) {
                    collapseOrderContent(this::finishCrewSelection);
                } else {
                    if (backgroundView != null && backgroundView.canTakeAuction()) {
                        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                            if (crewListView2 != null) {
                                crewListView2.setMinHeightToButtons();
                            }

                            animateBottomPanelHide(createAnimationInfo(null), this::onOrderPanelHidden);
                        } else {
                            finishCrewSelection();
                        }
                    } else {
                        finishCrewSelection();
                    }
                }
            }

            if (isAllowed()) {
                finishCrewSelection();
            }
        }

        // This runs on every path, after the branch-specific work.
        hideRestoredViews();
    }

    public static void forwardOrderUpdateResult(SelectCrewActivity activity, OrderManager2 om, boolean isPositive,
            UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdateResult(om, isPositive, result);
    }

    public static void forwardOrderCheckResult(SelectCrewActivity activity, Boolean result) {
        activity.onOrderCheckResult(result);
    }

    /**
     * All four client conditions must hold, and missing client info gives false.
     */
    private boolean canRefillBalance() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        return info != null && !info.isCashDenied() && info.isCanRefillBalanceByBankCard()
            && !info.isFamilyAccountForSimpleUser();
    }

    /**
     * Defaults to ORDER_CANCELED, including when there is no created order. A missing assigned
     * crew wins over the "waiting_confirm" state.
     */
    private CancelState resolveCancelState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        CancelState resolved = CancelState.ORDER_CANCELED;

        CrewInfo info = OrderManager2.getInstance().getAssignedCrewInfo();
        if (order != null && info == null) {
            resolved = CancelState.AUTO_SEARCH_CANCELED;
        } else if (order != null && order.getState() != null && order.getState().equals("waiting_confirm")) {
            resolved = CancelState.CHECKING_CREW_AVAILABILITY_CANCELED;
        }

        return resolved;
    }

    /**
     * Without a cached state, the server state must be "new". With one, the cached state must be
     * NEW and any non-null server state is accepted. Both paths also require that no crew is
     * assigned.
     */
    private boolean isOrderNew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (orderState == null) {
            return (order != null && order.getAssignedCrew() == null && order.getState() != null && order.getState().equals("new"));
        }

        return (orderState.equals(CancelState.NEW) && order != null && order.getAssignedCrew() == null && order.getState() != null);
    }

    /**
     * isCancelled is unboxed, so it must not be null. Nothing happens unless it is true.
     */
    private void resetCrewListState(Boolean isCancelled) {
        if (crewListView2 != null) {
            if (isCancelled) {
                crewListView2.hideClientComingButton(false);
                crewListView2.updateOrderShareState();
            }
        }
    }

    private void onCancelOrderError(Throwable throwable) {
        showError(R.string.dialog_about_unable_to_cancel_order_title);
        hideOverlayViews();
        ErrorLogger.getInstance().log(throwable);
    }

    private void onPreliminaryError(Throwable t) {
        ErrorLogger.getInstance().log(t);
        finishOrderFlow();
    }

    private static SingleSource getOrderPrice(OrderManager2 om, TaxophoneTimeZone timezone) {
        return om.calculatePreliminaryCost();
    }

    /**
     * The chat closes before the order data is reset. All manager state is cleared before the crew
     * list is told, so the list sees the reset state.
     */
    private void resetOrderAndExit() {
        hideOrderViews();
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }

        OrderManager2.getInstance().resetCreatedOrder();
        RequirementsManager.getInstance().clearCache();

        OrderManager2.getInstance().resetUpdatedOrder();
        OrderManager2.getInstance().resetCrews();
        OrderManager2.getInstance().resetAuction();
        crewListView2.onOrderReset();

        completeOrder3();
        resetOrderState();

        hideRestoredViews();
    }

    /**
     * Nothing refreshes while paused. The map redraws only when activeOrderToken is set, and
     * layout listeners are re-attached until crew availability has been checked.
     */
    private void refreshViewsOnResume() {
        if (orderContentView != null && !activityPaused && !AppConfig.getInstance().isContentRefreshDisabled()) {
            orderContentView.refresh();
        }

        if (mapView != null && !activityPaused && activeOrderToken) {
            mapView.requestRedraw();
            mapView.onContentReady();
        }

        if (!crewAvailabilityChecked) {
            setupLayoutListeners();
        }
    }

    public static SingleSource forwardTimeZoneObservation(OrderManager2 om, OrderPreliminaryInfo pi) {
        return observeTimeZone(om, pi);
    }

    /**
     * The disposable joins the shared container, so it is released with the others.
     */
    private void subscribeAuction(AuctionRequestParam auctionParam) {
        Disposable disposable = OrderManager2.getInstance()
            .requestAuction(auctionParam)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                isFirstCall -> forwardAuctionRequestResult(this, auctionParam, isFirstCall),
                error -> forwardAuctionRequestError(this, error)
            );

        disposables.add(disposable);
    }

    /**
     * Returns an empty string when there is no order or its customer is empty.
     */
    private String getFamilyMemberMessage() {
        final int formatResId = R.string.family_member_order_info_msg;
        String template = getResources().getString(formatResId);
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (order != null && order.getCustomer() != null && !order.getCustomer().isEmpty()) {
            return String.format(template, order.getEmployeeName());
        }

        return "";
    }

    /**
     * The reference height is the item height when a crew is assigned, otherwise the info text
     * height. For example, a container 600 high against an item 400 high, with a DOWN slide and
     * swipe-down disabled, gives true.
     */
    private boolean isOrderPanelOversized(boolean isSpanSize) {
        int currentHeight = OrderManager2.getInstance().getAssignedCrewInfo() != null ? orderContentView.getItemHeight() : orderContentView.getInfoTextHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        return (isSpanSize || !canSwipeDown) && detectionState == SwipeGestureDetector.SlideDirection.DOWN && layoutParams.height > currentHeight;
    }

    private void onSelectingCrewClick(View v) {
        enableGeocodingFromCurrentPosition();
    }

    private void showOrderMaximized() {
        overlayView.setVisibility(View.GONE);
        hideOrderViews();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        clearOverlayBackground();
        attachView(mainContainer, backgroundView);
        logDriverListOpen();

        if (crewListView2 != null) {
            crewListView2.showDetachedControls(isSheetExpanded());
        }
    }

    /**
     * Null means the check failed and shows an error. False does nothing. True runs the panel,
     * mode, flow and view updates in that order.
     */
    private void onCrewAvailabilityChanged(Boolean isAvailable) {
        if (isAvailable == null) {
            showCreateOrderError();
        } else if (isAvailable) {
            showOrderStatusPanels();
            toggleMode();
            createOrderFlow();
            updateCrewViews();
        }
    }

    /**
     * The updating flag is cleared first, whatever the result code.
     */
    private void onOrderUpdateResult(OrderManager2 om, boolean isPositive, UpdatedOrder.UpdateResult result) {
        om.setOrderUpdating(false);
        final int resultSuccess = UpdatedOrder.SUCCESS;
        final int resultAttrError = UpdatedOrder.ATTR_ERROR;

        // Success clears the bonus options, the order settings and the pending state. Polling
        // restarts below.
        if (result.code == resultSuccess) {
            PaymentManager.getInstance().clearBonusOptions();
            orderUpdated = true;
            AppConfig.getInstance().resetOrderSettings();

            // The pending order is dropped only for a positive update.
            if (isPositive) {
                om.setPendingOrder(null);
            }

            dispatchEnabled = true;
            crewSelectionDone = true;
            accelerationPanel.resetAccelerated();
            accelerationPanel.setListenOrderStateUpdate(true);
            accelerationPanel.enableFooter();
            accelerationPanel.clearPending();
            orderContentView.applyOrderChanges();

            if (mapView != null && om.isRouteChanged()) {
                om.applyRouteChange();
                mapView.onContentReady();
            }
        } else if (result.code == resultAttrError) {
            CrewSelectionEvent crewEvent = om.getCrewSelectionEvent();
            boolean hasArguments = crewEvent != null && crewEvent.isRetryAllowed();
            showMessageDialog(result.message, hasArguments, true, new AttrErrorDialogListener(this, om, crewEvent));
            return;
        } else {
            resetOrderUpdate();
        }

        createOrderFlow();
        refreshCrewsAndOrders();
        orderContentView.setOrderUpdatedNow(false);
        startPolling();
        // Reset here, as in the error path, so it gets applied again.
        cornerRadiusApplied = false;
    }

    /**
     * The panel is marked VISIBLE before the queues are built, so isBottomPanelsHidden already
     * reports false while it animates.
     */
    private void animateOrderPanelShow(AnimationTarget destination, PropertyAnimator.AnimationEndListener onComplete) {
        accelerationPanel.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        prepareOrderPanel();
        Queue descentQueue = animatorController.buildResetQueue(destination, true, null);
        Queue flightQueue = animatorController.buildQueue(destination, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
            this::showInfoView, this::onAccelerationExpanded);

        animationQueue.play(flightQueue, descentQueue, onComplete);
    }

    public static void forwardOrderCreationResponse(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreationResponse(response);
    }

    public static void forwardOrderCreationError(Throwable throwable) {
        logOrderCreationError(throwable);
    }

    public static Publisher forwardTimeoutSubscription(SelectCrewActivity activity, Flowable imageFlowable) {
        return activity.subscribeWithTimeout(imageFlowable);
    }

    private void disposeCrewSubscription() {
        if (crewDetailsSubscription != null) {
            crewDetailsSubscription.dispose();
            crewDetailsSubscription = null;
        }
    }

    /**
     * Refresh errors are only logged. The disposable is tracked with the others.
     */
    private void loadCrewList() {
        Completable completionStage = PaymentManager.getInstance().getPaymentCompletable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = completionStage.subscribe(SelectCrewActivity::onOrderRefreshed, errorLogger::log);
        disposables.add(disposable);
    }

    private boolean isChatOrOrdersVisible() {
        return (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE)
            || (mapChatView != null && mapChatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE);
    }

    private void onCloseClick(View v) {
        hideOverlayViews();
    }

    /**
     * Alphas are reset to 1 before the views become visible again, so they do not reappear
     * half-faded.
     */
    private void restoreViewsVisibility() {
        if (crewListView2 != null) {
            crewListView2.setAlpha(1.0f);
        }

        if (orderContentView != null) {
            orderContentView.setAlpha(1.0f);
        }

        if (bottomContainer2 != null && crewListView2 != null) {
            attachView(bottomContainer2, crewListView2);
        }

        if (drawerLayout != null) {
            // 0 is DrawerLayout's unlocked mode.
            drawerLayout.setDrawerLockMode(0);
        }

        if (crewListView2 != null) {
            crewListView2.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        // fastTransition is static and outlives one instance, so it is cleared here explicitly.
        backNavigationEnabled = true;
        fastTransition = false;

        // Editing and expanded-photo states keep their container state and are not forced back to
        // STATUS.
        if (orderContentView != null && !orderContentView.isEditingOrder() && !orderContentView.isPhotoExpanded()) {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }

        if (mapView != null) {
            if (isBottomPanelsHidden()) {
                int bottomPadding = computeBottomPadding();
                // A computed padding under 100, say 60, is replaced by the minimum padding.
                if (bottomPadding < 100) bottomPadding = getMinBottomPadding();
                mapView.setBottomPadding(bottomPadding);
            }

            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onContentReady();
        }

        refreshBottomPanel();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * This mirrors the success cleanup but marks the order as updated now and resets the update
     * instead of applying it.
     */
    private void onOrderUpdateError(Throwable throwable) {
        OrderManager2.getInstance().setOrderUpdating(false);
        orderContentView.setChangesApplied(false);
        accelerationPanel.enableFooter();
        accelerationPanel.onCancelError(throwable);
        orderContentView.setOrderUpdatedNow(true);
        resetOrderUpdate();
        createOrderFlow();
        ErrorLogger.getInstance().log(throwable);
        startPolling();
        cornerRadiusApplied = false;
    }

    private PropertyAnimator.AnimationEndListener createOnFinishCallback() {
        return this::scheduleOrderRefresh;
    }

    public static void forwardOrderError(SelectCrewActivity activity, Throwable err) {
        activity.handleOrderError(err);
    }

    public static void forwardAuctionRequestResult(SelectCrewActivity activity, AuctionRequestParam param, Boolean result) {
        activity.onAuctionRequestResult(param, result);
    }

    /**
     * The penalty dialog does not depend on the callback. While the acceleration panel is visible,
     * the callback goes to the dialog instead of running now. A null callback with a hidden panel
     * does nothing.
     */
    private void finishOrderWithCallback(BaseActivity.Callback callback) {
        if (OrderManager2.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }

        if (accelerationPanel != null && accelerationPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            showBaseActivityDialog(callback);
        } else if (callback != null) {
            callback.onFinished();
        }
    }
}
