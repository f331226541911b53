package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreationResult;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.Animations;
import com.zenrenix.taxophone.utils.animation_utils.GestureAnimator;
import com.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.SlidingPanel;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewActionsView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewListView;
import com.zenrenix.taxophone.view.view.select_crew.CrewOptionsView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CrewStatusView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import alerts.AppAlertDialog;
import analytics.Analytics;
import appstate.AppStateProvider;
import callbacks.ScreenCallback;
import contacts.ContactPhoneProvider;
import dialogs.ChoiceDialog;
import dialogs.ConfirmationDialog;
import dialogs.InfoDialog;
import dialogs.MessageDialog;
import dialogs.OrderCostChangedDialog;
import dialogs.RoadEventDialog;
import helpers.PhoneCallHelper;
import ixmedex.ThemeHelper;
import java.util.List;
import java.util.concurrent.TimeUnit;
import logging.ErrorReporter;
import ordering.OrderSession;
import penalty.PenaltyManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import velvadex.VelvaDexRepository;
import screens.AnalyticsScreens;
import settings.AppSettings;
import textformat.PenaltyTextFormatter;
import states.AnimatingState;
import viewstate.CrewSearchMode;
import viewstate.MapMarker;
import viewstate.MarkersDisplayingType;
import states.OrderState;
import vtmgroup.VtmGroupManager;

