package com.zenrenix.taxophone.view.activities;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ContainerAnimations;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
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

import payment.PaymentManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import io.reactivex.rxjava3.core.SingleSource;
import reactive.OrderUpdate;

import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;

import analytics.Analytics;
import city.CityRepository;
import company.cache.TaxiCompanyCache;
import dialogs.AlertDialogs;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import images.ImagesClickHandler;
import logging.ErrorLogger;
import modes.OrderMode;
import orders.OrderRepository;
import text.PhoneUtils;
import prefs.Preferences;
import app.requirements.RequirementsManager;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import states.CancelState;
import states.ContainerState;
import types.MapMode;

public class SelectCrewActivity extends OrdersCounterActivity implements
        SelectCrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener,
        OrderMapBase.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.OrderStatusListener,
        AccelerationView.AccelerationListener,
        CancelReasonsView.CloseListener,
        CancelReasonsView.ReasonsListener,
        CardAuthDialog.Listener,
        ListenerContract.Listener,
        PaymentAuthListener.Callback,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        ImagesClickHandler,
        AuctionDriversView.AuctionDriversListener,
        CrewAuctionView.AuctionListener,
        DragTouchHandler.DragListener,
        ReceiptListener.ReceiptCallback,
        CrewInfoView.OnCrewInfoListener {

    /**
     * 10 * 1000 ms = 10 s. The penalty snackbar hides itself after this long.
     */
    private static final long CLOSE_DIALOG_DELAY = 10 * 1000L;
    /**
     * Tag for the cancel-order confirmation dialog built in showCancelOrderDialog.
     */
    private static final String ALERT_TAG = "046a9434-2f5b-4978-bd9e-d614e76bea7f";

    /**
     * Holds a callback weakly, so this static field does not keep it alive. clearPendingAction
     * fires it at most once.
     */
    private static WeakReference activityRef;
    private View overlayView;
    private boolean canSwipeUp;
    private Vibrator vibrator;
    private PanelDragAnimator animationController;
    private FooterButtonView stopSearchButton;
    private View penaltyBackground;
    private TextView abortDialogMessage;
    private TextView progressStatusText;
    private TextView abortDialogRetryAction;
    private boolean penaltyDialogVisible;
    private FrameLayout crewImageWrapper;
    private TouchImageView crewImageView;
    private ImageView crewImagePlaceholder;
    private ProgressBar imageLoadingProgress;
    private OrderMode orderMode;
    private boolean awaitingStateCheck;
    private boolean hasAutoSearchOrder;
    private boolean abortDialogShown;
    private Disposable statusSubscription;
    private boolean crewAvailabilityChecked;
    private boolean contentExpandPending;
    private boolean activityPaused;
    private boolean isNavigatingBack;
    private boolean isRefreshing;
    private float sheetOffset;
    private boolean shouldExpandOnResume;
    private CancelState orderState;
    private View progressOverlay;
    private CancelState crewState;
    private ProgressBar fundsFillingProgress;
    private ConstraintLayout rootLayout;
    private boolean acceptingOrders;
    private TextView progressMessage;
    private ViewGroup bottomContainer;
    private MapMode mapMode;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup statusContainer;
    private OrderContentView bottomPanel;
    private SelectCrewButtonsView orderActionsView;
    private OrderStatusView menuPanel;
    private Handler handler;
    private AccelerationView accelerationPanel;
    private Runnable pendingRunnable;
    private CancelReasonsView cancelReasonsView;
    private ChatView chatWindow;
    private boolean chatChecked;
    private AuctionDriversView backgroundView;
    private CrewAuctionView viewAuctionPanel;
    private MapChatView navigationPanel;
    private boolean statusChecked;
    private OrderMapBase map;
    private String savedMessage;
    private MapViewTouchableLayer mapTouchLayer;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean dragAllowed = true;
    private boolean dragStarted = false;

    /**
     * Each one-time step below is guarded by its own flag: acceptingOrders, isNavigatingBack,
     * isRefreshing and statusChecked. Repeated refreshes only redo the idempotent parts.
     */
    private void refreshScreen() {
        updateOrderInfo();
        RequirementsManager.getInstance().clearCache();
        // acceptingOrders only flips from false to true, so onCrewAssigned reaches the panel once
        // per activity instance.
        if (!acceptingOrders) {
            CreatedOrder order = OrderRepository.getInstance().getCreatedOrder();
            acceptingOrders = order != null && order.isCrewAssigned();
            if (acceptingOrders) {
                bottomPanel.onCrewAssigned();
            }
        }
        // Crews are marked stale whenever the order state and crew state differ.
        if (!orderState.equals(crewState)) {
            markCrewsForUpdate();
        }
        if (menuPanel != null) {
            menuPanel.refreshStatus();
        }
        if (!isNavigatingBack) {
            isNavigatingBack = true;
            onFirstStatusUpdate();
        }
        updateToolbar();
        // The initial MOVING_TO_SOURCE_ADDRESS status is applied once, and only when the
        // repository did not restore a saved status.
        if (!isRefreshing && !OrderRepository.getInstance().isStatusRestored()) {
            isRefreshing = true;
            setOrderStatus(CancelState.MOVING_TO_SOURCE_ADDRESS);
            updateStatusViews();
        }
        // This check comes after setOrderStatus above, so it sees the state that step may have
        // changed. Clearing crewAvailabilityChecked forces a fresh availability request.
        if (!orderState.equals(crewState)) {
            crewAvailabilityChecked = false;
            requestCrewAvailability();
        }
        if (OrderRepository.getInstance().isChatAvailable()) {
            updateChatButton(false);
            updateChatBadge(false);
            if (chatWindow != null) {
                chatWindow.setCreatedOrder(OrderRepository.getInstance().getCreatedOrder());
            }
        }
        awaitingStateCheck = false;
        if (!statusChecked) {
            statusChecked = true;
            onMovingToSourceShown();
        }
        // An open cancel-reasons sheet is closed before the panel animation is considered.
        if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeCancelReasons(false);
        }
        // Every early return still calls refreshControls. Only the panel animation is skipped.
        if (bottomPanel.getAnimatingState() == ContainerState.STATUS || cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            refreshControls();
            return;
        }
        // A missing chat window skips the animation just like a visible one. The animation needs
        // both chat and navigation panels to exist and be hidden.
        if (chatWindow == null || chatWindow.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            refreshControls();
            return;
        }
        if (navigationPanel == null || navigationPanel.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            refreshControls();
            return;
        }
        if (bottomPanel.isEditMode() || bottomPanel.isDetailsMode()) {
            refreshControls();
            return;
        }
        if (bottomPanel.getAnimatingState() == ContainerState.STATUS || bottomPanel.getAnimatingState() == ContainerState.MAXIMIZED) {
            refreshControls();
            return;
        }
        // Reached only when the panel is idle (not STATUS, not MAXIMIZED) and not in edit or
        // details mode.
        runPanelAnimation(createPanelAnimation(null), () -> onPanelAnimationEnd());
        refreshControls();
    }

    /**
     * Detaches both containers from their top anchors and zeroes the bottom container's top
     * margin, so no earlier drag offset remains.
     */
    private void resetContainerLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // Anchor 3 is ConstraintSet.TOP.
        constraintSet.clear(R.id.select_crew_activity_main_container, 3);
        constraintSet.clear(R.id.draggable_container, 3);
        constraintSet.applyTo(rootLayout);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                bottomContainer.getLayoutParams();
        layoutParams.topMargin = 0;
        bottomContainer.setLayoutParams(layoutParams);
        bottomContainer.requestLayout();
        mainContainer.requestLayout();
        statusContainer.requestLayout();
        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (bottomPanel != null) {
                bottomPanel.restoreExistingOrder();
            }
        }
    }

    /**
     * Shown at most once per order. The repository's penalty-notified flag and hasAutoSearchOrder
     * both block a repeat, as does any other dialog or an inactive screen.
     */
    private void showPenaltyDialog() {
        if (!isScreenActive() || isDialogShown() || penaltyDialogVisible || hasAutoSearchOrder
                || OrderRepository.getInstance().isPenaltyNotified()) {
            return;
        }

        abortDialogMessage.setText(R.string.dialog_alert_title);
        progressStatusText.setText(R.string.penalty_snackbar_msg);
        abortDialogRetryAction.setText(R.string.app_error_dialog_btn);
        abortDialogRetryAction.setTextColor(ContextCompat.getColor(this,
                R.color.penalty_sneck_action_color));
        abortDialogRetryAction.setOnClickListener(this::onRetryClick);

        if (!hasAutoSearchOrder) {
            hasAutoSearchOrder = true;
            AnimationUtils.setVisibleAnimated(penaltyBackground, true, null);
            AnimationUtils.setVisibleAnimated(abortDialogMessage, true, null);
            AnimationUtils.setVisibleAnimated(progressStatusText, true, null);
            AnimationUtils.setVisibleAnimated(abortDialogRetryAction, true, null);

            // Marked as notified before the timer starts, so a later refresh cannot show it again
            // even if the snackbar is still up.
            OrderRepository.getInstance().setPenaltyNotified();

            // new Handler() binds to the calling thread's Looper, so this must run on the main
            // thread. cancelDelayedHide removes the pending hide.
            handler = new Handler();
            pendingRunnable = () -> hidePenaltySnackbar();
            handler.postDelayed(pendingRunnable, CLOSE_DIALOG_DELAY);
        }
    }

    /**
     * Static entry point that forwards an error to the private handler.
     */
    public static void dispatchCancelOrderError(SelectCrewActivity activity, Throwable throwable) {
        activity.handleCancelOrderError(throwable);
    }

    /**
     * Three outcomes. A cancel request runs the acceleration reset callback. A pending expand
     * opens the content. Otherwise the panel returns to STATUS. It does nothing until the main
     * container and drag animator exist.
     */
    private void hideBottomSheets(boolean cancelRequested) {
        if (mainContainer == null || animationController == null) {
            return;
        }

        // Cancel reasons are refreshed only when the sheet is closing without a cancel request.
        if (!cancelRequested && cancelReasonsView != null) {
            cancelReasonsView.refreshReasons();
        }

        // An auction the background view can take has priority over the regular bottom panel.
        if (backgroundView != null && backgroundView.canTakeAuction()) {
            prepareAuction();
            setContainerContent(mainContainer, backgroundView);
            onAuctionShown();
        } else if (bottomPanel != null) {
            setContainerContent(mainContainer, bottomPanel);
        }

        if (!isMapControlsHidden()) {
            showMapControls();
        }

        if (accelerationPanel != null) {
            accelerationPanel.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }

        if (cancelReasonsView != null) {
            cancelReasonsView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }

        resetMapState();
        // The drag flag is cleared before any new state is animated, so a stale drag cannot affect
        // the next animation.
        dragStarted = false;

        if (cancelRequested) {
            AccelerationView.ResetDisplayStateCallback resetCallback = getAccelerationResetCallback();
            if (resetCallback != null) {
                resetCallback.onReset();
            }
        } else if (contentExpandPending) {
            if (bottomPanel != null) {
                bottomPanel.setAnimatingContainerState(ContainerState.EXPANDED);
                ContainerAnimations.animateTo(mainContainer, computeSheetOffset());
                // The status is shown when editing is allowed and the screen is active. Otherwise
                // the order editor opens, scrolled to the bottom first if the panel is dragged to
                // BOTTOM.
                if (!OrderRepository.getInstance().isOrderEditLocked() && isScreenActive()) {
                    bottomPanel.showStatus();
                } else {
                    boolean atBottom = animationController != null &&
                            animationController.getPosition() == PanelDragAnimator.Position.BOTTOM;
                    if (atBottom) {
                        bottomPanel.scrollToBottom();
                    }
                    bottomPanel.openOrderEdit(atBottom);
                    logOrderEditOpen();
                }
                bottomPanel.refreshContent();
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            // The expand request is consumed, so the next hide falls back to the STATUS branch.
            contentExpandPending = false;
        } else if (bottomPanel != null) {
            bottomPanel.setAnimatingContainerState(ContainerState.STATUS);
            bottomPanel.setVisibility(View.VISIBLE);
            bottomPanel.setAlpha(1f);
            ContainerAnimations.animateIn(bottomPanel);
            bottomPanel.refreshContent();
        }
    }

    private void initOrderInfoView() {
        navigationPanel = new MapChatView(this);
        navigationPanel.setListener(this);
    }

    /**
     * Only OrderRequestException triggers a call. The driver's phone is tried first, then the
     * company phone for the current city. A snackbar appears only if the screen is visible. Every
     * error is logged.
     */
    private void handleOrderError(Throwable throwable) {
        if (throwable instanceof OrderManager.OrderRequestException) {
            VtmInfo info = CityRepository.getInstance().getVtmInfo();
            if (!TextUtils.isEmpty(getCrewDriverPhone())) {
                PhoneUtils.dialPhone(this, getCrewDriverPhone());
            } else if (!TextUtils.isEmpty(TaxiCompanyCache.getInstance().getPhone(info))) {
                PhoneUtils.dialPhone(this, TaxiCompanyCache.getInstance().getPhone(info));
            } else if (isActivityVisible()) {
                showSnackbar(rootLayout, R.string.select_crew_no_phone_exits, false);
            }
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * null means the check itself failed. true and false map to CREW_AVAILABLE and
     * CREW_UNAVAILABLE. activityPaused is cleared in all three cases, as in
     * handleCrewAvailabilityError.
     */
    private void handleCrewAvailability(Boolean value) {
        if (value == null) {
            showCrewAvailabilityError();
        } else if (value) {
            setOrderStatus(CancelState.CREW_AVAILABLE);
            updateStatusViews();
        } else {
            setOrderStatus(CancelState.CREW_UNAVAILABLE);
            updateStatusViews();
        }
        activityPaused = false;
    }

    private void showCancelResult(String message) {
        // A null or empty server message falls back to the generic cancel-failure text.
        if (!TextUtils.isEmpty(message)) {
            showErrorText(message);
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
        if (menuPanel != null) {
            // Cancel controls come back 500 ms later, after the error has been shown.
            menuPanel.postDelayed(() -> restoreCancelControls(), 500L);
        }
    }

    private Flowable subscribeToOrder(CreatedOrder order) {
        return getPreliminaryCost()
                .flatMap(update -> dispatchOrderUpdate(this, (OrderUpdate) update))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Order matters. The snackbar and chat close first, and pending requests are cancelled before
     * the repository is emptied. saveOrderId reads the created order, so it runs before
     * clearOrder.
     */
    private void resetAllOrderData() {
        hidePenaltySnackbar();
        if (chatWindow != null && chatWindow.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }
        clearOrderNotifications();
        cancelOrderRequests();
        saveOrderId();
        OrderRepository.getInstance().clearOrder();
        OrderRepository.getInstance().clearCrews();
        OrderRepository.getInstance().clearCrewInfo();
        OrderRepository.getInstance().clearCancelReasons();
        OrderRepository.getInstance().clearChatMessages();
        OrderRepository.getInstance().clearPaymentInfo();
        OrderRepository.getInstance().clearRoute();
        OrderRepository.getInstance().clearPreliminaryInfo();
        OrderRepository.getInstance().clearOptions();
        OrderRepository.getInstance().clearAddresses();
        resetCrewViews();
        // With a payment hold the flow ends in finishHoldPayment. Otherwise the status is shown,
        // the finish is logged and the menu is told the order is finished.
        if (PaymentManager.getInstance().getOptions().isHoldUsed()) {
            resetOrderFlags();
            clearOrderViews();
            unsubscribeOrderUpdates();
            finishHoldPayment();
        } else {
            resetOrderFlags();
            onStatusShown();
            resetCrewViews();
            clearOrderViews();
            Analytics.getInstance().logOrderFinished();
            unsubscribeOrderUpdates();
            menuPanel.onOrderFinished();
        }
        // The repository is persisted after it has been emptied, so the saved state holds no
        // finished order.
        OrderRepository.getInstance().saveState();
        RequirementsManager.getInstance().clearCache();
        refreshControls();
    }

    private void subscribeToOrderStatus() {
        // The sync runs on a background scheduler and is delivered on the main thread. Failures
        // are only logged. The subscription goes into disposables so it is released with the
        // others.
        Disposable subscription = OrderRepository.getInstance().syncOrderStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SelectCrewActivity::onOrderStatusSynced, ErrorLogger.getInstance()::log);
        disposables.add(subscription);
    }

    private void showImage(Bitmap image) {
        // Zoom is reset before the new bitmap is set, so a previous image's zoom does not carry
        // over. The maximum zoom is 5x.
        crewImageView.resetZoom();
        crewImageView.setMaxZoom(5f);
        crewImageView.setImageBitmap(image);
        AnimationUtils.setVisibleAnimated(crewImageWrapper, true, null);
        AnimationUtils.setVisibleAnimated(crewImagePlaceholder, true, null);
        AnimationUtils.setVisibleAnimated(crewImageView, true, null);
    }

    private void collapseOrderContent() {
        if (bottomPanel != null) {
            bottomPanel.setAnimatingContainerState(ContainerState.COLLAPSED);
            bottomPanel.collapseContent();
        }
        dragStarted = false;
        if (orderActionsView != null) {
            orderActionsView.setConfirmVisible(false);
        }
        // Map interaction is re-enabled when the content collapses.
        MapViewTouchableLayer layer = mapTouchLayer;
        if (layer != null) {
            layer.setMapUserInteractionEnabled(true);
        }
        unlockMap();
        if (menuPanel != null) {
            menuPanel.hideFlap();
        }
    }

    private void initCancelReasonsView() {
        cancelReasonsView = new CancelReasonsView(this);
        cancelReasonsView.setViewCloseListener(this);
        cancelReasonsView.setListener(this);
    }

    private void refreshCrewList() {
        menuPanel.enableDriverCall();
    }

    private void handleCrewAvailabilityError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        activityPaused = false;
    }

    private void showCrewList() {
        if (menuPanel != null) {
            menuPanel.setShareTripEnabled(true);
        }
    }

    private boolean checkHoldAvailable(OrderPreliminaryInfo info) {
        return isHoldAvailable();
    }

    /**
     * The auto-search flag is set only when order settings exist, but auction controls are updated
     * and auto search starts either way.
     */
    private void restoreSearchState() {
        resetSearchState();
        if (OrderRepository.getInstance().getOrderSettings() != null) {
            OrderRepository.getInstance().getOrderSettings().setUseAutoSearch(true);
        }
        menuPanel.updateAuctionControls(isAutoSearchAvailable());
        startAutoSearch();
        refreshControls();
    }

    private void clearTouchListener() {
        viewAuctionPanel.setOnTouchListener(null);
    }

    /**
     * The state changes only on "yes". "No" and back dismiss without effect.
     */
    private void showCancelOrderDialog(CancelState newState) {
        SelectCrewActivity activity = this;
        new AlertDialogs.Builder(this)
                .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.app_yes, () -> activity.updateOrderState(newState))
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(ALERT_TAG);
    }

    public static SingleSource dispatchDeviceInfoLoaded(SelectCrewActivity activity, DeviceInfo info) {
        return activity.getDeviceObservable(info);
    }

    /**
     * The reference is cleared only after its callback has run. If the callback was already
     * collected, nothing happens.
     */
    private void clearPendingAction() {
        Reference ref = activityRef;
        if (ref != null) {
            BaseActivity.Callback callback = (BaseActivity.Callback) ref.get();
            if (callback != null) {
                callback.onCallback();
                activityRef.clear();
            }
        }
    }

    private void changeCrewStatus(CancelState state) {

        setOrderStatus(state);
        updateStatusViews();

        if (menuPanel != null) {
            menuPanel.hideAllControls();
        }
    }

    /**
     * Undoes the overlay state set by showFooterPanel and similar transitions. endListener runs
     * last, after views, drawer and map are restored.
     */
    private void restoreViewsAfterAnimation(PropertyAnimator.AnimationEndListener endListener) {
        if (menuPanel != null) {
            menuPanel.setAlpha(1.0F);
        }

        if (bottomPanel != null) {
            bottomPanel.setAlpha(1.0F);
        }

        if (statusContainer != null && menuPanel != null) {
            setContainerContent(statusContainer, menuPanel);
        }

        if (drawerLayout != null) {
            // Lock mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED.
            drawerLayout.setDrawerLockMode(0);
        }

        if (menuPanel != null) {
            menuPanel.setVisibility(View.VISIBLE);
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }

        // Edit and details modes keep their current content. Otherwise the panel goes back to
        // STATUS.
        if (bottomPanel != null && !bottomPanel.isEditMode() && !bottomPanel.isDetailsMode()) {
            setContainerContent(mainContainer, bottomPanel);
            bottomPanel.setAnimatingContainerState(ContainerState.STATUS);
            bottomPanel.updateContent();
        }

        if (map != null) {
            if (shouldApplyMapPadding()) {
                int inset = getBottomInset();
                // Insets under 100 fall back to the default padding. For example, 40 becomes the
                // default and 120 stays 120.
                if (inset < 100) {
                    inset = getDefaultBottomPadding();
                }
                map.setBottomPadding(inset);
            }
            map.setMarkersDisplayingType(mapMode);
            map.setAddressTypeToSelectByMoving(null);
            map.refreshMarkers();
        }

        dragStarted = false;

        // Re-enables touch interception, which showFooterPanel turns off.
        mainContainer.setInterceptable(true);

        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    private static SingleSource getGpayPayment(String userSessionId, GpayTransaction transaction) {
        return PaymentManager.getInstance().getDeviceInfoSingle(userSessionId);
    }

    private void handleCancelOrderError(Throwable throwable) {
        showError(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorLogger.getInstance().log(throwable);
        if (menuPanel != null) {
            menuPanel.postDelayed(() -> showCrewList(), 500);
        }
    }

    private static SingleSource getPreliminaryObservable(CrewSelectionEvent event, OrderPreliminaryInfo deviceInfo) {
        return event.getResult();
    }

    /**
     * An order is started only when settings exist to carry the auto-search flag.
     */
    private void applyAutoSearch() {
        if (OrderRepository.getInstance().getOrderSettings() != null) {
            OrderRepository.getInstance().getOrderSettings().setUseAutoSearch(true);
            startOrderWithPayment();
        }
        refreshControls();
    }

    /**
     * Removes the current order's entry, keyed by its id as a string (42 becomes "42"). Ids of
     * zero or below are treated as no order.
     */
    private void saveOrderId() {
        CreatedOrder order = OrderRepository.getInstance().getCreatedOrder();
        if (order == null || order.getOrderId() <= 0L) {
            return;
        }
        OrderRepository.getInstance().removeOrder(String.valueOf(order.getOrderId()));
    }

    public static void dispatchPaymentError(SelectCrewActivity activity, Throwable throwable) {
        activity.onPaymentError(throwable);
    }

    private void showLoadingViews() {
        progressOverlay.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
    }

    public static void dispatchStatusActionError(SelectCrewActivity activity, OrderStatusView.ErrorCallback callback, Throwable throwable) {
        activity.handleStatusActionError(callback, throwable);
    }

    public static void dispatchLoadError(SelectCrewActivity activity, Throwable throwable) {
        activity.onLoadError(throwable);
    }

    private void initServices() {
        if (Preferences.getInstance().hasNewsToShow()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        // The result is cast directly. Uses of vibrator must allow for a device without a vibrator
        // service.
        vibrator = (Vibrator) getSystemService(android.app.Activity.VIBRATOR_SERVICE);
        OrderRepository.getInstance().startTracking();
        CityRepository.getInstance().refresh();
    }

    private void initImageViews() {
        crewImageWrapper = (FrameLayout) findViewById(R.id.select_crew_image_container);
        crewImageView = (TouchImageView) findViewById(R.id.select_crew_image);
        crewImagePlaceholder = (ImageView) findViewById(R.id.select_crew_image_close);
        imageLoadingProgress = (ProgressBar) findViewById(R.id.select_crew_image_progress);
        crewImagePlaceholder.setOnClickListener(view -> onCloseClick(view));
        bottomPanel.setImagesClickHandler(this);
    }

    private void showCrewInfo() {
        if (accelerationPanel != null) {
            accelerationPanel.setVisibility(View.VISIBLE);
            accelerationPanel.setAlpha(1.0F);
        }
    }

    private SingleSource getDeviceObservable(DeviceInfo deviceInfo) {
        return getPreliminaryInfo();
    }

    private void showFooterPanel() {
        // The black background starts fully transparent so it can fade in from invisible.
        backgroundView.getBlackBackground().setAlpha(0.0F);
        backgroundView.getBlackBackground().setVisibility(View.VISIBLE);
        addContainerOverlay(mainContainer, viewAuctionPanel);
        menuPanel.showFlap();
        stopSearchButton.setVisibility(View.VISIBLE);
        // Interception is turned off so touches reach the auction overlay instead of the drag
        // handling. restoreViewsAfterAnimation turns it back on.
        mainContainer.setInterceptable(false);
    }

    // Time zone updates need no handling on this screen.
    private static void applyTimeZone(TaxophoneTimeZone zone) {
    }

    /**
     * Mirrors refreshScreen with different one-time steps. The initial status is
     * CREW_AVAILABLE_AND_ASSIGNED and the guard flag is chatChecked. The panel animation is
     * decided before the rest.
     */
    private void refreshOnResume() {
        updateOrderInfo();
        RequirementsManager.getInstance().clearCache();
        if (!acceptingOrders) {
            CreatedOrder order = OrderRepository.getInstance().getCreatedOrder();
            acceptingOrders = order != null && order.isCrewAssigned();
            if (acceptingOrders && bottomPanel != null) {
                bottomPanel.onCrewAssigned();
            }
        }
        if (bottomPanel != null) {
            // The animation needs an idle panel (not STATUS, not MAXIMIZED), no edit or details
            // mode, and chat, navigation and cancel-reasons views all hidden. A missing chat
            // window or navigation panel skips it.
            if (bottomPanel.getAnimatingState() != ContainerState.STATUS
                    && cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && chatWindow != null && chatWindow.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && navigationPanel != null && navigationPanel.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !bottomPanel.isEditMode() && !bottomPanel.isDetailsMode()
                    && bottomPanel.getAnimatingState() != ContainerState.STATUS
                    && bottomPanel.getAnimatingState() != ContainerState.MAXIMIZED) {
                runPanelAnimation(createPanelAnimation(null), () -> onPanelAnimationEnd());
            }
        }
        if (!orderState.equals(crewState)) {
            markCrewsForUpdate();
        }
        if (menuPanel != null) {
            menuPanel.updateSearchControls(isAutoSearchAvailable());
        }
        if (!isNavigatingBack) {
            isNavigatingBack = true;
            onFirstStatusUpdate();
        }
        updateToolbar();
        if (!isRefreshing && !OrderRepository.getInstance().isStatusRestored()) {
            isRefreshing = true;
            setOrderStatus(CancelState.CREW_AVAILABLE_AND_ASSIGNED);
            updateStatusViews();
        }
        // Clearing crewAvailabilityChecked makes requestCrewAvailability fetch again when order
        // and crew states differ.
        if (!orderState.equals(crewState)) {
            crewAvailabilityChecked = false;
            requestCrewAvailability();
        }
        if (OrderRepository.getInstance().isChatAvailable()) {
            updateChatButton(false);
            updateChatBadge(false);
            if (chatWindow != null) {
                chatWindow.setCreatedOrder(OrderRepository.getInstance().getCreatedOrder());
            }
        }
        awaitingStateCheck = false;
        if (!chatChecked) {
            chatChecked = true;
            onCrewAssignedShown();
        }
        refreshControls();
    }

    /**
     * Does nothing if no hide is pending. Both fields are nulled so the next penalty snackbar gets
     * a fresh handler and runnable.
     */
    private void cancelDelayedHide() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }
}
