package com.zenrenix.taxophone.view.activities;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler;
import com.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.FooterButtonView;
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

import drag.DragCallback;

import payment.PaymentManager;

import animation.AnimationTarget;
import java.util.List;
import java.util.Queue;

import io.reactivex.rxjava3.core.SingleSource;

import dialogs.CardAuthDialog;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import rf.ReceiptHelper;

import app.ui.base.SwipeGestureDetector;
import states.CancelState;
import states.ContainerState;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import org.reactivestreams.Publisher;

public class SelectCrewActivity extends OrdersCounterActivity
        implements SelectCrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener,
        OrderMapBase.MapListener, MapViewTouchableLayer.MapTouchListener, OrderStatusView.OrderStatusListener,
        AccelerationView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.ReasonsListener,
        CardAuthDialog.PaymentType,
        ListenerContract.Callback, PaymentAuthListener.Callback,
        ChatView.ChatViewListener, MapChatView.MapChatListener, DragCallback, AuctionDriversView.AuctionDriversListener,
        CrewAuctionView.AuctionListener, DragTouchHandler.DragListener, ReceiptHelper.ReceiptCallback,
        CrewInfoView.OnCrewInfoListener {

    private static final String DIALOG_TAG = dialogs.AlertDialogs.Builder.getTag();
    private View overlayView;
    private SwipeGestureDetector.SlideDirection detectionState;
    private TextView badgeCountView;
    private PanelDragAnimator animationController;
    private FooterButtonView footerButton;
    private ComplexAnimatorController animatorController;
    private ff.AnimationQueueRunner animationQueue;
    private FrameLayout imageContainer;
    private ImageView iconImageView;
    private flow.OrderFlow orderMode;
    private Snackbar primarySnackbar;
    private Snackbar failedSnackbar;
    private Disposable timerSubscription;
    private boolean abortDialogShown;
    private int bottomContainerHeight;
    private boolean isAccelerationHintShown;
    private boolean activityPaused;
    private Disposable messageBlinkSubscription;
    private float sheetOffset;
    private boolean contentExpandPending;
    private CancelState orderState;
    private CancelState previousOrderState;
    private ConstraintLayout rootLayout;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private OrderStatusView crewListView2;
    private ChatView chatView;
    private AuctionDriversView backgroundView;
    private OrderMapBase mapView;
    private final CompositeDisposable cardDisposables = new CompositeDisposable();
    private boolean dragAllowed = true;
    private boolean panelExpanded = false;
    private boolean contentCollapsed = true;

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
        activity.onCrewsReceived(list);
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
        long startTime = orders.OrderManager2.getInstance().getSearchStartTime();
        long currentTimeMillis = System.currentTimeMillis();
        // Needs all of these: state NEW, at least timeoutMs since the search started (e.g. start
        // 1000, timeout 300000, so due from 301000), crew choice allowed, no abort dialog already
        // shown, and the activity visible.
        return orderState == CancelState.NEW && currentTimeMillis >= startTime + timeoutMs
                && orders.OrderManager2.getInstance().isCrewChoiceAllowed() && !abortDialogShown && isActivityVisible();
    }

    private void onPanelMaximized() {
        hideSoftKey();
        attachView(mainContainer, backgroundView);
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        resetContainerLayout();
        // Dragging stays disabled while the panel is maximized.
        dragAllowed = false;
        onPanelStateChanged();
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
            if (!orderContentView.isChatExpanded() && !orderContentView.isAuctionExpanded()) {
                showOverlay();
                queue = animatorController.createHideQueue(target, true, null);
            } else {
                queue = animatorController.createEmptyQueue();
            }
            Queue expandQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.CHAT_EXPAND,
                    () -> onChatExpandStarted(), () -> onChatExpandFinished());
            animationQueue.run(expandQueue, queue, listener);
        }
    }

    private void showDiscountPrice(double price, String oldPrice, String prefix) {
        footerButton.setPriceWithLabel(prefix + formatPrice(price), R.string.fragment_referral_code_checked_button,
                FooterButtonView.TextStyle.DOUBLE_WORD);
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
        return orders.OrderManager2.getInstance().isPrepaymentEnabled() && orders.OrderManager2.getInstance().isPrepaymentRequired()
                || isPaymentConfigured();
    }

    private void maximizePanel() {
        animationController.maximize(createAnimationInfo(null), () -> onPanelMaximized());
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
            orderContentView.setAgreementLoading(false);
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
            Queue queue = !orderContentView.isChatExpanded() && !orderContentView.isAuctionExpanded()
                    ? animatorController.createHideQueue(target, false, null)
                    : animatorController.createEmptyQueue();
            Queue expandQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.AUCTION_EXPAND,
                    () -> onAuctionExpandStarted(), () -> onAuctionExpandFinished());
            animationQueue.run(expandQueue, queue, listener);
        }
    }

    private void showPrice(double price, String subtitle, String prefix) {
        // Clears any earlier crossed-out price before showing the plain one.
        footerButton.setWithoutDiscountPrice(null);
        footerButton.setPriceWithSubtitle(prefix + formatPrice(price), subtitle, FooterButtonView.TextStyle.DOUBLE_WORD);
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
        Disposable subscription = messageBlinkSubscription;
        if (subscription != null) {
            subscription.dispose();
            messageBlinkSubscription = null;
            int color = ContextCompat.getColor(this, R.color.white);
            crewListView2.getMsgCount().setTextColor(color);
            crewListView2.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
    }

    public static void onCardPayment(CardPayment payment) {
        onCardPaymentReceived(payment);
    }

    public static void onPaymentState(SelectCrewActivity activity, boolean state) {
        activity.onPaymentStateChanged(state);
    }

    public static void onOrderStateError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderStateError(error);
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
            return orders.OrderManager2.getInstance().calculatePreliminaryInfo();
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
        if (orders.OrderManager2.getInstance().isCrewSelectionEnabled() && orderMode != flow.OrderFlow.RESTORING_EXISTING_ORDER) {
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
            orderContentView.setAgreementLoading(false);
        }
        showError(R.string.download_agreement_error);
        logging.ErrorLogger.getInstance().log(error);
    }

    private void onContentCollapsed(PropertyAnimator.AnimationEndListener listener) {
        if (orderContentView != null) {
            try {
                orderContentView.hideExtraViews();
                orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                orderContentView.refreshStatus();
                panelExpanded = false;
                if (listener != null) {
                    listener.onAnimationEnd();
                }
                // The map padding follows the combined height of the three bottom containers.
                if (mapView != null && isMapPaddingEnabled()) {
                    mapView.setBottomPadding(getBottomPanelsHeight());
                }
            } catch (NullPointerException e) {}
        }
        // These two steps run even when orderContentView is null or one of the steps above throws
        // NullPointerException.
        contentCollapsed = true;
        updateMapControls();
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
                dialog.setPaymentListener(this);
                // The dialog cannot be dismissed with back or an outside tap.
                dialog.setCancelable(false);
                dialog.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (confirmation.equals("web_form") && payment.getConfirmationPath() != null
                    && !TextUtils.isEmpty(payment.getConfirmationPath())) {
                // The path is stored in PaymentManager before PaymentAuthActivity starts.
                PaymentManager.getInstance().setConfirmationPath(payment.getConfirmationPath());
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
            mapView.clearRoute();
            mapView.clearMarkers();
        }
    }

    static int getBottomContainerHeight(SelectCrewActivity activity) {
        return activity.bottomContainerHeight;
    }

    private void releaseResources() {
        dismissDialog();
        if (!cardDisposables.isDisposed()) {
            cardDisposables.dispose();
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
        CrewType type = ua.CrewTypeProvider.getInstance().getSelectedCrewType();
        if (info != null && type != null) {
            return info.getCostForCrewGroup(type).getCost();
        }
        return 0.0;
    }

    private boolean canCollapseBottom(boolean force) {
        int maxHeight = getMaxContainerHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        // force skips only the panelExpanded check. An upward slide and a container shorter than
        // its maximum are still required.
        return (force || !panelExpanded) && detectionState == SwipeGestureDetector.SlideDirection.UP
                && layoutParams.height < maxHeight;
    }

    private void restorePanel() {
        animationController.restore(createAnimationInfo(null), () -> updateContainerState());
    }

    private void onCrewsLoaded(List list) {
        if (orderContentView != null) {
            orderContentView.refreshCrewList();
        }
    }

    private void resetMapInteraction() {
        mapView.setUserInteracted(false);
    }

    private boolean isOrderStateChanged() {
        // Two kinds of return to NEW are not reported as changes. The first is from awaiting
        // arrival or a restored order. The second, below, is from crew arrived. A null current or
        // previous state also counts as no change.
        if (previousOrderState != null && orderState != null
                && (previousOrderState == CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                || previousOrderState == CancelState.RESTORE_EXISTING_ORDER)
                && orderState == CancelState.NEW) {
            return false;
        }
        if (previousOrderState != null && orderState != null
                && previousOrderState == CancelState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && orderState == CancelState.NEW) {
            return false;
        }
        return previousOrderState != null && orderState != null && !previousOrderState.equals(orderState);
    }

    private void onPaymentError(Throwable error) {
        logging.ErrorLogger.getInstance().log(error);
        if (isActivityVisible()) {
            showSnackbar(rootLayout, R.string.activity_finish_order_payment_error, false);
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
        return activity.mapCrewId(crewId);
    }

    public static void onCrewLoadFailed(SelectCrewActivity activity, Throwable error) {
        activity.onCrewLoadError(error);
    }

    static ComplexAnimatorController getAnimatorController(SelectCrewActivity activity) {
        return activity.animatorController;
    }

    private void collapseAcceleration(AnimationTarget target, PropertyAnimator.AnimationEndListener listener) {
        Queue queue;
        // With the acceleration hint shown there is no hide step, and onAccelerationHidden is not
        // called.
        if (isAccelerationHintShown) {
            queue = animatorController.createEmptyQueue();
        } else {
            queue = animatorController.createHideQueue(target, false, () -> onAccelerationHidden());
        }
        Queue collapseQueue = animatorController.createQueue(target, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> onAccelerationCollapseStarted(), () -> onAccelerationCollapseFinished());
        animationQueue.run(collapseQueue, queue, listener);
    }

    private PropertyAnimator.AnimationEndListener createFinishAction(Runnable task) {
        return () -> runAfterAnimation(task);
    }

    private boolean isDragging() {
        // Only UP or DOWN count as dragging. A null direction does not.
        return detectionState != null
                && (detectionState == SwipeGestureDetector.SlideDirection.DOWN
                || detectionState == SwipeGestureDetector.SlideDirection.UP);
    }

    private void showChatView() {
        View chatView = this.chatView;
        // Does nothing when the chat view is absent.
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            this.chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            this.chatView.setCrewInfo(orders.OrderManager2.getInstance().getCrewInfo());
            this.chatView.refreshMessages();
        }
    }

    private void updateOrderPreview(OrderPreliminaryInfo info) {
        // Applied only while a preliminary load is pending. Late results after loading has ended
        // are ignored.
        if (orderContentView != null && orderContentView.isPreliminaryLoading()) {
            orderContentView.setPreliminaryLoading(false);
            orderContentView.updatePreliminaryInfo();
        }
    }

    private static void requestClose(SelectCrewActivity activity) {
        activity.finishScreen();
    }

    private boolean hasTaxiCompanies() {
        // With taxi companies turned off the cache is not consulted.
        if (config.ConfigManager.getInstance().isTaxiCompaniesEnabled()) {
            return company.cache.TaxiCompanyCache.getInstance().hasCompanies();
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
        updateHeader();
        updateOrderInfo();
        updateMapState();
        updateMapControls();
        updateChatState();
        // The timeout dialog takes priority. The search hint is only considered when the timeout
        // is not reached.
        if (isSearchTimeoutReached()) {
            showSearchTimeoutDialog();
        } else if (shouldShowSearchHint()) {
            showSearchHint();
        }
        if (orderState != null) {
            if (orderState.equals(CancelState.ORDER_STATE_WAITING_HOLD)) {
                showWaitingHold();
            } else if (orderState.equals(CancelState.AUTO_SEARCH)) {
                showAutoSearch();
            } else if (orderState.equals(CancelState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                showAutoSearchForExistingOrder();
            } else if (orderState.equals(CancelState.NEW)) {
                // Entering NEW drops the preferred crew unless it is flagged to be kept.
                if (!orders.OrderManager2.getInstance().isPreferredCrewKept()) {
                    orders.OrderManager2.getInstance().setPreferredCrew(null);
                }
                showNewOrder();
            } else if (orderState.equals(CancelState.AUTO_SEARCH_CANCELED)) {
                showAutoSearchCanceled();
            } else if (orderState.equals(CancelState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                showAvailabilityCheckCanceled();
            } else if (orderState.equals(CancelState.CREW_UNAVAILABLE)) {
                showCrewUnavailable();
            } else if (orderState.equals(CancelState.CREW_AVAILABLE)) {
                showCrewAvailable();
            } else if (orderState.equals(CancelState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // Crew states wait for an expanded panel to collapse before showing themselves.
                // Otherwise they run once the screen is ready.
                if (hasExpandedPanel()) {
                    collapseThen(() -> showAwaitingArrival());
                } else {
                    runOnReady(() -> showAwaitingArrival());
                }
            } else if (orderState.equals(CancelState.MOVING_TO_SOURCE_ADDRESS)) {
                if (hasExpandedPanel()) {
                    collapseThen(() -> showMovingToSource());
                } else {
                    runOnReady(() -> showMovingToSource());
                }
            } else if (orderState.equals(CancelState.CREW_AVAILABLE_AND_ASSIGNED)) {
                if (hasExpandedPanel()) {
                    collapseThen(() -> showCrewAssigned());
                } else {
                    runOnReady(() -> showCrewAssigned());
                }
            } else if (orderState.equals(CancelState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                if (hasExpandedPanel()) {
                    collapseThen(() -> showCrewArrived());
                } else {
                    runOnReady(() -> showCrewArrived());
                }
            } else if (orderState.equals(CancelState.CREW_IS_ON_THE_WAY)) {
                if (hasExpandedPanel()) {
                    collapseThen(() -> showCrewOnTheWay());
                } else {
                    runOnReady(() -> showCrewOnTheWay());
                }
            } else if (orderState.equals(CancelState.ORDER_CALCULATION_COMPLETED)) {
                showCalculationCompleted();
            } else if (orderState.equals(CancelState.PAY_TYPE_DEFINED)) {
                showPayTypeDefined();
            } else if (orderState.equals(CancelState.TRIP_COMPLETED)) {
                showTripCompleted();
            } else if (orderState.equals(CancelState.ORDER_ABORTED)) {
                showOrderAborted();
            } else if (orderState.equals(CancelState.ORDER_CANCELED)) {
                showOrderCanceled();
            } else if (orderState.equals(CancelState.RESTORE_EXISTING_ORDER)) {
                showRestoredOrder();
            } else if (orderState.equals(CancelState.IN_QUEUE)) {
                showInQueue();
            }
        }
    }
}
