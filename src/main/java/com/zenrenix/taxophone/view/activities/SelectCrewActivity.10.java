package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidation;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.SlidingPanelView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.CrewMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.ActionPanelView;
import com.zenrenix.taxophone.view.view.select_crew.BackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewListView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderOptionsView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPanel;

import anim.AnimationTrigger;

import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import states.ContainerState;
import containers.PanelState;

import dialogs.AttributeDialog;
import dialogs.ChoiceDialog;
import dialogs.InfoDialog;
import dialogs.MessageDialog;

import features.FeatureFlags;

import time.DateFormatter;

import app.ui.base.SwipeGestureDetector;

import logging.ErrorLogger;

import modes.OrderMode;

import orders.OrderManager2;

import payment.PaymentManager;

import app.requirements.RequirementsManager;

import velvadex.VelvaDexManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.SingleSource;

public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewPanel.Listener, OrderContentView.Listener, CrewMapView.Listener, MapViewTouchableLayer.TouchListener,
        CrewListView.Listener, SlidingPanelView.Listener, ActionPanelView.ActionListener, ActionPanelView.StateListener, MessageDialog.Listener, ChoiceDialog.Listener, InfoDialog.Listener,
        ChatView.Listener, OrderOptionsView.Listener, events.OrderEventListener, BackgroundView.Listener, MainMenuView.Listener, com.zenrenix.taxophone.utils.animation_utils.SequenceAnimator.Listener, dialogs.NoticeDialog.Listener, CrewInfoView.Listener {

    private io.reactivex.rxjava3.disposables.Disposable timerSubscription;
    private ComplexAnimatorController animatorController;
    private AnimationRunner animationQueue;
    private SwipeGestureDetector dialogController;

    private io.reactivex.rxjava3.disposables.Disposable crewsSubscription;
    /**
     * Every subscription is added here so they can be disposed together.
     */
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    /**
     * Static and written by each launch method just before startActivity. True only when launched
     * from the menu.
     */
    private static boolean fastTransition;
    private float sheetOffset;
    private int bottomContainerHeight;

    private io.reactivex.rxjava3.disposables.Disposable auctionDisposable;
    private int crewCounter;
    private OrderMode orderMode;

    private BackgroundView backgroundView;
    private MapViewTouchableLayer mapLayer;
    private CrewMapView mapView;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer2;
    private OrderContentView orderContentView;
    private SlidingPanelView accelerationPanel;
    private ActionPanelView actionPanel;
    private ChatView chatView;
    private CrewListView crewListView2;
    private MainMenuView mainMenuView;

    private View loadingView;
    private ProgressBar fundsFillingProgress;
    private TextView loadingText;
    private String chatOrderKey;

    private View overlayView;

    private PinView pinView;
    private FooterButtonView footerButton;

    private FrameLayout imageContainer;
    private ImageView iconImageView;

    private Handler delayHandler;
    private Runnable delayedRunnable;

    private boolean orderStateReceived;

    private boolean activeOrderToken;
    private boolean contentExpandPending;
    private boolean crewSelectionDone;
    private boolean activityPaused;
    private boolean awaitingStateCheck;
    private boolean crewAvailabilityChecked;
    private PanelState crewState;

    private boolean doneClicked;

    private boolean canSwipeUp = false;

    /**
     * Static, so a callback set by a launch method reaches the instance that is started. Weak, so
     * holding it does not keep the caller alive.
     */
    private static WeakReference<BaseActivity.Callback> finishCallback;
    private static WeakReference<BaseActivity.Callback> activityRef;

    public static void launchWithCallback(Context context, BaseActivity.Callback link) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        fastTransition = false;
        finishCallback = new WeakReference<>(link);
        context.startActivity(intent);
    }

    public static SingleSource lambda$made$198(OrderManager2 orderState, TaxophoneTimeZone timeZone) {
        return getOrderPrice(orderState, timeZone);
    }

    public static Long lambda$made$199(SelectCrewActivity self, Long tick) {
        return self.toggleChatCounterStyle(tick);
    }

    /**
     * Invokes the stored callback at most once, because the reference is cleared after use. If the
     * target has already been collected, nothing runs.
     */
    private void runFinishCallback() {
        if (finishCallback != null) {
            BaseActivity.Callback temp = finishCallback.get();

            if (temp != null) {
                temp.invoke();
                finishCallback.clear();
            }
        }
    }

    /**
     * The display type and animation are reset before hiding, so the next show starts in
     * UPDATE_ORDER mode without animation.
     */
    private void hidePinView() {
        if (pinView != null) {
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setAnimated(false);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * Alpha is restored to 1 so the views appear opaque when shown again after a fade.
     */
    private void resetOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0f);
        }

        if (bottomContainer2 != null) {
            bottomContainer2.setVisibility(View.GONE);
        }

        if (crewListView2 != null) {
            crewListView2.setAlpha(1.0f);
        }
    }

    /**
     * Only the pending sum decides: any amount above zero throws, and zero or negative passes.
     */
    private void validatePreliminaryInfo(OrderPreliminaryInfo info) throws OrderValidation.InvalidOrderException {
        double sum = getPendingSum();
        if (sum > 0) {
            throw new OrderValidation.InvalidOrderException();
        }
    }

    /**
     * The list is put into its wait state and its auction controls are turned off before the price
     * is sent.
     */
    private void onDoneClick(View view) {
        if (crewListView2 != null) {
            crewListView2.setWaitForUpdateComplete(true);
            crewListView2.updateAuctionControls(false);
        }

        submitUpdatedPrice();
        logMyPriceEditEvent();
    }

    /**
     * The message is read as a numeric code, and only code 104 reloads the crew list, shows the
     * status and clears the session. A null or empty message skips parsing. A non-numeric message
     * logs the NumberFormatException. The original error is always logged last, whatever the code.
     */
    private void handleError3(Throwable error) {
        String msg = error.getMessage();
        if (msg != null && !msg.isEmpty()) {
            try {
                int code = Integer.parseInt(msg);
                if (code == 104) {
                    loadCrewList();
                    onStatusShown();
                    clearOrderSession();
                }
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Views are hidden and the chat is closed before manager state is cleared. The crew list is
     * told about the cancellation before completeOrder and cleanupOnPause run. crewListView2 must
     * already be bound here.
     */
    private void clearOrderState() {
        hideOrderViews2();

        if (chatView != null && chatView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
            closeChat();
        }

        OrderManager2.getInstance().clearCrewSelection();
        RequirementsManager.getInstance().clearCache();
        OrderManager2.getInstance().clearPreliminaryInfo();
        OrderManager2.getInstance().clearOrderData();
        OrderManager2.getInstance().clearOrderCache();
        crewListView2.onOrderCancelled();
        completeOrder();
        cleanupOnPause();
    }

    /**
     * The current crew is cleared even when the crew list is null or empty, or no crew is current.
     */
    private void removeCrewInfo() {
        CrewInfo current = OrderManager2.getInstance().getCurrentCrew();
        List<CrewInfo> crews = AppConfig.getInstance().getCrewList();
        if (crews != null && !crews.isEmpty() && current != null) {
            crews.remove(current);
        }

        OrderManager2.getInstance().setCurrentCrew(null);
    }

    /**
     * The first callback is the finish callback. The second is stored in activityRef.
     */
    public static void launchWithTwoCallbacks(Context ctx, BaseActivity.Callback cb1, BaseActivity.Callback cb2) {
        Intent intent = new Intent(ctx, SelectCrewActivity.class);
        fastTransition = false;
        finishCallback = new WeakReference<>(cb1);
        activityRef = new WeakReference<>(cb2);
        ctx.startActivity(intent);
    }

    public static void lambda$made$201(SelectCrewActivity self, Throwable err) {
        self.handleError3(err);
    }

    /**
     * The panel is made visible before the queues are built, so the expand animation has a visible
     * target.
     */
    private void animateExpand(AnimationTrigger trigger, AnimationHelper.OnEndListener listener) {
        accelerationPanel.setDisplayState(SlidingPanelView.DisplayState.VISIBLE);
        prepareAnimation();

        final Queue hide = animatorController.buildQueue(trigger, true, null);
        Queue show = animatorController.buildAnimationQueue(trigger, ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                () -> onAccelerateExpandStarted(),
                () -> resetOrderViews());
        animationQueue.run(show, hide, listener);
    }

    private void updatePlaceHolders() {
        OrderManager2 mgr = OrderManager2.getInstance();
        UncreatedOrder uncreated = mgr.getUncreatedOrder();
        CreatedOrder created = mgr.getCreatedOrder();

        // When restoring, an assigned crew takes precedence over a prior order, and a prior order
        // over state "new". Any other state, or no created order, leaves the placeholders
        // unchanged.
        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (created != null) {
                if (created.getAssignedCrew() != null) {
                    orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.ORDER_STATE);
                } else if (created.isPrior()) {
                    orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else if (created.getState() != null && created.getState().equals("new")) {
                    orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
                }
            }
        } else if (orderMode == OrderMode.CREATING_NEW_ORDER) {
            if (uncreated.isPrior()) {
                orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            if (uncreated.isPrior()) {
                orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
    }

    /**
     * Empties the block but leaves it visible, ready for new content.
     */
    private void clearBottomBlock() {
        if (bottomContainer2 != null) {
            bottomContainer2.removeAllViews();
            bottomContainer2.setVisibility(View.VISIBLE);
        }
    }

    private static SingleSource observeTimeZone(OrderManager2 orderManager2, OrderPreliminaryInfo info) {
        return orderManager2
                .getCurrentOrderSingle()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
    }

    private void setupViews() {
        setupTouchListeners();

        backgroundView.getBlackBackground().setAlpha(1.0f);
        footerButton.setOnClickListener(view -> onDoneClick(view));
        refreshOrderDisplay();
    }

    private void showActionPanel() {
        if (actionPanel != null) {
            actionPanel.setVisibility(View.VISIBLE);
            actionPanel.setAlpha(1.0f);
        }
    }

    private static boolean isConnectionError(SelectCrewActivity self, Throwable err) {
        return self.isNetworkError(err);
    }

    /**
     * Unlike resetCrewsAndReload, this keeps preliminary info, order data, auction state and crew
     * cache.
     */
    private void resetAndReload() {
        hideOrderViews2();

        OrderManager2.getInstance().clearCrewSelection();
        RequirementsManager.getInstance().clearCache();
        OrderManager2.getInstance().resetOrderState();
        OrderManager2.getInstance().resetCrewState();
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().clearPaymentState();
        OrderManager2.getInstance().clearRoutes();
        clearOrderNotifications();
        cancelOrderRequests();
        executeRequest(() -> hideCrewPanel(), e -> handleUpdateError(e));
    }

    /**
     * Acts only when both are set. It nulls both, so repeated calls do nothing.
     */
    private void cancelDelayedRunnable() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    /**
     * The null check keeps a single one-second ticker. Each tick goes to toggleChatCounterStyle on
     * the main thread.
     */
    private void startTimer() {
        if (timerSubscription == null) {
            timerSubscription = io.reactivex.rxjava3.core.Flowable.interval(1L, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .map(tick -> lambda$made$199(this, tick))
                    .subscribe(tick -> lambda$made$117(tick),
                            ErrorLogger.getInstance()::logError);

            disposables.add(timerSubscription);
        }
    }

    public static void lambda$made$205(SelectCrewActivity self, Throwable err) {
        self.handleLoadError(err);
    }

    public static void lambda$made$206(SelectCrewActivity self, Throwable err) {
        self.onCancelOrderError(err);
    }

    public static void lambda$made$207(SelectCrewActivity self, OrderManager2 orderManager, CreatedOrder order) {
        self.onOrderCreated(orderManager, order);
    }

    /**
     * Runs only while the bottom block is not visible, so repeated calls do not restart the
     * expansion. Nothing needs hiding, so the hide queue is empty.
     */
    private void animateBottomBlockExpand(AnimationTrigger trigger, AnimationHelper.OnEndListener listener) {
        if (bottomContainer2.getVisibility() != View.VISIBLE) {
            final Queue hide = animatorController.createEmptyQueue();
            final Queue show = animatorController.buildAnimationQueue(trigger,
                    ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                    () -> clearBottomBlock(),
                    () -> onBottomBlockHidden());

            animationQueue.run(show, hide, listener);
        }
    }

    private void observeSettingsFlag() {
        io.reactivex.rxjava3.disposables.Disposable sub = FeatureFlags.getInstance()
                .observeFlag()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(flag -> lambda$made$38(this, flag),
                        ErrorLogger.getInstance()::logError);

        disposables.add(sub);
    }

    private void onBottomBlockHidden() {
        fadeContent(bottomContainer2, crewListView2);
    }

    private static boolean isOrderCreationError(SelectCrewActivity self, Throwable err) {
        return self.isNetworkError(err);
    }

    /**
     * Both flags are set before the handler runs, so the handler already sees the click as done.
     */
    private void onDoneClickWithAction(Runnable handler, View view) {
        doneClicked = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        handler.run();
    }

    /**
     * Each upstream error goes through lambda$made$113 before the 3000 ms (3 s) step.
     */
    private org.reactivestreams.Publisher withTimeout(io.reactivex.rxjava3.core.Flowable upstream) {
        return upstream
                .filter(err -> lambda$made$113(this, (Throwable) err))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The widest reset: it also clears auction, crew cache, payment and routes. The restored views
     * are hidden after the request is issued.
     */
    private void resetCrewsAndReload() {
        hideOrderViews2();

        if (chatView != null && chatView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
            closeChat();
        }

        OrderManager2.getInstance().clearCrewSelection();
        RequirementsManager.getInstance().clearCache();
        OrderManager2.getInstance().clearPreliminaryInfo();
        OrderManager2.getInstance().clearOrderData();
        OrderManager2.getInstance().clearOrderCache();
        OrderManager2.getInstance().resetOrderState();
        OrderManager2.getInstance().resetCrewState();
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().clearAuctionState();
        OrderManager2.getInstance().clearCrewCache();
        OrderManager2.getInstance().clearPaymentState();
        OrderManager2.getInstance().clearRoutes();
        executeRequest(() -> resumeCrewSearch(), e -> handleError(e));
        hideRestoredViews();
    }

    private void subscribePreliminaryInfo() {
        io.reactivex.rxjava3.disposables.Disposable sub = OrderManager2.getInstance()
                .observePreliminaryInfo()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(info -> lambda$made$132(this, info),
                        err -> lambda$made$17(this, err));

        disposables.add(sub);
    }

    /**
     * Sets no callbacks, so references stored by an earlier launch stay in place.
     */
    public static void launchFromMenu(Context ctx) {
        Intent intent = new Intent(ctx, SelectCrewActivity.class);
        fastTransition = true;
        ctx.startActivity(intent);
    }

    private void cancelCurrentOrder() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            OrderManager2.getInstance().cancelOrder(order.getOrderId());
        }
    }

    /**
     * Alpha and backgrounds are restored and the action panel made visible before the queues are
     * built. The hide queue shows the loading overlay.
     */
    private void animateCancelExpand(AnimationTrigger trigger, AnimationHelper.OnEndListener listener) {
        mainContainer.setAlpha(1.0f);
        resetBackgrounds();
        actionPanel.setDisplayState(SlidingPanelView.DisplayState.VISIBLE);

        // Captured before prepareAnimation, so it reflects whether the content was visible and
        // expandable before the animation started.
        contentExpandPending = orderContentView.getVisibility() == View.VISIBLE &&
                orderContentView.isExpandable();

        prepareAnimation();

        final Queue hide = animatorController.buildQueue(trigger, true,
                () -> showLoadingView());

        Queue show = animatorController.buildAnimationQueue(trigger,
                ComplexAnimatorController.Animation.CANCEL_EXPAND,
                () -> showActionPanel(),
                () -> hideOrderViews3());

        animationQueue.run(show, hide, listener);
    }

    /**
     * getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling it
     * twice. The cast drops the fraction, so 27.5 px becomes 27.
     */
    private void bindFundsFillingViews() {
        loadingView = findViewById(R.id.funds_filling_shadow);
        loadingView.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));
        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);

        loadingText = findViewById(R.id.funds_filling_transfer_progress_msg);
        loadingText.setText(R.string.auction_wait_msg);

        int textSize = (int)getResources().getDimension(R.dimen.semi_extra_large_text_size);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void showLoadingView() {
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setAlpha(1.0f);
    }

    /**
     * Same shape as withTimeout, but errors go through lambda$made$159.
     */
    private org.reactivestreams.Publisher withCrewTimeout(io.reactivex.rxjava3.core.Flowable upstream) {
        return upstream
                .filter(err -> lambda$made$159(this, (Throwable) err))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Content moves back into the main container before the panels are restored. canSwipeUp is
     * reset last.
     */
    private void hideCrewInfoAndReset() {
        moveContent(mainContainer, orderContentView);
        restorePanels();
        accelerationPanel.setDisplayState(SlidingPanelView.DisplayState.HIDDEN);
        onAttach();
        canSwipeUp = false;
    }

    /**
     * Road events are enabled on every update. The map redraws only while the chat is hidden and
     * an order token is active.
     */
    private void onCrewsUpdated(List<CrewInfo> crews) {
        VelvaDexManager.getInstance().setEnabled(true);

        if (mapView != null && chatView != null && chatView.getDisplayState() == SlidingPanelView.DisplayState.HIDDEN && activeOrderToken) {
            mapView.requestRedraw();
            mapView.onContentReady();
        }
    }

    /**
     * Only the requirements cache and order notifications are cleared. Manager state is kept
     * before pausing the crew search.
     */
    private void resetAndReloadCrews() {
        hideOrderViews2();

        RequirementsManager.getInstance().clearCache();
        clearOrderNotifications();
        cancelOrderRequests();
        executeRequest(() -> pauseCrewSearch(), err -> handleLoadError2(err));
    }

    /**
     * Reset before subscribing, so each new subscription starts from false.
     */
    private void subscribeToOrderState() {
        orderStateReceived = false;
        io.reactivex.rxjava3.disposables.Disposable sub = OrderManager2.getInstance()
                .getSettingsFlag()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(flag -> lambda$made$68(this, flag),
                        err -> lambda$made$73(err));

        disposables.add(sub);
    }

    /**
     * At most one crew subscription: a second call returns while one exists. When selecting is
     * allowed and the order is not new, the order-specific source is used if an order was created,
     * otherwise the new-order source. Otherwise crews are fetched only when config has none. With
     * no source, crewsSubscription stays null, so a later call can try again.
     */
    private void loadCrews() {
        if (crewsSubscription != null) return;

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        AppConfig config = AppConfig.getInstance();

        io.reactivex.rxjava3.core.Flowable source = null;

        if (isSelectingCrewAllowed() && !isOrderNew()) {
            if (order != null) {
                source = config.getCrewsForOrder();
            } else {
                source = config.getCrewsForNewOrder();
            }
        } else if (!config.hasCrews()) {
            source = config.getCrews();
        }

        if (source != null) {
            crewsSubscription = source
                    .retryWhen(upstream -> lambda$made$166(this, (io.reactivex.rxjava3.core.Flowable) upstream))
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(crews -> lambda$made$81(this, (List) crews),
                            err -> lambda$made$46((Throwable) err));

            disposables.add(crewsSubscription);
        }
    }

    public static void lambda$made$213(SelectCrewActivity self, List crews) {
        self.onCrewsUpdated(crews);
    }

    public static boolean lambda$made$214(SelectCrewActivity self, Throwable err) {
        return shouldRetry(self, err);
    }

    /**
     * Skipped when the content view is missing or already expanded. Map interaction is turned off
     * before animating and is not turned back on here.
     */
    private void animateExpandWithMapLock(AnimationTrigger trigger, AnimationHelper.OnEndListener listener) {
        if (orderContentView != null &&
                orderContentView.getAnimatingState() != ContainerState.EXPANDED) {
            mapLayer.setMapUserInteractionEnabled(false);
            prepareAnimation();

            final Queue hide = animatorController.buildQueue(trigger, true, null);
            Queue show = animatorController.buildAnimationQueue(trigger, ComplexAnimatorController.Animation.EXPAND);
            animationQueue.run(show, hide, listener);
        }
    }

    /**
     * Every swipe direction is forwarded to setTouchDirection on this activity.
     */
    private void createDialogController() {
        dialogController = new SwipeGestureDetector(this) {
            @Override
            public void onSwipe(SwipeGestureDetector.SlideDirection direction) {
                SelectCrewActivity.setTouchDirection(SelectCrewActivity.this, direction);
            }
        };
    }

    private SingleSource createOrderSingle(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager
                .getGpayOrCardCompletable()
                .retryWhen(errors -> lambda$made$151(this, errors))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
    }

    private static void invokeCallback(BaseActivity.Callback link) {
        if (link != null) {
            link.invoke();
        }
    }

    /**
     * The container state is set to EXPANDED before the content moves into the acceleration panel
     * and the display refreshes.
     */
    private void expandOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }

        moveContent(mainContainer, accelerationPanel);
        refreshOrderDisplay();
    }

    /**
     * Buttons are re-enabled and the paused flag cleared before branching, so every outcome leaves
     * them in the same state. The checks are ordered, and the first flag that matches wins.
     * Anything unrecognised falls through to the generic creation error.
     */
    private void handleOrderCreationResponse2(OrderForCreatingResponse result) {
        enableOrdersButton();
        activityPaused = false;

        if (result.isOrderSuccessfullyCreated()) {
            createOrderFlow();
        } else if (result.isInsufficientFunds()) {
            hideFooterAndBottom();
            showPlaceholder();
            showFundsDialog(false, canRefillBalance(), false,
                    createFundsListener());
        } else if (result.isCrewUnavailable()) {
            showCreateOrderError();
        } else if (result.isNegativeBalance()) {
            showFundsDialog(true, canRefillBalance(), false,
                    createFundsListener());
        } else if (result.isAttemptToCreateWithInsufficientData()) {
            showOrderDataError();
        } else if (result.isRouteSuggest()) {
            handleOrderCreatingResponse(result);
        } else if (result.isIncorrectAttrValue()) {
            OrderManager2.getInstance().storeIncorrectAttr(result);
            final CrewSelectionEvent selEvent = OrderManager2.getInstance().getSelectionEvent();
            showAttrDialog(result.getIncorrectAttrMessage(), selEvent != null && selEvent.isEditable(), false, new AttributeDialog.Listener() {
                @Override
                public void onConfirm() {
                    OrderManager2.getInstance().setCurrentCrew(null);
                    SelectCrewActivity.clearOrderStateOf(SelectCrewActivity.this);
                    if (CrewTypeManager.getInstance().isAuctionEnabled()) {
                        CrewTypeManager.getInstance().setAuctionEnabled(false);
                        CrewTypeManager.getInstance().save();
                    }
                    MainActivity.launch(SelectCrewActivity.this);
                    finish();
                }

                @Override
                public void onDecline() {
                    OrderManager2.getInstance().setAcceptingOrders(false);
                    SelectCrewActivity.retrySelection(SelectCrewActivity.this, selEvent);
                }

                @Override
                public void showError(int msgResId) {
                    SelectCrewActivity.this.showError(msgResId);
                }
            });
        } else {
            showCreateOrderError();
        }
    }

    private void refreshCrewsAndOrders() {
        stopOrderTimer();
        loadCrews();
    }

    /**
     * Returns early while a handle exists and its j() is false. A null handle, or j() true, lets a
     * new chain start. Errors anywhere in the chain end in handleError3.
     */
    private void createOrderFlow() {
        if (auctionDisposable != null && !auctionDisposable.isDisposed()) {
            return;
        }

        if (mapView != null && activeOrderToken) {
            mapView.requestRedraw();
        }

        OrderManager2 orderManager = OrderManager2.getInstance();
        DateFormatter formatter = DateFormatter.getInstance();

        auctionDisposable = getSelectedCrewInfo()
                .flatMap(crew -> lambda$made$158(this, orderManager, crew))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(order -> lambda$made$207(this, orderManager, order))
                .flatMap(order -> lambda$made$111(this, order))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .filter(result -> lambda$made$121(this, result))
                .flatMapSingle(result -> lambda$made$138(formatter, result))
                .subscribe(timeZone -> lambda$made$144(timeZone),
                        err -> lambda$made$201(this, err));

        disposables.add(auctionDisposable);
    }

    public static void lambda$made$219(SelectCrewActivity self, Throwable err) {
        self.onCrewRequestError(err);
    }

    private void setupTouchListeners() {
        mainMenuView.setOnTouchListener((view, event) -> onMainMenuTouch(view, event));
        mainMenuView.getEditView().setOnTouchListener((view, event) -> onEditViewTouch(view, event));
        mainMenuView.getDraggableView().setOnTouchListener((view, event) -> onDraggableViewTouch(view, event));
    }
}
