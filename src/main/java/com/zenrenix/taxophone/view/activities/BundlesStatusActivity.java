/*
 * Shows the live state of the current order bundle, read from the JaldaToRepository singleton, on
 * a map with a draggable sheet made of top, middle and bottom containers. onCreate binds the views
 * and starts loadBundles. That Rx chain loads work types, watches bundle items with retry, fetches
 * the bundle map and calls refreshDisplayMode, which attaches the lazily built views and repaints
 * them through refreshBundleUi. displayMode decides which view sits in which container and whether
 * touches are routed to the sheet and the map. Most subscriptions go into one CompositeDisposable,
 * which is cleared on destroy or once the bundle ends.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import app.ui.adapters.RequirementsAdapter2;

import analytics.Analytics;

import sequencing.AnimationQueueRunner;

import bundleviews.BundleView;
import bundleviews.CrewView;
import drag.DragCallback;
import bundleviews.OrdersListView;

import city.CityRepository;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToBottomPlaceholderView;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToBottomView;

import company.cache.TaxiCompanyCache;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import dialogs.AlertDialogs;

import dragevents.DragEventHolder;
import dragevents.DragEventHolderPool;

import app.ui.base.SwipeGestureDetector;

import text.PhoneUtils;
import text.ScreenUtils;

import intents.PendingIntentStore;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorLogger;

import ixmedex.MapFragmentFactory;
import ixmedex.ThemeHelper;

import mapmodels.MarkerInfo;
import events.OrderEvent;

import navigation.NavigationScreens;

import orders.OrderManager2;

import photos.PhotoSelection;

import prefs.AppPrefs;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import app.jaldato.ui.RequirementListView;

import dialogs.ListenerContract;
import dialogs.RoadEventDialog;

import velvadex.VelvaDexManager;

import config.ConfigManager;

import client.ClientManager;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import errors.ApiCodeException;

import app.jaldato.JaldaToRepository;

import io.reactivex.rxjava3.disposables.Disposable;

import time.DateFormatter;

import transitions.TransitionHelper;

/**
 * Acts as the listener for the map, its touch layer, the sheet views, the road-event dialogs and
 * the drag animator. Several of these callbacks are left empty because this screen does not react
 * to them.
 */
