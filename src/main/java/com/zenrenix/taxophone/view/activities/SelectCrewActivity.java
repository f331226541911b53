package com.zenrenix.taxophone.view.activities;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidator;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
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

import java.lang.ref.WeakReference;
import java.util.List;

import badges.BadgeCounter;
import config.AppConfig;
import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;
import text.ScreenUtils;
import drag.DragCallback;
import flow.OrderFlow;
import logging.ErrorLogger;
import orders.OrderManager;
import payment.PaymentManager;
import photos.PhotoCache;
import io.reactivex.rxjava3.core.SingleSource;
import sequencing.AnimationQueueRunner;
import app.requirements.RequirementsManager;
import screens.AnalyticsScreens;
import states.CancelState;
import states.ContainerState;
import types.MapMode;
import timer.OrderTimer;
import tracking.TrackingService;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener,
        OrderMapBase.MapListener, MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        CancelReasonsView.CloseListener, CancelReasonsView.ReasonsListener, CardAuthDialog.PaymentType, ListenerContract.Listener, PaymentAuthListener.Callback,
        ChatView.ChatViewListener, MapChatView.MapChatListener, DragCallback,
        AuctionDriversView.AuctionDriversListener, CrewAuctionView.AuctionListener, DragTouchHandler.DragListener,
        ReceiptListener.ReceiptCallback, CrewInfoView.OnCrewInfoListener {

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }
    /**
     * Static, so the value outlives a single instance of this activity and is seen by the next one
     * created.
     */
    private static boolean screenShown;
    /**
     * Held weakly, so this static field does not by itself keep the referenced object, or an
     * activity it captures, from being collected.
     */
    private static WeakReference pendingActionRef;
    private static WeakReference dialogCallbackRef;
    private static final String SCREEN_NAME = AnalyticsScreens.SELECT_CREW.getName();
    private View overlayView;
    private OrderTimer.Listener timerListener;
    private View shadowView;
    private OrderTimer orderTimer;
    private TextView timerTextView;
    private boolean timerStarted;
    private Vibrator vibrator;
    private PanelDragAnimator animationController;
    private FooterButtonView footerButton;
    private ComplexAnimatorController complexAnimator;
    private PinView pinView;
    private AnimationQueueRunner animationQueue;
    private View hintView;
    private float touchStartY;
    private TabLayout tabLayout;
    private float touchLastY;
    private ViewGroup tabsContainer;
    private boolean isDragging;
    private View photoContainer;
    private boolean isFlinging;
    private TextView photoTitleText;
    private TextView photoSubtitleText;
    private TextView photoDescriptionText;
    private boolean photoShown;
    private FrameLayout photoFrame;
    private TouchImageView photoImageView;
    private boolean penaltyDialogVisible;
    private ImageView closePhotoButton;
    private ProgressBar progressBar;
    private OrderFlow orderMode;
    private ViewGroup.LayoutParams savedBottomLayoutParams;
    private boolean statusChecked;
    private boolean keyboardShown;
    private boolean mapLoaded;
    private Snackbar errorSnackbar;
    private boolean locationRequested;
    private Snackbar networkSnackbar;
    private int topInset;
    private boolean auctionShown;
    private int bottomInset;
    private boolean receiptShown;
    private Disposable orderSubscription;
    private boolean orderCancelling;
    private Disposable crewsSubscription;
    private boolean crewsLoaded;
    private Disposable photoSubscription;
    private boolean paymentInProgress;
    private Disposable paymentSubscription;
    private boolean paymentConfirmed;
    private boolean layoutReady;
    private Disposable costSubscription;
    private int peekHeight;
    private boolean footerClicked;
    private int collapsedHeight;
    private int unreadMessagesCount;
    private boolean crewAvailabilityChecked;
    private boolean routeShown;
    private boolean backPressed;
    private boolean restoredFromBackground;
    private boolean isNavigatingBack;
    private Disposable agreementSubscription;
    private boolean isRefreshing;
    private float dragOffset;
    private boolean agreementShown;
    private CancelState orderState;
    private View agreementContainer;
    private CancelState previousOrderState;
    private ProgressBar agreementProgressBar;
    private ConstraintLayout rootLayout;
    private boolean mapCentered;
    private TextView agreementText;
    private ViewGroup bottomContainer;
    private MapMode mapMode;
    private DragTouchHandler dragTouchHandler;
    private InterceptableFrameLayout mainContainer;
    private boolean crewsRequested;
    private CreatedOrder lastCreatedOrder;
    private ViewGroup bottomContainer2;
    private boolean chatOpened;
    private List cancelReasons;
    private OrderContentView orderContentView;
    private Handler timerHandler;
    private View receiptContainer;
    private SelectCrewButtonsView buttonsView;
    private Runnable timerRunnable;
    private ImageView receiptImage;
    private OrderStatusView orderStatusView;
    private Handler pollingHandler;
    private TextView receiptTitle;
    private AccelerationView accelerationView;
    private Runnable pollingRunnable;
    private TextView receiptSum;
    private CancelReasonsView cancelReasonsView;
    private boolean ordersCounterShown;
    private ChatView chatView;
    private boolean menuOpened;
    private Disposable chatSubscription;
    private AuctionDriversView auctionDriversView;
    private boolean permissionsRequested;
    private CrewAuctionView crewAuctionView;
    private boolean isMapReady;
    private MapChatView mapChatView;
    private boolean pinMoved;
    private OrderMapBase orderMap;
    private String selectedPhotoId;
    private MapViewTouchableLayer mapLayer;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable orderDisposables = new CompositeDisposable();
    private boolean combineEnabled = true;
    private boolean canSwipeUp = false;
    private boolean canSwipeDown = false;
    private boolean chatPanelAllowed = true;
    /**
     * Starts as UNKNOWN until crew availability has been worked out for the current order.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean autoCenterEnabled = true;
    private boolean showHints = true;
    private boolean firstResume = true;

    private void setupBottomTouchListener() {
        bottomContainer.setOnTouchListener((v, event) -> handleSheetTouch(v, event));
    }

    private int getPanelHeightFraction() {
        // The panel height is 40% of the screen height, truncated to int; for example, a 2000 px
        // screen gives 800 px.
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private void scheduleChoiceAnimation() {
        runAfterLayout(() -> animateChoice());
    }

    private static void emptyHandler() {
        // no-op
    }

    private void resetOrderStatusControls() {
        if (orderStatusView != null) {
            orderStatusView.updateOrderShareState();
            orderStatusView.hideClientComingButton(true);
            // The badge is reset to 0 only when the status view exists; with no status view the
            // badge count is left as it was.
            BadgeCounter.getInstance().setCount(0);
        }
    }

    private void restoreMaximizedState() {
        hideOrderViews();
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        clearOverlayBackground();
        showInContainer(mainContainer, auctionDriversView);
        logDriverListOpen();
        if (orderStatusView != null) {
            orderStatusView.showDetachedControls(shouldShowStatusControls());
        }
    }

    private void applyExpandedState() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
            orderContentView.resetContentScroll();
        }
        canSwipeDown = false;
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
        }
        if (buttonsView != null) {
            buttonsView.setConfirmVisible(false);
        }
    }

    private void refreshAfterOrderUpdate() {
        // The penalty dialog is raised before the order settings are copied into AppConfig and the
        // map is refreshed.
        if (OrderManager.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }
        OrderManager orderManager = OrderManager.getInstance();
        AppConfig.getInstance().setOrderSettings(orderManager.getOrderSettings());
        refreshMapAndOrder();
        RequirementsManager.getInstance().refresh();
        isRefreshing = false;
        if (orderStatusView != null) {
            orderStatusView.showOrderState(shouldShowStatusControls(), OrderManager.getInstance().isCrewChosenByClient());
        }
        isNavigatingBack = false;
        showMarkersForCrews();
        // orderState must be non-null here. When the state differs from the previous one, the
        // availability check is re-armed and the layout listeners are installed again. An
        // unchanged state keeps the current listeners.
        if (!orderState.equals(previousOrderState)) {
            crewAvailabilityChecked = false;
            setupLayoutListeners();
        }
        if (orderContentView != null) {
            orderContentView.refreshContent();
        }
        hideRestoredViews();
    }

    private void adjustContainerPadding() {
        int tagHeight = animationController.getHiddenHeight(bottomContainer2);
        // The container is only shrunk when part of bottomContainer2 is hidden and mainContainer
        // has already been measured. For example, a measured height of 1200 px with 200 px hidden
        // gives 1000 px. Before measurement the height is 0 and nothing is changed.
        if (tagHeight > 0) {
            int measuredHeight = mainContainer.getMeasuredHeight();
            if (measuredHeight > 0) {
                AnimationUtils.setHeight(mainContainer, measuredHeight - tagHeight);
            }
        }
    }

    public static SingleSource requestCrewDataFor(String s) {
        return requestCrewData(s);
    }

    public static void onAgreementBitmapLoaded(SelectCrewActivity activity, Bitmap bitmap) {
        activity.onAgreementDownloaded(bitmap);
    }

    private void setupMapTouchListener() {
        mainContainer.setOnTouchListener((v, event) -> handleMapTouch(v, event));
    }

    private CrewInfo getAssignedCrewInfo() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        if (order == null) {
            return null;
        }
        return order.getAssignedCrew();
    }

    private void scheduleOnPreScreenClick() {
        runAfterLayout(() -> onPreScreenClick());
    }

    private void clearAddressForUpdate() {
        // The shown address is cleared only while the pin is in address editing with an address
        // for the order update. Plain pin moves keep their address.
        if (pinView.isAddressEditing() && pinView.getAddressForUpdatingOrder() != null) {
            pinView.showAddress(null);
        }
    }

    private static void logThrowable(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private void toggleBottomSheets(boolean visible) {
        setBottomSheetsVisible(visible);
    }

    private void applyExpandedBottomPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        if (mainContainer != null && cancelReasonsView != null) {
            showInContainer(mainContainer, cancelReasonsView);
        }
        onCancelReasonsShown();
    }

    private void onOrderStatusRefresh() {
        refreshOrderInfo();
        RequirementsManager.getInstance().refresh();
        // The container is collapsed only when no status or maximized state is active, the cancel
        // reasons and chat panels are not visible, and the user is neither dragging nor in an
        // animation. Otherwise an automatic collapse would fight the user's own gesture.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED
                && cancelReasonsView != null && cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && !orderContentView.isAnimating()
                && !orderContentView.isTouched()) {
            if (cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                closeCancelReasons(false);
            } else {
                runContainerAnimation(createAnimationParams(null), () -> onCollapseFinished());
            }
        }
        if (orderStatusView != null) {
            orderStatusView.showCrewOnTheWay(shouldShowStatusControls());
        }
        // A state change re-arms the crew availability check for the next pass.
        if (!orderState.equals(previousOrderState)) {
            crewAvailabilityChecked = false;
        }
        if (orderContentView != null) {
            orderContentView.refreshContent();
        }
        updateCrewInfo();
        if (OrderManager.getInstance().isChatEnabled()) {
            updateChatIcon(false);
            updateUnreadBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        // Cleared so the next status update goes through the status checks again.
        statusChecked = false;
        // isMapReady acts as a one-shot flag, so the crew-on-the-way event is logged only once per
        // activity instance.
        if (!isMapReady) {
            isMapReady = true;
            logCrewOnTheWayEvent();
        }
        hideRestoredViews();
    }

    private void startOrderFlowCheck() {
        // When the config forbids crew selection and the order does not force it, no route
        // transport check is made: the screen goes to the drivers list if there are drivers, or to
        // the choice animation if not. When selection is allowed, a missing drivers list leads to
        // the transport availability check.
        if (!AppConfig.getInstance().isCrewSelectionAllowed() && !OrderManager.getInstance().isCrewSelectionForced()) {
            if (auctionDriversView.hasDrivers()) {
                scheduleOnPreScreenClick();
            } else {
                scheduleChoiceAnimation();
            }
        } else if (auctionDriversView.hasDrivers()) {
            scheduleOnPreScreenClick();
        } else {
            checkRouteTransportAvailability();
        }
    }

    public static SingleSource mapRouteInfo(Boolean value) {
        return getMapRouteInfo(value);
    }

    public static void onCardPaymentConfirmed(SelectCrewActivity activity, CardPayment payment) {
        activity.handleCardPaymentConfirmation(payment);
    }

    public static void onOrdersClickedFor(SelectCrewActivity activity, String s) {
        activity.onOrdersClicked(s);
    }

    private void setupScreenHeightListener() {
        View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it fires only once, on the first layout
                // pass. By then contentView has a real height; before layout getHeight() returns
                // 0.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.setScreenHeightValue(SelectCrewActivity.this, contentView.getHeight());
                if (SelectCrewActivity.getOrderContentView(SelectCrewActivity.this) != null) {
                    SelectCrewActivity.getOrderContentView(SelectCrewActivity.this)
                            .setScreenHeight(SelectCrewActivity.getScreenHeightValue(SelectCrewActivity.this));
                }
            }
        });
    }

    private AccelerationView.DialogCallback createCancelDialogCallback() {
        // This returns null when the cancel reasons view has no cancel state, so callers must
        // accept a null callback.
        if (cancelReasonsView.getCancelState() != null) {
            return () -> handleCancelState();
        }
        return null;
    }

    private void scheduleMinimizeAnimation() {
        runAfterLayout(() -> animateMinimize());
    }

    /**
     * footerClicked is set even when no runnable was given, and only after the runnable has run.
     */
    private void onFooterActionClicked(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        footerClicked = true;
    }

    private void hideBottomContainer2() {
        bottomContainer2.setVisibility(View.GONE);
    }

    private void onOrderCreatedNavigate(OrderForCreatingResponse response) {
        // The pending order is dropped and the finish callback runs before the tracking service is
        // stopped and the next screen opens. finish() then removes this activity from the back
        // stack.
        OrderManager.getInstance().setPendingOrder(null);
        runFinishCallback();
        if (TrackingService.getInstance().isRunning()) {
            TrackingService.getInstance().setRunning(false);
            TrackingService.getInstance().stop();
        }
        MainActivity.openWithRoute(this, response.data.getRouteInfo());
        finish();
    }

    private static ObservableSource buildCreateOrderFlowable(OrderManager orderManager, UpdatedOrder updatedOrder) {
        return orderManager.updateOrder(orderManager.getOrderForUpdate()).toObservable().subscribeOn(Schedulers.io());
    }

    private void onRestoreExistingOrder() {
        chatPanelAllowed = false;
        hideOrderViews();
        OrderManager orderManager = OrderManager.getInstance();
        // The pending crew is applied only on a pass where status has not been checked yet. Its
        // info card is removed once it is applied.
        if (orderManager.getPendingCrew() != null && !statusChecked) {
            orderManager.applyPendingCrew(orderManager.getPendingCrew());
            removeCrewInfo();
        }
        if (!statusChecked) {
            // The restored state is shown only for an order being restored without local changes.
            // Any change shows the selection state instead.
            if (!orderManager.hasOrderChanges() && orderMode == OrderFlow.RESTORING_EXISTING_ORDER) {
                orderStatusView.showRestoredState();
            } else {
                orderStatusView.showSelectionState(shouldShowStatusControls());
            }
        }
        RequirementsManager.getInstance().refresh();
        refreshOrderInfo();
        loadCrews();
        // This reacts only to the edge into CREW_UNAVAILABLE, not on every refresh while the state
        // stays unavailable.
        if (previousOrderState != CancelState.CREW_UNAVAILABLE && orderState == CancelState.CREW_UNAVAILABLE) {
            // autoCenterEnabled is one-shot. The first transition while restoring an order
            // finishes at once with no animation, and every later transition animates.
            if (autoCenterEnabled && orderMode == OrderFlow.RESTORING_EXISTING_ORDER) {
                autoCenterEnabled = false;
                createOnFinishCallback().onFinished();
            } else {
                if (orderContentView.isExpandedOverMap() && !AppConfig.getInstance().isSimpleMode()) {
                    orderContentView.collapseToSelection();
                }
                runStateAnimation(createAnimationParams(null), createOnFinishCallback());
            }
        }
        // The confirm button is visible only while a crew is pending and the container is in
        // SELECTION state.
        buttonsView.setConfirmVisible(OrderManager.getInstance().getPendingCrew() != null
                && orderContentView.getAnimatingState() == ContainerState.SELECTION);
        hideRestoredViews();
    }

    private void updateOrderActionState() {
        if (orderContentView.isExpandedOverMap() && !AppConfig.getInstance().isSimpleMode()) {
            orderContentView.collapseToStatus();
        }
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        // An order with no state or no created order leaves the panel untouched.
        if (order != null && order.getState() != null) {
            // A non-"new" order that is not confirmed, or one whose crew was chosen by the client,
            // is minimized. An order still "new" goes to the drivers list or to the transport
            // check.
            if (!order.getState().equals("new") && !isOrderConfirmed()) {
                scheduleMinimizeAnimation();
            } else if (OrderManager.getInstance().isCrewChosenByClient()) {
                scheduleMinimizeAnimation();
            } else if (auctionDriversView.hasDrivers()) {
                scheduleOnPreScreenClick();
            } else {
                checkRouteTransportAvailability();
            }
        }
    }

    public static SingleSource createOrderRequestFor(SelectCrewActivity activity, PaymentManager paymentManager, OrderForCreatingResponse response) {
        return activity.createOrderRequest(paymentManager, response);
    }

    public static void onPreliminaryErrorFor(SelectCrewActivity activity, Throwable error) {
        activity.onPreliminaryError(error);
    }

    private boolean isChatAvailable() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        if (order != null) {
            // Chat is allowed only in the states listed by userCanUseChatStates(). With no created
            // order it is never available.
            return CreatedOrder.userCanUseChatStates().contains(order.getState());
        }
        return false;
    }

    private int computeOrderPanelHeight() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        UncreatedOrder uncreatedOrder = OrderManager.getInstance().getUncreatedOrder();
        // Height rules: with no created order, use the selection item height if a crew is selected
        // and the info text height otherwise. A "new" order without a client-chosen crew uses the
        // info text height. Otherwise use the state item height if a crew is pending and the
        // selection item height if not.
        if (order == null) {
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                return orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        }
        String state = order.getState();
        boolean crewChosenByClient = OrderManager.getInstance().isCrewChosenByClient();
        if (state != null && state.equals("new") && !crewChosenByClient) {
            return orderContentView.getInfoTextHeight();
        }
        if (OrderManager.getInstance().getPendingCrew() != null) {
            return orderContentView.getItemHeightForState();
        }
        return orderContentView.getItemHeightForSelection();
    }

    private void maximizeBottomContainer() {
        hideCombinedOrderViews();
        showInContainer(bottomContainer2, chatView);
        // Crew info is shown 300 ms after the chat view, not in the same frame.
        chatView.postDelayed(() -> showCrewInfo(), 300L);
        bottomContainer2.setClickable(false);
        bottomContainer2.setFocusable(false);
        // The drawer is locked closed while the chat fills the container, and drawerEnabled is
        // kept in step with that lock.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerEnabled = false;
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        // The previous layout params are kept in savedBottomLayoutParams before being replaced
        // with MATCH_PARENT on both axes. If the container had no params, they are left as they
        // are.
        savedBottomLayoutParams = bottomContainer2.getLayoutParams();
        if (savedBottomLayoutParams != null) {
            bottomContainer2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mapChatView != null) {
            mapChatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
    }

    private void showFooterAction(Runnable runnable) {
        footerButton.setVisibility(View.VISIBLE);
        // The panel is animated in and the padding adjusted only when the container was GONE, so a
        // second call does not replay the animation.
        if (bottomContainer2.getVisibility() == View.GONE) {
            animateBottomPanel();
            adjustContainerPadding();
        }
        VisibilityAnimator.setVisible(pinView, true, () -> clearAddressForUpdate());
        VisibilityAnimator.setVisible(hintView, true, null);
        if (orderMap != null) {
            orderMap.subscribeToGeocoding();
        }
        footerButton.setOnClickListener(v -> onFooterActionClicked(runnable, v));
    }

    private void loadCrewPhoto(String photoId) {
        // A null or empty photo id shows an error and hides the overlays without touching the
        // photo cache.
        if (photoId != null && !photoId.isEmpty()) {
            if (photoId.equals("No photo")) {
                showError(R.string.crew_state_image_no_photo_msg);
                hideOverlayViews();
            }
            VisibilityAnimator.setVisible(progressBar, false, null);
            Bitmap bitmap = PhotoCache.getInstance().get(photoId);
            updateImageContainer(BitmapUtils.createPreview(bitmap, 1));
            showImage(bitmap);
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        }
    }

    private void processCreatedOrder(OrderForCreatingResponse response) {
        // The response is stored and the selection event read before the creating flag is cleared,
        // and the city is then updated from that event.
        OrderManager.getInstance().setOrderResponse(response);
        CrewSelectionEvent selectionEvent = OrderManager.getInstance().getCrewSelectionEvent();
        OrderManager.getInstance().setCreatingOrder(false);
        updateAddressCity(selectionEvent);
    }

    private static void onPreliminaryInfoIgnored(OrderPreliminaryInfo info) {
        // no-op
    }

    private void refreshStatusControls() {
        if (orderStatusView != null) {
            orderStatusView.showDetachedControls(shouldShowStatusControls());
        }
    }

    // Runs the action once, after the next layout pass of the root layout.
    private void runAfterLayout(BaseActivity.Action action) {
        // If the observer is no longer alive, nothing is registered and the action is dropped
        // without running.
        if (rootLayout.getViewTreeObserver().isAlive()) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener must be removed from the root layout's current observer.
                    // Otherwise it would stay registered and run the action on every layout pass.
                    SelectCrewActivity.getRootLayout(SelectCrewActivity.this).getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                    if (action != null) {
                        action.execute();
                    }
                }
            });
        }
    }

    public static void validatePreliminaryInfoFor(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws OrderValidator.ValidationException {
        activity.validatePreliminaryInfo(info);
    }

    private boolean canShowChatPanel() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        // The chat panel is shown only when chat is allowed, no penalty dialog is up, and every
        // panel exists and is not visible. A missing view counts as "cannot show". Orders in
        // auction mode never get it.
        if (!chatPanelAllowed || penaltyDialogVisible || chatView == null || chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE
                || mapChatView == null || mapChatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE
                || accelerationView == null || accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            return false;
        }
        return cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && (order == null || !order.isInAuctionMode());
    }

    private String formatCrewCost() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // With no current payment, the cost is computed from a total of 0.0.
        return String.format(paymentManager.getCostFormat(), Double.valueOf(getCrewGroupCost(
                paymentManager.getCurrentPayment() != null ? paymentManager.getCurrentPayment().getTotalSum() : 0.0)));
    }

    private boolean isAcceleratedShown() {
        return accelerationView != null && accelerationView.isExpanded();
    }

    private void onFooterCallbackClicked(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        footerClicked = true;
    }

    private void showOrderCancelError(Throwable error) {
        showError(R.string.dialog_about_unable_to_cancel_order_title);
        hideOverlayViews();
        ErrorLogger.getInstance().log(error);
    }

    private void onCrewCancelNavigate() {
        OrderManager.getInstance().setPendingOrder(null);
        runFinishCallback();
        if (TrackingService.getInstance().isRunning()) {
            TrackingService.getInstance().setRunning(false);
            TrackingService.getInstance().stop();
        }
        MainActivity.open(this);
        finish();
    }

    private void showMapVisible() {
        if (orderMap != null) {
            orderMap.setMapVisible(true);
        }
    }

    private void onOrderUpdatedRefresh() {
        OrderManager.getInstance().resetCrewSelection();
        OrderManager.getInstance().resetAssignedCrew();
        OrderManager.getInstance().resetCrewPhoto();
        // An update collapses the container only outside STATUS and MAXIMIZED states, and only
        // when chat is hidden and the user is not interacting with it.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !orderContentView.isAnimating() && !orderContentView.isTouched()) {
                runContainerAnimation(createAnimationParams(null), () -> onCollapseFinished());
            }
        }
        if (orderStatusView != null) {
            orderStatusView.showQueueState(shouldShowStatusControls());
        }
        if (OrderManager.getInstance().isChatEnabled()) {
            updateChatIcon(false);
            updateUnreadBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        updateQueueInfo();
        // The queue animation runs only on the edge into IN_QUEUE, and only while the container is
        // collapsed.
        if (previousOrderState != CancelState.IN_QUEUE && orderState == CancelState.IN_QUEUE
                && orderContentView.getAnimatingState() == ContainerState.COLLAPSED) {
            runStateAnimation(createAnimationParams(null), () -> updateMenuState());
        }
        updateQueuePosition();
    }

    private void ensureOrderTimestamp() {
        // -1 marks "no start time yet", so only the first call stamps the current time and later
        // calls keep it.
        if (OrderManager.getInstance().getOrderStartTime() == -1L) {
            OrderManager.getInstance().setOrderStartTime(System.currentTimeMillis());
        }
    }

    public static void handleOrderCreationResponseFor(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreationResponse(response);
    }
}
