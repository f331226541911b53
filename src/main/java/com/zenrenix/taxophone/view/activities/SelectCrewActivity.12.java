package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.CrewAuctionView;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import com.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;

import analytics.Analytics;
import autosearch.AutoSearchManager;
import cancelreasons.CancelReasonRepository;
import cleanup.OrderCleaner;
import config.AppConfig;
import dialogs.AuthProvider;
import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.OrderAbortedDialog;
import dialogs.ReceiptListener;
import drag.DragCallback;
import flow.OrderFlow;
import java.util.List;
import location.LocationProvider;
import orders.OrderManager2;
import states.CancelState;
import states.ContainerState;
import orderstate.CrewTab;
import types.MapMode;
import mapmodels.MarkerInfo;
import states.OrderState;
import payment.PaymentManager;
import prefs.AppPrefs;
import velvadex.VelvaDexManager;
import time.DateFormatter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Screen for an order after it is placed. It tracks crew choice, cancel reasons, acceleration,
 * chat and the map. Many callbacks first check that the map, chat and content views exist, so they
 * may run before those views are bound.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener, MapView2.MapListener, MapViewTouchableLayer.MapTouchListener,
        OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener,
        CancelReasonsView.CloseListener, CancelReasonsView.ReasonsListener, CardAuthDialog.PaymentType,
        ListenerContract.RoadEventListener, AuthProvider.AuthListener, ChatView.ChatViewListener,
        MapChatView.MapChatListener, DragCallback, AuctionDriversView.AuctionDriversListener,
        CrewAuctionView.AuctionListener, DragTouchHandler.DragListener, ReceiptListener.ReceiptCallback,
        CrewInfoView.OnCrewInfoListener {
    private static boolean fastTransition;

    private View overlayView;
    private View confirmButton;
    private FooterButtonView createOrderBtn;
    private PinView pinView;
    private TabLayout crewTabs;
    private float sheetOffset;
    private TextView titleText;
    private TextView messageText;
    private boolean penaltyDialogVisible;
    private TouchImageView imageView;
    private boolean orderUpdateInProgress;

    private OrderFlow orderMode;
    private boolean crewSelectionShown;

    private int collapsedHeight;
    private int bottomOffset;

    private boolean crewAvailabilityChecked;
    private boolean crewSelectedOnMap;
    private Disposable crewSubscription;
    private boolean awaitingStateCheck;
    private boolean crewChosen;
    private float savedScrollOffset;
    private boolean abortDialogShown;

    private CancelState orderState;
    private ViewGroup sheetContainer;
    private MapMode markersDisplayType;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomSheetContainer;

    private OrderContentView orderContentView;
    private SelectCrewButtonsView selectCrewButtonsView;
    private OrderStatusView orderStatusView;
    private AccelerationView accelerationView;
    private CancelReasonsView cancelReasonsView;
    private ChatView chatView;
    private AuctionDriversView auctionDriversView;
    private CrewAuctionView crewAuctionView;
    private MapChatView mapChatView;
    private MapView2 mapView;
    private MapViewTouchableLayer mapViewTouchableLayer;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private boolean cornerRadiusApplied = true;
    private boolean canSwipeUp = false;
    private boolean isActive = true;
    private boolean dragAllowed = true;
    private boolean layoutPending = true;
    private boolean combineEnabled = true;

    @Override
    public boolean isOrderWaitingConfirm() {
        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        String state = order != null ? order.getState() : null;
        // Counts as waiting for confirmation when the current order is valid and its state is
        // "waiting_confirm" or "driver_refused".
        return order != null && !isOrderInvalid() && state != null && (state.equals("waiting_confirm") || state.equals("driver_refused"));
    }

    public void animateScaleView(View v, boolean show) {
        // Scale 0 hides the view without changing its visibility. Both directions take 250 ms.
        if (show) v.animate().scaleX(1f).scaleY(1f).setDuration(250);
        else v.animate().scaleX(0).scaleY(0).setDuration(250);
    }

    public void disableConfirmButton() {
        confirmButton.setEnabled(false);
    }

    @Override
    public void onAutoSearch() {
        ContainerState cur = orderContentView.getAnimatingState();
        if (cur == ContainerState.EXPANDED || cur == ContainerState.SELECTION) {
            // Collapse the content first when it is expanded or in selection, and hide the panels
            // when the collapse ends. In any other state the panels hide at once.
            collapseOrderContent(() -> hideActiveOrderPanels());
        } else {
            hideActiveOrderPanels();
        }
    }

    public void refreshMapAndOrder() {
        stopAutoUpdates();
        if (mapView != null) {
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !orderContentView.isFullyExpanded()) {
                mapViewTouchableLayer.setMapUserInteractionEnabled(true);
                boolean canLongPress = VelvaDexManager.getInstance().isCacheValid();
                mapViewTouchableLayer.setLongPressable(canLongPress);
                mapView.setMarkersDisplayingType(MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        // Cancel reasons are dismissed once no crew is active.
        if (cancelReasonsView != null
                && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE
                && !OrderManager2.getInstance().hasActiveCrew()) {
            setCancelReasonsShown(false);
        }

        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        // Content is refreshed only when the current order has an assigned crew.
        if ((order != null ? order.getAssignedCrew() : null) != null && orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    @Override
    public void onAddressReset() {
        pinView.setGeocodeInProgress(false);
        createOrderBtn.setEnabled(true);
        // The pin is lowered only if it is raised, so a reset while lowered does not animate.
        if (pinView.isRaised()) {
            pinView.lower(() -> onPinLowered());
        }
    }

    @Override
    public void onMarkerSelected(MarkerInfo marker) {
        List<CrewInfo> crews = AppConfig.getInstance().getCrews();
        // Tapping a crew marker selects that crew only after the driver refused and while crews
        // are loaded. Ids of 0 or below never match a crew.
        if (isDriverRefused() && crews != null && !crews.isEmpty() && marker != null) {
            Integer crewId = marker.getMarkerId();
            if (crewId != null && marker.getMarkerId().intValue() > 0) {
                for (CrewInfo crew : crews) {
                    // The loop does not stop at the first match. Several crews with the same id
                    // would each be selected in turn, and the last one stays selected.
                    if (crew == null || crew.getId() != crewId.intValue()) continue;
                    orderContentView.setListItemSelected(true);
                    OrderManager2.getInstance().setSelectedCrew(crew);
                    selectCrewButtonsView.refreshConfirmButton();
                    orderContentView.showSelectedCrew();
                    orderContentView.refresh();
                    mapView.refresh();
                    crewSelectedOnMap = true;
                    animateSelect(createAnimationInfo(null), null);
                    Analytics.getInstance().logCrewSelectedOnMap();
                    updateRequirementsBackground();
                }
            }
        }

        // markers with id -105 belong to road events
        if (!VelvaDexManager.getInstance().getVelvaDex().isEmpty()
                && marker != null && marker.getMarkerId() != null && marker.getMarkerId().intValue() == -105
                && VelvaDexManager.getInstance().isCacheValid()) {
            logMarkerError(marker);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (VelvaDexManager.getInstance().isCacheValid()) {
            // Screen touch coordinates are turned into a map position for the new road event.
            MapGeoPosition position = mapView.getGeoPosition(e.getX(), e.getY());
            ListenerContract dialog = new ListenerContract();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    // ---- Crew state callbacks -------------------------------------------
    public void onCrewStateChanged(CancelState state) {
        // If cancel reasons are loaded, the state change goes through the cancel reasons panel.
        // Otherwise the crew status changes directly.
        if (CancelReasonRepository.getInstance().hasReasons()) {
            onCancelStateChanged(state);
        } else {
            changeCrewStatus(state);
        }
    }

    // ---- Navigation actions ---------------------------------------------
    public void clearCallbacks() {
    }

    public void exitOrderScreen() {
        finishOrderFlow();
        AppPrefs.getInstance().commit();
        // orderMode must be set before this is called, since equals is called on it.
        if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().setSelectedCrew(null);
            if (AutoSearchManager.getInstance().isAutoSearch()) {
                AutoSearchManager.getInstance().setAutoSearch(false);
                AutoSearchManager.getInstance().reset();
            }
            // A restored order has no screen below this one, so the main screen is launched before
            // finishing.
            MainActivity.launch(this);
            finish();
        } else {
            finish();
        }
    }

    public void exitToCurrentOrders() {
        final List<CreatedOrder> orders = OrderManager2.getInstance().getOrders();
        int count = orders != null ? orders.size() : 0;
        // a single aborted order is not counted as a current order
        if (orders != null && orders.size() == 1) {
            final CreatedOrder order = orders.get(0);
            if (order != null
                    && order.getState() != null
                    && order.getState().equals("aborted"))
                count = 0;
        }
        // Orders are counted before finishOrderFlow runs, from the list as it was on entry.
        finishOrderFlow();

        // Cash-only mode is read before the prefs commit and the order id clear, and written back
        // afterwards, so leaving this screen keeps its value.
        boolean modeTemp = PaymentManager.getInstance().isCashOnlyMode();
        AppPrefs.getInstance().commit();
        clearOrderId();
        if (orderMode != null && orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().setSelectedCrew(null);
            if (AutoSearchManager.getInstance().isAutoSearch()) {
                AutoSearchManager.getInstance().setAutoSearch(false);
                AutoSearchManager.getInstance().reset();
            }
            if (count > 0)
                CurrentOrdersActivity.show(this, getOrderType());
            else
                MainActivity.launch(this);
        }
        PaymentManager.getInstance().setCashOnlyMode(modeTemp);
        if (count > 0) {
            CurrentOrdersActivity.show(this, getOrderType());
        }
        finish();
    }

    @Override
    public void onFinishClicked() {
        onTopBarClicked();
        if (chatView != null) {
            chatView.bindCrewInfo(OrderManager2.getInstance().getCrewInfo());
        }
    }

    public void completeOrderFlow() {
        // The order and last location are read before the current order and draft are reset, so
        // saveOrderAddresses still gets them.
        final CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        final Location driverPos = LocationProvider.getInstance().getLastLocation();
        finishOrderFlow();

        clearOrderId();
        stopAutoUpdates();
        OrderManager2.resetCurrentOrder();
        OrderManager2.resetOrderDraft();
        AppPrefs.getInstance().commit();
        saveOrderAddresses(order, driverPos);
        if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().setSelectedCrew(null);
            if (AutoSearchManager.getInstance().isAutoSearch()) {
                AutoSearchManager.getInstance().setAutoSearch(false);
                AutoSearchManager.getInstance().reset();
            }
            MainActivity.launch(this);
            finish();
        } else {
            finish();
        }
        // finish() does not stop this method, so the flag is still cleared after it.
        crewSelectedOnMap = false;
    }

    @Override
    public void onTopBarClicked() {
        setBottomViewsEnabled(true);
        if (mapView != null) {
            // While chat fills the bottom sheet, map gestures, geocoding and tracking are turned
            // off, and the zoom goes back to savedScrollOffset.
            mapViewTouchableLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.stopTracking();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.refresh();
            mapView.setZoom(savedScrollOffset);
        }

        bottomSheetContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);

        if (chatView != null) {
            moveViewIntoContainer(bottomSheetContainer, chatView);
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            if (mapChatView != null) {
                mapChatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
        }

        // The chat open request is cleared once chat is shown, so it is handled only once.
        OrderManager2.getInstance().setChatOpenRequest(null);
    }

    public void prepareLayoutHeights() {
        // Heights are measured only while neither chat view is attached, so the values come from
        // the plain order layout.
        if (chatView != null && !chatView.isAttachedToWindow()) {
            if (mapChatView != null && !mapChatView.isAttachedToWindow()) {
                collapsedHeight = orderStatusView.getHeight();
                bottomOffset = mainContainer.getHeight();
            }

            // fastTransition is static, so its value is shared by every instance of this screen.
            if (fastTransition) {
                updateOrderContentLayout();
                loadCrewTiles();
            } else {
                animateOrderPanelHide(createAnimationInfo(null),
                        () -> loadCrewTiles());
            }
        }
    }

    public void onCrewAssigned() {
        stopAutoUpdates();
        if (!awaitingStateCheck) {
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                CrewInfo crew = OrderManager2.getInstance().getCurrentOrder() != null
                        ? OrderManager2.getInstance().getCurrentOrder().getAssignedCrew() : null;
                float estimatedHeight = getResources().getDimension(R.dimen.order_content_approximate_view);
                // Example: with bottomOffset 400 the threshold is 700. An estimate of 720 raises
                // bottomOffset to 720, and an estimate of 650 leaves it at 400. Nothing changes
                // without an assigned crew.
                if (crew != null && estimatedHeight > bottomOffset * 1.75f) {
                    // bottomOffset is updated before the cancel reasons panel is hidden.
                    bottomOffset = (int) estimatedHeight;
                }
                setCancelReasonsShown(false);
            }
            orderContentView.updateCrewState();
            orderStatusView.setCrewAssigned(true);
        }

        if (mapView != null) {
            if (isBottomPanelsHidden()) {
                mapView.setBottomPadding(computeBottomPadding());
            }
            // The marker mode is applied only while chat is hidden and the content is not fully
            // expanded. Otherwise it is only stored in markersDisplayType. The same rule appears
            // in refreshMapAndOrder, showMarkersForCrews and showAvailableCrews.
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !orderContentView.isFullyExpanded()) {
                mapViewTouchableLayer.setMapUserInteractionEnabled(true);
                // Long press is enabled only while the road-events cache is valid, the same
                // condition onLongPress checks before opening its dialog.
                boolean canLongPress = VelvaDexManager.getInstance().isCacheValid();
                mapViewTouchableLayer.setLongPressable(canLongPress);
                mapView.setMarkersDisplayingType(MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    public void finishCompletedOrder() {
        stopAutoUpdates();

        if (orderContentView != null) {
            // Content state is cleared before finishOrderFlow and before the finish screen opens.
            orderContentView.setOrderState(null);
        }
        finishOrderFlow();
        PaymentManager.getInstance().clearState();
        FinishOrderActivity.launch(this);
        OrderCleaner.getInstance().clear();
        finish();
    }

    @Override
    public void onBlackBackgroundClicked() {
        // The keyboard is hidden before the auction view slides out.
        hideKeyboard(crewAuctionView.getEditView());
        ViewAnimationUtils.slideOutDown(crewAuctionView, auctionDriversView.getBlackBackground(),
                () -> onMenuSlidOut());
    }

    @Override
    public void onAttach() {
        Window window = getWindow();
        if (window != null) {
            // SOFT_INPUT_ADJUST_RESIZE makes the window shrink when the keyboard appears, so the
            // auction input stays visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onPanelExpanded() {
        // The whole restore block runs only while penaltyDialogVisible is set. The flag is cleared
        // at once, so a second call skips the block and only does the refreshes below.
        if (orderContentView != null && penaltyDialogVisible) {
            combineEnabled = true;
            penaltyDialogVisible = false;
            orderContentView.resetScroll();
            // Created orders return to SELECTION or STATUS depending on crew selection mode.
            // Orders not yet created fall back to COLLAPSED.
            if (orderContentView.isOrderCreated()) {
                if (orderContentView.isCrewSelectionMode()) {
                    orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
                    orderContentView.showSelection();
                } else {
                    orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                    orderContentView.showStatus();
                }
            } else {
                orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
                orderContentView.showCollapsed();
            }
            orderContentView.updateLayout();
            orderContentView.refresh();

            int offset = computeCollapsedOffset();
            // A computed offset of 0 or less leaves the main container height untouched.
            if (offset > 0) AnimationUtils.setHeight(mainContainer, offset);

            View fadingView = createAnimationInfo(null).fadingView;
            if (fadingView != null) {
                fadingView.animate().alpha(1f).setDuration(150).start();
            }

            if (accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                    cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                // collapsedHeight was saved in onAccelerate or onCancelStateChanged before the
                // sheet grew. Here it is the height the sheet returns to.
                AnimationUtils.setHeight(bottomSheetContainer, collapsedHeight);
                bottomSheetContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                moveViewIntoContainer(mainContainer, orderContentView);

                accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
                cancelReasonsView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }

            selectCrewButtonsView.setConfirmEnabled(hasSelectedCrew());

            canSwipeUp = false;

            overlayView.animate().alpha(0).setDuration(150)
                    .withEndAction(() -> hideAddressPanel())
                    .start();

            createOrderBtn.setVisibility(View.GONE);
            orderStatusView.collapse();
            crewTabs.setVisibility(View.GONE);

            if (sheetContainer.getVisibility() == View.GONE) {
                // A hidden sheet container comes back only as tall as the default corner radius.
                final int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                AnimationUtils.setHeight(sheetContainer, cornerRadius);
                sheetContainer.setAlpha(1f);
                sheetContainer.setVisibility(View.VISIBLE);
            }

            if (bottomSheetContainer.getVisibility() == View.GONE) {
                animateBottomPanel();
            }
        }

        if (selectCrewButtonsView != null) {
            UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
            // A crew picked on the uncreated order turns confirm on, even if hasSelectedCrew()
            // turned it off above.
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                selectCrewButtonsView.refresh();
                selectCrewButtonsView.setConfirmEnabled(true);
            }
        }

        if (mapView != null) {
            mapView.refresh();
        }
        refreshBottomPanel();
        cornerRadiusApplied = false;
    }

    @Override
    public void onAccelerate() {
        if (accelerationView != null && orderContentView != null
                && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && isOrderWithoutCrew()) {
            // The sheet height is saved before the acceleration panel expands, so onPanelExpanded
            // can restore it.
            collapsedHeight = bottomSheetContainer.getHeight();

            // The main container height is sampled only when it is neither in edit mode nor
            // animating, so a mid-animation height is never kept as the offset.
            if (!orderContentView.isInEditMode() && !orderContentView.isAnimating()) {
                bottomOffset = mainContainer.getHeight();
            }

            if (this.accelerationView.hasOptions()) {
                animateOrderPanelShow(createAnimationInfo(null),
                        () -> expandOrderContentWithOptions());
            } else {
                animateExpand(createAnimationInfo(null),
                        () -> expandOrderContent());
            }
        }
    }

    // ---- Share trip -----------------------------------------------------
    @Override
    public void onShareTrip() {
        // Sharing stays disabled while the share text loads.
        if (orderStatusView != null) orderStatusView.setShareEnabled(false);
        final Disposable d = OrderManager2.getInstance()
                .loadShareTripText()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(given0 -> onPromoLoaded(this, (String) given0),
                        given0 -> onPromoError(this, (Throwable) given0));
        disposables.add(d);
        subscribeToOrderStatus();
    }

    @Override
    public void setFooterVisible(boolean show) {
        crewTabs.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void resetBackgroundColors() {
        if (bottomSheetContainer != null) {
            bottomSheetContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    // ---- Dialog helpers -------------------------------------------------
    public void showBaseActivityDialog(BaseActivity.DelayedAction action) {
        animateBaseDialog(createAnimationInfo(null),
                () -> showDelayedAction(action));
    }

    public void showMarkersForCrews() {
        crewSelectionShown = false;
        stopAutoUpdates();
        if (mapView != null) {
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapViewTouchableLayer.setMapUserInteractionEnabled(false);
                mapViewTouchableLayer.setLongPressable(false);
                mapView.resetCamera();
                mapView.refresh();
            } else {
                markersDisplayType = MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    public void resetBackgrounds() {
        if (mainContainer != null) {
            mainContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    public void showAvailableCrews() {
        // Runs only in CREW_UNAVAILABLE. orderState must be non-null here.
        if (!orderState.equals(CancelState.CREW_UNAVAILABLE)) return;

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            orderContentView.showCrewSelection();

            // The list reset, tab reset and button swap happen once per selection round.
            // showMarkersForCrews clears crewSelectionShown to allow the next round.
            if (!crewSelectionShown) {
                crewSelectionShown = true;
                crewChosen = false;
                orderContentView.resetCrewList();
                orderContentView.setCurrentTabsState(CrewTab.NEAREST);
                AppConfig.getInstance().setCrewListExpanded(false);
                orderContentView.setListItemSelected(false);
                setSelectionMode(true);

                if (selectCrewButtonsView != null) {
                    replaceContainerContent(R.id.select_crew_activity_bottom_container, selectCrewButtonsView);
                }

                List<CrewInfo> crews = AppConfig.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    // With crew groups the selection animation runs first. Without groups the
                    // expand animation locks the map and then loads crew type groups. With no
                    // crews at all only the selection animation runs.
                    if (AppConfig.getInstance().hasCrewGroups()) {
                        animateSelect(createAnimationInfo(null),
                                () -> onCrewGroupsLoaded());
                    } else {
                        animateExpandWithMapLock(createAnimationInfo(null),
                                () -> loadCrewTypeGroups());
                    }
                } else {
                    animateSelect(createAnimationInfo(null), null);
                }
            }
            orderContentView.refresh();
        }

        if (mapView != null) {
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapViewTouchableLayer.setMapUserInteractionEnabled(true);
                boolean canLongPress = VelvaDexManager.getInstance().isCacheValid();
                mapViewTouchableLayer.setLongPressable(canLongPress);
                mapView.refresh();
            } else {
                markersDisplayType = MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void onCameraReady() {
        // Map updates are enabled 100 ms after the camera reports ready, on the looper of the
        // calling thread, not right away.
        new Handler().postDelayed(() -> enableMapUpdates(), 100);
    }

    @Override
    public void onAccelerationCompleted() {
        if (!isOrderInvalid()) {
            return;
        }

        OrderManager2 manager = OrderManager2.getInstance();
        // && binds tighter than ||, so a crew change alone starts an update even when
        // canUpdateOrder() is false.
        if (manager.hasChange(UpdatedOrder.OrderChangeType.ALL) && manager.canUpdateOrder()
                || isCrewChanged()) {
            orderUpdateInProgress = true;
            // Read before the asynchronous chain starts, so the result handler sees the
            // address-change flag as it was when the update began.
            boolean addressesChanged = manager.hasChange(UpdatedOrder.OrderChangeType.ADDRESSES);
            orderContentView.setUpdating(true);
            orderContentView.setOrderUpdatedNow(true);

            cancelPriceUpdate();
            if (isCrewChanged()) {
                logAccelerateEvent();
            }
            // The earlier crew subscription is disposed before the new update task is built, so
            // only one result path stays active.
            disposeCrewSubscription();

            Disposable task = DateFormatter.getInstance().loadTimeZone()
                    .map(given0 -> loadOrderCrewInfo(manager, (TaxophoneTimeZone) given0))
                    .flatMap(given0 -> onTimeZoneError(manager, (TaxophoneTimeZone) given0))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(given0 -> onOrderUpdated(this, manager, addressesChanged, (UpdatedOrder.UpdateResult) given0),
                            given0 -> onOrderUpdateError(this, (Throwable) given0));
            // The handle is kept in disposables together with the share-trip task, rather than in
            // crewSubscription.
            disposables.add(task);
        }
    }

    public void onCancelStateChanged(CancelState state) {
        if (cancelReasonsView != null
                && cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && OrderManager2.getInstance().isCancelAllowed()) {
            CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
            cancelReasonsView.setCancelState(state);
            collapsedHeight = bottomSheetContainer.getHeight();
            // In auction mode bottomOffset keeps its earlier value, and the main container height
            // is not sampled.
            if (order == null || !order.isInAuctionMode()) {
                bottomOffset = mainContainer.getHeight();
            }
            animateCancelExpand(createAnimationInfo(null), () -> hidePenaltyDialog());
        }
    }

    // ---- Status shown ---------------------------------------------------
    @Override
    public void onStatusShown() {
        // The abort dialog is shown at most once per activity instance. Status updates stop before
        // it appears.
        if (abortDialogShown) return;
        abortDialogShown = true;
        stopOrderStatusUpdates();

        CreatedOrder order = OrderManager2.getInstance().getCurrentOrder();
        // An empty reason is passed when there is no current order.
        String reason = order != null ? order.getAbortReason() : "";
        OrderAbortedDialog dialog = new OrderAbortedDialog();
        // The dialog cannot be dismissed with back or an outside tap, so leaving goes through
        // onAbortDialogClosed.
        dialog.setCancelable(false);
        dialog.setAbortReason(reason);
        dialog.setOnConfirmListener(() -> onAbortDialogClosed());
        dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
    }
}