/**
 * Screen that follows a placed order while a crew is searched for or chosen. Most view fields can
 * be null here, so methods copy a field into a local and null-check it before use.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewActionsView.Listener,
        OrderContentView.Listener, OrderMapView.Listener, MapViewTouchableLayer.TouchListener,
        CrewStatusView.Listener, SlidingPanel.Listener, CrewOptionsView.CloseListener,
        CrewOptionsView.SelectListener, ConfirmationDialog.Listener, InfoDialog.Callback, ChoiceDialog.Listener,
        ChatView.Listener, CrewPanelView.Listener, ScreenCallback, CrewListView.Listener, MainMenuView.Listener,
        GestureAnimator.Listener, MessageDialog.Listener, CrewInfoView.Listener {
    private View overlayView;
    private PinView pinView;
    private View mapButtonsView;
    private View queueNotificationView;
    private TextView queueNotificationTitle;
    private TextView queueNotificationMessage;
    private TextView queueNotificationButton;
    /**
     * Set once the user dismisses the queue notification. While set, the notification is never
     * shown again on this screen.
     */
    private boolean queueNotificationDismissed;
    private boolean queueNotificationShown;
    private boolean crewSuggestionActive;
    private boolean crewSelectedOnMap;
    private int crewCounter;
    /**
     * True from checkCrewAvailability until onOrderUpdated or onOrderUpdateError clears it.
     */
    private boolean orderUpdating;
    /**
     * One-shot flag. The next onOrderChanged restores the content view's state and then resets it.
     */
    private boolean pendingContentRestore;
    private CrewSearchMode searchMode;
    private ConstraintLayout rootLayout;
    private ViewGroup touchContainer;
    /**
     * Holds the marker display type that could not be applied yet because the chat panel was
     * showing or the content was expanded.
     */
    private MarkersDisplayingType pendingMarkersDisplayingType;
    private GestureAnimator gestureAnimator;
    private InterceptableFrameLayout interceptableContainer;
    private OrderContentView orderContentView;
    private CrewActionsView actionsView;
    private CrewStatusView statusView;
    private SlidingPanel accelerationPanel;
    private ChatView chatView;
    private CrewListView crewListView;
    private MainMenuView mainMenuView;
    private OrderMapView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts true. onCollapseAnimationEnd sets it back to true before it calls restoreLayout.
     */
    private boolean layoutRestored = true;

    /**
     * A null result, or a result without an order, only resets the action buttons. With an order,
     * the created flag and the pending order are stored before submitOrder runs.
     */
    private void onOrderCreationResult(OrderCreationResult result) {
        if (result != null && result.getOrder() == null) {
            actionsView.resetState();
        } else if (result != null && result.getOrder() != null) {
            AppSettings.getInstance().setOrderCreated(true);
            OrderSession.getInstance().setPendingOrder(result.getOrder());
            orderContentView.onOrderCreated();
            submitOrder();
        } else {
            actionsView.resetState();
        }
    }

    private void logPenaltyDialogShow() {
        Analytics.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    /**
     * Only a strictly positive penalty asks the user to confirm. Zero, a negative value or NaN
     * goes on to the cancel reasons if they are required, and otherwise cancels at once.
     */
    private void onCancelPenaltyReceived(double penalty) {
        if (penalty > 0.0) {
            showPenaltyDialog(getCurrentSearchMode());
        } else if (PenaltyManager.getInstance().isCancelReasonRequired()) {
            showCancelReasons(getCurrentSearchMode());
        } else {
            cancelOrder(getCurrentSearchMode());
        }
    }

    private void showReferralWarningIfNeeded() {
        if (hasReferralLink()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    public static void handleBackgroundError(Throwable error) {
        logBackgroundError(error);
    }

    static int getBottomPanelHeightOf(SelectCrewActivity activity) {
        return activity.getBottomPanelHeight();
    }

    private void dispatchTouchToContainer(MotionEvent event) {
        if (event != null) {
            ViewGroup touchContainer = this.touchContainer;
            if (touchContainer != null) {
                touchContainer.dispatchTouchEvent(event);
            }
        }
    }

    private void initMainMenuView() {
        mainMenuView = new MainMenuView(this);
        mainMenuView.setListener(this);
        mainMenuView.setDisplayMode(MainMenuView.DisplayMode.SELECT_CREW);
        mainMenuView.setClickable(true);
        mainMenuView.setFocusable(true);
    }

    /**
     * The caller's listener runs before the layout is restored. The content view and the map are
     * refreshed last, so they see the restored layout.
     */
    private void onCollapseAnimationEnd(Animations.EndListener listener) {
        clearAnimations();
        if (listener != null) {
            listener.onEnd();
        }
        layoutRestored = true;
        restoreLayout();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.onCollapsed();
        }
        OrderMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * The result value is not read. Any completed update hides the progress and refreshes the
     * crews.
     */
    private void onOrderUpdated(Boolean result) {
        hideUpdatingProgress();
        refreshCrews();
        orderUpdating = false;
    }

    private void refreshControls() {
        updateButtons();
        updateChatButton();
        updateHint();
    }

    /**
     * A non-empty message is read as a numeric error code, and every code except 104 is retried.
     * With no message, the error is retried only when it is not a connection error.
     */
    private boolean shouldRetry(Throwable error) {
        String message = error.getMessage();
        if (message != null && !error.getMessage().isEmpty()) {
            // Error code 104 is not retried
            return Integer.parseInt(error.getMessage()) != 104;
        }
        return !isConnectionError(error);
    }

    /**
     * Does nothing unless the content, list, overlay and status views all exist. It also does
     * nothing when the content's animating state is null.
     */
    private void toggleCrewList() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && this.crewListView != null && overlayView != null && statusView != null) {
            // The list is hidden and the content is not collapsed, so the content is collapsed
            // first and the list is requested when that finishes.
            if (orderContentView.getAnimatingState() != null
                    && this.orderContentView.getAnimatingState() != AnimatingState.COLLAPSED
                    && !this.crewListView.isDisplayed()) {
                collapseContentThen(() -> onCrewListRequested());
            } else {
                CrewListView crewListView = this.crewListView;
                // The list is showing and the content is not maximized, so the status view is
                // prepared before the content is maximized.
                if (crewListView != null && this.orderContentView != null && crewListView.isDisplayed()
                        && this.orderContentView.getAnimatingState() != null
                        && this.orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
                    statusView.prepareExpand();
                    animateMaximize(createAnimationParams(null), () -> onContentMaximized());
                }
            }
        }
    }

    private void logScreenView() {
        Analytics.getInstance().logScreen(this, AnalyticsScreens.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * The dialog cannot be cancelled, so the user must accept or decline. Both buttons dismiss
     * pendingDialog and null it, so it is never dismissed twice.
     */
    private void showOrderCostChangedDialog() {
        DialogFragment dialog = new OrderCostChangedDialog(getOrderInfo(), new OrderCostChangedDialog.Listener() {
            @Override
            public void onAccept() {
                if (SelectCrewActivity.this.pendingDialog != null) {
                    SelectCrewActivity.this.pendingDialog.dismiss();
                    SelectCrewActivity.this.pendingDialog = null;
                }
                SelectCrewActivity activity = SelectCrewActivity.this;
                // The order info is refreshed and the cost change is marked as accepted before the
                // order is submitted again.
                activity.orderInfo = activity.getOrderInfo();
                OrderSession.getInstance().setCostChangeAccepted(true);
                SelectCrewActivity.this.submitOrder();
            }

            @Override
            public void onDecline() {
                if (SelectCrewActivity.this.pendingDialog != null) {
                    SelectCrewActivity.this.pendingDialog.dismiss();
                    SelectCrewActivity.this.pendingDialog = null;
                }
                SelectCrewActivity.this.onOrderCostDialogClosed();
            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        registerDialog(dialog, this::onOrderCostDialogClosed);
    }

    public static Publisher retryWithDelayFor(SelectCrewActivity activity, Flowable source) {
        return activity.retryWithDelay(source);
    }

    static void onOrderCreationResultOf(SelectCrewActivity activity, OrderCreationResult result) {
        activity.onOrderCreationResult(result);
    }

    /**
     * The hint and controls are hidden before the collapse animation starts. The listener runs
     * only after the animation ends.
     */
    private void startContentCollapse(Animations.EndListener listener) {
        statusView.hideHint();
        statusView.hideControls();
        onCollapseStarted();
        animateCollapse(createAnimationParams(null), () -> onContentCollapsed(listener));
    }

    private void initGestureAnimator() {
        gestureAnimator = new GestureAnimator(this);
    }

    /**
     * Ignored while the chat panel is fully visible. Updates stop before the next screen opens,
     * and this activity finishes so it is not left behind it.
     */
    private void onCurrentOrdersClick(View view) {
        ChatView chatView = this.chatView;
        if (chatView != null && chatView.getDisplayState() != SlidingPanel.DisplayState.VISIBLE) {
            stopUpdates();
            CurrentOrdersActivity.start(this, getCurrentOrderId());
            finish();
        }
    }

    /**
     * The dialog is chosen by error type. In every branch the error is reported and orderUpdating
     * is cleared last.
     */
    private void onOrderUpdateError(Throwable error) {
        if (error instanceof OrderErrors.CostChangedException) {
            showOrderCostChangedDialog();
        } else if (error instanceof OrderErrors.UpdateRejectedException) {
            showUpdateRejectedDialog();
        } else {
            showOrderErrorDialog();
        }
        onOrderUpdateFailed();
        ErrorReporter.getInstance().report(error);
        orderUpdating = false;
    }

    private void onFinishOrderError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        if (canShowMessages()) {
            showSnackbar(rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    private Publisher pollOrderUpdates(OrderSession session, Long tick) {
        return session.observeOrderUpdates().retry(error -> shouldRetryUpdates(this, (Throwable) error)).subscribeOn(Schedulers.io());
    }

    /**
     * A road-event id of -1 means the marker has no road event. Every non-null event whose id
     * matches opens its own dialog.
     */
    private void onMarkerClick(MapMarker marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            List list = VelvaDexRepository.getInstance().getEvents();
            if (!list.isEmpty()) {
                for (RoadEvent event : (List<RoadEvent>) list) {
                    if (event != null && event.getId() == marker.getRoadEventId()) {
                        RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    private void logCrewSelectOnMap() {
        Analytics.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    /**
     * Shown at most once: the local flags and the session-wide flag all block a repeat. The
     * session flag is set as soon as the notification animates in.
     */
    private void showOrderInQueueNotification() {
        if (!queueNotificationDismissed && !queueNotificationShown
                && !OrderSession.getInstance().isQueueNotificationShown()) {
            queueNotificationTitle.setText(R.string.dialog_alert_title);
            queueNotificationMessage.setText(R.string.order_in_queue_snackbar_msg);
            queueNotificationButton.setText(R.string.app_error_dialog_btn);
            queueNotificationButton.setOnClickListener(view -> onQueueNotificationClick(view));
            queueNotificationButton.setTextColor(ContextCompat.getColor(this, R.color.accent));
            if (!queueNotificationShown) {
                queueNotificationShown = true;
                VisibilityAnimator.animate(queueNotificationView, true, null);
                VisibilityAnimator.animate(queueNotificationTitle, true, null);
                VisibilityAnimator.animate(queueNotificationMessage, true, null);
                VisibilityAnimator.animate(queueNotificationButton, true, null);
                OrderSession.getInstance().setQueueNotificationShown();
            }
        }
    }

    public static TaxophoneTimeZone applyTimeZoneFor(OrderSession session, TaxophoneTimeZone zone) {
        return applyTimeZone(session, zone);
    }

    public static SingleSource toCostRequestFor(OrderPreliminaryInfo info) {
        return toCostRequest(info);
    }

    static void refreshSuggestedCrewOf(SelectCrewActivity activity) {
        activity.refreshSuggestedCrew();
    }

    /**
     * A missing order or an order id of 0 means no order exists on the server yet, so plain
     * AUTO_SEARCH is used. Otherwise the mode for an existing order is used.
     */
    private void showAutoSearchState() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            this.orderContentView.showAutoSearch();
            this.orderContentView.refresh();
        }
        CrewStatusView statusView = this.statusView;
        if (statusView != null) {
            showInContainer(R.id.select_crew_activity_bottom_container, statusView);
            CreatedOrder order = OrderSession.getInstance().getCreatedOrder();
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                setSearchMode(CrewSearchMode.AUTO_SEARCH_FOR_EXISTING_ORDER);
            } else {
                setSearchMode(CrewSearchMode.AUTO_SEARCH);
            }
            updateStatusPanel();
        }
        // The hint needs a created order and a mode other than AUTO_SEARCH. A created order with
        // id 0 therefore gets no hint.
        if (OrderSession.getInstance().getCreatedOrder() != null && searchMode != CrewSearchMode.AUTO_SEARCH) {
            showAutoSearchHint();
        }
        if (mapView != null) {
            ChatView chatView = this.chatView;
            // The ripple markers are applied, and map interaction is turned off, only while the
            // chat is hidden and the content is not expanded. Otherwise the type is kept in
            // pendingMarkersDisplayingType.
            if (chatView != null && chatView.getDisplayState() == SlidingPanel.DisplayState.HIDDEN
                    && !this.orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                pendingMarkersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void showCallRequestSent() {
        if (canShowMessages()) {
            showSnackbar(rootLayout, R.string.select_crew_activity_call_request_send, false);
        }
    }

    private void onSelectionCleared() {
        clearSelection();
        logSelectionCleared();
    }

    private void refreshOrderContent() {
        orderContentView.refresh();
    }

    /**
     * order must not be null, because its suggested crew and orders count are read.
     */
    private void onOrderChanged(OrderSession session, CreatedOrder order) {
        CrewStatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.setWaitForUpdateComplete(false);
        }
        // The suggestion is switched on only on a change from inactive to active. An active
        // suggestion whose order has no suggested crew is cleared in the session, and the local
        // flag stays true until the next change.
        if (!crewSuggestionActive && session.isCrewSuggestionActive()) {
            crewSuggestionActive = session.isCrewSuggestionActive();
            updateButtons();
            refreshSuggestedCrew();
        } else if (crewSuggestionActive && order.getSuggestedCrew() == null) {
            session.clearCrewSuggestion();
        } else {
            crewSuggestionActive = session.isCrewSuggestionActive();
        }
        CreatedOrder createdOrder = session.getCreatedOrder();
        if (createdOrder != null) {
            applyOrder(createdOrder);
        }
        SlidingPanel accelerationPanel = this.accelerationPanel;
        // The acceleration panel is refreshed, and acceleration re-allowed, only while that panel
        // is visible.
        if (accelerationPanel != null && accelerationPanel.getDisplayState() == SlidingPanel.DisplayState.VISIBLE) {
            this.accelerationPanel.refresh();
            this.accelerationPanel.setCanAccelerate(true);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            if (pendingContentRestore) {
                pendingContentRestore = false;
                orderContentView.restoreState();
            }
            this.orderContentView.refresh();
            if (this.orderContentView.isLoading()) {
                this.orderContentView.setLoading(false);
            }
        }
        CrewListView crewListView = this.crewListView;
        if (crewListView != null && crewListView.isDisplayed()) {
            this.crewListView.refresh();
        }
        updateOrdersCounter(order.getOrdersCount());
    }

    private void logSelectCrewScreenOpen() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void showUpdateOrderError() {
        new AppAlertDialog.Builder(this).setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.update_order_error_message)
                .setNegativeButton(R.string.app_ok, null).setCancelable(false)
                .show(AppAlertDialog.Builder.defaultStyle());
    }

    public static SingleSource registerDeviceFor(SelectCrewActivity activity, DeviceInfo info) {
        return activity.registerDevice(info);
    }

    private void requestAuction(AuctionRequestParam param) {
        Disposable disposable = OrderSession.getInstance().requestAuction(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onAuctionRequested(this, (Boolean) result),
                        error -> onAuctionRequestFailed(this, (Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Unlike checkCrewAvailability, this neither submits the order nor subscribes to order
     * updates. It only switches the views and starts status updates.
     */
    private void showCrewAvailabilityCheck() {
        if (crewSelectedOnMap) {
            crewSelectedOnMap = false;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            this.orderContentView.refresh();
        }
        if (statusView != null) {
            boolean crewChoiceAllowed = OrderSession.getInstance().isCrewChoiceAllowed();
            CreatedOrder order = OrderSession.getInstance().getCreatedOrder();
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // The crew search is shown only for a non-null state other than these four. A null
                // state shows nothing.
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    statusView.showCrewSearch(isCrewSearchMode(), crewChoiceAllowed);
                }
                // Auto search is turned off before status updates start, in both branches.
                if (OrderSession.getInstance().getOrderOptions() != null) {
                    OrderSession.getInstance().getOrderOptions().setUseAutoSearch(false);
                }
                startStatusUpdates();
            } else {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY);
                statusView.showCrewSearch(isCrewSearchMode(), crewChoiceAllowed);
                if (OrderSession.getInstance().getOrderOptions() != null) {
                    OrderSession.getInstance().getOrderOptions().setUseAutoSearch(false);
                }
                startStatusUpdates();
            }
            showInContainer(R.id.select_crew_activity_bottom_container, statusView);
        }
        if (mapView != null) {
            // Bottom padding is applied only when it is needed. The map is refreshed either way.
            if (isBottomPaddingNeeded()) {
                mapView.setBottomPadding(computeBottomPadding());
            }
            mapView.refresh();
        }
    }

    private void subscribeToStateChanges() {
        Observable states = AppStateProvider.getInstance().observeState().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onState = state -> onStateChanged(this, (Boolean) state);
        ErrorReporter reporter = ErrorReporter.getInstance();
        Disposable disposable = states.subscribe(onState, error -> reporter.report((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Only a callback-request failure falls back to a direct call: first the driver's phone, then
     * the contact phone for the current VTM, then a snackbar. Every error is reported.
     */
    private void onCallRequestError(Throwable error) {
        if (error instanceof OrderManager.CallbackRequestException) {
            VtmInfo info = VtmGroupManager.getInstance().getCurrentVtm();
            if (!TextUtils.isEmpty(getDriverPhone())) {
                PhoneCallHelper.call(this, getDriverPhone());
            } else if (!TextUtils.isEmpty(ContactPhoneProvider.getInstance().getPhone(info))) {
                PhoneCallHelper.call(this, ContactPhoneProvider.getInstance().getPhone(info));
            } else if (canShowMessages()) {
                showSnackbar(rootLayout, R.string.select_crew_no_phone_exits, false);
            }
        }
        ErrorReporter.getInstance().report(error);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * The list view is created and the content is marked MAXIMIZED before the list is added to the
     * container.
     */
    private void openCrewList() {
        initCrewListView();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingState.MAXIMIZED);
        }
        onCrewListOpened();
        addToContainer(interceptableContainer, crewListView);
        showStatusPanel();
        CrewStatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.updateControls(isCrewSearchMode());
        }
    }

    private static boolean isConnectionErrorOf(SelectCrewActivity activity, Throwable error) {
        return activity.isConnectionError(error);
    }

    private void logShareTrip() {
        Analytics.getInstance().logEvent("on_share_trip", new Bundle());
    }

    /**
     * The dialog cannot be cancelled. "Yes" cancels in the mode passed in, and the show event is
     * logged after the dialog is displayed.
     */
    private void showPenaltyDialog(CrewSearchMode mode) {
        double penalty = PenaltyManager.getInstance().getPenaltyCost();
        new AppAlertDialog.Builder(this).setTitle(R.string.dialog_alert_title)
                .setMessageText(PenaltyTextFormatter.format(penalty))
                .setNegativeButton(R.string.app_no, this::onPenaltyDeclined)
                .setPositiveButton(R.string.app_yes, () -> cancelWithPenalty(mode)).setCancelable(false)
                .show(AppAlertDialog.Builder.defaultStyle());
        logPenaltyDialogShow();
    }

    public static void handleStatusErrorFor(CrewStatusView.Callback callback, Throwable error) {
        handleStatusError(callback, error);
    }

    public static void applyTextFor(SelectCrewActivity activity, String text) {
        activity.applyText(text);
    }

    /**
     * The map-selection event is logged and marked as user interaction once, then the flag is
     * reset so a later check does not log it again.
     */
    private void checkCrewAvailability() {
        orderUpdating = true;
        if (crewSelectedOnMap) {
            Analytics.getInstance().markUserInteraction();
            logCrewSelectOnMap();
            crewSelectedOnMap = false;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            this.orderContentView.refresh();
        }
        if (statusView != null) {
            boolean crewChoiceAllowed = OrderSession.getInstance().isCrewChoiceAllowed();
            CreatedOrder order = OrderSession.getInstance().getCreatedOrder();
            // An order id of 0 means the order is new: it is submitted before status updates
            // start. An existing order is followed by subscribing to its updates instead.
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    statusView.showCrewSearch(isCrewSearchMode(), crewChoiceAllowed);
                }
                if (OrderSession.getInstance().getOrderOptions() != null) {
                    OrderSession.getInstance().getOrderOptions().setUseAutoSearch(false);
                }
                subscribeToOrderUpdates();
                startStatusUpdates();
            } else {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY);
                statusView.showCrewSearch(isCrewSearchMode(), crewChoiceAllowed);
                if (OrderSession.getInstance().getOrderOptions() != null) {
                    OrderSession.getInstance().getOrderOptions().setUseAutoSearch(false);
                }
                submitOrder();
                startStatusUpdates();
            }
            showInContainer(R.id.select_crew_activity_bottom_container, statusView);
        }
        OrderMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void initCurrentLocationButton() {
        mapButtonsView.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> onCurrentLocationClick(view));
        // The icon tint follows the current theme: the dark colour in dark theme, the normal
        // colour otherwise.
        int colorRes = ThemeHelper.isDarkTheme(this) ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
        Drawable drawable = BitmapUtils.tintDrawable(this, R.drawable.icon_pointer_active, colorRes);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
    }

    private void onCallRequestSent() {
        if (canShowMessages()) {
            showSnackbar(rootLayout, R.string.select_crew_activity_call_request_send, false);
        }
    }

    // Card payment results need no handling on this screen
    private static void onCardPaymentReceived(CardPayment payment) {}

    private void enableStatusButtons() {
        CrewStatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.setButtonsEnabled(true);
        }
    }

    private Publisher repeatWithDelay(Flowable source) {
        // 3000 with MILLISECONDS is a 3-second delay. Whether an error is handled is decided by
        // shouldRetryPolling.
        return source.filter(error -> shouldRetryPolling(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }
}
