package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.CrewAuctionView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import com.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;

import animation.AnimationTarget;

import sequencing.AnimationQueueRunner;

import cancelreasons.CancelReasonRepository;

import client.ClientManager;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import drag.DragCallback;

import flow.OrderFlow;

import java.util.concurrent.TimeUnit;

import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;

import geo.DefaultGeoPoint;

import states.CancelState;
import types.MapMode;

import orders.OrderManager2;

import payment.PaymentManager;

import prefs.AppPrefs;

import app.requirements.RequirementsManager;

import text.PhoneUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Order screen after a crew search starts: it hosts the map, the order content, chat, auction and
 * payment flows, and implements every view listener those parts call back into.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, OrderMapBase.MapListener, MapViewTouchableLayer.TouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.ReasonsListener, CardAuthDialog.PaymentType, ListenerContract.ActionListener, PaymentAuthListener.AuthCallback, ChatView.ChatViewListener, MapChatView.MapChatListener, DragCallback, AuctionDriversView.AuctionDriversListener, CrewAuctionView.AuctionListener, DragTouchHandler.DragListener, ReceiptListener.ReceiptCallback, CrewInfoView.OnCrewInfoListener {

    private boolean isDialogBlocked;
    private boolean crewAssigned;
    private ConstraintLayout rootLayout;
    private PanelDragAnimator animationController;
    private TouchImageView crewPhotoView;
    private ProgressBar progressBar;
    private InterceptableFrameLayout mainContainer;
    private OrderContentView orderContentView;
    private MapViewTouchableLayer mapLayer;
    private OrderStatusView crewListView2;
    private OrderMapBase mapView;
    private PinView pinView;
    private TextView loadingText;
    private View loadingView;
    private View overlayView;
    private View hintView;
    private AnimationQueueRunner animationQueue;
    private MapChatView bottomPanel;
    private ViewGroup bottomContainer2;
    private CancelState crewState;
    private float sheetOffset;
    private boolean activityPaused;
    private boolean hasAutoSearchOrder;
    private boolean isRefreshing;
    private boolean accentCounterStyle = true;
    private TabLayout tabLayout;
    private FrameLayout imageContainer;
    private ImageView iconImageView;
    private boolean doneClicked;
    private boolean autoSearchEnabled;
    private FooterButtonView footerButton;
    private ChatView chatView;
    private int bottomContainerHeight;
    private boolean isOrderSubscribed;
    private String chatOrderKey;
    private boolean crewListVisible;
    private boolean dispatchEnabled;
    private boolean contentExpandPending;
    private AuctionDriversView backgroundView;
    private CrewAuctionView mainMenuView;
    private boolean acceptingOrders;
    private OrderFlow orderMode;
    private boolean awaitingStateCheck;
    private boolean hasPendingAnimations;
    private float savedScrollOffset;
    private ViewGroup.LayoutParams savedBottomLayoutParams;
    private Disposable crewSubscription;
    private Disposable crewDetailsSubscription;
    private Disposable auctionDisposable;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable cardDisposables = new CompositeDisposable();
    private boolean canSwipeUp = false;
    private boolean canSwipeDown = false;
    private boolean isActive = true;
    private boolean activeOrderToken;
    private boolean crewAvailabilityChecked;
    private boolean crewSelectionDone;
    private boolean autoCenterEnabled = true;
    private Vibrator vibrator;

    @Override
    public void resetMapAndRun(Runnable action) {
        if (mapView != null) {
            mapView.cancelRequests();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        AnimationUtils.animateVisibility(pinView, false, null);
        AnimationUtils.animateVisibility(hintView, false, null);

        animationController.slideIn(createAnimationInfo(null), wrapAsCallback(action));
    }

    @Override
    public void refreshOrderState() {
        showInfoDialog();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    public void refreshMapMarkers() {
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refresh();
        }
    }

    @Override
    public void onCrewAtPlace() {
        Disposable disposable = OrderManager2.getInstance().sendAtPlaceNotice()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onAtPlaceNoticeSent(),
                        throwable -> handleCrewAtPlaceError(throwable));
        disposables.add(disposable);
    }

    @Override
    public void onAuctionShown() {
        // Vibrates for 500 ms only on devices that report a vibrator.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(500);
        }
    }

    @Override
    public void onDragStarted() {
        showKeyboard(mainMenuView.getEditView());
    }

    @Override
    public void onMovedUp() {
    }

    @Override
    public void setAutoSearchMode(boolean enabled) {
        AnimationTarget target = createAnimationInfo(null);
        target.autoSearchMode = enabled;
        if (animationController != null) {
            animationController.revealWithAnimation(target, this::resetBackgrounds);
        }
    }

    @Override
    public void onAmountChanged(double amount) {
    }

    @Override
    public void onErrorStateChanged(boolean hasError) {
        footerButton.setEnabled(!hasError);
    }

    @Override
    public void startCrewSearch() {
        animateCollapseBottomBlock(createAnimationInfo(null), () -> onBottomBlockCollapsed());
    }

    @Override
    public void onCarPhotoClick() {
        if (!AppConfig.getInstance().isCarPhotoEnabled()) {
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        if (order == null) {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
            return;
        }

        CrewInfo crewInfo = order.getAssignedCrew();
        if (crewInfo == null) {
            return;
        }

        // Container, icon and progress are shown before loading, so a spinner is visible until the
        // photo or error handler runs.
        AnimationUtils.animateVisibility(imageContainer, true, null);
        AnimationUtils.animateVisibility(iconImageView, true, null);
        AnimationUtils.animateVisibility(progressBar, true, null);

        // Car photos are requested by crew id; the field is shared with driver photos, so the
        // later request replaces the earlier one.
        crewDetailsSubscription = AppConfig.getInstance().loadCarPhoto(crewInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(photo -> showCarPhoto(this, photo),
                        throwable -> handleCarPhotoError(this, throwable));
        disposables.add(crewDetailsSubscription);
    }

    @Override
    public boolean isAllowed() {
        // Auctions are refused until the auction drivers view exists.
        if (backgroundView != null) {
            return backgroundView.canTakeAuction();
        }
        return false;
    }

    @Override
    public void onScrollChanged(boolean canScrollUp, boolean canScrollDown) {
        canSwipeUp = canScrollUp;
        canSwipeDown = canScrollDown;
        mainContainer.setInterceptable(canScrollDown || canScrollUp);
    }

    @Override
    public void onDriverCall() {
        CrewInfo info = OrderManager2.getInstance().getSelectedCrew();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        // Priority order: an assigned crew with a selected crew loads order details, then the
        // driver phone, then the dispatcher phone.
        if (crewListView2.isCrewAssigned() && info != null) {
            loadOrderDetails();
        } else if (crewListView2.hasDriverPhone()) {
            PhoneUtils.dialPhone(this, getCrewDriverPhone());
        } else if (crewListView2.hasDispatcherPhone()) {
            // With driver auto-assign on and known client info, client info is loaded instead of
            // dialing the dispatcher.
            if (isDriverAutoAssignEnabled() && clientInfo != null) {
                loadClientInfo(clientInfo);
            } else {
                PhoneUtils.dialPhone(this, crewListView2.getDispatcherPhone());
            }
        }

        // Runs after any branch above, so the call button is disabled and the timeout scheduled
        // whenever a crew is assigned.
        if (crewListView2.isCrewAssigned()) {
            crewListView2.disableDriverCall();
            scheduleTimeout();
        }

        final CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        if (order != null) {
            final String orderState = order.getState();
            if (orderState != null) {
                // Only the "new" state logs a call click; any other state logs a driver call, and
                // a missing order or state logs nothing.
                if ("new".equals(orderState)) {
                    logCallClick();
                } else {
                    logDriverCall();
                }
            }
        }
    }


    @Override
    public void onViewClosed(boolean sendText) {
        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        if (order != null) {
            if (order.isInAuctionMode() && sendText) {
                AnimationTarget target = createAnimationInfo(null);
                target.auctionMode = true;
                target.textSent = true;
                animateAuctionPartial(target, () -> onAuctionPartiallyShown(sendText));
            } else if (order.isInAuctionMode()) {
                AnimationTarget target = createAnimationInfo(null);
                target.auctionExpanded = true;
                animateAuctionExpand(target, () -> onAuctionExpanded());
            } else {
                animateAccelerateCollapse(createAnimationInfo(null), () -> onAccelerationCollapsed(sendText));
            }
        }
    }

    public void setSoftInputAlwaysHidden() {
        // The window can be null, so the soft input mode is only set when one exists.
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void showError(int messageResId) {
        showSnackbar(rootLayout, messageResId, false);
    }

    @Override
    protected void onConnectionLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isConnectionErrorShown()) {
            showConnectionError();
        }
        cancelPriceUpdate();
    }

    @Override
    public void openAddCard(String transactionId) {
        AddCardActivity.launch(this, transactionId);
    }

    @Override
    public boolean isCombinedOrderCancelable() {
        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        return order == null ? canCancelOrder() : canCancelOrder() && order.isPartOfCombined();
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void loadOrderImage() {
        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        if (order != null) {
            Disposable disposable = OrderManager2.getInstance().getOrderImageUrl(order.getOrderId()).subscribeOn(Schedulers.io())
                    .flatMap(url -> saveOrderImage(url))
                    .flatMap(saved -> loadSavedOrderImage(saved))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> showOrderImage(this, bitmap),
                            throwable -> handleOrderImageError(this, throwable));
            disposables.add(disposable);
        }
    }

    @Override
    public void onBeforeDriverRemoved() {
        if (crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
        }
    }

    @Override
    public void clearOverlayBackground() {
        if (mainContainer != null) {
            mainContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    @Override
    protected void onConnectionRestored() {
        // The order flow is rebuilt 2000 ms later on the looper of the calling thread, while the
        // error and chat state update at once.
        new Handler().postDelayed(this::createOrderFlow, 2000);
        hideConnectionError();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reloadState();
        }
    }

    /**
     * Steps run in this order: payment status, device info, preliminary cost, order creation,
     * order-created handling, payment confirmation.
     */
    public void startOrderWithPayment() {
        disableConfirmButton();
        PaymentManager paymentManager = PaymentManager.getInstance();
        String description = PaymentManager.getInstance().getPaymentDescription(this);

        Disposable disposable = paymentManager.getPaymentStatusSingle()
                .flatMap(transaction -> createDeviceInfo(description, transaction))
                .flatMap(deviceInfo -> calculatePreliminaryCost(this, deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> onPreliminaryCostCalculated(this, info))
                .flatMap(info -> createOrder(info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> onOrderCreated(this, response))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> confirmOrderPayment(this, paymentManager, response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(confirmed -> onOrderPaymentConfirmed(this, confirmed),
                        throwable -> handleOrderPaymentError(this, throwable));
        disposables.add(disposable);
    }

    @Override
    public void onBackFromSelection() {
        runFinishCallback();
        AppPrefs.getInstance().clearOrderData();
        // orderMode must be set before this runs, since equals is called on it.
        if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().setSelectedCrew(null);
            // The changed flag is reset before reload, so crew types are reloaded at most once per
            // change.
            if (CrewTypeManager.getInstance().isChanged()) {
                CrewTypeManager.getInstance().setChanged(false);
                CrewTypeManager.getInstance().reload();
            }
            MainActivity.launch(SelectCrewActivity.this);
            finish();
        } else if (orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        // Runs after finish() too, so the flag is cleared in every flow.
        crewAssigned = false;
    }

    @Override
    public void onCrewSelected(CrewInfo crew) {
        OrderManager2.getInstance().setSelectedCrew(crew);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onMessagesReady() {
    }

    /**
     * Sets activityPaused and clears awaitingStateCheck before the state is requested, so both
     * flags hold while the check runs.
     */
    public void checkPaymentStatus() {
        activityPaused = true;
        awaitingStateCheck = false;

        Disposable disposable = OrderManager2.getInstance().checkPaymentState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .delay(2000L, TimeUnit.MILLISECONDS)
                .subscribe(checked -> onPaymentStateChecked(this, checked),
                        throwable -> handlePaymentStateError(this, throwable));
        disposables.add(disposable);
    }

    public void updateOrderDetails() {
        // Only the owner of the current order may change it.
        if (!isCurrentUserOrderOwner()) {
            return;
        }

        prepareOrderUpdate();
        cancelPriceUpdate();
        // The content view is locked and marked as updated before the sums are recalculated, so
        // edits cannot change while the update is sent.
        if (orderContentView != null) {
            orderContentView.applyChanges();
            orderContentView.setEditingLocked(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.updateViews();
        }

        Disposable disposable = PaymentManager.getInstance()
                .calculateAndSaveSums(false, false)
                .andThen(preparePayment())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetOrderState,
                        throwable -> handleOrderUpdateError(this, throwable));
        disposables.add(disposable);
    }

    @Override
    public void setMarkersVisible(boolean visible) {
        accentCounterStyle = visible;
    }

    @Override
    public void onCrewConfirmed() {
        if (OrderManager2.getInstance().isOrderChanged()) {
            orderContentView.showChanges();
            expandOrderContent();
        } else {
            onAutoSearch();
        }
    }

    /**
     * Same step order as startOrderWithPayment, but for a new order, and activityPaused is set
     * first.
     */
    public void startPaymentFlow() {
        activityPaused = true;
        disableConfirmButton();
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager2 orderManager = OrderManager2.getInstance();
        String description = PaymentManager.getInstance().getPaymentDescription(this);

        Disposable disposable = paymentManager.getPaymentStatusSingle()
                .flatMap(transaction -> createNewOrderDeviceInfo(description, transaction))
                .flatMap(deviceInfo -> calculateNewOrderCost(this, deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> onNewOrderCostCalculated(this, info))
                .flatMap(info -> createNewOrder(orderManager, info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onNewOrderCreated(this, response))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> confirmNewOrderPayment(this, paymentManager, response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(confirmed -> onNewOrderPaymentConfirmed(confirmed),
                        throwable -> handleNewOrderError(this, throwable));
        disposables.add(disposable);
    }

    /**
     * With no current order the id stays -1; if an error callback is given, all cached order data
     * is cleared, order views and a visible chat are hidden, and the activity finishes.
     */
    @Override
    public void executeRequest(OrderStatusView.SuccessCallback successCallback, OrderStatusView.ErrorCallback errorCallback) {
        chatOrderKey = getOrderState();

        long orderId = -1;
        if (OrderManager2.getInstance().getCurrentOrder() != null) {
            orderId = OrderManager2.getInstance().getCurrentOrder().getOrderId();
        }
        if (orderId < 0 && errorCallback != null) {
            hideOrderViews2();
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                hideChat();
            }
            OrderManager2.getInstance().clearCurrentOrder();
            RequirementsManager.getInstance().clearCache();
            OrderManager2.getInstance().clearRoutePoints();
            OrderManager2.getInstance().clearServices();
            OrderManager2.getInstance().clearCrewGroups();
            OrderManager2.getInstance().clearTariff();
            OrderManager2.getInstance().clearPaymentType();
            OrderManager2.getInstance().clearComment();
            OrderManager2.getInstance().clearPreorderTime();
            OrderManager2.getInstance().clearPreliminaryCost();
            OrderManager2.getInstance().clearSelectedCrewInfo();
            OrderManager2.getInstance().clearCarClass();
            hideRestoredViews();
            chatOrderKey = null;
            finish();
        }

        // A final copy of orderId is needed because the lambda below cannot capture a variable
        // that was reassigned.
        final long oid = orderId;

        // The order state request uses the decimal text of the id, -1 included.
        Disposable disposable = OrderManager2.getInstance()
                .requestOrderState(String.valueOf(orderId))
                .filter(response -> onOrderStateReceived(response))
                .map(response -> isOrderStateFinal(response))
                .flatMapCompletable(response -> completeOrderState(response))
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(PaymentManager.getInstance()::getPaymentCompletable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> handleOrderCompletion(successCallback, oid),
                        (throwable) -> handleOrderStateError(this, errorCallback, throwable));

        disposables.add(disposable);
    }

    @Override
    public void onChatAction(MapMode mode) {
        setBottomViewsEnabled(false);
        if (mapView != null) {
            mapView.setBottomPadding(0);
            mapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(mode);
            mapView.setMapVisible(false);
            mapView.refresh();
            // sheetOffset holds the map zoom at the moment the panel opens.
            sheetOffset = mapView.getCurrentZoom();
            // Tilt is reset for every map type except the DOUBLE_GIS_VECTOR vector map.
            if (DefaultGeoPoint.getInstance().getMapType() != DefaultGeoPoint.MapType.DOUBLE_GIS_VECTOR) {
                mapView.resetTilt();
            }
            mapView.centerOnMarkers();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }

        mapLayer.setMapUserInteractionEnabled(true);
        overlayView.setVisibility(View.GONE);

        if (bottomPanel != null) {
            // Only CHAT and DRIVER_LOCATION set a title and work mode; any other mode still shows
            // the panel with its previous settings.
            if (mode == MapMode.CHAT) {
                bottomPanel.setTopBarTitle(R.string.chat_msg_map_header);
                bottomPanel.setWorkMode(MapChatView.WorkMode.CHAT);
                bottomPanel.refresh();
            } else if (mode == MapMode.DRIVER_LOCATION) {
                bottomPanel.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                bottomPanel.setWorkMode(MapChatView.WorkMode.DRIVER_LOCATION);
                bottomPanel.refresh();
            }
            addViewToContainer(bottomContainer2, bottomPanel);
            bottomContainer2.setBackground(null);
            bottomPanel.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }

        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
    }

    @Override
    public void handleAcceleration() {
        // A used acceleration accelerates again and is logged; an unused one opens cancellation;
        // other states do nothing.
        ReceiptListener.AccelerationState state = getAccelerationState();
        if (state == ReceiptListener.AccelerationState.ACCELERATION_USED) {
            onAccelerate();
            logAccelerateButtonClick();
        } else if (state == ReceiptListener.AccelerationState.ACCELERATION_NOT_USED) {
            onCancelRequested();
        }
    }

    @Override
    public void onPositionChanged(MapGeoPosition position) {
        // Positions without coordinates are ignored; the shared location is always updated, but
        // the panel only while isOrderSubscribed is false.
        if (position != null && position.withCoordinates()) {
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            OrderManager2.getInstance().setSharedLocation(location);
            if (bottomPanel != null && !isOrderSubscribed) {
                bottomPanel.enableLocationIfValid(location);
                bottomPanel.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.launch(this, this::onFundsFilled);
    }

    @Override
    public boolean isOrderInProgress() {
        return doneClicked;
    }

    // Replays the event as a full tap: a down followed by an up.
    @Override
    public void onTap(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouch(event);
    }

    @Override
    public void setFooterAction(boolean visible, Runnable action, boolean forceUpdate, boolean recalculate) {
        footerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (action != null) {
            footerButton.setOnClickListener(v -> onFooterClicked(action, v));
        } else {
            footerButton.setOnClickListener(null);
        }

        if (!visible) {
            if (mapView != null) {
                mapView.refresh();
            }

            // Hiding the footer after done with recalculate set resends the order; without done or
            // a forced update, unsaved edits are discarded and the map and pin get the restored
            // work copy; other cases apply pending changes.
            if (recalculate && doneClicked) {
                updateOrderDetails();
            } else if (!forceUpdate && !doneClicked) {
                if (orderContentView != null) {
                    if (!orderContentView.isOrderSaved()) {
                        OrderManager2.getInstance().discardOrderChanges();
                        orderContentView.restoreOrder();
                        orderContentView.updateViews();
                        orderContentView.setOrderUpdatedNow(false);
                    }
                    if (mapView != null) {
                        mapView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                        mapView.refresh();
                    }
                    if (pinView != null) {
                        pinView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                        pinView.refresh();
                    }
                }
            } else {
                applyPendingChanges();
            }
        }
        doneClicked = false;
    }

    @Override
    public void onCancelRequested() {
        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        if (order != null) {
            Disposable disposable = CancelReasonRepository.getInstance().getCancelCost(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cost -> onCancelCostLoaded(this, cost),
                            throwable -> handleCancelCostError(this, throwable));
            disposables.add(disposable);
        }
    }

    @Override
    public void onDriverPhotoClick() {
        if (!AppConfig.getInstance().isDriverPhotoEnabled()) {
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        if (order == null) {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
            return;
        }

        CrewInfo crewInfo = order.getAssignedCrew();
        if (crewInfo == null) {
            return;
        }

        AnimationUtils.animateVisibility(imageContainer, true, null);
        AnimationUtils.animateVisibility(iconImageView, true, null);
        AnimationUtils.animateVisibility(progressBar, true, null);

        // Driver photos are requested by driver id, not crew id.
        crewDetailsSubscription = AppConfig.getInstance().loadDriverPhoto(crewInfo.getDriverId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(photo -> showDriverPhoto(this, photo),
                        throwable -> handleDriverPhotoError(this, throwable));
        disposables.add(crewDetailsSubscription);
    }
}
