package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.CornerUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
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

import analytics.Analytics;
import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;
import config.AppConfig;
import cost.CostRequest;
import crewtypes.CrewTypeManager;
import dialogs.AppDialog;
import text.ScreenUtils;
import drag.DragCallback;
import flow.OrderFlow;
import app.ui.base.SwipeGestureDetector;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import io.reactivex.rxjava3.core.SingleSource;
import states.CancelState;
import states.ContainerState;
import states.OrderState;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class SelectCrewActivity extends OrdersCounterActivity implements
        SelectCrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener,
        OrderMapBase.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener,
        AccelerationView.AccelerationListener,
        CancelReasonsView.CloseListener,
        CancelReasonsView.ReasonsListener,
        CardAuthDialog.PaymentType,
        ListenerContract.Listener,
        PaymentAuthListener.Listener,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        DragCallback,
        AuctionDriversView.AuctionDriversListener,
        CrewAuctionView.AuctionListener,
        DragTouchHandler.DragListener,
        ReceiptListener.ReceiptCallback,
        CrewInfoView.OnCrewInfoListener
{
    private View overlayView;
    /**
     * Holds the slide direction detected for the current map gesture. It is reset to NOT_DETECTED
     * on release.
     */
    private SwipeGestureDetector.SlideDirection detectionState;
    private View ordersButton;
    private SwipeGestureDetector dialogController;
    private TextView badgeCountView;
    private boolean dragStarted;
    private PanelDragAnimator animationController;
    private FooterButtonView footerButton;
    /**
     * A value of -1 for startX and startY means no map gesture is in progress.
     */
    private float startX;
    private float startY;
    private ViewGroup topContainer;
    private boolean swipeStarted;
    /**
     * Set once any move has been passed to the map children during the current gesture. It decides
     * whether they also get the release.
     */
    private boolean moveDispatched;
    private View dialogView;
    private TextView dialogTitle;
    private TextView penaltyMessage;
    private TextView penaltyAction;
    private FrameLayout imageContainer;
    private TouchImageView crewPhotoView;
    private boolean cornerRadiusApplied;
    private ImageView iconImageView;
    private ProgressBar progressBar;
    private OrderFlow orderMode;
    private boolean dialogShown;
    private boolean autoSearchEnabled;
    private Disposable auctionDisposable;
    private int mainContainerHeight;
    private int bottomContainerHeight;
    private int layoutOffset;
    private boolean layoutListenersAdded;
    private boolean viewsInitialized;
    private ViewGroup rootContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer;
    private OrderContentView orderContentView;
    private SelectCrewButtonsView crewListView;
    private Runnable delayedRunnable;
    private OrderStatusView crewListView2;
    private AuctionDriversView backgroundView2;
    private CrewAuctionView mainMenuView;
    private OrderMapBase mapView;
    private String chatOrderKey;
    private final CompositeDisposable cardDisposables = new CompositeDisposable();
    /**
     * Reset to true at the start and end of every sheet gesture.
     */
    private boolean dragAllowed = true;
    private boolean canSwipeUp = false;
    private boolean canSwipeDown = false;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    /**
     * Chooses which chat counter style is painted on the next tick. It starts with the accent text
     * on the white background.
     */
    private boolean accentCounterStyle = true;

    /**
     * The enum is kept by name during code shrinking.
     */
    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.setupViews();
        updatePlaceHolders();
        attachContentView(mainContainer, orderContentView);

        // Only new-order mode starts a search, and it does so before the content is marked ready.
        // Any other mode sets no state and never calls onContentReady.
        if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            prepareRestoredOrderView();
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.onContentReady();

        } else if (orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            prepareNewOrderView();
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.onContentReady();

        } else if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            prepareNewOrderView();
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);

            // In an expanded panel the overlay is shown fully opaque at once, without fading in.
            if (orderContentView.getAnimatingState().equals(ContainerState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1.0F);
            }

            startNewOrderSearch();
            orderContentView.onContentReady();
        }
    }

    private void hideRestoredViews() {
        // Orders are cleared and the hints hidden only when auto search is enabled. Otherwise the
        // click does nothing.
        if (autoSearchEnabled) {
            OrderManager2.getInstance().clearOrders();
            AnimationUtils2.animateVisibility(dialogView, false, null);
            AnimationUtils2.animateVisibility(dialogTitle, false, null);
            AnimationUtils2.animateVisibility(penaltyMessage, false, null);
            AnimationUtils2.animateVisibility(penaltyAction, false, null);
        }
    }

    /**
     * Sheet touch handler. It always returns true, so the sheet consumes every gesture that
     * reaches it, including when dragging is disallowed or the event is null.
     */
    private boolean handleSheetTouch(View view, MotionEvent event) {
        if (isDragAllowed() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new gesture starts with dragging allowed again, whatever the previous
                    // gesture left in the flag.
                    dragAllowed = true;
                    animationController.onDragEvent(createAnimationInfo(event), this);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The gesture has ended, so the panel snaps back before the final event goes
                    // to the animator.
                    dragAllowed = true;
                    dragStarted = false;
                    animationController.resetPosition(mainContainer);
                    animationController.onDragEvent(createAnimationInfo(event), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Touch start is reported only once per gesture, on the first move rather than
                    // on the down event.
                    if (!dragStarted) {
                        dragStarted = true;
                        notifyTouchStarted(orderContentView);
                    }
                    // A move reaches the animator only while the bottom block animates or the
                    // order panel is oversized. Otherwise the sheet stays put.
                    if (dragAllowed && (isBottomBlockAnimating(true) || isOrderPanelOversized(true))) {
                        animationController.onDragEvent(createAnimationInfo(event), this);
                    }
                    break;
                default:
                    break;
            }
            // The swipe detector sees every event, whether or not the animator took it.
            dialogController.onTouchEvent(event);
        }
        return true;
    }

    private void showAuctionDrivers() {
        View auctionDriversView = this.backgroundView2;
        if (auctionDriversView != null) {
            auctionDriversView.setVisibility(View.VISIBLE);
            this.backgroundView2.setAlpha(1.0F);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.showStatusContent();
            this.orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            this.orderContentView.collapseContent();
            this.orderContentView.updateContentLayout();
        }
    }

    // Fails when the response state is not one the order manager accepts.
    private static boolean checkOrderStateFinished(OrderForStateResponse response) throws Exception {
        if (!OrderManager2.getInstance().isFinalState(response.getState())) {
            throw new Exception();
        }
        return true;
    }

    private void onRestoredHintsClick(View view) {
        hideRestoredViews();
    }

    private void onAuctionCrewAccepted(boolean success) {
        // The pending auction subscription is disposed first, so a late result cannot arrive after
        // this handling.
        Disposable disposable = auctionDisposable;
        if (disposable != null) {
            disposable.dispose();
            auctionDisposable = null;
        }
        hideAuctionProgress();
        CrewInfo acceptedCrew = backgroundView2.getAcceptedCrew();
        // The accepted crew is written into the order even when success is false. Only the status
        // update and the state request depend on success.
        if (acceptedCrew != null) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if (order != null) {
                order.setStage("crew_assigned");
                order.setAssignedCrew(acceptedCrew);
            }
        }
        if (success) {
            setOrderStatus(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateStatusViews();
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            }
            showAssignedCrew();
            // The state is requested right away, so the status does not wait for the next refresh.
            requestOrderState(null);
        } else {
            new AppDialog.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null).setCancelable(true)
                    .show(AppDialog.Builder.defaultTag());
        }
    }

    private void logAccelerateClick() {
        Analytics.getInstance().logEvent("on_accelerate_btn_click", new Bundle());
    }

    private void showCrewDeclinedDialog() {
        SelectCrewActivity activity = this;
        new AppDialog.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.order_state_crew_declined)
                .setPositiveButton(R.string.app_ok, () -> activity.onCrewDeclinedConfirmed()).setCancelable(true)
                .setOnCancelListener(() -> activity.onCrewDeclinedConfirmed()).show(AppDialog.Builder.defaultTag());
    }

    /**
     * Nothing changes while chat is disabled. Otherwise the counter icon is used only when at
     * least one message is unread.
     */
    private void updateChatIcon(boolean z) {
        if (OrderManager2.getInstance().isChatEnabled()) {
            Drawable withoutCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_without_counter);
            Drawable withCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_with_counter);
            if (getUnreadMessagesCount(z) > 0) {
                OrderStatusView statusView = this.crewListView2;
                if (statusView != null) {
                    statusView.setChatIcon(withCounter);
                }
            } else {
                OrderStatusView statusView = this.crewListView2;
                if (statusView != null) {
                    statusView.setChatIcon(withoutCounter);
                }
            }
        }
    }

    public static void invokeOrderStateChecked(SelectCrewActivity activity, Boolean result) {
        activity.onOrderStateChecked(result);
    }

    public static SingleSource invokeCreateOrderPayment(SelectCrewActivity activity, PaymentManager paymentManager,
            OrderForCreatingResponse response) {
        return activity.createOrderPayment(paymentManager, response);
    }

    public static CompletableSource invokeRefreshOrderState(OrderForStateResponse response) {
        return refreshOrderState(response);
    }

    public static void invokeCompletionResult(Boolean result) {
        onCompletionResult(result);
    }

    static int getLayoutOffset(SelectCrewActivity activity) {
        return activity.layoutOffset;
    }

    private void setupOrdersButton() {
        SelectCrewActivity activity = this;
        ordersButton.findViewById(R.id.orders_clickable).setOnClickListener(view1 -> activity.onOrdersClick(view1));
        initOrdersCounter(0, badgeCountView);
        refreshOrdersCounter();
        TextView view = (TextView) findViewById(R.id.orders_title);
        // The title takes at most a fixed share of the screen width.
        view.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        view.setText(R.string.orders_button_title);
    }

    private void hideOrderViews() {
        if (dialogShown) {
            AnimationUtils2.animateVisibility(dialogView, false, null);
            AnimationUtils2.animateVisibility(dialogTitle, false, null);
            AnimationUtils2.animateVisibility(penaltyMessage, false, null);
            AnimationUtils2.animateVisibility(penaltyAction, false, null);
            cancelDelayedHide();
        }
    }

    /**
     * Map touch handler. It always returns false, so the map layer never consumes the event. When
     * dragging is not allowed, events go straight to the children.
     */
    private boolean handleMapTouch(View view, MotionEvent event) {
        if (isDragAllowed() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The raw start point is recorded so that on release a tap can be told apart
                    // from a swipe.
                    startY = event.getRawY();
                    startX = event.getRawX();
                    forwardTouchToSheet(event);
                    dispatchTouchToChildren(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    forwardTouchToSheet(event);
                    // Children get the release only when they already received moves, or when the
                    // finger lifted near where it went down, as in a tap. Otherwise they would see
                    // an up without a matching gesture.
                    if (moveDispatched || isNearStartPoint(event.getRawY(), event.getRawX())) {
                        dispatchTouchToChildren(event);
                    }
                    // Gesture state is cleared for the next touch. A start point of -1 marks that
                    // no gesture is in progress.
                    detectionState = SwipeGestureDetector.SlideDirection.NOT_DETECTED;
                    moveDispatched = false;
                    startY = -1.0F;
                    startX = -1.0F;
                    swipeStarted = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isActivityDetected()) {
                        if (isDetectionAllowed()) {
                            // With the panel at rest, the children take the swipe only in a
                            // direction that is currently enabled. With the panel animating or
                            // oversized, moves go to the sheet unless a swipe already started.
                            if (!isBottomBlockAnimating(false) && !isOrderPanelOversized(false)) {
                                SwipeGestureDetector.SlideDirection slideDirection = detectionState;
                                if (slideDirection == SwipeGestureDetector.SlideDirection.UP && canSwipeUp
                                        || slideDirection == SwipeGestureDetector.SlideDirection.DOWN && canSwipeDown) {
                                    swipeStarted = true;
                                    dispatchTouchToChildren(event);
                                    moveDispatched = true;
                                }
                            } else if (!swipeStarted) {
                                forwardTouchToSheet(event);
                            }
                        } else {
                            // When detection is not allowed, moves go to the children and are
                            // marked as dispatched, so the release reaches them too.
                            dispatchTouchToChildren(event);
                            moveDispatched = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            dialogController.onTouchEvent(event);
        } else if (event != null) {
            dispatchTouchToChildren(event);
        }
        return false;
    }

    private void applyCornerRadius() {
        int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        CornerUtils.applyCornerRadius(rootContainer, radius);
        cornerRadiusApplied = true;
    }

    private static OrderForStateResponse onOrderStateResponse(OrderForStateResponse response) {
        Analytics.getInstance().logOrderState();
        return response;
    }

    private void notifyOrderStatusChanged(CancelState status) {
        onOrderStatusChanged(status);
    }

    private void logCallClick() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    private void showUnableToCancelDialog() {
        new AppDialog.Builder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg).setPositiveButton(R.string.app_ok, null)
                .setCancelable(true).show(AppDialog.Builder.defaultTag());
    }

    private void checkCrewsChoice() {
        // The choice is worked out once and then cached. Later calls only show the no-crews state
        // again when it is unavailable.
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            AppConfig config = AppConfig.getInstance();
            crewsChoice = hasCrewsToChoose() && config.isCrewSelectionEnabled()
                    ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            showNoCrewsState();
        }
    }

    public static void invokePreliminaryInfoLoaded(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    static void setBottomContainerHeight(SelectCrewActivity activity, int height) {
        activity.bottomContainerHeight = height;
    }

    private void setupNewOrderView() {
        crewListView.setListener(this);
        if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            addToBottomContainer(R.id.select_crew_activity_bottom_container, crewListView);
        }
    }

    private void hideCrewPhoto() {
        AnimationUtils2.animateVisibility(imageContainer, false, null);
        AnimationUtils2.animateVisibility(iconImageView, false, null);
        AnimationUtils2.animateVisibility(progressBar, false, null);
        SelectCrewActivity activity = this;
        AnimationUtils2.animateVisibility(crewPhotoView, false, () -> activity.onCrewPhotoHidden());
    }

    private void onAuctionRequestResult(AuctionRequestParam param, Boolean result) {
        // Result is unboxed here, so a null result would throw. Only a true result marks the crew
        // as requested.
        if (result) {
            backgroundView2.markCrewRequested(param.crewId);
        }
        onAuctionRequestFinished(result);
    }

    private void resetMainMenuView() {
        mainMenuView.reset();
    }

    private static CompletableSource refreshOrderState(OrderForStateResponse response) {
        return OrderManager2.getInstance().refreshOrderState();
    }

    private void onHintsClick(View view) {
        hideOrderViews();
    }

    private void closeCrewOverlay() {
        mainContainer.removeView(mainMenuView);
        backgroundView2.getBlackBackground().setVisibility(View.GONE);
        mainContainer.setInterceptable(true);
        footerButton.setVisibility(View.GONE);
        crewListView2.clearState();
        SelectCrewActivity activity = this;
        // The reset is posted rather than run directly, so it happens on a later pass of the
        // message queue, after the removal above.
        mainMenuView.post(() -> activity.resetMainMenuView());
    }

    private void logCrewAssigned() {
        Analytics.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    private void showCreateOrderErrorDialog() {
        new AppDialog.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(R.string.app_ok, this::onCreateOrderErrorConfirmed)
                .setOnCancelListener(this::onCreateOrderErrorConfirmed)
                .setCancelable(true).show(AppDialog.Builder.defaultTag());
    }

    // Measures both containers once laid out and passes the resulting padding to the map.
    private void setupLayoutListeners() {
        // The flag is set before the null check, so it stays true even when no listener gets
        // registered.
        layoutListenersAdded = true;
        if (mapView != null && crewListView2 != null && orderContentView != null) {
            ViewTreeObserver viewTreeObserver = mainContainer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each listener removes itself on its first callback, so it measures only
                        // once.
                        getMainContainer(SelectCrewActivity.this).getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        if (getMainContainer(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                            SelectCrewActivity activity = SelectCrewActivity.this;
                            setMainContainerHeight(activity, getMainContainer(activity).getMeasuredHeight());
                        } else {
                            // Measuring with 0 for both specs means an unspecified size, which
                            // forces a height when layout left it at 0.
                            getMainContainer(SelectCrewActivity.this).measure(0, 0);
                            SelectCrewActivity activity = SelectCrewActivity.this;
                            setMainContainerHeight(activity, getMainContainer(activity).getMeasuredHeight());
                        }
                        // Padding is applied only once both heights are positive. Whichever
                        // listener runs second with both heights known sets it.
                        if (getMainContainerHeight(SelectCrewActivity.this) > 0
                                && getBottomContainerHeight(SelectCrewActivity.this) > 0
                                && getMapView(SelectCrewActivity.this) != null
                                && isMapPaddingAllowed(SelectCrewActivity.this)) {
                            getMapView(SelectCrewActivity.this)
                                    .setBottomPadding(getMapBottomPadding(SelectCrewActivity.this));
                        }
                    }
                });
            }
            ViewTreeObserver bottomTreeObserver = bottomContainer.getViewTreeObserver();
            if (bottomTreeObserver.isAlive()) {
                bottomTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getBottomContainer(SelectCrewActivity.this).getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        // A zero bottom height is not stored, so the map padding then waits for a
                        // later non-zero measurement.
                        if (getBottomContainer(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                            SelectCrewActivity activity = SelectCrewActivity.this;
                            setBottomContainerHeight(activity, getBottomContainer(activity).getMeasuredHeight());
                            if (getMainContainerHeight(SelectCrewActivity.this) > 0
                                    && getBottomContainerHeight(SelectCrewActivity.this) > 0
                                    && getMapView(SelectCrewActivity.this) != null
                                    && isMapPaddingAllowed(SelectCrewActivity.this)) {
                                getMapView(SelectCrewActivity.this)
                                        .setBottomPadding(getMapBottomPadding(SelectCrewActivity.this));
                            }
                        }
                    }
                });
            }
        }
    }

    public static boolean invokeHandleOrderStateError(SelectCrewActivity activity, Throwable error) {
        return handleOrderStateError(activity, error);
    }

    public static boolean invokeShouldRetryOnError(SelectCrewActivity activity, Throwable error) {
        return activity.shouldRetryOnError(error);
    }

    static void setDetectionState(SelectCrewActivity activity, SwipeGestureDetector.SlideDirection direction) {
        activity.detectionState = direction;
    }

    private void setupOrderStatusView() {
        crewListView2.setListener(this);
        if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            addToBottomContainer(R.id.select_crew_activity_bottom_container, crewListView2);
            setOrderStatus(CancelState.RESTORE_EXISTING_ORDER);
            updateStatusViews();
            restoreOrder();
        } else if (orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            addToBottomContainer(R.id.select_crew_activity_bottom_container, crewListView2);
            setOrderStatus(CancelState.AUTO_SEARCH);
            updateStatusViews();
            startAutoSearch();
        }
    }

    private void hideOrdersButton() {
        headerView.setVisibility(View.GONE);
        ordersButton.setVisibility(View.GONE);
    }

    private void hideOverlay() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private static SingleSource requestGooglePayment(String token, GpayTransaction transaction) {
        return PaymentManager.getInstance().payWithGoogle(token);
    }

    private void onOrderCancelled(OrderStatusView.CancelSuccessCallback callback, long orderId) {
        // With a null callback nothing is cleaned up: tracking, views, payment and the chat key
        // stay as they are.
        if (callback != null) {
            callback.onSuccess();
            stopOrderTracking();
            CrewType type = CrewTypeManager.getInstance().getSelectedType();
            // Only delivery and bus types flag the crew type manager for reset after cancelling.
            if (type != null && (type.isDeliveryType() || type.isBusType())) {
                CrewTypeManager.getInstance().setResetRequired(true);
            }
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.clearContent();
                this.orderContentView.setVisibility(View.INVISIBLE);
                this.orderContentView.resetContent();
            }
            View statusView = this.crewListView2;
            if (statusView != null) {
                statusView.setVisibility(View.INVISIBLE);
            }
            callback.onSuccess();
            onOrderCancelCompleted();
            // Only a positive order id has a stored payment entry removed. Device info and the
            // chat key are cleared in every case.
            if (orderId > 0L) {
                PaymentManager.getInstance().removeOrderPayment(String.valueOf(orderId));
            }
            PaymentManager.getInstance().setDeviceInfo(null);
            chatOrderKey = null;
        }
    }

    private void applyStatus(CancelState status) {
        applyOrderStatus(status);
    }

    private void onAuctionRequestError(Throwable error) {
        showError(R.string.auction_request_error);
        if (error != null) {
            ErrorLogger.getInstance().log(error);
        }
        hideAuctionProgress();
    }

    private void logCrewAtPlace() {
        Analytics.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    private void showCreateOrderDataErrorDialog() {
        new AppDialog.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, this::onCreateOrderErrorConfirmed)
                .setOnCancelListener(this::onCreateOrderErrorConfirmed)
                .setCancelable(true).show(AppDialog.Builder.defaultTag());
    }

    public static SingleSource invokeRequestPreliminaryCost(CostRequest request, OrderPreliminaryInfo info) {
        return requestPreliminaryCost(request, info);
    }

    static void setMainContainerHeight(SelectCrewActivity activity, int height) {
        activity.mainContainerHeight = height;
    }

    /**
     * This returns quietly when card payment is off or no order has been created yet.
     */
    private void loadCardPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentSettings().useCard()) {
            return;
        }
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        Disposable disposable = paymentManager.loadCardPayment(order, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> invokeCardPaymentLoaded(this, (CardPayment) payment),
                error -> invokeCardPaymentError(this, (Throwable) error));
        // The handle is added to cardDisposables so it can be released together with the other
        // card requests.
        cardDisposables.add(disposable);
    }

    private void showOnlyOverlay() {
        bottomContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.GONE);
        topContainer.setVisibility(View.GONE);
        rootContainer.setVisibility(View.GONE);
        // Every container is hidden, so the overlay is the only visible part of the screen.
        overlayView.setVisibility(View.VISIBLE);
    }

    private void showOrderViews() {
        View contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        View statusView = this.crewListView2;
        if (statusView != null) {
            // The status view becomes visible at zero alpha, so it stays unseen until something
            // raises its alpha.
            statusView.setAlpha(0.0F);
            this.crewListView2.setVisibility(View.VISIBLE);
        }
        View bottomView = this.bottomContainer;
        if (bottomView != null) {
            bottomView.setVisibility(View.VISIBLE);
        }
        initContainerListeners();
    }

    private SingleSource onDeviceInfoLoaded(DeviceInfo info) {
        return loadPaymentSingle();
    }

    private void onCancelOrderError(OrderStatusView.CancelErrorCallback callback, Throwable error) {
        chatOrderKey = null;
        ErrorLogger.getInstance().log(error);
        // A cancel rejection takes its own path and is not passed to the callback. The chat key
        // and the logging above apply in both cases.
        if (error instanceof CancelOrderException) {
            onCancelOrderRejected();
            return;
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    // Alternates the chat counter between the accent and the white style on each tick.
    private Long toggleChatCounterStyle(Long tick) {
        if (accentCounterStyle) {
            int color = ContextCompat.getColor(this, R.color.accent);
            crewListView2.getMsgCount().setTextColor(color);
            crewListView2.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int color = ContextCompat.getColor(this, R.color.white);
            crewListView2.getMsgCount().setTextColor(color);
            crewListView2.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        // The style is flipped after painting, so consecutive ticks alternate. The tick is
        // returned unchanged so the stream's values carry through.
        accentCounterStyle ^= true;
        return tick;
    }

    private void logCrewOnTheWay() {
        Analytics.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }
}