public class BundlesStatusActivity extends OrdersCounterActivity implements
        MapViewTouchableLayer.TouchListener, OrderMapBase.MapListener,
        OrdersListView.Listener,
        JaldaToBottomView.BottomViewListener,
        BundleView.Listener,
        ListenerContract.Listener,
        RequirementListView.Listener,
        DragCallback,
        CrewInfoView.OnCrewInfoListener {

    /**
     * clear() disposes every subscription added so far but keeps the container usable, so
     * subscriptions added after checkBundleCompletion clears it are still tracked.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Sheet header. It normally holds ordersListView, or crewView before the bundle loads. It is
     * emptied in ATTRS mode, and its touches go through onGroupTouch.
     */
    private InterceptableFrameLayout topContainer;
    /**
     * Sheet body. It is empty and hidden when collapsed, holds bundleView when expanded (STATE)
     * and holds statusView in ATTRS mode.
     */
    private InterceptableFrameLayout middleContainer;
    /**
     * Holds bottomView while a bundle is shown, or the stateView placeholder from
     * showDefaultViews.
     */
    private ViewGroup bottomContainer;
    private TextView ordersCountView;
    private View ordersButtonView;
    /**
     * Scrim behind the expanded sheet. onMovedUp fades it in and onMovedDown fades it out. A click
     * on it while visible acts as Back.
     */
    private View transparentBackground;
    private ViewGroup allContainer;
    /**
     * Drag handle. Its touch listener, onMapTouch, feeds containerAnimator, and onGroupTouch
     * forwards vertical moves to it.
     */
    private ViewGroup draggableContainer;
    private MapViewTouchableLayer mapTouchableLayer;
    private RequirementListView statusView;
    private OrdersListView ordersListView;
    /**
     * Set by handleNewIntentOrder when a notification names another bundle. The next
     * refreshDisplayMode consumes it and calls switchToOrderState instead of attachViews.
     */
    private boolean pendingBundleSwitch;
    /**
     * Order id taken from a notification intent, with 0 meaning none. switchToOrderState selects
     * that order and resets this to 0.
     */
    private long pendingOrderId;
    private OrderMapBase mapFragment;
    private BundleView bundleView;
    private JaldaToBottomView bottomView;
    private JaldaToBottomPlaceholderView stateView;
    private CrewView crewView;
    /**
     * Starts as NONE, the collapsed sheet. STATE and ATTRS are entered through onMovedUp, onClose
     * and switchToAttrsMode.
     */
    private DisplayMode displayMode = DisplayMode.NONE;
    private FrameLayout selectCrewImageContainer;
    private TouchImageView selectCrewImage;
    private ImageView selectCrewImageClose;
    private ProgressBar selectCrewImageProgress;
    private BottomSheetDragAnimator containerAnimator;
    private View bundleLoadBackView;
    private ProgressBar bundleLoadProgressBar;
    /**
     * Set by loadOrdersMap and not added to disposables. Both of its result handlers dispose it
     * themselves.
     */
    private Disposable ordersUpdateDisposable;
    private Disposable velvaDexDisposable;
    /**
     * Holds the road-event poll from loadVelvaDex. While it is non-null, loadVelvaDex starts
     * nothing new. cancelCrewSubscription disposes it and sets it back to null.
     */
    private Disposable crewInfoDisposable;
    /**
     * The photo load behind the crew image viewer. clearCrewImage disposes it when the viewer
     * closes.
     */
    private Disposable crewPhotoDisposable;
    private TransitionHelper transitionHelper;
    private AnimationQueueRunner transitionQueueRunner;
    private SwipeGestureDetector touchGestureDetector;
    /**
     * Last swipe direction reported by touchGestureDetector. null or NOT_DETECTED means not
     * decided yet, and onGroupTouch resets it to NOT_DETECTED on up or cancel.
     */
    private SwipeGestureDetector.SwipeDirection touchDirection;
    /**
     * Set by down and up events in onMapTouch and cleared by onMovedDown or onMovedUp. Move events
     * reach the animator only while it is set.
     */
    private boolean touchInProgress;
    /**
     * The latest 5 s reset timer. onTouchDispatch disposes it on a new down so the map stays
     * marked as touched.
     */
    private Disposable mapTouchTimerDisposable;
    /**
     * Set by onDragStarted and consumed once by whichever of onMovedDown or onMovedUp comes next,
     * so content is swapped once per drag.
     */
    private boolean transitionPending;
    /**
     * Guards against showing the canceled dialog twice. It is set by showBundleCanceledDialog and
     * onCancelResult and reset on destroy.
     */
    private boolean bundleCanceled;
    private boolean bundleFinished;
    /**
     * Set when the bundle finished while the screen was not resumed. onResume then shows the
     * finished dialog and resets it.
     */
    private boolean finishOnResume;

    /**
     * Runs on every refreshBundleUi. It ends the screen at most once: when every item is canceled,
     * or every item is finished with no action taken on bottomView, and in both cases the bundle
     * is not new. An empty item list counts as both canceled and finished, so it takes the
     * canceled branch.
     */
    private void checkBundleCompletion() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        if (allOrdersCanceled() && !jaldaToRepository.getCurrentOrderBundle().isNew() && !bundleCanceled) {
            showDefaultViews();
            showBundleCanceledDialog();
            // Clearing stops the bundle-loading chain, so later emissions do not repaint or repeat
            // this check.
            disposables.clear();
        } else if (allOrdersFinished() && !jaldaToRepository.getCurrentOrderBundle().isNew() && !bottomView.isActionTaken() && !bundleFinished) {
            showDefaultViews();
            // The dialog is shown only in the foreground. Otherwise finishOnResume makes onResume
            // show it. bundleFinished stays false until the dialog is actually shown.
            if (isScreenResumed()) {
                showBundleFinishedDialog();
            } else {
                finishOnResume = true;
            }
            disposables.clear();
        }
    }

    private void refreshOrdersList() {
        ordersListView.refresh();
    }

    /**
     * Collapses the sheet back to NONE. Two queues are built from transitionHelper, one given
     * hideOverlay and one given clearMiddleContainer, and the runner's final action sets NONE and
     * then calls the optional listener.
     */
    private void runStateTransition(PropertyAnimator.AnimationEndListener onAnimationEndListener) {
        Queue overlayQueue = transitionHelper.createOverlayQueue(false, this::hideOverlay);
        Queue modeQueue = transitionHelper.createModeQueue(DisplayMode.NONE, null, this::clearMiddleContainer);

        transitionQueueRunner.run(modeQueue, overlayQueue, () -> {
            onStateTransitionDone(onAnimationEndListener);
        });
    }

    private void clearMiddleContainer() {
        clearViewGroup(middleContainer);
    }

    /**
     * displayMode only becomes NONE here, after both queues have run, so a mode check made during
     * the animation still sees the previous mode.
     */
    private void onStateTransitionDone(PropertyAnimator.AnimationEndListener onAnimationEndListener) {
        displayMode = DisplayMode.NONE;

        if (onAnimationEndListener != null) {
            onAnimationEndListener.onEnd();
        }
    }

    private void showCrewRequestSent() {
        showViewMessage(allContainer, R.string.select_crew_activity_call_request_send, false);
    }

    /**
     * Static so it can be stored as backPressedAction without holding this activity. It clears
     * both the repository and the order manager.
     */
    private static void resetBundleState() {
        JaldaToRepository.getInstance().reset();
        OrderManager2.getInstance().clearOrders();
    }

    /**
     * The call request goes through the repository's cancelOrderAsync. Success shows the
     * request-sent message, and failure falls back to dialing a number in onCallDriverError.
     */
    private void requestDriverCall() {
        Disposable requestCallDisposable =
                JaldaToRepository.getInstance()
                        .cancelOrderAsync()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCrewRequestSent,
                                this::onCallDriverError);

        disposables.add(requestCallDisposable);
    }

    /**
     * Fallback after a failed call request. It dials the driver's phone first, otherwise the
     * company phone for the current city entry. The call button is re-enabled only when a number
     * was dialed; if not, it stays disabled until the 10 s timer from scheduleDriverCallEnable
     * fires. The error is logged in every case.
     */
    private void onCallDriverError(Throwable throwable) {
        VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
        if (!TextUtils.isEmpty(BundleCallHelper.getDriverPhone())) {
            PhoneUtils.dialPhone(this, BundleCallHelper.getDriverPhone());
            enableDriverCall();
        } else if (!TextUtils.isEmpty(TaxiCompanyCache.getInstance().getPhone(currentVtm))) {
            PhoneUtils.dialPhone(this, TaxiCompanyCache.getInstance().getPhone(currentVtm));
            enableDriverCall();
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Passes false to clear the map's user-interacted flag. It runs 5 s after the last touch up,
     * via scheduleMapTouchReset.
     */
    private void enableUserInteraction() {
        mapFragment.setUserInteracted(false);
    }

    /**
     * Re-enables the call button 10 s after onCallDriverClick disabled it. The timer is added to
     * disposables, so clearing them leaves the button disabled.
     */
    private void scheduleDriverCallEnable() {
        Disposable startScheduledJobsDisposable = Completable
                .timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::enableDriverCall);

        disposables.add(startScheduledJobsDisposable);
    }

    /**
     * Runs on the main thread for every bundle map the loadBundles chain emits, before the
     * time-zone filter.
     */
    private void onOrdersLoaded(Map<OrderBundle, List<JaldaToOrder>> jaldaToOrders) {
        refreshDisplayMode();
    }

    /**
     * Forwards only to the first child. An empty group or a null event is ignored.
     */
    private void dispatchToGroupChild(ViewGroup group, MotionEvent event) {
        if (event != null) {
            if (group.getChildCount() > 0) {
                View view = group.getChildAt(0);
                if (view != null) {
                    view.dispatchTouchEvent(event);
                }
            }
        }
    }

    /**
     * Filter in loadBundles: the time zone is loaded only while the repository holds no departure
     * time zone.
     */
    private static boolean hasNoCurrentOrder(JaldaToRepository jaldaToRepository, Map<OrderBundle, List<JaldaToOrder>> jaldaToOrders) {
        return jaldaToRepository.getDepartureTimezone() == null;
    }

    private void dispatchToDraggable(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * Replaces the bundle map in the chain with the time-zone load from DateFormatter. Its result
     * reaches onTimeZoneChanged.
     */
    private static SingleSource loadVtmTimeZone(Map<OrderBundle, List<JaldaToOrder>> jaldaToOrders) {
        return DateFormatter.getInstance().loadTimeZone();
    }

    /**
     * Order matters: the current bundle is removed and the repository reset, crew types reset, the
     * repository marked active and orders cleared. Location updates and their listener are
     * stopped. Then loadOrdersMap fetches again, and on success onBundlesClosed leaves for
     * MainActivity; on failure the not-available dialog offers a retry.
     */
    private void finishBundleAndReset() {
        JaldaToRepository.getInstance().removeCurrentBundle();
        JaldaToRepository.getInstance().reset();
        CrewTypeManager.getInstance().resetCrewTypes();
        JaldaToRepository.getInstance().setActive(true);
        OrderManager2.getInstance().clearOrders();

        LocationProvider.getInstance().stopUpdates();
        LocationProvider.getInstance().setLocationListener(null);

        loadOrdersMap();
    }

    /**
     * Final subscriber of loadBundles. bundleView is null before attachViews first runs and after
     * onDestroy, so the refresh is skipped then.
     */
    private void onTimeZoneChanged(TaxophoneTimeZone taxophoneTimeZone) {
        if (taxophoneTimeZone != null && bundleView != null) {
            bundleView.refresh();
        }
    }

    /**
     * Each call takes a holder from the pool and fills in the roles the animator needs: whole
     * container, drag handle, header, body, footer, scrim and the current event.
     */
    private DragEventHolder buildTouchParams(MotionEvent event) {
        DragEventHolder params = DragEventHolderPool.obtain();

        params.container = allContainer;
        params.handle = draggableContainer;
        params.header = topContainer;
        params.content = middleContainer;
        params.footer = bottomContainer;
        params.scrim = transparentBackground;
        params.event = event;

        return params;
    }

    /**
     * Sum of the active orders in OrderManager2 and the items in the current bundle. For example,
     * 2 active orders plus 3 bundle items gives 5.
     */
    private int getOrdersCount() {
        int result = 0;

        OrderManager2 orderManager2 = OrderManager2.getInstance();
        result += orderManager2.getActiveOrdersCount();

        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        result += jaldaToRepository.getBundleItemCount();

        return result;
    }

    /**
     * Static bridge so the retry lambda in applyRetryPolicy can reach shouldRetry through an
     * explicit activity reference.
     */
    private static boolean handleErrorInActivity(BundlesStatusActivity bundlesStatusActivity, Throwable throwable) {
        boolean result = bundlesStatusActivity.shouldRetry(throwable);
        return result;
    }

    /**
     * Whether loading the bundle is tried again (3 s later): a failed request or a lost connection
     * is, unless the client may not use bundles now (signed out, no bundle access, session no
     * longer valid), which another try would not change. Any other failure is not retried.
     */
    private boolean shouldRetry(Throwable error) {
        if (!(error instanceof IOException) || error instanceof ApiCodeException) {
            return false;
        }
        if (!ConfigManager.getInstance().isAuthorized()) {
            return false;
        }
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCanUseJaldaTo();
    }

    /**
     * Fades out the viewer, close button, spinner and image. clearCrewImage runs only after the
     * image fade ends, dropping any pending photo load and the bitmap.
     */
    private void hideSelectCrewImage() {
        AnimationUtils2.animateVisibility(selectCrewImageContainer, false, null);
        AnimationUtils2.animateVisibility(selectCrewImageClose, false, null);
        AnimationUtils2.animateVisibility(selectCrewImageProgress, false, null);
        AnimationUtils2.animateVisibility(selectCrewImage, false, this::clearCrewImage);
    }

    /**
     * Handler for retryWhen. Each upstream error is mapped to either a 3000 ms timer, whose
     * emission makes retryWhen subscribe again, or the same error, which ends the chain. For
     * example, an IOException while authorized and allowed to use bundles retries after 3 s, with
     * no limit on the number of tries.
     */
    private Publisher applyRetryPolicy(Flowable orders) {
        return orders.flatMap(t -> {
            boolean result = handleErrorInActivity(BundlesStatusActivity.this, (Throwable) t);

            if (result) {
                return Flowable.timer(3000L, TimeUnit.MILLISECONDS);
            }
            return Flowable.error((Throwable) t);
        });
    }

    /**
     * The layout listener removes itself first, so startTransitions runs once, after the first
     * layout, when container sizes are known. It is registered before transitionHelper is assigned
     * below; this works because the callback fires on a later layout pass, after this method has
     * returned.
     */
    private void setupLayoutListeners() {
        allContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                transitionHelper.startTransitions(allContainer);
            }
        });

        transitionHelper = new TransitionHelper(allContainer, this);
        transitionQueueRunner = new AnimationQueueRunner();

        // The animator calls back onDragStarted, onMovedUp and onMovedDown on this activity.
        containerAnimator = new BottomSheetDragAnimator(this);
    }

    /**
     * Each item-list emission from observeBundleItems triggers a fresh fetchBundleMap on the io
     * scheduler.
     */
    private static Publisher loadBundlesSource(JaldaToRepository t, List jaldaToOrders) {
        return t.fetchBundleMap()
                .toFlowable()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Used only in ATTRS mode, where showAttrsInMiddle puts it into the middle container.
     */
    private void setupStatusView() {
        statusView = new RequirementListView(this);
        statusView.setDisplayMode(RequirementsAdapter2.ViewMode.STATUS);
        statusView.setListener(this);
    }

    /**
     * Each poll result enables the road-event manager and redraws the map content. The map may be
     * absent when the factory returned none.
     */
    private void onVelvaDexLoaded(List<RoadEvent> velvaDex) {
        VelvaDexManager velvaDexManager = VelvaDexManager.getInstance();
        velvaDexManager.setEnabled(true);

        if (mapFragment != null) {
            mapFragment.onContentReady();
        }
    }

    private void setupOverlayClick() {
        transparentBackground.setOnClickListener(this::onOverlayClick);
    }

    private void showMap() {
        if (mapFragment != null) {
            mapFragment.setMapVisible(true);
        }
    }

    private void setupCallDriverClick() {
        if (bottomView != null) {
            bottomView.setCallDriverClickHandler(this::onCallDriverClick);
        }
    }

    /**
     * Success path of loadOrdersMap. The subscription disposes itself, and this is safe because
     * with observeOn on the main thread the callback runs after the field has been assigned.
     * Pending notification ids are cleared so the main screen does not reopen this bundle.
     */
    private void onBundlesClosed(Map<OrderBundle, List<JaldaToOrder>> jaldaToOrders) {
        ordersUpdateDisposable.dispose();

        PendingIntentStore pendingIntentStore = PendingIntentStore.getInstance();
        pendingIntentStore.clear();

        MainActivity.launch2(this);
        finish();
    }

    /**
     * The factory may return null. In that case nothing is attached, but the touch layer is still
     * wired. Long press is enabled only if the road-event cache is valid at creation time.
     */
    private void setupMapFragment() {
        MapFragmentFactory mapFragmentFactory = new MapFragmentFactory();
        mapFragment = mapFragmentFactory.create(this, this);
        if (mapFragment != null) {
            attachViewById(R.id.map_container, mapFragment);
        }

        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);
        mapTouchableLayer.setLongPressable(VelvaDexManager.getInstance().isCacheValid());

        if (mapFragment != null) {
            mapFragment.setShouldUseCoordinatesCorrection(true);
        }
    }

    /**
     * Failure path of loadOrdersMap. The dialog's button calls loadOrdersMap again.
     */
    private void onOrdersError(Throwable throwable) {
        ordersUpdateDisposable.dispose();
        ErrorLogger.getInstance().log(throwable);
        showNotAvailableDialog();
    }

    private void setupOrdersButton() {
        TextView ordersTitle = findViewById(R.id.orders_title);
        // Caps the title at the screen width divided by 2.75, truncated. For example, 1080 px
        // gives 1080 / 2.75 = 392.7, so 392 px.
        ordersTitle.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        ordersTitle.setText(R.string.orders_button_title);

        View ordersClickable = findViewById(R.id.orders_clickable);
        ordersClickable.setOnClickListener(this::onOrdersClick);
    }

    private void hideMap() {
        if (mapFragment != null) {
            mapFragment.setMapVisible(false);
        }
    }

    /**
     * The viewer views are looked up once here. hideSelectCrewImage, showCrewImage and the photo
     * clicks all rely on them being bound.
     */
    private void setupSelectCrewImage() {
        selectCrewImageContainer = findViewById(R.id.select_crew_image_container);
        selectCrewImage = findViewById(R.id.select_crew_image);
        selectCrewImageClose = findViewById(R.id.select_crew_image_close);
        selectCrewImageProgress = findViewById(R.id.select_crew_image_progress);

        selectCrewImageClose.setOnClickListener(this::onCrewImageClose);
    }

    /**
     * Shows a fixed title and message whatever the error is, and can be dismissed.
     */
    private void showCancelErrorDialog(Throwable throwable) {
        AlertDialogs.Builder dialogBuilder = new AlertDialogs.Builder(this);

        dialogBuilder
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Both placeholders are built before showDefaultViews attaches them in onCreate.
     */
    private void setupStateAndCrewViews() {
        stateView = new JaldaToBottomPlaceholderView(this);
        crewView = new CrewView(this);
    }

    /**
     * Reached only when checkCanCreate allowed the cancel, through the filter in cancelBundle. An
     * empty list means the bundle no longer has orders: the current order is marked aborted
     * locally and repainted, the bundle chain is stopped so it cannot repaint again, and the
     * screen resets. bundleCanceled is set first so that checkBundleCompletion, run inside
     * refreshBundleUi, does not also show the canceled dialog.
     */
    private void onCancelResult(List<JaldaToOrder> jaldaToOrders) {
        bundleCanceled = true;

        if (jaldaToOrders.isEmpty()) {
            JaldaToOrder jaldaToOrder = JaldaToRepository.getInstance().getCurrentOrder();
            if (jaldaToOrder != null) {
                jaldaToOrder.setState("aborted");
            }

            refreshBundleUi();

            if (velvaDexDisposable != null) {
                velvaDexDisposable.dispose();
                velvaDexDisposable = null;
            }

            finishBundleAndReset();
        } else {
            // Orders remain, so the cancel did not take effect. The flag is cleared so a later
            // cancel can still show its dialog.
            bundleCanceled = false;
            showCancelErrorDialog(new IOException());
        }
    }

    /**
     * Built lazily by attachViews. The placeholder view is given the same ORDER display type so
     * the two match.
     */
    private void setupBottomView() {
        bottomView = new JaldaToBottomView(this);
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        stateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.onContentReady();
    }

    /**
     * The loading overlay is always hidden, but the message is shown only while resumed.
     */
    private void onFinishError(Throwable throwable) {
        setLoadingVisible(false);
        ErrorLogger.getInstance().log(throwable);
        if (isScreenResumed()) {
            showViewMessage(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    /**
     * Seeded with the current items, and refreshBundleUi replaces them on every repaint. Its image
     * clicks come back to onDriverPhotoClick and onCarPhotoClick.
     */
    private void setupOrdersView() {
        ordersListView = new OrdersListView(this);
        ordersListView.setListener(this);
        ordersListView.setOrders(JaldaToRepository.getInstance().getCurrentBundleItems());
        ordersListView.setupViews();
    }

    /**
     * After a successful delete, the bundle chain is restarted so the list reflects the removed
     * order.
     */
    private void onFinishResult(boolean result) {
        setLoadingVisible(false);
        if (result) {
            cancelBundleSubscription();
            loadBundles();
        } else {
            showViewMessage(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    private void setupBundleView() {
        bundleView = new BundleView(this);
        bundleView.setListener(this);
    }

    /**
     * The detector only records the direction. onMapTouch and onGroupTouch stop feeding it once a
     * direction is known.
     */
    private void setupGestureDetector() {
        touchGestureDetector = new SwipeGestureDetector(this) {
            @Override
            public void onSwipe(SwipeDirection touchDirection) {
                BundlesStatusActivity.this.touchDirection = touchDirection;
            }
        };
    }

    /**
     * Ids of -1 are skipped. The loop does not stop at the first match, so road events that share
     * an id each open a dialog.
     */
    private void openRoadEventDialog(MarkerInfo markerInfo) {
        if (markerInfo != null) {
            if (markerInfo.getId() != -1L) {
                List<RoadEvent> velvaDex = VelvaDexManager.getInstance().getVelvaDex();
                if (!velvaDex.isEmpty()) {
                    for (RoadEvent roadEvent : velvaDex) {
                        if (roadEvent != null && roadEvent.getId() == markerInfo.getId()) {
                            RoadEventDialog roadEventViewDialog = new RoadEventDialog();
                            roadEventViewDialog.setRoadEvent(roadEvent);
                            roadEventViewDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG");
                        }
                    }
                }
            }
        }
    }

    /**
     * The header and body are interceptable, so their touches can be routed through onGroupTouch.
     */
    private void bindViews() {
        allContainer = findViewById(R.id.all_container);
        topContainer = findViewById(R.id.top_container);
        topContainer.setInterceptable(true);
        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.bottom_container);
        ordersCountView = findViewById(R.id.orders_count);
        ordersButtonView = findViewById(R.id.orders_button);
        mapTouchableLayer = findViewById(R.id.map_touchable_layer);
        transparentBackground = findViewById(R.id.transparent_black_background);
        bundleLoadBackView = findViewById(R.id.bundle_load_in_progress_back);
        bundleLoadProgressBar = findViewById(R.id.bundle_load_in_progress);
    }

    /**
     * Repaints the whole sheet from repository state. If no order is current, the first item of
     * the current bundle is made current. With a bundle present, the views are updated and
     * completion is checked. With no bundle, the finished dialog is shown once.
     */
    private void refreshBundleUi() {
        JaldaToRepository jaldaToRepository = JaldaToRepository
                .getInstance();
        JaldaToOrder currentOrder = jaldaToRepository.getCurrentOrder();
        if (currentOrder == null) {
            OrderBundle orderBundle = jaldaToRepository.getCurrentOrderBundle();
            Map<OrderBundle, List<JaldaToOrder>> bundleItemsMap = jaldaToRepository.getBundleItemsMap();
            if (bundleItemsMap != null && orderBundle != null) {
                List<JaldaToOrder> jaldaToOrders = bundleItemsMap.get(orderBundle);
                if (jaldaToOrders != null && !jaldaToOrders.isEmpty()) {
                    currentOrder = jaldaToOrders.get(0);
                    jaldaToRepository.setCurrentOrder(currentOrder);
                }
            }
        }

        OrderBundle orderBundle = jaldaToRepository.getCurrentOrderBundle();
        if (orderBundle != null) {
            List<JaldaToOrder> jaldaToOrders = jaldaToRepository.getBundleItemsMap().get(orderBundle);
            // True only for two or more items. For example, [order A, order B] gives true, and a
            // single item gives false.
            boolean multipleOrders = jaldaToOrders != null && jaldaToOrders.size() > 1;

            bundleView.setCurrentBundle(jaldaToRepository.getCurrentOrderBundle());
            bundleView.setJaldaToOrder(currentOrder);
            bundleView.refresh();
            bottomView.onContentReady();

            if (mapFragment != null) {
                mapFragment.onContentReady();
            }

            List<JaldaToOrder> currentBundleItems = jaldaToRepository.getCurrentBundleItems();
            // Compared before setOrders replaces the list. A change resets the sheet's cached
            // height and sends the list refresh through the collapse transition below.
            boolean hasChangedOrders = ordersListView.hasChangedOrders(currentBundleItems);
            if (hasChangedOrders) {
                containerAnimator.resetCachedHeight();
            }
            ordersListView.setOrders(jaldaToRepository.getCurrentBundleItems());

            // A bundle with no orders yet: the list shows multiple lines, and a new bundle gets
            // the status text for a null state.
            if (currentOrder == null) {
                ErrorLogger.getInstance().log(getClass(), "currentOrder == null");

                ordersListView.setSingleLine(false);
                ordersListView.setMultipleOrders(false);

                if (jaldaToRepository.getCurrentOrderBundle().getState() == OrderBundle.State.NEW) {
                    ordersListView.setStatusText(JaldaToOrder.getStatusString(null));
                }

                checkBundleCompletion();

                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
                return;
            }

            checkBundleCompletion();
            String orderState = currentOrder.getState();
            // An order with an empty state stops here. It is still checked for completion, but the
            // list text and button label are not updated.
            if (TextUtils.isEmpty(orderState)) {
                return;
            }

            ErrorLogger.getInstance().log(getClass(), orderState);

            ordersListView.setSingleLine(true);
            ordersListView.setMultipleOrders(multipleOrders);
            ordersListView.setStatusText(JaldaToOrder.getStatusString(orderState));
            if (!hasChangedOrders) {
                ordersListView.refresh();
            } else {
                runStateTransition(() -> refreshOrdersList());
            }

            // The button offers closing once every item is completed (an empty list counts as
            // completed); otherwise it offers cancelling.
            if (allOrdersCompleted()) {
                bottomView.setCancelButtonText(R.string.special_transport_close_bundle);
            } else {
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            }
        } else {
            // The current bundle is gone. Unlike checkBundleCompletion, the flag is set here
            // before the dialog, so this branch runs at most once even when the dialog is deferred
            // to onResume.
            if (!bundleFinished) {
                bundleFinished = true;

                showDefaultViews();
                if (isScreenResumed()) {
                    showBundleFinishedDialog();
                } else {
                    finishOnResume = true;
                }
                disposables.clear();
            }
        }
    }

    /**
     * Safe to call repeatedly. Each view is built once and attached only when its container's
     * first child is not already that type. The header is left alone in ATTRS mode, where it must
     * stay empty.
     */
    private void attachViews() {
        if (bottomView == null) {
            setupBottomView();
            setupCallDriverClick();
        }

        if (bottomContainer != null) {
            if (!(bottomContainer.getChildAt(0) instanceof JaldaToBottomView)) {
                attachViewByIdSafely(R.id.bottom_container, bottomView);
            }
        }

        if (ordersListView == null) {
            setupOrdersView();
            ordersListView.setImagesClickHandler(this);
        }

        if (topContainer != null && displayMode != DisplayMode.ATTRS) {
            if (!(topContainer.getChildAt(0) instanceof OrdersListView)) {
                attachViewByIdSafely(R.id.top_container, ordersListView);
            }
        }

        if (bundleView == null) {
            setupBundleView();
        }
    }

    /**
     * In ATTRS mode the containers are not rebuilt, and only the contents are repainted.
     */
    private void refreshDisplayMode() {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            if (pendingBundleSwitch) {
                pendingBundleSwitch = false;
                switchToOrderState();
            } else {
                attachViews();
            }
        }

        refreshBundleUi();
    }

    /**
     * An empty list counts as all canceled, and null entries are skipped. For example, [canceled,
     * null] gives true.
     */
    private boolean allOrdersCanceled() {
        List<JaldaToOrder> currentBundleItems = JaldaToRepository.getInstance().getCurrentBundleItems();

        if (currentBundleItems.isEmpty()) {
            return true;
        }

        boolean result = true;
        for (JaldaToOrder currentBundleItem : currentBundleItems) {
            if (currentBundleItem != null && !currentBundleItem.isOrderCanceled()) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Only logs a screen view with an empty bundle. Nothing is opened.
     */
    private void openCurrentOrdersFeature() {
        Bundle bundle = new Bundle();

        Analytics.getInstance().logScreenView(this, NavigationScreens.CURRENT_ORDERS, getClass(), bundle);
    }

    /**
     * Same rules as allOrdersCanceled, using isOrderCompleted. onCancelOrder and onFinish rely on
     * the empty case returning true.
     */
    private boolean allOrdersCompleted() {
        List<JaldaToOrder> currentBundleItems = JaldaToRepository.getInstance().getCurrentBundleItems();

        if (currentBundleItems.isEmpty()) {
            return true;
        }

        boolean result = true;
        for (JaldaToOrder currentBundleItem : currentBundleItems) {
            if (currentBundleItem != null && !currentBundleItem.isOrderCompleted()) {
                result = false;
                break;
            }
        }

        return result;
    }

    private void enableDriverCall() {
        bottomView.setDriverCallEnableState(true);
    }

    private boolean allOrdersFinished() {
        List<JaldaToOrder> currentBundleItems = JaldaToRepository.getInstance().getCurrentBundleItems();

        if (currentBundleItems.isEmpty()) {
            return true;
        }

        boolean result = true;
        for (JaldaToOrder currentBundleItem : currentBundleItems) {
            if (currentBundleItem != null && !currentBundleItem.isOrderFinished()) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Priority order: close the photo viewer, then collapse an expanded sheet, then leave ATTRS
     * mode. Only otherwise does the base Back run, with resetBundleState as its action.
     */
    private void handleBackNavigation() {
        if (selectCrewImageContainer != null && selectCrewImageContainer.getVisibility() == View.VISIBLE) {
            hideSelectCrewImage();
        } else if (displayMode == DisplayMode.STATE) {
            runStateTransition(null);
        } else if (displayMode == DisplayMode.ATTRS) {
            onClose();
        } else {
            backPressedAction = BundlesStatusActivity::resetBundleState;
            super.onBackPressed();
        }
    }

    private boolean isTouchingDirectional() {
        return touchDirection != null && (touchDirection == SwipeGestureDetector.SwipeDirection.DOWN || touchDirection == SwipeGestureDetector.SwipeDirection.UP);
    }

    private void dispatchToMapContainer(MotionEvent event) {
        findViewById(R.id.map_container).dispatchTouchEvent(event);
    }

    /**
     * Touch listener of the drag handle. Down and up go to the animator and mark a touch in
     * progress. A move goes on only for an upward swipe, or a downward one while the body is
     * taller than the animator's small margin. It always returns true, so the handle consumes
     * every event.
     */
    private boolean onMapTouch(View view, MotionEvent motionEvent) {
        if (motionEvent != null) {
            if (isStateOrNoneMode()) {
                switch (motionEvent.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                    case (MotionEvent.ACTION_UP): {
                        touchInProgress = true;
                        containerAnimator.onTouchEvent(buildTouchParams(motionEvent), this);
                        break;
                    }
                    case (MotionEvent.ACTION_MOVE): {
                        if (touchInProgress) {
                            if (touchDirection == SwipeGestureDetector.SwipeDirection.UP ||
                                    (touchDirection == SwipeGestureDetector.SwipeDirection.DOWN && middleContainer.getHeight() > containerAnimator.getSmallMargin())) {
                                containerAnimator.onTouchEvent(buildTouchParams(motionEvent), this);
                            }
                        }
                        break;
                    }
                }
                // The detector gets events only until a direction is decided.
                if (touchDirection == null ||
                        touchDirection == SwipeGestureDetector.SwipeDirection.NOT_DETECTED) {
                    touchGestureDetector.onTouchEvent(motionEvent);
                }
            }
        }

        return true;
    }

    /**
     * Animator callback when the sheet settles collapsed. It acts only after onDragStarted: it
     * empties and hides the body, puts ordersListView back in the header, fades the scrim over 150
     * ms before hiding it, and returns to NONE.
     */
    @Override
    public void onMovedDown() {
        if (transitionPending) {
            transitionPending = false;
            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();

            containerAnimator.clearViewAnimation(middleContainer);
            containerAnimator.prepareView(middleContainer);

            // An index of -1 means the list is not in the header, for example after ATTRS mode
            // cleared it.
            if (topContainer.indexOfChild(ordersListView) == -1) {
                ordersListView.setVisibility(View.VISIBLE);
                ordersListView.setAlpha(1f);
                replaceViewInGroup(topContainer, ordersListView);
            }

            if (containerAnimator.getTargetView() != null) {
                if (containerAnimator.getTargetView().getAlpha() < 1) {
                    containerAnimator.getTargetView().setAlpha(1f);
                }
            }

            if (transparentBackground.getAlpha() > 0f) {
                transparentBackground.animate()
                        .alpha(0f).setDuration(150)
                        .withEndAction(this::hideOverlayView).start();
            }

            bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
            bottomView.onContentReady();
            bundleView.refresh();
            changeDisplayMode(DisplayMode.NONE);
        }

        // Cleared even without a pending transition, so later moves stop reaching the animator
        // until the next down.
        touchInProgress = false;
    }

    private void changeDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Counterpart of onMovedDown for an expanded sheet. It fills the middle container with
     * bundleView only if it is empty, shows the overlay, and switches to STATE mode.
     */
    @Override
    public void onMovedUp() {
        if (transitionPending) {
            transitionPending = false;

            middleContainer.setVisibility(View.VISIBLE);
            if (middleContainer != null) {
                if (middleContainer.getChildAt(0) == null) {
                    replaceViewInGroup(middleContainer, bundleView);
                }
            }

            containerAnimator.applyFullHeight(middleContainer);
            containerAnimator.prepareView(middleContainer);

            if (transparentBackground.getVisibility() != View.VISIBLE) {
                transparentBackground.setVisibility(View.VISIBLE);
            }

            if (containerAnimator.getTargetView() != null) {
                if (containerAnimator.getTargetView().getAlpha() < 1) {
                    containerAnimator.getTargetView().setAlpha(1f);
                }
            }

            if (transparentBackground.getAlpha() < 1f) {
                transparentBackground.animate().alpha(1f).setDuration(150).start();
            }

            bundleView.refresh();
            changeDisplayMode(DisplayMode.STATE);
        }

        touchInProgress = false;
    }

    /**
     * Touch routing for the header and body. Down goes to both the drag handle and the content. Up
     * or cancel does the same, also performs a click and forgets the direction. A move goes to the
     * handle once the swipe is vertical, otherwise to the content, so horizontal gestures keep
     * working in the list. It returns false, so the view's own touch handling still runs.
     */
    private boolean onGroupTouch(ViewGroup group, View view, MotionEvent motionEvent) {
        if (motionEvent != null) {
            if (isStateOrNoneMode()) {
                switch (motionEvent.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                        dispatchToDraggable(motionEvent);
                        dispatchToGroupChild(group, motionEvent);
                        break;
                    case (MotionEvent.ACTION_CANCEL):
                    case (MotionEvent.ACTION_UP):
                        group.performClick();
                        dispatchToDraggable(motionEvent);
                        dispatchToGroupChild(group, motionEvent);
                        touchDirection = SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
                        break;
                    case (MotionEvent.ACTION_MOVE):
                        if (isTouchingDirectional()) {
                            dispatchToDraggable(motionEvent);
                        } else {
                            dispatchToGroupChild(group, motionEvent);
                        }
                        break;
                }
                if (touchDirection == null || touchDirection == SwipeGestureDetector.SwipeDirection.NOT_DETECTED) {
                    touchGestureDetector.onTouchEvent(motionEvent);
                }
            }
        }

        return false;
    }

    /**
     * Picks the viewer background and close icon from the image brightness. Below 168, for example
     * 100, the viewer color and the photo close icon are used. At 168 or above, the darker
     * background and the other close icon are used.
     */
    private void applyCrewImageTheme(int brightnessColor) {
        int colorBrightnessLimitation = 168;
        if (brightnessColor < colorBrightnessLimitation) {
            selectCrewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            selectCrewImageClose.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            selectCrewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            selectCrewImageClose.setImageResource(R.drawable.ic_sharing_close);
        }
    }

    /**
     * The zoom is reset and capped at 5 before the new bitmap is shown, so the previous image's
     * zoom does not carry over.
     */
    private void showCrewImage(Bitmap bitmap) {
        selectCrewImage.resetZoom();
        selectCrewImage.setMaxZoom(5);
        selectCrewImage.setImageBitmap(bitmap);
        AnimationUtils2.animateVisibility(selectCrewImageContainer, true, null);
        AnimationUtils2.animateVisibility(selectCrewImageClose, true, null);
        AnimationUtils2.animateVisibility(selectCrewImage, true, null);
    }

    private void onOverlayClick(View view) {
        if (transparentBackground.getVisibility() == View.VISIBLE) {
            handleBackNavigation();
        }
    }

    private void onCrewImageClose(View view) {
        hideSelectCrewImage();
    }

    private void hideOverlay() {
        transparentBackground.setVisibility(View.GONE);
    }

    private void hideOverlayView() {
        transparentBackground.setVisibility(View.GONE);
    }

    /**
     * The dialog's button runs loadOrdersMap, which on success leaves for MainActivity.
     */
    private void showNotAvailableDialog() {
        AlertDialogs.Builder dialogBuilder = new AlertDialogs.Builder(this);

        dialogBuilder
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_not_available_dialog_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, this::loadOrdersMap)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Each touch up starts a new 5 s timer, and the field keeps only the latest. onTouchDispatch
     * disposes it on the next down.
     */
    private void scheduleMapTouchReset() {
        mapTouchTimerDisposable = Completable
                .timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::enableUserInteraction);
        disposables.add(mapTouchTimerDisposable);
    }

    private boolean isStateOrNoneMode() {
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE;
    }

    /**
     * Called from onPause, so markers are hidden and their refresh timer stops while the screen is
     * in the background.
     */
    private void releaseMapFragment() {
        if (mapFragment != null) {
            mapFragment.hideMarkers();
            mapFragment.cancelRefreshTimer();
        }
    }

    /**
     * A null value throws NullPointerException on unboxing. Inside cancelBundle's filter that
     * becomes an error and shows the cancel error dialog.
     */
    private static boolean isTrue(Boolean value) {
        return value;
    }

    /**
     * Reloads the order details of the current bundle id. The resulting list decides the outcome
     * in onCancelResult.
     */
    private static MaybeSource loadCurrentBundleOrders(JaldaToRepository jaldaToRepository, Boolean ignore) {
        return jaldaToRepository.loadOrderDetails(jaldaToRepository.getOrderBundleId())
                .toMaybe()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Switches the chain from the single work-types result to the repository's stream of bundle
     * items, so each item change drives a new emission.
     */
    private static Publisher loadOrdersSource(JaldaToRepository t, List jaldaToOrders) {
        return t.observeBundleItems();
    }

    /**
     * Stops the loadBundles chain. It must run before loadBundles is called again.
     */
    private void cancelBundleSubscription() {
        if (velvaDexDisposable != null) {
            velvaDexDisposable.dispose();
            velvaDexDisposable = null;
        }
    }

    /**
     * Makes the map visible 1 s after onResume. onPause hid it.
     */
    private void scheduleMapRefresh() {
        Disposable startScheduledJobsDisposable = Completable
                .timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMap, ErrorLogger.getInstance()::log);

        disposables.add(startScheduledJobsDisposable);
    }

    /**
     * The literal "No photo" shows the no-photo message, and a null or empty value shows the
     * generic message; both close the viewer. Otherwise the bitmap is loaded, its brightness sets
     * the viewer theme and the image is shown.
     */
    private void showCrewInfoImage(CrewInfo crewInfo) {
        String photo = crewInfo.getCarPhoto();

        if (photo != null && !photo.isEmpty()) {
            if (photo.equals("No photo")) {
                showMessage(R.string.crew_state_image_no_photo_msg);
                hideSelectCrewImage();
                return;
            }

            AnimationUtils2.animateVisibility(selectCrewImageProgress, false, null);
            Bitmap bitmap = PhotoSelection.getInstance().loadBitmap(photo);
            int brightnessColor = BitmapUtils.getBrightness(bitmap, 1);

            applyCrewImageTheme(brightnessColor);
            showCrewImage(bitmap);
        } else {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideSelectCrewImage();
        }
    }

    private void cancelCrewSubscription() {
        if (crewInfoDisposable != null) {
            crewInfoDisposable.dispose();
            crewInfoDisposable = null;
        }
    }

    /**
     * Static helpers that read the current order's crew from the repository. They pick how
     * onCallDriverClick and onCallDriverError place a call.
     */
    public abstract static class BundleCallHelper {
        /**
         * True when OrderManager2 allows crew calls and the current order has crew info. No phone
         * number is checked.
         */
        static boolean hasDriverPhoneOrCrew() {
            return hasCrewAndEnabled();
        }

        static String getDriverPhone() {
            return getCurrentDriverPhone();
        }

        private static boolean hasCrewAndEnabled() {
            return OrderManager2.getInstance().isCrewCallAllowed() && getCurrentCrewInfo() != null;
        }

        public static boolean hasVtmPhone() {
            VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
            String phone = TaxiCompanyCache.getInstance().getPhone(currentVtm);
            return !TextUtils.isEmpty(phone);
        }

        public static boolean hasDriverPhone() {
            return !TextUtils.isEmpty(getCurrentDriverPhone());
        }

        private static CrewInfo getCurrentCrewInfo() {
            JaldaToOrder currentOrder = JaldaToRepository.getInstance().getCurrentOrder();

            if (currentOrder == null) {
                return null;
            }

            return currentOrder.getCrewInfo();
        }

        /**
         * null when there is no current order or no crew info. The callers treat null as no phone
         * through TextUtils.isEmpty.
         */
        private static String getCurrentDriverPhone() {
            CrewInfo crewInfo = getCurrentCrewInfo();
            if (crewInfo != null) {
                return crewInfo.getDriverPhone();
            }
            return null;
        }
    }

    private void onCrewInfoError(Throwable throwable) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideSelectCrewImage();
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Builds the main data chain. The time-zone result feeds onTimeZoneChanged, and the chain's
     * end stays on the main thread.
     */
    private void loadBundles() {
        JaldaToRepository jaldaToRepository = JaldaToRepository
                .getInstance();

        Flowable bundleObservable =
                jaldaToRepository.getWorkTypes()
                        .toFlowable()
                        .subscribeOn(Schedulers.io())
                        .flatMap(t -> loadOrdersSource(jaldaToRepository, (List) t))
                        .subscribeOn(Schedulers.io())
                        .retryWhen(orders -> applyRetryPolicy((Flowable) orders))
                        .flatMap(t -> loadBundlesSource(jaldaToRepository, (List) t))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(bundleMap -> onOrdersLoaded((Map) bundleMap))
                        .filter(bundleMap -> hasNoCurrentOrder(jaldaToRepository, (Map) bundleMap))
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .flatMapSingle(bundleMap -> loadVtmTimeZone((Map) bundleMap))
                        .observeOn(AndroidSchedulers.mainThread());

        ErrorLogger errorLogger = ErrorLogger.getInstance();
        // velvaDexDisposable holds the bundle-loading chain built above, not road events.
        // cancelBundleSubscription disposes it, so call that before loadBundles runs again, or two
        // chains will drive the UI at once.
        velvaDexDisposable = bundleObservable.subscribe(zone -> onTimeZoneChanged((TaxophoneTimeZone) zone),
                throwable -> errorLogger.log((Throwable) throwable));
        disposables.add(velvaDexDisposable);
    }

    /**
     * Not added to disposables. The subscription disposes itself in onBundlesClosed or
     * onOrdersError.
     */
    private void loadOrdersMap() {
        ordersUpdateDisposable = JaldaToRepository.getInstance()
                .fetchBundleMap()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundlesClosed, this::onOrdersError);
    }

    /**
     * Runs when the viewer's fade-out ends. It drops any pending photo load and the bitmap, and
     * restores the zoom settings for the next image.
     */
    private void clearCrewImage() {
        if (crewPhotoDisposable != null) {
            crewPhotoDisposable.dispose();
            crewPhotoDisposable = null;
        }

        selectCrewImage.resetZoom();
        selectCrewImage.setMaxZoom(5);
        selectCrewImage.setImageBitmap(null);
    }

    /**
     * Covers the screen during deleteCurrentOrder. onFinishResult and onFinishError hide it again.
     */
    private void setLoadingVisible(boolean isVisible) {
        if (isVisible) {
            bundleLoadBackView.setVisibility(View.VISIBLE);
            bundleLoadProgressBar.setVisibility(View.VISIBLE);
        } else {
            bundleLoadBackView.setVisibility(View.GONE);
            bundleLoadProgressBar.setVisibility(View.GONE);
        }
    }

    private void onCrewPhotoError(Throwable throwable) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideSelectCrewImage();
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Runs when pendingBundleSwitch is set after a notification changed the bundle. If
     * pendingOrderId is set, that order is made current. For example, id 42 with items [17, 42]
     * selects 42 and resets pendingOrderId to 0. An id that is not found leaves the current order
     * and pendingOrderId unchanged. Without a pending id, the first item becomes current.
     */
    private void switchToOrderState() {
        JaldaToRepository jaldaToRepository = JaldaToRepository
                .getInstance();

        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        stateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.onContentReady();

        List<JaldaToOrder> orders = jaldaToRepository.getCurrentBundleItems();
        ordersListView.setOrders(orders);
        ordersListView.setupViews();

        Map<OrderBundle, List<JaldaToOrder>> bundleItemsMap = jaldaToRepository.getBundleItemsMap();
        OrderBundle currentOrderBundle = jaldaToRepository.getCurrentOrderBundle();
        List<JaldaToOrder> jaldaToOrders = bundleItemsMap.get(currentOrderBundle);
        if (jaldaToOrders != null && !jaldaToOrders.isEmpty()) {
            if (pendingOrderId != 0) {
                for (JaldaToOrder jaldaToOrder : jaldaToOrders) {
                    if (jaldaToOrder != null && jaldaToOrder.getId() == pendingOrderId) {
                        jaldaToRepository.setCurrentOrder(jaldaToOrder);
                        ordersListView.setSingleLine(true);
                        ordersListView.setStatusText(JaldaToOrder.getStatusString(jaldaToOrder.getState()));
                        ordersListView.selectOrder(pendingOrderId);
                        pendingOrderId = 0;
                        break;
                    }
                }
            } else {
                jaldaToRepository.setCurrentOrder(jaldaToOrders.get(0));

                ordersListView.setSingleLine(true);
                ordersListView.setStatusText(JaldaToOrder.getStatusString(jaldaToOrders.get(0).getState()));
            }
        }

        bundleView.setCurrentBundle(jaldaToRepository.getCurrentOrderBundle());
        bundleView.refresh();
    }

    /**
     * Forwards touches from the touchable layer to the map in NONE and STATE modes. A down cancels
     * the pending reset timer and marks the map as touched by the user. An up starts the 5 s timer
     * that clears that mark.
     */
    @Override
    public void onTouchDispatch(MotionEvent ev) {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            ((ViewGroup) findViewById(R.id.map_container)).dispatchTouchEvent(ev);

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (mapTouchTimerDisposable != null && !mapTouchTimerDisposable.isDisposed()) {
                    mapTouchTimerDisposable.dispose();
                }
                mapFragment.setUserInteracted(true);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                scheduleMapTouchReset();
            }
        }
    }

    /**
     * End action of onClose's mode queue. It returns ordersListView to the header, restores full
     * alpha and the ORDER bottom layout, and clears any leftover header animation.
     */
    private void showAttrsDefault() {
        attachViewToGroupSafely(topContainer, ordersListView);
        bundleView.setAlpha(1f);
        ordersListView.setAlpha(1f);

        JaldaToBottomView.DisplayType attrs = JaldaToBottomView.DisplayType.ORDER;
        bottomView.setDisplayType(attrs);
        bottomView.onContentReady();
        bundleView.refresh();
        ordersListView.refresh();
        AnimationUtils.clearAnimation(topContainer);
    }

    /**
     * Consumes order and bundle ids left by a notification. Both must be non-empty, and they are
     * cleared at once so they act only once. A parse failure leaves the ids at -1 and nothing
     * happens. For another bundle found in the map, the chain restarts with pendingBundleSwitch
     * set. For the current bundle, the named order is selected unless it is already current.
     */
    private void handleNewIntentOrder() {
        PendingIntentStore pendingIntentStore = PendingIntentStore.getInstance();
        JaldaToRepository jaldaToRepository =
                JaldaToRepository.getInstance();

        String orderId = pendingIntentStore.getOrderId();
        String bundleId = pendingIntentStore.getBundleId();

        if (bundleId != null && !bundleId.isEmpty() && orderId != null && !orderId.isEmpty()) {
            pendingIntentStore.setOrderId(null);
            pendingIntentStore.setBundleId(null);

            long orderIdInt = -1;
            long bundleIdInt = -1;

            try {
                orderIdInt = Long.parseLong(orderId);
                bundleIdInt = Long.parseLong(bundleId);
                // Set only after both ids parse, so a bad bundle id leaves pendingOrderId
                // unchanged.
                pendingOrderId = orderIdInt;
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().log(e);
            }

            if (orderIdInt != -1 && bundleIdInt != -1) {
                if (jaldaToRepository.getOrderBundleId() != bundleIdInt) {
                    Map<OrderBundle, List<JaldaToOrder>> bundleItemsMap = jaldaToRepository.getBundleItemsMap();
                    if (bundleItemsMap != null && !bundleItemsMap.isEmpty()) {
                        for (OrderBundle orderBundle : bundleItemsMap.keySet()) {
                            if (orderBundle != null && orderBundle.getId() == bundleIdInt) {
                                cancelBundleSubscription();
                                pendingBundleSwitch = true;
                                jaldaToRepository.setOrderBundleId(orderBundle.getId());
                                jaldaToRepository.setCurrentOrderBundle(orderBundle);
                                loadBundles();
                                break;
                            }
                        }
                    }
                } else {
                    JaldaToOrder currentOrder = jaldaToRepository.getCurrentOrder();
                    if (currentOrder != null && currentOrder.getId() != orderIdInt) {
                        ordersListView.selectOrder(orderIdInt);
                    }
                }
            }
        }
    }

    private void showCrewImageFromUrl(String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (imageUrl.equals("No photo")) {
                showMessage(R.string.crew_state_image_no_photo_msg);
                hideSelectCrewImage();
                return;
            }

            AnimationUtils2.animateVisibility(selectCrewImageProgress, false, null);

            Bitmap bitmap = PhotoSelection.getInstance().loadBitmap(imageUrl);
            int brightnessColor = BitmapUtils.getBrightness(bitmap, 1);

            applyCrewImageTheme(brightnessColor);
            showCrewImage(bitmap);
        } else {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideSelectCrewImage();
        }
    }

    /**
     * Shows the orders button with a count when there is anything to show. At 0 it hides the
     * button and blanks the count.
     */
    private void updateOrdersCounter() {
        if (getOrdersCount() > 0) {
            if (ordersButtonView != null) {
                ordersButtonView.setVisibility(View.VISIBLE);
            }
            if (ordersCountView != null) {
                setOrdersCount(getOrdersCount(), ordersCountView);
            }
        } else {
            if (ordersButtonView != null) {
                ordersButtonView.setVisibility(View.GONE);
            }
            if (ordersCountView != null) {
                ordersCountView.setText(null);
            }
        }
    }

    private void showStateInMiddle() {
        attachViewToGroupSafely(middleContainer, bundleView);
    }

    @Override
    public void onMarkerSelected(MarkerInfo markerInfo) {
        // Only a marker with id -105 goes on, and only with a valid road-event cache.
        // openRoadEventDialog then looks for a road event with that same id.
        if (markerInfo != null && markerInfo.getId().intValue() == -105) {
            if (VelvaDexManager.getInstance().isCacheValid()) {
                openRoadEventDialog(markerInfo);
            }
        }
    }

    /**
     * Converts the press point to a map position and opens the road-event creation dialog there,
     * but only while the road-event cache is valid.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (VelvaDexManager.getInstance().isCacheValid()) {
            MapGeoPosition mapGeoPosition = mapFragment.toMapPosition(e.getX(), e.getY());

            ListenerContract listenerContract = new ListenerContract();
            listenerContract.setListener(this);
            listenerContract.setPosition(mapGeoPosition);
            listenerContract.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG");
        }
    }

    @Override
    public void onCameraReady() {

    }

    /**
     * Placeholder content shown before the bundle loads and again when it ends. attachViews later
     * swaps in bottomView and ordersListView because those first children are of other types.
     */
    private void showDefaultViews() {
        attachViewToGroupSafely(bottomContainer, stateView);
        attachViewToGroupSafely(topContainer, crewView);
    }

    /**
     * A bundle whose items are all completed (or that has none) and that is not new closes without
     * asking. Otherwise the user must confirm, and only then does cancelBundle run.
     */
    @Override
    public void onCancelOrder() {
        OrderBundle orderBundle = JaldaToRepository.getInstance().getCurrentOrderBundle();

        if (allOrdersCompleted() && (orderBundle == null || !orderBundle.isNew())) {
            finishBundleAndReset();
        } else {
            new AlertDialogs.Builder(this)
                    .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                    .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                    .setNegativeButton(R.string.app_no, null)
                    .setPositiveButton(R.string.app_yes, this::cancelBundle)
                    .setCancelable(true)
                    .show(AlertDialogs.Builder.defaultStyle());
        }
    }

    /**
     * Cancels through a permission check. When checkCanCreate emits false, the filter ends the
     * chain empty and nothing happens. When it emits true, the bundle's orders are reloaded and
     * judged by onCancelResult. Any error shows the cancel error dialog.
     */
    public void cancelBundle() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        Disposable canProcessDisposable = jaldaToRepository
                .checkCanCreate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(allowed -> isTrue((Boolean) allowed))
                .flatMap(allowed -> loadCurrentBundleOrders(jaldaToRepository, (Boolean) allowed))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orders -> onCancelResult((List<JaldaToOrder>) orders),
                        throwable -> showCancelErrorDialog((Throwable) throwable));

        disposables.add(canProcessDisposable);
    }

    @Override
    public void showMessage(int messageResId) {
        showViewMessage(allContainer, messageResId, false);
    }

    /**
     * Acts only when crew calls are allowed, the current order's state is "client_inside", and the
     * bundle is either not fully completed or still new. It then deletes the current order behind
     * the loading overlay.
     */
    @Override
    public void onFinish() {
        OrderBundle orderBundle = JaldaToRepository.getInstance().getCurrentOrderBundle();

        if (OrderManager2.getInstance().isCrewCallAllowed() &&
                getOrderState().equals("client_inside")) {
            if (!allOrdersCompleted() || (orderBundle != null && orderBundle.isNew())) {
                setLoadingVisible(true);
                Disposable deleteOrderDisposable =
                        JaldaToRepository.getInstance()
                                .deleteCurrentOrder()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::onFinishResult, this::onFinishError);

                disposables.add(deleteOrderDisposable);
            }
        }
    }

    @Override
    public void onAddressReset() {

    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onSelectionRequested(OrderEvent orderEvent) {

    }

    @Override
    public void onCrewsRefresh() {

    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {

    }

    @Override
    protected void syncMenuVisible() {
        if (!isMenuShown()) {
            showMenu();
        }
    }

    @Override
    protected void syncMenuHidden() {
        if (isMenuShown()) {
            hideMenu();
        }
    }

    @Override
    public void onPositionChanged(MapGeoPosition mapGeoPosition) {

    }

    /**
     * The map's own touch report. Touches reach this map through the touchable layer, whose
     * onTouchDispatch already pauses and resumes the camera for them, so there is nothing more to do.
     */
    @Override
    public void onMapTouched() {
    }

    @Override
    public void onGeocodeFinished() {

    }

    @Override
    public void onGeocodeStarted() {

    }

    /**
     * Replays a tap into the map container as a down followed by an up, changing the action of the
     * same event object in between.
     */
    @Override
    public void onTap(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchToMapContainer(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchToMapContainer(event);
    }

    /**
     * Opens the viewer with its spinner before the photo arrives. The result goes to
     * showCrewImageFromUrl and errors go to onCrewPhotoError. It does nothing when driver photos
     * are off, or when the order has no crew info.
     */
    @Override
    public void onDriverPhotoClick() {
        if (!AppConfig.getInstance().isDriverPhotoEnabled()) {
            return;
        }

        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        JaldaToOrder jaldaToOrder = jaldaToRepository.getCurrentOrder();

        if (jaldaToOrder != null) {
            CrewInfo crewInfo = jaldaToOrder.getCrewInfo();

            if (crewInfo != null) {
                AnimationUtils2.animateVisibility(selectCrewImageContainer, true, null);
                AnimationUtils2.animateVisibility(selectCrewImageClose, true, null);
                AnimationUtils2.animateVisibility(selectCrewImageProgress, true, null);

                crewPhotoDisposable = AppConfig.getInstance().loadDriverPhoto(crewInfo.getDriverId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCrewImageFromUrl, this::onCrewPhotoError);
                disposables.add(crewPhotoDisposable);
            }
        } else {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideSelectCrewImage();
        }
    }

    /**
     * Makes the chosen item current and redraws the map, sheet and bottom view. The loop does not
     * stop at a match, so with duplicate ids the last one wins.
     */
    @Override
    public void onOrderSelected(long orderId) {
        List<JaldaToOrder> orders = JaldaToRepository.getInstance().getCurrentBundleItems();
        for (JaldaToOrder jaldaToOrder : orders) {
            if (jaldaToOrder != null) {
                if (jaldaToOrder.getId() == orderId) {
                    JaldaToRepository.getInstance().setCurrentOrder(jaldaToOrder);
                    ordersListView.setSingleLine(true);
                    ordersListView.setStatusText(JaldaToOrder.getStatusString(jaldaToOrder.getState()));
                    if (mapFragment != null) {
                        mapFragment.onContentReady();
                    }
                    if (bundleView != null) {
                        bundleView.setJaldaToOrder(jaldaToOrder);
                        bundleView.refresh();
                    }
                    if (bottomView != null) {
                        bottomView.onContentReady();
                    }
                }
            }
        }
    }

    /**
     * Same flow as onDriverPhotoClick, but loads the car photo from the crew info and shows it
     * through showCrewInfoImage.
     */
    @Override
    public void onCarPhotoClick() {
        if (!AppConfig.getInstance().isCarPhotoEnabled()) {
            return;
        }

        JaldaToRepository repository = JaldaToRepository.getInstance();
        JaldaToOrder jaldaToOrder = repository.getCurrentOrder();

        if (jaldaToOrder != null) {
            CrewInfo crewInfo = jaldaToOrder.getCrewInfo();

            if (crewInfo != null) {
                AnimationUtils2.animateVisibility(selectCrewImageContainer, true, null);
                AnimationUtils2.animateVisibility(selectCrewImageClose, true, null);
                AnimationUtils2.animateVisibility(selectCrewImageProgress, true, null);

                crewPhotoDisposable = AppConfig.getInstance().loadCarPhoto(crewInfo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCrewInfoImage, this::onCrewInfoError);
                disposables.add(crewPhotoDisposable);
            }
        } else {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideSelectCrewImage();
        }
    }

    /**
     * Priority: a crew call request through the repository, otherwise dialing the driver's phone,
     * otherwise the company phone. The button is disabled for 10 s only in the first case.
     */
    private void onCallDriverClick(View view) {
        if (BundleCallHelper.hasDriverPhoneOrCrew()) {
            requestDriverCall();
        } else if (BundleCallHelper.hasDriverPhone()) {
            PhoneUtils.dialPhone(this, BundleCallHelper.getDriverPhone());
        } else if (BundleCallHelper.hasVtmPhone()) {
            VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
            PhoneUtils.dialPhone(this, TaxiCompanyCache.getInstance().getPhone(currentVtm));
        }

        if (BundleCallHelper.hasDriverPhoneOrCrew()) {
            bottomView.setDriverCallEnableState(false);
            scheduleDriverCallEnable();
        }
    }

    /**
     * Returns an empty string when there is no current order, so onFinish's comparison fails
     * instead of reading a missing order.
     */
    @Override
    public String getOrderState() {
        JaldaToOrder currentOrder = JaldaToRepository.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            return currentOrder.getState();
        }

        return "";
    }

    /**
     * Leaves ATTRS mode. STATE is set before the animation, so attachViews may touch the header
     * again. The mode queue ends with showAttrsDefault, and the runner's final action puts
     * bundleView into the body.
     */
    @Override
    public void onClose() {
        displayMode = DisplayMode.STATE;

        Queue overlayQueue = transitionHelper.createEmptyQueue();
        Queue modeQueue = transitionHelper.createModeQueue(DisplayMode.STATE, null, this::showAttrsDefault);

        transitionQueueRunner.run(modeQueue, overlayQueue, this::showStateInMiddle);
    }

    /**
     * Leaves this screen for the current-orders list and passes along the launch source.
     */
    private void onOrdersClick(View view) {
        CurrentOrdersActivity.start(this, getLaunchSource());
        finish();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, BundlesStatusActivity.class);
        context.startActivity(intent);
    }

    /**
     * Not cancelable, so OK and finishBundleAndReset are the only way out.
     */
    private void showBundleCanceledDialog() {
        bundleCanceled = true;

        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_canceled)
                .setPositiveButton(android.R.string.ok, this::finishBundleAndReset)
                .setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Same as the canceled dialog. bundleFinished is set before it shows, which blocks the
     * refreshBundleUi branch from showing it again.
     */
    private void showBundleFinishedDialog() {
        bundleFinished = true;

        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_finished)
                .setPositiveButton(android.R.string.ok, this::finishBundleAndReset)
                .setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private void setupDraggableTouch() {
        draggableContainer.setOnTouchListener(this::onMapTouch);
    }

    /**
     * Only stops running animations on bottomView.
     */
    private void hideBottomButton() {
        AnimationUtils.stopAnimation(bottomView);
    }

    private void setupGroupTouch(ViewGroup viewGroup) {
        viewGroup.setOnTouchListener((view, motionEvent) ->
                onGroupTouch(viewGroup, view, motionEvent)
        );
    }

    /**
     * Mode-queue action for ATTRS: the header is emptied and the bottom view switches to its ATTRS
     * layout.
     */
    private void showAttrsMapMode() {
        clearViewGroup(topContainer);

        JaldaToBottomView.DisplayType attrs = JaldaToBottomView.DisplayType.ATTRS;
        bottomView.setDisplayType(attrs);
        bottomView.onContentReady();
        statusView.setAlpha(1f);
    }

    private void showAttrsInMiddle() {
        attachViewToGroupSafely(middleContainer, statusView);
    }

    /**
     * ATTRS is set before the animation, so refreshDisplayMode and attachViews stop placing views
     * in the header at once. The runner's final action puts statusView into the body.
     */
    @Override
    public void switchToAttrsMode() {
        displayMode = DisplayMode.ATTRS;

        Queue overlayQueue = transitionHelper.createEmptyQueue();
        Queue modeQueue = transitionHelper.createModeQueue(DisplayMode.ATTRS, this::hideBottomButton, this::showAttrsMapMode);

        transitionQueueRunner.run(modeQueue, overlayQueue, this::showAttrsInMiddle);
    }

    /**
     * Marks a drag as pending, so the next onMovedDown or onMovedUp call swaps the container
     * content.
     */
    @Override
    public void onDragStarted() {
        transitionPending = true;
        middleContainer.setVisibility(View.VISIBLE);
        containerAnimator.prepareView(middleContainer);
        clearViewGroup(middleContainer);
    }

    /**
     * When bundles are disabled, only the not-available dialog appears and no layout is set.
     * Otherwise bindViews must run first because every later setup step uses the bound views.
     * loadBundles can start before the remaining views are built because its results arrive on the
     * main thread after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isBundlesEnabled()) {
            showNotAvailableDialog();
            return;
        }

        setScreenType(MenuActivity.ScreenType.SELECT_CREW_ACTIVITY);

        setContentLayout(R.layout.activity_special_transport_status);

        bindViews();
        setupMapFragment();
        setupOrdersButton();
        loadBundles();
        setupStatusView();
        setupOverlayClick();
        setupDraggableTouch();
        setupGroupTouch(topContainer);
        setupGroupTouch(middleContainer);
        setupGestureDetector();
        setupStateAndCrewViews();
        // Requires setupStateAndCrewViews to have run on the line before.
        showDefaultViews();
        setupLayoutListeners();
        setupSelectCrewImage();

        CityRepository.getInstance().refresh();

        setLoadingVisible(false);
    }

    /**
     * Subscriptions are cleared first so no callback touches the views nulled below. The
     * road-event poll is stopped in onPause instead. The flags are reset for the next bundle
     * shown.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();

        if (mapFragment != null) {
            mapFragment.releaseResources();
            mapFragment.setListener(null);
        }
        mapFragment = null;
        bottomView = null;
        bundleView = null;
        ordersListView = null;

        bundleCanceled = false;
        bundleFinished = false;

        Glide.get(this).clearMemory();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * Restarts the road-event poll: the old one is disposed, so loadVelvaDex sees a null holder
     * and subscribes again.
     */
    @Override
    public void onResumeSubscriptions() {
        cancelCrewSubscription();
        loadVelvaDex();
    }

    /**
     * Polls road events only when the feature is on and the cache is valid, and only if no poll is
     * running. The event types are loaded first and their value discarded, then the poll starts.
     */
    private void loadVelvaDex() {
        if (!ConfigManager.getInstance().isVelvaDexEnabled()) {
            return;
        }

        VelvaDexManager velvaDexManager = VelvaDexManager.getInstance();
        if (!velvaDexManager.isCacheValid()) {
            return;
        }

        if (crewInfoDisposable == null) {
            Flowable velvaDexObservable =
                    velvaDexManager.loadRoadEventTypesAsync()
                            .ignoreElement()
                            .subscribeOn(Schedulers.io())
                            .andThen(velvaDexManager.pollVelvaDex())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            crewInfoDisposable = velvaDexObservable.subscribe(velvaDex -> onVelvaDexLoaded((List<RoadEvent>) velvaDex),
                    throwable -> errorLogger.log((Throwable) throwable));
        }
    }

    /**
     * Handles a notification that reopens this screen while it is alive, unless bundles have been
     * disabled since.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!isBundlesEnabled()) {
            showNotAvailableDialog();
            return;
        }

        handleNewIntentOrder();
    }

    /**
     * Stops marker refresh, hides the map, stops the road-event poll and the orders counter.
     * onResume restarts the counter and the poll and shows the map after 1 s.
     */
    @Override
    protected void onPause() {
        releaseMapFragment();
        hideMap();
        cancelCrewSubscription();

        unsubscribeOrdersCounter();

        super.onPause();
    }

    /**
     * A finished dialog that was deferred while in the background is shown here, once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        subscribeOrdersCounter();

        updateOrdersCounter();
        loadVelvaDex();
        scheduleMapRefresh();
        openCurrentOrdersFeature();

        if (finishOnResume) {
            finishOnResume = false;
            showBundleFinishedDialog();
        }
    }

    /**
     * Applies the saved dark-mode choice. SYSTEM follows the night flag both ways. DARK reacts
     * only when the night flag is set, and WHITE only when it is cleared. The activity is always
     * recreated afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            // Masking keeps only the night-mode bits of uiMode.
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    AppPrefs.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO
                    );
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using dark theme
                    AppPrefs.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_YES
                    );
                    break;
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using dark theme
                    AppPrefs.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_YES
                    );
                    break;
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    AppPrefs.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO
                    );
                    break;
            }
        }

        ThemeHelper.refresh();

        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * NONE is the collapsed sheet with the order list in the header. STATE is the expanded sheet
     * with bundleView in the body. ATTRS shows statusView in the body with the header empty.
     */
    @Keep
    public enum DisplayMode {
        STATE, ATTRS, NONE
    }
}
