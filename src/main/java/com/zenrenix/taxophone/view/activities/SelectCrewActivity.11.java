package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEvents;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PanelView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.CrewMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BottomActionsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewListView;
import com.zenrenix.taxophone.view.view.select_crew.CrewOptionsView;
import com.zenrenix.taxophone.view.view.select_crew.FinishOrderView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.SearchProgressView;

import acceleration.AccelerationManager;
import animation.AnimationQueue;
import cache.OrderCache;
import callbacks.OrderCallback;
import client.ClientManager;
import config.AppConfig;
import crews.CrewTracker;
import crewtypes.CrewTypeManager;
import dialogs.AccelerationDialog;
import dialogs.AuctionDialog;
import dialogs.CancelOrderDialog;
import dialogs.CombinedOrderDialog;
import text.GeoUtils;
import java.util.ArrayList;
import java.util.List;
import location.LocationStore;
import logging.ErrorReporter;
import modes.OrderMode;
import notifications.OrderNotifications;
import orders.OrderManager;
import routes.RouteManager;
import states.AnimatingState;
import viewstate.MarkersDisplayingType;
import states.OrderState;
import states.ScreenState;
import sync.SyncManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListView.Listener, OrderContentView.Listener,
        CrewMapView.Listener, MapViewTouchableLayer.TouchListener, BottomActionsView.Listener, PanelView.Listener,
        SearchProgressView.StateListener, SearchProgressView.CancelListener, CancelOrderDialog.Listener,
        CombinedOrderDialog.Listener, AuctionDialog.Listener, ChatView.Listener, FinishOrderView.Listener, OrderCallback,
        CrewOptionsView.Listener, MainMenuView.Listener, AnimationEvents.Listener, AccelerationDialog.Listener,
        CrewInfoView.Listener {
    /**
     * Static, so the value is shared by all instances and outlives this one. While it is set,
     * onOrderStateChanged does not move the bottom actions.
     */
    private static boolean fastTransition;
    private View overlayView;
    private View ordersButton;
    private TextView badgeCountView;
    private boolean refreshPending;
    private AnimationHelper animationHelper;
    private FooterButtonView footerButton;
    private ComplexAnimatorController animatorController;
    private PinView pinView;
    private AnimationQueue animationQueue;
    private View hintView;
    private TabLayout tabLayout;
    private ViewGroup customContainer;
    private View dialogView;
    private TextView bannerTitle;
    private TextView bannerMessage;
    private TextView bannerAction;
    private OrderMode orderMode;
    private boolean updatePending;
    private Disposable cameraSubscription;
    private boolean restoringState;
    private Disposable auctionDisposable;
    private Disposable crewsSubscription;
    private boolean cancelInProgress;
    private boolean transitionHandled;
    private boolean requestInProgress;
    private float currentOffset;
    private ScreenState targetState;
    private ScreenState currentState;
    private ConstraintLayout rootLayout;
    private ViewGroup draggableContainer;
    private MarkersDisplayingType markersDisplayType;
    private InterceptableFrameLayout mainContainer;
    private CreatedOrder activeOrder;
    private ViewGroup bottomContainer;
    private List savedAddresses;
    private OrderContentView orderContentView;
    private View combinedOrderBackground;
    private CrewListView crewListView;
    private ImageView combinedOrderIcon;
    private BottomActionsView bottomActionsView;
    private TextView combinedOrderMessage;
    private PanelView panelView;
    private TextView combinedOrderAmount;
    private SearchProgressView searchProgressView;
    private boolean mapTouched;
    private ChatView chatView;
    private boolean firstUpdateHandled;
    private FinishOrderView finishView;
    private CrewMapView mapView;
    private String cancelledOrderId;
    private MapViewTouchableLayer mapLayer;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean firstStart = true;

    /**
     * Only RESTORING_EXISTING_ORDER clears the created order, releases resources, gives back a
     * temporarily chosen crew type and reopens MainActivity. The two creating modes just finish.
     * orderMode must be set before this is called.
     */
    private void closeScreen() {
        View overlayView = this.overlayView;
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setCreatedOrder(null);
            releaseOrderResources();
            if (CrewTypeManager.getInstance().hasTemporaryType()) {
                CrewTypeManager.getInstance().setTemporaryType(false);
                CrewTypeManager.getInstance().restoreCrewType();
            }
            MainActivity.start(this);
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);
        draggableContainer = findViewById(R.id.draggable_container);
        customContainer = findViewById(R.id.select_crew_activity_map_container);
        mapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        mainContainer = findViewById(R.id.select_crew_activity_main_container);
        mainContainer.setInterceptable(true);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        setupBottomContainer();
        pinView = findViewById(R.id.map_position_pin);
        hintView = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        ordersButton = findViewById(R.id.orders_button);
        badgeCountView = findViewById(R.id.orders_count);
        overlayView = findViewById(R.id.transparent_black_background);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        crewListView = new CrewListView(this);
        bottomActionsView = new BottomActionsView(this);
        dialogView = findViewById(R.id.penalty_background);
        bannerTitle = findViewById(R.id.penalty_header);
        bannerMessage = findViewById(R.id.penalty_msg);
        bannerAction = findViewById(R.id.penalty_action);
        combinedOrderBackground = findViewById(R.id.combined_order_background);
        combinedOrderIcon = findViewById(R.id.combined_order_icon);
        combinedOrderMessage = findViewById(R.id.combined_order_msg);
        combinedOrderAmount = findViewById(R.id.combined_order_amnt);
    }

    /**
     * Alpha is restored while the views are hidden, so the next show starts fully opaque.
     */
    private void hideOrderViews() {
        View orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            this.orderContentView.setAlpha(1.0f);
        }
        View bottomContainer = this.bottomContainer;
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        View bottomActionsView = this.bottomActionsView;
        if (bottomActionsView != null) {
            bottomActionsView.setAlpha(1.0f);
        }
    }

    // The result is intentionally ignored.
    private static void ignoreResult(Boolean result) {}

    /**
     * The action runs one second after the panel is hidden. The Handler is local and never stored,
     * so the delayed call cannot be removed from here. new Handler() needs a thread with a Looper.
     */
    private void returnToOrderContent(BaseActivity.Action action) {
        placeView(mainContainer, orderContentView);
        panelView.setDisplayState(PanelView.DisplayState.HIDDEN);
        resetPanels();
        new Handler().postDelayed(() -> runAfterReturn(action), 1000L);
    }

    private void expandOrderContent() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        }
        placeView(mainContainer, panelView);
        onContentExpanded();
    }

    /**
     * Runs on every order update. Accelerations are reset each time, and cancelling is never
     * offered in CREW_AVAILABLE.
     */
    private void applyOrderUpdate() {
        AccelerationManager.getInstance().reset();
        boolean cancelAvailable = currentState != ScreenState.CREW_AVAILABLE && canCancelOrder();
        // Panels are restored only when the content is not in STATUS or MAXIMIZED, the chat exists
        // and is not visible, the panel is neither expanded nor being dragged, and search progress
        // is hidden.
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                PanelView.DisplayState displayState = chatView.getDisplayState();
                PanelView.DisplayState visible = PanelView.DisplayState.VISIBLE;
                if (displayState != visible && !orderContentView.isPanelExpanded()
                        && !orderContentView.isPanelDragging() && searchProgressView.getDisplayState() != visible) {
                    restorePanels(buildTouchOrigin(null), this::onPanelsRestored);
                }
            }
        }
        BottomActionsView bottomActionsView = this.bottomActionsView;
        if (bottomActionsView != null) {
            bottomActionsView.update(cancelAvailable);
        }
        updateCrewInfo();
        if (!targetState.equals(currentState)) {
            // Reset before applyScreenState, so the new state's transition is handled again.
            // targetState must not be null here.
            transitionHandled = false;
            applyScreenState();
        }
        if (OrderManager.getInstance().hasCreatedOrder()) {
            setSecondaryButtonVisible(false);
            setPrimaryButtonVisible(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        updatePending = false;
        // onFirstUpdate runs once per activity instance.
        if (!firstUpdateHandled) {
            firstUpdateHandled = true;
            onFirstUpdate();
        }
        updateControls();
    }

    // Keeps the addresses entered before creation when the created order still has the same points,
    // otherwise takes the non-empty addresses of the created order.
    private void saveOrderAddresses(CreatedOrder order, Location location) {
        // A null order skips address handling entirely and only the location is stored. Example:
        // two saved addresses against two created ones at the same points keeps the saved list;
        // three created ones differ in size and rebuild the list from the created order.
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getAddresses();
            List savedAddresses = this.savedAddresses;
            if (savedAddresses != null && !savedAddresses.isEmpty() && addresses != null && !addresses.isEmpty()
                    && this.savedAddresses.size() == addresses.size()) {
                int index = 0;
                while (true) {
                    if (index >= this.savedAddresses.size()) {
                        UncreatedOrder uncreatedOrder = OrderManager.getInstance().getUncreatedOrder();
                        if (uncreatedOrder != null) {
                            uncreatedOrder.setAddresses(this.savedAddresses);
                            OrderManager.getInstance().setUncreatedOrder(uncreatedOrder);
                        }
                        OrderManager.getInstance().setAddressesRestored(true);
                        if (location != null) {
                            LocationStore.getInstance().setLastLocation(location);
                        }
                        return;
                    }
                    // savedAddresses is a raw List and is cast element by element, so it must only
                    // ever hold AddressBeforeCreating values. A null entry on either side counts
                    // as a match.
                    AddressBeforeCreating beforeAddress = (AddressBeforeCreating) this.savedAddresses.get(index);
                    AddressAfterCreating afterAddress = addresses.get(index);
                    if (beforeAddress != null && afterAddress != null && !GeoUtils.isSamePoint(beforeAddress.getLatitude(),
                            beforeAddress.getLongitude(), afterAddress.getLatitude(), afterAddress.getLongitude())) {
                        // The first differing point abandons the saved list and falls through to
                        // rebuilding from the created order.
                        break;
                    }
                    index++;
                }
            }
            // Empty addresses are dropped, so the rebuilt list can be shorter than the created
            // order's list. With no created addresses, the uncreated order and the restored flag
            // are left untouched.
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> list = new ArrayList<>();
                for (AddressAfterCreating address : addresses) {
                    if (!address.isEmptyAddress()) {
                        list.add(new AddressBeforeCreating(address));
                    }
                }
                UncreatedOrder uncreatedOrder = OrderManager.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(list);
                    OrderManager.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderManager.getInstance().setAddressesRestored(true);
            }
        }
        // Reached on every path except a full match, which stores the location itself before
        // returning, so the location is written once either way.
        if (location != null) {
            LocationStore.getInstance().setLastLocation(location);
        }
    }

    private void subscribeCrewUpdates() {
        // Both the config switch and the tracker must be enabled; otherwise no subscription is
        // made.
        if (!AppConfig.getInstance().isCrewsOnMapEnabled()) {
            return;
        }
        CrewTracker crewTracker = CrewTracker.getInstance();
        if (!crewTracker.isEnabled()) {
            return;
        }
        // Only one crew subscription is kept. This method never clears the field, so later calls
        // do nothing once it is set.
        if (this.crewsSubscription == null) {
            Disposable subscription = this.crewsSubscription = crewTracker.getApi().observeCrews().subscribeOn(Schedulers.io())
                    .andThen(crewTracker.getRequestTransformer()).retryWhen(crews -> requestCrews(this, crews))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> onCrewsLoaded(this, crews), ErrorReporter.getInstance()::report);
            disposables.add(subscription);
        }
    }

    public static void onCancelOrderFailed(SelectCrewActivity activity, Throwable error) {
        activity.showCancelError(error);
    }

    public static void onOrderUpdateResult(SelectCrewActivity activity, UpdatedOrder.UpdateResult result) {
        activity.handleUpdateResult(result);
    }

    private void setupOverlayTouch() {
        overlayView.setOnTouchListener(this::onOverlayTouch);
    }

    private AccelerationDialog.AccelerationState getAccelerationState() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        int crewGroupId;
        CrewType type;
        // A group id of zero or less is not looked up. Accelerations on either the order's crew
        // type or the selected type count as used.
        if (order != null && (crewGroupId = order.getCrewGroupId()) > 0) {
            type = CrewTypeManager.getInstance().getCrewType(crewGroupId);
        } else {
            type = null;
        }
        if (type != null) {
            List list = AccelerationManager.getInstance().getAccelerations(type);
            if (list != null && !list.isEmpty()) {
                return AccelerationDialog.AccelerationState.ACCELERATION_USED;
            }
        }
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        List list = AccelerationManager.getInstance().getAccelerations(selectedType);
        if (list != null && !list.isEmpty()) {
            return AccelerationDialog.AccelerationState.ACCELERATION_USED;
        }
        return AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED;
    }

    private void requestPendingAction() {
        runAfterTransition(this::handlePendingAction);
    }

    private void handleCancel() {
        switch (searchProgressView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                cancelAutoSearch();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                cancelAvailabilityCheck();
                break;
            // Any state other than the two listed, including unknown ones, cancels the whole
            // order.
            default:
                cancelOrder();
                break;
        }
    }

    private void handleOrderError(Throwable error) {
        // Only rejected and expired errors show a message. Every error re-enables the orders
        // button, clears requestInProgress and is reported.
        if (error instanceof OrderErrors.RejectedException) {
            showRejectedMessage();
        } else if (error instanceof OrderErrors.ExpiredException) {
            showExpiredMessage();
        }
        enableOrdersButton();
        requestInProgress = false;
        ErrorReporter.getInstance().report(error);
    }

    private void onSwitchChanged(boolean enabled) {
        applySwitch(enabled);
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0f);
    }

    private void resetAfterCreation() {
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            BottomActionsView bottomActionsView = this.bottomActionsView;
            if (bottomActionsView != null) {
                bottomActionsView.reset();
            }
            AccelerationManager.getInstance().reset();
            // The status check is delayed two seconds. A restored order goes straight to tracking
            // arrival instead.
            new Handler().postDelayed(this::checkOrderStatus, 2000L);
        } else {
            setScreenState(ScreenState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            startArrivalTracking();
        }
        updatePending = false;
        updateControls();
    }

    private void showBottomContainer() {
        int height = animationHelper.getTargetHeight(bottomContainer);
        // A target height of zero or less leaves the container untouched. Alpha is reset first so
        // a previous fade cannot leave it invisible after expanding.
        if (height > 0) {
            bottomContainer.setAlpha(1.0f);
            bottomActionsView.setAlpha(1.0f);
            ViewAnimations.expand(bottomContainer, height);
            bottomContainer.setVisibility(View.VISIBLE);
            bottomActionsView.setVisibility(View.VISIBLE);
        }
    }

    public void cancelAutoSearch() {
        // The created order and the location are read before the order data is cleared below.
        // activeOrder keeps the last non-null order, so addresses can still be saved when no
        // created order is left.
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        if (order != null) {
            activeOrder = order;
        }
        Location location = LocationStore.getInstance().getLastLocation();
        resetOrderViews();
        OrderManager.clearCreatedOrder();
        OrderManager.clearOrderData();
        UncreatedOrder uncreatedOrder = OrderManager.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            // savedAddresses must be set before saveOrderAddresses, which compares against it.
            // Without an uncreated order, the previous value is kept.
            savedAddresses = uncreatedOrder.getAddresses();
        }
        RouteManager.getInstance().clearRoute();
        OrderCache.getInstance().setAutoSearchCancelled(true);
        saveOrderAddresses(order == null ? activeOrder : order, location);
        showMainScreen();
        // Cleared last, after the screen has already been switched.
        cancelInProgress = false;
    }

    @Override
    public boolean isCombinedOrderAvailable() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        boolean available = true;
        if (order != null) {
            // && binds tighter than ||, so a created order that is already part of a combined
            // order stays available even when client info is missing or does not use combined
            // orders.
            return !order.isCanBeCombined() || isCombiningBlocked()
                    || (info == null || !info.isUseCombinedOrders()) && !order.isPartOfCombined() ? false : available;
        }
        // Without a created order, the global switch, the client flag and the selected crew type
        // flag must all be on. With neither order, the result is always false.
        if (OrderManager.getInstance().getUncreatedOrder() != null) {
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            return !CrewTypeManager.getInstance().isCombinedOrdersEnabled() || info == null || !info.isUseCombinedOrders()
                    || type == null || !type.isUseCombinedOrders() || isCombiningBlocked() ? false : available;
        }
        return false;
    }

    @Override
    public void onCloseClicked() {
        handleClose();
    }

    public void showOrderedCrewMarkers() {
        resetSearchState();
        if (mapView != null) {
            ChatView chatView = this.chatView;
            // While the chat is visible or the content is full screen, the marker type is only
            // stored in markersDisplayType for later instead of being redrawn now.
            if (chatView != null && chatView.getDisplayState() == PanelView.DisplayState.HIDDEN
                    && !this.orderContentView.isFullScreen()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapLayer.setMapUserInteractionEnabled(true);
                // Long press on the map is allowed only when crew tracking is enabled.
                boolean longPressable = CrewTracker.getInstance().isEnabled();
                mapLayer.setLongPressable(longPressable);
                mapView.redraw();
            } else {
                markersDisplayType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refresh();
            if (this.orderContentView.getAnimatingState() != AnimatingState.SELECTION) {
                this.orderContentView.resetToSelection();
            }
        }
    }

    @Override
    public void onCancelOrderConfirmed() {
        // The id is stored before the cancel request starts.
        cancelledOrderId = getCurrentOrderId();
        Disposable subscription = OrderManager.getInstance().cancelCreatedOrder().subscribeOn(Schedulers.io())
                .andThen(Completable.defer(OrderCache.getInstance()::clearPendingOrder)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(this::onOrderCancelled, error -> onCancelOrderFailed(this, error));
        disposables.add(subscription);
    }

    @Override
    public void onOrderStateChanged() {
        if (bottomActionsView != null) {
            PanelView.DisplayState displayState = searchProgressView.getDisplayState();
            PanelView.DisplayState visible = PanelView.DisplayState.VISIBLE;
            // The bottom actions move into the bottom container only while search progress and
            // chat are both hidden and no fast transition is under way. A null chatView blocks the
            // move.
            if (displayState != visible) {
                ChatView chatView = this.chatView;
                if (chatView != null && chatView.getDisplayState() != visible && !fastTransition) {
                    placeViewById(R.id.select_crew_activity_bottom_container, bottomActionsView);
                }
            }
        }
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        // Only an order with an assigned crew switches the content to
        // UPDATING_CREATED_ORDER_STATE.
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.refresh();
            }
        }
    }

    @Override
    public void onClientDataRequested() {
        Disposable subscription = ClientManager.getInstance().loadList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onClientListLoaded(this, list), ErrorReporter.getInstance()::report);
        disposables.add(subscription);
    }

    public void finishOrder() {
        resetSearchState();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        releaseOrderResources();
        OrderCache.getInstance().clearCurrentOrder();
        OrderNotifications.getInstance().cancelAll();
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public void onAuctionBidSelected(int bid) {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        // A bid without a created order is ignored. The previous auction subscription is dropped
        // and the field is nulled first, so only the newest request is held.
        if (order != null) {
            Disposable subscription = auctionDisposable;
            if (subscription != null) {
                subscription.dispose();
                auctionDisposable = null;
            }
            AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), bid);
            showAuctionProgress();
            sendAuctionRequest(param);
        }
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        // Every event reaches the map container before any handling here.
        customContainer.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mapTouched = true;
            ChatView chatView = this.chatView;
            if (chatView != null && finishView != null && chatView.getDisplayState() == PanelView.DisplayState.VISIBLE) {
                finishView.setFinishButtonEnabled(false);
            }
            Disposable subscription = cameraSubscription;
            if (subscription != null && !subscription.isDisposed()) {
                cameraSubscription.dispose();
            }
            this.mapView.setUserInteracted(true);
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null && orderContentView.isSelectingAddressOnMap()) {
                CrewMapView mapView = this.mapView;
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    PinView pinView = this.pinView;
                    // The isLifted check lifts the pin only once per press.
                    if (pinView != null && !pinView.isLifted()) {
                        this.pinView.setGeocodeInProgress(true);
                        this.pinView.lift(true);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mapTouched = false;
            onMapReleased();
        }
    }

    public void showAvailableCrews() {
        if (mapView != null) {
            ChatView chatView = this.chatView;
            // The available-crews view turns off map interaction and long press. It is deferred
            // under the same conditions as showOrderedCrewMarkers.
            if (chatView != null && chatView.getDisplayState() == PanelView.DisplayState.HIDDEN
                    && !orderContentView.isFullScreen()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
                mapView.redraw();
            } else {
                markersDisplayType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void onOrderUpdated(UpdatedOrder order) {
        OrderManager orderManager = OrderManager.getInstance();
        // Cost is recalculated only when enabled. The loading state set here is left for the
        // result and error handlers.
        if (orderManager.isCostRecalculationEnabled()) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setCostLoading(true);
            }
            Disposable subscription = orderManager.calculatePreliminaryInfo(order).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> onPreliminaryInfoLoaded(this, info), error -> onPreliminaryInfoError(this, error));
            disposables.add(subscription);
        }
    }

    @Override
    public void onHideRequested() {
        collapsePanels(buildTouchOrigin(null), this::afterPanelsCollapsed);
    }

    public void cancelAvailabilityCheck() {
        // The order and the location are captured before clearCreatedOrder and clearOrderData wipe
        // them.
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        Location location = LocationStore.getInstance().getLastLocation();
        OrderManager.clearCreatedOrder();
        OrderManager.clearOrderData();
        resetOrderViews();
        RouteManager.getInstance().clearRoute();
        saveOrderAddresses(order, location);
        // Mode handling matches closeScreen. Any mode other than the three known ones keeps the
        // screen open.
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER) && !orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setCreatedOrder(null);
                if (CrewTypeManager.getInstance().hasTemporaryType()) {
                    CrewTypeManager.getInstance().setTemporaryType(false);
                    CrewTypeManager.getInstance().restoreCrewType();
                }
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }
        // finish() does not end this method, so resources are released and the flag is cleared in
        // every mode, including after finishing.
        releaseOrderResources();
        cancelInProgress = false;
    }

    @Override
    public void onExpandRequested() {
        expandPanels(buildTouchOrigin(null), null);
    }

    @Override
    public void onBottomAction(BottomActionsView.Action action, BottomActionsView.ErrorCallback errorCallback) {
        // The action waits for SyncManager's sync. A sync error goes to errorCallback instead of
        // running the action.
        Disposable subscription = SyncManager.getInstance().sync().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> performAction(action), error -> notifyActionError(errorCallback, error));
        disposables.add(subscription);
    }

    public void enableOrdersButton() {
        ordersButton.setEnabled(true);
    }
}
