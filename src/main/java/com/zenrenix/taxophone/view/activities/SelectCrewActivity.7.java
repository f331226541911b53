package com.zenrenix.taxophone.view.activities;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import analytics.Analytics;

import company.cache.TaxiCompanyCache;

import callbacks.AttrErrorDialog;
import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.internal.PreliminaryInfoException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.CrewAuctionView;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import com.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import dialogs.AlertDialogs;

import drag.DragCallback;

import sequencing.AnimationQueueRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import flow.OrderFlow;

import orders.OrderManager;

import payment.PaymentManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import app.jaldato.JaldaToRepository;

import types.AddressType;
import states.OrderState;
import state.OrderStatus;

import text.ScreenUtils;
import text.ThemeUtils;

public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener, MapView2.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        CancelReasonsView.CloseListener, CancelReasonsView.ReasonListener, CardAuthDialog.PaymentType,
        ListenerContract.Callback, PaymentAuthListener.Callback, ChatView.ChatViewListener,
        MapChatView.MapChatListener, DragCallback, AuctionDriversView.AuctionDriversListener,
        CrewAuctionView.AuctionListener, DragTouchHandler.DragListener, ReceiptListener.ReceiptCallback,
        CrewInfoView.OnCrewInfoListener {

    private static final String DIALOG_TAG = AlertDialogs.Builder.getDefaultTag();
    private View emptyView;
    private View badgeView;
    private TextView badgeCountView;
    private PanelDragAnimator panelDragAnimator;
    private ComplexAnimatorController animatorController;
    private PinView pinView;
    private AnimationQueueRunner animationQueue;
    private View errorDialogView;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private TextView errorButtonView;
    private OrderFlow orderMode;
    private boolean isDialogBlocked;
    private boolean isHoldFailedShown;
    private Snackbar primarySnackbar;
    private boolean isHoldConfirmShown;
    private Snackbar failedSnackbar;
    private boolean isErrorDialogShown;
    private boolean isOrderSubscribed;
    private qg.tg_placeholder_unused_guard guardUnused;
    private Disposable pollingDisposable;
    private int crewCounter;
    private int badgeCount;
    private boolean isOrderRequestPending;
    private float sheetOffset;
    private OrderStatus currentStatus;
    private View loadingView;
    private OrderStatus handledStatus;
    private ProgressBar fundsFillingProgress;
    private ConstraintLayout rootLayout;
    private TextView loadingText;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer;
    private boolean isAccelerationPending;
    private OrderContentView orderContentView;
    private OrderStatusView statusView;
    private Handler handler;
    private AccelerationView accelerationView;
    private Runnable pendingRunnable;
    private CancelReasonsView cancelReasonsView;
    private boolean isStatusSubscribed;
    private ChatView chatView;
    private AuctionDriversView auctionDriversView;
    private String lastOrderState;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private void showOrderErrorDialog() {
        // The error panel is only for non-hold orders whose status differs from the last handled
        // one. No trip may be loading and no placeholder may be on screen. It is never shown for
        // aborted or cancelled orders.
        if (!this.isHoldOrder() && this.currentStatus != this.handledStatus && !this.orderContentView.isTripLoading()
                && !this.orderContentView.isPlaceholderShown() && !this.currentStatus.equals(OrderStatus.ORDER_ABORTED)
                && !this.currentStatus.equals(OrderStatus.ORDER_CANCELED)) {
            this.errorTitleView.setText(R.string.dialog_alert_title);
            this.errorMessageView.setText(this.getErrorMessage());
            this.errorButtonView.setText(R.string.app_error_dialog_btn);
            errorButtonView.setOnClickListener(view -> onErrorDialogButtonClick(view));
            // Texts and the click handler are refreshed on every call. The animation, stopping
            // polling and the hide timer run only on the first call, because this method only ever
            // sets the flag to true.
            if (!this.isErrorDialogShown) {
                this.isErrorDialogShown = true;
                AnimationUtils2.animateVisibility(this.errorDialogView, true, null);
                AnimationUtils2.animateVisibility(this.errorTitleView, true, null);
                AnimationUtils2.animateVisibility(this.errorMessageView, true, null);
                AnimationUtils2.animateVisibility(this.errorButtonView, true, null);
                OrderManager.getInstance().stopOrderPolling();
                // A new Handler replaces any earlier one. After 10000 ms (10 s) the order views
                // are hidden, and the runnable stays in pendingRunnable.
                this.handler = new Handler();
                this.pendingRunnable = () -> this.hideOrderViews();
                this.handler.postDelayed(this.pendingRunnable, 10000L);
            }
        }
    }

    /**
     * Any running acceleration is stopped first, even when the order or its state is null. Unknown
     * state strings leave the status unchanged, but the current status is still logged.
     */
    private void handleOrderState(CreatedOrder order) {
        if (this.isAccelerationPending) {
            this.isAccelerationPending = false;
            this.accelerationView.stopAcceleration();
            this.statusView.onAccelerationStopped();
        }
        if (order == null || order.getState() == null) {
            return;
        }
        String state = order.getState();
        switch (state) {
            // Hold orders map this state to CREW_AVAILABLE and other orders go back to NEW.
            // "driver_refused" below splits the same way, using CREW_UNAVAILABLE.
            case "waiting_confirm":
                if (this.isHoldOrder()) {
                    this.setOrderStatus(OrderStatus.CREW_AVAILABLE);
                } else {
                    this.setOrderStatus(OrderStatus.NEW);
                }
                this.refreshOrderState();
                break;
            case "in_queue":
                this.setOrderStatus(OrderStatus.IN_QUEUE);
                this.refreshOrderState();
                break;
            case "crew_assigned":
                this.setOrderStatus(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                this.refreshOrderState();
                break;
            case "moving_to_source_address":
                this.setOrderStatus(OrderStatus.MOVING_TO_SOURCE_ADDRESS);
                this.refreshOrderState();
                break;
            case "crew_at_place":
                this.setOrderStatus(OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                this.refreshOrderState();
                break;
            case "client_inside":
                this.setOrderStatus(OrderStatus.CREW_IS_ON_THE_WAY);
                this.refreshOrderState();
                break;
            case "finished":
                // Here and for calc_completed, aborted and pay_type_defined, a repeat of the same
                // state neither sets the status nor refreshes again. The other states refresh on
                // every call.
                if (!this.currentStatus.equals(OrderStatus.TRIP_COMPLETED)) {
                    this.setOrderStatus(OrderStatus.TRIP_COMPLETED);
                    this.refreshOrderState();
                }
                break;
            case "calc_completed":
                if (!this.currentStatus.equals(OrderStatus.ORDER_CALCULATION_COMPLETED)) {
                    this.setOrderStatus(OrderStatus.ORDER_CALCULATION_COMPLETED);
                    this.refreshOrderState();
                }
                break;
            case "driver_refused":
                if (this.isHoldOrder()) {
                    this.setOrderStatus(OrderStatus.CREW_UNAVAILABLE);
                } else {
                    this.setOrderStatus(OrderStatus.NEW);
                }
                this.refreshOrderState();
                break;
            case "aborted":
                if (!this.currentStatus.equals(OrderStatus.ORDER_ABORTED)) {
                    this.setOrderStatus(OrderStatus.ORDER_ABORTED);
                    this.refreshOrderState();
                }
                break;
            case "new":
                this.setOrderStatus(OrderStatus.NEW);
                // Only "new" clears the pending-request flag.
                this.isOrderRequestPending = false;
                this.refreshOrderState();
                break;
            case "waiting_hold":
                this.setOrderStatus(OrderStatus.ORDER_STATE_WAITING_HOLD);
                this.refreshOrderState();
                break;
            case "pay_type_defined":
                if (!this.currentStatus.equals(OrderStatus.PAY_TYPE_DEFINED)) {
                    this.setOrderStatus(OrderStatus.PAY_TYPE_DEFINED);
                    this.refreshOrderState();
                }
                break;
        }
        ErrorLogger.getInstance().logEvent(this.getClass(), this.currentStatus.name());
    }

    public static void lambda$made$141(SelectCrewActivity activity, OrderPreliminaryInfo info) throws PreliminaryInfoException.Error {
        activity.checkPreliminaryInfo(info);
    }

    public static void lambda$made$144(TaxophoneTimeZone zone) {
        applyTimeZone(zone);
    }

    static void setBadgeCount(SelectCrewActivity activity, int count) {
        activity.badgeCount = count;
    }

    private void loadClientInfo(ClientInfo client) {
        Disposable disposable = TaxiCompanyCache.getInstance().createPageRequest(client.getId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> this.onClientInfoLoaded(), error -> lambda$made$88(this, (Throwable) error));
        this.disposables.add(disposable);
    }

    private void hideLoadingViews() {
        this.loadingView.setVisibility(View.GONE);
        this.fundsFillingProgress.setVisibility(View.GONE);
        this.loadingText.setVisibility(View.GONE);
    }

    private void hideAccelerationView() {
        this.accelerationView.setVisibility(View.GONE);
    }

    private void checkPreliminaryInfo(OrderPreliminaryInfo info) throws PreliminaryInfoException.Error {
        // Any preliminary cost above zero is rejected, while zero or a negative cost passes. The
        // info argument is not consulted.
        if (this.getPreliminaryCost() > 0.0D) throw new PreliminaryInfoException.Error();
    }

    private void resumeCrewSearch() {
        this.statusView.resumeSearch();
        this.refreshButtons();
    }

    private static void ignoreOrderId(Long id) {
    }

    private void startStatusPolling(boolean keepCrewType) {
        // Unless the crew type is to be kept, it is cleared before polling starts.
        if (!keepCrewType) {
            this.onCrewTypeChanged(null);
        }
        this.startPolling();
    }

    private void logDriverCall() {
        Analytics.getInstance().logEvent("on_driver_call", new Bundle());
    }

    private void showHoldConfirmDialog() {
        (new AlertDialogs.Builder(this))
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_hold_confirm_wait)
                .setPositiveButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button, () -> this.payByCard())
                .setCancelable(false)
                .show(DIALOG_TAG);
    }

    private void updateBadgeCount(int count) {
        // A pending crew counts as one even when the given count is zero or negative, so the badge
        // still appears.
        if (count <= 0 && OrderManager.getInstance().hasPendingCrews()) {
            count = 1;
        }
        if (this.isBadgeEnabled()) {
            // Example: count 2 with the crew counter on and 3 bundle items gives 5. With the
            // counter off it gives 2. A total of 0 hides the badge.
            int total = (this.isCrewCounterEnabled() ? JaldaToRepository.getInstance().getBundleItemCount() : 0) + count;
            this.badgeView.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
            this.updateCounterView(total, this.badgeCountView);
        } else {
            this.badgeView.setVisibility(View.GONE);
        }
    }

    static boolean canSelectCrew(SelectCrewActivity activity) {
        return activity.isSelectingCrewAllowed();
    }

    private void loadOrderDetails() {
        CreatedOrder order = OrderManager.getInstance().getCurrentOrder();
        // With no current order, -1 is passed as the order id.
        long id = order != null ? order.getOrderId() : -1L;
        Disposable disposable = OrderManager.getInstance().loadOrder(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> this.onOrderDetailsLoaded(), error -> lambda$made$51(this, (Throwable) error));
        this.disposables.add(disposable);
    }

    private void createAccelerationView() {
        this.accelerationView = new AccelerationView(this);
        this.accelerationView.setAccelerationCompletedListener(this);
    }

    private void hideEmptyView() {
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    private static SingleSource observeOrderInfo(OrderPreliminaryInfo info) {
        return OrderManager.getInstance().getOrderInfo().subscribeOn(Schedulers.io());
    }

    private void handleError(Throwable error) {
        this.onLoadFailed();
        ErrorLogger.getInstance().logError(error);
    }

    private static boolean isRetryableError(SelectCrewActivity activity, Throwable error) {
        return activity.isCrewError(error);
    }

    private void logMovingToSourceAddress() {
        Analytics.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    private void showHoldFailedSnackbar() {
        // Existing snackbars are dismissed before anything else. This happens even for non-hold
        // orders, where no new snackbar follows.
        this.dismissSnackbars();
        if (this.isHoldOrder()) {
            // -2 is Snackbar.LENGTH_INDEFINITE, so the failure message stays until its action is
            // used or it is dismissed.
            this.failedSnackbar = Snackbar.make(this.rootLayout, R.string.select_crew_status_view_payment_type_changed_msg, -2);
            this.failedSnackbar.setAction(R.string.app_error_dialog_btn, view -> onHoldFailedSnackbarClick(view));
            View view = this.failedSnackbar.getView();
            TextView textView = (TextView) view.findViewById(com.google.android.material.R.id.snackbar_text);
            // Allows up to seven lines, so a long message is not cut short.
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
            this.failedSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
            // 48 is Gravity.TOP, which moves the snackbar to the top of the screen. The cast
            // requires the snackbar view to carry FrameLayout layout params.
            layout.gravity = 48;
            view.setLayoutParams(layout);
            this.failedSnackbar.show();
            onAuctionShown();
        }
    }

    public static Publisher lambda$made$151(SelectCrewActivity activity, Flowable flowable) {
        return activity.withCrewTimeout(flowable);
    }

    static void restartPolling(SelectCrewActivity activity) {
        activity.startPolling();
    }

    private void scheduleTimeout() {
        // A one-shot delay of 10 seconds before the crew list is refreshed.
        Disposable disposable = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> this.refreshCrewList());
        this.disposables.add(disposable);
    }

    /**
     * Picks the flow in priority order. A restorable order wins. A scheduled departure can only
     * lead to auto-search. An immediate departure creates a new order when allowed, and otherwise
     * falls back to auto-search. When no branch matches, orderMode keeps the value it already had.
     */
    private void determineOrderMode() {
        OrderManager orderManager = OrderManager.getInstance();
        AppConfig config = AppConfig.getInstance();
        if (orderManager.hasRestorableOrder()) {
            this.orderMode = OrderFlow.RESTORING_EXISTING_ORDER;
        } else if (!orderManager.getDepartureTime().isDepartureTimeNow()) {
            if (orderManager.isAutoSearchRequested()) {
                // The request flag is consumed here, so a later call does not pick auto-search
                // again.
                orderManager.setAutoSearch(false);
                this.orderMode = OrderFlow.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (this.canCreateOrderNow() && !PaymentManager.getInstance().isAuctionOrder() && !OrderManager.getInstance().isOrderCreating() && config.isSelectCrewEnabled()) {
            this.orderMode = OrderFlow.CREATING_NEW_ORDER;
        } else if (orderManager.isAutoSearchRequested()) {
            orderManager.setAutoSearch(false);
            this.orderMode = OrderFlow.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    private void showViews() {
        if (this.chatView != null) {
            this.chatView.setVisibility(View.GONE);
        }
        if (this.orderContentView != null) {
            this.orderContentView.setVisibility(View.VISIBLE);
        }
        if (this.statusView != null) {
            // Made visible at zero alpha, so it stays transparent until its alpha is raised.
            this.statusView.setAlpha(0.0F);
            this.statusView.setVisibility(View.VISIBLE);
        }
        if (this.bottomContainer != null) {
            this.bottomContainer.setVisibility(View.VISIBLE);
        }
        if (this.mainContainer != null) {
            this.mainContainer.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isTransientError(SelectCrewActivity activity, Throwable error) {
        return activity.isCrewError(error);
    }

    private void pauseCrewSearch() {
        this.statusView.pauseSearch();
        this.refreshButtons();
    }

    private Publisher retryOnCrewError(Flowable errors) {
        return errors.filter(error -> lambda$made$54(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void logOrderCancel() {
        // Nothing is logged when no order state was recorded. The event is flushed right after
        // logging.
        if (this.lastOrderState != null && !this.lastOrderState.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("order_state", this.lastOrderState);
            Analytics.getInstance().logEvent("on_order_cancel", bundle);
            Analytics.getInstance().flush();
        }
    }

    private void checkAutoPaymentHold() {
        if (this.isHoldOrder()) {
            OrderManager orderManager = OrderManager.getInstance();
            CreatedOrder currentOrder = orderManager.getCurrentOrder();
            if (currentOrder != null && currentOrder.getState() != null) {
                PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
                // Every branch needs a hold order that has a state. The failed snackbar and the
                // confirm dialog appear at most once per activity instance through their flags,
                // and never for cancelled or ended orders.
                if (!this.isDialogBlocked && paymentOptions.autoPaymentHoldStateIsFailed()) {
                    if (!this.isHoldFailedShown && !currentOrder.isStateCancelled() && !currentOrder.isOrderEnds()) {
                        this.isHoldFailedShown = true;
                        this.showHoldFailedSnackbar();
                    }
                } else if (paymentOptions.autoPaymentHoldStateIsWaitingConfirm()) {
                    if (!this.isHoldConfirmShown && !currentOrder.isStateCancelled() && !currentOrder.isOrderEnds()) {
                        this.isHoldConfirmShown = true;
                        this.showHoldConfirmDialog();
                    }
                } else if (!this.isDialogBlocked && paymentOptions.autoPaymentHoldStateIsSuccess() && !currentOrder.isStateCancelled() && !orderManager.isAutoHoldDone()) {
                    // markHoldShown runs before the snackbar is shown. This branch is gated by
                    // isAutoHoldDone instead of an instance flag.
                    orderManager.markHoldShown();
                    this.showHoldSuccessSnackbar();
                }
            }
        }
    }

    private void updatePointMarker(AddressType type, UpdatedOrder order) {
        if (order == null || type == null) {
            return;
        }
        int selectedIndex = order.getSelectedArrivalIndex();
        int totalAddresses = order.getDestinationAddressesCount();
        switch (type) {
            case DEPARTURE:
                this.pinView.setPoint(0);
                break;
            case ARRIVAL:
                // Example with 3 destinations: index 2 (the last) shows point 1, and index 0 or 1
                // shows point 2. Departure always shows point 0, and any other type leaves the pin
                // unchanged.
                if (selectedIndex >= totalAddresses - 1) {
                    this.pinView.setPoint(1);
                } else {
                    this.pinView.setPoint(2);
                }
                break;
        }
    }

    static void cancelPendingAction(SelectCrewActivity activity) {
        activity.clearPendingAction();
    }

    private void startPolling() {
        // Fires once after 1000 ms to run createOrderFlow. The handle is kept both in
        // pollingDisposable and in the shared container.
        pollingDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> this.createOrderFlow());
        this.disposables.add(pollingDisposable);
    }

    private void initAnimations() {
        // The listener removes itself on its first callback, so the animator controller is
        // attached to the root layout exactly once, after the first layout pass has given the
        // layout a size. The controller is assigned below the registration, which works because
        // the callback never runs inside addOnGlobalLayoutListener itself.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SelectCrewActivity.getRootLayout(SelectCrewActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.getAnimatorController(SelectCrewActivity.this).attachTo(SelectCrewActivity.getRootLayout(SelectCrewActivity.this));
            }
        });
        this.animatorController = new ComplexAnimatorController(this);
        this.animationQueue = new AnimationQueueRunner();
        this.panelDragAnimator = new PanelDragAnimator(this);
    }

    private void hideAccelerationViewIfPresent() {
        if (this.accelerationView != null) {
            this.accelerationView.setVisibility(View.GONE);
        }
    }

    private Publisher retryOnOrderError(Flowable errors) {
        return errors.filter(error -> lambda$made$134(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void handleLoadError(Throwable error) {
        this.onLoadFailed();
        ErrorLogger.getInstance().logError(error);
    }

    private void onListUpdated(List list) {
        this.refreshCrewViews();
    }

    private void handleOrderCreationResponse(OrderForCreatingResponse response) {
        // Outcomes are tested in this order and only the first match is handled. The orders button
        // and the pending flag are reset whatever the outcome.
        this.enableOrdersButton();
        this.isOrderRequestPending = false;
        if (response.isOrderSuccessfullyCreated()) {
            OrderManager.getInstance().setOrderSelecting(false);
            this.setOrderStatus(OrderStatus.CREW_AVAILABLE);
            this.refreshOrderState();
        } else if (response.isInsufficientFunds()) {
            this.hideFooterAndBottom();
            this.showPlaceholder();
            this.showPaymentDialog(false, this.canRefillBalance(), false, this.createFundsListener());
        } else if (response.isCrewUnavailable() || response.isCrewWithIdNotFound()) {
            this.resetCrewSelection();
            OrderManager.getInstance().setOrderSelecting(true);
            this.orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            this.setOrderStatus(OrderStatus.CREW_UNAVAILABLE);
            this.refreshOrderState();
        } else if (response.isNegativeBalance()) {
            // Unlike the insufficient-funds branch, the footer and bottom views stay in place and
            // no placeholder is shown. Only the first dialog argument differs.
            this.showPaymentDialog(true, this.canRefillBalance(), false, this.createFundsListener());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            this.showOrderDataError();
        } else if (response.isRouteSuggest()) {
            this.handleRouteSuggest(response);
        } else if (response.isIncorrectAttrValue()) {
            // The response is stored first, and the event is then read from OrderManager, not from
            // the response. A null event makes the dialog non-editable.
            OrderManager.getInstance().storeErrorResponse(response);
            CrewSelectionEvent event = OrderManager.getInstance().getIncorrectAttr();
            this.showIncorrectAttrDialog(response.getIncorrectAttrMessage(), event != null && event.isEditable(), false, new AttrErrorDialog.Callback() {
                @Override
                public void onPrimaryAction() {
                    // The primary action drops the current order and switches crew type selection
                    // off when it was on. It then returns to the main screen and closes this one.
                    OrderManager.getInstance().setCurrentOrder(null);
                    SelectCrewActivity.clearOrderState(SelectCrewActivity.this);
                    if (CrewTypeManager.getInstance().isEnabled()) {
                        CrewTypeManager.getInstance().setEnabled(false);
                        CrewTypeManager.getInstance().reset();
                    }
                    MainActivity.launch(SelectCrewActivity.this);
                    SelectCrewActivity.this.finish();
                }

                @Override
                public void onSecondaryAction() {
                    // The secondary action stops crew search and opens attribute editing with the
                    // event, which can be null here.
                    OrderManager.getInstance().setCrewSearchActive(false);
                    SelectCrewActivity.editIncorrectAttr(SelectCrewActivity.this, event);
                }

                @Override
                public void onError(int errorMessageId) {
                    SelectCrewActivity.this.showError(errorMessageId);
                }
            });
        } else {
            this.showCreateOrderError();
        }
    }

    private void logOrderEditOpen() {
        Analytics.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    private void showHoldSuccessSnackbar() {
        this.dismissSnackbars();
        if (this.isHoldOrder()) {
            // 0 is Snackbar.LENGTH_LONG, so this message times out, unlike the indefinite failure
            // snackbar.
            this.primarySnackbar = Snackbar.make(this.rootLayout, R.string.success_hold_dialog_msg, 0);
            this.primarySnackbar.setAction(R.string.app_error_dialog_btn, view -> onHoldSuccessSnackbarClick(view));
            View view = this.primarySnackbar.getView();
            TextView textView = (TextView) view.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, ThemeUtils.isCustomTheme() ? R.color.toolbar_title_text_color : R.color.white));
            this.primarySnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.gravity = 48;
            view.setLayoutParams(lp);
            this.primarySnackbar.show();
        }
    }

    private void updateOrderContentLayout() {
        int screenHeight = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams lp = this.bottomContainer.getLayoutParams();
        // The bottom container is stretched to the full screen height.
        lp.height = screenHeight;
        this.bottomContainer.setLayoutParams(lp);
        this.bottomContainer.requestLayout();
        this.chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    public static Publisher lambda$made$158(SelectCrewActivity activity, OrderManager orderManager, Long id) {
        return activity.createStatusStream(orderManager, id);
    }

    public static boolean lambda$made$159(SelectCrewActivity activity, Throwable error) {
        return isOrderCreationError(activity, error);
    }

    public static ObservableSource lambda$made$160(OrderManager orderManager, UpdatedOrder order) {
        return createUpdateObservable(orderManager, order);
    }

    static void clearOrderState(SelectCrewActivity activity) {
        activity.resetOrder();
    }

    private void dispatchTouchToChildren(MotionEvent event) {
        int children = this.mainContainer.getChildCount();
        if (event == null || this.mainContainer == null || children <= 0) return;
        // Only the first visible child gets the event, and later children never see it.
        for (int index = 0; index < children; index++) {
            View child = this.mainContainer.getChildAt(index);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            child.dispatchTouchEvent(event);
            return;
        }
    }

    private void initAuctionDriversView() {
        this.auctionDriversView = new AuctionDriversView(this);
        this.auctionDriversView.setListener(this);
    }

    private void hideEmptyViewIfShown() {
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    private SingleSource createOrderRequest(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager.getGpayOrCardCompletable()
                .retryWhen(flowable -> lambda$made$48(this, (Flowable) flowable))
                .subscribeOn(Schedulers.io());
    }

    private void onAwaitingDeparture() {
        this.setOrderStatus(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        this.refreshOrderState();
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
    }
}
