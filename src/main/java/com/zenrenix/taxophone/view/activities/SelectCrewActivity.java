package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreationResult;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidation;
import com.zenrenix.taxophone.provider.order_provider.internal.PreliminaryInfoException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.CornerUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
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
import acceleration.AccelerationManager;
import analytics.Analytics;
import animation.AnimationTarget;
import app.jaldato.JaldaToRepository;
import app.requirements.RequirementsManager;
import app.ui.base.SwipeGestureDetector;
import appstate.AppStateProvider;
import autosearch.AutoSearchManager;
import cache.OrderCache;
import callbacks.AttrErrorDialog;
import cancelreasons.CancelReasonRepository;
import chat.ChatManager;
import city.CityRepository;
import cleanup.OrderCleaner;
import client.ClientManager;
import company.cache.TaxiCompanyCache;
import config.AppConfig;
import cost.CostRequest;
import crews.CrewTracker;
import crewtypes.CrewTypeManager;
import dialogs.AlertDialogs;
import dialogs.CancelOrderDialog;
import dialogs.CardAuthDialog;
import dialogs.ConfirmationDialog;
import dialogs.FundsFlowListener;
import dialogs.ListenerContract;
import dialogs.OrderAbortedDialog;
import dialogs.OrderCostChangedDialog;
import dialogs.PaymentAuthListener;
import dialogs.ReceiptListener;
import dialogs.RoadEventDialog;
import drag.DragCallback;
import features.FeatureFlags;
import flow.OrderFlow;
import geo.DefaultGeoPoint;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import ixmedex.MapControllerFactory;
import ixmedex.ThemeHelper;
import location.LocationProvider;
import location.LocationStore;
import logging.ErrorLogger;
import logging.ErrorReporter;
import mapmodels.MarkerInfo;
import notifications.OrderNotifications;
import orders.OrderManager2;
import orderstate.CrewTab;
import org.reactivestreams.Publisher;
import payment.PaymentManager;
import penalty.PenaltyManager;
import photos.PhotoCache;
import photos.PhotoSelection;
import prefs.AppPrefs;
import routes.RouteManager;
import navigation.NavigationScreens;
import sequencing.AnimationQueueRunner;
import settings.AppSettings;
import settings.MapSettings;
import sf.DialogHelper;
import states.CancelState;
import states.ContainerState;
import states.OrderState;
import android.net.Network;
import android.net.ConnectivityManager;
import android.view.inputmethod.InputMethodManager;
import androidx.core.view.GravityCompat;
import states.TabType;
import sync.SyncManager;
import text.GeoUtils;
import text.NumberUtils;
import text.PhoneUtils;
import text.ScreenUtils;
import text.ThemeUtils;
import textformat.PenaltyTextFormatter;
import time.DateFormatter;
import tracking.TrackingService;
import types.AddressType;
import types.MapMode;
import velvadex.VelvaDexManager;
import viewstate.CrewSearchMode;
import viewstate.MapMarker;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class SelectCrewActivity extends OrdersCounterActivity implements SelectCrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, OrderMapBase.MapListener, MapViewTouchableLayer.TouchListener, OrderStatusView.OrderStatusListener, AccelerationView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.ReasonsListener, CardAuthDialog.Listener, ListenerContract.Listener, ChatView.ChatViewListener, MapChatView.MapChatListener, DragCallback, AuctionDriversView.AuctionDriversListener, CrewAuctionView.AuctionListener, DragTouchHandler.DragListener, ReceiptListener.ReceiptCallback, CrewInfoView.OnCrewInfoListener {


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
    private static final String SCREEN_NAME = NavigationScreens.SELECT_CREW.name();
    private View overlayView;
    private View shadowView;
    private TextView timerTextView;
    private boolean timerStarted;
    private Vibrator vibrator;
    private PanelDragAnimator animationController;
    private FooterButtonView footerButton;
    private ComplexAnimatorController animatorController;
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
    private TouchImageView crewPhotoView;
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
    private CancelState crewState;
    /** The order state updateChatState last saw. */
    private CancelState chatSeenState;
    private ProgressBar agreementProgressBar;
    private ConstraintLayout rootLayout;
    private boolean mapCentered;
    private TextView agreementText;
    private ViewGroup bottomContainer;
    private MapMode markersDisplayType;
    private DragTouchHandler dragTouchHandler;
    private InterceptableFrameLayout mainContainer;
    private boolean crewsRequested;
    private CreatedOrder lastOrder;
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
    private OrderMapBase mapView;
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

    private String chatOrderKey;
    private boolean orderUpdated;
    private boolean abortDialogShown;
    private boolean cornerRadiusApplied;

    private boolean crewSelectionDone;
    private boolean dispatchEnabled;
    private boolean activityPaused;
    private boolean activeOrderToken;
    private SwipeGestureDetector.SwipeDirection detectionState;
    private Disposable crewSubscription;
    private Disposable crewDetailsSubscription;

    /**
     * Shared by all instances, because the field is static.
     */
    private static boolean fastTransition;

    private float sheetOffset;

    private boolean isActive = true;
    private static final int SWIPE_MIN_DISTANCE = 30;
    private ViewGroup touchTarget;
    private ViewGroup middleContainer;
    private int availableScreenHeight;

    /**
     * startY uses -1 to mean no touch start recorded.
     */
    private float startY, savedScrollOffset;
    private int collapsedHeight, bottomOffset;

    /**
     * Non-null while an auction request is running. It is cleared once a crew is assigned.
     */
    private io.reactivex.rxjava3.disposables.Disposable auctionDisposable;

    private boolean awaitingStateCheck;
    private Handler delayHandler;
    private Runnable delayedRunnable;

    private static final String DIALOG_TAG = dialogs.AlertDialogs.Builder.defaultStyle();
    private TextView badgeCountView;
    private FrameLayout imageContainer;
    private ImageView iconImageView;
    private Snackbar primarySnackbar;
    private Snackbar failedSnackbar;
    private Disposable timerSubscription;
    private int bottomContainerHeight;
    private Disposable messageBlinkSubscription;
    private boolean contentExpandPending;
    private ViewGroup contentContainer;
    private final CompositeDisposable cardDisposables = new CompositeDisposable();
    private boolean dragAllowed = true;
    private boolean panelExpanded = false;
    private boolean contentCollapsed = true;

    private View touchCatcherView;
    private View leftTopButton;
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
    private io.reactivex.rxjava3.disposables.Disposable stateCheckTimer;
    private boolean hintShown;
    private io.reactivex.rxjava3.disposables.Disposable orderUpdateDisposable;
    private io.reactivex.rxjava3.disposables.Disposable pollingDisposable;
    private boolean accelerationHintShown;
    private io.reactivex.rxjava3.disposables.Disposable secondaryDisposable;
    private int bottomPanelHeight;
    private boolean doneClicked;
    private float panelOffset;
    private boolean layoutRestorePending;
    private ViewGroup bottomBlock;
    private View combinedOrderView;
    private ImageView combinedOrderIcon;
    private Handler hintHandler;
    private TextView combinedOrderTitle;
    private Runnable hintHideRunnable;
    private TextView combinedOrderSubtitle;
    private View ordersButton;
    private SwipeGestureDetector dialogController;
    private boolean dragStarted;
    /**
     * A value of -1 for startX and startY means no map gesture is in progress.
     */
    private float startX;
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
    private boolean dialogShown;
    private boolean autoSearchEnabled;
    private int mainContainerHeight;
    private int layoutOffset;
    private boolean layoutListenersAdded;
    private boolean viewsInitialized;
    private ViewGroup rootContainer;
    /**
     * Chooses which chat counter style is painted on the next tick. It starts with the accent text
     * on the white background.
     */
    private boolean accentCounterStyle = true;
    private View emptyView;
    private View badgeView;
    private View errorDialogView;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private TextView errorButtonView;
    private boolean isDialogBlocked;
    private boolean isHoldFailedShown;
    private boolean isHoldConfirmShown;
    private boolean isErrorDialogShown;
    private boolean isOrderSubscribed;
    private int crewCounter;
    private int badgeCount;
    private boolean isOrderRequestPending;
    private View loadingView;
    private ProgressBar fundsFillingProgress;
    private TextView loadingText;
    private boolean isAccelerationPending;
    private Handler handler;
    private Runnable pendingRunnable;
    private boolean isStatusSubscribed;
    private String lastOrderState;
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
    /**
     * True from checkCrewAvailability until onOrderUpdated or onOrderUpdateError clears it.
     */
    private boolean orderUpdating;
    /**
     * One-shot flag. The next onOrderChanged restores the content view's state and then resets it.
     */
    private boolean pendingContentRestore;
    private CrewSearchMode searchMode;
    private ViewGroup touchContainer;
    /**
     * Starts true. onCollapseAnimationEnd sets it back to true before it calls restoreLayout.
     */
    private boolean layoutRestored = true;

    /**
     * 10 * 1000 ms = 10 s. The penalty snackbar hides itself after this long.
     */
    private static final long CLOSE_DIALOG_DELAY = 10 * 1000L;
    /**
     * Tag for the cancel-order confirmation dialog built in showCancelOrderDialog.
     */
    private static final String ALERT_TAG = "046a9434-2f5b-4978-bd9e-d614e76bea7f";

    /**
     * Holds a callback weakly, so this static field does not keep it alive. clearPendingAction
     * fires it at most once.
     */
    private static WeakReference activityRef;
    private ImageView crewImagePlaceholder;
    private Disposable statusSubscription;
    private boolean shouldExpandOnResume;
    private boolean acceptingOrders;
    private ViewGroup statusContainer;
    private boolean chatChecked;
    private String savedMessage;

    private boolean orderStateReceived;

    /**
     * Static, so a callback set by a launch method reaches the instance that is started. Weak, so
     * holding it does not keep the caller alive.
     */
    private static WeakReference<BaseActivity.Callback> finishCallback;
    private boolean refreshPending;
    private ViewGroup customContainer;
    private boolean updatePending;
    private Disposable cameraSubscription;
    private boolean restoringState;
    private boolean cancelInProgress;
    private boolean transitionHandled;
    private boolean requestInProgress;
    private float currentOffset;
    private ViewGroup draggableContainer;
    private List savedAddresses;
    private View combinedOrderBackground;
    private TextView combinedOrderMessage;
    private TextView combinedOrderAmount;
    private boolean mapTouched;
    private boolean firstUpdateHandled;
    private String cancelledOrderId;
    private boolean firstStart = true;
    private View confirmButton;
    private TextView titleText;
    private TextView messageText;
    private boolean orderUpdateInProgress;
    private boolean crewSelectionShown;
    private boolean crewChosen;
    /** The new order is made and the client may still give it to a listed crew. */
    private boolean crewChoiceOpen;
    private ViewGroup sheetContainer;
    private ViewGroup bottomSheetContainer;
    private boolean layoutPending = true;
    private boolean crewAssigned;
    private boolean crewListVisible;
    private boolean hasPendingAnimations;
    private View topBarView;

    private View chooseCrewButton;
    private TextView titleTextView;
    private boolean isOrderFinished;
    private boolean isEditing;
    private Disposable statusDisposable;
    private int lastContainerHeight;
    private boolean isOrderLoaded;
    private String lastStatus;
    private Handler uiHandler;
    private boolean isFirstLaunch = true;
    private boolean canEdit = true;
    private boolean isBackBlocked;
    private boolean isInitialState = true;
    /** Drawer of the menu screen; locked closed while the chat fills the bottom container. */
    private DrawerLayout drawerLayout;
    private boolean drawerEnabled = true;
    private boolean backNavigationEnabled = true;
    private View headerView;
    private View rightTopButton;
    private View selectCrewButton;
    private ViewGroup contentHolder;
    /** Preliminary info the cost-changed dialog was built from. */
    private OrderPreliminaryInfo orderInfo;
    /** Dialog shown on top of this screen until the user answers it. */
    private DialogFragment pendingDialog;
    private Runnable pendingDialogCloseAction;
    private Runnable contentCloseAction;
    private ConnectivityManager.NetworkCallback networkCallback;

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
            setBadgeCount(this, 0);
        }
    }

    private void restoreMaximizedState() {
        hideOrderViews();
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        clearOverlayBackground();
        attachViewToGroupSafely(mainContainer, auctionDriversView);
        logDriverListOpen();
        if (orderStatusView != null) {
            orderStatusView.showDetachedControls(isScreenResumed());
        }
    }

    private void applyExpandedState() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
            orderContentView.resetScrollOffset();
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
        if (OrderManager2.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }
        OrderManager2 orderManager = OrderManager2.getInstance();
        AppConfig.getInstance().setOrderSettings(orderManager.getUncreatedOrder());
        refreshMapAndOrder();
        refreshRequirements();
        isRefreshing = false;
        if (orderStatusView != null) {
            orderStatusView.showCrewSearchControls(isScreenResumed(), OrderManager2.getInstance().isCrewChosenByClient());
        }
        isNavigatingBack = false;
        showMarkersForCrews();
        // orderState must be non-null here. When the state differs from the previous one, the
        // availability check is re-armed and the layout listeners are installed again. An
        // unchanged state keeps the current listeners.
        if (!orderState.equals(crewState)) {
            crewAvailabilityChecked = false;
            setupLayoutListeners();
        }
        if (orderContentView != null) {
            orderContentView.updateViewsForOrderState();
        }
        hideRestoredViews();
    }

    private void adjustContainerPadding() {
        int tagHeight = animationController.getTagHeight(bottomContainer2);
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
        activity.onAgreementLoaded(bitmap);
    }

    private void setupMapTouchListener() {
        mainContainer.setOnTouchListener((v, event) -> handleMapTouch(v, event));
    }

    private CrewInfo getAssignedCrewInfo() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            return null;
        }
        return order.getAssignedCrew();
    }

    private void scheduleOnPreScreenClick() {
        runAfterLayout(() -> showOrderMaximized());
    }

    private void clearAddressForUpdate() {
        // The shown address is cleared only while the pin is in address editing with an address
        // for the order update. Plain pin moves keep their address.
        if (pinView.isAddressShown() && pinView.getAddressForUpdatingOrder() != null) {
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
            attachViewToGroupSafely(mainContainer, cancelReasonsView);
        }
        showActionPanel();
    }

    private void onOrderStatusRefresh() {
        refreshOrderContent();
        refreshRequirements();
        // An order first shown on its way (a push, a restart) shows its crew and the destination, as
        // one followed since the pickup does (onCrewAssigned's rule).
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isChatOrOrdersVisible() && !isContentMaximized()) {
                mapView.setMarkersDisplayingType(MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refreshMap();
            } else {
                markersDisplayType = MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
        // The container is collapsed only when no status or maximized state is active, the cancel
        // reasons and chat panels are not visible, and the user is neither dragging nor in an
        // animation. Otherwise an automatic collapse would fight the user's own gesture.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED
                && cancelReasonsView != null && cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && !orderContentView.isProgressVisible()
                && !dragStarted) {
            if (cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                hideBottomSheets(false);
            } else {
                collapseOrderContent(this::onCollapseFinished);
            }
        }
        if (orderStatusView != null) {
            orderStatusView.showClientComingControls(isScreenResumed());
        }
        // A state change re-arms the crew availability check for the next pass.
        if (!orderState.equals(crewState)) {
            crewAvailabilityChecked = false;
        }
        if (orderContentView != null) {
            orderContentView.updateViewsForOrderState();
        }
        // The crew's card and its state line under it are drawn anew for the order's new state
        // (as onCrewAssigned does); the card otherwise kept the order it was given at the pickup.
        orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
        orderContentView.onContentReady();
        if (OrderManager2.getInstance().isChatEnabled()) {
            updateChatIcon(false);
            updateUnreadBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
            }
        }
        // Cleared so the next status update goes through the status checks again.
        statusChecked = false;
        // isMapReady acts as a one-shot flag, so the crew-on-the-way event is logged only once per
        // activity instance.
        if (!isMapReady) {
            isMapReady = true;
            logCrewOnTheWay();
        }
        hideRestoredViews();
    }

    private void startOrderFlowCheck() {
        // When the config forbids crew selection and the order does not force it, no route
        // transport check is made: the screen goes to the drivers list if there are drivers, or to
        // the choice animation if not. When selection is allowed, a missing drivers list leads to
        // the transport availability check.
        if (!AppConfig.getInstance().isCrewSelectionEnabled() && !OrderManager2.getInstance().isCrewSelectionForced()) {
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
        return loadOrderAddresses(value);
    }

    public static void onCardPaymentConfirmed(SelectCrewActivity activity, CardPayment payment) {
        activity.handlePaymentConfirmation(payment);
    }

    public static void onOrdersClickedFor(SelectCrewActivity activity, String s) {
        activity.onCurrentOrdersClick(activity.ordersButton);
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
            return () -> handleCancel();
        }
        return null;
    }

    private void scheduleMinimizeAnimation() {
        runAfterLayout(() -> hideWithAnimation());
    }

    /**
     * doneClicked is set even when no runnable was given, and only after the runnable has run.
     */
    private void onFooterActionClicked(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        doneClicked = true;
    }

    private void hideBottomContainer2() {
        bottomContainer2.setVisibility(View.GONE);
    }

    private void onOrderCreatedNavigate(OrderForCreatingResponse response) {
        // The pending order is dropped and the finish callback runs before the tracking service is
        // stopped and the next screen opens. finish() then removes this activity from the back
        // stack.
        OrderManager2.getInstance().setPendingOrder(null);
        runFinishCallback();
        if (TrackingService.getInstance().isRunning()) {
            TrackingService.getInstance().setRunning(false);
            TrackingService.getInstance().stop();
        }
        MainActivity.launchWithRoute(this, response.data.getRouteInfo());
        finish();
    }

    private static ObservableSource buildCreateOrderFlowable(OrderManager2 orderManager, UpdatedOrder updatedOrder) {
        return orderManager.calculatePreliminaryCost(updatedOrder).toObservable().subscribeOn(Schedulers.io());
    }

    private void onRestoreExistingOrder() {
        chatPanelAllowed = false;
        hideOrderViews();
        OrderManager2 orderManager = OrderManager2.getInstance();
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
                orderStatusView.updateForCreatedOrder();
            } else {
                orderStatusView.showDetachedControls(isScreenResumed());
            }
        }
        refreshRequirements();
        refreshOrderContent();
        loadCrews();
        // This reacts only to the edge into CREW_UNAVAILABLE, not on every refresh while the state
        // stays unavailable.
        if (crewState != CancelState.CREW_UNAVAILABLE && orderState == CancelState.CREW_UNAVAILABLE) {
            // autoCenterEnabled is one-shot. The first transition while restoring an order
            // finishes at once with no animation, and every later transition animates.
            if (autoCenterEnabled && orderMode == OrderFlow.RESTORING_EXISTING_ORDER) {
                autoCenterEnabled = false;
                createOnFinishCallback().onEnd();
            } else {
                if (isContentExpanded() && !AppConfig.getInstance().isSimpleMode()) {
                    orderContentView.showCrewSelection();
                }
                animateSelect(createAnimationInfo(null), createOnFinishCallback());
            }
        }
        // The confirm button is visible only while a crew is pending and the container is in
        // SELECTION state.
        buttonsView.setConfirmVisible(OrderManager2.getInstance().getPendingCrew() != null
                && orderContentView.getAnimatingState() == ContainerState.SELECTION);
        // The views hidden at the start come back once the restored order is drawn.
        restoreViewsVisibility();
    }

    private void updateOrderActionState() {
        if (isContentExpanded() && !AppConfig.getInstance().isSimpleMode()) {
            orderContentView.hideCrewViews();
        }
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // An order with no state or no created order leaves the panel untouched.
        if (order != null && order.getState() != null) {
            // A non-"new" order that is not confirmed, or one whose crew was chosen by the client,
            // is minimized. An order still "new" goes to the drivers list or to the transport
            // check.
            if (!order.getState().equals("new") && !isOrderConfirmed()) {
                scheduleMinimizeAnimation();
            } else if (OrderManager2.getInstance().isCrewChosenByClient()) {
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
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            // Chat is allowed only in the states listed by userCanUseChatStates(). With no created
            // order it is never available.
            return CreatedOrder.userCanUseChatStates().contains(order.getState());
        }
        return false;
    }

    private int computeOrderPanelHeight() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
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
        boolean crewChosenByClient = OrderManager2.getInstance().isCrewChosenByClient();
        if (state != null && state.equals("new") && !crewChosenByClient) {
            return orderContentView.getInfoTextHeight();
        }
        if (OrderManager2.getInstance().getPendingCrew() != null) {
            return orderContentView.getItemHeightForState();
        }
        return orderContentView.getItemHeightForSelection();
    }

    private void maximizeBottomContainer() {
        hideCombinedOrderViews();
        attachViewToGroupSafely(bottomContainer2, chatView);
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
            showBottomContainer();
            adjustContainerPadding();
        }
        AnimationUtils.setVisibleAnimated(pinView, true, () -> clearAddressForUpdate());
        AnimationUtils.setVisibleAnimated(hintView, true, null);
        if (mapView != null) {
            mapView.subscribeToGeocoding();
        }
        footerButton.setOnClickListener(v -> onFooterActionClicked(runnable, v));
    }

    private void loadCrewPhoto(String photoId) {
        // A null or empty photo id shows an error and hides the overlays without touching the
        // photo cache.
        if (photoId != null && !photoId.isEmpty()) {
            if (photoId.equals("No photo")) {
                showError(R.string.crew_state_image_no_photo_msg);
                hideOverlay();
                hideCrewPhoto();
                return;
            }
            AnimationUtils.setVisibleAnimated(progressBar, false, null);
            Bitmap bitmap = PhotoCache.getInstance().get(photoId);
            updateImageContainerStyle(BitmapUtils.getBrightness(bitmap, 1));
            showImage(bitmap);
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlay();
        }
    }

    private void processCreatedOrder(OrderForCreatingResponse response) {
        // The response is stored and the selection event read before the creating flag is cleared,
        // and the city is then updated from that event.
        OrderManager2.getInstance().setOrderResponse(response);
        CrewSelectionEvent selectionEvent = OrderManager2.getInstance().getCrewSelectionEvent();
        OrderManager2.getInstance().setCreatingOrder(false);
        updateAddressCity(selectionEvent);
    }

    private static void onPreliminaryInfoIgnored(OrderPreliminaryInfo info) {
        // no-op
    }

    private void refreshStatusControls() {
        if (orderStatusView != null) {
            orderStatusView.showDetachedControls(isScreenResumed());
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
            throws OrderValidation.InvalidOrderException {
        activity.validatePreliminaryInfo(info);
    }

    private boolean canShowChatPanel() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
        return String.format(paymentManager.getPriceFormat(), Double.valueOf(resolveCost(
                paymentManager.getOptions() != null ? paymentManager.getOptions().getTotalSum() : 0.0)));
    }

    private boolean isAcceleratedShown() {
        return accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE;
    }

    private void onFooterCallbackClicked(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        footerClicked = true;
    }

    private void showOrderCancelError(Throwable error) {
        showError(R.string.dialog_about_unable_to_cancel_order_title);
        hideOverlay();
        ErrorLogger.getInstance().log(error);
    }

    private void onCrewCancelNavigate() {
        OrderManager2.getInstance().setPendingOrder(null);
        runFinishCallback();
        if (TrackingService.getInstance().isRunning()) {
            TrackingService.getInstance().setRunning(false);
            TrackingService.getInstance().stop();
        }
        MainActivity.launch(this);
        finish();
    }

    private void showMapVisible() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void onOrderUpdatedRefresh() {
        OrderManager2.getInstance().clearCrewSelection();
        OrderManager2.getInstance().resetAssignedCrew();
        OrderManager2.getInstance().resetCrewPhoto();
        // An update collapses the container only outside STATUS and MAXIMIZED states, and only
        // when chat is hidden and the user is not interacting with it.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !orderContentView.isProgressVisible() && !dragStarted) {
                collapseOrderContent(this::onCollapseFinished);
            }
        }
        if (orderStatusView != null) {
            orderStatusView.showWaitingForCrewControls(isScreenResumed());
        }
        if (OrderManager2.getInstance().isChatEnabled()) {
            updateChatIcon(false);
            updateUnreadBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
            }
        }
        refreshOrderContent();
        // The queue animation runs only on the edge into IN_QUEUE, and only while the container is
        // collapsed.
        if (crewState != CancelState.IN_QUEUE && orderState == CancelState.IN_QUEUE
                && orderContentView.getAnimatingState() == ContainerState.COLLAPSED) {
            animateStatus(createAnimationInfo(null), () -> refreshStatusControls());
        }
        updateQueuePosition();
    }

    private void ensureOrderTimestamp() {
        // -1 marks "no start time yet", so only the first call stamps the current time and later
        // calls keep it.
        if (OrderManager2.getInstance().getOrderStartTime() == -1L) {
            OrderManager2.getInstance().setOrderStartTime(System.currentTimeMillis());
        }
    }

    public static void handleOrderCreationResponseFor(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreationResponse(response);
    }

    /**
     * True only when all four panel views exist and none of the order overlays (photo, editing,
     * payment, tariffs, comment, options, rating) is open. A panel whose display state is still
     * null counts as not visible.
     */
    private boolean isBottomPanelsHidden() {
        return orderContentView != null && chatView != null && accelerationView != null && cancelReasonsView != null
            && !isPhotoShown() && !orderContentView.isEditing()
            && !orderContentView.isDetailEdit()
            && !orderContentView.isCrewGroupEdit() && !orderContentView.isCommentEdit() && !orderContentView.isRequirementsEdit()
            && !orderContentView.isSuggestedEditByClick()
            && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
            && (mapChatView.getDisplayState() == null || !mapChatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
            && (accelerationView.getDisplayState() == null
            || !accelerationView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
            && (cancelReasonsView.getDisplayState() == null || !cancelReasonsView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE));
    }

    /**
     * The combined title needs both flags, and no order gives the uncombined title.
     */
    private String getOrderTitle() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null && order.isCanBeCombined() && order.isPartOfCombined()) {
            return getResources().getString(R.string.combined_order_title);
        } else {
            return getResources().getString(R.string.uncombined_order_title);
        }
    }

    /**
     * Selection needs the config flag and a closed drawer.
     */
    private boolean isSelectingCrewAllowed() {
        return AppConfig.getInstance().isCrewSelectionEnabled() && !isDrawerOpened();
    }

    /**
     * The footer listener is always set. The map setup is skipped when either the mode or the map
     * is null.
     */
    private void configureFooterAndMap(Runnable targetAction) {
        footerButton.setOnClickListener(v -> onFooterActionClicked(targetAction, v));
        if (markersDisplayType != null && mapView != null) {
            // Ripple and departure-with-available-crews modes lock map gestures and long press,
            // and every other mode unlocks both.
            if (markersDisplayType == MapMode.RIPPLE_ANIMATION || markersDisplayType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
            } else {
                mapLayer.setMapUserInteractionEnabled(true);
                mapLayer.setLongPressable(true);
            }

            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onContentReady();
        }
    }

    /**
     * The bottom container hides at once, while the overlay background is cleared only after the
     * delay.
     */
    private void hideCrewDetailsDelayed() {
        View contentView;
        final int hideDelayMs;

        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }

        contentView = orderContentView;
        if (contentView != null) {
            contentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }

        hideDelayMs = 500;
        contentView = mainContainer;
        if (contentView != null) {
            contentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        // Posts to the looper of the calling thread.
        new Handler().postDelayed(this::clearOverlayBackground, hideDelayMs);
    }

    private static void doNothing() {

    }

    /**
     * Polling restarts on both success and failure. On failure the code becomes the message, for
     * example "error code 3".
     */
    private void onOrderUpdated(UpdatedOrder.UpdateResult result) {
        if (result.code == UpdatedOrder.SUCCESS) {
            if (isAllowed()) {
                crewAuctionView.onContentReady();
            }
            hideLoadingViews();
            startPolling();
        } else {
            onAuctionRequestError(new Exception("error code " + result.code));
            startPolling();
        }
    }

    /**
     * Delayed work is cancelled before the crews are reloaded, and the back-navigation flag is
     * cleared for the next back press.
     */
    private void finishCrewSelection() {
        cancelDelayedRunnable();
        loadCrews();
        onAutoSearchStarted();
        if (accelerationView != null) {
            accelerationView.initOnce();
        }

        isNavigatingBack = false;
        // The declined dialog appears only for assigned, awaiting-arrival or arrived crew states.
        if (crewState != null && (crewState.equals(CancelState.CREW_AVAILABLE_AND_ASSIGNED)
            || crewState.equals(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
            || crewState.equals(CancelState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showCrewDeclinedDialog();
        }

        if (orderStatusView != null) {
            orderStatusView.resetMinHeight();
            orderStatusView.showDetachedControls(isSheetExpanded());
        }

        // The map padding changes only when no bottom overlay covers the map.
        if (mapView != null && isBottomPanelsHidden()) {
            mapView.setBottomPadding(getBottomPanelsHeight());
        }

        // The flag is cleared before acceleration is re-enabled, so this block runs once per flag
        // set.
        if (accelerationView != null && accelerationView.isListenOrderState()) {
            accelerationView.setListenOrderStateUpdate(false);
            accelerationView.enableAcceleration();
            accelerationView.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            orderContentView.refreshDetails();
        }

        if (OrderManager2.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }

        // Extended mode is re-synced with the manager on every call, in both directions.
        if (OrderManager2.getInstance().isExtendedModeEnabled()) {
            if (orderContentView != null) {
                orderContentView.showCrewsPager();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hideCrewsPanel();
            }
        }
    }

    /**
     * An empty string stands for "no created order".
     */
    private String getOrderState() {
        String state = "";
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            state = order.getState();
        }

        return state;
    }

    /**
     * This is a static bridge to a private handler. The activity must not be null.
     */
    public static void forwardRequestError(SelectCrewActivity activity, Throwable throwable) {
        activity.handleUpdateError(throwable);
    }

    public static void forwardCrewCheckResult(SelectCrewActivity activity, Boolean result) {
        activity.onCrewAvailabilityChanged(result);
    }

    private boolean isOrderWithoutCrew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() == null;
    }

    /**
     * Negative costs are clamped to 0, so -5.0 is shown as 0. An exact cost uses "%s", which
     * leaves the price label bare. An inexact one uses the "from" template, and the amount format
     * ignores both templates.
     */
    private String formatMinimalCost(double minCost) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager2 orderManager = OrderManager2.getInstance();
        String formatTemplate = orderManager.isEstimateFinal() ? "%s" : getString(R.string.available_crew_minimal_cost_format_from);

        if (orderManager.useAmountFormat()) {
            return PaymentManager.getInstance().formatAmount(Math.max(minCost, 0));
        } else {
            return String.format(formatTemplate, paymentManager.formatPriceLabel(Math.max(minCost, 0)));
        }
    }

    private boolean isOrderSheetAttached() {
        return auctionDriversView != null && auctionDriversView.isAttachedToWindow();
    }

    /**
     * The subscription is disposed and nulled, so a repeated call skips it. The zoom is reset and
     * capped at 5 before the bitmap is dropped.
     */
    private void releasePhotoResources() {
        if (crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
        }

        crewPhotoView.resetZoom();
        crewPhotoView.setMaxZoom(5);
        crewPhotoView.setImageBitmap(null);
    }

    private void loadCrewPhotoFromSelection(String photoUri) {
        // A null or empty URI shows an error and hides the overlays without loading anything.
        if (photoUri == null || photoUri.isEmpty()) {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlay();
        } else {
            if (photoUri.equals("No photo")) {
                showError(R.string.crew_state_image_no_photo_msg);
                hideOverlay();
                hideCrewPhoto();
                return;
            }

            AnimationUtils.setVisibleAnimated(progressBar, false, null);

            Bitmap bitmap = PhotoSelection.getInstance().loadBitmap(photoUri);
            updateImageContainerStyle(BitmapUtils.getBrightness(bitmap, 1));
            showImage(bitmap);
        }
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo result) {
        runFinishCallback();
    }

    private static TaxophoneTimeZone setDepartureTimezone(OrderManager2 om, TaxophoneTimeZone timezone) {
        // Stores the timezone in the updated order copy, if there is one
        UpdatedOrder o = om.getUpdatedOrder();
        if (o != null) {
            o.setDepartureTimezone(timezone);
            om.setUpdatedOrder(o);
        }
        return timezone;
    }

    /**
     * While an order is in progress, the status animation runs before completing only when the
     * panel is neither in STATUS nor MAXIMIZED and no cancel reasons, chat, editing or expanded
     * photo is showing. In every other case it completes at once.
     */
    private void handleBackNavigation() {
        if (OrderManager2.getInstance().isOrderInProgress()) {
            if (orderContentView != null) {
                if (orderContentView.getAnimatingState() != ContainerState.STATUS
                    && cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !isChatOrOrdersVisible()
                    && !orderContentView.isEditing() && !isPhotoShown()
                    && orderContentView.getAnimatingState() != ContainerState.STATUS
                    && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED
                ) {
                    animateStatus(createAnimationInfo(null), this::completeBackNavigation);
                } else {
                    completeBackNavigation();
                }
            } else {
                completeBackNavigation();
            }
        } else {
            // With no order in progress, the panel is collapsed when the auction cannot be taken.
            // When it can and the panel is not maximized, the panel is hidden instead. Otherwise
            // crew selection finishes directly.
            if (orderContentView != null && isBottomPanelsHidden()) {
                if (orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !auctionDriversView.canTakeAuction()) {
                    collapseOrderContent(this::finishCrewSelection);
                } else {
                    if (auctionDriversView != null && auctionDriversView.canTakeAuction()) {
                        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                            if (orderStatusView != null) {
                                orderStatusView.setMinHeightToButtons();
                            }

                            animateCollapseBottomBlock(createAnimationInfo(null), this::finishCrewSelection);
                        } else {
                            finishCrewSelection();
                        }
                    } else {
                        finishCrewSelection();
                    }
                }
            }

            if (isAllowed()) {
                finishCrewSelection();
            }
        }

        // This runs on every path, after the branch-specific work.
        hideRestoredViews();
    }

    public static void forwardOrderUpdateResult(SelectCrewActivity activity, OrderManager2 om, boolean isPositive,
            UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdateResult(om, isPositive, result);
    }

    public static void forwardOrderCheckResult(SelectCrewActivity activity, Boolean result) {
        activity.handleCrewAvailability(result);
    }

    /**
     * All four client conditions must hold, and missing client info gives false.
     */
    private boolean canRefillBalance() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        return info != null && !info.isCashDenied() && info.isCanRefillBalanceByBankCard()
            && !info.isFamilyAccountForSimpleUser();
    }

    /**
     * Defaults to ORDER_CANCELED, including when there is no created order. A missing assigned
     * crew wins over the "waiting_confirm" state.
     */
    private CancelState resolveCancelState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        CancelState resolved = CancelState.ORDER_CANCELED;

        CrewInfo info = OrderManager2.getInstance().getCrewInfo();
        if (order != null && info == null) {
            resolved = CancelState.AUTO_SEARCH_CANCELED;
        } else if (order != null && order.getState() != null && order.getState().equals("waiting_confirm")) {
            resolved = CancelState.CHECKING_CREW_AVAILABILITY_CANCELED;
        }

        return resolved;
    }

    /**
     * Without a cached state, the server state must be "new". With one, the cached state must be
     * NEW and any non-null server state is accepted. Both paths also require that no crew is
     * assigned.
     */
    private boolean isOrderNew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (orderState == null) {
            return (order != null && order.getAssignedCrew() == null && order.getState() != null && order.getState().equals("new"));
        }

        return (orderState.equals(CancelState.NEW) && order != null && order.getAssignedCrew() == null && order.getState() != null);
    }

    /**
     * isCancelled is unboxed, so it must not be null. Nothing happens unless it is true.
     */
    private void resetCrewListState(Boolean isCancelled) {
        if (orderStatusView != null) {
            if (isCancelled) {
                orderStatusView.hideClientComingButton(false);
                orderStatusView.updateOrderShareState();
            }
        }
    }

    private void onCancelOrderError(Throwable throwable) {
        showError(R.string.dialog_about_unable_to_cancel_order_title);
        hideOverlay();
        ErrorLogger.getInstance().log(throwable);
    }

    private void onPreliminaryError(Throwable t) {
        ErrorLogger.getInstance().log(t);
        runFinishCallback();
    }

    private static SingleSource getOrderPrice(OrderManager2 om, TaxophoneTimeZone timezone) {
        return om.calculatePreliminaryCost();
    }

    /**
     * The chat closes before the order data is reset. All manager state is cleared before the crew
     * list is told, so the list sees the reset state.
     */
    private void resetOrderAndExit() {
        hideOrderViews();
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefreshRequested();
        }

        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().clearCrewSelection();
        RequirementsManager.getInstance().clearCache();

        OrderManager2.getInstance().resetUpdatedOrder();
        OrderManager2.getInstance().clearCrews();
        OrderManager2.getInstance().resetAuction();
        orderStatusView.onOrderReset();

        clearOrderPayment();
        resetOrderState();

        hideRestoredViews();
    }

    /**
     * Nothing refreshes while paused. The map redraws only when activeOrderToken is set, and
     * layout listeners are re-attached until crew availability has been checked.
     */
    private void refreshViewsOnResume() {
        if (orderContentView != null && !activityPaused && !AppConfig.getInstance().isContentRefreshDisabled()) {
            orderContentView.refreshDetails();
        }

        if (mapView != null && !activityPaused && activeOrderToken) {
            mapView.requestRedraw();
            mapView.onContentReady();
        }

        if (!crewAvailabilityChecked) {
            setupLayoutListeners();
        }
    }

    public static SingleSource forwardTimeZoneObservation(OrderManager2 om, OrderPreliminaryInfo pi) {
        return observeTimeZone(om, pi);
    }

    /**
     * The disposable joins the shared container, so it is released with the others.
     */
    private void subscribeAuction(AuctionRequestParam auctionParam) {
        Disposable disposable = OrderManager2.getInstance()
            .requestAuction(auctionParam)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                isFirstCall -> forwardAuctionRequestResult(this, auctionParam, isFirstCall),
                error -> onAuctionRequestFailed(this, error)
            );

        disposables.add(disposable);
    }

    /**
     * Returns an empty string when there is no order or its customer is empty.
     */
    private String getFamilyMemberMessage() {
        final int formatResId = R.string.family_member_order_info_msg;
        String template = getResources().getString(formatResId);
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (order != null && order.getCustomer() != null && !order.getCustomer().isEmpty()) {
            return String.format(template, order.getEmployeeName());
        }

        return "";
    }

    /**
     * The reference height is the item height when a crew is assigned, otherwise the info text
     * height. For example, a container 600 high against an item 400 high, with a DOWN slide and
     * swipe-down disabled, gives true.
     */
    private boolean isOrderPanelOversized(boolean isSpanSize) {
        int currentHeight = OrderManager2.getInstance().getCrewInfo() != null ? orderContentView.getItemHeight() : orderContentView.getInfoTextHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        return (isSpanSize || !canSwipeDown) && detectionState == SwipeGestureDetector.SwipeDirection.DOWN && layoutParams.height > currentHeight;
    }

    private void onSelectingCrewClick(View v) {
        enableGeocodingFromCurrentPosition();
    }

    private void showOrderMaximized() {
        overlayView.setVisibility(View.GONE);
        hideOrderViews();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        clearOverlayBackground();
        attachViewToGroupSafely(mainContainer, auctionDriversView);
        logDriverListOpen();

        if (orderStatusView != null) {
            orderStatusView.showDetachedControls(isSheetExpanded());
        }
    }

    /**
     * Null means the check failed and shows an error. False does nothing. True runs the panel,
     * mode, flow and view updates in that order.
     */
    private void onCrewAvailabilityChanged(Boolean isAvailable) {
        if (isAvailable == null) {
            showCreateOrderErrorDialog();
        } else if (isAvailable) {
            showOrderViews();
            toggleMode();
            createOrderFlow();
            refreshOrderContent();
        }
    }

    /**
     * The updating flag is cleared first, whatever the result code.
     */
    private void onOrderUpdateResult(OrderManager2 om, boolean isPositive, UpdatedOrder.UpdateResult result) {
        om.setOrderUpdating(false);
        final int resultSuccess = UpdatedOrder.SUCCESS;
        final int resultAttrError = UpdatedOrder.ATTR_ERROR;

        // Success clears the bonus options, the order settings and the pending state. Polling
        // restarts below.
        if (result.code == resultSuccess) {
            PaymentManager.getInstance().clearBonusOptions();
            orderUpdated = true;
            AppConfig.getInstance().resetOrderSettings();

            // The pending order is dropped only for a positive update.
            if (isPositive) {
                om.setPendingOrder(null);
            }

            dispatchEnabled = true;
            crewSelectionDone = true;
            accelerationView.resetAccelerated();
            accelerationView.setListenOrderStateUpdate(true);
            accelerationView.enableFooter();
            accelerationView.clearPending();
            orderContentView.finishCurrentEdit();
            // The order's status line is drawn anew for the edited order (e.g. a pre-order's new time).
            orderContentView.updateViewsForOrderState();

            if (mapView != null && om.isRouteChanged()) {
                om.applyRouteChange();
                mapView.onContentReady();
            }
        } else if (result.code == resultAttrError) {
            CrewSelectionEvent crewEvent = om.getCrewSelectionEvent();
            boolean hasArguments = crewEvent != null && crewEvent.isRetryAllowed();
            showIncorrectAttrDialog(result.message, hasArguments, true, new AttrErrorDialogListener(this, om, crewEvent));
            return;
        } else {
            disposeOrderUpdate();
        }

        createOrderFlow();
        refreshCrewsAndOrders();
        orderContentView.setOrderUpdatedNow(false);
        startPolling();
        // Reset here, as in the error path, so it gets applied again.
        cornerRadiusApplied = false;
    }

    /**
     * The panel is marked VISIBLE before the queues are built, so isBottomPanelsHidden already
     * reports false while it animates.
     */
    private void animateOrderPanelShow(AnimationTarget destination, PropertyAnimator.AnimationEndListener onComplete) {
        accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        showOverlay();
        Queue descentQueue = animatorController.createHideQueue(destination, true, null);
        Queue flightQueue = animatorController.createQueue(destination, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
            this::showInfoView, this::showCrewInfo);

        animationQueue.run(flightQueue, descentQueue, onComplete);
    }

    public static void forwardOrderCreationResponse(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreationResponse(response);
    }

    public static void forwardOrderCreationError(Throwable throwable) {
        logError(throwable);
    }

    public static Publisher forwardTimeoutSubscription(SelectCrewActivity activity, Flowable imageFlowable) {
        return activity.withTimeout(imageFlowable);
    }

    private void disposeCrewSubscription() {
        if (crewDetailsSubscription != null) {
            crewDetailsSubscription.dispose();
            crewDetailsSubscription = null;
        }
    }

    /**
     * Refresh errors are only logged. The disposable is tracked with the others.
     */
    private void loadCrewList() {
        Completable completionStage = PaymentManager.getInstance().getPaymentCompletable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = completionStage.subscribe(SelectCrewActivity::emptyHandler, errorLogger::log);
        disposables.add(disposable);
    }

    private boolean isChatOrOrdersVisible() {
        return (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE)
            || (mapChatView != null && mapChatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE);
    }

    private void onCloseClick(View v) {
        hideCrewPhoto();
    }

    /**
     * Alphas are reset to 1 before the views become visible again, so they do not reappear
     * half-faded.
     */
    private void restoreViewsVisibility() {
        if (orderStatusView != null) {
            orderStatusView.setAlpha(1.0f);
        }

        if (orderContentView != null) {
            orderContentView.setAlpha(1.0f);
        }

        if (bottomContainer2 != null && orderStatusView != null) {
            attachViewToGroupSafely(bottomContainer2, orderStatusView);
        }

        if (drawerLayout != null) {
            // 0 is DrawerLayout's unlocked mode.
            drawerLayout.setDrawerLockMode(0);
        }

        if (orderStatusView != null) {
            orderStatusView.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        // fastTransition is static and outlives one instance, so it is cleared here explicitly.
        backNavigationEnabled = true;
        fastTransition = false;

        // Editing and expanded-photo states keep their container state and are not forced back to
        // STATUS.
        if (orderContentView != null && !orderContentView.isEditing() && !isPhotoShown()) {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }

        if (mapView != null) {
            if (isBottomPanelsHidden()) {
                int bottomPadding = getBottomPanelsHeight();
                // A computed padding under 100, say 60, is replaced by the minimum padding.
                if (bottomPadding < 100) bottomPadding = computeContentOffset();
                mapView.setBottomPadding(bottomPadding);
            }

            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onContentReady();
        }

        refreshBottomPanel();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * This mirrors the success cleanup but resets the update instead of applying it.
     */
    private void onOrderUpdateError(Throwable throwable) {
        OrderManager2.getInstance().setOrderUpdating(false);
        orderContentView.setDoneButtonClicked(false);
        accelerationView.enableFooter();
        accelerationView.onCancelError(throwable);
        orderContentView.setOrderUpdatedNow(false);
        disposeOrderUpdate();
        createOrderFlow();
        ErrorLogger.getInstance().log(throwable);
        startPolling();
        cornerRadiusApplied = false;
    }

    private PropertyAnimator.AnimationEndListener createOnFinishCallback() {
        return this::scheduleOrderRefresh;
    }

    public static void forwardOrderError(SelectCrewActivity activity, Throwable err) {
        activity.handleOrderError(err);
    }

    public static void forwardAuctionRequestResult(SelectCrewActivity activity, AuctionRequestParam param, Boolean result) {
        activity.onAuctionRequestResult(param, result);
    }

    /**
     * The penalty dialog does not depend on the callback. While the acceleration panel is visible,
     * the callback goes to the dialog instead of running now. A null callback with a hidden panel
     * does nothing.
     */
    private void finishOrderWithCallback(BaseActivity.Callback callback) {
        if (OrderManager2.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }

        if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            showBaseActivityDialog(callback);
        } else if (callback != null) {
            callback.invoke();
        }
    }

    /**
     * Snapshot of the current layout and order state for the animators. event may be null. Any
     * exception is logged and the partly filled target is still returned, so callers never get
     * null.
     */
    private AnimationTarget createAnimationInfo(MotionEvent event) {
        OrderManager2 im = OrderManager2.getInstance();
        CreatedOrder createdOrder = im.getCreatedOrder();
        UncreatedOrder uncreatedOrder = im.getUncreatedOrder();
        AnimationTarget animationTarget = new AnimationTarget();
        try {
            animationTarget.container = rootLayout;
            animationTarget.bottomContainer = bottomContainer;
            animationTarget.panel = mainContainer;
            animationTarget.middleContainer = middleContainer;
            animationTarget.overlay = overlayView;
            animationTarget.event = event;
            animationTarget.hintView = hintView;
            animationTarget.content = sheetContainer;
            animationTarget.expanded = panelExpanded;
            animationTarget.roundedCorners = cornerRadiusApplied;
            animationTarget.listView = orderContentView;
            animationTarget.header = orderStatusView;
            animationTarget.hasItems = createdOrder != null;
            // A new order never counts as having a crew selected, whatever the manager holds.
            animationTarget.selected = isOrderNew()
                    ? false
                    : im.isCrewSelected() || (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null);

            // Only one view fades. The acceleration panel wins, then the cancel reasons panel,
            // then a takeable auction, then the order content's own view.
            if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationTarget.alphaView = accelerationView;
            } else if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                animationTarget.alphaView = cancelReasonsView;
            } else if (auctionDriversView != null && auctionDriversView.canTakeAuction()) {
                animationTarget.alphaView = auctionDriversView;
            } else if (orderContentView != null) {
                animationTarget.alphaView = orderContentView.getViewToAlphaAnimation();
            }

            // "new" for a new order. It is null while navigating back or when no order is created.
            animationTarget.mode = isOrderNew()
                    ? "new"
                    : (!isNavigatingBack && createdOrder != null
                    ? createdOrder.getState()
                    : null);
            animationTarget.expandedOffset = bottomOffset;
            animationTarget.collapsedOffset = collapsedHeight;
            animationTarget.extraHeight = AnimationUtils.getVisibleHeight(middleContainer);
            animationTarget.selectingCrew = im.isSelectingCrew();
            animationTarget.fullScreen = orderContentView != null && isContentMaximized();
            animationTarget.crewInfoShown = isAcceleratedShown();
            animationTarget.multiOrder = im.isMultiOrder();
            animationTarget.prior = createdOrder != null && createdOrder.isPrior();
            animationTarget.screenHeight = ScreenUtils.getScreenHeight();

            // Screen height without the status bar, measured once
            if (availableScreenHeight == 0) {
                availableScreenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this);
            }
            animationTarget.fullHeight = availableScreenHeight;

        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }
        return animationTarget;
    }

    // Whether the touch stayed close to the point where it started
    private boolean isNearStartPoint(float xAxe, float yAxe) {

        // -1 marks that no start point was recorded, so the touch never counts as near.
        if (startY == -1.0f || startX == -1.0f) {
            return false;
        }
        float dY = Math.abs(startY - yAxe);
        float dX = Math.abs(startX - xAxe);
        // Both axes must stay under 30 px. Example: start (100, 200), end (120, 225) gives dX 20
        // and dY 25, so the touch counts as near.
        return dY < SWIPE_MIN_DISTANCE && dX < SWIPE_MIN_DISTANCE;
    }

    /**
     * isAssigned is unboxed, so it must not be null. The auction subscription is dropped only once
     * a crew is assigned, and views refresh only when something was actually disposed.
     */
    private void disposeCrewRequest(Boolean isAssigned) {
        if (isAssigned && auctionDisposable != null) {
            auctionDisposable.dispose();
            auctionDisposable = null;
            updateButtons();
        }
    }

    private static void invokeStateCallback(OrderStatusView.Callback cb) {
        if (cb != null)
            cb.onComplete();
    }

    private void showInfoView() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0f);
        }
    }

    /**
     * orderContentView must already exist; it is not null-checked here.
     */
    private void resetOrderState() {
        PaymentManager.getInstance().dropChangeFlags();
        orderContentView.resetSelectionState();
        orderContentView.setProgressVisible(false);
        orderContentView.setOrderUpdatedNow(false);
        updateButtons();
    }

    private void resetMapAndViews() {
        disableMapInteraction();
        updateButtons();
        updateBadgeCount(OrderManager2.getInstance().getBadgeCount());
    }

    /**
     * Runs only when the panel is not already in SELECTION. Map touches are turned off for the
     * animation and turned back on in onSelectionFinished.
     */
    private void animateSelect(AnimationTarget info, PropertyAnimator.AnimationEndListener listener) {

        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.SELECTION) {

            mapLayer.setMapUserInteractionEnabled(false);
            Queue hideSequence = animatorController.createHideQueue(info, false, this::hideSelectionView);
            Queue selectAnimation = animatorController.createQueue(info, ComplexAnimatorController.Animation.SELECT);
            animationQueue.run(selectAnimation, hideSequence, () -> onSelectionFinished(listener));
        }
    }

    private void refreshBottomPanel() {
        if (combineEnabled && isCombinedOrderAvailable()) {
            showCombinedOrderViews();
        } else {
            hideCombinedOrderViews();
        }
    }

    /**
     * Null when no assigned crew info is available.
     */
    private String getCrewDriverPhone() {
        CrewInfo info = getAssignedCrewInfo();
        if (info == null) return null;
        return info.getDriverPhone();
    }

    private boolean hasAssignedCrew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    private void collapseOrderPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        refreshStatusControls();
    }

    private static void notifyError(OrderStatusView.ErrorCallback cb, Throwable err) {
        if (cb != null)
            cb.onError(err);
    }

    private void hideOrderViews() {
        if (orderContentView != null) orderContentView.setVisibility(View.GONE);
        if (middleContainer != null) middleContainer.setVisibility(View.GONE);
        if (orderStatusView != null) {
            orderStatusView.setAlpha(1.0f);
            orderContentView.setAlpha(1.0f);
        }
    }

    /**
     * The cancelling flags are cleared first so the panel leaves its cancelling state even when no
     * dialog follows. A message that parses to 122 opens the funds dialog with the cancel
     * listener. Other errors are shown and logged only when PaymentManager asks for it; otherwise
     * they pass silently.
     */
    private void handleCancelError(Throwable t) {
        orderContentView.setProgressVisible(false);
        orderContentView.setOrderUpdatedNow(false);
        String errMessage = t.getMessage();
        if (errMessage != null && !errMessage.isEmpty()
                && NumberUtils.parseInt(errMessage) == 122) {

            showPaymentDialog(false, isCashlessPayment(), true, createCancelListener());
            ErrorLogger.getInstance().log(t);
            updateButtons();

        } else if (PaymentManager.getInstance()
                .isErrorCode158(t)) {

            showViewMessage(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
            ErrorLogger.getInstance().log(t);
            updateButtons();
        }
    }

    /**
     * The hide sequence is skipped when the overlay is already gone. saveOrderId runs as a step
     * inside the status animation.
     */
    private void animateStatus(AnimationTarget info, PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.STATUS) {
            Queue hideSequence = overlayView.getVisibility() != View.GONE
                    ? animatorController.createHideQueue(info, false, this::hideOverlayIfShown)
                    : animatorController.createEmptyQueue();
            Queue statusAnimation = animatorController.createQueue(info, ComplexAnimatorController.Animation.STATUS, this::saveOrderId, null);
            animationQueue.run(statusAnimation, hideSequence, () -> onContentCollapsed(listener));
        }
    }

    /**
     * Combined mode changes only when the order's flag disagrees with the manager, so the hint is
     * shown or hidden once per change. Disabled combining, a missing or stateless order, or a
     * finished order resets it.
     */
    private void updateCombinedOrder() {
        OrderManager2 im = OrderManager2.getInstance();
        CreatedOrder order = im.getCreatedOrder();

        if (combineEnabled && order != null && order.isCanBeCombined() == true &&
                order.getState() != null &&
                !order.getState().equals("finished")) {

            if (order.isPartOfCombined() == true && im.isCombinedMode() == false) {
                im.setCombinedMode(true);
                showCombinedOrderViews();
            } else if (order.isPartOfCombined() == false && im.isCombinedMode() == true) {
                im.setCombinedMode(false);
                hideCombinedOrderViews();
            }
        } else {
            im.setCombinedMode(false);
        }
    }

    /**
     * Top of the sheet when expanded, in pixels. Example: screen 2000, header 56, corner 16,
     * status 300 gives 2000-56-16-300 = 1628. Full screen adds the corner back, giving 1644. The
     * attached status view's height wins over the buttons view's height.
     */
    private int computeSheetOffset() {
        int buttonHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        int statusViewHeight = orderStatusView.isAttachedToWindow() ? orderStatusView.getHeight() : buttonsView.getHeight();

        int screenHeight = rootLayout.getMeasuredHeight();

        int expandedPosition = screenHeight - buttonHeight - cornerRadius - statusViewHeight + (isContentMaximized() ? cornerRadius : 0);
        return expandedPosition;

    }

    /**
     * Operator precedence makes this true when there is no created order at all, and otherwise
     * only when the state is exactly "driver_refused".
     */
    private boolean isDriverRefused() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order == null || order.getState() != null
                && order.getState().equals("driver_refused");
    }

    private void hideWithAnimation() {
        animationController.collapseToItem(createAnimationInfo(null), () -> {
            collapseOrderPanel();
        });
    }

    private void applyLocation(Location loc) {
        OrderManager2.getInstance().setDriverLocation(loc);
        if (mapChatView != null) {
            mapChatView.enableLocationIfValid(loc);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MapMode.CHAT);
            mapView.onContentReady();
        }
    }

    /**
     * The refresh runs 2 s later on the looper of the calling thread, so this must be called on a
     * looper thread.
     */
    private void scheduleOrderRefresh() {
        OrderManager2 im = OrderManager2.getInstance();
        delayHandler = new Handler();
        delayedRunnable = () -> refreshOrderState(im);
        delayHandler.postDelayed(delayedRunnable, 2000L);
    }

    /**
     * A null intent or one without data is ignored. The subscription joins disposables so it is
     * disposed together with the others.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        io.reactivex.rxjava3.disposables.Disposable disposable = OrderManager2.getInstance()
                .parseDeepLink(data)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        result -> handleDeepLinkResult(this, (String) result),
                        error -> errorLogger.log((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * All order state is cleared before FinishOrderActivity starts, so the next screen sees no
     * active order. finish() only schedules closing, so the counter update after it still runs.
     */
    private void completeOrder2() {
        releaseTimer();
        OrderManager2 im = OrderManager2.getInstance();
        im.resetCurrentOrder();
        // The order's requirement choices go; the service's list stays for the finish screen's tips.
        RequirementsManager.getInstance().clearCache();
        im.clearPreliminaryInfo();
        im.clearCrewSelection();
        im.resetOrder();
        cancelOrderSubscription();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        PaymentManager.getInstance().clearCurrentOrderCache();
        FinishOrderActivity.startReady(this);
        applyExitTransition();
        finish();
        updateBadgeCount(OrderManager2.getInstance().getBadgeCount());
    }

    private void dispatchTouch(MotionEvent event) {
        touchTarget.dispatchTouchEvent(event);
    }

    /**
     * Preparation starts only when Google Pay is enabled and the options hold no transaction yet.
     */
    private io.reactivex.rxjava3.core.Completable prepareGpay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();
        GpayTransaction transaction = null;
        if (options != null) {
            transaction = options.getGPayTransaction();
        }
        if (paymentManager.isGooglePayEnabled() && transaction == null) {
            return paymentManager.getGpayPaymentCompletable().ignoreElement();
        }
        return io.reactivex.rxjava3.core.Completable.complete();
    }

    private static io.reactivex.rxjava3.core.SingleSource requestCrewData(String s) {
        return OrderManager2.getInstance().syncOrderStatus();
    }

    /**
     * Used when paying: filling funds leaves this screen, and declining returns to the main
     * screen. In both cases the payment request is dropped.
     */
    private FundsFlowListener.Callback createFundsListener() {
        return new FundsFlowListener.Callback() {
            @Override
            public void onFillFunds() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.start(activity, () ->
                        refreshCrewState(activity));
                finish();
            }

            @Override
            public void onDecline() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                // Crew type changes held back during the flow are applied only after the user
                // declines.
                if (CrewTypeManager.getInstance().hasPendingChanges()) {
                    CrewTypeManager.getInstance().setPendingChanges(false);
                    CrewTypeManager.getInstance().applyChanges();
                }
                MainActivity.launch(SelectCrewActivity.this);
                finish();
            }
        };
    }

    /**
     * A null state counts as not detected.
     */
    private boolean isActivityDetected() {
        return detectionState != null &&
                detectionState != SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
    }

    private void expandOrderPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        refreshStatusControls();
    }

    /**
     * Without a calculation order or a target location the camera does not move.
     */
    private void updateMapPosition(Location targetLoc) {
        if (OrderManager2.getInstance().getUpdatedOrder() == null || targetLoc == null) {
            return;
        }

        MapGeoPosition geoPosition = new MapGeoPosition();
        geoPosition.setLatitude(targetLoc.getLatitude());
        geoPosition.setLongitude(targetLoc.getLongitude());

        if (mapView != null) {
            mapView.moveCamera(geoPosition, true);
        }
    }

    /**
     * A finished order shows the finish and rating views only when feedback is enabled; otherwise
     * the status view is shown. The screen is marked active again either way.
     */
    private void refreshOrderState(OrderManager2 im) {
        if (orderStatusView != null) {
            orderStatusView.updateForCreatedOrder();
            orderContentView.getItemHeightForState();
        }

        CreatedOrder order = im.getCreatedOrder();
        if (im.isFeedbackEnabled() && order != null
                && im.isOrderFinished(String.valueOf(order.getOrderId()))) {
            completeOrder2();
            Analytics.getInstance().logOrderFinished();
        } else {
            showViews();
        }
        isActive = true;
        if (buttonsView != null) {
            UncreatedOrder uncreatedOrder = im.getUncreatedOrder();
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                buttonsView.refreshConfirmButton();
                buttonsView.setConfirmVisible(true);
            }
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Chat opens when it is available, not yet visible and allowed, and there are unread messages
     * or a fast transition. The pending message is cleared before opening. The early return keeps
     * a chat that was just opened from being closed below.
     */
    private void updateChatState() {
        CancelState seen = chatSeenState;
        chatSeenState = orderState;
        if ((fastTransition || ChatManager.getInstance().hasUnreadMessages())
                && OrderManager2.getInstance().isChatAvailable()) {
            if (chatView != null
                    && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && canShowChatPanel()) {
                ChatManager.getInstance().setPendingMessage(null);
                showChatView();
                return;
            }
        }

        // During a fast transition a visible chat is left open, and so it is while the order
        // stays in its state (each refresh of that state comes here). A change closes it once:
        // crewState keeps the old state until the next poll sets the state again, and the
        // order's updates redraw the screen before that (a chat opened meanwhile stays).
        if (fastTransition == false && isOrderStateChanged() && orderState != seen && chatView != null
                && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefreshRequested();
        }
    }

    /**
     * isMapReady is consumed here, so only the first call after it is set asks for a fresh
     * estimate. Later calls reuse the stored info, or an empty OrderPreliminaryInfo when there is
     * none.
     */
    private io.reactivex.rxjava3.core.Flowable getPreliminaryCost() {
        if (isMapReady) {
            isMapReady = false;
            OrderManager2 im = OrderManager2.getInstance();
            return im.calculatePreliminaryCost(im.getUpdatedOrder()).toFlowable();
        } else if (OrderManager2.getInstance().getPreliminaryInfo() != null) {
            return io.reactivex.rxjava3.core.Flowable.just(OrderManager2.getInstance().getPreliminaryInfo());
        } else {
            return io.reactivex.rxjava3.core.Flowable.just(new OrderPreliminaryInfo());
        }
    }

    /**
     * awaitingStateCheck is reset even when there is no map.
     */
    private void disableMapInteraction() {
        if (mapView != null) {
            mapLayer.setMapUserInteractionEnabled(false);
            mapLayer.setLongPressable(false);
        }
        awaitingStateCheck = false;
    }

    private void clearOrderNotifications() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().clearTipsNotification(order.getOrderId());
            PaymentManager.getInstance().clearReceiptNotification(order.getOrderId());
            PaymentManager.getInstance().clearPaymentNotification(order.getOrderId());
        }
    }

    /**
     * Used when cancelling: unlike the payment listener, neither choice closes this screen.
     */
    private FundsFlowListener.Callback createCancelListener() {
        return new FundsFlowListener.Callback() {
            @Override
            public void onFillFunds() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.start(activity, () -> refreshCrewState(activity));
            }

            @Override
            public void onDecline() {
                clearOrderState(SelectCrewActivity.this);
                OrderManager2.getInstance().setPaymentRequest(null);
                if (CrewTypeManager.getInstance().hasPendingChanges()) {
                    CrewTypeManager.getInstance().setPendingChanges(false);
                    CrewTypeManager.getInstance().applyChanges();
                }
            }
        };
    }

    /**
     * With no crew type, the manager's default decides whether the estimate is final.
     */
    private boolean isEstimateFinal(CrewType crewType) {
        return crewType == null
                ? OrderManager2.getInstance().isEstimateFinal()
                : crewType.isEstimateIsFinal();
    }

    private void resetOrderPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        refreshStatusControls();
    }

    private void enableMapUpdates() {
        activeOrderToken = true;
        if (mapView != null) {
            mapView.updateRouteAnimations();
            mapView.onContentReady();
        }
    }

    private void hideSelectionView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * The old state must be copied before it is overwritten, because crewState always holds the
     * state before the latest one.
     */
    private void setOrderStatus(CancelState state) {
        crewState = orderState;
        orderState = state;
    }

    /**
     * Flips the app-wide map mode, not just this screen's.
     */
    private void toggleMode() {
        if (AppConfig.getInstance().isMapMode()) {
            AppConfig.getInstance().disableMapMode();
        } else {
            AppConfig.getInstance().enableMapMode();
        }
    }

    /**
     * Full measured height is used only for an expanded panel whose driver refused. With no order
     * the default height is used. The visible status view height is added on top.
     */
    private int computeContentOffset() {
        int orderContentHeight = 0;

        if (orderContentView != null) {
            if ((orderContentView.getAnimatingState() == ContainerState.STATUS)) {
                CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
                if (order != null) {
                    if (order.getState() != null
                            && order.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == ContainerState.EXPANDED) {
                        orderContentHeight = orderContentView.getMeasuredHeight();
                    } else {
                        orderContentHeight = orderContentView.getItemHeight();
                    }
                } else {
                    orderContentHeight = computeOrderPanelHeight();
                }
            } else {
                orderContentHeight = orderContentView.getItemHeight();
            }
        }

        int statusViewHeight = 0;

        if (orderStatusView != null) {
            statusViewHeight = AnimationUtils.getVisibleHeight(orderStatusView);
        }

        return orderContentHeight + statusViewHeight;
    }

    /**
     * True once the state is no longer NEW and the order has an assigned crew.
     */
    private boolean isNewOrderWithCrew() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return orderState != CancelState.NEW && order != null &&
                order.getAssignedCrew() != null;
    }

    /**
     * Only a known answer moves the panel. UNKNOWN leaves it where it is.
     */
    private void animateChoice() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationController.showExpanded(createAnimationInfo(null),
                    this::expandOrderPanel);
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationController.collapseToItem(createAnimationInfo(null),
                    this::resetOrderPanel);
        }
    }

    /**
     * Setting SELECTION here stops animateSelect from starting again. The map interaction disabled
     * in animateSelect is restored, and the listener is called last, after the state is final.
     */
    private void onSelectionFinished(PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView != null) {
            orderContentView.resetSelectionState();
            orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        }

        if (OrderManager2.getInstance().isSelectingCrew()) {
            if (orderContentView != null) {
                orderContentView.refreshCrewInfo();
            }
            if (buttonsView != null) {
                UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
                if (order != null && order.getSelectedCrew() != null) {
                    buttonsView.refreshConfirmButton();
                    buttonsView.setConfirmVisible(true);
                }
            }
        } else {
            if (buttonsView != null) {
                buttonsView.setConfirmVisible(false);
            }
            if (orderContentView != null) {
                orderContentView.showCrewsPager();
                orderContentView.updateCrewsVisibility();
            }
        }

        canSwipeUp = false;
        if (mapLayer != null) mapLayer.setMapUserInteractionEnabled(true);
        if (listener != null) {
            listener.onEnd();
        }
    }

    private void showOverlay() {
        // Made visible fully transparent, so it stays invisible until something raises its alpha.
        overlayView.setAlpha(0.0F);
        overlayView.setVisibility(View.VISIBLE);
    }

    void updateImageContainerStyle(int brightness) {
        // Below 128 uses the image container colour with the photo close icon. 128 and above use
        // black75 with the sharing close icon.
        if (brightness < 128) {
            imageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            iconImageView.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            imageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            iconImageView.setImageResource(R.drawable.ic_sharing_close);
        }
    }

    public static void onCrewListResponse(SelectCrewActivity activity, List list) {
        activity.onCrewsLoaded(list);
    }

    private void clearOrderPayment() {
        CreatedOrder order = orders.OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            // Cancelling is keyed by the order id as a string. After that the pending payment is
            // cleared.
            PaymentManager.getInstance().cancelPayment(String.valueOf(order.getOrderId()));
            PaymentManager.getInstance().setPendingPayment(null);
        }
    }

    private int getContentHeight() {
        return getBottomPanelsHeight();
    }

    // True when a new order has waited for a crew longer than the configured timeout
    private boolean isSearchTimeoutReached() {
        // An order that already has a crew, or a prior order, never times out. Neither does one
        // whose timeout is suppressed, or one where a crew is selected each time.
        CreatedOrder order = orders.OrderManager2.getInstance().getCreatedOrder();
        if (order != null && order.getAssignedCrew() != null) {
            return false;
        }
        if (order != null && order.isPrior()) {
            return false;
        }
        if (orders.OrderManager2.getInstance().isSearchTimeoutSuppressed()) {
            return false;
        }
        // Whole minutes are turned into milliseconds in int arithmetic, e.g. a setting of 5 gives
        // 300000 ms. A setting of 0 turns the timeout off through the check below.
        int timeoutMs = orders.OrderManager2.getInstance().getSearchTimeoutMinutes() * 60000;
        if (timeoutMs == 0) {
            return false;
        }
        if (isCrewSelectedEachTime()) {
            return false;
        }
        long startTime = orders.OrderManager2.getInstance().getOrderStartTime();
        long currentTimeMillis = System.currentTimeMillis();
        // Needs all of these: state NEW, at least timeoutMs since the search started (e.g. start
        // 1000, timeout 300000, so due from 301000), crew choice allowed, no abort dialog already
        // shown, and the activity visible.
        return orderState == CancelState.NEW && currentTimeMillis >= startTime + timeoutMs
                && orders.OrderManager2.getInstance().isCrewChoiceAllowed() && !abortDialogShown && isScreenResumed();
    }

    private void onPanelMaximized() {
        setSoftInputAlwaysHidden();
        attachViewToGroupSafely(mainContainer, auctionDriversView);
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        resetContainerLayout();
        // Dragging stays disabled while the panel is maximized.
        dragAllowed = false;
        refreshStatusControls();
    }

    private static SingleSource loadOrderAddresses(Boolean ignored) {
        return orders.OrderManager2.getInstance().loadOrderAddresses();
    }

    private void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void expandChat(AnimationTarget target, PropertyAnimator.AnimationEndListener listener) {
        // Does nothing while the panel is maximized. The listener is not called in that case.
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            Queue queue;
            // The overlay and hide step run only when neither chat nor auction is expanded yet.
            // Switching between them uses an empty queue instead.
            if (!isChatOrOrdersVisible() && !isOrderSheetAttached()) {
                showOverlay();
                queue = animatorController.createHideQueue(target, true, null);
            } else {
                queue = animatorController.createEmptyQueue();
            }
            Queue expandQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.CHAT_EXPAND,
                    () -> revealChatView(), () -> showChatView());
            animationQueue.run(expandQueue, queue, listener);
        }
    }

    private void showDiscountPrice(double price, String oldPrice, String prefix) {
        footerButton.setPriceText(prefix + formatMinimalCost(price), R.string.fragment_referral_code_checked_button,
                FooterButtonView.LineMode.DOUBLE_WORD);
        // The old price is shown next to the discounted one.
        footerButton.setWithoutDiscountPrice(oldPrice);
    }

    private int getBottomPanelsHeight() {
        return AnimationUtils.getViewHeight(mainContainer)
                + AnimationUtils.getViewHeight(contentContainer)
                + AnimationUtils.getViewHeight(bottomContainer);
    }

    public static void onLoadError(SelectCrewActivity activity, Throwable error) {
        activity.handleLoadError(error);
    }

    private void stopPaymentTracking() {
        CreatedOrder order = orders.OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            // Stops both payment and receipt checking for the same order id.
            PaymentManager.getInstance().stopPaymentChecking(order.getOrderId());
            PaymentManager.getInstance().stopReceiptChecking(order.getOrderId());
        }
    }

    private boolean isCrewChoiceAvailable() {
        // && binds before ||. So this is (prepayment enabled and required) or payment configured.
        return PaymentManager.getInstance().isPrepaymentEnabled() && orders.OrderManager2.getInstance().isPrepaymentRequired()
                || isPaymentConfigured();
    }

    private void maximizePanel() {
        animationController.revealWithAnimation(createAnimationInfo(null), () -> onPanelMaximized());
    }

    private void onAgreementLoaded(Bitmap bitmap) {
        // A null bitmap counts as a failed download.
        if (bitmap != null) {
            com.zenrenix.taxophone.ui.agreement.AgreementActivity.start(this);
        } else {
            showError(R.string.download_agreement_error);
        }
        // The loading flag is cleared on both success and failure.
        if (orderContentView != null) {
            orderContentView.setLoading(false);
        }
    }

    private void showTextInfo() {
        if (orderContentView != null) {
            try {
                AnimationUtils.resetView(orderContentView.getTextInfoView());
                orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                orderContentView.getTextInfoView().setAlpha(1.0F);
            } catch (NullPointerException e) {}
        }
    }

    private void expandAuction(AnimationTarget target, PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            // Same rule as chat: hide only when nothing is expanded yet. Unlike chat, the overlay
            // is not shown.
            Queue queue = !isChatOrOrdersVisible() && !isOrderSheetAttached()
                    ? animatorController.createHideQueue(target, false, null)
                    : animatorController.createEmptyQueue();
            Queue expandQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.AUCTION_EXPAND,
                    () -> showAuctionDrivers(), () -> onAuctionShown());
            animationQueue.run(expandQueue, queue, listener);
        }
    }

    private void showPrice(double price, String subtitle, String prefix) {
        // Clears any earlier crossed-out price before showing the plain one.
        footerButton.setWithoutDiscountPrice(null);
        footerButton.setPriceText(prefix + formatMinimalCost(price), subtitle, FooterButtonView.LineMode.DOUBLE_WORD);
    }

    // Lifts the cancel reasons view above the soft keyboard while it is open
    private void observeKeyboard() {
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener state that starts false, so the first layout with an open keyboard
            // applies the margin.
            private boolean keyboardShown;

            @Override
            public void onGlobalLayout() {
                // Layouts are ignored while the cancel reasons view is missing or not VISIBLE. So
                // keyboardShown is only tracked while that view is shown.
                if (SelectCrewActivity.getCancelReasonsView(SelectCrewActivity.this) != null
                        && SelectCrewActivity.getCancelReasonsView(SelectCrewActivity.this).getDisplayState()
                        == AccelerationView.DisplayState.VISIBLE) {
                    DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();
                    boolean shown = true;
                    // Height differences below 148dp are taken as system bars, not a keyboard. At
                    // density 3.0 that is 444 px.
                    int minKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148.0F,
                            displayMetrics);
                    Rect rect = new Rect();
                    rootView.getWindowVisibleDisplayFrame(rect);
                    // The keyboard height is the full root height minus the visible frame height.
                    // For example 2400 - 1500 gives 900 px.
                    int keyboardHeight = rootView.getRootView().getHeight() - (rect.bottom - rect.top);
                    if (keyboardHeight < minKeyboardHeight) {
                        shown = false;
                    }
                    // Margin is only recomputed when the shown or hidden state flips. A later
                    // height change while the keyboard stays open keeps the first margin.
                    if (shown == keyboardShown) {
                        return;
                    }
                    keyboardShown = shown;
                    // 85% of the keyboard height less the medium margin. For example 900 px with a
                    // 48 px margin gives 765 - 48 = 717 px.
                    int margin = (int) (keyboardHeight * 0.85F)
                            - (int) SelectCrewActivity.this.getResources().getDimension(R.dimen.medium_margin);
                    SelectCrewActivity.getCancelReasonsView(SelectCrewActivity.this).setMargin(shown ? margin : 0);
                }
            }
        });
    }

    private void stopMessageBlink() {
        // Read into a local first. The badge colours are restored only when a blink was actually
        // running.
        Disposable subscription = timerSubscription;
        if (subscription != null) {
            subscription.dispose();
            timerSubscription = null;
            int color = ContextCompat.getColor(this, R.color.white);
            orderStatusView.getMsgCount().setTextColor(color);
            orderStatusView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
    }

    public static void onCardPayment(CardPayment payment) {
        onCardPaymentReceived(payment);
    }

    public static void onPaymentState(SelectCrewActivity activity, boolean state) {
        activity.onPaymentStateChanged(state);
    }

    public static void onOrderStateError(SelectCrewActivity activity, Throwable error) {
        handleOrderStateError(activity, error);
    }

    static ViewGroup getContentContainer(SelectCrewActivity activity) {
        return activity.contentContainer;
    }

    private void dismissDialog() {
        sf.DialogHelper.dismiss(getSupportFragmentManager(), DIALOG_TAG);
    }

    private Single loadPreliminaryInfo() {
        // Without a route no calculation is requested. A blank OrderPreliminaryInfo is used
        // instead.
        if (hasOrderRoute()) {
            return orders.OrderManager2.getInstance().calculatePreliminaryCost();
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    private boolean isOrderOwner() {
        CreatedOrder order = orders.OrderManager2.getInstance().getCreatedOrder();
        // No created order counts as being the owner.
        return order == null || order.isOrderOwner();
    }

    private void updateContainerState() {
        // A restored existing order always goes to STATUS, even when crew selection is enabled.
        if (orders.OrderManager2.getInstance().isCrewChoiceAllowed() && orderMode != flow.OrderFlow.RESTORING_EXISTING_ORDER) {
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
            }
        } else {
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            }
        }
        resetContainerLayout();
    }

    private void onAgreementError(Throwable error) {
        if (orderContentView != null) {
            orderContentView.setLoading(false);
        }
        showError(R.string.download_agreement_error);
        logging.ErrorLogger.getInstance().log(error);
    }

    private void onContentCollapsed(PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView != null) {
            try {
                orderContentView.hideCrewInfo();
                orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                orderContentView.updateInfoVisibility();
                panelExpanded = false;
                if (listener != null) {
                    listener.onEnd();
                }
                // The map padding follows the combined height of the three bottom containers.
                if (mapView != null && isBottomPanelsHidden()) {
                    mapView.setBottomPadding(getBottomPanelsHeight());
                }
            } catch (NullPointerException e) {}
        }
        // These two steps run even when orderContentView is null or one of the steps above throws
        // NullPointerException.
        contentCollapsed = true;
        refreshMapMarkers();
    }

    private void expandAuctionDirectly(AnimationTarget target, PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            // Always starts with an empty queue, so other content is not hidden first.
            Queue queue = animatorController.createEmptyQueue();
            Queue expandQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.AUCTION_EXPAND,
                    null, () -> onAuctionShown());
            animationQueue.run(expandQueue, queue, listener);
        }
    }

    private void handlePaymentConfirmation(CardPayment payment) {
        if (payment == null) {
            return;
        }
        String confirmation = payment.getConfirmation();
        // Acts only when a non-empty confirmation is set and the payment is waiting for it.
        // "amount" opens the card dialog. "web_form" also needs a non-empty confirmation path. Any
        // other value does nothing.
        if (confirmation != null && !TextUtils.isEmpty(confirmation) && payment.isWaitingConfirmation()) {
            if (confirmation.equals("amount")) {
                CardAuthDialog dialog = new CardAuthDialog();
                dialog.setListener(this);
                // The dialog cannot be dismissed with back or an outside tap.
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
            } else if (confirmation.equals("web_form") && payment.getConfirmationPath() != null
                    && !TextUtils.isEmpty(payment.getConfirmationPath())) {
                // The path is stored in PaymentManager before PaymentAuthActivity starts.
                PaymentManager.getInstance().setLastCardId(payment.getConfirmationPath());
                PaymentAuthActivity.start(this);
            }
        }
    }

    private Flowable getOrderObservable() {
        orders.OrderManager2 orderManager = orders.OrderManager2.getInstance();
        long crewId = orderManager.getSelectedCrewId();
        // -1 means no crew is selected. The crew is loaded only when a check is required, crew
        // search is on and the crew has not yet been checked. Otherwise the selected id is passed
        // on without loading.
        if (crewId != -1L && orderManager.isCrewCheckRequired() && isCrewSearchEnabled() && !orderManager.isCrewChecked()) {
            return orderManager.loadCrew(crewId).toFlowable();
        }
        return Flowable.just(crewId);
    }

    private void clearMapMarkers() {
        if (mapView != null) {
            mapView.clearMap();
            mapView.hideMarkers();
        }
    }

    static int getBottomContainerHeight(SelectCrewActivity activity) {
        return activity.bottomContainerHeight;
    }

    private void releaseResources() {
        dismissDialog();
        if (!cardDisposables.isDisposed()) {
            cardDisposables.clear();
        }
        if (primarySnackbar != null) {
            primarySnackbar.dismiss();
        }
        if (failedSnackbar != null) {
            failedSnackbar.dismiss();
        }
    }

    private double resolveCost(double cost) {
        // A positive cost is used as given. Zero or a negative cost falls back to the preliminary
        // cost for the selected crew type, and to 0.0 when either of those is missing.
        if (cost > 0.0) {
            return cost;
        }
        OrderPreliminaryInfo info = orders.OrderManager2.getInstance().getPreliminaryInfo();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (info != null && type != null) {
            return info.getCostForCrewGroup(type).getCost();
        }
        return 0.0;
    }

    private boolean canCollapseBottom(boolean force) {
        int maxHeight = computeSheetOffset();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        // force skips only the panelExpanded check. An upward slide and a container shorter than
        // its maximum are still required.
        return (force || !panelExpanded) && detectionState == SwipeGestureDetector.SwipeDirection.UP
                && layoutParams.height < maxHeight;
    }

    private void restorePanel() {
        animationController.collapseWithOffset(createAnimationInfo(null), () -> updateContainerState());
    }

    private void onCrewsLoaded(List list) {
        if (orderContentView != null) {
            orderContentView.updateCrewsVisibility();
        }
    }

    private void resetMapInteraction() {
        mapView.setUserInteracted(false);
    }

    private boolean isOrderStateChanged() {
        // Two kinds of return to NEW are not reported as changes. The first is from awaiting
        // arrival or a restored order. The second, below, is from crew arrived. A null current or
        // previous state also counts as no change.
        if (crewState != null && orderState != null
                && (crewState == CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                || crewState == CancelState.RESTORE_EXISTING_ORDER)
                && orderState == CancelState.NEW) {
            return false;
        }
        if (crewState != null && orderState != null
                && crewState == CancelState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && orderState == CancelState.NEW) {
            return false;
        }
        return crewState != null && orderState != null && !crewState.equals(orderState);
    }

    private void onPaymentError(Throwable error) {
        logging.ErrorLogger.getInstance().log(error);
        if (isScreenResumed()) {
            showViewMessage(rootLayout, R.string.activity_finish_order_payment_error, false);
        }
        CreatedOrder order = orders.OrderManager2.getInstance().getCreatedOrder();
        // 0L stands in for the order id when there is no created order.
        PaymentManager.getInstance().onPaymentFailed(order != null ? order.getOrderId() : 0L);
    }

    private void updateBadgeBackground() {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.requirements_count_background, null);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            badgeCountView.setBackground(drawable);
            badgeCountView.postInvalidate();
        }
    }

    private void releaseTimer() {
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    public static Publisher createOrderPublisher(SelectCrewActivity activity, Flowable crewId) {
        return activity.getOrderObservable();
    }

    public static void onCrewLoadFailed(SelectCrewActivity activity, Throwable error) {
        activity.handleCrewAvailabilityError(error);
    }

    static ComplexAnimatorController getAnimatorController(SelectCrewActivity activity) {
        return activity.animatorController;
    }

    private void collapseAcceleration(AnimationTarget target, PropertyAnimator.AnimationEndListener listener) {
        Queue queue;
        // With the acceleration hint shown there is no hide step, and onAccelerationHidden is not
        // called.
        if (accelerationHintShown) {
            queue = animatorController.createEmptyQueue();
        } else {
            queue = animatorController.createHideQueue(target, false, () -> hideAccelerationView());
        }
        Queue collapseQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> hideOverlayIfShown(), () -> hideAccelerationViewIfPresent());
        animationQueue.run(collapseQueue, queue, listener);
    }

    private PropertyAnimator.AnimationEndListener createFinishAction(Runnable task) {
        return () -> task.run();
    }

    private boolean isDragging() {
        // Only UP or DOWN count as dragging. A null direction does not.
        return detectionState != null
                && (detectionState == SwipeGestureDetector.SwipeDirection.DOWN
                || detectionState == SwipeGestureDetector.SwipeDirection.UP);
    }

    private void showChatView() {
        View chatView = this.chatView;
        // Does nothing when the chat view is absent.
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            this.chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            this.chatView.setCrewInfo(orders.OrderManager2.getInstance().getCrewInfo());
            this.chatView.reloadState();
        }
    }

    private void updateOrderPreview(OrderPreliminaryInfo info) {
        // Applied only while a preliminary load is pending. Late results after loading has ended
        // are ignored.
        if (orderContentView != null && orderContentView.isProgressVisible()) {
            orderContentView.setCostLoading(false);
            orderContentView.updatePreliminaryCost();
        }
    }

    private static void requestClose(SelectCrewActivity activity) {
        activity.finish();
    }

    private boolean hasTaxiCompanies() {
        // With taxi companies turned off the cache is not consulted.
        if (config.ConfigManager.getInstance().isTaxiCompaniesEnabled()) {
            return company.cache.TaxiCompanyCache.getInstance().hasCompanyInfo();
        }
        return false;
    }

    // Updates the screen for the current order state
    private void applyOrderState() {
        // While paused the whole refresh is skipped and nothing is queued. The next call redraws
        // from the current orderState.
        if (activityPaused) {
            return;
        }
        refreshBottomPanel();
        refreshOrderContent();
        refreshMapMarkers();
        refreshMapMarkers();
        updateChatState();
        // The timeout dialog takes priority. The search hint is only considered when the timeout
        // is not reached.
        if (isSearchTimeoutReached()) {
            showConfirmationDialog();
        } else if (shouldShowSearchHint()) {
            showAccelerationHint();
        } else if (orderState != CancelState.NEW) {
            // The search is over (a crew came): the "No car yet" hint is not left open, nor the
            // timeout's "Keep searching?" (open while abortDialogShown; its No would cancel the order),
            // which gives way to the cancelled order's dialog too.
            DialogHelper.dismiss(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
            if (abortDialogShown && (orderState != CancelState.ORDER_ABORTED
                    || getSupportFragmentManager().findFragmentByTag("ORDER_ABORTED_DIALOG_TAG") == null)) {
                abortDialogShown = false;
                dismissDialog();
            }
        }
        if (orderState != null) {
            if (orderState.equals(CancelState.ORDER_STATE_WAITING_HOLD)) {
                checkAutoPaymentHold();
            } else if (orderState.equals(CancelState.AUTO_SEARCH)) {
                showAutoSearchState();
            } else if (orderState.equals(CancelState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                showAutoSearchState();
            } else if (orderState.equals(CancelState.NEW)) {
                // Entering NEW drops the preferred crew unless it is flagged to be kept.
                if (!orders.OrderManager2.getInstance().isPreferredCrewKept()) {
                    orders.OrderManager2.getInstance().setPreferredCrew(null);
                }
                // While the client chooses a crew for the new order, the crews stay listed.
                if (!crewChoiceOpen) {
                    showCrewAvailabilityCheck();
                }
            } else if (orderState.equals(CancelState.AUTO_SEARCH_CANCELED)) {
                cancelAutoSearch();
            } else if (orderState.equals(CancelState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                cancelAvailabilityCheck();
            } else if (orderState.equals(CancelState.CREW_UNAVAILABLE)) {
                showAvailableCrews();
            } else if (orderState.equals(CancelState.CREW_AVAILABLE)) {
                showAvailableCrewMarkers();
            } else if (orderState.equals(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // Crew states wait for an expanded panel to collapse before showing themselves.
                // Otherwise they run once the screen is ready.
                if (isSheetExpanded()) {
                    collapseOrderContent(() -> onCrewAssigned());
                } else {
                    runAfterLayout(() -> onCrewAssigned());
                }
            } else if (orderState.equals(CancelState.MOVING_TO_SOURCE_ADDRESS)) {
                if (isSheetExpanded()) {
                    collapseOrderContent(() -> onCrewAssigned());
                } else {
                    runAfterLayout(() -> onCrewAssigned());
                }
            } else if (orderState.equals(CancelState.CREW_AVAILABLE_AND_ASSIGNED)) {
                if (isSheetExpanded()) {
                    collapseOrderContent(() -> onCrewAssigned());
                } else {
                    runAfterLayout(() -> onCrewAssigned());
                }
            } else if (orderState.equals(CancelState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                if (isSheetExpanded()) {
                    collapseOrderContent(() -> showCrewArrived());
                } else {
                    runAfterLayout(() -> showCrewArrived());
                }
            } else if (orderState.equals(CancelState.CREW_IS_ON_THE_WAY)) {
                if (isSheetExpanded()) {
                    collapseOrderContent(() -> onOrderStatusRefresh());
                } else {
                    runAfterLayout(() -> onOrderStatusRefresh());
                }
            } else if (orderState.equals(CancelState.ORDER_CALCULATION_COMPLETED)) {
                finishCompletedOrder();
            } else if (orderState.equals(CancelState.PAY_TYPE_DEFINED)) {
                checkAutoPaymentHold();
            } else if (orderState.equals(CancelState.TRIP_COMPLETED)) {
                completeOrder2();
            } else if (orderState.equals(CancelState.ORDER_ABORTED)) {
                onStatusShown();
            } else if (orderState.equals(CancelState.ORDER_CANCELED)) {
                resetOrderAndExit();
            } else if (orderState.equals(CancelState.RESTORE_EXISTING_ORDER)) {
                onRestoreExistingOrder();
            } else if (orderState.equals(CancelState.IN_QUEUE)) {
                showOrderInQueueNotification();
            }
        }
    }

    // Checks the order state once after a five second delay.
    private void startStateCheckTimer() {
        // The timer is kept in stateCheckTimer and is also added to disposables.
        // One still pending is disposed first: each check redraws the state and so starts the next
        // one (twice, by handleOrderState and by itself), which left the checks doubling.
        if (stateCheckTimer != null) {
            stateCheckTimer.dispose();
        }
        io.reactivex.rxjava3.disposables.Disposable timer = stateCheckTimer = io.reactivex.rxjava3.core.Completable.timer(5L, TimeUnit.SECONDS).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::checkOrderState);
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
        return activity.mainContainer;
    }

    private void animateCollapseBottomBlock(AnimationTarget target, AnimationRunner.AnimationEndListener onAnimationsEndListener) {
        // When the bottom block is already GONE nothing is queued, and the end listener is never
        // called.
        if (bottomBlock.getVisibility() != View.GONE) {
            Queue emptyQueue = animatorController.createEmptyQueue();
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
        dragTouchHandler.onTouchEvent(crewAuctionView, auctionDriversView.getBlackBackground(), event);
        return false;
    }

    private void setOrderStatusText(String statusText) {
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setTitle(statusText);
        }
    }

    private void handleLoadError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setLoading(false);
        }
    }

    private void closeCancelReasonsIfVisible() {
        CancelReasonsView reasonsView = cancelReasonsView;
        if (reasonsView != null && reasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            hideBottomSheets(false);
        }
    }

    // True when an order exists and no price update is running.
    private boolean hasPendingOrderUpdate() {
        CreatedOrder existingOrder = OrderManager2.getInstance().getCreatedOrder();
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
        processCreatingResult(response.data, () -> processCreatedOrder(response), () -> handleOrderCreationResponse(response), this::showCreateOrderErrorDialog);
    }

    private void showAccelerationHint() {
        // Once state is saved, nothing is shown and both hint flags are left unset, so a later
        // call can still show the hint.
        if (!stateSaved) {
            accelerationHintShown = true;
            OrderManager2.getInstance().setAccelerationHintShown(true);
            ReceiptListener.Mode mode = getReceiptMode();
            ReceiptListener hintDialog = new ReceiptListener(mode);
            hintDialog.setCallback(this);
            hintDialog.showDialog(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        }
    }

    private void loadUpdatedOrderPrice() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        // Nothing is subscribed unless an order is active. The resulting subscription goes into
        // disposables, and its errors go to the logger.
        if (orderManager.hasCreatedOrder()) {
            io.reactivex.rxjava3.core.Observable updates = orderManager.getUpdatedOrderObservable()
                    .flatMap(order -> buildCreateOrderFlowable(orderManager, (UpdatedOrder) order))
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
            io.reactivex.rxjava3.disposables.Disposable disposable = updates.subscribe(info -> applyPreliminaryInfo((OrderPreliminaryInfo) info),
                    e -> ErrorLogger.getInstance().log((Throwable) e));
            disposables.add(disposable);
        }
    }

    public static org.reactivestreams.Publisher dispatchOrderStatePublisher(SelectCrewActivity activity, io.reactivex.rxjava3.core.Flowable flowable) {
        return activity.withTimeout(flowable);
    }

    static int bottomPanelHeightOf(SelectCrewActivity activity) {
        return activity.bottomPanelHeight;
    }

    private void animateAccelerateCollapse(AnimationTarget target, AnimationRunner.AnimationEndListener listener) {
        Queue prepareQueue;
        // The preparatory step runs only when the content is neither expanded nor expanding.
        // Otherwise an empty queue takes its place.
        if (!isContentExpanded() && !orderContentView.isProgressVisible()) {
            prepareQueue = animatorController.createHideQueue(target, false, this::hideOverlayIfShown);
        } else {
            prepareQueue = animatorController.createEmptyQueue();
        }
        Queue collapseQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::hideOverlayIfShown, this::hideAccelerationViewIfPresent);
        // enqueue takes the main queue first and the preparatory queue second, the same order as
        // the other callers here.
        animationQueue.enqueue(collapseQueue, prepareQueue, listener);
    }

    // Unread count from the chat view, falling back to the stored count.
    private int getUnreadMessageCount(boolean ignoreStoredCount) {
        boolean chatAvailable = OrderManager2.getInstance().isChatAvailable();
        int unreadCount = 0;
        if (chatAvailable) {
            ChatView chat = chatView;
            if (chat != null) {
                unreadCount = chat.getUnreadCount();
            }
            // The stored count is used only when the chat view reports 0 or is null, and only if
            // the caller allows it. Without chat the result is always 0, whatever is stored.
            if (unreadCount == 0 && !ignoreStoredCount) {
                unreadCount = OrderManager2.getInstance().getBadgeCount();
            }
        }
        return unreadCount;
    }

    private boolean onAuctionBackgroundTouch(View view, MotionEvent event) {
        dragTouchHandler.onTouchEvent(crewAuctionView, auctionDriversView.getBlackBackground(), event);
        return false;
    }

    private void resetPin() {
        pinView.resetCrewsRequest();
    }

    private void resetOrderStatus() {
        // The footer is refreshed after the status view resets, so it reflects the reset state.
        orderStatusView.resetControls();
        accelerationView.refreshFooter();
    }

    private void onAnimationsCancelClick(View view) {
        clearAnimations();
    }

    private boolean canAccelerate() {
        return OrderManager2.getInstance().isAccelerationAllowed() && !OrderManager2.getInstance().isAccelerated();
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
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, () -> requestClose(this)).setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private void startOneSecondTimer() {
        io.reactivex.rxjava3.core.Completable timer = io.reactivex.rxjava3.core.Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
        // checkOrderState runs when the timer fires, and its errors are logged.
        io.reactivex.rxjava3.disposables.Disposable oneSecondDisposable = timer.subscribe(this::checkOrderState, ErrorLogger.getInstance()::log);
        disposables.add(oneSecondDisposable);
    }

    public static void dispatchCrewAvailability(SelectCrewActivity activity, Boolean available) {
        activity.handleCrewAvailability(available);
    }

    public static void dispatchPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    public static org.reactivestreams.Publisher dispatchOrderSubscription(SelectCrewActivity activity, CreatedOrder order) {
        return activity.subscribeToOrder(order);
    }

    static OrderMapBase orderMapOf(SelectCrewActivity activity) {
        return activity.mapView;
    }

    private void collapseOrderContent(AnimationRunner.AnimationEndListener afterCollapseListener) {
        OrderContentView contentView = orderContentView;
        // Nothing happens when the content is missing or already COLLAPSED. The footer is hidden
        // and map interaction is turned off before the animations are queued. The caller's
        // listener is handed on to onOrderStatusClick after they finish.
        if (contentView != null && contentView.getAnimatingState() != ContainerState.COLLAPSED) {
            footerButton.setVisibility(View.GONE);
            mapLayer.setMapUserInteractionEnabled(false);
            Queue prepareQueue = animatorController.createHideQueue(createAnimationInfo(null), false, this::hideOverlayIfShown);
            Queue collapseQueue = animatorController.createQueue(createAnimationInfo(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueue.enqueue(collapseQueue, prepareQueue, () -> onContentCollapsed(afterCollapseListener));
        }
    }

    private void showInfoDialog() {
        // The same saved-state guard keeps this dialog from being shown after state is saved.
        if (!stateSaved) {
            new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.select_crew_info_dialog_msg)
                    .setPositiveButton(R.string.app_ok, null).setCancelable(true).show("11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    private boolean onAuctionPanelTouch(View view, MotionEvent event) {
        dragTouchHandler.onTouchEvent(crewAuctionView, auctionDriversView.getBlackBackground(), event);
        return false;
    }

    private void revealChatView() {
        View chat = chatView;
        if (chat != null) {
            chat.setVisibility(View.VISIBLE);
            chatView.setAlpha(1.0f);
        }
    }

    private void handleUpdateError(Throwable error) {
        hideLoadingViews();
        ErrorLogger.getInstance().log(error);
    }

    private void onPrimarySnackbarClick(View view) {
        // Each snackbar's click handler calls y() on the other snackbar, not on itself.
        failedSnackbar.dismiss();
    }

    private boolean hasNoDepartureTimezone() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
        return isRetryableError(activity, error);
    }

    public static boolean dispatchOrderStateCheck(OrderForStateResponse response) {
        return isOrderStateKnown(response);
    }

    static CancelReasonsView cancelReasonsViewOf(SelectCrewActivity activity) {
        return activity.cancelReasonsView;
    }

    private boolean shouldShowCrewSelection() {
        // With a created order, crew selection shows only when both info flags are off and the
        // assigned crew has no driver name. A null crew or an empty name counts as no name.
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
        boolean crewPreselected = AppConfig.getInstance().isCrewConfirmed();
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
        if (OrderManager2.getInstance().getCreatedOrder() == null) {
            OrderContentView contentView = orderContentView;
            if (contentView != null) {
                contentView.resetSelectionState();
            }
        }
    }

    private void hideOrderStatusViews() {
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
        View interceptLayout = mainContainer;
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
        showPrice(newPrice, null, "");
    }

    private void onSecondarySnackbarClick(View view) {
        // Crosswise counterpart of onPrimarySnackbarClick.
        primarySnackbar.dismiss();
    }

    private boolean hasSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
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
        combinedOrderSubtitle.setText(formatCrewCost());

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
            io.reactivex.rxjava3.disposables.Disposable updateDisposable = OrderManager2.getInstance().updateOrderPrice(newPrice).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onOrderUpdateResult(this, (UpdatedOrder.UpdateResult) result),
                            error -> onPriceUpdateError(this, (Throwable) error));
            disposables.add(updateDisposable);
        }
    }

    public static void dispatchTimerTick(Long tick) {
        ignoreOrderId(tick);
    }

    public static SingleSource dispatchGpayRequest(String token, GpayTransaction transaction) {
        return requestGooglePayment(token, transaction);
    }

    public static void dispatchAuctionDrivers(SelectCrewActivity activity, List list) {
        activity.onListUpdated(list);
    }

    static OrderContentView orderContentViewOf(SelectCrewActivity activity) {
        return activity.orderContentView;
    }

    private void setupMap() {
        OrderMapBase createdMap = new MapControllerFactory().create(this, this);
        mapView = createdMap;
        // All map setup depends on the factory returning a map; when it returns null, orderMap
        // stays null and no listener or padding is set.
        if (createdMap != null) {
            attachViewById(R.id.select_crew_activity_map_container, createdMap);
            mapLayer.setListener(this);
            mapLayer.setMapUserInteractionEnabled(true);
            boolean longPressEnabled = MapSettings.getInstance().isLongPressEnabled();
            mapLayer.setLongPressable(longPressEnabled);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (isBottomPanelsHidden()) {
                int mapPadding = getBottomPanelsHeight();
                // A padding under 100 is replaced by the default. For example, 80 becomes
                // computeContentOffset(), while 120 is kept.
                int bottomPadding = mapPadding < 100 ? computeContentOffset() : mapPadding;
                mapView.setBottomPadding(bottomPadding);
            }
        }
    }

    // Hides the hint views and cancels their scheduled hiding.
    private void clearAnimations() {
        // The flag and both references are cleared only when both the handler and the runnable are
        // set. Otherwise hintShown stays true and the fade-out runs again on the next call.
        if (hintShown) {
            AnimationUtils2.animateVisibility(hintView, false, null);
            AnimationUtils2.animateVisibility(hintTitleView, false, null);
            AnimationUtils2.animateVisibility(hintMessageView, false, null);
            AnimationUtils2.animateVisibility(hintActionView, false, null);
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
                    onClose(false);
                } else if (cancelReasonsView.getDisplayState().equals(visible)) {
                    hideBottomSheets(false);
                } else if (orderContentView.isEditing() && !orderContentView.isNoEdit()) {
                    animateSelect(createAnimationInfo(null), null);
                } else if (isContentExpanded()) {
                    // The done-button flag is reset both here and in the view before the details
                    // collapse, so the two copies stay equal.
                    doneClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.hideOrderDetail();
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
        hideLoadingViews();
        ErrorLogger.getInstance().log(error);
    }

    private void onLayoutRestored() {
        // The pending flag is cleared only after restoreLayout returns.
        resetContainerLayout();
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
            if (OrderManager2.getInstance().isChatAvailable()) {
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
                    startTimer();
                    return;
                }
            }
            // With no chat or a zero count the badge text is cleared and the view made INVISIBLE,
            // which keeps its layout space, unlike GONE.
            orderStatusView.getMsgCount().setText(null);
            orderStatusView.getMsgCount().setVisibility(View.INVISIBLE);
            stopMessageBlink();
        }
    }

    public static boolean dispatchPreliminaryInfoCheck(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        return activity.isPreliminaryInfoActual(info);
    }

    public static void applyPreliminaryInfo(OrderPreliminaryInfo info) {
        storePreliminaryInfo(info);
    }

    public static void dispatchRequestError(SelectCrewActivity activity, Throwable error) {
        activity.handleUpdateError(error);
    }

    static ConstraintLayout rootLayoutOf(SelectCrewActivity activity) {
        return activity.rootLayout;
    }

    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.initView();
        updatePlaceHolders();
        attachViewToGroupSafely(mainContainer, orderContentView);

        // Only new-order mode starts a search, and it does so before the content is marked ready.
        // Any other mode sets no state and never calls onContentReady.
        if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            updateContainerState();
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.onContentReady();

        } else if (orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            setupNewOrderView();
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.onContentReady();
            // The order searched for by itself (an auction one, say) is created here.
            applyAutoSearch();

        } else if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            setupNewOrderView();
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

    /**
     * The new order is made at once (checkCrewAvailability) and the free crews near the pickup are
     * listed meanwhile: the client may give the order to one of them (onCrewConfirmed).
     */
    private void startNewOrderSearch() {
        crewChoiceOpen = true;
        checkCrewAvailability();
        // The choice's row stays alone below the crews; the order's status takes its place after.
        attachViewByIdSafely(R.id.select_crew_activity_bottom_container, buttonsView);
        loadCrews();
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
                    animationController.resolveFinishAction(mainContainer);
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
                    if (dragAllowed && (canCollapseBottom(true) || isOrderPanelOversized(true))) {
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
        View auctionDriversView = this.auctionDriversView;
        if (auctionDriversView != null) {
            auctionDriversView.setVisibility(View.VISIBLE);
            this.auctionDriversView.setAlpha(1.0F);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.showCrewInfoOnly();
            this.orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            this.orderContentView.hideOrderDetail();
            this.orderContentView.updateInfoVisibility();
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
        hideLoadingViews();
        CrewInfo acceptedCrew = auctionDriversView.getAcceptedCrew();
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
            applyOrderState();
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            }
            // The offers' list gives way to the order's content, which shows the accepted crew.
            attachViewToGroupSafely(mainContainer, orderContentView);
            onCrewAssigned();
            // The state is requested right away, so the status does not wait for the next refresh.
            loadOrderStatus();
        } else {
            new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null).setCancelable(true)
                    .show(AlertDialogs.Builder.defaultStyle());
        }
        // The order's flow, dropped for the request above, follows the order again.
        createOrderFlow();
    }

    private void logAccelerateClick() {
        Analytics.getInstance().logEvent("on_accelerate_btn_click", new Bundle());
    }

    private void showCrewDeclinedDialog() {
        SelectCrewActivity activity = this;
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.order_state_crew_declined)
                .setPositiveButton(R.string.app_ok, () -> activity.showAvailableCrews()).setCancelable(true)
                .setOnCancelListener(() -> activity.showAvailableCrews()).show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Nothing changes while chat is disabled. Otherwise the counter icon is used only when at
     * least one message is unread.
     */
    private void updateChatIcon(boolean z) {
        if (OrderManager2.getInstance().isChatEnabled()) {
            Drawable withoutCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_without_counter);
            Drawable withCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_with_counter);
            if (getUnreadMessageCount(z) > 0) {
                OrderStatusView statusView = this.orderStatusView;
                if (statusView != null) {
                    statusView.setChatButtonIcon(withCounter);
                }
            } else {
                OrderStatusView statusView = this.orderStatusView;
                if (statusView != null) {
                    statusView.setChatButtonIcon(withoutCounter);
                }
            }
        }
    }

    public static void invokeOrderStateChecked(SelectCrewActivity activity, Boolean result) {
        activity.disposeCrewRequest(result);
    }

    public static SingleSource invokeCreateOrderPayment(SelectCrewActivity activity, PaymentManager paymentManager,
            OrderForCreatingResponse response) {
        return activity.createOrderRequest(paymentManager, response);
    }

    public static CompletableSource invokeRefreshOrderState(OrderForStateResponse response) {
        return refreshOrderState(response);
    }

    public static void invokeCompletionResult(Boolean result) {
        ignoreResult(result);
    }

    static int getLayoutOffset(SelectCrewActivity activity) {
        return activity.layoutOffset;
    }

    private void setupOrdersButton() {
        SelectCrewActivity activity = this;
        ordersButton.findViewById(R.id.orders_clickable).setOnClickListener(view1 -> activity.onCurrentOrdersClick(view1));
        updateCounterView(0, badgeCountView);
        updateBadgeBackground();
        TextView view = (TextView) findViewById(R.id.orders_title);
        // The title takes at most a fixed share of the screen width.
        view.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        view.setText(R.string.orders_button_title);
    }

    private void hidePenaltyViews() {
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
                    dispatchTouchToContainer(event);
                    dispatchTouchToChildren(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchTouchToContainer(event);
                    // Children get the release only when they already received moves, or when the
                    // finger lifted near where it went down, as in a tap. Otherwise they would see
                    // an up without a matching gesture.
                    if (moveDispatched || isNearStartPoint(event.getRawX(), event.getRawY())) {
                        dispatchTouchToChildren(event);
                    }
                    // Gesture state is cleared for the next touch. A start point of -1 marks that
                    // no gesture is in progress.
                    detectionState = SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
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
                            if (!canCollapseBottom(false) && !isOrderPanelOversized(false)) {
                                SwipeGestureDetector.SwipeDirection slideDirection = detectionState;
                                if (slideDirection == SwipeGestureDetector.SwipeDirection.UP && canSwipeUp
                                        || slideDirection == SwipeGestureDetector.SwipeDirection.DOWN && canSwipeDown) {
                                    swipeStarted = true;
                                    dispatchTouchToChildren(event);
                                    moveDispatched = true;
                                }
                            } else if (!swipeStarted) {
                                dispatchTouchToContainer(event);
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
        changeCrewStatus(status);
    }

    private void logCallClick() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    private void showUnableToCancelDialog() {
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg).setPositiveButton(R.string.app_ok, null)
                .setCancelable(true).show(AlertDialogs.Builder.defaultStyle());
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
            if (orderContentView != null) orderContentView.showNoAvailableCrews();
        }
    }

    public static void invokePreliminaryInfoLoaded(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    static void setBottomContainerHeight(SelectCrewActivity activity, int height) {
        activity.bottomContainerHeight = height;
    }

    private void setupNewOrderView() {
        buttonsView.setListener(this);
        if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            attachViewById(R.id.select_crew_activity_bottom_container, buttonsView);
            // Attached before its first layout, the row is not readied by its attach: its labels and cancel.
            buttonsView.onContentReady();
        }
    }

    private void hideCrewPhoto() {
        AnimationUtils2.animateVisibility(imageContainer, false, null);
        AnimationUtils2.animateVisibility(iconImageView, false, null);
        AnimationUtils2.animateVisibility(progressBar, false, null);
        SelectCrewActivity activity = this;
        AnimationUtils2.animateVisibility(crewPhotoView, false, () -> activity.releasePhotoResources());
    }

    private void onAuctionRequestResult(AuctionRequestParam param, Boolean result) {
        // Result is unboxed here, so a null result would throw. Only a true result marks the crew
        // as requested.
        if (result) {
            auctionDriversView.markCrewRequested(param.crewId);
        }
        disposeCrewRequest(result);
        // onDriverChosen dropped the order's flow for the request: the order is followed again.
        createOrderFlow();
    }

    private void resetMainMenuView() {
        crewAuctionView.clearAmount();
    }

    private static CompletableSource refreshOrderState(OrderForStateResponse response) {
        return OrderManager2.getInstance().loadOrder(response.getOrderId());
    }

    private void onHintsClick(View view) {
        hidePenaltyViews();
    }

    private void closeCrewOverlay() {
        mainContainer.removeView(crewAuctionView);
        auctionDriversView.getBlackBackground().setVisibility(View.GONE);
        mainContainer.setInterceptable(true);
        footerButton.setVisibility(View.GONE);
        orderStatusView.resetControls();
        SelectCrewActivity activity = this;
        // The reset is posted rather than run directly, so it happens on a later pass of the
        // message queue, after the removal above.
        crewAuctionView.post(() -> activity.resetMainMenuView());
    }

    private void logCrewAssigned() {
        Analytics.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    private void showCreateOrderErrorDialog() {
        new AlertDialogs.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(R.string.app_ok, this::closeScreen)
                .setOnCancelListener(this::closeScreen)
                .setCancelable(true).show(AlertDialogs.Builder.defaultStyle());
    }

    // Measures both containers once laid out and passes the resulting padding to the map.
    private void setupLayoutListeners() {
        // The flag is set before the null check, so it stays true even when no listener gets
        // registered.
        layoutListenersAdded = true;
        if (mapView != null && orderStatusView != null && orderContentView != null) {
            ViewTreeObserver viewTreeObserver = mainContainer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each listener removes itself on its first callback, so it measures only
                        // once.
                        interceptLayoutOf(SelectCrewActivity.this).getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        if (interceptLayoutOf(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                            SelectCrewActivity activity = SelectCrewActivity.this;
                            setMainContainerHeight(activity, interceptLayoutOf(activity).getMeasuredHeight());
                        } else {
                            // Measuring with 0 for both specs means an unspecified size, which
                            // forces a height when layout left it at 0.
                            interceptLayoutOf(SelectCrewActivity.this).measure(0, 0);
                            SelectCrewActivity activity = SelectCrewActivity.this;
                            setMainContainerHeight(activity, interceptLayoutOf(activity).getMeasuredHeight());
                        }
                        // Padding is applied only once both heights are positive. Whichever
                        // listener runs second with both heights known sets it.
                        if (getMainContainerHeight(SelectCrewActivity.this) > 0
                                && getBottomContainerHeight(SelectCrewActivity.this) > 0
                                && orderMapOf(SelectCrewActivity.this) != null
                                && isBottomPanelsHidden()) {
                            orderMapOf(SelectCrewActivity.this)
                                    .setBottomPadding(getBottomPanelsHeight());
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
                                    && orderMapOf(SelectCrewActivity.this) != null
                                    && isBottomPanelsHidden()) {
                                orderMapOf(SelectCrewActivity.this)
                                        .setBottomPadding(getBottomPanelsHeight());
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
        return activity.shouldRetry(error);
    }

    static void setDetectionState(SelectCrewActivity activity, SwipeGestureDetector.SwipeDirection direction) {
        activity.detectionState = direction;
    }

    private void setupOrderStatusView() {
        orderStatusView.setListener(this);
        if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            attachViewById(R.id.select_crew_activity_bottom_container, orderStatusView);
            setOrderStatus(CancelState.RESTORE_EXISTING_ORDER);
            applyOrderState();
            onRestoreExistingOrder();
        } else if (orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            attachViewById(R.id.select_crew_activity_bottom_container, orderStatusView);
            setOrderStatus(CancelState.AUTO_SEARCH);
            applyOrderState();
            showAutoSearchState();
        }
    }

    private void hideOrdersButton() {
        headerView.setVisibility(View.GONE);
        ordersButton.setVisibility(View.GONE);
    }

    private void hideOverlayIfShown() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private static SingleSource requestGooglePayment(String token, GpayTransaction transaction) {
        // The Google Pay token goes into the options the payment is created from.
        PaymentManager.getInstance().getOptions().setgPayToken(token);
        return PaymentManager.getInstance().getGpayPaymentCompletable();
    }

    private void onOrderCancelled(OrderStatusView.Callback callback, long orderId) {
        // With a null callback nothing is cleaned up: tracking, views, payment and the chat key
        // stay as they are.
        if (callback != null) {
            callback.onComplete();
            stopPaymentTracking();
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            // Only delivery and bus types flag the crew type manager for reset after cancelling.
            if (type != null && (type.isDeliveryType() || type.isBusType())) {
                CrewTypeManager.getInstance().setPendingCrewReset(true);
            }
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.resetSelectionState();
                this.orderContentView.setVisibility(View.INVISIBLE);
                this.orderContentView.resetCrewInfo();
            }
            View statusView = this.orderStatusView;
            if (statusView != null) {
                statusView.setVisibility(View.INVISIBLE);
            }
            callback.onComplete();
            resetOrderAndExit();
            // The cancelled order leaves the order screen for the main one.
            onCrewCancelNavigate();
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
        changeCrewStatus(status);
    }

    private void onAuctionRequestError(Throwable error) {
        showError(R.string.auction_request_error);
        if (error != null) {
            ErrorLogger.getInstance().log(error);
        }
        hideLoadingViews();
    }

    private void logCrewAtPlace() {
        Analytics.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    private void showCreateOrderDataErrorDialog() {
        new AlertDialogs.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, this::closeScreen)
                .setOnCancelListener(this::closeScreen)
                .setCancelable(true).show(AlertDialogs.Builder.defaultStyle());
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
        if (!paymentManager.getOptions().useCard()) {
            return;
        }
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        Disposable disposable = paymentManager.getCardPaymentCompletable(order, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> onCardPaymentConfirmed(this, (CardPayment) payment),
                error -> dispatchPaymentError(this, (Throwable) error));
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
        View statusView = this.orderStatusView;
        if (statusView != null) {
            // The status view becomes visible at zero alpha, so it stays unseen until something
            // raises its alpha.
            statusView.setAlpha(0.0F);
            this.orderStatusView.setVisibility(View.VISIBLE);
        }
        View bottomView = this.bottomContainer;
        if (bottomView != null) {
            bottomView.setVisibility(View.VISIBLE);
        }
        setupLayoutListeners();
    }

    private SingleSource onDeviceInfoLoaded(DeviceInfo info) {
        return loadPaymentSingle();
    }

    private void onCancelOrderError(OrderStatusView.ErrorCallback callback, Throwable error) {
        chatOrderKey = null;
        ErrorLogger.getInstance().log(error);
        // A cancel rejection takes its own path and is not passed to the callback. The chat key
        // and the logging above apply in both cases.
        if (error instanceof CancelOrderException) {
            showUnableToCancelDialog();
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
            orderStatusView.getMsgCount().setTextColor(color);
            orderStatusView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int color = ContextCompat.getColor(this, R.color.white);
            orderStatusView.getMsgCount().setTextColor(color);
            orderStatusView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        // The style is flipped after painting, so consecutive ticks alternate. The tick is
        // returned unchanged so the stream's values carry through.
        accentCounterStyle ^= true;
        return tick;
    }

    private void logCrewOnTheWay() {
        Analytics.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }

    private void showOrderErrorDialog() {
        // The error panel is only for non-hold orders whose status differs from the last handled
        // one. No trip may be loading and no placeholder may be on screen. It is never shown for
        // aborted or cancelled orders.
        if (!this.isHoldOrder() && this.orderState != this.crewState && !this.orderContentView.isProgressVisible()
                && !this.orderContentView.isWaitingRequirements() && !this.orderState.equals(CancelState.ORDER_ABORTED)
                && !this.orderState.equals(CancelState.ORDER_CANCELED)) {
            this.errorTitleView.setText(R.string.dialog_alert_title);
            this.errorMessageView.setText(this.getErrorMessage());
            this.errorButtonView.setText(R.string.app_error_dialog_btn);
            errorButtonView.setOnClickListener(view -> hideOrderErrorDialog(view));
            // Texts and the click handler are refreshed on every call. The animation, stopping
            // polling and the hide timer run only on the first call, because this method only ever
            // sets the flag to true.
            if (!this.isErrorDialogShown) {
                this.isErrorDialogShown = true;
                AnimationUtils2.animateVisibility(this.errorDialogView, true, null);
                AnimationUtils2.animateVisibility(this.errorTitleView, true, null);
                AnimationUtils2.animateVisibility(this.errorMessageView, true, null);
                AnimationUtils2.animateVisibility(this.errorButtonView, true, null);
                OrderManager2.getInstance().stopOrderPolling();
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
            this.accelerationView.clearPending();
            this.orderStatusView.updateAccelerationButton();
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
                    this.setOrderStatus(CancelState.CREW_AVAILABLE);
                } else {
                    this.setOrderStatus(CancelState.NEW);
                }
                this.refreshOrderState();
                break;
            case "in_queue":
                this.setOrderStatus(CancelState.IN_QUEUE);
                this.refreshOrderState();
                break;
            case "crew_assigned":
                this.setOrderStatus(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                this.refreshOrderState();
                break;
            case "moving_to_source_address":
                this.setOrderStatus(CancelState.MOVING_TO_SOURCE_ADDRESS);
                this.refreshOrderState();
                break;
            case "crew_at_place":
                this.setOrderStatus(CancelState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                this.refreshOrderState();
                break;
            case "client_inside":
                this.setOrderStatus(CancelState.CREW_IS_ON_THE_WAY);
                this.refreshOrderState();
                break;
            case "finished":
                // Here and for calc_completed, aborted and pay_type_defined, a repeat of the same
                // state neither sets the status nor refreshes again. The other states refresh on
                // every call.
                if (!this.orderState.equals(CancelState.TRIP_COMPLETED)) {
                    this.setOrderStatus(CancelState.TRIP_COMPLETED);
                    this.refreshOrderState();
                }
                break;
            case "calc_completed":
                if (!this.orderState.equals(CancelState.ORDER_CALCULATION_COMPLETED)) {
                    this.setOrderStatus(CancelState.ORDER_CALCULATION_COMPLETED);
                    this.refreshOrderState();
                }
                break;
            case "driver_refused":
                if (this.isHoldOrder()) {
                    this.setOrderStatus(CancelState.CREW_UNAVAILABLE);
                } else {
                    this.setOrderStatus(CancelState.NEW);
                }
                this.refreshOrderState();
                break;
            case "aborted":
                if (!this.orderState.equals(CancelState.ORDER_ABORTED)) {
                    this.setOrderStatus(CancelState.ORDER_ABORTED);
                    this.refreshOrderState();
                }
                break;
            case "new":
                this.setOrderStatus(CancelState.NEW);
                // Only "new" clears the pending-request flag.
                this.isOrderRequestPending = false;
                this.refreshOrderState();
                break;
            case "waiting_hold":
                this.setOrderStatus(CancelState.ORDER_STATE_WAITING_HOLD);
                this.refreshOrderState();
                break;
            case "pay_type_defined":
                if (!this.orderState.equals(CancelState.PAY_TYPE_DEFINED)) {
                    this.setOrderStatus(CancelState.PAY_TYPE_DEFINED);
                    this.refreshOrderState();
                }
                break;
        }
        ErrorLogger.getInstance().log(this.getClass(), this.orderState.name());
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
                .subscribe(() -> this.onClientInfoLoaded(), error -> lambda$made$205(this, (Throwable) error));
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
        if (this.getPendingSum() > 0.0D) throw new PreliminaryInfoException.Error();
    }

    private void resumeCrewSearch() {
        this.orderStatusView.showActiveOrderControls(true);
        this.updateButtons();
    }

    private static void ignoreOrderId(Long id) {
    }

    private void startStatusPolling(boolean keepCrewType) {
        // Unless the crew type is to be kept, it is cleared before polling starts.
        if (!keepCrewType) {
            CrewTypeManager.getInstance().restoreCrewType();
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
                .setPositiveButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button, () -> this.loadCardPayment())
                .setCancelable(false)
                .show(DIALOG_TAG);
    }

    private void updateBadgeCount(int count) {
        // A pending crew counts as one even when the given count is zero or negative, so the badge
        // still appears.
        if (count <= 0 && OrderManager2.getInstance().hasPendingCrews()) {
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
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // With no current order, -1 is passed as the order id.
        long id = order != null ? order.getOrderId() : -1L;
        Disposable disposable = OrderManager2.getInstance().loadOrder(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> this.onOrderDetailsLoaded(), error -> lambda$made$205(this, (Throwable) error));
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
        return OrderManager2.getInstance().syncOrderStatus().subscribeOn(Schedulers.io());
    }

    private void handleError(Throwable error) {
        this.onLoadFailed();
        ErrorLogger.getInstance().log(error);
    }

    private static boolean isRetryableError(SelectCrewActivity activity, Throwable error) {
        return activity.shouldRetry(error);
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
            this.failedSnackbar.setAction(R.string.app_error_dialog_btn, view -> onPrimarySnackbarClick(view));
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
        OrderManager2 orderManager = OrderManager2.getInstance();
        AppConfig config = AppConfig.getInstance();
        if (orderManager.hasRestorableOrder()) {
            this.orderMode = OrderFlow.RESTORING_EXISTING_ORDER;
        } else if (!orderManager.getUncreatedOrder().isDepartureTimeNow()) {
            if (orderManager.isAutoSearchRequested()) {
                // The request flag is consumed here, so a later call does not pick auto-search
                // again.
                orderManager.setAutoSearch(false);
                this.orderMode = OrderFlow.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (this.canCreateOrderNow() && !PaymentManager.getInstance().isAuction() && !OrderManager2.getInstance().isOrderCreating() && config.isCrewSelectionEnabled()) {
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
        if (this.orderStatusView != null) {
            // Made visible at zero alpha, so it stays transparent until its alpha is raised.
            this.orderStatusView.setAlpha(0.0F);
            this.orderStatusView.setVisibility(View.VISIBLE);
        }
        if (this.bottomContainer != null) {
            this.bottomContainer.setVisibility(View.VISIBLE);
        }
        if (this.mainContainer != null) {
            this.mainContainer.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isTransientError(SelectCrewActivity activity, Throwable error) {
        return activity.shouldRetry(error);
    }

    private void pauseCrewSearch() {
        this.orderStatusView.resetControls();
        this.updateButtons();
    }

    private Publisher retryOnCrewError(Flowable errors) {
        return errors.flatMap(error -> lambda$made$159(this, (Throwable) error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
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
            OrderManager2 orderManager = OrderManager2.getInstance();
            CreatedOrder currentOrder = orderManager.getCreatedOrder();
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
        this.animationController = new PanelDragAnimator(this);
    }

    private void hideAccelerationViewIfPresent() {
        if (this.accelerationView != null) {
            this.accelerationView.setVisibility(View.GONE);
        }
    }

    private Publisher retryOnOrderError(Flowable errors) {
        return errors.flatMap(error -> lambda$made$214(this, (Throwable) error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    private void handleLoadFailure(Throwable error) {
        this.onLoadFailed();
        ErrorLogger.getInstance().log(error);
    }

    private void onListUpdated(List list) {
        this.refreshOrderContent();
    }

    private void handleOrderCreationResponse(OrderForCreatingResponse response) {
        // Outcomes are tested in this order and only the first match is handled. The orders button
        // and the pending flag are reset whatever the outcome.
        this.enableOrdersButton();
        this.isOrderRequestPending = false;
        if (response.isOrderSuccessfullyCreated()) {
            OrderManager2.getInstance().setOrderSelecting(false);
            this.setOrderStatus(CancelState.CREW_AVAILABLE);
            this.refreshOrderState();
        } else if (response.isInsufficientFunds()) {
            this.hideBottomViews();
            this.showPlaceholder();
            this.showPaymentDialog(false, this.canRefillBalance(), false, this.createFundsListener());
        } else if (response.isCrewUnavailable() || response.isCrewWithIdNotFound()) {
            this.clearSelection();
            OrderManager2.getInstance().setOrderSelecting(true);
            this.orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            this.setOrderStatus(CancelState.CREW_UNAVAILABLE);
            this.refreshOrderState();
        } else if (response.isNegativeBalance()) {
            // Unlike the insufficient-funds branch, the footer and bottom views stay in place and
            // no placeholder is shown. Only the first dialog argument differs.
            this.showPaymentDialog(true, this.canRefillBalance(), false, this.createFundsListener());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            this.showCreateOrderDataErrorDialog();
        } else if (response.isRouteSuggest()) {
            this.onOrderCreatedNavigate(response);
        } else if (response.isIncorrectAttrValue()) {
            // The response is stored first, and the event is then read from OrderManager, not from
            // the response. A null event makes the dialog non-editable.
            OrderManager2.getInstance().setOrderResponse(response);
            CrewSelectionEvent event = OrderManager2.getInstance().getCrewSelectionEvent();
            this.showIncorrectAttrDialog(response.getIncorrectAttrMessage(), event != null && event.isEditable(), false, new AttrErrorDialog.Callback() {
                @Override
                public void onPrimaryAction() {
                    // The primary action drops the current order and switches crew type selection
                    // off when it was on. It then returns to the main screen and closes this one.
                    OrderManager2.getInstance().resetCurrentOrder();
                    SelectCrewActivity.clearOrderState(SelectCrewActivity.this);
                    if (CrewTypeManager.getInstance().isEnabled()) {
                        CrewTypeManager.getInstance().setEnabled(false);
                        CrewTypeManager.getInstance().restoreCrewType();
                    }
                    MainActivity.launch(SelectCrewActivity.this);
                    SelectCrewActivity.this.finish();
                }

                @Override
                public void onSecondaryAction() {
                    // The secondary action stops crew search and opens attribute editing with the
                    // event, which can be null here.
                    OrderManager2.getInstance().setCrewSearchActive(false);
                    SelectCrewActivity.editIncorrectAttr(SelectCrewActivity.this, event);
                }

                @Override
                public void onError(int errorMessageId) {
                    SelectCrewActivity.this.showError(errorMessageId);
                }
            });
        } else {
            this.showCreateOrderErrorDialog();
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
            this.primarySnackbar.setAction(R.string.app_error_dialog_btn, view -> onSecondarySnackbarClick(view));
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
        this.chatView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
    }

    public static Publisher lambda$made$158(SelectCrewActivity activity, OrderManager2 orderManager, Long id) {
        return activity.pollOrderUpdates(orderManager, id);
    }

    public static boolean lambda$made$159(SelectCrewActivity activity, Throwable error) {
        return isOrderCreationError(activity, error);
    }

    public static ObservableSource lambda$made$160(OrderManager2 orderManager, UpdatedOrder order) {
        return buildCreateOrderFlowable(orderManager, order);
    }

    static void clearOrderState(SelectCrewActivity activity) {
        activity.clearOrderState();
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
                .retryWhen(flowable -> retryWithDelayFor(this, (Flowable) flowable))
                .subscribeOn(Schedulers.io());
    }

    private void onAwaitingDeparture() {
        this.setOrderStatus(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        this.refreshOrderState();
    }

    private static void logLoadError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * A null result, or a result without an order, only resets the action buttons. With an order,
     * the created flag and the pending order are stored before submitOrder runs.
     */
    private void onOrderCreationResult(OrderCreationResult result) {
        if (result != null && result.getOrder() == null) {
            buttonsView.refreshConfirmButton();
        } else if (result != null && result.getOrder() != null) {
            AppSettings.getInstance().setOrderCreated(true);
            OrderManager2.getInstance().setPendingOrder(result.getOrder());
            orderContentView.markCrewSelectionDone();
            startPaymentFlow();
        } else {
            buttonsView.refreshConfirmButton();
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
            onCancelStateChanged(resolveCancelState());
        } else {
            onCancelOrderConfirmed();
        }
    }

    private void showReferralWarningIfNeeded() {
        if (r4()) {
            q4(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    public static void handleBackgroundError(Throwable error) {
        logError(error);
    }

    static int getBottomPanelHeightOf(SelectCrewActivity activity) {
        return activity.bottomPanelHeight;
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
        crewAuctionView = new CrewAuctionView(this);
        crewAuctionView.setListener(this);
        crewAuctionView.setDisplayMode(CrewAuctionView.DisplayMode.SELECT_CREW);
        crewAuctionView.setClickable(true);
        crewAuctionView.setFocusable(true);
    }

    /**
     * The caller's listener runs before the layout is restored. The content view and the map are
     * refreshed last, so they see the restored layout.
     */
    private void onCollapseAnimationEnd(PropertyAnimator.AnimationEndListener listener) {
        clearAnimations();
        if (listener != null) {
            listener.onEnd();
        }
        layoutRestored = true;
        resetContainerLayout();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.resetScrollOffset();
        }
        OrderMapBase mapView = this.mapView;
        if (mapView != null) {
            mapView.refreshMap();
        }
    }

    /**
     * The result value is not read. Any completed update hides the progress and refreshes the
     * crews.
     */
    private void onOrderUpdated(Boolean result) {
        hideLoadingViews();
        loadCrews();
        orderUpdating = false;
    }

    private void refreshControls() {
        updateButtons();
        updateChatIcon(false);
        clearAnimations();
    }

    /**
     * A message's leading word is read as a numeric error code ("104 text"), and every code except
     * 104 is retried. With no message or no leading code, the error is retried only when it is not
     * a connection error.
     */
    private boolean shouldRetry(Throwable error) {
        String message = error.getMessage();
        if (message != null && !error.getMessage().isEmpty()) {
            try {
                // Error code 104 is not retried
                return Integer.parseInt(message.split(" ")[0]) != 104;
            } catch (NumberFormatException e) {
                // A message without a leading code is judged as an error without a message.
            }
        }
        return !isConnectionError(this, error);
    }

    /**
     * Does nothing unless the content, list, overlay and status views all exist. It also does
     * nothing when the content's animating state is null.
     */
    private void toggleCrewList() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && this.auctionDriversView != null && overlayView != null && orderStatusView != null) {
            // The list is hidden and the content is not collapsed, so the content is collapsed
            // first and the list is requested when that finishes.
            if (orderContentView.getAnimatingState() != null
                    && this.orderContentView.getAnimatingState() != ContainerState.COLLAPSED
                    && !this.auctionDriversView.isAttachedToWindow()) {
                collapseOrderContent(() -> openCrewList());
            } else {
                AuctionDriversView auctionDriversView = this.auctionDriversView;
                // The list is showing and the content is not maximized, so the status view is
                // prepared before the content is maximized.
                if (auctionDriversView != null && this.orderContentView != null && auctionDriversView.isAttachedToWindow()
                        && this.orderContentView.getAnimatingState() != null
                        && this.orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                    orderStatusView.showFlap();
                    maximizePanel();
                }
            }
        }
    }

    private void logScreenView() {
        Analytics.getInstance().logScreenView(this, NavigationScreens.SELECT_CREW, getClass(), new Bundle());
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
                OrderManager2.getInstance().setCostChangeAccepted(true);
                SelectCrewActivity.this.startPaymentFlow();
            }

            @Override
            public void onDecline() {
                if (SelectCrewActivity.this.pendingDialog != null) {
                    SelectCrewActivity.this.pendingDialog.dismiss();
                    SelectCrewActivity.this.pendingDialog = null;
                }
                SelectCrewActivity.this.resetOrderState();
            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        registerDialog(dialog, this::resetOrderState);
    }

    public static Publisher retryWithDelayFor(SelectCrewActivity activity, Flowable source) {
        return activity.repeatWithDelay(source);
    }

    static void onOrderCreationResultOf(SelectCrewActivity activity, OrderCreationResult result) {
        activity.onOrderCreationResult(result);
    }

    /**
     * The hint and controls are hidden before the collapse animation starts. The listener runs
     * only after the animation ends.
     */
    private void startContentCollapse(PropertyAnimator.AnimationEndListener listener) {
        orderStatusView.resetControlsView();
        orderStatusView.hideAllControls();
        hideOverlayIfShown();
        collapseOrderContent(() -> onContentCollapsed(listener));
    }

    private void initGestureAnimator() {
        dragTouchHandler = new DragTouchHandler(this);
    }

    /**
     * Ignored while the chat panel is fully visible. Updates stop before the next screen opens,
     * and this activity finishes so it is not left behind it.
     */
    private void onCurrentOrdersClick(View view) {
        ChatView chatView = this.chatView;
        if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
            cancelOrderSubscription();
            CurrentOrdersActivity.start(this, getLaunchSource());
            finish();
        }
    }

    /**
     * The dialog is chosen by error type. In every branch the error is reported and orderUpdating
     * is cleared last.
     */
    private void showOrderUpdateError(Throwable error) {
        if (error instanceof OrderErrors.CostChangedException) {
            showOrderCostChangedDialog();
        } else if (error instanceof OrderErrors.UpdateRejectedException) {
            showUpdateOrderError();
        } else {
            showOrderErrorDialog();
        }
        hideLoadingViews();
        ErrorReporter.getInstance().report(error);
        orderUpdating = false;
    }

    private void onFinishOrderError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        if (isScreenResumed()) {
            showViewMessage(rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    private Publisher pollOrderUpdates(OrderManager2 session, Long tick) {
        return session.observeOrder().retry(error -> isRetryableError(this, (Throwable) error)).subscribeOn(Schedulers.io());
    }

    /**
     * A road-event id of -1 means the marker has no road event. Every non-null event whose id
     * matches opens its own dialog.
     */
    private void onMarkerClick(MapMarker marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            List list = VelvaDexManager.getInstance().getVelvaDex();
            if (!list.isEmpty()) {
                for (RoadEvent event : (List<RoadEvent>) list) {
                    if (event != null && event.getId() == marker.getRoadEventId()) {
                        RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG");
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
                && !OrderManager2.getInstance().isQueueNotificationShown()) {
            queueNotificationTitle.setText(R.string.dialog_alert_title);
            queueNotificationMessage.setText(R.string.order_in_queue_snackbar_msg);
            queueNotificationButton.setText(R.string.app_error_dialog_btn);
            queueNotificationButton.setOnClickListener(view -> hideQueueNotification(view));
            queueNotificationButton.setTextColor(ContextCompat.getColor(this, R.color.accent));
            if (!queueNotificationShown) {
                queueNotificationShown = true;
                AnimationUtils2.animateVisibility(queueNotificationView, true, null);
                AnimationUtils2.animateVisibility(queueNotificationTitle, true, null);
                AnimationUtils2.animateVisibility(queueNotificationMessage, true, null);
                AnimationUtils2.animateVisibility(queueNotificationButton, true, null);
                OrderManager2.getInstance().setQueueNotificationShown();
            }
        }
    }

    public static TaxophoneTimeZone applyTimeZoneFor(OrderManager2 session, TaxophoneTimeZone zone) {
        return setDepartureTimezone(session, zone);
    }

    public static SingleSource toCostRequestFor(OrderPreliminaryInfo info) {
        return toCostRequest(info);
    }

    static void refreshSuggestedCrewOf(SelectCrewActivity activity) {
        activity.refreshOrderContent();
    }

    /**
     * A missing order or an order id of 0 means no order exists on the server yet, so plain
     * AUTO_SEARCH is used. Otherwise the mode for an existing order is used.
     */
    private void showAutoSearchState() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            this.orderContentView.updateViewsForOrderState();
            this.orderContentView.refreshDetails();
        }
        OrderStatusView orderStatusView = this.orderStatusView;
        if (orderStatusView != null) {
            attachViewByIdSafely(R.id.select_crew_activity_bottom_container, orderStatusView);
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                setSearchMode(CrewSearchMode.AUTO_SEARCH_FOR_EXISTING_ORDER);
            } else {
                setSearchMode(CrewSearchMode.AUTO_SEARCH);
            }
            refreshStatusControls();
        }
        // The hint needs a created order and a mode other than AUTO_SEARCH. A created order with
        // id 0 therefore gets no hint.
        if (OrderManager2.getInstance().getCreatedOrder() != null && searchMode != CrewSearchMode.AUTO_SEARCH) {
            showAutoSearchHint();
        }
        if (mapView != null) {
            ChatView chatView = this.chatView;
            // The ripple markers are applied, and map interaction is turned off, only while the
            // chat is hidden and the content is not expanded. Otherwise the type is kept in
            // pendingMarkersDisplayingType.
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isContentExpanded()) {
                mapView.setMarkersDisplayingType(MapMode.RIPPLE_ANIMATION);
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
                mapView.refreshMap();
            } else {
                markersDisplayType = MapMode.RIPPLE_ANIMATION;
            }
        }
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void showCallRequestSent() {
        if (isScreenResumed()) {
            showViewMessage(rootLayout, R.string.select_crew_activity_call_request_send, false);
        }
    }

    private void onSelectionCleared() {
        clearSelection();
        logSelectionCleared();
    }

    private void refreshOrderContent() {
        orderContentView.refreshDetails();
    }

    /**
     * order must not be null, because its suggested crew and orders count are read.
     */
    private void onOrderChanged(OrderManager2 session, CreatedOrder order) {
        OrderStatusView orderStatusView = this.orderStatusView;
        if (orderStatusView != null) {
            orderStatusView.setWaitForUpdateComplete(false);
        }
        // The suggestion is switched on only on a change from inactive to active. An active
        // suggestion whose order has no suggested crew is cleared in the session, and the local
        // flag stays true until the next change.
        if (!crewSuggestionActive && session.isCrewSuggestionActive()) {
            crewSuggestionActive = session.isCrewSuggestionActive();
            updateButtons();
            refreshOrderContent();
        } else if (crewSuggestionActive && order.getSuggestedCrew() == null) {
            session.clearCrewSuggestion();
        } else {
            crewSuggestionActive = session.isCrewSuggestionActive();
        }
        CreatedOrder createdOrder = session.getCreatedOrder();
        if (createdOrder != null) {
            handleOrderState(createdOrder);
        }
        AccelerationView accelerationView = this.accelerationView;
        // The acceleration panel is refreshed, and acceleration re-allowed, only while that panel
        // is visible.
        if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            this.accelerationView.onReload();
            this.accelerationView.setCanAccelerate(true);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            if (pendingContentRestore) {
                pendingContentRestore = false;
                orderContentView.refreshEditors();
            }
            this.orderContentView.refreshDetails();
            if (this.orderContentView.isProgressVisible()) {
                this.orderContentView.setLoading(false);
            }
        }
        AuctionDriversView auctionDriversView = this.auctionDriversView;
        if (auctionDriversView != null && auctionDriversView.isAttachedToWindow()) {
            this.auctionDriversView.onContentReady();
        } else if (auctionDriversView != null && auctionDriversView.canTakeAuction() && auctionDriversView.hasDrivers()) {
            // The first offers of the crews open their list.
            openCrewList();
            auctionDriversView.onContentReady();
        }
        updateBadgeCount(order.getOrdersCount());
    }

    private void logSelectCrewScreenOpen() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void showUpdateOrderError() {
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.update_order_error_message)
                .setNegativeButton(R.string.app_ok, null).setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    public static SingleSource registerDeviceFor(SelectCrewActivity activity, DeviceInfo info) {
        return activity.getDeviceObservable(info);
    }

    private void requestAuction(AuctionRequestParam param) {
        Disposable disposable = OrderManager2.getInstance().requestAuction(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
            this.orderContentView.refreshDetails();
        }
        if (orderStatusView != null) {
            boolean crewChoiceAllowed = OrderManager2.getInstance().isCrewChoiceAllowed();
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // The crew search is shown only for a non-null state other than these four. A null
                // state shows nothing.
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    orderStatusView.showCrewSearchControls(isCrewSearchMode(), crewChoiceAllowed);
                    // The search's controls leave out "Speed up search", which the order's updates show
                    // (applyOrderUpdate); this redraw comes as often as they do, so it gives it back.
                    orderStatusView.updateAuctionControls(isCrewSearchMode());
                }
                // Auto search is turned off before status updates start, in both branches.
                if (OrderManager2.getInstance().getUncreatedOrder() != null) {
                    OrderManager2.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                startStateCheckTimer();
            } else {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY);
                orderStatusView.showCrewSearchControls(isCrewSearchMode(), crewChoiceAllowed);
                if (OrderManager2.getInstance().getUncreatedOrder() != null) {
                    OrderManager2.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                startStateCheckTimer();
            }
            attachViewByIdSafely(R.id.select_crew_activity_bottom_container, orderStatusView);
        }
        if (mapView != null) {
            // Bottom padding is applied only when it is needed. The map is refreshed either way.
            if (isBottomPanelsHidden()) {
                mapView.setBottomPadding(getBottomPanelsHeight());
            }
            mapView.refreshMap();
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
        if (error instanceof OrderManager.OrderRequestRejectedException) {
            VtmInfo info = CityRepository.getInstance().getCurrentVtm();
            if (!TextUtils.isEmpty(getCrewDriverPhone())) {
                PhoneUtils.dialPhone(this, getCrewDriverPhone());
            } else if (!TextUtils.isEmpty(TaxiCompanyCache.getInstance().getPhone(info))) {
                PhoneUtils.dialPhone(this, TaxiCompanyCache.getInstance().getPhone(info));
            } else if (isScreenResumed()) {
                showViewMessage(rootLayout, R.string.select_crew_no_phone_exits, false);
            }
        }
        ErrorReporter.getInstance().report(error);
    }

    private void hideOverlayView() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * The list view is created and the content is marked MAXIMIZED before the list is added to the
     * container.
     */
    private void openCrewList() {
        initAuctionDriversView();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        logDriverListOpen();
        attachViewToGroupSafely(mainContainer, auctionDriversView);
        showViews();
        OrderStatusView orderStatusView = this.orderStatusView;
        if (orderStatusView != null) {
            orderStatusView.updateAuctionControls(isCrewSearchMode());
        }
    }

    private static boolean isConnectionErrorOf(SelectCrewActivity activity, Throwable error) {
        return isConnectionError(activity, error);
    }

    private void logShareTrip() {
        Analytics.getInstance().logEvent("on_share_trip", new Bundle());
    }

    /**
     * The dialog cannot be cancelled. "Yes" cancels in the mode passed in, "No" keeps the order and
     * gives its cancel button back, and the show event is logged after the dialog is displayed.
     */
    private void showPenaltyDialog(CrewSearchMode mode) {
        double penalty = PenaltyManager.getInstance().getPenaltyCost();
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title)
                .setMessage(PenaltyTextFormatter.format(penalty))
                .setNegativeButton(R.string.app_no, () -> {
                    hidePenaltyViews();
                    if (orderStatusView != null) {
                        orderStatusView.resetCancelButtonAlpha();
                    }
                })
                .setPositiveButton(R.string.app_yes, () -> onCancelOrderConfirmed()).setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
        logPenaltyDialogShow();
    }

    public static void handleStatusErrorFor(OrderStatusView.Callback callback, Throwable error) {
        handleStatusErrorOf(callback, error);
    }

    public static void applyTextFor(SelectCrewActivity activity, String text) {
        activity.setOrderStatusText(text);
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
            this.orderContentView.refreshDetails();
        }
        if (orderStatusView != null) {
            boolean crewChoiceAllowed = OrderManager2.getInstance().isCrewChoiceAllowed();
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            // An order id of 0 means the order is new: it is submitted before status updates
            // start. An existing order is followed by subscribing to its updates instead.
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    orderStatusView.showCrewSearchControls(isCrewSearchMode(), crewChoiceAllowed);
                }
                if (OrderManager2.getInstance().getUncreatedOrder() != null) {
                    OrderManager2.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                subscribeOrdersUpdates();
                startStateCheckTimer();
            } else {
                setSearchMode(CrewSearchMode.CHECKING_CREW_AVAILABILITY);
                orderStatusView.showCrewSearchControls(isCrewSearchMode(), crewChoiceAllowed);
                if (OrderManager2.getInstance().getUncreatedOrder() != null) {
                    OrderManager2.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                startPaymentFlow();
                startStateCheckTimer();
            }
            attachViewByIdSafely(R.id.select_crew_activity_bottom_container, orderStatusView);
        }
        OrderMapBase mapView = this.mapView;
        if (mapView != null) {
            mapView.refreshMap();
        }
    }

    private void initCurrentLocationButton() {
        mapButtonsView.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> onSelectingCrewClick(view));
        // The icon tint follows the current theme: the dark colour in dark theme, the normal
        // colour otherwise.
        int colorRes = ThemeUtils.isDarkTheme(this) ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
        Drawable drawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, colorRes);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
    }

    private void onCallRequestSent() {
        if (isScreenResumed()) {
            showViewMessage(rootLayout, R.string.select_crew_activity_call_request_send, false);
        }
    }

    // Card payment results need no handling on this screen
    private static void onCardPaymentReceived(CardPayment payment) {}

    private void enableStatusButtons() {
        OrderStatusView orderStatusView = this.orderStatusView;
        if (orderStatusView != null) {
            orderStatusView.setShareTripEnabled(true);
        }
    }

    private Publisher repeatWithDelay(Flowable source) {
        // 3000 with MILLISECONDS is a 3-second delay. Whether an error is retried is decided by
        // shouldRetry; one that is not ends the chain with that error.
        return source.flatMap(error -> isRetryableError(this, (Throwable) error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    /**
     * Each one-time step below is guarded by its own flag: acceptingOrders, isNavigatingBack,
     * isRefreshing and statusChecked. Repeated refreshes only redo the idempotent parts.
     */
    private void refreshScreen() {
        refreshOrderContent();
        RequirementsManager.getInstance().clearCache();
        // acceptingOrders only flips from false to true, so onCrewAssigned reaches the panel once
        // per activity instance.
        if (!acceptingOrders) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            acceptingOrders = order != null && order.isCrewAssigned();
            if (acceptingOrders) {
                orderContentView.refreshCrewInfo();
            }
        }
        // Crews are marked stale whenever the order state and crew state differ.
        if (!orderState.equals(crewState)) {
            markCrewsForUpdate();
        }
        if (orderStatusView != null) {
            orderStatusView.updateForCreatedOrder();
        }
        if (!isNavigatingBack) {
            isNavigatingBack = true;
            logScreenView();
        }
        refreshBottomPanel();
        // The initial MOVING_TO_SOURCE_ADDRESS status is applied once, and only when the
        // repository did not restore a saved status.
        if (!isRefreshing && !OrderManager2.getInstance().isStatusRestored()) {
            isRefreshing = true;
            setOrderStatus(CancelState.MOVING_TO_SOURCE_ADDRESS);
            applyOrderState();
        }
        // This check comes after setOrderStatus above, so it sees the state that step may have
        // changed. Clearing crewAvailabilityChecked forces a fresh availability request.
        if (!orderState.equals(crewState)) {
            crewAvailabilityChecked = false;
            requestCrewAvailability();
        }
        if (OrderManager2.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateUnreadBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
            }
        }
        awaitingStateCheck = false;
        if (!statusChecked) {
            statusChecked = true;
            logMovingToSourceAddress();
        }
        // An open cancel-reasons sheet is closed before the panel animation is considered.
        if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            hideBottomSheets(false);
        }
        // Every early return still calls refreshControls. Only the panel animation is skipped.
        if (orderContentView.getAnimatingState() == ContainerState.STATUS || cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            refreshControls();
            return;
        }
        // A missing chat window skips the animation just like a visible one. The animation needs
        // both chat and navigation panels to exist and be hidden.
        if (chatView == null || chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            refreshControls();
            return;
        }
        if (mapChatView == null || mapChatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            refreshControls();
            return;
        }
        if (orderContentView.isEditing() || orderContentView.isDetailEdit()) {
            refreshControls();
            return;
        }
        if (orderContentView.getAnimatingState() == ContainerState.STATUS || orderContentView.getAnimatingState() == ContainerState.MAXIMIZED) {
            refreshControls();
            return;
        }
        // Reached only when the panel is idle (not STATUS, not MAXIMIZED) and not in edit or
        // details mode.
        animateStatus(createAnimationInfo(null), () -> refreshStatusControls());
        refreshControls();
    }

    /**
     * Detaches both containers from their top anchors and zeroes the bottom container's top
     * margin, so no earlier drag offset remains.
     */
    private void resetContainerLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // Anchor 3 is ConstraintSet.TOP.
        constraintSet.clear(R.id.select_crew_activity_main_container, 3);
        constraintSet.clear(R.id.draggable_container, 3);
        constraintSet.applyTo(rootLayout);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                bottomContainer.getLayoutParams();
        layoutParams.topMargin = 0;
        bottomContainer.setLayoutParams(layoutParams);
        bottomContainer.requestLayout();
        mainContainer.requestLayout();
        statusContainer.requestLayout();
        if (orderMode == OrderFlow.RESTORING_EXISTING_ORDER) {
            if (orderContentView != null) {
                orderContentView.updateViewsForOrderState();
            }
        }
    }

    /**
     * Shown at most once per order. The repository's penalty-notified flag and dialogShown
     * both block a repeat, as does any other dialog or an inactive screen.
     */
    private void showPenaltyDialog() {
        if (!isScreenResumed() || isDialogShown() || penaltyDialogVisible || dialogShown
                || OrderManager2.getInstance().isPenaltyNotified()) {
            return;
        }

        dialogTitle.setText(R.string.dialog_alert_title);
        penaltyMessage.setText(R.string.penalty_snackbar_msg);
        penaltyAction.setText(R.string.app_error_dialog_btn);
        penaltyAction.setTextColor(ContextCompat.getColor(this,
                R.color.penalty_sneck_action_color));
        penaltyAction.setOnClickListener(this::onHintsClick);

        if (!dialogShown) {
            dialogShown = true;
            AnimationUtils.setVisibleAnimated(dialogView, true, null);
            AnimationUtils.setVisibleAnimated(dialogTitle, true, null);
            AnimationUtils.setVisibleAnimated(penaltyMessage, true, null);
            AnimationUtils.setVisibleAnimated(penaltyAction, true, null);

            // Marked as notified before the timer starts, so a later refresh cannot show it again
            // even if the snackbar is still up.
            OrderManager2.getInstance().setPenaltyNotified();

            // new Handler() binds to the calling thread's Looper, so this must run on the main
            // thread. cancelDelayedHide removes the pending hide.
            handler = new Handler();
            pendingRunnable = () -> hidePenaltyViews();
            handler.postDelayed(pendingRunnable, CLOSE_DIALOG_DELAY);
        }
    }

    /**
     * Static entry point that forwards an error to the private handler.
     */
    public static void dispatchCancelOrderError(SelectCrewActivity activity, Throwable throwable) {
        activity.handleCancelOrderError(throwable);
    }

    /**
     * Three outcomes. A cancel request runs the acceleration reset callback. A pending expand
     * opens the content. Otherwise the panel returns to STATUS. It does nothing until the main
     * container and drag animator exist.
     */
    private void hideBottomSheets(boolean cancelRequested) {
        if (mainContainer == null || animationController == null) {
            return;
        }

        // Cancel reasons are refreshed only when the sheet is closing without a cancel request.
        if (!cancelRequested && cancelReasonsView != null) {
            cancelReasonsView.refreshReasons();
        }

        // An auction the background view can take has priority over the regular bottom panel.
        if (auctionDriversView != null && auctionDriversView.canTakeAuction()) {
            restoreAuctionViews();
            attachViewToGroupSafely(mainContainer, auctionDriversView);
            onAuctionShown();
        } else if (orderContentView != null) {
            attachViewToGroupSafely(mainContainer, orderContentView);
        }

        if (!isMapControlsHidden()) {
            showMapVisible();
        }

        if (accelerationView != null) {
            accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }

        if (cancelReasonsView != null) {
            cancelReasonsView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }

        resetMapInteraction();
        // The drag flag is cleared before any new state is animated, so a stale drag cannot affect
        // the next animation.
        dragStarted = false;

        if (cancelRequested) {
            AccelerationView.DialogCallback resetCallback = createCancelDialogCallback();
            if (resetCallback != null) {
                resetCallback.onDismiss();
            }
        } else if (contentExpandPending) {
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationUtils.animatePosition(mainContainer, computeSheetOffset());
                // The status is shown when editing is allowed and the screen is active. Otherwise
                // the order editor opens, scrolled to the bottom first if the panel is dragged to
                // BOTTOM.
                if (!OrderManager2.getInstance().isOrderEditLocked() && isScreenResumed()) {
                    orderContentView.updateViewsForOrderState();
                } else {
                    boolean atBottom = animationController != null &&
                            animationController.getCurrentPosition() == PanelDragAnimator.PanelPosition.BOTTOM;
                    if (atBottom) {
                        orderContentView.resetScrollOffset();
                    }
                    orderContentView.markOrderDetailEdit();
                    logOrderEditOpen();
                }
                orderContentView.updateViewsForOrderState();
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            // The expand request is consumed, so the next hide falls back to the STATUS branch.
            contentExpandPending = false;
        } else if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.setVisibility(View.VISIBLE);
            orderContentView.setAlpha(1f);
            AnimationUtils2.animateVisibility(orderContentView, true, null);
            orderContentView.updateViewsForOrderState();
        }
    }

    private void initOrderInfoView() {
        mapChatView = new MapChatView(this);
        mapChatView.setListener(this);
    }

    /**
     * Only OrderRequestException triggers a call. The driver's phone is tried first, then the
     * company phone for the current city. A snackbar appears only if the screen is visible. Every
     * error is logged.
     */
    private void handleOrderError(Throwable throwable) {
        if (throwable instanceof OrderManager.OrderRequestException) {
            VtmInfo info = CityRepository.getInstance().getCurrentVtm();
            if (!TextUtils.isEmpty(getCrewDriverPhone())) {
                PhoneUtils.dialPhone(this, getCrewDriverPhone());
            } else if (!TextUtils.isEmpty(TaxiCompanyCache.getInstance().getPhone(info))) {
                PhoneUtils.dialPhone(this, TaxiCompanyCache.getInstance().getPhone(info));
            } else if (isScreenResumed()) {
                showViewMessage(rootLayout, R.string.select_crew_no_phone_exits, false);
            }
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * null means the check itself failed. true and false map to CREW_AVAILABLE and
     * CREW_UNAVAILABLE. activityPaused is cleared in all three cases, as in
     * handleCrewAvailabilityError.
     */
    private void handleCrewAvailability(Boolean value) {
        if (value == null) {
            showCreateOrderErrorDialog();
        } else if (value) {
            setOrderStatus(CancelState.CREW_AVAILABLE);
            applyOrderState();
        } else {
            setOrderStatus(CancelState.CREW_UNAVAILABLE);
            applyOrderState();
        }
        activityPaused = false;
    }

    private void showCancelResult(String message) {
        // A null or empty server message falls back to the generic cancel-failure text.
        if (!TextUtils.isEmpty(message)) {
            showTextMessage(message);
        } else {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
        if (orderStatusView != null) {
            // Cancel controls come back 500 ms later, after the error has been shown.
            orderStatusView.postDelayed(() -> showCrewList(), 500L);
        }
    }

    private Flowable subscribeToOrder(CreatedOrder order) {
        return getPreliminaryCost()
                .flatMap(update -> dispatchPreliminaryUpdate(this, (OrderPreliminaryInfo) update))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Order matters. The snackbar and chat close first, and pending requests are cancelled before
     * the repository is emptied. saveOrderId reads the created order, so it runs before
     * resetOrder.
     */
    private void resetAllOrderData() {
        hidePenaltyViews();
        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefreshRequested();
        }
        clearOrderNotifications();
        cancelOrderRequests();
        saveOrderId();
        OrderManager2.getInstance().resetOrder();
        OrderManager2.getInstance().clearCrews();
        OrderManager2.getInstance().resetAssignedCrew();
        OrderManager2.getInstance().clearCancelReasons();
        OrderManager2.getInstance().clearChatData();
        OrderManager2.getInstance().clearPaymentState();
        OrderManager2.getInstance().resetRoute();
        OrderManager2.getInstance().clearPreliminaryInfo();
        RequirementsManager.getInstance().clearRequirements();
        OrderManager2.getInstance().clearAddresses();
        removeCrewInfo();
        // With a payment hold the flow ends in finishHoldPayment. Otherwise the status is shown,
        // the finish is logged and the menu is told the order is finished.
        if (PaymentManager.getInstance().getOptions().isHoldUsed()) {
            resetOrderFlags();
            resetOrderViews();
            cancelOrderSubscription();
            checkPaymentStatus();
        } else {
            resetOrderFlags();
            onStatusShown();
            removeCrewInfo();
            resetOrderViews();
            Analytics.getInstance().logOrderFinished();
            cancelOrderSubscription();
            orderStatusView.onOrderFinished();
        }
        // The repository is persisted after it has been emptied, so the saved state holds no
        // finished order.
        OrderManager2.getInstance().saveState();
        RequirementsManager.getInstance().clearCache();
        refreshControls();
    }

    private void subscribeToOrderStatus() {
        // The sync runs on a background scheduler and is delivered on the main thread. Failures
        // are only logged. The subscription goes into disposables so it is released with the
        // others.
        Disposable subscription = OrderManager2.getInstance().syncOrderStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> handleOrderState((CreatedOrder) order), e -> ErrorLogger.getInstance().log((Throwable) e));
        disposables.add(subscription);
    }

    private void showImage(Bitmap image) {
        // Zoom is reset before the new bitmap is set, so a previous image's zoom does not carry
        // over. The maximum zoom is 5x.
        crewPhotoView.resetZoom();
        crewPhotoView.setMaxZoom(5f);
        crewPhotoView.setImageBitmap(image);
        AnimationUtils.setVisibleAnimated(imageContainer, true, null);
        AnimationUtils.setVisibleAnimated(crewImagePlaceholder, true, null);
        AnimationUtils.setVisibleAnimated(crewPhotoView, true, null);
    }

    private void collapseOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
            orderContentView.hideOrderDetail();
        }
        dragStarted = false;
        if (buttonsView != null) {
            buttonsView.setConfirmVisible(false);
        }
        // Map interaction is re-enabled when the content collapses.
        MapViewTouchableLayer layer = mapLayer;
        if (layer != null) {
            layer.setMapUserInteractionEnabled(true);
        }
        resetMapInteraction();
        if (orderStatusView != null) {
            orderStatusView.hideFlap();
        }
    }

    private void initCancelReasonsView() {
        cancelReasonsView = new CancelReasonsView(this);
        cancelReasonsView.setViewCloseListener(this);
        cancelReasonsView.setListener(this);
    }

    private void refreshCrewList() {
        orderStatusView.enableDriverCall();
    }

    private void handleCrewAvailabilityError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        activityPaused = false;
    }

    private void showCrewList() {
        if (orderStatusView != null) {
            orderStatusView.setShareTripEnabled(true);
        }
    }

    private boolean checkHoldAvailable(OrderPreliminaryInfo info) {
        return isHoldOrder();
    }

    /**
     * The auto-search flag is set only when order settings exist, but auction controls are updated
     * and auto search starts either way.
     */
    private void restoreSearchState() {
        resetOrderStatus();
        if (OrderManager2.getInstance().getUncreatedOrder() != null) {
            OrderManager2.getInstance().getUncreatedOrder().setUseAutoSearch(true);
        }
        orderStatusView.updateAuctionControls(isAutoSearchAvailable());
        showAutoSearchState();
        refreshControls();
    }

    private void clearTouchListener() {
        crewAuctionView.setOnTouchListener(null);
    }

    /**
     * The state changes only on "yes". "No" and back dismiss without effect.
     */
    private void showCancelOrderDialog(CancelState newState) {
        SelectCrewActivity activity = this;
        new AlertDialogs.Builder(this)
                .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.app_yes, () -> activity.changeCrewStatus(newState))
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(ALERT_TAG);
    }

    public static SingleSource dispatchDeviceInfoLoaded(SelectCrewActivity activity, DeviceInfo info) {
        return activity.getDeviceObservable(info);
    }

    /**
     * The reference is cleared only after its callback has run. If the callback was already
     * collected, nothing happens.
     */
    private void clearPendingAction() {
        Reference ref = activityRef;
        if (ref != null) {
            BaseActivity.Callback callback = (BaseActivity.Callback) ref.get();
            if (callback != null) {
                callback.invoke();
                activityRef.clear();
            }
        }
    }

    private void changeCrewStatus(CancelState state) {

        setOrderStatus(state);
        applyOrderState();

        if (orderStatusView != null) {
            orderStatusView.hideAllControls();
        }
    }

    /**
     * Undoes the overlay state set by showFooterPanel and similar transitions. endListener runs
     * last, after views, drawer and map are restored.
     */
    private void restoreViewsAfterAnimation(PropertyAnimator.AnimationEndListener endListener) {
        if (orderStatusView != null) {
            orderStatusView.setAlpha(1.0F);
        }

        if (orderContentView != null) {
            orderContentView.setAlpha(1.0F);
        }

        if (statusContainer != null && orderStatusView != null) {
            attachViewToGroupSafely(statusContainer, orderStatusView);
        }

        if (drawerLayout != null) {
            // Lock mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED.
            drawerLayout.setDrawerLockMode(0);
        }

        if (orderStatusView != null) {
            orderStatusView.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        // Edit and details modes keep their current content. Otherwise the panel goes back to
        // STATUS.
        if (orderContentView != null && !orderContentView.isEditing() && !orderContentView.isDetailEdit()) {
            attachViewToGroupSafely(mainContainer, orderContentView);
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.updateViewsForOrderState();
        }

        if (mapView != null) {
            if (isBottomPanelsHidden()) {
                int inset = getBottomPanelsHeight();
                // Insets under 100 fall back to the default padding. For example, 40 becomes the
                // default and 120 stays 120.
                if (inset < 100) {
                    inset = computeContentOffset();
                }
                mapView.setBottomPadding(inset);
            }
            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onContentReady();
        }

        dragStarted = false;

        // Re-enables touch interception, which showFooterPanel turns off.
        mainContainer.setInterceptable(true);

        if (endListener != null) {
            endListener.onEnd();
        }
    }

    private static SingleSource getGpayPayment(String userSessionId, GpayTransaction transaction) {
        return PaymentManager.getInstance().getDeviceInfoSingle(userSessionId);
    }

    private void handleCancelOrderError(Throwable throwable) {
        showError(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorLogger.getInstance().log(throwable);
        if (orderStatusView != null) {
            orderStatusView.postDelayed(() -> showCrewList(), 500);
        }
    }

    private static SingleSource getPreliminaryObservable(CrewSelectionEvent event, OrderPreliminaryInfo deviceInfo) {
        return event.getResult();
    }

    /**
     * An order is started only when settings exist to carry the auto-search flag.
     */
    private void applyAutoSearch() {
        if (OrderManager2.getInstance().getUncreatedOrder() != null) {
            OrderManager2.getInstance().getUncreatedOrder().setUseAutoSearch(true);
            startOrderWithPayment();
        }
        refreshControls();
    }

    /**
     * Removes the current order's entry, keyed by its id as a string (42 becomes "42"). Ids of
     * zero or below are treated as no order.
     */
    private void saveOrderId() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null || order.getOrderId() <= 0L) {
            return;
        }
        OrderManager2.getInstance().removeOrder(String.valueOf(order.getOrderId()));
    }

    public static void dispatchPaymentError(SelectCrewActivity activity, Throwable throwable) {
        activity.onPaymentError(throwable);
    }

    private void showLoadingViews() {
        loadingView.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
    }

    public static void dispatchStatusActionError(SelectCrewActivity activity, OrderStatusView.ErrorCallback callback, Throwable throwable) {
        notifyError(callback, throwable);
    }

    public static void dispatchLoadError(SelectCrewActivity activity, Throwable throwable) {
        activity.handleLoadError(throwable);
    }

    private void initServices() {
        if (config.ConfigManager.getInstance().hasNewNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        // The result is cast directly. Uses of vibrator must allow for a device without a vibrator
        // service.
        vibrator = (Vibrator) getSystemService(android.app.Activity.VIBRATOR_SERVICE);
        OrderManager2.getInstance().startTracking();
        CityRepository.getInstance().refresh();
    }

    private void initImageViews() {
        imageContainer = (FrameLayout) findViewById(R.id.select_crew_image_container);
        crewPhotoView = (TouchImageView) findViewById(R.id.select_crew_image);
        crewImagePlaceholder = (ImageView) findViewById(R.id.select_crew_image_close);
        // The close icon, under the name the viewer's style and visibility code gives it.
        iconImageView = crewImagePlaceholder;
        progressBar = (ProgressBar) findViewById(R.id.select_crew_image_progress);
        crewImagePlaceholder.setOnClickListener(view -> onCloseClick(view));
        orderContentView.setImagesClickHandler(this);
    }

    private void showCrewInfo() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0F);
        }
    }

    private SingleSource getDeviceObservable(DeviceInfo deviceInfo) {
        return loadPreliminaryInfo();
    }

    private void showFooterPanel() {
        // The black background starts fully transparent so it can fade in from invisible.
        auctionDriversView.getBlackBackground().setAlpha(0.0F);
        auctionDriversView.getBlackBackground().setVisibility(View.VISIBLE);
        replaceViewInGroup(mainContainer, crewAuctionView);
        // Attached before its first layout, the panel is not readied by its attach: the order's price.
        crewAuctionView.onContentReady();
        orderStatusView.showFlap();
        footerButton.setVisibility(View.VISIBLE);
        // Interception is turned off so touches reach the auction overlay instead of the drag
        // handling. restoreViewsAfterAnimation turns it back on.
        mainContainer.setInterceptable(false);
    }

    // Time zone updates need no handling on this screen.
    private static void applyTimeZone(TaxophoneTimeZone zone) {
    }

    /**
     * Mirrors refreshScreen with different one-time steps. The initial status is
     * CREW_AVAILABLE_AND_ASSIGNED and the guard flag is chatChecked. The panel animation is
     * decided before the rest.
     */
    private void refreshOnResume() {
        refreshOrderContent();
        RequirementsManager.getInstance().clearCache();
        if (!acceptingOrders) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            acceptingOrders = order != null && order.isCrewAssigned();
            if (acceptingOrders && orderContentView != null) {
                orderContentView.refreshCrewInfo();
            }
        }
        if (orderContentView != null) {
            // The animation needs an idle panel (not STATUS, not MAXIMIZED), no edit or details
            // mode, and chat, navigation and cancel-reasons views all hidden. A missing chat
            // window or navigation panel skips it.
            if (orderContentView.getAnimatingState() != ContainerState.STATUS
                    && cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && mapChatView != null && mapChatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                    && !orderContentView.isEditing() && !orderContentView.isDetailEdit()
                    && orderContentView.getAnimatingState() != ContainerState.STATUS
                    && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                animateStatus(createAnimationInfo(null), () -> refreshStatusControls());
            }
        }
        if (!orderState.equals(crewState)) {
            markCrewsForUpdate();
        }
        if (orderStatusView != null) {
            orderStatusView.updateAuctionControls(isAutoSearchAvailable());
        }
        if (!isNavigatingBack) {
            isNavigatingBack = true;
            logScreenView();
        }
        refreshBottomPanel();
        if (!isRefreshing && !OrderManager2.getInstance().isStatusRestored()) {
            isRefreshing = true;
            setOrderStatus(CancelState.CREW_AVAILABLE_AND_ASSIGNED);
            applyOrderState();
        }
        // Clearing crewAvailabilityChecked makes requestCrewAvailability fetch again when order
        // and crew states differ.
        if (!orderState.equals(crewState)) {
            crewAvailabilityChecked = false;
            requestCrewAvailability();
        }
        if (OrderManager2.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateUnreadBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
            }
        }
        awaitingStateCheck = false;
        if (!chatChecked) {
            chatChecked = true;
            logCrewAssigned();
        }
        refreshControls();
    }

    /**
     * Does nothing if no hide is pending. Both fields are nulled so the next penalty snackbar gets
     * a fresh handler and runnable.
     */
    private void cancelDelayedHide() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }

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
            pinView.setInteractable(false);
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

        if (orderStatusView != null) {
            orderStatusView.setAlpha(1.0f);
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
        if (orderStatusView != null) {
            orderStatusView.setWaitForUpdateComplete(true);
            orderStatusView.updateAuctionControls(false);
        }

        submitUpdatedPrice();
        logMyPriceEdit();
    }

    /**
     * The message's leading word is read as a numeric code ("104 text"), and only code 104 reloads
     * the crew list, shows the status and clears the session. A null or empty message skips
     * parsing. A non-numeric code logs the NumberFormatException. The original error is always
     * logged last, whatever the code.
     */
    private void handleError3(Throwable error) {
        String msg = error.getMessage();
        if (msg != null && !msg.isEmpty()) {
            try {
                int code = Integer.parseInt(msg.split(" ")[0]);
                if (code == 104) {
                    loadCrewList();
                    onStatusShown();
                    resetOrderState();
                }
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        ErrorLogger.getInstance().log(error);
    }

    /**
     * Views are hidden and the chat is closed before manager state is cleared. The crew list is
     * told about the cancellation before completeOrder and cleanupOnPause run. crewListView2 must
     * already be bound here.
     */
    private void clearOrderState() {
        hideBottomViews();

        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefreshRequested();
        }

        OrderManager2.getInstance().clearCrewSelection();
        RequirementsManager.getInstance().clearCache();
        OrderManager2.getInstance().clearPreliminaryInfo();
        OrderManager2.getInstance().resetOrder();
        OrderManager2.getInstance().clearOrderCache();
        orderStatusView.onOrderCancelled();
        clearOrderPayment();
        releaseResources();
    }

    /**
     * The current crew is cleared even when the crew list is null or empty, or no crew is current.
     */
    private void removeCrewInfo() {
        CrewInfo current = OrderManager2.getInstance().getCurrentCrew();
        List<CrewInfo> crews = AppConfig.getInstance().getCrews();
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
    private void animateExpand(AnimationTarget trigger, PropertyAnimator.AnimationEndListener listener) {
        accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        showOverlay();

        final Queue hide = animatorController.createHideQueue(trigger, true, null);
        Queue show = animatorController.createQueue(trigger, ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                () -> showInfoView(),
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
        if (orderMode == OrderFlow.RESTORING_EXISTING_ORDER) {
            if (created != null) {
                if (created.getAssignedCrew() != null) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
                } else if (created.isPrior()) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else if (created.getState() != null && created.getState().equals("new")) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
                }
            }
        } else if (orderMode == OrderFlow.CREATING_NEW_ORDER) {
            if (uncreated.isPrior()) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderFlow.CREATING_AUTO_SEARCH_ORDER) {
            if (uncreated.isPrior()) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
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
                .syncOrderStatus()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
    }

    private void setupViews() {
        setupTouchListeners();

        auctionDriversView.getBlackBackground().setAlpha(1.0f);
        footerButton.setOnClickListener(view -> onDoneClick(view));
        refreshOrderContent();
    }

    private void showActionPanel() {
        if (cancelReasonsView != null) {
            cancelReasonsView.setVisibility(View.VISIBLE);
            cancelReasonsView.setAlpha(1.0f);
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
        hideBottomViews();

        OrderManager2.getInstance().clearCrewSelection();
        RequirementsManager.getInstance().clearCache();
        OrderManager2.getInstance().resetOrderState();
        OrderManager2.getInstance().resetCrewState();
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().clearPaymentState();
        OrderManager2.getInstance().resetRoute();
        clearOrderNotifications();
        cancelOrderRequests();
        executeRequest(() -> pauseCrewSearch(), e -> handleUpdateError(e));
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
                    .subscribe(tick -> ignoreOrderId(tick),
                            ErrorLogger.getInstance()::log);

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
        self.onOrderChanged(orderManager, order);
    }

    /**
     * Runs only while the bottom block is not visible, so repeated calls do not restart the
     * expansion. Nothing needs hiding, so the hide queue is empty.
     */
    private void animateBottomBlockExpand(AnimationTarget trigger, PropertyAnimator.AnimationEndListener listener) {
        if (bottomContainer2.getVisibility() != View.VISIBLE) {
            final Queue hide = animatorController.createEmptyQueue();
            final Queue show = animatorController.createQueue(trigger,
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
                .subscribe(flag -> onSettingsFlag(this, flag),
                        ErrorLogger.getInstance()::log);

        disposables.add(sub);
    }

    private void onBottomBlockHidden() {
        replaceViewInGroup(bottomContainer2, orderStatusView);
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
     * Each upstream error goes through lambda$made$214: a retried one waits 3000 ms (3 s), any other
     * ends the chain with that error.
     */
    private org.reactivestreams.Publisher withTimeout(io.reactivex.rxjava3.core.Flowable upstream) {
        return upstream
                .flatMap(err -> lambda$made$214(this, (Throwable) err)
                        ? io.reactivex.rxjava3.core.Flowable.timer(3000L, TimeUnit.MILLISECONDS)
                        : io.reactivex.rxjava3.core.Flowable.error((Throwable) err));
    }

    /**
     * The widest reset: it also clears auction, crew cache, payment and routes. The restored views
     * are hidden after the request is issued.
     */
    private void resetCrewsAndReload() {
        hideBottomViews();

        if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onRefreshRequested();
        }

        OrderManager2.getInstance().clearCrewSelection();
        RequirementsManager.getInstance().clearCache();
        OrderManager2.getInstance().clearPreliminaryInfo();
        OrderManager2.getInstance().resetOrder();
        OrderManager2.getInstance().clearOrderCache();
        OrderManager2.getInstance().resetOrderState();
        OrderManager2.getInstance().resetCrewState();
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().resetAuction();
        OrderManager2.getInstance().clearCrews();
        OrderManager2.getInstance().clearPaymentState();
        OrderManager2.getInstance().resetRoute();
        executeRequest(() -> resumeCrewSearch(), e -> handleError(e));
        hideRestoredViews();
    }

    private void subscribePreliminaryInfo() {
        io.reactivex.rxjava3.disposables.Disposable sub = OrderManager2.getInstance()
                .observePreliminaryInfo()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(info -> invokePreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info),
                        err -> lambda$made$205(this, err));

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
    private void animateCancelExpand(AnimationTarget trigger, PropertyAnimator.AnimationEndListener listener) {
        mainContainer.setAlpha(1.0f);
        resetBackgrounds();
        cancelReasonsView.setDisplayState(AccelerationView.DisplayState.VISIBLE);

        // Captured before prepareAnimation, so it reflects whether the content was visible and
        // expandable before the animation started.
        contentExpandPending = orderContentView.getVisibility() == View.VISIBLE &&
                orderContentView.isCrewSearchAllowed();

        showOverlay();

        final Queue hide = animatorController.createHideQueue(trigger, true,
                () -> showLoadingView());

        Queue show = animatorController.createQueue(trigger,
                ComplexAnimatorController.Animation.CANCEL_EXPAND,
                () -> applyExpandedBottomPanel(),
                () -> hideOrderViews());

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
                .flatMap(err -> lambda$made$159(this, (Throwable) err)
                        ? io.reactivex.rxjava3.core.Flowable.timer(3000L, TimeUnit.MILLISECONDS)
                        : io.reactivex.rxjava3.core.Flowable.error((Throwable) err));
    }

    /**
     * Content moves back into the main container before the panels are restored. canSwipeUp is
     * reset last.
     */
    private void hideCrewInfoAndReset() {
        attachViewToGroupSafely(mainContainer, orderContentView);
        restorePanel();
        accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        onAttach();
        canSwipeUp = false;
    }

    /**
     * Road events are enabled on every update. The map redraws only while the chat is hidden and
     * an order token is active.
     */
    private void onCrewsUpdated(List<CrewInfo> crews) {
        VelvaDexManager.getInstance().setEnabled(true);
        // While the client chooses the crew of a new order, the lists show the crews as they come.
        if (crewChoiceOpen && !OrderManager2.getInstance().isCrewAssigned()
                && !OrderManager2.getInstance().isCrewSelected() && orderContentView != null) {
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            orderContentView.onContentReady();
            expandOrderPanel();
        }

        if (mapView != null && chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN && activeOrderToken) {
            mapView.requestRedraw();
            mapView.onContentReady();
        }
    }

    /**
     * Only the requirements cache and order notifications are cleared. Manager state is kept
     * before pausing the crew search.
     */
    private void resetAndReloadCrews() {
        hideBottomViews();

        RequirementsManager.getInstance().clearCache();
        clearOrderNotifications();
        cancelOrderRequests();
        executeRequest(() -> pauseCrewSearch(), err -> handleLoadError(err));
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
                .subscribe(flag -> onOrderSettingsFlag(this, flag),
                        err -> logThrowable(err));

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
            source = config.getCrewsForNewOrder();
        }

        if (source != null) {
            crewsSubscription = source
                    .retryWhen(upstream -> lambda$made$151(this, (io.reactivex.rxjava3.core.Flowable) upstream))
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(crews -> lambda$made$213(this, (List) crews),
                            err -> logThrowable((Throwable) err));

            disposables.add(crewsSubscription);
        }
    }

    public static void lambda$made$213(SelectCrewActivity self, List crews) {
        self.onCrewsUpdated(crews);
    }

    public static boolean lambda$made$214(SelectCrewActivity self, Throwable err) {
        return self.shouldRetry(err);
    }

    /**
     * Skipped when the content view is missing or already expanded. Map interaction is turned off
     * before animating and is not turned back on here.
     */
    private void animateExpandWithMapLock(AnimationTarget trigger, PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView != null &&
                orderContentView.getAnimatingState() != ContainerState.EXPANDED) {
            mapLayer.setMapUserInteractionEnabled(false);
            showOverlay();

            final Queue hide = animatorController.createHideQueue(trigger, true, null);
            Queue show = animatorController.createQueue(trigger, ComplexAnimatorController.Animation.EXPAND);
            animationQueue.run(show, hide, listener);
        }
    }

    /**
     * Every swipe direction is forwarded to setDetectionState on this activity.
     */
    private void createDialogController() {
        dialogController = new SwipeGestureDetector(this) {
            @Override
            public void onSwipe(SwipeGestureDetector.SwipeDirection direction) {
                SelectCrewActivity.setDetectionState(SelectCrewActivity.this, direction);
            }
        };
    }

    private SingleSource createOrderSingle(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager
                .getGpayOrCardCompletable()
                .retryWhen(errors -> lambda$made$151(this, (Flowable) errors))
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

        attachViewToGroupSafely(mainContainer, accelerationView);
        refreshOrderContent();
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
            hideBottomViews();
            showPlaceholder();
            showPaymentDialog(false, canRefillBalance(), false,
                    createFundsListener());
        } else if (result.isCrewUnavailable()) {
            showCreateOrderErrorDialog();
        } else if (result.isNegativeBalance()) {
            showPaymentDialog(true, canRefillBalance(), false,
                    createFundsListener());
        } else if (result.isAttemptToCreateWithInsufficientData()) {
            showCreateOrderDataErrorDialog();
        } else if (result.isRouteSuggest()) {
            handleOrderCreatingResponse(result);
        } else if (result.isIncorrectAttrValue()) {
            OrderManager2.getInstance().setOrderResponse(result);
            final CrewSelectionEvent selEvent = OrderManager2.getInstance().getCrewSelectionEvent();
            showIncorrectAttrDialog(result.getIncorrectAttrMessage(), selEvent != null && selEvent.isEditable(), false, new AttrErrorDialog.Callback() {
                @Override
                public void onPrimaryAction() {
                    OrderManager2.getInstance().setCurrentCrew(null);
                    SelectCrewActivity.clearOrderState(SelectCrewActivity.this);
                    if (CrewTypeManager.getInstance().isAuctionEnabled()) {
                        CrewTypeManager.getInstance().setAuctionEnabled(false);
                        CrewTypeManager.getInstance().save();
                    }
                    MainActivity.launch(SelectCrewActivity.this);
                    finish();
                }

                @Override
                public void onSecondaryAction() {
                    OrderManager2.getInstance().setAcceptingOrders(false);
                    SelectCrewActivity.editIncorrectAttr(SelectCrewActivity.this, selEvent);
                }

                @Override
                public void onError(int msgResId) {
                    SelectCrewActivity.this.showError(msgResId);
                }
            });
        } else {
            showCreateOrderErrorDialog();
        }
    }

    private void refreshCrewsAndOrders() {
        releaseTimer();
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

        auctionDisposable = getOrderObservable()
                .flatMap(crew -> lambda$made$158(this, orderManager, (Long) crew))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(order -> lambda$made$207(this, orderManager, (CreatedOrder) order))
                .flatMap(order -> dispatchOrderSubscription(this, (CreatedOrder) order))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .filter(result -> dispatchPreliminaryInfoCheck(this, (OrderPreliminaryInfo) result))
                .flatMapSingle(result -> loadTimeZoneFor(formatter, result))
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(timeZone -> lambda$made$144((TaxophoneTimeZone) timeZone),
                        err -> lambda$made$201(this, (Throwable) err));

        disposables.add(auctionDisposable);
    }

    public static void lambda$made$219(SelectCrewActivity self, Throwable err) {
        self.handleCrewAvailabilityError(err);
    }

    private void setupTouchListeners() {
        crewAuctionView.setOnTouchListener((view, event) -> onAuctionTouch(view, event));
        crewAuctionView.getEditView().setOnTouchListener((view, event) -> onAuctionPanelTouch(view, event));
        crewAuctionView.getDraggableView().setOnTouchListener((view, event) -> onAuctionBackgroundTouch(view, event));
    }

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
        if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().resetCurrentOrder();
            releaseResources();
            if (CrewTypeManager.getInstance().hasTemporaryType()) {
                CrewTypeManager.getInstance().setTemporaryType(false);
                CrewTypeManager.getInstance().restoreCrewType();
            }
            MainActivity.launch(this);
            finish();
        } else if (orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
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
        setupBottomTouchListener();
        pinView = findViewById(R.id.map_position_pin);
        hintView = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        ordersButton = findViewById(R.id.orders_button);
        badgeCountView = findViewById(R.id.orders_count);
        // The two buttons over the map that the combined-order banner moves down.
        leftTopButton = hintView;
        rightTopButton = ordersButton;
        badgeView = badgeCountView;
        // The pieces named the bottom panel and the draggable sheet under other names too.
        bottomContainer2 = bottomContainer;
        statusContainer = bottomContainer;
        bottomBlock = bottomContainer;
        bottomSheetContainer = bottomContainer;
        sheetContainer = draggableContainer;
        overlayView = findViewById(R.id.transparent_black_background);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        buttonsView = new SelectCrewButtonsView(this);
        // The footer action and the crew buttons' panel under the names other pieces gave them.
        selectCrewButton = footerButton;
        chooseCrewButton = buttonsView;
        confirmButton = buttonsView.findViewById(R.id.confirm_button);
        orderStatusView = new OrderStatusView(this);
        dialogView = findViewById(R.id.penalty_background);
        dialogTitle = findViewById(R.id.penalty_header);
        penaltyMessage = findViewById(R.id.penalty_msg);
        penaltyAction = findViewById(R.id.penalty_action);
        combinedOrderView = findViewById(R.id.combined_order_background);
        combinedOrderIcon = findViewById(R.id.combined_order_icon);
        combinedOrderTitle = findViewById(R.id.combined_order_msg);
        combinedOrderSubtitle = findViewById(R.id.combined_order_amnt);
    }

    /**
     * Alpha is restored while the views are hidden, so the next show starts fully opaque.
     */
    private void hideBottomViews() {
        View orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            this.orderContentView.setAlpha(1.0f);
        }
        View bottomContainer = this.bottomContainer;
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        View orderStatusView = this.orderStatusView;
        if (orderStatusView != null) {
            orderStatusView.setAlpha(1.0f);
        }
    }

    // The result is intentionally ignored.
    private static void ignoreResult(Boolean result) {}

    /**
     * The action runs one second after the panel is hidden. The Handler is local and never stored,
     * so the delayed call cannot be removed from here. new Handler() needs a thread with a Looper.
     */
    private void returnToOrderContent(BaseActivity.Action action) {
        attachViewToGroupSafely(mainContainer, orderContentView);
        accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        restoreViewsAfterAnimation(null);
        new Handler().postDelayed(() -> action.execute(), 1000L);
    }

    private void expandContentToPanel() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        // An order followed without a crew choice here (finishCrewSelection) has not read its
        // acceleration options yet: they are read once, and the panel, attached before its first
        // layout (which skips its own onContentReady), binds them.
        accelerationView.initOnce();
        attachViewToGroupSafely(mainContainer, accelerationView);
        if (!accelerationView.isLaidOut()) {
            accelerationView.onContentReady();
        }
        onExpanded();
    }

    /**
     * Runs on every order update. Accelerations are reset each time, and cancelling is never
     * offered in CREW_AVAILABLE.
     */
    private void applyOrderUpdate() {
        AccelerationManager.getInstance().reset();
        boolean cancelAvailable = orderState != CancelState.CREW_AVAILABLE && canCancelOrder();
        // Panels are restored only when the content is not in STATUS or MAXIMIZED, the chat exists
        // and is not visible, the panel is neither expanded nor being dragged, and search progress
        // is hidden.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                AccelerationView.DisplayState displayState = chatView.getDisplayState();
                AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
                if (displayState != visible && !isContentExpanded()
                        && !isDragging() && cancelReasonsView.getDisplayState() != visible) {
                    restorePanel();
                }
            }
        }
        OrderStatusView orderStatusView = this.orderStatusView;
        // The search's row (price, Speed up search) is drawn here only while no crew has the order:
        // this comes on every poll, and once a crew has it the row is its state's (applyOrderState's
        // crew branches, drawn after the next layout), which it would otherwise cover until the next.
        boolean searchRow = !OrderManager2.getInstance().isCrewAssigned();
        if (orderStatusView != null && searchRow) {
            orderStatusView.updateAuctionControls(cancelAvailable);
        }
        refreshOrderContent();
        if (!orderState.equals(crewState)) {
            // Reset before applyScreenState, so the new state's transition is handled again.
            // targetState must not be null here.
            transitionHandled = false;
            applyOrderState();
        }
        if (OrderManager2.getInstance().hasCreatedOrder()) {
            // The footer is the open price panel's Done (showFooterPanel) or an open editor's (setFooterAction): it stays while they do.
            if (!crewAuctionView.isAttachedToWindow() && !orderContentView.isEditing()) footerButton.setVisibility(View.GONE);
            buttonsView.setConfirmVisible(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager2.getInstance().getCreatedOrder());
            }
            if (OrderManager2.getInstance().isChatAvailable()) {
                updateChatIcon(false);
                updateUnreadBadge(false);
            }
        }
        updatePending = false;
        // onFirstUpdate runs once per activity instance.
        if (!firstUpdateHandled) {
            firstUpdateHandled = true;
            logSelectCrewScreenOpen();
        }
        if (searchRow) updateButtons();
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
                        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
                        if (uncreatedOrder != null) {
                            uncreatedOrder.setAddresses(this.savedAddresses);
                            OrderManager2.getInstance().setUncreatedOrder(uncreatedOrder);
                        }
                        OrderManager2.getInstance().setAddressesRestored(true);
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
                    if (beforeAddress != null && afterAddress != null && !GeoUtils.isSameLocation(beforeAddress.getLatitude(),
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
                UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(list);
                    OrderManager2.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderManager2.getInstance().setAddressesRestored(true);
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
                    .andThen(crewTracker.getRequestTransformer()).retryWhen(crews -> retryWithDelayFor(this, crews))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> onCrewListResponse(this, (List) crews), ErrorReporter.getInstance()::report);
            disposables.add(subscription);
        }
    }

    public static void onCancelOrderFailed(SelectCrewActivity activity, Throwable error) {
        activity.handleCancelOrderError(error);
    }

    public static void onOrderUpdateResult(SelectCrewActivity activity, UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdated(result);
    }

    private void setupOverlayTouch() {
        overlayView.setOnTouchListener(this::onMapOverlayTouch);
    }

    private ReceiptListener.AccelerationState getAccelerationState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
                return ReceiptListener.AccelerationState.ACCELERATION_USED;
            }
        }
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        List list = AccelerationManager.getInstance().getAccelerations(selectedType);
        if (list != null && !list.isEmpty()) {
            return ReceiptListener.AccelerationState.ACCELERATION_USED;
        }
        return ReceiptListener.AccelerationState.ACCELERATION_NOT_USED;
    }

    private void requestPendingAction() {
        runAfterLayout(this::clearPendingAction);
    }

    private void handleCancel() {
        switch (cancelReasonsView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                cancelAutoSearch();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                cancelAvailabilityCheck();
                break;
            // Any state other than the two listed, including unknown ones, cancels the whole
            // order.
            default:
                onCancelOrderConfirmed();
                break;
        }
    }

    private void handleOrderRequestError(Throwable error) {
        // Only rejected and expired errors show a message. Every error re-enables the orders
        // button, clears requestInProgress and is reported.
        if (error instanceof OrderErrors.RejectedException) {
            showUpdateOrderError();
        } else if (error instanceof OrderErrors.ExpiredException) {
            showUpdateOrderError();
        }
        enableOrdersButton();
        requestInProgress = false;
        ErrorReporter.getInstance().report(error);
    }

    private void onSwitchChanged(boolean enabled) {
        setAutoSearchMode(enabled);
    }

    private void showTextInfoView() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0f);
    }

    private void resetAfterCreation() {
        if (orderMode != OrderFlow.RESTORING_EXISTING_ORDER) {
            OrderStatusView orderStatusView = this.orderStatusView;
            if (orderStatusView != null) {
                orderStatusView.resetControls();
            }
            AccelerationManager.getInstance().reset();
            // The status check is delayed two seconds. A restored order goes straight to tracking
            // arrival instead.
            new Handler().postDelayed(this::checkOrderState, 2000L);
        } else {
            setOrderStatus(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            onCrewAssigned();
        }
        updatePending = false;
        updateButtons();
    }

    private void showBottomContainer() {
        int height = bottomContainer.getMeasuredHeight();
        // A target height of zero or less leaves the container untouched. Alpha is reset first so
        // a previous fade cannot leave it invisible after expanding.
        if (height > 0) {
            bottomContainer.setAlpha(1.0f);
            orderStatusView.setAlpha(1.0f);
            AnimationUtils.setHeight(bottomContainer, height);
            bottomContainer.setVisibility(View.VISIBLE);
            orderStatusView.setVisibility(View.VISIBLE);
        }
    }

    public void cancelAutoSearch() {
        // The created order and the location are read before the order data is cleared below.
        // activeOrder keeps the last non-null order, so addresses can still be saved when no
        // created order is left.
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            lastOrder = order;
        }
        Location location = LocationStore.getInstance().getLastLocation();
        resetOrderViews();
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().resetOrder();
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            // savedAddresses must be set before saveOrderAddresses, which compares against it.
            // Without an uncreated order, the previous value is kept.
            savedAddresses = uncreatedOrder.getAddresses();
        }
        RouteManager.getInstance().clearRoute();
        OrderCache.getInstance().setAutoSearchCancelled(true);
        saveOrderAddresses(order == null ? lastOrder : order, location);
        showMainScreen();
        // Cleared last, after the screen has already been switched.
        cancelInProgress = false;
    }

    public boolean isCombinedOrderAvailable() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
        if (OrderManager2.getInstance().getUncreatedOrder() != null) {
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            return !CrewTypeManager.getInstance().isCombinedOrdersEnabled() || info == null || !info.isUseCombinedOrders()
                    || type == null || !type.isUseCombinedOrders() || isCombiningBlocked() ? false : available;
        }
        return false;
    }

    public void onCloseClicked() {
        closeScreen();
    }

    public void showOrderedCrewMarkers() {
        resetOrderStatus();
        if (mapView != null) {
            ChatView chatView = this.chatView;
            // While the chat is visible or the content is full screen, the marker type is only
            // stored in markersDisplayType for later instead of being redrawn now.
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isContentMaximized()) {
                mapView.setMarkersDisplayingType(MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapLayer.setMapUserInteractionEnabled(true);
                // Long press on the map is allowed only when crew tracking is enabled.
                boolean longPressable = CrewTracker.getInstance().isEnabled();
                mapLayer.setLongPressable(longPressable);
                mapView.requestRedraw();
            } else {
                markersDisplayType = MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refreshDetails();
            if (this.orderContentView.getAnimatingState() != ContainerState.SELECTION) {
                this.orderContentView.showCrewSelection();
            }
        }
    }

    public void onCancelOrderConfirmed() {
        // The id is stored before the cancel request starts.
        cancelledOrderId = getCurrentOrderId();
        Disposable subscription = OrderManager2.getInstance().cancelCreatedOrder().subscribeOn(Schedulers.io())
                .andThen(Completable.defer(OrderCache.getInstance()::clearPendingOrder)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(() -> onOrderCancelled(this::closeCancelReasonsIfVisible, cancelledOrderId != null ? Long.parseLong(cancelledOrderId) : -1L),
                        error -> onCancelOrderFailed(this, error));
        disposables.add(subscription);
    }

    public void onOrderStateChanged() {
        if (orderStatusView != null) {
            AccelerationView.DisplayState displayState = cancelReasonsView.getDisplayState();
            AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
            // The bottom actions move into the bottom container only while search progress and
            // chat are both hidden and no fast transition is under way. A null chatView blocks the
            // move.
            if (displayState != visible) {
                ChatView chatView = this.chatView;
                if (chatView != null && chatView.getDisplayState() != visible && !fastTransition) {
                    attachViewById(R.id.select_crew_activity_bottom_container, orderStatusView);
                }
            }
        }
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // Only an order with an assigned crew switches the content to
        // UPDATING_CREATED_ORDER_STATE.
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.refreshDetails();
            }
        }
    }

    public void onClientDataRequested() {
        Disposable subscription = ClientManager.getInstance().loadList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onClientListLoaded(this, (List) list), ErrorReporter.getInstance()::report);
        disposables.add(subscription);
    }

    public void finishOrder() {
        resetOrderStatus();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        releaseResources();
        OrderCache.getInstance().clearCurrentOrder();
        OrderNotifications.getInstance().cancelAll();
        FinishOrderActivity.startReady(this);
        finish();
    }

    public void onAuctionBidSelected(int bid) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
            subscribeAuction(param);
        }
    }

    @Override
    public void onTouchDispatch(MotionEvent event) {
        // Every event reaches the map container before any handling here.
        customContainer.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mapTouched = true;
            ChatView chatView = this.chatView;
            if (chatView != null && mapChatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                mapChatView.setFinishButtonEnabled(false);
            }
            Disposable subscription = cameraSubscription;
            if (subscription != null && !subscription.isDisposed()) {
                cameraSubscription.dispose();
            }
            this.mapView.setUserInteracted(true);
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null && orderContentView.isSuggestedEdit()) {
                OrderMapBase mapView = this.mapView;
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    PinView pinView = this.pinView;
                    // The isLifted check lifts the pin only once per press.
                    if (pinView != null && pinView.isAddressShown()) {
                        this.pinView.setGeocodeInProgress(true);
                        this.pinView.hideAddress(true);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mapTouched = false;
            clearAddressForUpdate();
        }
    }

    public void showAvailableCrewMarkers() {
        if (mapView != null) {
            ChatView chatView = this.chatView;
            // The available-crews view turns off map interaction and long press. It is deferred
            // under the same conditions as showOrderedCrewMarkers.
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isContentMaximized()) {
                mapView.setMarkersDisplayingType(MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
                mapView.requestRedraw();
            } else {
                markersDisplayType = MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void updateRequirements(UpdatedOrder order) {
        OrderManager2 orderManager = OrderManager2.getInstance();
        // Cost is recalculated only when enabled. The loading state set here is left for the
        // result and error handlers.
        if (orderManager.isCostRecalculationEnabled()) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setCostLoading(true);
            }
            Disposable subscription = orderManager.calculatePreliminaryCost(order).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> invokePreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info), error -> onPreliminaryErrorFor(this, (Throwable) error));
            disposables.add(subscription);
        }
    }

    public void onHideRequested() {
        animateCollapseBottomBlock(createAnimationInfo(null), this::hideBottomContainer2);
    }

    public void cancelAvailabilityCheck() {
        // The order and the location are captured before resetCurrentOrder and resetOrder wipe
        // them.
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        Location location = LocationStore.getInstance().getLastLocation();
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().resetOrder();
        resetOrderViews();
        RouteManager.getInstance().clearRoute();
        saveOrderAddresses(order, location);
        // Mode handling matches closeScreen. Any mode other than the three known ones keeps the
        // screen open.
        if (!orderMode.equals(OrderFlow.CREATING_NEW_ORDER) && !orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
                OrderManager2.getInstance().resetCurrentOrder();
                if (CrewTypeManager.getInstance().hasTemporaryType()) {
                    CrewTypeManager.getInstance().setTemporaryType(false);
                    CrewTypeManager.getInstance().restoreCrewType();
                }
                MainActivity.launch(this);
                finish();
            }
        } else {
            finish();
        }
        // finish() does not end this method, so resources are released and the flag is cleared in
        // every mode, including after finishing.
        releaseResources();
        cancelInProgress = false;
    }

    public void onExpandRequested() {
        animateBottomBlockExpand(createAnimationInfo(null), null);
    }

    public void onBottomAction(Runnable action, OrderStatusView.ErrorCallback errorCallback) {
        // The action waits for SyncManager's sync. A sync error goes to errorCallback instead of
        // running the action.
        Disposable subscription = SyncManager.getInstance().sync().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> action.run(), error -> notifyError(errorCallback, error));
        disposables.add(subscription);
    }

    public void enableOrdersButton() {
        ordersButton.setEnabled(true);
    }

    public boolean isOrderWaitingConfirm() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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

    /** The choice is over (a crew confirmed or auto search): the panels go and the order is made. */
    private void hideActiveOrderPanels() {
        // The content stays, back to its own height after the choice's collapse.
        AnimationUtils.setHeight(mainContainer, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The choice's row gives way to the order's status.
        attachViewByIdSafely(R.id.select_crew_activity_bottom_container, orderStatusView);
        crewChoiceOpen = false;
        if (!OrderManager2.getInstance().hasCreatedOrder()) {
            checkCrewAvailability();
        } else if (OrderManager2.getInstance().isCrewSelected()) {
            // The made order goes to the crew the client confirmed (submitAuction).
            onDriverChosen((int) OrderManager2.getInstance().getSelectedCrewId());
        }
    }

    public void refreshMapAndOrder() {
        disposePolling();
        if (mapView != null) {
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isContentMaximized()) {
                mapLayer.setMapUserInteractionEnabled(true);
                boolean canLongPress = VelvaDexManager.getInstance().isCacheValid();
                mapLayer.setLongPressable(canLongPress);
                mapView.setMarkersDisplayingType(MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refreshMap();
            } else {
                markersDisplayType = MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        // Cancel reasons are dismissed once no crew is active.
        if (cancelReasonsView != null
                && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE
                && !OrderManager2.getInstance().isCrewAssigned()) {
            hideBottomSheets(false);
        }

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // Content is refreshed only when the current order has an assigned crew.
        if ((order != null ? order.getAssignedCrew() : null) != null && orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshDetails();
        }
    }

    @Override
    public void onAddressReset() {
        pinView.setGeocodeInProgress(false);
        footerButton.setEnabled(true);
        // The pin is lowered only if it is raised, so a reset while lowered does not animate.
        if (!pinView.isAddressShown()) {
            pinView.showAddress(() -> clearAddressForUpdate());
        }
    }

    @Override
    public void onMarkerSelected(MarkerInfo marker) {
        List<CrewInfo> crews = AppConfig.getInstance().getCrews();
        // Tapping a crew marker selects that crew only after the driver refused and while crews
        // are loaded. Ids of 0 or below never match a crew.
        if (isDriverRefused() && crews != null && !crews.isEmpty() && marker != null) {
            Integer crewId = marker.getId();
            if (crewId != null && marker.getId().intValue() > 0) {
                for (CrewInfo crew : crews) {
                    // The loop does not stop at the first match. Several crews with the same id
                    // would each be selected in turn, and the last one stays selected.
                    if (crew == null || crew.getId() != crewId.intValue()) continue;
                    orderContentView.setListItemSelected(true);
                    OrderManager2.getInstance().setSelectedCrew(crew);
                    buttonsView.refreshConfirmButton();
                    orderContentView.refreshCrewInfo();
                    orderContentView.refreshDetails();
                    mapView.refreshMap();
                    crewSelectedOnMap = true;
                    animateSelect(createAnimationInfo(null), null);
                    Analytics.getInstance().logCrewSelectedOnMap();
                    resetBackgrounds();
                }
            }
        }

        // markers with id -105 belong to road events
        if (!VelvaDexManager.getInstance().getVelvaDex().isEmpty()
                && marker != null && marker.getId() != null && marker.getId().intValue() == -105
                && VelvaDexManager.getInstance().isCacheValid()) {
            logMarkerError(marker);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (VelvaDexManager.getInstance().isCacheValid()) {
            // Screen touch coordinates are turned into a map position for the new road event.
            MapGeoPosition position = mapView.toMapPosition(e.getX(), e.getY());
            ListenerContract dialog = new ListenerContract();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG");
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
        runFinishCallback();
        AppPrefs.getInstance().resetOrderPreferences();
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
        runFinishCallback();

        // Cash-only mode is read before the prefs commit and the order id clear, and written back
        // afterwards, so leaving this screen keeps its value.
        boolean modeTemp = PaymentManager.getInstance().isCashOnlyMode();
        AppPrefs.getInstance().resetOrderPreferences();
        saveOrderId();
        if (orderMode != null && orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().setSelectedCrew(null);
            if (AutoSearchManager.getInstance().isAutoSearch()) {
                AutoSearchManager.getInstance().setAutoSearch(false);
                AutoSearchManager.getInstance().reset();
            }
            if (count > 0)
                CurrentOrdersActivity.start(this, getLaunchSource());
            else
                MainActivity.launch(this);
        }
        PaymentManager.getInstance().setCashOnlyMode(modeTemp);
        // A restored order has started its next screen above.
        if (count > 0 && !OrderFlow.RESTORING_EXISTING_ORDER.equals(orderMode)) {
            CurrentOrdersActivity.start(this, getLaunchSource());
        }
        finish();
    }

    @Override
    public void onFinishClicked() {
        // The place the client set on the chat's map goes to the driver as a chat message.
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (chatView != null && order != null && mapChatView.getWorkMode() == MapChatView.WorkMode.CHAT) {
            chatView.onLocationReceived(order.getSpecifiedLocation());
        }
        onTopBarClicked();
        if (chatView != null) {
            chatView.setCrewInfo(OrderManager2.getInstance().getCrewInfo());
        }
    }

    public void completeOrderFlow() {
        // The order and last location are read before the current order and draft are reset, so
        // saveOrderAddresses still gets them.
        final CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        final Location driverPos = LocationProvider.getInstance().getLastLocation();
        runFinishCallback();

        saveOrderId();
        disposePolling();
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().resetOrder();
        AppPrefs.getInstance().resetOrderPreferences();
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
            // off, and the zoom goes back to sheetOffset.
            mapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.stopAnimations();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.refreshMap();
            mapView.setZoom(sheetOffset);
        }

        bottomSheetContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);

        if (chatView != null) {
            attachViewToGroupSafely(bottomSheetContainer, chatView);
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
                loadCrews();
            } else {
                animateCollapseBottomBlock(createAnimationInfo(null),
                        () -> loadCrews());
            }
        }
    }

    /** The crew waits at the pickup: as for an assigned crew, and the client may say "I'm coming" (once). */
    private void showCrewArrived() {
        onCrewAssigned();
        // Left as they are while the chat is open over them.
        if (chatView == null || chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN) {
            orderStatusView.showWaitingForCrewControls(isScreenResumed());
        }
    }

    public void onCrewAssigned() {
        if (crewChoiceOpen) {
            // The search gave the order to a crew while the crews were listed: the choice is over.
            crewChoiceOpen = false;
            attachViewByIdSafely(R.id.select_crew_activity_bottom_container, orderStatusView);
        }
        disposePolling();
        if (!awaitingStateCheck) {
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            // The speed-up panel, open while the search went on, gives way as the cancel reasons do.
            if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE
                    || accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                CrewInfo crew = OrderManager2.getInstance().getCreatedOrder() != null
                        ? OrderManager2.getInstance().getCreatedOrder().getAssignedCrew() : null;
                float estimatedHeight = getResources().getDimension(R.dimen.order_content_approximate_view);
                // Example: with bottomOffset 400 the threshold is 700. An estimate of 720 raises
                // bottomOffset to 720, and an estimate of 650 leaves it at 400. Nothing changes
                // without an assigned crew.
                if (crew != null && estimatedHeight > bottomOffset * 1.75f) {
                    // bottomOffset is updated before the cancel reasons panel is hidden.
                    bottomOffset = (int) estimatedHeight;
                }
                hideBottomSheets(false);
            }
            // The assigned crew's card and the details are drawn anew (as refreshMapAndOrder does).
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.onContentReady();
            // Left as they are while the chat is open over them (showCrewArrived draws the pickup's row).
            if (chatView == null || chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN) {
                orderStatusView.showWaitingDriverControls(true);
            }
        }

        if (mapView != null) {
            if (isBottomPanelsHidden()) {
                mapView.setBottomPadding(getBottomPanelsHeight());
            }
            // The marker mode is applied only while chat and the map's chat panel (the driver's
            // location, a place to send) are hidden and the content is not fully expanded.
            // Otherwise it is only stored in markersDisplayType. The same rule appears in
            // refreshMapAndOrder, showMarkersForCrews and showAvailableCrews.
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isChatOrOrdersVisible() && !isContentMaximized()) {
                mapLayer.setMapUserInteractionEnabled(true);
                // Long press is enabled only while the road-events cache is valid, the same
                // condition onLongPress checks before opening its dialog.
                boolean canLongPress = VelvaDexManager.getInstance().isCacheValid();
                mapLayer.setLongPressable(canLongPress);
                mapView.setMarkersDisplayingType(MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refreshMap();
            } else {
                markersDisplayType = MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    public void finishCompletedOrder() {
        disposePolling();

        if (orderContentView != null) {
            // Content state is cleared before finishOrderFlow and before the finish screen opens.
            orderContentView.setOrderState(null);
        }
        runFinishCallback();
        // The payment session's state is cleared; the Google Pay client, which the finish screen
        // pays with, stays (resetState would drop it).
        PaymentManager.getInstance().clearSession();
        FinishOrderActivity.startReady(this);
        OrderCleaner.getInstance().clear();
        finish();
    }

    @Override
    public void onBlackBackgroundClicked() {
        // The keyboard is hidden before the auction view slides out.
        hideKeyboard(crewAuctionView.getEditView());
        ViewAnimationUtils.slideOutDown(crewAuctionView, auctionDriversView.getBlackBackground(),
                () -> closeCrewOverlay());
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

    public void onPanelExpanded() {
        // The whole restore block runs only while penaltyDialogVisible is set. The flag is cleared
        // at once, so a second call skips the block and only does the refreshes below.
        if (orderContentView != null && penaltyDialogVisible) {
            combineEnabled = true;
            penaltyDialogVisible = false;
            orderContentView.resetScrollOffset();
            // Created orders return to SELECTION or STATUS depending on crew selection mode.
            // Orders not yet created fall back to COLLAPSED.
            if ((OrderManager2.getInstance().getCreatedOrder() != null)) {
                if (orderContentView.isCrewSearchAllowed()) {
                    orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
                    orderContentView.showCrewSelection();
                } else {
                    orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                    orderContentView.updateViewsForOrderState();
                }
            } else {
                orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
                orderContentView.hideOrderDetail();
            }
            orderContentView.updateInfoVisibility();
            orderContentView.refreshDetails();

            int offset = computeContentOffset();
            // A computed offset of 0 or less leaves the main container height untouched.
            if (offset > 0) AnimationUtils.setHeight(mainContainer, offset);

            View fadingView = createAnimationInfo(null).alphaView;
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
                attachViewToGroupSafely(mainContainer, orderContentView);

                accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
                cancelReasonsView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }

            buttonsView.setConfirmVisible(hasSelectedCrew());

            canSwipeUp = false;

            overlayView.animate().alpha(0).setDuration(150)
                    .withEndAction(() -> hideOverlayView())
                    .start();

            footerButton.setVisibility(View.GONE);
            orderStatusView.hideFlap();
            tabLayout.setVisibility(View.GONE);

            if (sheetContainer.getVisibility() == View.GONE) {
                // A hidden sheet container comes back only as tall as the default corner radius.
                final int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                AnimationUtils.setHeight(sheetContainer, cornerRadius);
                sheetContainer.setAlpha(1f);
                sheetContainer.setVisibility(View.VISIBLE);
            }

            if (bottomSheetContainer.getVisibility() == View.GONE) {
                showBottomContainer();
            }
        }

        if (buttonsView != null) {
            UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
            // A crew picked on the uncreated order turns confirm on, even if hasSelectedCrew()
            // turned it off above.
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                buttonsView.refreshConfirmButton();
                buttonsView.setConfirmVisible(true);
            }
        }

        if (mapView != null) {
            mapView.refreshMap();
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
            if (!orderContentView.isEditing() && !orderContentView.isProgressVisible()) {
                bottomOffset = mainContainer.getHeight();
            }

            if (!this.accelerationView.getAccelerationsList().isEmpty()) {
                animateOrderPanelShow(createAnimationInfo(null),
                        () -> expandContentToPanel());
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
        if (orderStatusView != null) orderStatusView.setShareTripEnabled(false);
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
    public void setExtraButtonVisible(boolean show) {
        tabLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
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
    public void showBaseActivityDialog(BaseActivity.Callback action) {
        animateOrderPanelShow(createAnimationInfo(null),
                () -> action.invoke());
    }

    public void showMarkersForCrews() {
        crewSelectionShown = false;
        disposePolling();
        if (mapView != null) {
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isContentMaximized()) {
                mapView.setMarkersDisplayingType(MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
                mapView.centerOnPreliminaryRoute();
                mapView.refreshMap();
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
                orderContentView.updateCrewsVisibility2();
                orderContentView.setCurrentTabsState(TabType.NEAREST);
                AppConfig.getInstance().setCrewListExpanded(false);
                orderContentView.setListItemSelected(false);
                setSelectionMode(true);

                if (buttonsView != null) {
                    attachViewByIdSafely(R.id.select_crew_activity_bottom_container, buttonsView);
                }

                List<CrewInfo> crews = AppConfig.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    // With crew groups the selection animation runs first. Without groups the
                    // expand animation locks the map and then loads crew type groups. With no
                    // crews at all only the selection animation runs.
                    if (AppConfig.getInstance().hasCrewGroups()) {
                        animateSelect(createAnimationInfo(null),
                                () -> loadCrews());
                    } else {
                        animateExpandWithMapLock(createAnimationInfo(null),
                                () -> loadCrews());
                    }
                } else {
                    animateSelect(createAnimationInfo(null), null);
                }
            }
            orderContentView.refreshDetails();
        }

        if (mapView != null) {
            if (chatView != null
                    && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN
                    && !isContentMaximized()) {
                mapView.setMarkersDisplayingType(MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapLayer.setMapUserInteractionEnabled(true);
                boolean canLongPress = VelvaDexManager.getInstance().isCacheValid();
                mapLayer.setLongPressable(canLongPress);
                mapView.refreshMap();
            } else {
                markersDisplayType = MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    public void onCameraReady() {
        // Map updates are enabled 100 ms after the camera reports ready, on the looper of the
        // calling thread, not right away.
        new Handler().postDelayed(() -> enableMapUpdates(), 100);
    }

    @Override
    public void onAccelerationCompleted() {
        if (isOrderInvalid()) {
            return;
        }

        OrderManager2 manager = OrderManager2.getInstance();
        // && binds tighter than ||, so a crew change alone starts an update even when
        // canUpdateOrder() is false.
        if (manager.hasChange(UpdatedOrder.OrderChangeType.ALL) && manager.canUpdateOrder()
                || hasPendingCrew()) {
            orderUpdateInProgress = true;
            // Read before the asynchronous chain starts, so the result handler sees the
            // address-change flag as it was when the update began.
            boolean addressesChanged = manager.hasChange(UpdatedOrder.OrderChangeType.ADDRESSES);
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);

            disposeOrderUpdate();
            if (hasPendingCrew()) {
                logAccelerate();
            }
            // The earlier crew subscription is disposed before the new update task is built, so
            // only one result path stays active.
            disposeCrewSubscription();

            Disposable task = DateFormatter.getInstance().loadTimeZone()
                    .map(given0 -> setDepartureTimezone(manager, (TaxophoneTimeZone) given0))
                    .flatMap(given0 -> updateOrderSingle(manager, (TaxophoneTimeZone) given0))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(given0 -> forwardOrderUpdateResult(this, manager, addressesChanged, (UpdatedOrder.UpdateResult) given0),
                            given0 -> handleOrderUpdateError(this, (Throwable) given0));
            // The handle is kept in disposables together with the share-trip task, rather than in
            // crewSubscription.
            disposables.add(task);
            // The raise is sent: the panel gives way to the order's content.
            hideBottomSheets(false);
        }
    }

    public void onCancelStateChanged(CancelState state) {
        if (cancelReasonsView != null
                && cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && OrderManager2.getInstance().isCancelAvailable()) {
            CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
            cancelReasonsView.setCancelState(state);
            collapsedHeight = bottomSheetContainer.getHeight();
            // In auction mode bottomOffset keeps its earlier value, and the main container height
            // is not sampled.
            if (order == null || !order.isInAuctionMode()) {
                bottomOffset = mainContainer.getHeight();
            }
            animateCancelExpand(createAnimationInfo(null), () -> hidePenaltyViews());
        }
    }

    // ---- Status shown ---------------------------------------------------
    @Override
    public void onStatusShown() {
        // The abort dialog is shown at most once per activity instance. Status updates stop before
        // it appears.
        if (abortDialogShown) return;
        abortDialogShown = true;
        cancelOrderSubscription();

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        // An empty reason is passed when there is no current order.
        String reason = order != null ? order.getAbortReason() : "";
        OrderAbortedDialog dialog = new OrderAbortedDialog();
        // The dialog cannot be dismissed with back or an outside tap, so leaving goes through
        // onAbortDialogClosed.
        dialog.setCancelable(false);
        dialog.setAbortReason(reason);
        dialog.setOnConfirmListener(() -> closeScreen());
        dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
    }

    public void resetMapAndRun(Runnable action) {
        if (mapView != null) {
            mapView.disposeGeocoding();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        AnimationUtils2.animateVisibility(pinView, false, null);
        AnimationUtils2.animateVisibility(hintView, false, null);

        animationController.slideIn(createAnimationInfo(null), wrapAsCallback(action));
    }

    /** handleOrderState's name for redrawing the screen for the order state it just set. */
    public void refreshOrderState() {
        applyOrderState();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void refreshMapMarkers() {
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refreshMap();
        }
    }

    @Override
    public void onCrewAtPlace() {
        Disposable disposable = OrderManager2.getInstance().sendAtPlaceNotice()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> resetOrderStatusControls(),
                        throwable -> logThrowable(throwable));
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
        showKeyboard(crewAuctionView.getEditView());
    }

    @Override
    public void onMovedUp() {
    }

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

    public void startCrewSearch() {
        animateCollapseBottomBlock(createAnimationInfo(null), () -> hideBottomContainer2());
    }

    @Override
    public void onCarPhotoClick() {
        if (!AppConfig.getInstance().isCarPhotoEnabled()) {
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlay();
            return;
        }

        CrewInfo crewInfo = order.getAssignedCrew();
        if (crewInfo == null) {
            return;
        }

        // Container, icon and progress are shown before loading, so a spinner is visible until the
        // photo or error handler runs.
        AnimationUtils2.animateVisibility(imageContainer, true, null);
        AnimationUtils2.animateVisibility(iconImageView, true, null);
        AnimationUtils2.animateVisibility(progressBar, true, null);

        // Car photos are requested by crew id; the field is shared with driver photos, so the
        // later request replaces the earlier one.
        crewDetailsSubscription = AppConfig.getInstance().loadCarPhoto(crewInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(photo -> showPhoto(this, photo),
                        throwable -> handlePhotoError(this, throwable));
        disposables.add(crewDetailsSubscription);
    }

    @Override
    public boolean isAllowed() {
        // Auctions are refused until the auction drivers view exists.
        if (auctionDriversView != null) {
            return auctionDriversView.canTakeAuction();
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
        if (orderStatusView.isCrewAssigned() && info != null) {
            loadOrderDetails();
        } else if (orderStatusView.hasDriverPhone()) {
            PhoneUtils.dialPhone(this, getCrewDriverPhone());
        } else if (orderStatusView.hasDispatcherPhone()) {
            // With driver auto-assign on and known client info, client info is loaded instead of
            // dialing the dispatcher.
            if (isCrewAutoAssigned() && clientInfo != null) {
                loadClientInfo(clientInfo);
            } else {
                PhoneUtils.dialPhone(this, orderStatusView.getDispatcherPhone());
            }
        }

        // Runs after any branch above, so the call button is disabled and the timeout scheduled
        // whenever a crew is assigned.
        if (orderStatusView.isCrewAssigned()) {
            orderStatusView.disableDriverCall();
            scheduleTimeout();
        }

        final CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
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
    public void onClose(boolean sendText) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            if (order.isInAuctionMode() && sendText) {
                AnimationTarget target = createAnimationInfo(null);
                target.auctionMode = true;
                target.textSent = true;
                expandAuctionDirectly(target, () -> onAccelerationCollapsed(sendText));
            } else if (order.isInAuctionMode()) {
                AnimationTarget target = createAnimationInfo(null);
                target.auctionExpanded = true;
                expandAuction(target, () -> onAuctionShown());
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
        showViewMessage(rootLayout, messageResId, false);
    }

    protected void onConnectionLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isConnectionErrorShown()) {
            showConnectionError();
        }
        disposeOrderUpdate();
    }

    public void openAddCard(String transactionId) {
        AddCardActivity.startWithAuthPath(this, transactionId);
    }

    public boolean isCombinedOrderCancelable() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order == null ? canCancelOrder() : canCancelOrder() && order.isPartOfCombined();
    }

    @Override
    public void onDataChanged() {
    }

    public void loadOrderImage() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            Disposable disposable = OrderManager2.getInstance().getOrderImageUrl(order.getOrderId()).subscribeOn(Schedulers.io())
                    .flatMap(url -> saveOrderImage(url))
                    .flatMap(saved -> loadSavedOrderImage(saved))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> showPhoto(this, bitmap),
                            throwable -> handlePhotoError(this, throwable));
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

    public void clearOverlayBackground() {
        if (mainContainer != null) {
            mainContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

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
                .flatMap(transaction -> getGpayPayment(description, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> dispatchDeviceInfoLoaded(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> invokePreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info))
                .flatMap(info -> createOrder((OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> forwardOrderCreationResponse(this, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> invokeCreateOrderPayment(this, paymentManager, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(confirmed -> onOrderPaymentConfirmed(confirmed),
                        throwable -> forwardOrderError(this, (Throwable) throwable));
        disposables.add(disposable);
    }

    public void onBackFromSelection() {
        runFinishCallback();
        AppPrefs.getInstance().resetOrderPreferences();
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
            mapView.refreshMap();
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
                .delay(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(checked -> onPaymentState(this, (Boolean) checked),
                        throwable -> dispatchPaymentError(this, (Throwable) throwable));
        disposables.add(disposable);
    }

    public void updateOrderDetails() {
        // Only the owner of the current order may change it.
        if (!isOrderOwner()) {
            return;
        }

        disposePolling();
        disposeOrderUpdate();
        // The content view is locked and marked as updated before the sums are recalculated, so
        // edits cannot change while the update is sent.
        if (orderContentView != null) {
            orderContentView.finishCurrentEdit();
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshDetails();
        }

        Disposable disposable = PaymentManager.getInstance()
                .updateSums(false, false)
                .andThen(prepareGpay())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> { resetOrderState(); onAccelerationCompleted(); },
                        throwable -> handleOrderUpdateError(this, (Throwable) throwable));
        disposables.add(disposable);
    }

    public void setMarkersVisible(boolean visible) {
        accentCounterStyle = visible;
    }

    @Override
    public void onCrewConfirmed() {
        // A crew confirmed for the order just made carries no edit of it.
        if (!crewChoiceOpen && OrderManager2.getInstance().hasOrderChanges()) {
            orderContentView.refreshDetails();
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
                .flatMap(transaction -> getGpayPayment(description, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> dispatchDeviceInfoLoaded(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> invokePreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info))
                .flatMap(info -> createOrder((OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> forwardOrderCreationResponse(this, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> invokeCreateOrderPayment(this, paymentManager, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(confirmed -> onOrderPaymentConfirmed(confirmed),
                        throwable -> forwardOrderError(this, (Throwable) throwable));
        disposables.add(disposable);
    }

    /**
     * With no current order the id stays -1; if an error callback is given, all cached order data
     * is cleared, order views and a visible chat are hidden, and the activity finishes. The crews'
     * choice's cancel (an error callback while the choice is open) cancels the order made for it.
     */
    @Override
    public void executeRequest(OrderStatusView.Callback successCallback, OrderStatusView.ErrorCallback errorCallback) {
        if (crewChoiceOpen && errorCallback != null && OrderManager2.getInstance().hasCreatedOrder()) {
            onCancelOrderConfirmed();
            return;
        }
        chatOrderKey = getOrderState();

        long orderId = -1;
        if (OrderManager2.getInstance().getCreatedOrder() != null) {
            orderId = OrderManager2.getInstance().getCreatedOrder().getOrderId();
        }
        if (orderId < 0 && errorCallback != null) {
            hideBottomViews();
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                onRefreshRequested();
            }
            OrderManager2.getInstance().resetCurrentOrder();
            RequirementsManager.getInstance().clearCache();
            OrderManager2.getInstance().resetRoute();
            RequirementsManager.getInstance().clearRequirements();
            OrderManager2.getInstance().clearTariff();
            OrderManager2.getInstance().clearTariff();
            OrderManager2.getInstance().clearPaymentState();
            OrderManager2.getInstance().clearComment();
            OrderManager2.getInstance().clearPreorderTime();
            OrderManager2.getInstance().clearPreliminaryInfo();
            OrderManager2.getInstance().clearCrewSelection();
            OrderManager2.getInstance().clearTariff();
            hideRestoredViews();
            chatOrderKey = null;
            finish();
        }

        // A final copy of orderId is needed because the lambda below cannot capture a variable
        // that was reassigned.
        final long oid = orderId;

        // The order state is requested for the id, -1 included.
        Disposable disposable = OrderManager2.getInstance()
                .requestOrderState(orderId)
                .filter(response -> dispatchOrderStateCheck((OrderForStateResponse) response))
                .map(response -> checkOrderStateFinished((OrderForStateResponse) response))
                .flatMapCompletable(response -> completeOrderState(response))
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(PaymentManager.getInstance()::getPaymentCompletable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> handleOrderCompletion(successCallback, oid),
                        (throwable) -> handleOrderStateError(this, errorCallback, (Throwable) throwable));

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
            mapView.refreshMap();
            // sheetOffset holds the map zoom at the moment the panel opens.
            sheetOffset = mapView.getCurrentZoom();
            // Tilt is reset for every map type except the DOUBLE_GIS_VECTOR vector map.
            if (DefaultGeoPoint.getInstance().getMapType() != DefaultGeoPoint.MapType.DOUBLE_GIS_VECTOR) {
                mapView.enableCameraMoving();
            }
            mapView.centerOnPreliminaryRoute();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }

        mapLayer.setMapUserInteractionEnabled(true);
        overlayView.setVisibility(View.GONE);

        if (mapChatView != null) {
            // Only CHAT and DRIVER_LOCATION set a title and work mode; any other mode still shows
            // the panel with its previous settings.
            if (mode == MapMode.CHAT) {
                mapChatView.setTopBarTitle(R.string.chat_msg_map_header);
                mapChatView.setWorkMode(MapChatView.WorkMode.CHAT);
                mapChatView.onContentReady();
            } else if (mode == MapMode.DRIVER_LOCATION) {
                mapChatView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                mapChatView.setWorkMode(MapChatView.WorkMode.DRIVER_LOCATION);
                mapChatView.onContentReady();
            }
            replaceViewInGroup(bottomContainer2, mapChatView);
            bottomContainer2.setBackground(null);
            mapChatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }

        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
    }

    public void handleAcceleration() {
        // A used acceleration accelerates again and is logged; an unused one opens cancellation;
        // other states do nothing.
        ReceiptListener.AccelerationState state = getAccelerationState();
        if (state == ReceiptListener.AccelerationState.ACCELERATION_USED) {
            onAccelerate();
            logAccelerateClick();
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
            if (mapChatView != null && !isOrderSubscribed) {
                mapChatView.enableLocationIfValid(location);
                mapChatView.setFinishButtonEnabled(true);
            }
        }
    }

    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::refreshCrewsAndOrders);
    }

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
            footerButton.setOnClickListener(v -> onDoneClickWithAction(action, v));
        } else {
            footerButton.setOnClickListener(null);
        }

        if (!visible) {
            if (mapView != null) {
                mapView.refreshMap();
            }

            // Hiding the footer after done with recalculate set resends the order; without done or
            // a forced update, unsaved edits are discarded (not while the route's address picker
            // hides it: the picked stop belongs to the open route edit) and the map and pin get the
            // restored work copy; other cases apply pending changes.
            if (recalculate && doneClicked) {
                updateOrderDetails();
            } else if (!forceUpdate && !doneClicked) {
                if (orderContentView != null) {
                    if (!orderContentView.isNoEdit() && !orderContentView.isSuggestedEdit()) {
                        OrderManager2.getInstance().resetUpdatedOrder();
                        orderContentView.resetEditToDetail();
                        orderContentView.refreshDetails();
                        orderContentView.setOrderUpdatedNow(false);
                    }
                    if (mapView != null) {
                        mapView.setUpdatedOrderWorkCopy(orderContentView.createUpdatedOrderCopy());
                        mapView.refreshMap();
                    }
                    if (pinView != null) {
                        pinView.setUpdatedOrderWorkCopy(orderContentView.createUpdatedOrderCopy());
                        pinView.refreshPoint(true);
                    }
                }
            } else {
                updateOrderDetails();
            }
        }
        doneClicked = false;
    }

    @Override
    public void onCancelRequested() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            // The panel's own hook (onContentReady) is skipped as it is attached before its first
            // layout, and a reason is asked for only once reasons are loaded
            // (PenaltyManager.isCancelReasonRequired): they are loaded before the cost.
            Disposable disposable = CancelReasonRepository.getInstance().loadReasons()
                    .andThen(CancelReasonRepository.getInstance().getCancelCost(order.getOrderId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cost -> onCancelCostLoaded(this, (Double) cost),
                            throwable -> dispatchCancelOrderError(this, (Throwable) throwable));
            disposables.add(disposable);
        }
    }

    @Override
    public void onDriverPhotoClick() {
        if (!AppConfig.getInstance().isDriverPhotoEnabled()) {
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            showError(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlay();
            return;
        }

        CrewInfo crewInfo = order.getAssignedCrew();
        if (crewInfo == null) {
            return;
        }

        AnimationUtils2.animateVisibility(imageContainer, true, null);
        AnimationUtils2.animateVisibility(iconImageView, true, null);
        AnimationUtils2.animateVisibility(progressBar, true, null);

        // Driver photos are requested by driver id, not crew id.
        crewDetailsSubscription = AppConfig.getInstance().loadDriverPhoto(crewInfo.getDriverId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(photo -> showPhoto(this, photo),
                        throwable -> handlePhotoError(this, throwable));
        disposables.add(crewDetailsSubscription);
    }

    public void onOrderClosed() {

        // These three values must be read before the resets below, which clear the created order
        // and the draft that they come from.
        CreatedOrder agreedOrder = OrderManager2.getInstance().getCreatedOrder();
        Location location = LocationProvider.getInstance().getLastLocation();

        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();

        // The order, its draft and the stored order preferences are all cleared before any
        // navigation, so the next screen starts with no order state.
        OrderManager2.getInstance().resetOrder();
        OrderManager2.getInstance().resetOrder();
        AppPrefs.getInstance().resetOrderPreferences();
        runFinishCallback();

        // If an order was created, the closed-order details are shown. Otherwise the addresses of
        // the old draft are carried into the new one.
        if (agreedOrder != null) {
            saveOrderAddresses(agreedOrder, location);
        } else if (order != null) {
            // the reset above leaves a fresh draft, which keeps the addresses of the old one
            UncreatedOrder newOrder = OrderManager2.getInstance().getUncreatedOrder();
            if (newOrder != null) {
                newOrder.setAddresses(order.getAddresses());
                OrderManager2.getInstance().setUncreatedOrder(newOrder);
            }
        }

        // Only the two creating flows and the restoring flow are handled; any other flow leaves
        // the activity open after the order is cleared.
        if (orderMode.equals(OrderFlow.CREATING_NEW_ORDER) || orderMode.equals(OrderFlow.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlow.RESTORING_EXISTING_ORDER)) {
            OrderManager2.getInstance().resetCurrentOrder();
            if (CrewTypeManager.getInstance().hasTemporaryType()) {
                CrewTypeManager.getInstance().setTemporaryType(false);
                CrewTypeManager.getInstance().restoreCrewType();
            }
            MainActivity.launch(this);
            finish();
        }
    }

    public void enableGeocodingFromCurrentPosition() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(location -> updateMapPosition(location), true);
    }

    @Override
    public void onBackRequested() {
        // The panel and status changes only run when editing was active. restoreBottomViews and
        // the first-launch flag always run.
        if (isEditing) {
            isInitialState = false;
            isEditing = false;

            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);

                AnimationUtils.animatePosition(mainContainer, computeSheetOffset());

                // The order info is only expanded when editing is not locked and the current user
                // owns the order. Otherwise the edit content is shown, and it moves to the bottom
                // if the panels are low.
                if (!OrderManager2.getInstance().isOrderEditLocked() && isOrderOwner()) {
                    orderContentView.markOrderDetailEdit();
                } else {
                    boolean lowPanels = animationController.getCurrentPosition() == PanelDragAnimator.PanelPosition.BOTTOM;
                    if (lowPanels) {
                        orderContentView.resetScrollOffset();
                    }
                    orderContentView.markOrderDetailEdit();
                    logOrderEditOpen();
                }
            }

            if (buttonsView != null) {
                buttonsView.setConfirmVisible(false);
            }
            // Only one overlay is faded back in: acceleration wins over cancel reasons.
            if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                accelerationView.animate().alpha(1).setDuration(150).start();
            } else {
                if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    cancelReasonsView.animate().alpha(1).setDuration(150).start();
                }
            }
            if (topBarView != null) {
                topBarView.animate().alpha(1).setDuration(150).start();
            }
        }
        showViews();
        isFirstLaunch = false;
    }

    public void onOrderCompleted() {

        isOrderFinished = true;

        // If the status or maximized panel is showing, it is only collapsed and the screen stays
        // open. Otherwise the status animation finishes the screen when it ends.
        if (orderContentView.getAnimatingState() == ContainerState.STATUS
                || orderContentView.getAnimatingState() == ContainerState.MAXIMIZED) {
            hideWithAnimation();
            return;
        }

        animateStatus(createAnimationInfo(null), () -> finishOrder());
    }

    @Override
    public void onLocationButtonClicked() {
        // In driver-location mode the button refocuses the map on the driver. Otherwise it is
        // disabled until a new location is applied.
        if (mapChatView.getWorkMode() == MapChatView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MapMode.DRIVER_LOCATION);
                mapView.onContentReady();
            }
        } else {
            mapChatView.setLocationEnabled(false);
            requestLocation(location -> applyLocation(location), true);
        }
    }

    @Override
    public void onMovedDown() {
        closeCrewOverlay();
    }

    public void markCrewsForUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void startSuggestedEdit(AddressType failedIndex, UpdatedOrder order, Runnable onCalcAnimationStart) {
        if (mapView != null) {
            // The current map mode is saved so it can be restored after address editing ends.
            markersDisplayType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(MapMode.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(failedIndex);
            mapView.onContentReady();
        }

        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
            mapLayer.setLongPressable(true);
        }

        // The pin gets the same work copy as the map, so both show the address being edited.
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updatePointMarker(failedIndex, order);
            pinView.onContentReady();
        }

        animationController.slideOut(createAnimationInfo(null), wrapAsCallback(onCalcAnimationStart));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Other request codes and cancelled results are
        // ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleDeepLink(data);
            } else if (requestCode == 421) {
                if (orderContentView != null) {
                    orderContentView.resetPaymentOptions();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        OrderManager2 orderManager2 = OrderManager2.getInstance();
        CreatedOrder o = orderManager2.getCreatedOrder();

        if (!isBackBlocked) {
            if (crewPhotoView.getVisibility() == View.VISIBLE) {
                hideCrewPhoto();
            } else {
                if (crewAuctionView != null && crewAuctionView.isAttachedToWindow()) {
                    onBlackBackgroundClicked();
                } else if (accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onClose(false);
                } else if (cancelReasonsView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onClose(false);
                } else if (mapChatView != null && mapChatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onTopBarClicked();
                } else if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                    onRefreshRequested();
                } else if (orderContentView.isEditing()) {
                    doneClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.finishCurrentEdit();
                } else if (isContentExpanded()) {
                    // An expanded order with no assigned crew collapses back to the content. Once
                    // a crew is assigned, it goes back to the status view instead.
                    if (o == null || o.getAssignedCrew() == null) {
                        collapseOrderContent(null);
                    } else {
                        animateStatus(createAnimationInfo(null), null);
                    }
                } else {
                    // With a live order, the order is released as part of the default back
                    // handling. Without one, the draft is reset and the screen is closed.
                    if (o != null) {
                        orderManager2.resetCurrentOrder();
                        orderManager2.clearCrewSelection();
                        super.onBackPressed();
                    } else {
                        OrderManager2.getInstance().resetOrder();
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With SYSTEM, the theme follows both night and day changes. DARK only reacts to night,
        // and WHITE only reacts to day, so a system switch in the other direction leaves the
        // chosen theme alone.
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    AppPrefs.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    AppPrefs.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE &&
                (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            AppPrefs.getInstance().setDarkThemeEnabled(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // The cache is cleared before recreate(), so the recreated activity does not start from
        // values built under the old theme.
        ThemeHelper.refresh();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Keep
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenType(MenuActivity.ScreenType.SELECT_CREW_ACTIVITY);
        determineOrderMode();

        setContentView(R.layout.activity_select_crew);

        contentHolder = (ViewGroup) findViewById(android.R.id.content);

        bindViews();
        // Bound before the order content, which may show the loading views while it sets up.
        bindFundsFillingViews();
        initAnimations();

        loadCrews();

        loadUpdatedOrderPrice();

        // Without an order flow the screen cannot work, so an error dialog is shown and the rest
        // of setup is skipped. Later callbacks must therefore cope with views and state that were
        // never set up.
        if (orderMode == null) {
            hideBottomViews();
            showLaunchTypeError();
            return;
        }

        createAccelerationView();

        setupOrderStatusView();

        initCrewInfoView();

        subscribeToStateChanges();

        initOrderInfoView();

        initCrewInfoView2();

        setupOrdersButton();

        setupMap();

        setupOrderContent();

        setupNewOrderView();

        subscribeToOrderState();

        processIntent();

        hidePinView();

        startOrderFlowCheck();

        createDialogController();

        initListeners();

        initObservers();

        setupMapTouchListener();

        initServices();

        isGooglePayAvailable();

        observeSettingsFlag();

        setupLayoutListeners();

        updateBadgeCount(OrderManager2.getInstance().getBadgeCount());

        setupScreenHeightListener();

        initImageViews();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();

        cancelDelayedRunnable();
        cancelDelayedHide();

        if (orderContentView != null) {
            orderContentView.setListener(null);
            orderContentView = null;
        }

        if (orderStatusView != null) {
            orderStatusView.clearListener();
            orderStatusView = null;
        }

        // The listener is cleared so the map cannot call back into this destroyed activity.
        if (mapView != null) {
            mapView.release();
            mapView.setListener(null);
            mapView = null;
        }

        if (chatView != null) {
            chatView.dispose();
            chatView = null;
        }

        if (mapChatView != null) {
            mapChatView = null;
        }

        if (auctionDriversView != null) {
            auctionDriversView.clear();
            auctionDriversView = null;
        }

        lastOrder = null;
        Glide.get(this).clearMemory();
        unsubscribeOrdersCounter();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // If the order manager asks for it, the activity is rebuilt. The new intent is still
        // processed afterwards.
        if (OrderManager2.getInstance().needsRecreate()) {
            recreate();
        }

        processIntent();

        updateChatState();
    }

    @Override
    protected void onPause() {

        resetMapInteraction();
        hideMap();

        cancelOrderSubscription();

        activityPaused = true;

        // The keyboard is put back to resize mode here. onInputFocused switches it to pan mode
        // while an input has focus.
        onAttach();

        if (isAllowed()) {
            auctionDriversView.setActivityPaused(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The crews and orders are polled for this screen too: the main screen paused the polls
        // when this screen came over it.
        AppConfig.getInstance().resume();
        // A pending update rebuilds the flow first, because the subscriptions below are only made
        // when a flow exists.
        if (hasPendingOrderUpdate())
            createOrderFlow();

        if (orderMode != null) {
            subscribeOrdersUpdates();
            updateBadgeCount(OrderManager2.getInstance().getBadgeCount());
            subscribeOrdersCounter();
        }

        activityPaused = false;

        startOneSecondTimer();

        loadOrderStatus();

        if (isNewOrderWithCrew()) {
            showInfoDialog();
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // The payment is refreshed once per applied bonus or promo. The flags are cleared right
        // after, so the next resume does not refresh again.
        if ((orderContentView != null && (paymentManager.isBonusApplied() || paymentManager.isPromoApplied()))) {
            orderContentView.resetPaymentOptions();
            paymentManager.setBonusApplied(false);
            paymentManager.setPromoApplied(false);

            loadCardPayment();
        }
        if (mapView != null) {

            // The map padding is reapplied while the bottom panels are hidden, so markers are not
            // placed under them.
            if (isBottomPanelsHidden()) {
                mapView.setBottomPadding(getBottomPanelsHeight());
            }
            mapView.onContentReady();
        }

        if (isAllowed()) {
            auctionDriversView.setActivityPaused(false);
        }

        if (orderContentView != null) {
            orderContentView.onContentReady();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceivers();
        if (mapView != null) {
            mapView.clearAnimations();
        }
    }

    @Override
    protected void onStop() {
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (mapView != null) {
            mapView.cancelDelayedRedraw();
            mapView.onContentReady();
        }
        super.onStop();
    }

    @Override
    public void expandPanel() {

        isEditing = true;

        resetBackgrounds();

        // The bottom buttons are hidden and running animations are cleared before the panel is
        // rebound to the container and measured.
        setBottomViewsEnabled(false);

        clearAnimations();

        animationController.resolveFinishAction(mainContainer);

        orderContentView.saveCurrentEditView();
        orderContentView.resetScrollOffset();

        // containers taller than 75% of the screen are placed in the top position
        if (mainContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            animationController.setCurrentPosition(PanelDragAnimator.PanelPosition.TOP);
        } else {
            animationController.setCurrentPosition(PanelDragAnimator.PanelPosition.BOTTOM);
        }
    }

    public void onExpanded() {
    }

    public void onCollapsed() {
    }

    @Override
    public void setPanelVisible(boolean value) {

        if (orderStatusView == null) return;

        if (value) {
            orderStatusView.showFlap();
            orderStatusView.topDivider.setAlpha(0);
        } else {
            orderStatusView.hideFlap();
            orderStatusView.topDivider.setAlpha(0);
        }
    }

    public void onMapReady() {
    }

    public void onShowMap() {

        resetBackgrounds();

        animationController.slideIn(createAnimationInfo(null), () -> hideCrewDetailsDelayed());
    }

    @Override
    public void setCrewTab(TabType crewTab) {

        if (mapView != null) {
            mapView.setSelectedListTab(CrewTab.valueOf(crewTab.name()));
            mapView.onContentReady();
        }
    }

    public void onInputFocused() {
        Window w = getWindow();
        // Pan mode moves the window instead of resizing it, so the bottom panels keep their size
        // while typing.
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean draggingState) {
        mainContainer.setInterceptable(draggingState);
    }

    @Override
    public void onChatOpen() {
        if (OrderManager2.getInstance().isChatEnabled()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager2.getInstance().getCrewInfo());
                prepareLayoutHeights();
                if (mapView != null) {
                    sheetOffset = mapView.getCurrentZoom();
                }
                // The chat takes the bottom sheet and expands there.
                onTopBarClicked();
                expandChat(createAnimationInfo(null), null);
            }
        }
    }

    public void onOrderUpdateRequested() {
        cancelOrderSubscription();
        subscribeOrdersUpdates();
    }

    public void onCardPaymentConfirmed(String bankOrderId) {

        // A bank order is only looked up for card payments, with a non-empty bank id, a created
        // order and a known payment id for that order. If any of these is missing, the call
        // returns and does nothing.
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getOptions().useCard()) return;

        if (bankOrderId == null || TextUtils.isEmpty(bankOrderId)) {
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) return;

        String orderPaymentId = paymentManager.getOrderPaymentStatus(order.getOrderId());
        if (orderPaymentId == null || TextUtils.isEmpty(orderPaymentId)) return;

        // The lookup runs on the io scheduler and delivers its result on the main thread, because
        // the handlers touch views.
        Disposable d = paymentManager.getCardPaymentByIds(orderPaymentId, bankOrderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cardPayment -> onCardPaymentReceived((CardPayment) cardPayment),
                        throwable -> dispatchPaymentError(this, (Throwable) throwable));

        // The subscription is kept in the payment container rather than the general one.
        cardDisposables.add(d);
    }

    @Override
    public void onAcceleratePressed() {

        ViewAnimationUtils.slideInFromBottom(crewAuctionView, auctionDriversView.getBlackBackground(),
                () -> showFooterPanel(),
                () -> setupViews());
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {
    }

    public void onMapMoved() {
    }

    @Override
    public boolean handleListenerError(Throwable throwable) {
        handleError(throwable);
        return true;
    }

    public void onCrewsHidden() {
    }

    @Override
    public void setDoneButton(final PaymentOptionsForEdit paymentOptionsForEdit, String price) {
        if (footerButton == null) return;

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (paymentOptionsForEdit != null && OrderManager2.getInstance().isCostVisible() && needToShowEstimate(crewType)) {

            double sum = paymentOptionsForEdit.getTotalSum();
            double bonusSum = paymentOptionsForEdit.getBonusSum();
            boolean finalEstimate = isEstimateFinal(crewType);
            String censoredEstimate = "";

            // The "~" marks a non-final estimate. It is never added to a zero price, so a free or
            // unknown price shows no prefix.
            if (!finalEstimate && sum > 0) {
                censoredEstimate = "~";
            }

            // A bonus sum takes priority over the per-order discount. Example: sum 500 and bonus
            // 120 show 380, labelled "~500" if the estimate is not final. The result is clamped at
            // 0, so a bonus larger than the sum never shows a negative price.
            if (bonusSum > 0) {
                showDiscountPrice(Math.max(sum - bonusSum, 0), String.format("%1$s%2$s", censoredEstimate, PaymentManager.getInstance().formatPriceLabel(sum)), censoredEstimate);
            } else if (paymentOptionsForEdit.useBonus()) {
                showDiscountPrice(Math.max(sum - paymentOptionsForEdit.getDiscountForCurrentOrder(), 0), String.format("%1$s%2$s", censoredEstimate, PaymentManager.getInstance().formatPriceLabel(sum)), censoredEstimate);
            } else {
                showPrice(paymentOptionsForEdit.getTotalSum(), price, censoredEstimate);
            }
        } else {
            footerButton.setWithoutDiscountPrice(null);
            footerButton.setText(price);
        }
    }

    public void onPreAuthRequested() {
        CardAuthDialog dialog = new CardAuthDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    public void setBottomViewsEnabled(boolean enabled) {
        // Only visible buttons are animated; hidden ones keep their current scale.
        if (selectCrewButton.getVisibility() == View.VISIBLE)
            animateScaleView(selectCrewButton, enabled);
        if (chooseCrewButton.getVisibility() == View.VISIBLE)
            animateScaleView(chooseCrewButton, enabled);
    }

    @Override
    public void onRefreshRequested() {

        if (orderContentView != null && !orderContentView.isNoEdit()) {
            if (topBarView != null) {
                topBarView.setVisibility(View.VISIBLE);
            }
        }
        if (bottomContainer != null) {
            // The bottom container only gets its saved layout params back if they were stored
            // earlier. The constraints below then pin it to the bottom of the root, with no top
            // constraint.
            if (savedBottomLayoutParams != null) {
                bottomContainer.setLayoutParams(savedBottomLayoutParams);
                bottomContainer.requestLayout();
            }
        }

        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        }
        final AnimationTarget target = createAnimationInfo(null);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.clear(R.id.select_crew_activity_bottom_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.select_crew_activity_bottom_container, ConstraintSet.BOTTOM, R.id.select_crew_activity_root_view, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);

        resetBackgroundColors();

        // Views are made visible again only after the collapse animation ends.
        animateAccelerateCollapse(target, () -> restoreViewsVisibility());

        if (OrderManager2.getInstance().isChatEnabled()) {
            updateChatIcon(true);
            updateUnreadBadge(true);
        }
    }

    public void disableFooterButton() {
        footerButton.setEnabled(false);
    }

    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onDriverChosen(int index) {
        CreatedOrder currentOrder = OrderManager2.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            // The previous auction request is disposed before the new one, so only the latest
            // choice of driver can deliver a result.
            if (auctionDisposable != null) {
                auctionDisposable.dispose();
                auctionDisposable = null;
            }
            subscribeAuction(new AuctionRequestParam(currentOrder.getOrderId(), index));
        }
    }

    public void onAutoSearchStarted() {
        AppConfig config = AppConfig.getInstance();

        if (mapView != null) {
            // While the chat is open or the details are shown, the map is left as it is. The
            // ripple mode is stored instead and applied when the map mode is restored.
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN && !orderContentView.isDetailEdit()) {
                if (auctionDriversView.canTakeAuction()) {
                    mapView.setMarkersDisplayingType(MapMode.RIPPLE_ANIMATION);
                } else {
                    mapView.setMarkersDisplayingType(MapMode.RIPPLE_ANIMATION);
                }

                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);

                // Padding only goes up to the bottom inset while the panels are hidden.
                if (isBottomPanelsHidden()) {
                    mapView.setBottomPadding(getBottomPanelsHeight());
                }

                mapView.onContentReady();
            } else {
                markersDisplayType = MapMode.RIPPLE_ANIMATION;
            }
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.onContentReady();
        }

        // A deferred refresh is posted only when the content is neither collapsed, expanded nor
        // editing, no overlay is visible, no auction is running, and crew selection is
        // unavailable.
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.COLLAPSED &&
                !isContentExpanded() && !orderContentView.isEditing() &&
                (accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE &&
                        cancelReasonsView.getDisplayState() != AccelerationView.DisplayState.VISIBLE &&
                        (!isSelectingCrewAllowed() || !config.isCrewSelectEnabled()) &&
                        !auctionDriversView.canTakeAuction())) {
            scheduleOrderRefresh();
        }
    }
    /**
     * Launch helpers and accessors used by nested listeners and OrderCrewCallback.
     */
    static OrderContentView getOrderContentView(SelectCrewActivity activity) {
        return activity.orderContentView;
    }

    static ConstraintLayout getRootLayout(SelectCrewActivity activity) {
        return activity.rootLayout;
    }

    static CancelReasonsView getCancelReasonsView(SelectCrewActivity activity) {
        return activity.cancelReasonsView;
    }

    static int getScreenHeightValue(SelectCrewActivity activity) {
        return activity.availableScreenHeight;
    }

    static void setScreenHeightValue(SelectCrewActivity activity, int height) {
        activity.availableScreenHeight = height;
    }

    static void resetOrderState(SelectCrewActivity activity) {
        activity.resetOrderState();
    }

    /**
     * Attribute editing runs in the order content's requirements editor. The event that raised it
     * may be null; the manager keeps it for the dialogs that read it.
     */
    static void editIncorrectAttr(SelectCrewActivity activity, CrewSelectionEvent event) {
        if (activity.orderContentView != null) {
            activity.orderContentView.onRequirementsEditRequested();
        }
    }

    // ---- Helpers the merged pieces call under these names ----

    static int getMainContainerHeight(SelectCrewActivity activity) {
        return activity.mainContainerHeight;
    }

    static ViewGroup getBottomContainer(SelectCrewActivity activity) {
        return activity.bottomContainer;
    }

    /** Polls the order manager for order updates every five seconds while the screen follows an order. */
    private void subscribeOrdersUpdates() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }
        OrderManager2 session = OrderManager2.getInstance();
        orderSubscription = Flowable.interval(0L, 5L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMap(tick -> pollOrderUpdates(session, tick))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(update -> applyOrderUpdate(), e -> ErrorLogger.getInstance().log((Throwable) e));
        disposables.add(orderSubscription);
    }

    private void cancelOrderSubscription() {
        if (orderSubscription != null) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    /** Re-reads the created order and redraws the screen for its state. */
    private void checkOrderState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            handleOrderState(order);
        }
        applyOrderState();
    }

    private void updateCounterView(int count, TextView view) {
        if (view == null) {
            return;
        }
        view.setText(count > 0 ? String.valueOf(count) : "");
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isSheetExpanded() {
        return orderContentView != null && (orderContentView.getAnimatingState() == ContainerState.EXPANDED
                || orderContentView.getAnimatingState() == ContainerState.MAXIMIZED);
    }

    private boolean isDragAllowed() {
        return mainContainer != null && animationController != null && !touchBlocked && !isEditing;
    }

    private boolean isDetectionAllowed() {
        return canSwipeUp || canSwipeDown;
    }

    private boolean isCrewSearchEnabled() {
        return AppConfig.getInstance().isCrewSelectionEnabled();
    }

    private boolean isCrewSelectedEachTime() {
        return OrderManager2.getInstance().isCrewSelectionForced();
    }

    private boolean isHoldOrder() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        return options != null && options.isHoldUsed();
    }

    private boolean isCashlessPayment() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        return options != null && options.useCard();
    }

    private boolean isPaymentConfigured() {
        return PaymentManager.getInstance().getOptions() != null;
    }

    private boolean isOrderInvalid() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order == null || order.getState() == null || order.isStateCancelled();
    }

    private boolean hasPendingCrew() {
        return OrderManager2.getInstance().getPendingCrew() != null;
    }

    private boolean isCombiningBlocked() {
        return !combineEnabled;
    }

    private boolean canCancelOrder() {
        return OrderManager2.getInstance().isCancelAvailable();
    }

    private boolean hasCrewsToChoose() {
        List<CrewInfo> crews = AppConfig.getInstance().getCrews();
        return crews != null && !crews.isEmpty();
    }

    private boolean isCrewSearchMode() {
        return searchMode == CrewSearchMode.CHECKING_CREW_AVAILABILITY
                || searchMode == CrewSearchMode.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER;
    }

    private CrewSearchMode getCurrentSearchMode() {
        return searchMode;
    }

    private void setSearchMode(CrewSearchMode mode) {
        searchMode = mode;
    }

    private boolean isAutoSearchAvailable() {
        return AutoSearchManager.getInstance().isAutoSearch();
    }

    /**
     * The "No car yet" hint shows once on the screen (showAccelerationHint sets its flag), when the
     * search for a crew has gone on for half the time after which the timeout dialog asks whether
     * to keep searching (never for a pre-order, nor with the timeout off).
     */
    private boolean shouldShowSearchHint() {
        long startTime = OrderManager2.getInstance().getOrderStartTime();
        int timeoutMs = OrderManager2.getInstance().getSearchTimeoutMinutes() * 60000;
        return !accelerationHintShown && orderState == CancelState.NEW && !stateSaved && startTime != -1L && timeoutMs > 0
                && !OrderManager2.getInstance().isSearchTimeoutSuppressed() && System.currentTimeMillis() >= startTime + timeoutMs / 2;
    }

    private boolean isMapControlsHidden() {
        return mapView == null || !mapView.isShown();
    }

    private boolean isDrawerOpened() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Crews are assigned by the dispatcher when the client may not choose one. */
    private boolean isCrewAutoAssigned() {
        return !OrderManager2.getInstance().isCrewChoiceAllowed();
    }

    private boolean isConnectionErrorShown() {
        return networkSnackbar != null && networkSnackbar.isShown();
    }

    private void showConnectionError() {
        if (rootLayout == null) {
            return;
        }
        networkSnackbar = Snackbar.make(rootLayout, R.string.select_crew_connection_lost, Snackbar.LENGTH_INDEFINITE);
        networkSnackbar.show();
    }

    private void hideConnectionError() {
        if (networkSnackbar != null) {
            networkSnackbar.dismiss();
            networkSnackbar = null;
        }
    }

    private boolean isDialogShown() {
        return dialogShown || isErrorDialogShown;
    }

    private static boolean isOrderStateKnown(OrderForStateResponse response) {
        return response != null && response.getState() != null;
    }

    private boolean isOrderConfirmed() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    private String getCurrentOrderId() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null ? String.valueOf(order.getOrderId()) : null;
    }

    private OrderPreliminaryInfo getOrderInfo() {
        return OrderManager2.getInstance().getPreliminaryInfo();
    }

    private double getPendingSum() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        return options != null ? options.getTotalSum() : 0.0;
    }

    private ReceiptListener.Mode getReceiptMode() {
        return getAccelerationState() == ReceiptListener.AccelerationState.ACCELERATION_USED
                ? ReceiptListener.Mode.ACCELERATE : ReceiptListener.Mode.CANCEL;
    }

    /** Back navigation ends by leaving the screen through the finish callback. */
    private void completeBackNavigation() {
        runFinishCallback();
        finish();
    }

    private void showPlaceholder() {
        if (orderContentView != null) {
            orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
        }
    }

    private void showAutoSearchHint() {
        hintShown = true;
        logAutoSearchOpen();
        showInfoDialog();
    }

    private void updateQueuePosition() {
        if (orderState == CancelState.IN_QUEUE) {
            showOrderInQueueNotification();
        }
    }

    private void updateButtons() {
        if (buttonsView != null) {
            buttonsView.refreshConfirmButton();
        }
        refreshStatusControls();
    }

    private void showAuctionProgress() {
        loadingView.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void clearSelection() {
        OrderManager2.getInstance().setSelectedCrew(null);
        if (buttonsView != null) {
            buttonsView.setConfirmVisible(false);
        }
        refreshOrderContent();
    }

    private void applyExitTransition() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void resetOrderFlags() {
        orderUpdated = false;
        crewSelectionDone = false;
        dispatchEnabled = false;
        crewAssigned = false;
        crewChosen = false;
        isOrderRequestPending = false;
        acceptingOrders = false;
    }

    static void refreshCrewState(SelectCrewActivity activity) {
        activity.loadCrews();
        activity.applyOrderState();
    }

    /**
     * Funds dialog: negativeBalance picks the debt text, canRefill offers the top-up button,
     * cancelling picks the cancellation text.
     */
    private void showPaymentDialog(boolean negativeBalance, boolean canRefill, boolean cancelling, FundsFlowListener.Callback callback) {
        int message = negativeBalance ? R.string.select_crew_negative_balance_msg
                : cancelling ? R.string.select_crew_cancel_insufficient_funds_msg : R.string.select_crew_insufficient_funds_msg;
        AlertDialogs.Builder builder = new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(message)
                .setNegativeButton(R.string.app_cancel, () -> callback.onDecline()).setCancelable(false);
        if (canRefill) {
            builder.setPositiveButton(R.string.select_crew_fill_funds_btn, () -> callback.onFillFunds());
        }
        builder.show(DIALOG_TAG);
    }

    private void setBottomSheetsVisible(boolean visible) {
        if (visible) {
            showActionPanel();
        } else {
            hideBottomSheets(false);
        }
    }

    private void setSelectionMode(boolean selecting) {
        OrderManager2.getInstance().setOrderSelecting(selecting);
        canSwipeUp = !selecting;
    }

    /** After the acceleration panel closed: a typed price is sent, and the panel is hidden. */
    private void onAccelerationCollapsed(boolean sendText) {
        hideAccelerationViewIfPresent();
        if (sendText) {
            submitUpdatedPrice();
        } else {
            // Closed without sending (its Cancel, back): the panel gives way to the order's content, as after Apply.
            hideBottomSheets(false);
        }
    }

    private void hideOrderErrorDialog(View view) {
        isErrorDialogShown = false;
        AnimationUtils2.animateVisibility(errorDialogView, false, null);
        AnimationUtils2.animateVisibility(errorTitleView, false, null);
        AnimationUtils2.animateVisibility(errorMessageView, false, null);
        AnimationUtils2.animateVisibility(errorButtonView, false, null);
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    private void hideQueueNotification(View view) {
        queueNotificationDismissed = true;
        AnimationUtils2.animateVisibility(queueNotificationView, false, null);
        AnimationUtils2.animateVisibility(queueNotificationTitle, false, null);
        AnimationUtils2.animateVisibility(queueNotificationMessage, false, null);
        AnimationUtils2.animateVisibility(queueNotificationButton, false, null);
    }

    /** The map stops taking gestures while the sheet is being dragged. */
    private void notifyTouchStarted(OrderContentView contentView) {
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(false);
        }
    }

    private void registerDialog(DialogFragment dialog, Runnable onClosed) {
        pendingDialog = dialog;
        pendingDialogCloseAction = onClosed;
    }

    private static void storePreliminaryInfo(OrderPreliminaryInfo info) {
        OrderManager2.getInstance().setPreliminaryInfo(info);
    }

    private void updateAddressCity(CrewSelectionEvent event) {
        if (event != null && mapView != null) {
            mapView.refreshWithLocation(LocationStore.getInstance().getLastLocation());
        }
    }

    private void logSelectionCleared() {
        Analytics.getInstance().logEvent("on_crew_selection_cleared", new Bundle());
    }

    private void logMarkerError(MarkerInfo marker) {
        ErrorLogger.getInstance().log(new IllegalStateException("Road event marker without event: " + marker.getId()));
    }

    private void processCreatingResult(OrderForCreatingResponse.Data data, Runnable onCreated, Runnable onRetry, Runnable onFailed) {
        if (data == null) {
            onFailed.run();
        } else if (data.orderId > 0L) {
            onCreated.run();
        } else {
            onRetry.run();
        }
    }

    private static SingleSource toCostRequest(OrderPreliminaryInfo info) {
        return Single.just(new CostRequest(info));
    }

    private static SingleSource requestPreliminaryCost(CostRequest request, OrderPreliminaryInfo info) {
        return OrderManager2.getInstance().calculatePreliminaryCost(request.getOrder());
    }

    private static void handleStatusErrorOf(OrderStatusView.Callback callback, Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Attribute error: the primary button leaves the order as it is, the secondary one (only when
     * the attribute can be edited) opens its editor.
     */
    private void showIncorrectAttrDialog(String message, boolean editable, boolean cancelable, AttrErrorDialog.Callback callback) {
        if (stateSaved) {
            callback.onError(R.string.available_crews_status_create_order_error_message);
            return;
        }
        AlertDialogs.Builder builder = new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(message)
                .setPositiveButton(R.string.app_ok, callback::onPrimaryAction).setCancelable(cancelable);
        if (editable) {
            builder.setNegativeButton(R.string.select_crew_edit_attr_btn, callback::onSecondaryAction);
        }
        builder.show(DIALOG_TAG);
    }

    /** Result of an order update that failed on an attribute value. */
    private static class AttrErrorDialogListener implements AttrErrorDialog.Callback {
        private final WeakReference<SelectCrewActivity> activityRef;
        private final OrderManager2 orderManager;
        private final CrewSelectionEvent event;

        AttrErrorDialogListener(SelectCrewActivity activity, OrderManager2 orderManager, CrewSelectionEvent event) {
            this.activityRef = new WeakReference<>(activity);
            this.orderManager = orderManager;
            this.event = event;
        }

        @Override
        public void onPrimaryAction() {
            orderManager.setPendingOrder(null);
            SelectCrewActivity activity = activityRef.get();
            if (activity != null) {
                activity.disposeOrderUpdate();
                activity.startPolling();
            }
        }

        @Override
        public void onSecondaryAction() {
            SelectCrewActivity activity = activityRef.get();
            if (activity != null) {
                editIncorrectAttr(activity, event);
            }
        }

        @Override
        public void onError(int errorMessageId) {
            SelectCrewActivity activity = activityRef.get();
            if (activity != null) {
                activity.showError(errorMessageId);
            }
        }
    }

    private void requestCrewAvailability() {
        if (!crewAvailabilityChecked) {
            crewAvailabilityChecked = true;
            checkCrewsChoice();
        }
    }

    private static void handleDeepLinkResult(SelectCrewActivity activity, String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            activity.refreshOrderState(OrderManager2.getInstance());
        }
    }

    private static Publisher dispatchPreliminaryUpdate(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.updateOrderPreview(info);
        return Flowable.just(info);
    }

    private SingleSource createOrder(OrderPreliminaryInfo info) {
        return OrderManager2.getInstance().createOrder(info);
    }

    private void onOrderPaymentConfirmed(Object confirmed) {
        if (Boolean.TRUE.equals(confirmed)) {
            createOrderFlow();
        } else {
            loadCardPayment();
        }
    }

    private static void onAuctionRequested(SelectCrewActivity activity, Boolean accepted) {
        activity.onAuctionCrewAccepted(Boolean.TRUE.equals(accepted));
    }

    private static void onAuctionRequestFailed(SelectCrewActivity activity, Throwable error) {
        activity.onAuctionRequestError(error);
    }

    private static void onCancelCostLoaded(SelectCrewActivity activity, Double cost) {
        PenaltyManager.getInstance().setPenaltyCost(cost != null ? cost : 0.0);
        activity.onCancelPenaltyReceived(cost != null ? cost : 0.0);
    }

    private static void onClientListLoaded(SelectCrewActivity activity, List clients) {
        if (activity.orderContentView != null) {
            activity.orderContentView.refreshDetails();
        }
    }

    private static void onPromoLoaded(SelectCrewActivity activity, String text) {
        if (activity.orderStatusView != null) {
            activity.orderStatusView.setShareTripEnabled(true);
        }
        activity.logShareTrip();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(share, null));
    }

    private static void onPromoError(SelectCrewActivity activity, Throwable error) {
        if (activity.orderStatusView != null) {
            activity.orderStatusView.setShareTripEnabled(true);
        }
        activity.showError(R.string.select_crew_share_trip_error);
        ErrorLogger.getInstance().log(error);
    }

    private static void onPriceUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.handlePriceError(error);
    }

    /** The app came to the foreground (true) or went to the background (false). */
    private static void onStateChanged(SelectCrewActivity activity, Boolean foreground) {
        if (Boolean.TRUE.equals(foreground)) {
            activity.createOrderFlow();
        } else {
            activity.disposePolling();
        }
    }

    private static void handleOrderUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.onOrderUpdateError(error);
    }

    private static void handleOrderStateError(SelectCrewActivity activity, OrderStatusView.ErrorCallback callback, Throwable error) {
        ErrorLogger.getInstance().log(error);
        notifyError(callback, error);
    }

    private static boolean handleOrderStateError(SelectCrewActivity activity, Throwable error) {
        ErrorLogger.getInstance().log(error);
        return activity.shouldRetry(error);
    }

    private static CompletableSource completeOrderState(Object finished) {
        return OrderManager2.getInstance().syncOrderStatus().ignoreElement();
    }

    private static SingleSource updateOrderSingle(OrderManager2 orderManager, TaxophoneTimeZone timeZone) {
        return orderManager.updateOrder(orderManager.getUpdatedOrder());
    }

    private static SingleSource loadTimeZoneFor(DateFormatter formatter, Object info) {
        return formatter.loadTimeZone();
    }

    private static void onSettingsFlag(SelectCrewActivity activity, Object flag) {
        activity.combineEnabled = !Boolean.FALSE.equals(flag);
        activity.refreshBottomPanel();
    }

    private static void onOrderSettingsFlag(SelectCrewActivity activity, Object flag) {
        activity.orderStateReceived = true;
        // The flag only says the settings are loaded; orders are cleared only while an auto search runs.
        activity.autoSearchEnabled = Boolean.TRUE.equals(flag) && activity.isAutoSearchAvailable();
    }

    private static void handlePhotoError(SelectCrewActivity activity, Object error) {
        activity.showError(R.string.crew_state_image_no_photo_msg);
        activity.hideCrewPhoto();
        if (error instanceof Throwable) {
            ErrorLogger.getInstance().log((Throwable) error);
        }
    }

    /** A photo arrives as a bitmap or as the id of a photo held in the photo cache. */
    private static void showPhoto(SelectCrewActivity activity, Object photo) {
        if (photo instanceof Bitmap) {
            AnimationUtils.setVisibleAnimated(activity.progressBar, false, null);
            activity.updateImageContainerStyle(BitmapUtils.getBrightness((Bitmap) photo, 1));
            activity.showImage((Bitmap) photo);
        } else {
            activity.loadCrewPhoto(photo != null ? photo.toString() : null);
        }
    }

    private Single saveOrderImage(Object url) {
        String key = String.valueOf(url);
        return Single.fromCallable(() -> {
            Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(key).submit().get();
            PhotoCache.getInstance().put(key, bitmap);
            return key;
        });
    }

    private Single loadSavedOrderImage(Object key) {
        return Single.fromCallable(() -> PhotoCache.getInstance().get(String.valueOf(key)));
    }

    private void dismissSnackbars() {
        if (primarySnackbar != null) {
            primarySnackbar.dismiss();
        }
        if (failedSnackbar != null) {
            failedSnackbar.dismiss();
        }
    }

    private boolean canCreateOrderNow() {
        return OrderManager2.getInstance().getCreatedOrder() == null && !OrderManager2.getInstance().isOrderCreating();
    }

    private String getErrorMessage() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String reason = order != null ? order.getAbortReason() : null;
        return !TextUtils.isEmpty(reason) ? reason : getString(R.string.update_order_error_message);
    }

    /** The taxi company page is loaded; the dispatcher can be called now. */
    private void onClientInfoLoaded() {
        String phone = orderStatusView != null ? orderStatusView.getDispatcherPhone() : null;
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dialPhone(this, phone);
        }
    }

    /** The followed order is loaded again as the screen comes back (its state, crew, phones). */
    private void loadOrderStatus() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null || order.getOrderId() <= 0L) {
            return;
        }
        Disposable disposable = OrderManager2.getInstance().loadOrder(order.getOrderId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> this.onOrderStatusLoaded(), error -> lambda$made$205(this, (Throwable) error));
        this.disposables.add(disposable);
    }

    private void onOrderStatusLoaded() {
        refreshOrderContent();
        if (orderStatusView != null) {
            orderStatusView.enableDriverCall();
        }
    }

    /** The details the driver's call waited on are loaded: the driver is called on the phone they name. */
    private void onOrderDetailsLoaded() {
        onOrderStatusLoaded();
        if (orderStatusView != null && orderStatusView.hasDriverPhone()) {
            PhoneUtils.dialPhone(this, getCrewDriverPhone());
        }
    }

    private void onLoadFailed() {
        hideLoadingViews();
        showError(R.string.update_order_error_message);
    }

    private void showConfirmation(ConfirmationDialog.Listener listener) {
        if (stateSaved) {
            return;
        }
        abortDialogShown = true;
        new AlertDialogs.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.select_crew_search_timeout_msg)
                .setPositiveButton(R.string.app_yes, listener::onConfirm).setNegativeButton(R.string.app_no, listener::onCancel)
                .setCancelable(false).show(DIALOG_TAG);
    }

    /** The user keeps waiting for a crew: the search goes on, its timeout counted anew, with a fresh state check. */
    private void onConfirmationAccepted() {
        abortDialogShown = false;
        OrderManager2.getInstance().setOrderStartTime(System.currentTimeMillis());
        startStateCheckTimer();
    }

    private void onConfirmationDeclined() {
        onCancelRequested();
    }

    private boolean isBadgeEnabled() {
        return badgeView != null && ordersButton != null && ordersButton.getVisibility() == View.VISIBLE;
    }

    private boolean isCrewCounterEnabled() {
        return getResources().getBoolean(R.bool.bundles_enabled);
    }

    private boolean isNetworkError(Throwable error) {
        return error instanceof java.io.IOException;
    }

    private void onPaymentStateChanged(boolean paid) {
        activityPaused = false;
        if (paid) {
            createOrderFlow();
        } else {
            showHoldFailedSnackbar();
        }
    }

    private boolean isPreliminaryInfoActual(OrderPreliminaryInfo info) {
        return info != null && info == OrderManager2.getInstance().getPreliminaryInfo();
    }

    private void isGooglePayAvailable() {
        disposables.add(prepareGpay().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadCardPayment, ErrorLogger.getInstance()::log));
    }

    private void processIntent() {
        handleDeepLink(getIntent());
    }

    private void initCrewInfoView() {
        initAuctionDriversView();
        initMainMenuView();
        initGestureAnimator();
    }

    private void initCrewInfoView2() {
        initChatView();
        initCancelReasonsView();
    }

    private void initListeners() {
        setupMapTouchListener();
        setupOverlayTouch();
        setupTouchListeners();
    }

    private void initObservers() {
        subscribePreliminaryInfo();
        subscribeCrewUpdates();
        observeKeyboard();
    }

    /** Follows the network so the chat and the connection snackbar know when it is lost. */
    private void registerReceivers() {
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        Handler main = new Handler(getMainLooper());
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                main.post(() -> onConnectionRestored());
            }

            @Override
            public void onLost(Network network) {
                main.post(() -> onConnectionLost());
            }
        };
        manager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onPinPositionChanged() {
        if (pinView != null) {
            pinView.updateAddressTitle();
        }
    }

    // ---- DragCallback ----
    public void onDragStart() {
        dragStarted = true;
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(false);
        }
    }

    // ---- Listener methods no piece implemented ----
    @Override
    public void onConfirmCompleted() {
        if (buttonsView != null) {
            buttonsView.setConfirmVisible(false);
        }
        checkCrewAvailability();
    }

    @Override
    public boolean isAutoSearchActive() {
        return orderMode == OrderFlow.CREATING_AUTO_SEARCH_ORDER || AutoSearchManager.getInstance().isAutoSearch();
    }

    @Override
    public void updatePaymentsPanel() {
        loadCardPayment();
        refreshBottomPanel();
    }

    @Override
    public void onAddressesShown() {
        resetBackgrounds();
    }

    @Override
    public boolean isCollapsed() {
        return orderContentView == null || orderContentView.getAnimatingState() == ContainerState.COLLAPSED;
    }

    @Override
    public void onCrewChosen() {
        crewChosen = true;
        updateButtons();
    }

    @Override
    public void onSuggestedShown() {
        refreshMapMarkers();
    }

    @Override
    public boolean isEditLocked() {
        return OrderManager2.getInstance().isOrderEditLocked() || !isOrderOwner();
    }

    @Override
    public void onCrewGroupRestored() {
        crewListVisible = false;
        refreshMapMarkers();
    }

    @Override
    public boolean isPaymentSaveAllowed() {
        return isOrderOwner() && !isOrderInvalid();
    }

    @Override
    public void onCrewChanged() {
        crewChosen = true;
        markCrewsForUpdate();
        refreshMapMarkers();
        // A crew picked in the list may be confirmed, as one picked on the map.
        buttonsView.refreshConfirmButton();
    }

    @Override
    public void onCrewGroupShown() {
        crewListVisible = true;
        logDriverListOpen();
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        // The crews' progress only: the auction's wait message is for an offer taken (showAuctionProgress).
        fundsFillingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCloseButtonVisible(boolean visible) {
        if (closePhotoButton != null) {
            closePhotoButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setOrderPanelState(boolean orderPanelShow, boolean isAddressEdit) {
        if (orderStatusView != null) {
            orderStatusView.setVisibility(orderPanelShow ? View.VISIBLE : View.GONE);
        }
        if (pinView != null) {
            pinView.setVisibility(isAddressEdit ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setCloseAction(Runnable onClick) {
        contentCloseAction = onClick;
        if (closePhotoButton != null) {
            closePhotoButton.setOnClickListener(onClick != null ? v -> onClick.run() : null);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    @Override
    public void onMapTouched() {
        clearAnimations();
    }

    @Override
    public void onCrewsRefresh() {
        loadCrews();
    }

    @Override
    public void onGeocodeFinished() {
        if (pinView != null) {
            pinView.setGeocodeInProgress(false);
        }
        if (footerButton != null) {
            footerButton.setEnabled(true);
        }
    }

    @Override
    public void onGeocodeStarted() {
        if (pinView != null) {
            pinView.setGeocodeInProgress(true);
        }
        if (footerButton != null) {
            footerButton.setEnabled(false);
        }
    }

    @Override
    public void onAccelerationCancelled() {
        onClose(false);
    }

    @Override
    public void cancelOrder(OrderStatusView.Callback success, OrderStatusView.ErrorCallback error) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            notifyError(error, new IllegalStateException("No order to cancel"));
            return;
        }
        logOrderCancel();
        Disposable disposable = OrderManager2.getInstance().cancelCreatedOrder().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onOrderCancelled(success, order.getOrderId()), e -> onCancelOrderError(error, e));
        disposables.add(disposable);
    }

    @Override
    public void fetchCancelReasons(OrderStatusView.Callback success, OrderStatusView.ErrorCallback error) {
        Disposable disposable = CancelReasonRepository.getInstance().loadReasons().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> success.onComplete(), e -> notifyError(error, e));
        disposables.add(disposable);
    }

    @Override
    public void onDetach() {
        setSoftInputAlwaysHidden();
    }

    @Override
    public void onHistoryRequested() {
        onCurrentOrdersClick(null);
    }

    @Override
    public void onDriverRemoved() {
        if (auctionDriversView != null && !auctionDriversView.isAuctionAvailable()) {
            refreshOrderContent();
        }
    }

    @Override
    public void onCleared() {
        footerButton.setEnabled(false);
    }

    @Override
    public void onClientInside() {
        setOrderStatus(CancelState.CREW_IS_ON_THE_WAY);
        applyOrderState();
    }

    @Override
    public void onOrderNotStarted() {
        executeRequest(null, null);
    }

    @Override
    public void onFirstShown() {
        logSelectCrewScreenOpen();
    }

    private void cancelOrderRequests() {
        disposeOrderUpdate();
        disposePolling();
        cancelOrderSubscription();
    }

    /**
     * Without a drivers list the choice animation shows the crews: the list expanded when there
     * are crews to choose (checkCrewsChoice), the collapsed panel when there are none.
     */
    private void checkRouteTransportAvailability() {
        scheduleChoiceAnimation();
    }

    private void handleOrderCompletion(OrderStatusView.Callback callback, long orderId) {
        invokeStateCallback(callback);
        if (orderId > 0L) {
            clearOrderNotifications();
        }
    }

    private boolean hasOrderRoute() {
        UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
        return order != null && order.getAddresses() != null && order.getAddresses().size() > 1;
    }

    private SingleSource loadPaymentSingle() {
        return PaymentManager.getInstance().getPaymentStatusSingle();
    }

    private void showMainScreen() {
        MainActivity.launch(this);
        finish();
    }

    private boolean isContentExpanded() {
        return orderContentView != null && orderContentView.getAnimatingState() == ContainerState.EXPANDED;
    }

    private boolean isContentMaximized() {
        return orderContentView != null && orderContentView.getAnimatingState() == ContainerState.MAXIMIZED;
    }

    private boolean isPhotoShown() {
        return crewPhotoView != null && crewPhotoView.getVisibility() == View.VISIBLE;
    }

    // ---- CardAuthDialog.Listener ----
    @Override
    public void onCardAuthCancelled() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        PaymentManager.getInstance().onPaymentFailed(order != null ? order.getOrderId() : 0L);
        showError(R.string.activity_finish_order_payment_error);
    }

    @Override
    public void onDialogHidden() {
        loadCardPayment();
    }

    private void refreshRequirements() {
        disposables.add(RequirementsManager.getInstance().loadRequirements().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::refreshOrderContent, ErrorLogger.getInstance()::log));
    }

    /** Result code of an order update sent through OrderCrewCallback. */
    void handleStatus(int status) {
        if (status == UpdatedOrder.SUCCESS) {
            startPolling();
        } else if (status == UpdatedOrder.ATTR_ERROR) {
            showCreateOrderDataErrorDialog();
        } else {
            showUpdateOrderError();
        }
    }

    // ---- AuctionDriversView.AuctionDriversListener ----
    @Override
    public void onCrewSelected(int crewId) {
        // The client takes this crew's offer (the view keeps it as the accepted crew): the order is
        // given to it (submitAuction), onAuctionCrewAccepted follows.
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null && crewId > 0) {
            showAuctionProgress();
            requestAuction(new AuctionRequestParam(order.getOrderId(), crewId));
        }
    }
}
