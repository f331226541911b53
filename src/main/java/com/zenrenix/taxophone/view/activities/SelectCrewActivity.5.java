package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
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

import alerts.AlertDialogFactory;
import sf.DialogHelper;

import analytics.Analytics;

import animation.AnimationTarget;

import sequencing.AnimationQueueRunner;

import config.AppConfig;

import dialogs.CancelOrderDialog;
import dialogs.CardAuthDialog;
import dialogs.ConfirmationDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;

import drag.DragCallback;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import ixmedex.MapControllerFactory;

import orders.OrderManager;

import io.reactivex.rxjava3.core.SingleSource;

import settings.MapSettings;

import states.AnimatingState;

/**
 * Screen for choosing and following a crew for an order. It implements the listener interfaces of
 * its child views so they can report back to it.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, OrderMapBase.MapListener,
        MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        CancelReasonsView.CloseListener, CancelReasonsView.ReasonsListener, CardAuthDialog.PaymentType,
        ListenerContract.ContractListener, PaymentAuthListener.Callback, ChatView.ChatViewListener, MapChatView.MapChatListener,
        DragCallback, AuctionDriversView.AuctionDriversListener, CrewAuctionView.AuctionListener, DragTouchHandler.DragListener, ReceiptListener.ReceiptCallback,
        CrewInfoView.OnCrewInfoListener {

    private View touchCatcherView;
    private View leftTopButton;
    private FooterButtonView footerButtonView;
    private ComplexAnimatorController animatorController;
    private PinView pinView;
    private AnimationQueueRunner animationQueue;
    private View hintView;
    private TextView hintTitleView;
    private TextView hintMessageView;
    private TextView hintActionView;
    /**
     * While set, onMapOverlayTouch ignores every event.
     */
    private boolean touchBlocked;
    /**
     * Read before showing dialogs; while true, the hint and info dialogs are skipped.
     */
    private boolean stateSaved;
    private Snackbar primarySnackbar;
    private Snackbar failedSnackbar;
    private io.reactivex.rxjava3.disposables.Disposable stateCheckTimer;
    private boolean hintShown;
    private io.reactivex.rxjava3.disposables.Disposable orderUpdateDisposable;
    private io.reactivex.rxjava3.disposables.Disposable pollingDisposable;
    private boolean accelerationHintShown;
    private io.reactivex.rxjava3.disposables.Disposable secondaryDisposable;
    private int bottomPanelHeight;
    private boolean doneButtonClicked;
    private float panelOffset;
    private boolean layoutRestorePending;
    private ConstraintLayout rootLayout;
    private DragTouchHandler dragTouchHandler;
    private InterceptableFrameLayout touchInterceptLayout;
    private ViewGroup bottomBlock;
    private OrderContentView orderContentView;
    private View combinedOrderView;
    private ImageView combinedOrderIcon;
    private OrderStatusView orderStatusView;
    private Handler hintHandler;
    private TextView combinedOrderTitle;
    private AccelerationView accelerationView;
    private Runnable hintHideRunnable;
    private TextView combinedOrderSubtitle;
    private CancelReasonsView cancelReasonsView;
    private ChatView chatView;
    private AuctionDriversView auctionDriversView;
    private CrewAuctionView crewAuctionView;
    private OrderMapBase orderMap;
    private MapViewTouchableLayer mapTouchLayer;
    /**
     * Every subscription started in this class is passed to a() on this container. Some are also
     * kept in their own fields so they can be handled one by one.
     */
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    // Checks the order state once after a five second delay.
    private void startStateCheckTimer() {
        // The timer is kept in stateCheckTimer and is also added to disposables.
        io.reactivex.rxjava3.disposables.Disposable timer = stateCheckTimer = io.reactivex.rxjava3.core.Completable.timer(5L, TimeUnit.SECONDS).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onStateCheckTimeout);
        disposables.add(timer);
    }

    /**
     * The field is cleared after f(), so a repeated call does nothing.
     */
    private void disposeOrderUpdate() {
        io.reactivex.rxjava3.disposables.Disposable disposable = orderUpdateDisposable;
        if (disposable != null) {
            disposable.dispose();
            orderUpdateDisposable = null;
        }
    }

    /**
     * Static entry points forward to private members of the given activity and add nothing to the
     * call.
     */
    public static void dispatchPriceChanged(SelectCrewActivity activity, Double price) {
        activity.onPriceChanged(price);
    }

    /**
     * Package-level read access to private fields, returning their current value.
     */
    static InterceptableFrameLayout interceptLayoutOf(SelectCrewActivity activity) {
        return activity.touchInterceptLayout;
    }

    private void animateCollapseBottomBlock(AnimationTarget target, AnimationRunner.AnimationEndListener onAnimationsEndListener) {
        // When the bottom block is already GONE nothing is queued, and the end listener is never
        // called.
        if (bottomBlock.getVisibility() != View.GONE) {
            Queue emptyQueue = animatorController.emptyQueue();
            Queue collapseQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueue.enqueue(collapseQueue, emptyQueue, onAnimationsEndListener);
        }
    }

    private AnimationRunner.AnimationEndListener wrapAsCallback(Runnable runnable) {
        return () -> configureFooterAndMap(runnable);
    }

    /**
     * Returns false so the touch is not reported as consumed. The same holds for the other two
     * auction touch handlers.
     */
    private boolean onAuctionTouch(View view, MotionEvent event) {
        dragTouchHandler.handleTouch(crewAuctionView, auctionDriversView.getBlackBackground(), event);
        return false;
    }

    private void setOrderStatusText(String statusText) {
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setStatusText(statusText);
        }
    }

    private void handleLoadError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setLoading(false);
        }
    }

    private void closeCancelReasonsIfVisible() {
        CancelReasonsView reasonsView = cancelReasonsView;
        if (reasonsView != null && reasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeCancelReasons(false);
        }
    }

    // True when an order exists and no price update is running.
    private boolean hasPendingOrderUpdate() {
        CreatedOrder existingOrder = OrderManager.getInstance().getCreatedOrder();
        boolean result = false;
        if (existingOrder != null) {
            io.reactivex.rxjava3.disposables.Disposable disposable = orderUpdateDisposable;
            // A field that was never set counts the same as one whose j() returns true.
            if (disposable == null || disposable.isDisposed()) {
                result = true;
            }
        }
        return result;
    }

    private void handleOrderCreatingResponse(OrderForCreatingResponse response) {
        // One callback per outcome: created, retry, or failed. processCreatingResult picks which
        // one runs based on response.data.
        processCreatingResult(response.data, () -> handleOrderCreated(response), () -> handleOrderCreatingRetry(response), this::handleOrderCreateFailed);
    }

    private void showAccelerationHint() {
        // Once state is saved, nothing is shown and both hint flags are left unset, so a later
        // call can still show the hint.
        if (!stateSaved) {
            accelerationHintShown = true;
            OrderManager.getInstance().setAccelerationHintShown(true);
            ReceiptListener.Mode mode = getHintMode();
            ReceiptListener hintDialog = new ReceiptListener(mode);
            hintDialog.setCallback(this);
            hintDialog.showDialog(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        }
    }

    private void loadUpdatedOrderPrice() {
        OrderManager orderManager = OrderManager.getInstance();
        // Nothing is subscribed unless an order is active. The resulting subscription goes into
        // disposables, and its errors go to the logger.
        if (orderManager.isOrderActive()) {
            io.reactivex.rxjava3.core.Observable updates = orderManager.getUpdatedOrderObservable()
                    .flatMap(order -> buildPriceUpdateFlow(orderManager, (UpdatedOrder) order))
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
            io.reactivex.rxjava3.disposables.Disposable disposable = updates.subscribe(info -> applyPreliminaryInfo((OrderPreliminaryInfo) info),
                    ErrorLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    public static org.reactivestreams.Publisher dispatchOrderStatePublisher(SelectCrewActivity activity, io.reactivex.rxjava3.core.Flowable flowable) {
        return activity.toOrderStatePublisher(flowable);
    }

    static int bottomPanelHeightOf(SelectCrewActivity activity) {
        return activity.bottomPanelHeight;
    }

    private void animateAccelerateCollapse(AnimationTarget target, AnimationRunner.AnimationEndListener listener) {
        Queue prepareQueue;
        // The preparatory step runs only when the content is neither expanded nor expanding.
        // Otherwise an empty queue takes its place.
        if (!orderContentView.isExpanded() && !orderContentView.isExpanding()) {
            prepareQueue = animatorController.createQueueWithStart(target, false, this::onCollapsePrepared);
        } else {
            prepareQueue = animatorController.emptyQueue();
        }
        Queue collapseQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::onAccelerateCollapseStarted, this::onAccelerateCollapseFinished);
        // enqueue takes the main queue first and the preparatory queue second, the same order as
        // the other callers here.
        animationQueue.enqueue(collapseQueue, prepareQueue, listener);
    }

    // Unread count from the chat view, falling back to the stored count.
    private int getUnreadMessageCount(boolean ignoreStoredCount) {
        boolean chatAvailable = OrderManager.getInstance().isChatAvailable();
        int unreadCount = 0;
        if (chatAvailable) {
            ChatView chat = chatView;
            if (chat != null) {
                unreadCount = chat.getUnreadCount();
            }
            // The stored count is used only when the chat view reports 0 or is null, and only if
            // the caller allows it. Without chat the result is always 0, whatever is stored.
            if (unreadCount == 0 && !ignoreStoredCount) {
                unreadCount = OrderManager.getInstance().getStoredUnreadCount();
            }
        }
        return unreadCount;
    }

    private boolean onAuctionBackgroundTouch(View view, MotionEvent event) {
        dragTouchHandler.handleTouch(crewAuctionView, auctionDriversView.getBlackBackground(), event);
        return false;
    }

    private void resetPin() {
        pinView.reset();
    }

    private void resetOrderStatus() {
        // The footer is refreshed after the status view resets, so it reflects the reset state.
        orderStatusView.reset();
        refreshFooter();
    }

    private void onAnimationsCancelClick(View view) {
        clearAnimations();
    }

    private boolean canAccelerate() {
        return OrderManager.getInstance().isAccelerationAvailable() && !OrderManager.getInstance().isAccelerated();
    }

    private void logAccelerate() {
        Bundle bundle = new Bundle();
        // The last acceleration value is logged under the key "value".
        bundle.putDouble("value", accelerationView.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", bundle);
    }

    private void showLaunchTypeError() {
        // The only way out is the positive button, which finishes the activity, because the dialog
        // is built non-cancelable.
        new AlertDialogFactory.Builder(this).title(R.string.dialog_about_unable_to_cancel_order_title)
                .message(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .positiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, () -> finishAfterError(this)).cancelable(false)
                .show(AlertDialogFactory.Builder.getDefaultTag());
    }

    private void startOneSecondTimer() {
        io.reactivex.rxjava3.core.Completable timer = io.reactivex.rxjava3.core.Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
        // checkOrderState runs when the timer fires, and its errors are logged.
        io.reactivex.rxjava3.disposables.Disposable oneSecondDisposable = timer.subscribe(this::checkOrderState, ErrorLogger.getInstance()::logError);
        disposables.add(oneSecondDisposable);
    }

    public static void dispatchCrewAvailability(SelectCrewActivity activity, Boolean available) {
        activity.onCrewAvailabilityChecked(available);
    }

    public static void dispatchPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    public static org.reactivestreams.Publisher dispatchOrderSubscription(SelectCrewActivity activity, CreatedOrder order) {
        return activity.subscribeToOrder(order);
    }

    static OrderMapBase orderMapOf(SelectCrewActivity activity) {
        return activity.orderMap;
    }

    private void collapseOrderContent(AnimationRunner.AnimationEndListener afterCollapseListener) {
        OrderContentView contentView = orderContentView;
        // Nothing happens when the content is missing or already COLLAPSED. The footer is hidden
        // and map interaction is turned off before the animations are queued. The caller's
        // listener is handed on to onOrderStatusClick after they finish.
        if (contentView != null && contentView.getAnimatingState() != AnimatingState.COLLAPSED) {
            footerButtonView.setVisibility(View.GONE);
            mapTouchLayer.setMapUserInteractionEnabled(false);
            Queue prepareQueue = animatorController.createQueueWithStart(createAnimationInfo(null), false, this::onCollapseStart);
            Queue collapseQueue = animatorController.createQueue(createAnimationInfo(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueue.enqueue(collapseQueue, prepareQueue, () -> onOrderStatusClick(afterCollapseListener));
        }
    }

    private void showInfoDialog() {
        // The same saved-state guard keeps this dialog from being shown after state is saved.
        if (!stateSaved) {
            DialogHelper.show(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    private boolean onAuctionPanelTouch(View view, MotionEvent event) {
        dragTouchHandler.handleTouch(crewAuctionView, auctionDriversView.getBlackBackground(), event);
        return false;
    }

    private void showChatView() {
        View chat = chatView;
        if (chat != null) {
            chat.setVisibility(View.VISIBLE);
            chatView.setAlpha(1.0f);
        }
    }

    private void handleUpdateError(Throwable error) {
        hideLoadingView();
        ErrorLogger.getInstance().logError(error);
    }

    private void onPrimarySnackbarClick(View view) {
        // Each snackbar's click handler calls y() on the other snackbar, not on itself.
        failedSnackbar.dismiss();
    }

    private boolean hasNoDepartureTimezone() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        // Returns false when there is no created order; only an existing order with a null
        // timezone gives true.
        return order != null && order.getDepartureTimezone() == null;
    }

    private void logDriverListOpen() {
        Analytics.getInstance().logEvent("on_auction_driver_list_open", new Bundle());
    }

    private void showCancelOrderDialog() {
        CancelOrderDialog cancelOrderDialog = new CancelOrderDialog();
        cancelOrderDialog.setCancelable(true);
        // Confirming closes the cancel reasons only if they are currently visible.
        cancelOrderDialog.setOnConfirm(this::closeCancelReasonsIfVisible);
        cancelOrderDialog.show(getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
    }

    /**
     * Same pattern as disposeOrderUpdate, for the polling subscription.
     */
    private void disposePolling() {
        io.reactivex.rxjava3.disposables.Disposable disposable = pollingDisposable;
        if (disposable != null) {
            disposable.dispose();
            pollingDisposable = null;
        }
    }

    public static boolean dispatchShouldRetry(SelectCrewActivity activity, Throwable error) {
        return shouldRetryRequest(activity, error);
    }

    public static boolean dispatchOrderStateCheck(OrderForStateResponse response) {
        return isOrderStateReady(response);
    }

    static CancelReasonsView cancelReasonsViewOf(SelectCrewActivity activity) {
        return activity.cancelReasonsView;
    }

    private boolean shouldShowCrewSelection() {
        // With a created order, crew selection shows only when both info flags are off and the
        // assigned crew has no driver name. A null crew or an empty name counts as no name.
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            boolean crewInfoDisabled = AppConfig.getInstance().isCrewInfoDisabled();
            boolean searchInfoDisabled = AppConfig.getInstance().isSearchInfoDisabled();
            boolean hasDriverName = assignedCrew != null && !TextUtils.isEmpty(assignedCrew.getDriverName());
            return !crewInfoDisabled && !searchInfoDisabled && !hasDriverName;
        }
        // Without a created order, the preselected-crew flag takes the place of the driver-name
        // check.
        boolean crewInfoDisabled = AppConfig.getInstance().isCrewInfoDisabled();
        boolean searchInfoDisabled = AppConfig.getInstance().isSearchInfoDisabled();
        boolean crewPreselected = AppConfig.getInstance().isCrewPreselected();
        return !crewInfoDisabled && !searchInfoDisabled && !crewPreselected;
    }

    private void hideCombinedOrderViews() {
        combinedOrderView.setVisibility(View.GONE);
        combinedOrderIcon.setVisibility(View.GONE);
        combinedOrderTitle.setVisibility(View.GONE);
        combinedOrderSubtitle.setVisibility(View.GONE);

        // The icon and texts are cleared along with hiding; showCombinedOrderViews always sets
        // them again.
        combinedOrderIcon.setImageDrawable(null);
        combinedOrderTitle.setText(null);
        combinedOrderSubtitle.setText(null);

        // getDimension returns a float in pixels and the cast truncates it, so 12.75 becomes 12.
        // The same margin goes to both top buttons, and a button without layout params is left
        // alone.
        int marginTop = (int) getResources().getDimension(R.dimen.main_screen_buttons_margin);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) leftTopButton.getLayoutParams();

        if (marginLayoutParams != null) {
            marginLayoutParams.topMargin = marginTop;
            leftTopButton.setLayoutParams(marginLayoutParams);
        }

        ViewGroup.MarginLayoutParams rightButtonParams = (ViewGroup.MarginLayoutParams) rightTopButton.getLayoutParams();

        if (rightButtonParams != null) {
            rightButtonParams.topMargin = marginTop;
            rightTopButton.setLayoutParams(rightButtonParams);
        }
    }

    private void onCollapseFinished() {
        if (OrderManager.getInstance().getCreatedOrder() == null) {
            OrderContentView contentView = orderContentView;
            if (contentView != null) {
                contentView.showDefaultState();
            }
        }
    }

    private void restoreViewsVisibility() {
        // Alpha is reset to 1 while hiding, so a later reveal starts fully opaque.
        View contentView = orderContentView;
        if (contentView != null) {
            contentView.setAlpha(1.0f);
            orderContentView.setVisibility(View.GONE);
        }
        View statusView = orderStatusView;
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
            orderStatusView.setAlpha(1.0f);
        }
        View interceptLayout = touchInterceptLayout;
        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.GONE);
        }
        ChatView chat = chatView;
        if (chat != null) {
            chat.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }
    }

    private void onPriceChanged(Double newPrice) {
        // The cancel button alpha is reset before the new price is forwarded.
        OrderStatusView statusView = orderStatusView;
        if (statusView != null) {
            statusView.resetCancelButtonAlpha();
        }
        onPriceUpdated(newPrice);
    }

    private void onSecondarySnackbarClick(View view) {
        // Crosswise counterpart of onPrimarySnackbarClick.
        primarySnackbar.dismiss();
    }

    private boolean hasSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderManager.getInstance().getUncreatedOrder();
        return uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
    }

    private void logMyPriceEdit() {
        Analytics.getInstance().logEvent("on_auction_myprice_edit_after_start", new Bundle());
    }

    private void showCombinedOrderViews() {
        combinedOrderView.setVisibility(View.VISIBLE);
        combinedOrderIcon.setVisibility(View.VISIBLE);
        combinedOrderTitle.setVisibility(View.VISIBLE);
        combinedOrderSubtitle.setVisibility(View.VISIBLE);

        Drawable orderDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_combined, R.color.accent_button_text_color);
        combinedOrderIcon.setImageDrawable(orderDrawable);
        combinedOrderTitle.setText(getOrderTitle());
        combinedOrderSubtitle.setText(getCombinedOrderAmountText());

        // Shown combined views move both top buttons down by the combined-order margin. Hiding
        // restores the main-screen margin.
        int marginTop = (int) getResources().getDimension(R.dimen.select_crew_combined_order_margin_margin);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) leftTopButton.getLayoutParams();

        if (marginParams != null) {
            marginParams.topMargin = marginTop;
            leftTopButton.setLayoutParams(marginParams);
        }

        ViewGroup.MarginLayoutParams rightButtonParams = (ViewGroup.MarginLayoutParams) rightTopButton.getLayoutParams();

        if (rightButtonParams != null) {
            rightButtonParams.topMargin = marginTop;
            rightTopButton.setLayoutParams(rightButtonParams);
        }
    }

    private void submitUpdatedPrice() {
        double newPrice = crewAuctionView.getValue();
        // Zero or negative values from the auction view are ignored and no request is sent.
        // Otherwise any earlier price update held in orderUpdateDisposable is passed to f() and
        // cleared before the new request starts.
        if (newPrice > 0.0) {
            io.reactivex.rxjava3.disposables.Disposable disposable = orderUpdateDisposable;
            if (disposable != null) {
                disposable.dispose();
                orderUpdateDisposable = null;
            }
            io.reactivex.rxjava3.disposables.Disposable updateDisposable = OrderManager.getInstance().updateOrderPrice(newPrice).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> applyPriceUpdate(this, (UpdatedOrder.UpdateResult) result),
                            error -> onPriceUpdateError(this, (Throwable) error));
            disposables.add(updateDisposable);
        }
    }

    public static void dispatchTimerTick(Long tick) {
        onTimerTick(tick);
    }

    public static SingleSource dispatchGpayRequest(String token, GpayTransaction transaction) {
        return buildGpayRequest(token, transaction);
    }

    public static void dispatchAuctionDrivers(SelectCrewActivity activity, List list) {
        activity.onAuctionDriversLoaded(list);
    }

    static OrderContentView orderContentViewOf(SelectCrewActivity activity) {
        return activity.orderContentView;
    }

    private void setupMap() {
        OrderMapBase createdMap = new MapControllerFactory().create(this, this);
        orderMap = createdMap;
        // All map setup depends on the factory returning a map; when it returns null, orderMap
        // stays null and no listener or padding is set.
        if (createdMap != null) {
            attachMapFragment(R.id.select_crew_activity_map_container, createdMap);
            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);
            boolean longPressEnabled = MapSettings.getInstance().isLongPressEnabled();
            mapTouchLayer.setLongPressable(longPressEnabled);
            orderMap.setShouldUseCoordinatesCorrection(true);
            if (isMapPaddingNeeded()) {
                int mapPadding = getMapBottomPadding();
                // A padding under 100 is replaced by the default. For example, 80 becomes
                // getDefaultBottomPadding(), while 120 is kept.
                int bottomPadding = mapPadding < 100 ? getDefaultBottomPadding() : mapPadding;
                orderMap.setBottomPadding(bottomPadding);
            }
        }
    }

    // Hides the hint views and cancels their scheduled hiding.
    private void clearAnimations() {
        // The flag and both references are cleared only when both the handler and the runnable are
        // set. Otherwise hintShown stays true and the fade-out runs again on the next call.
        if (hintShown) {
            AnimationUtils.animateVisibility(hintView, false, null);
            AnimationUtils.animateVisibility(hintTitleView, false, null);
            AnimationUtils.animateVisibility(hintMessageView, false, null);
            AnimationUtils.animateVisibility(hintActionView, false, null);
            Handler handler = hintHandler;
            if (handler != null) {
                Runnable hideRunnable = hintHideRunnable;
                if (hideRunnable != null) {
                    handler.removeCallbacks(hideRunnable);
                    hintHandler = null;
                    hintHideRunnable = null;
                    hintShown = false;
                }
            }
        }
    }

    private boolean onMapOverlayTouch(View view, MotionEvent event) {
        // Touches are ignored entirely while touchBlocked is set or the event is null. A finger
        // lift or cancel is turned into a click on touchCatcherView. A press closes only the first
        // open element in this order: the acceleration panel, then the cancel reasons, then edits
        // with unsaved changes (select animation), then expanded details, then editing without
        // changes (status animation), and otherwise the whole content collapses. Checking for
        // changes before checking isExpanded means pending edits win over collapsing details.
        if (event != null && !touchBlocked) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    touchCatcherView.performClick();
                }
            } else {
                AccelerationView.DisplayState displayState = accelerationView.getDisplayState();
                AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
                if (displayState.equals(visible)) {
                    closeAcceleration();
                } else if (cancelReasonsView.getDisplayState().equals(visible)) {
                    closeCancelReasons(false);
                } else if (orderContentView.isEditing() && orderContentView.hasChanges()) {
                    animateSelect(createAnimationInfo(null), null);
                } else if (orderContentView.isExpanded()) {
                    // The done-button flag is reset both here and in the view before the details
                    // collapse, so the two copies stay equal.
                    doneButtonClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.collapseDetails();
                } else if (orderContentView.isEditing()) {
                    animateStatus(createAnimationInfo(null), null);
                } else {
                    collapseOrderContent(this::onCollapseFinished);
                }
            }
        }
        // Returns false on every path, so the touch is never reported as consumed.
        return false;
    }

    private void restoreAuctionViews() {
        View driversView = auctionDriversView;
        if (driversView != null) {
            driversView.setVisibility(View.VISIBLE);
            auctionDriversView.setAlpha(1.0f);
        }
        View block = bottomBlock;
        if (block != null) {
            block.setVisibility(View.VISIBLE);
        }
        CancelReasonsView reasonsView = cancelReasonsView;
        if (reasonsView != null) {
            reasonsView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
    }

    private void handlePriceError(Throwable error) {
        // On a price error the cancel button alpha is reset, the loading view is hidden, and then
        // the error is logged.
        OrderStatusView statusView = orderStatusView;
        if (statusView != null) {
            statusView.resetCancelButtonAlpha();
        }
        hideLoadingView();
        ErrorLogger.getInstance().logError(error);
    }

    private void onLayoutRestored() {
        // The pending flag is cleared only after restoreLayout returns.
        restoreLayout();
        layoutRestorePending = false;
    }

    private boolean needToShowEstimate(CrewType type) {
        // A null type is treated as needing an estimate.
        if (type == null) {
            return true;
        }
        return type.needToShowEstimate();
    }

    private void logAutoSearchOpen() {
        Analytics.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    private void showConfirmationDialog() {
        showConfirmation(new ConfirmationDialog.Listener() {
            @Override
            public void onConfirm() {
                SelectCrewActivity.this.onConfirmationAccepted();
            }

            @Override
            public void onCancel() {
                SelectCrewActivity.this.onConfirmationDeclined();
            }
        });
    }

    private void updateUnreadBadge(boolean ignoreStoredCount) {
        if (orderStatusView != null) {
            if (OrderManager.getInstance().isChatAvailable()) {
                int unreadCount = getUnreadMessageCount(ignoreStoredCount);
                // onAuctionShown runs only when the badge goes from empty text to a count while
                // the chat is not visible. Later count changes only update the number.
                if (unreadCount > 0) {
                    CharSequence countText = orderStatusView.getMsgCount().getText();
                    if (countText == null || countText.toString().isEmpty()) {
                        ChatView chat = chatView;
                        if (chat != null && chat.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
                            onAuctionShown();
                        }
                    }
                    orderStatusView.getMsgCount().setText(String.valueOf(unreadCount));
                    orderStatusView.getMsgCount().setVisibility(View.VISIBLE);
                    showUnreadBadge();
                    return;
                }
            }
            // With no chat or a zero count the badge text is cleared and the view made INVISIBLE,
            // which keeps its layout space, unlike GONE.
            orderStatusView.getMsgCount().setText(null);
            orderStatusView.getMsgCount().setVisibility(View.INVISIBLE);
            hideUnreadBadge();
        }
    }

    public static boolean dispatchPreliminaryInfoCheck(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        return activity.isPreliminaryInfoActual(info);
    }

    public static void applyPreliminaryInfo(OrderPreliminaryInfo info) {
        storePreliminaryInfo(info);
    }

    public static void dispatchRequestError(SelectCrewActivity activity, Throwable error) {
        activity.handleRequestError(error);
    }

    static ConstraintLayout rootLayoutOf(SelectCrewActivity activity) {
        return activity.rootLayout;
    }
}
