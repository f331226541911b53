/*
 * Runs the screen shown when a trip ends: it settles how the order is paid, then shows the
 * completion screen with tips, rating and sharing prompts. onCreate binds the views and starts
 * loadOrderData2, an RxJava pipeline that takes each order update from OrderManager2, may prepare
 * a card payment, runs handleOrderState and handleAutoPaymentState on the main thread, and sends
 * card payment results to handleCardPaymentResult. The boolean fields act as one-shot guards and
 * flow markers shared by all handlers, and most subscriptions go into compositeDisposable so that
 * cancelPendingSubscription can stop them together. Within the content container, the payment
 * options view appears while a payment is still needed and a new FinishOrderCompletionView appears
 * once the order is settled. A draggable invoice sheet, driven by DragSheetController, can be
 * shown on top of either.
 */
package com.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.utils.animation_utils.DragSheetController;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import com.zenrenix.taxophone.view.view.main_menu.InvoiceView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.Analytics;
import dialogs.CardAuthDialog;
import city.CityRepository;
import client.ClientManager;
import config.ConfigManager;
import crewtypes.CrewTypeManager;
import dialogs.AlertDialogs;
import googlepay.PaymentsClientFactory;
import history.OrderFormatter;
import logging.ErrorLogger;
import photos.PhotoSelection;
import app.news.NewsManager;
import orders.OrderManager2;
import payment.PaymentManager;
import prefs.AppPrefs;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import promo.PromoCodeManager;
import referral.ReferralInfo;
import app.requirements.RequirementsManager;
import navigation.NavigationScreens;
import ixmedex.ThemeHelper;
import topbar.BackgroundType;
import text.DateUtils;
import text.IntentLauncher;
import text.ScreenUtils;
import text.ThemeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import org.reactivestreams.Publisher;

/**
 * Acts as the listener for both content views, the card confirmation dialog and the invoice drag
 * controller. Every Rx result is observed on the main thread before it touches a view or a flag.
 */
public class FinishOrderActivity extends GooglePayBaseActivity implements FinishOrderPaymentOptionsView.Listener, FinishOrderCompletionView.Listener, CardAuthDialog.Listener, DragSheetController.DragCallback {
    /**
     * Root layout used as the anchor for every showViewMessage call.
     */
    private View rootView;

    /**
     * Each in-flight stream keeps its own field so it can be disposed alone. Most are also added
     * to compositeDisposable, but orderStateSubscription, refreshSubscription and
     * cancelOrderSubscription are not, so cancelPendingSubscription leaves them running.
     */
    private Disposable orderSubscription;
    private Disposable cardPaymentSubscription;
    private Disposable gpayPaymentSubscription;
    private Disposable cardPaymentStatusSubscription;
    private Disposable cancelOrderSubscription;
    private Disposable tipsTransactionSubscription;
    private Disposable orderStateSubscription;
    private Disposable refreshSubscription;
    /**
     * Set by startDelayTimer. cancelPendingRunnable removes the runnable from onDestroy so it does
     * not fire after the activity is gone.
     */
    private Handler delayHandler;
    private Runnable delayedRunnable;
    /**
     * Not cancelable, so it closes only through dismissProgressDialog. showPaymentProgress opens
     * it for order owners only.
     */
    private ProgressDialog progressDialog;
    /**
     * Hidden by bindTopBar. onBonusSelected shows it while the bonus panel is open, and
     * hideTopBar, cancelGpaySubscription or onBackPressed hide it again.
     */
    private TopBarView topBarView;

    // Invoice overlay, hidden by default
    private View invoiceAmountBackground;
    /**
     * Created in setupInvoiceView and attached to invoiceAmountContainer only when
     * showInvoiceWithAnimation runs. setInvoiceVisible(false) resets it and clears the container.
     */
    private InvoiceView invoiceView;
    private InterceptableFrameLayout invoiceAmountContainer;
    private FrameLayout draggableContainer;
    /**
     * Receives this activity as its DragCallback, so onDragStart, onExpand, onHide and onDismiss
     * below are called by the controller.
     */
    private final DragSheetController dragController = new DragSheetController(this);
    /**
     * Copy of the last ACTION_DOWN, held until the first ACTION_MOVE so the drag container sees
     * the gesture from its start. It is cleared after being forwarded or on UP or CANCEL.
     */
    private MotionEvent pendingTouchEvent;

    /**
     * Error overlay shown by showFamilyPaymentError when an auto payment fails for someone who is
     * not the order owner.
     */
    private View familyPaymentErrorBackground;
    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMsg;

    /**
     * Progress overlay that showPaymentContent shows for non-owners through showPaymentLoading.
     * hidePaymentOverlays hides it together with the error overlay.
     */
    private View fundsFillingShadow;
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingProgressMsg;

    /**
     * Blocking cover shown while loadPaymentOptions runs and hidden on both its success and its
     * error.
     */
    private View userDataWaitFlap;

    /**
     * Current card payment id. It is set from a confirmation request or a pending id stored for
     * the order, and checkCardPaymentStatus and confirmCardPayment both need it.
     */
    private String paymentId;
    /**
     * Reset to false on every onResume and set to true when a card flow starts.
     * shouldStartPaymentFlow reads it, so its second condition can pass only after a flow has
     * started since the last resume.
     */
    private boolean paymentPending;

    /**
     * Guards that make the cancelled-order alert and the hold-insufficient dialog appear at most
     * once per activity instance.
     */
    private boolean cancelledWarningShown;
    private boolean invoiceVisible;
    private boolean invoiceTransitioning;
    /**
     * Reset before each card, SberPay or tips attempt, so a confirmation step opens only once per
     * attempt even if the WAITING_CONFIRM status arrives several times.
     */
    private boolean waitingConfirmationHandled;
    private boolean holdInsufficientWarningShown;
    /**
     * Set on the first order emission so handleOrderState runs resolvePaymentState,
     * refreshPaymentOptions and startCardPaymentFromOrder only once. processReadyState reads it
     * but does not set it.
     */
    private boolean paymentStateResolved;

    /**
     * True from the start of a card or Google Pay flow until success or error. While true, the
     * auto-payment failure path leaves the progress dialog and error messages alone.
     */
    private boolean paymentStarted;
    private boolean sharingStarted;
    private boolean ratingDialogShown;
    /**
     * Makes a card error message appear once per attempt. Each flow start sets it back to false.
     */
    private boolean cardErrorShown;
    /**
     * Marks a card payment as in progress. startCardPayment, which runs on reconnect, resumes
     * status checking only while it is true.
     */
    private boolean cardPaymentPending;

    /**
     * Taken from the launch intent. When true, onCreate resolves the payment state at once instead
     * of waiting for the first order emission.
     */
    private boolean readyToProcess;
    /**
     * Computed by evaluatePaymentOptionsConfirm and consumed by showPaymentContent, which sets it
     * to false and restores it 750 ms later. handleAutoPaymentState also sets it to true after a
     * failed auto payment.
     */
    private boolean showPaymentOptionsConfirm;
    /**
     * Starts as true, which blocks showPaymentFailureAlert. Only closing the hold-confirm dialog
     * or the failure dialog sets it to false.
     */
    private boolean paymentFailureAlertPending = true;

    private FinishOrderPaymentOptionsView paymentOptionsView;
    private FinishOrderCompletionView completionView;

    /**
     * clear() disposes every added subscription but leaves the container usable, so payment flows
     * started afterwards can still be added.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Launches the screen with readyToProcessState set to true, so onCreate calls
     * processReadyState immediately.
     */
    public static void startReady(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", true);
        context.startActivity(intent);
    }

    /**
     * Launches with readyToProcessState set to false, so the payment state is first resolved when
     * OrderManager2 emits the order.
     */
    public static void startNotReady(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", false);
        context.startActivity(intent);
    }

    /**
     * Runs only while payment selection is allowed and the order is not closed. A missing options
     * view is built and attached first, and the options are refreshed in either case.
     */
    @Override
    protected void showPaymentOptionsIfNeeded() {
        if (OrderManager2.getInstance().isPaymentSelectionAllowed() && !OrderManager2.getInstance().isOrderClosed()) {
            if (paymentOptionsView == null) {
                ensurePaymentOptionsView();
                showPaymentContent();
            }
            paymentOptionsView.updateOptions();
        }
    }

    /**
     * The order of steps matters: views are bound before anything shows them, and the confirm flag
     * and intent extras are read before payment content or processReadyState can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish_order);

        rootView = findViewById(R.id.root);
        bindInvoiceViews();
        bindFundsFillingViews();
        bindPaymentErrorViews();

        // Must run before any call to showPaymentContent, because that method consumes
        // showPaymentOptionsConfirm.
        evaluatePaymentOptionsConfirm();
        readIntentExtras();
        bindTopBar();
        createProgressDialog();
        // The options view is built before order loading begins, so resolvePaymentState and
        // refreshPaymentOptions always find it to attach or update.
        ensurePaymentOptionsView();
        // Emissions are observed on the main thread, so the order handlers run only after onCreate
        // returns.
        loadOrderData2();

        if (readyToProcess) {
            processReadyState();
        }

        // If the current city has any unread news, NewsActivity opens on top of this screen.
        if (NewsManager.getInstance().getUnreadCount(CityRepository.getInstance().getCityCode()) > 0) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // Forces both payment overlays to hidden, whatever the layout declares, until a later step
        // shows one of them.
        hidePaymentOverlays();
        loadPaymentOptions();
        setupInvoiceView();
        attachTouchListeners();
        storeOrderId();
    }

    /**
     * The wait cover, invoice backdrop, invoice container and drag container are looked up here
     * because setupInvoiceView and attachTouchListeners depend on them.
     */
    private void bindInvoiceViews() {
        userDataWaitFlap = findViewById(R.id.user_data_wait_flap);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    /**
     * Sets the overlay text once. Visibility is switched later by showPaymentLoading,
     * showFamilyPaymentError and hidePaymentOverlays.
     */
    private void bindFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    /**
     * The error overlay texts are fixed here, so showFamilyPaymentError only needs to change
     * visibility.
     */
    private void bindPaymentErrorViews() {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMsg = findViewById(R.id.family_payment_error_msg);
        familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        familyPaymentErrorMsg.setText(R.string.family_payment_error_msg);
    }

    /**
     * The invoice starts hidden. Tapping the backdrop dismisses it with animation through
     * onInvoiceBackgroundClicked.
     */
    private void setupInvoiceView() {
        invoiceView = new InvoiceView(this);
        invoiceView.setDisplayMode(InvoiceView.DisplayMode.PAYMENT_SCREEN);

        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);

        invoiceAmountBackground.setOnClickListener(this::onInvoiceBackgroundClicked);
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Routes touches so that the drag container receives gestures made on the invoice container,
     * on the backdrop and on itself.
     */
    private void attachTouchListeners() {
        invoiceAmountContainer.setOnTouchListener(this::handleInvoiceTouch);
        invoiceAmountBackground.setOnTouchListener(this::forwardTouch);
        draggableContainer.setOnTouchListener(this::forwardDragTouch);
    }

    private void onInvoiceBackgroundClicked(View view) {
        dismissInvoiceAnimated();
    }

    // ==================== Invoice drag handling ====================

    private boolean handleInvoiceTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            pendingTouchEvent = MotionEvent.obtain(event);
            dispatchTouchToChild(event);

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pendingTouchEvent != null) {
                dispatchToDragContainer(pendingTouchEvent);
                pendingTouchEvent = null;
            }
            dispatchToDragContainer(event);

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchTouchToChild(event);
            dispatchToDragContainer(event);
            pendingTouchEvent = null;
        }

        return true;
    }

    /**
     * Forwards only to the first child of the invoice container, which is invoiceView once
     * attached. Does nothing for a null event or an empty container.
     */
    private void dispatchTouchToChild(MotionEvent event) {
        if (event != null && invoiceAmountContainer.getChildCount() > 0) {
            View invoiceChild = invoiceAmountContainer.getChildAt(0);
            if (invoiceChild != null) {
                invoiceChild.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * A null event, such as pendingTouchEvent after it has been cleared, is ignored.
     */
    private void dispatchToDragContainer(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * Passes a touch on the draggable container to the drag controller.
     */
    private boolean forwardDragTouch(View v, MotionEvent event) {
        dragController.onTouch(buildTouchParams(event, false), this);
        return true;
    }

    /**
     * Forwards a touch on the shadow to the drag container.
     */
    private boolean forwardTouch(View v, MotionEvent event) {
        dispatchToDragContainer(event);
        return true;
    }

    // ==================== DragSheetController.DragCallback ====================

    @Override
    public void onDragStart() {
        invoiceView.resetState();
    }

    @Override
    public void onExpand() {
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            dismissInvoiceAnimated();
        }
    }

    @Override
    public void onHide() {
        if (invoiceAmountBackground.getAlpha() > 0.0F) {
            invoiceAmountBackground.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (invoiceAmountContainer.getAlpha() > 0.0F) {
            invoiceAmountContainer.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (invoiceView.getAlpha() > 0.0F) {
            invoiceView.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() > 0.0F) {
            draggableContainer.animate().alpha(0.0F).setDuration(150L).start();
        }

        // The delay matches the 150 ms fade, so views are set to GONE only after they have become
        // transparent.
        new Handler().postDelayed(this::onHideAnimationEnd, 150L);
    }

    private void onHideAnimationEnd() {
        buildInvoiceCallback(false).onEnd();
    }

    /**
     * Fades every invoice view back to full opacity over 150 ms, then finalizes the visible state
     * through setInvoiceVisible(true).
     */
    @Override
    public void onDismiss() {
        if (invoiceAmountBackground.getAlpha() < 1.0F) {
            invoiceAmountBackground.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (invoiceAmountContainer.getAlpha() < 1.0F) {
            invoiceAmountContainer.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (invoiceView.getAlpha() < 1.0F) {
            invoiceView.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() < 1.0F) {
            draggableContainer.animate().alpha(1.0F).setDuration(150L).start();
        }

        new Handler().postDelayed(this::onShowAnimationEnd, 150L);
    }

    private void onShowAnimationEnd() {
        buildInvoiceCallback(true).onEnd();
    }

    @Override
    public void openMediaViewer(String token, final boolean openHistory) {
        ArrayList mediaItems = PhotoSelection.getInstance().getSelectedImages();
        ArrayList mediaList = (mediaItems != null) ? new ArrayList<>(mediaItems) : new ArrayList<>();

        MediaViewerActivity.start(this, openHistory ? createHistoryCallback(mediaList) : null, token);
    }

    private OrdersHistoryActivity.CloseCallback createHistoryCallback(List mediaItems) {
        return () -> applyMediaList(mediaItems);
    }

    private void applyMediaList(List mediaItems) {
        completionView.setMediaItems(mediaItems);
    }

    // ==================== View setup ====================

    public void loadPaymentOptions() {
        showUserDataWait();

        if (paymentOptionsView != null) {
            paymentOptionsView.showLoading();
        }

        Disposable disposable = ClientManager.getInstance()
                .loadList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsList, this::onPaymentOptionsError);

        compositeDisposable.add(disposable);
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so a launch without the extra behaves
     * like startNotReady.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                readyToProcess = data.getBoolean("readyToProcessState");
            }
        }
    }

    /**
     * The top bar is set up with a white background and then hidden. A click on it only closes the
     * bonus panel, through cancelGpaySubscription.
     */
    private void bindTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        BackgroundType backgroundType = BackgroundType.WHITE;
        topBarView.setBackgroundType(backgroundType);
        topBarView.setBackBackgroundType(backgroundType);
        topBarView.onContentReady();
        topBarView.setClickListener(this::onTopBarClicked);
        topBarView.setVisibility(View.GONE);
    }

    private void onTopBarClicked(View v) {
        cancelGpaySubscription();
    }

    /**
     * Picks the holo dark or light theme from ThemeUtils and disables cancel, so back cannot close
     * the dialog while a payment runs.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this, ThemeUtils.isDarkTheme() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    private void ensurePaymentOptionsView() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    /**
     * Syncs order history and then clears the tile cache, all on io. Errors are only logged. Used
     * as the close callback of OrdersHistoryActivity.
     */
    private void loadOrderCache() {
        Completable completable = OrderFormatter.getInstance().syncHistory()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearTileCache())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
        Disposable disposable = completable.subscribe(FinishOrderActivity::emptyAction, ErrorLogger.getInstance()::log);

        compositeDisposable.add(disposable);
    }

    private static void emptyAction() {
    }

    /**
     * Decides whether the next showPaymentContent logs the payment options event. With bonus
     * payment selected, it is true unless a card, SberPay, SBP or QR payment is pending.
     * Otherwise, cash, cashless, cash plus cashless or any pending payment make it false. Example:
     * useCash() true and no bonus gives false, while a plain card choice with nothing pending
     * gives true.
     */
    private void evaluatePaymentOptionsConfirm() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            showPaymentOptionsConfirm = false;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            showPaymentOptionsConfirm = false;
            return;
        }

        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            showPaymentOptionsConfirm = false;
            return;
        }

        // The bonus check comes first, so a bonus order that also uses cash can still get true
        // here.
        if (options.useBonus() && paymentManager.hasBonusPayment()) {
            showPaymentOptionsConfirm =
                    !paymentManager.isCardPaymentPending() &&
                            !paymentManager.isSberPayPending() &&
                            !paymentManager.isSbpPending() &&
                            !paymentManager.isQrPending();
            return;
        }

        if (options.useCash()) {
            showPaymentOptionsConfirm = false;
            return;
        }

        if (options.useCashless()) {
            showPaymentOptionsConfirm = false;
            return;
        }

        if (options.useCashlessAndCash()) {
            showPaymentOptionsConfirm = false;
            return;
        }

        if (paymentManager.isCardPaymentPending()) {
            showPaymentOptionsConfirm = false;
            return;
        }

        if (paymentManager.isSberPayPending()) {
            showPaymentOptionsConfirm = false;
            return;
        }

        if (paymentManager.isSbpPending()) {
            showPaymentOptionsConfirm = false;
            return;
        }

        if (paymentManager.isQrPending()) {
            showPaymentOptionsConfirm = false;
            return;
        }

        showPaymentOptionsConfirm = true;
    }

    /**
     * A missing order counts as owned, so owner-only branches still run when OrderManager2 has no
     * created order.
     */
    private boolean isOrderOwner() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order == null || order.isOrderOwner();
    }

    // ==================== Card payment logic ====================

    private void startCardPayment() {
        if (!cardPaymentPending) {
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (order != null) {
            cardPaymentStatusSubscription = paymentManager.getCardPaymentSingle(order, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(payment -> handleCardPaymentResult((CardPayment) payment), error -> handleCardPaymentError((Throwable) error));

            compositeDisposable.add(cardPaymentStatusSubscription);
        }
    }

    /**
     * Needs a current created order and the stored paymentId. The result goes through
     * handleCardPaymentResult like any other card status.
     */
    private void checkCardPaymentStatus() {
        Disposable disposable = PaymentManager.getInstance().getCardPaymentByIds(String.valueOf(OrderManager2.getInstance().getCreatedOrder().getOrderId()), paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handleCardPaymentResult((CardPayment) payment), error -> handleCardPaymentError((Throwable) error));

        compositeDisposable.add(disposable);
    }

    /**
     * Sends the code entered in CardAuthDialog for the stored paymentId. The response is handled
     * like any other card status.
     */
    private void confirmCardPayment(String confirmationCode) {
        Disposable disposable = PaymentManager.getInstance().confirmCardPayment(paymentId, confirmationCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handleCardPaymentResult((CardPayment) payment), error -> handleCardPaymentError((Throwable) error));

        compositeDisposable.add(disposable);
    }

    // ==================== Order loading ====================

    private void loadOrderData2() {
        // Prevents a second live subscription. Disposed or nulled subscriptions let a new one
        // start.
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }

        orderSubscription = OrderManager2.getInstance().observeOrder()
                .subscribeOn(Schedulers.io())
                .flatMap(order -> buildPaymentPublisher((CreatedOrder) order))
                .observeOn(AndroidSchedulers.mainThread())
                .map(order -> handleOrderState((CreatedOrder) order))
                .map(order -> handleAutoPaymentState((CreatedOrder) order))
                .filter(order -> shouldStartPaymentFlow((CreatedOrder) order))
                .observeOn(Schedulers.io())
                .flatMapSingle(order -> getCardPaymentFor((CreatedOrder) order))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> handleCardPaymentError((Throwable) error))
                .subscribe(payment -> handleCardPaymentResult((CardPayment) payment), error -> handleCardPaymentError((Throwable) error));

        compositeDisposable.add(orderSubscription);
    }

    private Publisher buildPaymentPublisher(CreatedOrder order) {
        return buildPaymentSource(order).toFlowable();
    }

    /**
     * Leaves the order unchanged unless options exist, a card id is found in the options or saved
     * for the order, and either the client uses a bank card or cardSum is above zero. Example:
     * card "x" saved, clientUseBankCard false, cardSum 0 passes the order through, while cardSum
     * 150 returns prepareCardPayment(order, "x", 150).
     */
    private Single buildPaymentSource(CreatedOrder order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();
        if (options == null) {
            return Single.just(order);
        }

        String useCard = paymentManager.getOptions().getUseCard();
        if (TextUtils.isEmpty(useCard)) {
            useCard = paymentManager.getSavedOrderCard(order.getOrderId());
            if (TextUtils.isEmpty(useCard)) {
                return Single.just(order);
            }
        }

        boolean clientUseBankCard = options.isClientUseBankCard();
        double cardSum = options.getCardSum();
        if (!clientUseBankCard && !(cardSum > 0.0)) {
            return Single.just(order);
        }
        return paymentManager.prepareCardPayment(order, useCard, cardSum);
    }

    /**
     * Reacts to the server's auto-payment outcome unless the hold was insufficient. Success closes
     * the screen opened with request code 525 and finishes payment. Failure closes it too, re-arms
     * the options confirm flag, and, if no manual payment has started, dismisses progress and
     * shows the family error to non-owners. The payment error message is then shown once, unless
     * auto pay is on.
     */
    private CreatedOrder handleAutoPaymentState(CreatedOrder order) {
        PaymentOptions options = PaymentManager.getInstance().getOptions();

        if (options.autoPaymentStateIsSuccess() && !options.isHoldInsufficient()) {
            finishActivity(525);
            finishPaymentSuccess();

        } else if (options.autoPaymentStateIsFailed() && !options.isHoldInsufficient()) {
            finishActivity(525);

            showPaymentOptionsConfirm = true;

            if (!paymentStarted) {
                dismissProgressDialog();

                if (!isOrderOwner()) {
                    showFamilyPaymentError();
                }
            }

            if (!cardErrorShown && !paymentStarted) {
                cardErrorShown = true;

                if (!PaymentManager.getInstance().isAutoPayEnabled()) {
                    showPaymentError();
                }
            }
        }

        // Remembers how this order was paid: for card pay, a key built from the order id and the
        // client login. A null key is ignored by saveUseCard. For Google Pay, a flag.
        if (order.isCardPayUsed()) {
            saveUseCard(buildPaymentReference());
        } else if (order.isGooglePayUsed()) {
            saveBonusFlag(true);
        }

        return order;
    }

    /**
     * Returns null when there is no order or the client login is null or empty.
     */
    private String buildPaymentReference() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String clientLogin = CityRepository.getInstance().getClientLogin();
        if (order != null && clientLogin != null && !clientLogin.isEmpty()) {
            return PaymentManager.getInstance().composeCardKey(String.valueOf(order.getOrderId()), clientLogin);
        }
        return null;
    }

    /**
     * Lets an emission fetch the card payment in two cases. Example: the server waits for
     * confirmation while a card payment is pending, or card payment is chosen and paymentPending
     * was set by a flow started since the last resume.
     */
    private boolean shouldStartPaymentFlow(CreatedOrder order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();

        boolean paymentCardSelected = paymentManager.isCardPaymentPending();
        boolean autoPaymentStateWaitingConfirm = options.autoPaymentStateIsWaitingConfirm();
        boolean isPaymentWay = options.useCard();

        return (autoPaymentStateWaitingConfirm && paymentCardSelected) || (isPaymentWay && paymentPending);
    }

    private static SingleSource getCardPaymentFor(CreatedOrder order) {
        return PaymentManager.getInstance().getCardPaymentCompletable(order, true);
    }

    /**
     * Clears the stored payment data and order state for the current order id. Does nothing
     * without an order.
     */
    private void resetOrderStates() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().clearPaymentData(order.getOrderId());
            OrderManager2.getInstance().resetOrderState(order.getOrderId());
        }
    }

    /**
     * Updates only views that have been laid out at least once, so views never attached are not
     * touched.
     */
    private void refreshVisibleViews() {
        if (paymentOptionsView != null && ViewCompat.isLaidOut(paymentOptionsView)) {
            paymentOptionsView.updateOptions();
        }

        if (paymentOptionsView != null && ViewCompat.isLaidOut(paymentOptionsView)) {
            paymentOptionsView.updateButtons();
        }

        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            completionView.updateCommission();
        }
    }

    /**
     * Decides, after the first order emission or a ready-state launch, whether to start
     * processing, only show progress, or do nothing. The checks run in order, and the first one
     * that returns stops evaluation.
     */
    private void refreshPaymentOptions() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();

        // An SBP session with no Google Pay, SberPay, QR or SBP activity yet leaves everything as
        // it is.
        boolean allZero = paymentManager.isSbpSession()
                && !options.useGooglePay()
                && !paymentManager.isSberPayPending()
                && !paymentManager.isQrPaymentStarted()
                && !paymentManager.isSbpStarted()
                && !paymentManager.isSbpCompleted();

        if (allZero) {
            return;
        }

        if (PaymentManager.getInstance().isPaymentInProgress()) {
            return;
        }

        // A cashless amount for an order not yet among the paid order ids starts processing at
        // once. Example: cashlessSum 200 and an id missing from getPaidOrderIds calls
        // startPaymentProcessing.
        if (options.getCashlessSum() != 0.0 && !isOrderInPendingList()) {
            startPaymentProcessing();
            return;
        }

        boolean purchaseTypeCardExist = paymentManager.hasPurchaseTypeCard();
        if (purchaseTypeCardExist && !options.useBonus()) {
            showPaymentProgress();
        }

        boolean cardPaySelected = options.isCardPaymentSystem();
        if (cardPaySelected && paymentManager.isCardPaymentStarted()) {
            return;
        }

        boolean gPaySelected = options.useGooglePay();
        boolean gPaySetSuccess = paymentManager.isGooglePaySucceeded();
        boolean gPayNotAllowed = !OrderManager2.getInstance().isGooglePayAllowed();
        boolean gPayBonus = options.useBonus();

        // Google Pay already succeeded, not allowed, or combined with bonus needs no action here.
        if ((gPaySelected && gPaySetSuccess) || (gPaySelected && gPayNotAllowed) || (gPaySelected && gPayBonus)) {
            return;
        }

        boolean sberActivationPending = paymentManager.isSberActivationPending();
        boolean sberPaySelected = paymentManager.isSberPaySelected();
        boolean qrPending = paymentManager.isQrPending();

        boolean finishOrderPrepared = paymentManager.isBonusOnlyPayment() || OrderManager2.getInstance().isOrderPrepaid();

        // Enters this block when none of SberPay activation, SberPay selection or pending QR
        // applies, or when the order is bonus-only or prepaid. Otherwise the method falls to the
        // final showPaymentProgress.
        if (!(sberActivationPending || sberPaySelected || qrPending) || finishOrderPrepared) {
            boolean qrSelected = paymentManager.isQrSelected() || paymentManager.isBonusOnlyPayment();
            boolean qrSetSuccess = paymentManager.isQrPaymentStarted();
            boolean sbpCompleted = PaymentManager.getInstance().isSbpCompleted();

            // Without QR or bonus-only: a started QR payment outside SberPay and SBP, or an
            // unfinished SBP payment, only shows progress.
            if (!qrSelected) {
                if (qrSetSuccess && !options.isSberPaymentSystem() && !options.isSbpPaymentSystem()) {
                    showPaymentProgress();
                } else if (options.isSbpPaymentSystem() && !sbpCompleted) {
                    showPaymentProgress();
                } else {
                    boolean bonusSelected = options.useBonus();
                    boolean bonusPayment = paymentManager.hasBonusPayment();
                    boolean gPay = options.useGooglePay();
                    boolean paymentSelectionAllowed = OrderManager2.getInstance().isPaymentSelectionAllowed();

                    boolean card = options.useCard();
                    boolean qr = options.isQrPaymentSystem();

                    // A pure bonus choice with no bonus payment recorded yet, no Google Pay, card
                    // or QR, and payment selection allowed starts processing.
                    if (bonusSelected && !bonusPayment && !gPay && paymentSelectionAllowed && !card && !qr) {
                        showPaymentProgress();
                        startPaymentProcessing();
                    }
                }
            } else if (!isOrderReadyToFinish() && options.useQR()) {
                showPaymentProgress();
                startPaymentProcessing();
            }
            return;
        }

        showPaymentProgress();
    }

    /**
     * True for state "finished". It is also true for a QR payment with cardSum above zero once the
     * state is "pay_type_defined" or "calc_completed". Example: "calc_completed" with cardSum 300
     * by QR gives true, and cardSum 0 gives false.
     */
    private boolean isOrderReadyToFinish() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        PaymentOptions options = PaymentManager.getInstance().getOptions();

        boolean result = false;

        if (order != null && options != null) {
            String orderState = order.getState();
            if (orderState != null) {
                if (orderState.equals("finished")) {
                    return true;
                }
                boolean qrPayment = options.getCardSum() > 0.0 && options.isQrPaymentSystem();
                boolean orderCompleted = orderState.equals("pay_type_defined") || orderState.equals("calc_completed");
                if (qrPayment && orderCompleted) {
                    result = true;
                }
            }
        }
        return result;
    }

    // ==================== Order state machine ====================

    private void subscribeCancelState() {
        if (completionView != null) {
            completionView.showCancelProgress();
            completionView.setListElementsClickable(false);
        }

        PaymentManager.getInstance().resetCancelState();

        cancelOrderSubscription = PaymentManager.getInstance().observeCancelState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isCancelled -> onCancelStateChanged((Boolean) isCancelled), error -> handleCancelFailure((Throwable) error));
    }

    /**
     * A false emission is ignored, so the progress stays until a true value arrives or
     * handleCancelFailure runs.
     */
    private void onCancelStateChanged(boolean isCancelled) {
        if (completionView != null && isCancelled) {
            completionView.hideCancelProgress();
            completionView.onOrderCancelled();
        }
    }

    /**
     * Runs for every order emission. The first emission resolves the payment state once. Later
     * steps refresh views, end bonus-only orders, warn once about an insufficient hold, show
     * completion when no bonus or payment is pending, alert once on cancellation, send non-owners
     * back to MainActivity, and show completion once the order is ready.
     */
    private CreatedOrder handleOrderState(CreatedOrder order) {
        if (!paymentStateResolved) {
            paymentStateResolved = true;
            resolvePaymentState();
            refreshPaymentOptions();
            startCardPaymentFromOrder();
        }

        // A finished order with a card commission refreshes the commission shown on the completion
        // view.
        if (order != null && order.isStateFinished() && completionView != null) {
            PaymentOptions options = PaymentManager.getInstance().getOptions();
            if (options != null && options.getCardCommission() > 0.0) {
                completionView.updateCommission();
            }
        }

        refreshVisibleViews();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();

        if (order != null && order.isStateCalcCompleted()) {
            double cardSum = options.getCardSum();
            boolean useCard = options.useCard();
            double totalSum = options.getTotalSum();
            double bonusSum = options.getBonusSum();

            // A card order fully covered by bonus skips card payment. Example: cardSum 0, bonusSum
            // 500 equal to totalSum 500, bonus-only, no QR starts processing and shows completion.
            if (useCard && cardSum <= 0.0 && bonusSum == totalSum
                    && paymentManager.isBonusOnlyPayment() && !options.isQrPaymentSystem()) {
                startPaymentProcessing();
                dismissProgressDialog();
                showCompletionView(null);
                return order;
            }
        }

        // The flag is set only after showHoldConfirmDialog, because that method returns without
        // showing anything once the flag is true.
        if (options.isHoldInsufficient() && !holdInsufficientWarningShown) {
            showHoldConfirmDialog();
            holdInsufficientWarningShown = true;
            showPaymentContent();
            clearOrderPaymentState();
            return order;
        }

        // Without bonus and with no payment in progress, completion appears once the payment type
        // is defined, the order is finished, or a cashless amount exists.
        if (!options.useBonus() && !PaymentManager.getInstance().isPaymentInProgress() &&
                options.getBonusSum() == 0.0 && !paymentManager.hasBonusPayment() &&
                (order.isStatePayTypeDefined() || order.isStateFinished()
                        || options.getCashlessSum() != 0.0)
        ) {
            showCompletionView(null);
        }

        // Shown once. The server's abort reason is used when present, otherwise a default message.
        // OK exits through onOrderFinishedAndExit.
        if (order.isStateCancelled() && !cancelledWarningShown) {
            cancelledWarningShown = true;

            String abortReason = order.getAbortReason();
            String alertMessage = TextUtils.isEmpty(abortReason)
                    ? getString(R.string.finish_order_cancelled_warning_msg)
                    : abortReason;

            new AlertDialogs.Builder(this)
                    .setTitle(R.string.finish_order_cancelled_warning_title)
                    .setMessage(alertMessage)
                    .setNeutralButton(R.string.app_ok, this::onOrderFinishedAndExit)
                    .setCancelable(false)
                    .show(AlertDialogs.Builder.defaultStyle());
        }

        // A non-owner leaves once the payment type is defined or the order is finished. Pending
        // crew type resets are applied before MainActivity opens.
        if (!isOrderOwner() && (order.isStatePayTypeDefined() || order.isStateFinished())) {
            if (CrewTypeManager.getInstance().hasPendingCrewReset()) {
                CrewTypeManager.getInstance().setPendingCrewReset(false);
                CrewTypeManager.getInstance().resetCrewTypes();
            }

            MainActivity.launch(this);
            resetOverlays();
            resetOrderSession();
            finish();
        }

        if (isOrderReadyToFinish()) {
            showCompletionView(null);
        }
        return order;
    }

    private void resetOverlays() {
        hidePaymentOverlays();
    }

    /**
     * Compares the decimal string of the current order id with the paid order ids. False without
     * an order.
     */
    private boolean isOrderInPendingList() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && OrderManager2.getInstance().getPaidOrderIds().contains(String.valueOf(order.getOrderId()));
    }

    /**
     * Resolves the current payment state and shows the appropriate view.
     */
    private void resolvePaymentState() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();

        // Flags and errors are reset first, so the checks below read fresh values.
        paymentManager.resetPaymentFlags();
        paymentManager.resetPaymentErrors();

        if (paymentManager.isSbpSession()) {
            paymentManager.restartSbpSession();
        }

        if (!orderManager.isOrderPrepaid() && !orderManager.isOrderClosed()) {
            boolean needsPaymentSetup = paymentManager.isSberPayPending() || paymentManager.isCardPaymentPending()
                    || paymentManager.isSbpPending() || paymentManager.isQrPending();

            if (needsPaymentSetup) {
                showPaymentContent();
                return;
            }
        }

        if (isOnlyCashPayment()) {
            showCompletionView(null);
            return;
        }

        if (isPaymentSumValid()) {
            showCompletionView(null);
            return;
        }

        boolean shouldShowCompletion = (paymentManager.isAutoPayEnabled()
                && !paymentManager.isPaymentInProgress()
                && !paymentManager.isSbpSession()
                && paymentManager.hasBonusPayment()
                && !options.isQrPaymentSystem()) || paymentManager.isOrderPaid()
                || orderManager.isOrderPrepaid() || orderManager.isOrderClosed();

        if (shouldShowCompletion) {
            showCompletionView(null);
        } else if (!isOrderOwner() && !options.useBonus() &&
                options.getCashlessSum() > 0.0 && options.getCardSum() == 0.0) {
            if (CrewTypeManager.getInstance().hasPendingCrewReset()) {
                CrewTypeManager.getInstance().setPendingCrewReset(false);
                CrewTypeManager.getInstance().resetCrewTypes();
            }
            MainActivity.launch(this);
            resetOrderSession();
            finish();
        } else {
            // QR mode is switched on before the view is shown, and only while the QR payment is
            // still open.
            if (options.isQrPaymentSystem() && paymentOptionsView != null && !isOrderReadyToFinish() && options.useQR()) {
                paymentOptionsView.setQrMode(true);
            }

            if (isOrderReadyToFinish()) {
                showCompletionView(null);
            } else {
                showPaymentContent();
            }
        }
    }

    /**
     * True when nothing needs online payment and the parts add up exactly. Example: bonus 0, cash
     * 100, cashless 200, card 0 against total 300 gives true. The comparison uses exact double
     * equality.
     */
    private boolean isPaymentSumValid() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        return options != null
                && !PaymentManager.getInstance().hasBonusPayment()
                && !options.isClientUseBankCard()
                && !options.isQrPaymentSystem()
                && !options.isGooglePaymentSystem()
                && !options.useBonus()
                && options.getBonusSum() + options.getCashSum() + options.getCashlessSum() + options.getCardSum()
                == options.getTotalSum();
    }

    /**
     * Checks whether the whole order is paid in cash.
     */
    private boolean isOnlyCashPayment() {
        // Example: cash 450 and total 450 with cashless, card and bonus at 0, no bank card, no
        // bonus choice and no card removal in progress gives true.
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        return options != null
                && !options.isClientUseBankCard()
                && !options.useBonus()
                && options.getCashlessSum() == 0.0
                && options.getCardSum() == 0.0
                && options.getBonusSum() == 0.0
                && options.getCashSum() > 0.0
                && options.getCashSum() == options.getTotalSum()
                && !PaymentManager.getInstance().isCardRemoving();
    }

    /**
     * Non-owners only see the flow end. Owners save the sums with updateSums(true, true) and then
     * go to finishPaymentSuccess or handlePaymentFailure.
     */
    private void startPaymentProcessing() {
        if (!isOrderOwner()) {
            finishPaymentFlow();
            return;
        }

        Analytics.getInstance().onPaymentStarted();

        Disposable disposable = PaymentManager.getInstance()
                .updateSums(true, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishPaymentSuccess, this::handlePaymentFailure);

        compositeDisposable.add(disposable);
    }

    /**
     * Order observation is stopped before the sums are saved. It restarts in
     * applyCashlessSelection, or on any error in onCashlessSelectionError.
     */
    private void startCashlessPayment() {
        if (!isOrderOwner()) {
            finishPaymentFlow();
            return;
        }

        disposeOrderSubscription();

        Disposable disposable = PaymentManager.getInstance()
                .updateSums(false, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyCashlessSelection, this::onCashlessSelectionError);

        compositeDisposable.add(disposable);
    }

    /**
     * orderSubscription was disposed and nulled at the start of the flow, so loadOrderData2's
     * guard allows a fresh subscription.
     */
    private void applyCashlessSelection() {
        boolean useCashless = PaymentManager.getInstance().getOptions().useCashless();
        PaymentManager.getInstance().setCashlessSelected(useCashless);
        disposeOrderSubscription();
        loadOrderData2();
    }

    private void onCashlessSelectionError(Throwable error) {
        // Any error, rejected or not, is shown and reloads the order.
        showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        ErrorLogger.getInstance().log(error);
        disposeOrderSubscription();
        loadOrderData2();
    }

    /**
     * A true value from observeOrderClosing runs the full exit, while false is ignored.
     */
    private void handleRefreshResult(Boolean result) {
        if (result) {
            onOrderFinishedAndExit();
        }
    }

    /**
     * Handles card payment status updates received for the current order.
     */
    private void handleCardPaymentStatus(CardPayment cardPayment) {
        if (cardPayment == null || cardPayment.getStatus() == null) {
            return;
        }

        if (!cardPayment.isTransactionInProgress()
                && !cardPayment.isWaitingConfirmation()
                && !cardPayment.isSuccessful()
                && !cardPayment.isFailed()) {
            dismissProgressDialog();
            disposeCardPayment();
        } else {
            showPaymentProgress();
            handleCardPaymentResult(cardPayment);
        }
    }

    /**
     * Resumes status handling only when PaymentManager reports a card payment for the current
     * order. Runs on the first order emission.
     */
    private void startCardPaymentFromOrder() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.hasCardPayment(createdOrder)) {
            return;
        }

        cardPaymentStatusSubscription = paymentManager.getCardPaymentSingle(createdOrder, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handleCardPaymentStatus((CardPayment) payment), error -> handleCardPaymentError((Throwable) error));

        compositeDisposable.add(cardPaymentStatusSubscription);
    }

    /**
     * Runs when the sharing screen closes, so a rating request can follow sharing.
     */
    private void checkRatingPrompt() {
        PromoCodeManager promoCodeManager = PromoCodeManager.getInstance();

        if (promoCodeManager.shouldAskRating() && promoCodeManager.isRatingDue()) {
            showRatingDialog();
        }
    }

    // ==================== Payment action handlers ====================

    /**
     * Requests Google Pay payment data for the tips amount.
     */
    @Override
    public void requestGPayLoad() {
        // Needs a positive award amount from the completion view and a client builder. A null
        // request JSON stops here. The result returns to onActivityResult with request code 47.
        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (awardAmount > 0.0) {
            PaymentsClientFactory gPayFactoryClient = PaymentManager.getInstance().getClientBuilder();
            PaymentsClient client = PaymentManager.getInstance().getGooglePayClient();
            if (gPayFactoryClient != null) {
                JsonElement jsonRequest = gPayFactoryClient.createPaymentDataRequest(awardAmount);
                if (jsonRequest == null) {
                    return;
                }
                AutoResolveHelper.resolveTask(client.loadPaymentData(PaymentDataRequest.fromJson(jsonRequest.toString())), this, 47);
            }
        }
    }

    /**
     * Handles card addition errors and reopens the card input screen.
     */
    private void onCardAddError(Throwable error) {
        AddCardActivity.startWithAuthPath(this, null);
        ErrorLogger.getInstance().log(error);
    }

    @Override
    public void onTipsSubmitted(final double tipsSum, final String cardUseKey) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (TextUtils.isEmpty(cardUseKey)) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (tipsSum <= 0.0) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setTipsProgress(true);
        }

        // Reset so that a WAITING_CONFIRM status for these tips opens the confirmation screen
        // once.
        waitingConfirmationHandled = false;

        Disposable disposable = getDeviceInfo()
                .flatMap(deviceInfo -> createTipsCompletable(paymentManager, cardUseKey, tipsSum, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(transaction -> handleTipsTransaction((TipsTransaction) transaction), error -> handleTipsError((Throwable) error));

        compositeDisposable.add(disposable);
    }

    private static SingleSource createTipsCompletable(PaymentManager paymentManager, String cardId, double sum, DeviceInfo deviceInfo) {
        return paymentManager.createTipsCompletable(cardId, sum);
    }

    @Override
    public void onBonusSelected() {
        topBarView.setVisibility(View.VISIBLE);
        setTopBarTitle(R.string.select_payment_options_bonus);
        trackPaymentDistributionOpen();
    }

    @Override
    public void hideTopBar() {
        topBarView.setVisibility(View.GONE);
    }

    @Override
    public void onPayClicked() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (!options.useCash() && !options.useCashless() && !options.useCashlessAndCash()
                && !options.useBonusForTripWholeAmount()) {
            if (options.useSberPay()) {
                waitingConfirmationHandled = false;
                startSberPayFlow();
            } else if (options.useCard()) {
                waitingConfirmationHandled = false;
                startGPayFlow();
            } else if (options.useGooglePay()) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(false);
                }
                requestGooglePayment();
            }
        } else {
            showPaymentProgress();
            startPaymentProcessing();
        }
    }

    /**
     * Clears every subscription added to compositeDisposable. The separate Disposable fields keep
     * their references.
     */
    private void cancelPendingSubscription() {
        compositeDisposable.clear();
    }

    /**
     * Needs the options view. Closes the bonus panel and hides the top bar only when the panel is
     * open.
     */
    private void cancelGpaySubscription() {
        if (paymentOptionsView.isBonusPanelShown()) {
            paymentOptionsView.hideBonusPanel();
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the cached history before loading, so the lookup in handleOrderHistory uses fresh
     * data. Does nothing without a last followed order.
     */
    @Override
    public void onRequestHistory() {
        if (OrderManager2.getInstance().getLastFollowedOrder() != null) {
            OrderFormatter.getInstance().setCachedHistory(null);
            Disposable disposable = OrderFormatter.getInstance().loadHistory()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(items -> handleOrderHistory((List<OrdersHistoryItem>) items), this::onHistoryError);

            compositeDisposable.add(disposable);
        }
    }

    /**
     * A generic error shows a message. A null error or message, the message "104", or a rejected
     * error shows completion instead. Progress is dismissed and the error logged in every case.
     */
    private void handlePaymentFailure(Throwable error) {
        if (error != null
                && error.getMessage() != null
                && !error.getMessage().equals("104")
                && !PaymentManager.getInstance().isRejectedError(error)) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        } else {
            showCompletionView(null);
        }

        dismissProgressDialog();

        ErrorLogger.getInstance().log(error);
    }

    @Override
    public void showErrorResId(int resId) {
        showViewMessage(rootView, resId, false);
    }

    @Override
    public void showNegativeFeedbackDialog(final BaseActivity.Action saveAction) {
        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.negative_feedback_comment_dialog_msg)
                .setNeutralButton(R.string.set_comment, () -> invokeCallback(saveAction))
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private static void invokeCallback(BaseActivity.Action saveAction) {
        if (saveAction != null) {
            saveAction.execute();
        }
    }

    @Override
    public void adjustSoftInputForOrder() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void setSoftInputAdjustPan() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    // ==================== Payment process status ====================

    private void processReadyState() {
        if (!paymentStateResolved) {
            resolvePaymentState();
        }
        refreshPaymentOptions();
    }

    /**
     * Clears pending subscriptions, then asks the server for the order state once. The response
     * updates the options before completion is shown, and an error shows completion without
     * options.
     */
    private void completeOrderFlow() {
        if (!isOrderOwner()) {
            if (CrewTypeManager.getInstance().hasPendingCrewReset()) {
                CrewTypeManager.getInstance().setPendingCrewReset(false);
                CrewTypeManager.getInstance().resetCrewTypes();
            }
            MainActivity.launch(this);
            resetOrderSession();
            finish();
        }

        cancelPendingSubscription();

        OrderManager2 manager = OrderManager2.getInstance();
        CreatedOrder createdOrder = manager.getCreatedOrder();

        if (createdOrder != null) {
            orderStateSubscription = manager.requestOrderState(createdOrder.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> handleOrderStateResponse((OrderForStateResponse) response), this::onPaymentError);
        } else {
            showCompletionView(null);
        }
    }

    /**
     * Disposes and nulls a live subscription so loadOrderData2 can subscribe again. A disposed
     * subscription keeps its reference, which the guard in loadOrderData2 also accepts.
     */
    private void disposeOrderSubscription() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    private void clearPaymentDevice() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            paymentManager.getOptions().setDeviceInfo(null);
            paymentManager.setDeviceInfo(null);
        }
    }

    /**
     * Marks the payment type unchanged, then refreshes the options from the bill, auto-payment
     * data and client name before building the completion view.
     */
    private void handleOrderStateResponse(OrderForStateResponse value) {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options != null) {
            options.setPaymentTypeUnChanged();
            options.updateFromNewState(value.getBill(), value.getAutoPayment(), value.getClientName());
        }
        showCompletionView(options);
    }

    /**
     * Each call builds a new completion view, attaches it and clears progress. It then clears the
     * stored Google Pay transaction, device, order cache and storage, logs analytics, stops card
     * and order observation, ends an SBP session, and starts watching for the order to close.
     */
    private void showCompletionView(PaymentOptions options) {
        if (!isOrderOwner()) {
            if (CrewTypeManager.getInstance().hasPendingCrewReset()) {
                CrewTypeManager.getInstance().setPendingCrewReset(false);
                CrewTypeManager.getInstance().resetCrewTypes();
            }

            MainActivity.launch(this);
            resetOrderSession();
            finish();
        }

        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(options);
        completionView.setListener(this);

        completionView.initContent();

        attachViewByIdSafely(R.id.finish_order_content_container, completionView);
        dismissProgressDialog();

        // The client list loads 500 ms later, and its result may offer sharing or rating.
        new Handler().postDelayed(this::loadOrderHistory, 500L);

        clearGPayTransaction();
        clearPaymentDevice();
        clearOrderCache();
        clearOrderStorage();

        trackOrderFinish();
        trackBonusConfirmed();
        disposeCardPayment();
        trackQrPayment();
        trackSbpPayment();
        // Stopping the order stream keeps later emissions from running handleOrderState over the
        // completion view.
        disposeOrderSubscription();

        if (PaymentManager.getInstance().isSbpSession()) {
            PaymentManager.getInstance().finishSbpSession();
        }

        Analytics.getInstance().onOrderCompleted();

        subscribePaymentUpdates();
    }

    /**
     * Clears the order sums stored for payment.
     */
    private void clearOrderPaymentFlags() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().clearOrderTotals(order.getOrderId());
            PaymentManager.getInstance().clearOrderBonusStatus(order.getOrderId());
        }
    }

    /**
     * Runs when the funds screen closes. Reloads payment options only while the options view
     * exists.
     */
    private void onFundsReturned() {
        if (paymentOptionsView != null) {
            loadPaymentOptions();
        }
    }

    /**
     * Stores the paid order id, or 0 without an order, before clearing the payment state for that
     * order.
     */
    private void clearOrderPaymentState() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        PaymentManager.getInstance().saveLastPaidOrderId(order != null ? order.getOrderId() : 0L);
        PaymentManager.getInstance().clearPaymentState(order);
    }

    /**
     * Loads the client list, and a non-null result goes to handleFinishEvents. Errors are only
     * logged.
     */
    private void loadOrderHistory() {
        Disposable disposable = ClientManager.getInstance().loadList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> handleFinishEvents((List) items), FinishOrderActivity::logError);

        compositeDisposable.add(disposable);
    }

    /**
     * Sets a finish time only when the order has none, formatting the current date in the order's
     * time zone, or in TaxophoneTimeZone.CURRENT when none is known.
     */
    private void ensureFinishTime() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            return;
        }

        String finishTime = createdOrder.getFinishTime();
        if (finishTime == null || finishTime.isEmpty()) {
            TaxophoneTimeZone timeZone = OrderManager2.getInstance().getTimeZone();
            if (timeZone == null) {
                timeZone = TaxophoneTimeZone.CURRENT;
            }
            String formattedTime = DateUtils.formatDate(new Date(), timeZone);
            OrderManager2.getInstance().setFinishTime(formattedTime);
        }
    }

    /**
     * Sharing takes precedence. Rating is asked here only when sharing is not due, and
     * checkRatingPrompt may ask it after sharing closes.
     */
    private void handleFinishEvents(List items) {
        if (items != null) {
            PromoCodeManager promoCodeManager = PromoCodeManager.getInstance();
            if (promoCodeManager.shouldOfferSharing() && promoCodeManager.isSharingDue()) {
                startSharing();
            } else if (promoCodeManager.shouldAskRating() && promoCodeManager.isRatingDue()) {
                showRatingDialog();
            }
        }
    }

    /**
     * Subscribes at most once per activity, because the field is cleared only in onDestroy.
     */
    private void subscribePaymentUpdates() {
        if (refreshSubscription == null) {
            ensureFinishTime();
            refreshSubscription = OrderManager2.getInstance().observeOrderClosing()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> handleRefreshResult((Boolean) result), ErrorLogger.getInstance()::log);
        }
    }

    private void refreshCompletionView() {
        if (completionView != null) {
            completionView.refreshAward();
        }
    }

    /**
     * Brings the completion view back to the award step and scrolls to it, so the user can send
     * the tips again.
     */
    private void retryTips() {
        if (completionView != null) {
            completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
            completionView.scrollToView(completionView);
        }
    }

    // ==================== Show payment content ====================

    private void showPaymentContent() {
        if (!isOrderOwner()) {
            showPaymentLoading();
        }

        attachViewByIdSafely(R.id.finish_order_content_container, paymentOptionsView);

        if (showPaymentOptionsConfirm) {
            showPaymentOptionsConfirm = false;

            Analytics.getInstance().onPaymentOptionsShown();
            logPaymentOptionsOpen();

            startDelayTimer();
        }
    }

    private void showPaymentContentWithFailure() {
        showPaymentContent();
        showPaymentFailureAlert();
    }

    /**
     * Each call creates a new Handler and posts the runnable that sets the confirm flag back to
     * true after 750 ms.
     */
    private void startDelayTimer() {
        delayedRunnable = this::enablePaymentOptionsConfirm;

        delayHandler = new Handler();
        delayHandler.postDelayed(delayedRunnable, 750L);
    }

    private void enablePaymentOptionsConfirm() {
        showPaymentOptionsConfirm = true;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Removes the pending runnable only when both handler and runnable are set, then drops both
     * references.
     */
    private void cancelPendingRunnable() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    /**
     * Ids above zero are recorded through saveOrderIds before OrderManager2 removes the order.
     */
    private void clearOrderCache() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null && order.getOrderId() > 0L) {
            PaymentManager.getInstance().saveOrderIds(String.valueOf(order.getOrderId()));
            OrderManager2.getInstance().removeOrder(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Ends payment for a non-owner. It hides overlays, shows success unless the order was cash
     * only, and clears state. MainActivity opens after 750 ms so the message can be seen.
     */
    private void finishPaymentFlow() {
        dismissProgressDialog();
        hidePaymentOverlays();
        if (!isOnlyCashPayment()) {
            showViewMessage(rootView, R.string.activity_finish_order_payment_success, false);
        }

        clearOrderPaymentState();
        hideUserDataWait();
        cancelPendingSubscription();

        paymentStarted = false;
        new Handler().postDelayed(this::returnToMain, 750L);
    }

    /**
     * Applies a pending crew type reset before returning to MainActivity.
     */
    private void returnToMain() {
        if (CrewTypeManager.getInstance().hasPendingCrewReset()) {
            CrewTypeManager.getInstance().setPendingCrewReset(false);
            CrewTypeManager.getInstance().resetCrewTypes();
        }
        MainActivity.launch(this);
        finish();
    }

    // ==================== Card payment flow ====================

    private void showPaymentProgress() {
        if (completionView != null &&
                completionView.isAttachedToWindow() &&
                completionView.isShown()) {
            return;
        }
        if (progressDialog != null && !progressDialog.isShowing() && isOrderOwner()) {
            progressDialog.show();
        }
    }

    private void showPaymentError() {
        showViewMessage(rootView, R.string.activity_finish_order_payment_error, false);
    }

    /**
     * Progress is dismissed unless a payment is running. The alert shows only after the hold
     * warning has appeared and its dialog has been closed, which clears
     * paymentFailureAlertPending. Example: at start, pending is true and nothing shows; after the
     * hold dialog is closed, the next failure shows the alert.
     */
    private void showPaymentFailureAlert() {
        if (!paymentStarted) {
            dismissProgressDialog();
        }
        if (!holdInsufficientWarningShown) {
            return;
        }
        if (paymentFailureAlertPending) {
            return;
        }

        new AlertDialogs.Builder(this)
                .setTitle(R.string.finish_order_activity_payment_failure_title)
                .setMessage(R.string.finish_order_activity_payment_failure)
                .setNeutralButton(R.string.available_crews_status_cancel_order_dialog_negative_button, this::onPaymentFailureDialogClosed)
                .setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private void onPaymentFailureDialogClosed() {
        paymentFailureAlertPending = false;
    }

    /**
     * Always dismisses progress first, then shows the dialog only if the hold warning flag is
     * still false.
     */
    private void showHoldConfirmDialog() {
        dismissProgressDialog();
        if (holdInsufficientWarningShown) {
            return;
        }

        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.finish_order_activity_hold_confirm_wait)
                .setNeutralButton(R.string.app_ok, this::onHoldConfirmDialogClosed)
                .setCancelable(false)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private void onHoldConfirmDialogClosed() {
        paymentFailureAlertPending = false;
    }

    /**
     * Shows the progress overlay and hides the family error parts. showFamilyPaymentError does the
     * reverse over the same shadow.
     */
    private void showPaymentLoading() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingProgressMsg.setVisibility(View.VISIBLE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    private void showFamilyPaymentError() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.VISIBLE);
        familyPaymentErrorHeader.setVisibility(View.VISIBLE);
        familyPaymentErrorMsg.setVisibility(View.VISIBLE);
    }

    private void showUserDataWait() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.VISIBLE);
        }
    }

    private void hideUserDataWait() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.GONE);
        }
    }

    private void hidePaymentOverlays() {
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);

        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    /**
     * Clears route, crew, chat, address and extras for orders with an id above zero.
     * clearOrderCacheAndSession clears driver data instead of chat data.
     */
    private void clearOrderStorage() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder != null && createdOrder.getOrderId() > 0L) {
            OrderManager2.getInstance().clearOrderRoute();
            OrderManager2.getInstance().clearCrewData();
            OrderManager2.getInstance().clearChatData();
            OrderManager2.getInstance().clearAddressData();
            OrderManager2.getInstance().clearOrderExtras();
        }
    }

    /**
     * Runs after a Google Pay token is stored. The amount is the card sum if positive, else the
     * cash sum if positive, else total minus bonus. Example: card 0, cash 0, total 500, bonus 120
     * gives 380. The chain goes from createSberPayCompletable to a Google Pay payment, to a card
     * payment for that transaction's card, to the saved card payment, and errors go to
     * handleOrderLoadError.
     */
    private void startGPayPayment() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getOptions();

        saveBonusFlag(true);

        double sumToPay = paymentOptions.getCardSum() > 0.0 ? paymentOptions.getCardSum()
                : paymentOptions.getCashSum() > 0.0 ? paymentOptions.getCashSum()
                : paymentOptions.getTotalSum() - paymentOptions.getBonusSum();

        showPaymentProgress();
        double finalSumToPay = sumToPay;
        gpayPaymentSubscription = paymentManager.createSberPayCompletable(order, false)
                .toFlowable()
                .filter(card -> ((CardPayment) card).canInitiateTransaction())
                .flatMap(card -> createGpayPaymentSingle(paymentManager, (CardPayment) card))
                .flatMap(transaction -> createGpayCardSource(finalSumToPay, (GpayTransaction) transaction))
                .flatMap(card -> createCardPaymentCompletable(paymentManager, order, (CardPayment) card))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handleCardPaymentResult((CardPayment) payment), error -> handleOrderLoadError((Throwable) error));

        compositeDisposable.add(gpayPaymentSubscription);
        // The flow flags are set right after subscribing, which marks this attempt as started and
        // pending.
        cardErrorShown = false;
        paymentStarted = true;
        paymentPending = true;
        cardPaymentPending = true;
    }

    /**
     * Removes the Google Pay transaction from the options and from PaymentManager storage for the
     * current order id.
     */
    private void clearGPayTransaction() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();

        if (order != null) {
            paymentManager.getOptions().setGPayTransaction(null);
            paymentManager.clearOrderTransaction(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Re-enables the history button so the user can try again.
     */
    private void onHistoryError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    /**
     * Charges the card chosen in the options. The card is saved for the order first and an empty
     * id shows an error. A payment id already pending for the order is checked instead of starting
     * a new one. The amount is the card sum if positive, else the cash sum, and an insufficient
     * hold forces the cash sum. Example: card 250 and cash 180 give 250, and the same sums with an
     * insufficient hold give 180.
     */
    private void startGPayFlow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getOptions();

        String cardId = paymentOptions.getUseCard();
        saveUseCard(cardId);
        saveBonusFlag(false);

        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }

        showPaymentProgress();

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String pendingPaymentId = paymentManager.getOrderPaymentStatus(order != null ? order.getOrderId() : 0L);

        if (!TextUtils.isEmpty(pendingPaymentId)) {
            this.paymentId = pendingPaymentId;
            checkCardPaymentStatus();
            return;
        }

        double amount = paymentOptions.getCardSum() > 0.0 ? paymentOptions.getCardSum() : paymentOptions.getCashSum();
        if (paymentOptions.isHoldInsufficient()) {
            amount = paymentOptions.getCashSum();
        }

        // Bonus covers the card part, so the cash part is charged to the card
        double finalAmount = amount == 0.0 &&
                paymentOptions.useBonus() &&
                paymentOptions.getBonusSum() > 0.0 &&
                (paymentManager.isCardPaymentStarted() || paymentManager.isGooglePaySucceeded())
                ? paymentOptions.getCashSum() : amount;

        // The card payment is created for cardId and then re-read as the saved payment for the
        // order. Results and errors go to the shared card handlers.
        cardPaymentSubscription = paymentManager.createSberPayCompletable(order, false)
                .toFlowable()
                .filter(card -> ((CardPayment) card).canInitiateTransaction())
                .flatMap(card -> createCardSourceForPayment(cardId, finalAmount, (CardPayment) card))
                .flatMap(card -> createCardPaymentStepThree(paymentManager, order, (CardPayment) card))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handleCardPaymentResult((CardPayment) payment), error -> handleCardPaymentError((Throwable) error));

        compositeDisposable.add(cardPaymentSubscription);
        paymentPending = true;
        cardErrorShown = false;
        paymentStarted = true;
        cardPaymentPending = true;
    }

    private Publisher createCardSourceForPayment(String cardId, double finalAmount, CardPayment card) {
        return createCardSource(cardId, finalAmount);
    }

    private static Publisher createCardPaymentStepThree(PaymentManager paymentManager, CreatedOrder order, CardPayment card) {
        return paymentManager.getSavedCardPaymentSingle(order, true);
    }

    /**
     * Prepares the card and amount the same way as startGPayFlow, but the chain first gets a
     * Google Pay transaction and pays with that transaction's card id. Errors go to
     * handleGpayError.
     */
    private void startSberPayFlow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getOptions();

        String cardId = paymentOptions.getUseCard();
        saveUseCard(cardId);
        saveBonusFlag(false);

        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }

        showPaymentProgress();

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String pendingPaymentId = paymentManager.getOrderPaymentStatus(order != null ? order.getOrderId() : 0L);

        if (!TextUtils.isEmpty(pendingPaymentId)) {
            this.paymentId = pendingPaymentId;
            checkCardPaymentStatus();
            return;
        }

        double amount = paymentOptions.getCardSum() > 0.0 ? paymentOptions.getCardSum() : paymentOptions.getCashSum();
        if (paymentOptions.isHoldInsufficient()) {
            amount = paymentOptions.getCashSum();
        }

        final double finalAmount = amount == 0.0 &&
                paymentOptions.useBonus() &&
                paymentOptions.getBonusSum() > 0.0 &&
                (paymentManager.isCardPaymentStarted() || paymentManager.isGooglePaySucceeded())
                ? paymentOptions.getCashSum() : amount;

        showPaymentProgress();

        gpayPaymentSubscription = paymentManager.createSberPayCompletable(order, false)
                .toFlowable()
                .filter(card -> ((CardPayment) card).canInitiateTransaction())
                .flatMap(card -> createGpayTransactionSingle(paymentManager, (CardPayment) card))
                .flatMap(transaction -> createSberCardSource(finalAmount, (GpayTransaction) transaction))
                .flatMap(card -> createCardPaymentStepOne(paymentManager, order, (CardPayment) card))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handleCardPaymentResult((CardPayment) payment), error -> handleGpayError((Throwable) error));

        compositeDisposable.add(gpayPaymentSubscription);

        paymentPending = true;
        cardErrorShown = false;
        paymentStarted = true;
        cardPaymentPending = true;
    }

    // ==================== Card handling ====================

    private void handleCardPaymentResult(CardPayment card) {
        if (card == null) {
            showPaymentContentWithFailure();
            cancelCardSubscription();
            disposeGpayPayment();
            return;
        }

        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getOptions();

        if (card.isWaitingConfirmation() && !waitingConfirmationHandled) {
            waitingConfirmationHandled = true;
            handleCardConfirmation(card);
        } else if (card.isSuccessful() && !paymentOptions.isHoldInsufficient()) {
            finishActivity(525);
            finishActivity(351);
            paymentOptions.setGPayTransaction(null);

            startPaymentProcessing();

            cancelCardSubscription();
            disposeGpayPayment();
            disposeCardPayment();

            cardPaymentPending = false;

            paymentManager.clearPaymentState(order);
        } else if (card.isFailed()) {
            finishActivity(525);
            finishActivity(351);

            showPaymentContentWithFailure();
            cancelCardSubscription();
            disposeGpayPayment();
            disposeCardPayment();

            cardPaymentPending = false;

            paymentManager.clearPaymentState(order);

            dismissProgressDialog();

            if (!cardErrorShown) {
                cardErrorShown = true;
                showPaymentError();
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            clearGPayTransaction();
            clearPaymentDevice();

            showPaymentError();

        } else if (card.isTransactionInProgress()) {
            paymentManager.markTransactionInProgress(order);
        }

        String commission = card.getCommission();
        if (!TextUtils.isEmpty(commission)) {
            try {
                paymentOptions.updateCommission(Double.parseDouble(commission));
            } catch (NumberFormatException ignored) {
                // Commission value is optional
            }
        }
    }

    /**
     * Keeps the payment id for the follow-up call. "amount" opens CardAuthDialog, whose result
     * comes back in onCardPaymentConfirmed. "web_form" stores the confirmation path and opens
     * PaymentAuthActivity. Any other value only stores the id.
     */
    private void handleCardConfirmation(CardPayment card) {
        paymentId = card.getPaymentId();

        String confirmation = card.getConfirmation();
        if ("amount".equals(confirmation)) {
            CardAuthDialog cardAuthDialog = new CardAuthDialog();
            cardAuthDialog.setListener(this);
            cardAuthDialog.setCancelable(false);
            cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(confirmation)) {
            PaymentManager.getInstance().setLastCardId(card.getConfirmationPath());
            PaymentAuthActivity.start(this);
        }
    }

    @Override
    public void onCardPaymentConfirmed(final String confirmationValue) {
        confirmCardPayment(confirmationValue);
    }

    @Override
    public void onCardAddedWithAmount(final double amount, final String cardDetails) {
        if (TextUtils.isEmpty(cardDetails)) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (amount <= 0.0) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setTipsProgress(true);
        }

        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardDetails = cardDetails;

        Disposable disposable = PaymentManager.getInstance()
                .refillWithSberPay(cardInfo, cardDetails, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(transaction -> handleCashlessTransaction((CashlessTransaction) transaction), error -> handleTipsError((Throwable) error));

        compositeDisposable.add(disposable);
    }

    @Override
    public void onDialogHidden() {
        dismissProgressDialog();
    }

    @Override
    public void onCardAuthCancelled() {
        dismissProgressDialog();
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::onFundsReturned);
    }

    @Override
    public void onSplitPaymentRequested(final double cash, final double terminal, final double online, final double bonus) {
        showPaymentProgress();

        requestSplitPayment(cash, terminal, online, bonus, this::onSplitPaymentSaved);
    }

    private void onSplitPaymentSaved() {
        dismissProgressDialog();
        showPaymentContent();
    }

    /**
     * A rejected error stops order observation and completes the order through the server state.
     * Other errors are logged and shown as a distribution error.
     */
    private void onSplitPaymentError(Throwable error) {
        dismissProgressDialog();
        if (!PaymentManager.getInstance().isRejectedError(error)) {
            ErrorLogger.getInstance().log(error);
            showViewMessage(rootView, R.string.activity_finish_order_distribution_error, false);
        } else {
            disposeOrderSubscription();
            completeOrderFlow();
        }
    }

    @Override
    public void onOrderFinishedAndExit() {
        OrderManager2.getInstance().resetCurrentOrder();
        OrderManager2.getInstance().resetOrderState();
        OrderManager2.getInstance().resetOrderTimers();
        PaymentManager.getInstance().resetOptions();
        PaymentManager.getInstance().clearCardCache();

        Analytics.getInstance().onOrderClosed();
        hideUserDataWait();
        clearOrderPaymentFlags();
        cancelPendingSubscription();
        clearOrderCache();
        trackTipsApplied();
        resetOrderStates();
        AppPrefs.getInstance().resetOrderPreferences();
        PaymentManager.getInstance().setOrderFinished(true);

        if (CrewTypeManager.getInstance().hasPendingCrewReset()) {
            CrewTypeManager.getInstance().setPendingCrewReset(false);
            CrewTypeManager.getInstance().resetCrewTypes();
        }
        clearOrderCache();
        MainActivity.launch(this);
        finish();
    }

    /**
     * Clears everything tied to the order session, including a running SBP session and the
     * PaymentManager session, when a non-owner is sent back to MainActivity.
     */
    private void resetOrderSession() {
        clearGPayTransaction();
        clearPaymentDevice();
        clearOrderCache();
        clearOrderCacheAndSession();
        disposeCardPayment();
        disposeOrderSubscription();
        if (PaymentManager.getInstance().isSbpSession()) {
            PaymentManager.getInstance().finishSbpSession();
        }
        hideUserDataWait();
        cancelPendingSubscription();
        resetOrderStates();
        AppPrefs.getInstance().resetOrderPreferences();
        PaymentManager.getInstance().setOrderFinished(true);
        PaymentManager.getInstance().clearSession();
    }

    private void clearOrderCacheAndSession() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder != null && createdOrder.getOrderId() > 0L) {
            OrderManager2.getInstance().clearOrderRoute();
            OrderManager2.getInstance().clearCrewData();
            OrderManager2.getInstance().clearDriverData();
            OrderManager2.getInstance().clearAddressData();
            OrderManager2.getInstance().clearOrderExtras();
        }
    }

    // ==================== Card selection result ====================

    private void handleCardSelected(String accountId, CommonCard cardInfo) {
        CardForGate cardForGate = (cardInfo instanceof CardForGate) ? (CardForGate) cardInfo : null;

        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            if (cardForGate.getAuthorizationPath() != null && !cardForGate.getAuthorizationPath().isEmpty()) {
                IntentLauncher.openUrl(this, cardForGate.getAuthorizationPath(), ErrorLogger.getInstance());
                PaymentManager.getInstance().setBonusApplied(true);
            }
        } else {
            AddCardActivity.startWithAuthPath(this, accountId);
        }
    }

    @Override
    public void onAddCardRequested(String accountId) {
        if (accountId != null && !accountId.isEmpty()) {
            AddCardActivity.startWithAuthPath(this, accountId);
        } else {
            CardForGate selectInfo = new CardForGate("", "", "", "");
            Disposable disposable = PaymentManager.getInstance().registerSberCard(selectInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cardInfo -> handleCardSelected(accountId, (CommonCard) cardInfo), error -> onCardAddError((Throwable) error));
            compositeDisposable.add(disposable);
        }
    }

    @Override
    public void showInvoiceWithAnimation() {
        invoiceTransitioning = true;

        invoiceAmountContainer.setAlpha(0.0F);
        invoiceAmountContainer.setVisibility(View.VISIBLE);
        invoiceAmountBackground.setAlpha(0.0F);
        invoiceAmountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0.0F);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceView.setAlpha(0.0F);
        invoiceView.setVisibility(View.VISIBLE);

        attachViewById(R.id.invoice_amnt_container, invoiceView);

        dragController.showAnimated(buildTouchParams(null, true));
    }

    /**
     * Starts the hide animation. The end callback calls setInvoiceVisible(false), which clears
     * invoiceTransitioning.
     */
    public void dismissInvoiceAnimated() {
        invoiceTransitioning = true;
        dragController.hideAnimated(buildTouchParams(null, false));
    }

    /**
     * Finalizes an animation. Visible sets every alpha to 1. Hidden resets invoiceView, empties
     * its container and hides the views. Both clear invoiceTransitioning and re-enable
     * interception.
     */
    private void setInvoiceVisible(final boolean visible) {
        if (visible) {
            invoiceAmountBackground.setAlpha(1.0F);
            invoiceAmountContainer.setAlpha(1.0F);
            invoiceView.setAlpha(1.0F);
            draggableContainer.setAlpha(1.0F);
            invoiceVisible = true;
        } else {
            invoiceView.resetState();

            clearViewGroup(invoiceAmountContainer);

            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0.0F);
            invoiceAmountContainer.setAlpha(0.0F);
            invoiceView.setAlpha(0.0F);
            invoiceVisible = false;
        }
        invoiceTransitioning = false;

        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Passes the screen height then the top margin when showInitial is true, and the reverse when
     * false. Example: screen 2000 px and margin 120 give 2000 then 120 for show, and 120 then 2000
     * for hide. The end callback sets the invoice visible or hidden to match showInitial.
     */
    private DragSheetController.DragViews buildTouchParams(MotionEvent touchEvent, boolean showInitial) {
        int initialMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);

        return new DragSheetController.DragViews(
                invoiceAmountBackground,
                invoiceAmountContainer,
                invoiceView,
                draggableContainer,
                showInitial ? ScreenUtils.getScreenHeight() : initialMargin,
                !showInitial ? ScreenUtils.getScreenHeight() : initialMargin,
                touchEvent,
                buildInvoiceCallback(showInitial)
        );
    }

    private PropertyAnimator.AnimationEndListener buildInvoiceCallback(final boolean visible) {
        return () -> setInvoiceVisible(visible);
    }

    // ==================== Payment error handling ====================

    private void handleCardPaymentError(Throwable error) {
        if (!isOrderOwnerValid()) {
            return;
        }

        cancelCardSubscription();
        disposeGpayPayment();
        dismissProgressDialog();

        ErrorLogger.getInstance().log(error);

        if (!cardErrorShown) {
            cardErrorShown = true;
            showPaymentError();
        }

        clearOrderPaymentState();
        paymentStarted = false;

        if (paymentOptionsView != null) {
            paymentOptionsView.setPayButtonState(true);
        }

        cardPaymentPending = false;
    }

    /**
     * Clears the Google Pay transaction and device before the common card error handling.
     */
    private void handleOrderLoadError(Throwable throwable) {
        if (isOrderOwnerValid()) {
            clearGPayTransaction();
            clearPaymentDevice();
            handleCardPaymentError(throwable);
        }
    }

    /**
     * Clears only the Google Pay transaction before the common card error handling.
     */
    private void handleGpayError(Throwable error) {
        if (isOrderOwnerValid()) {
            clearGPayTransaction();
            handleCardPaymentError(error);
        }
    }

    // ==================== Navigation ====================

    private void onPaymentOptionsList(Object items) {
        if (paymentOptionsView != null) {
            paymentOptionsView.onClientsLoaded();
        }
        hideUserDataWait();
    }

    private void onPaymentOptionsError(Throwable error) {
        if (paymentOptionsView != null) {
            paymentOptionsView.onClientsLoadFailed();
        }
        hideUserDataWait();

        ErrorLogger.getInstance().log(error);
    }

    private void updatePaymentButtons() {
        if (paymentOptionsView != null) {
            paymentOptionsView.updateButtons();
        }
    }

    // ==================== Lifecycle ====================

    @Override
    protected void onResume() {
        super.onResume();

        paymentPending = false;

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isSbolOpened() || paymentManager.isBankAppOpened()) {
            if (completionView != null && completionView.isCancelRequested()) {
                subscribeCancelState();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.updateOptions();
                paymentOptionsView.reloadCards();
            }

            paymentManager.setBonusApplied(false);
            paymentManager.setBankAppOpened(false);
        }

        checkConnection();
        // Registered on resume and unregistered in onPause, so connection callbacks arrive only
        // while the screen is in the foreground.
        registerConnectionListener();
        trackScreenView();
    }

    @Override
    protected void onPause() {
        unregisterConnectionListener();
        super.onPause();
    }

    /**
     * Disposes the composite, the delayed runnable and the two subscriptions kept outside the
     * composite, and clears the news cache info.
     */
    @Override
    protected void onDestroy() {
        cancelPendingSubscription();
        cancelPendingRunnable();

        if (orderStateSubscription != null) {
            orderStateSubscription.dispose();
            orderStateSubscription = null;
        }

        if (refreshSubscription != null) {
            refreshSubscription.dispose();
            refreshSubscription = null;
        }

        NewsManager.getInstance().setCacheInfo(null, null);

        super.onDestroy();
    }

    @Override
    protected void onConnectionLost() {
        if (!isOrderOwnerValid()) {
            showOfflineBanner();
            cancelCardSubscription();
            disposeGpayPayment();
            disposeCardPayment();
        }
    }

    @Override
    protected void onConnectionRestored() {
        if (isOrderOwnerValid()) {
            loadOrderData2();
            startCardPayment();
            hideOfflineBanner();
        }
    }

    /**
     * Stops the cancel observation, unlocks the list and the tips progress, and shows an error
     * message.
     */
    private void handleCancelFailure(Throwable throwable) {
        if (cancelOrderSubscription != null) {
            cancelOrderSubscription.dispose();
            cancelOrderSubscription = null;
        }

        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setTipsProgress(false);
            completionView.hideCancelProgress();
        }

        ErrorLogger.getInstance().log(throwable);
        showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    /**
     * Marks sharing as shown and logs it. checkRatingPrompt runs when the sharing screen closes.
     */
    private void startSharing() {
        sharingStarted = true;
        PromoCodeManager.getInstance().markSharingShown();
        Analytics.getInstance().onSharingShown();
        SharingActivity.start(this, SharingActivity.Source.ORDER_FINISH, this::checkRatingPrompt);
    }

    /**
     * Shown at most once per activity. An IllegalStateException while showing the dialog is
     * logged.
     */
    private void showRatingDialog() {
        if (!ratingDialogShown) {
            ratingDialogShown = true;
            try {
                new AlertDialogs.Builder(this)
                        .setTitle(R.string.rate_app_dialog_title)
                        .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                        .setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onRateLater)
                        .setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onRateDeclined)
                        .setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onRateAccepted)
                        .setCancelable(false)
                        .show(AlertDialogs.Builder.defaultStyle());
            } catch (IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    // ==================== Configuration ====================

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppPrefs.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO: {
                    AppPrefs.getInstance().setDarkThemeEnabled(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                }

                case Configuration.UI_MODE_NIGHT_YES: {
                    AppPrefs.getInstance().setDarkThemeEnabled(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                }
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                AppPrefs.getInstance().setDarkThemeEnabled(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppPrefs.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                AppPrefs.getInstance().setDarkThemeEnabled(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        ThemeHelper.refresh();

        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    public void onBackPressed() {
        // Ignore back while the invoice is animating
        if (invoiceTransitioning) {
            return;
        }
        if (invoiceVisible) {
            dismissInvoiceAnimated();
            return;
        }
        if (paymentOptionsView != null && paymentOptionsView.isBonusPanelShown()) {
            paymentOptionsView.hideBonusPanel();
            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }
        } else if (completionView != null && completionView.isAwardPanelShown()) {
            completionView.closeAwardPanel();
        } else {
            pendingBackAction = null;
            super.onBackPressed();
        }
    }

    // ==================== Activity result handling ====================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 525 && resultCode == RESULT_OK) {
            checkCardPaymentStatus();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            if (completionView != null && completionView.isCancelRequested()) {
                subscribeCancelState();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.reloadCards();
            }
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String token = getToken(paymentData);
                // Card info is stored before the token check. A missing token re-enables the pay
                // button instead of paying.
                PaymentManager.getInstance().getOptions().setgPayCardInfo(getCardInfo(paymentData));

                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    PaymentManager.getInstance().getOptions().setgPayToken(token);

                    startGPayPayment();
                } else if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            PaymentData paymentData = PaymentData.getFromIntent(data);
            String token = getToken(paymentData);

            if (paymentData != null && !TextUtils.isEmpty(token)) {
                handleGpayToken(token, paymentData);
            }
        }
    }

    // ==================== Tips payment handling ====================

    /**
     * Pays the tips with the Google Pay token.
     */
    public void handleGpayToken(String token, PaymentData paymentData) {
        // Rejects an empty token, missing payment data or a non-positive award amount with a
        // message. Otherwise it locks the tips controls and refills by Google Pay for the award
        // amount.
        if (TextUtils.isEmpty(token)) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (paymentData == null) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (awardAmount <= 0.0) {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setTipsProgress(true);
        }

        PaymentOptions.GpayCardInfo cardInfo = getCardInfo(paymentData);

        Disposable disposable = PaymentManager.getInstance().refillWithGpay(cardInfo, token, awardAmount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(transaction -> handleCashlessTransaction((CashlessTransaction) transaction), error -> handleTipsError((Throwable) error));

        compositeDisposable.add(disposable);
    }

    /**
     * onContentReady is called again so the top bar picks up the new title.
     */
    private void setTopBarTitle(int titleResId) {
        topBarView.setTitle(getString(titleResId));
        topBarView.onContentReady();
    }

    /**
     * Polls the tips transaction status.
     */
    private void startTipsPolling(String transactionId) {
        if (!TextUtils.isEmpty(transactionId)) {
            tipsTransactionSubscription = PaymentManager.getInstance()
                    .getTipsSingle(transactionId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(transaction -> handleTipsPollingResult((TipsTransaction) transaction), error -> handleTipsError((Throwable) error));

            compositeDisposable.add(tipsTransactionSubscription);
        }
    }

    /**
     * Success closes the screen opened with 351, stops the stream, shows success and saves the
     * tips amount. Failed or cancelled close the award panel and show the error dialog. Any other
     * status, including null, only opens the confirmation screen for WAITING_CONFIRM with both
     * confirmation fields set, once per attempt.
     */
    private void handleTipsPollingResult(TipsTransaction transaction) {
        if (transaction == null) {
            return;
        }

        BaseTransaction.Status status = transaction.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            finishActivity(351);
            if (tipsTransactionSubscription != null) {
                tipsTransactionSubscription.dispose();
                tipsTransactionSubscription = null;
            }
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setTipsProgress(false);
                completionView.showTipsSuccess();
                completionView.setAwardLinkClickable(false);
            }
            saveAwardAmount();
        } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
            if (status == BaseTransaction.Status.WAITING_CONFIRM
                    && !TextUtils.isEmpty(transaction.getConfirmation())
                    && !TextUtils.isEmpty(transaction.getConfirmationPath()) && !waitingConfirmationHandled) {
                waitingConfirmationHandled = true;
                PaymentManager.getInstance().setLastCardId(transaction.getConfirmationPath());
                PaymentAuthActivity.startForTips(this);
            }
        } else {
            finishActivity(351);
            if (tipsTransactionSubscription != null) {
                tipsTransactionSubscription.dispose();
                tipsTransactionSubscription = null;
            }
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setTipsProgress(false);
                completionView.closeAwardPanel();
                completionView.setAwardLinkClickable(true);
            }
            showCancelErrorDialog();
        }
    }

    /**
     * Shows a tips payment failure dialog.
     */
    private void showCancelErrorDialog() {
        new AlertDialogs.Builder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.tips_error_dialog_message)
                .setNeutralButton(R.string.chat_msg_send_error_repeat, this::retryTips)
                .setPositiveButton(R.string.user_photo_select_dialog_negative, this::refreshCompletionView)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    /**
     * Disposes and nulls the stream only while it is live. An already-disposed reference is kept.
     */
    private void cancelCardSubscription() {
        if (cardPaymentSubscription != null && !cardPaymentSubscription.isDisposed()) {
            cardPaymentSubscription.dispose();
            cardPaymentSubscription = null;
        }
    }

    private void disposeGpayPayment() {
        if (gpayPaymentSubscription != null && !gpayPaymentSubscription.isDisposed()) {
            gpayPaymentSubscription.dispose();
            gpayPaymentSubscription = null;
        }
    }

    private void disposeCardPayment() {
        if (cardPaymentStatusSubscription != null && !cardPaymentStatusSubscription.isDisposed()) {
            cardPaymentStatusSubscription.dispose();
            cardPaymentStatusSubscription = null;
        }
    }

    /**
     * Records the current order id as the last finished order when the screen opens.
     */
    private void storeOrderId() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            OrderManager2.getInstance().setLastFinishedOrderId(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * An empty card id or a missing order saves nothing.
     */
    private void saveUseCard(String cardId) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (!TextUtils.isEmpty(cardId) && order != null) {
            PaymentManager.getInstance().saveUsedCard(order.getOrderId(), cardId);
        }
    }

    /**
     * Stores whether Google Pay paid the current order. Does nothing without an order.
     */
    private void saveBonusFlag(boolean googlePayUsed) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().saveGooglePayUsed(order.getOrderId(), googlePayUsed);
        }
    }

    @Override
    public void onPaymentTypeSelected(final PaymentOptionsListView.PaymentType type) {
        if (type == null) {
            return;
        }

        switch (type) {
            case CASH: {
                PaymentManager.getInstance().setCashSelected(true);

                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(false);
                }
                startCashlessPayment();
                break;
            }

            case CASHLESS: {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(false);
                }
                startCashlessPayment();
                PaymentManager.getInstance().setCashSelected(false);
                break;
            }

            case QR: {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(true);
                }
                startCashlessPayment();
                PaymentManager.getInstance().setCashSelected(false);
                break;
            }

            case CARD:
            case GP: {
                new Handler().postDelayed(this::updatePaymentButtons, 500L);
                startCashlessPayment();
                PaymentManager.getInstance().setCashSelected(false);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Logs "not_now" both as a rating action and as an on_rating_dialog_show event.
     */
    private void onRateLater() {
        trackNotNow();
        trackRatingAction("not_now");
    }

    /**
     * Tries the store app first, then the web page of the same package. If neither resolves, a
     * message is shown.
     */
    public void openPlayStore() {
        PackageManager manager = getPackageManager();
        String packageName = getPackageName();

        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);

        if (marketIntent.resolveActivity(manager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(manager) != null) {
            startActivity(webIntent);
        } else {
            showViewMessage(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    public void onRatingNever() {
        PromoCodeManager.getInstance().disableRatingRequests();
        Analytics.getInstance().logRatingAction("do_not_ask");
    }

    public void onRateNow() {
        PromoCodeManager.getInstance().disableRatingRequests();
        openPlayStore();
        Analytics.getInstance().logRatingAction("rate_now");
    }

    private void onRateDeclined() {
        onRatingNever();
        trackRatingAction("not_rate");
    }

    private void onRateAccepted() {
        onRateNow();
        trackRatingAction("rate_app");
    }

    public void trackNotNow() {
        Analytics.getInstance().logRatingAction("not_now");
    }

    /**
     * Logs an on_rating_dialog_show event with the action. A null or empty action is not logged.
     */
    private void trackRatingAction(String action) {
        if (action != null && !action.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            Analytics.getInstance().logEvent("on_rating_dialog_show", bundle);
        }
    }

    /**
     * Pending subscriptions are cleared before completeOrderFlow, so no earlier payment callback
     * runs after completion starts. Then the success message shows unless the order was cash only.
     */
    private void finishPaymentSuccess() {
        cancelPendingSubscription();
        dismissProgressDialog();

        completeOrderFlow();

        if (!isOnlyCashPayment()) {
            showViewMessage(rootView, R.string.activity_finish_order_payment_success, false);
        }
        clearOrderPaymentState();

        hideUserDataWait();

        Analytics.getInstance().onPaymentSucceeded();
        paymentStarted = false;
    }

    /**
     * Runs from showCompletionView and logs only for QR payments. Needs the payment options to be
     * present.
     */
    private void trackQrPayment() {
        if (PaymentManager.getInstance().getOptions().isQrPaymentSystem()) {
            Analytics.getInstance().logEvent("on_pay_by_qr", new Bundle());
        }
    }

    private void trackSbpPayment() {
        if (PaymentManager.getInstance().getOptions().isSbpPaymentSystem()) {
            Analytics.getInstance().logEvent("on_pay_by_sbp", new Bundle());
        }
    }

    private void trackScreenView() {
        Analytics.getInstance().logScreenView(this, NavigationScreens.FINISH_ORDER, getClass(), new Bundle());
    }

    /**
     * Logs on_tips_applied when the first requirement state whose id matches the default
     * requirement for the crew type has a value above zero, or else when a stored tips amount is
     * above zero. Example: states [id 7 with 50] and default id 7 count as applied. The logged sum
     * is the completion view's award amount, or 0 without that view.
     */
    private void trackTipsApplied() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }

        CrewType crewType = getCrewType();
        if (crewType == null) {
            return;
        }

        Requirement tipsRequirement = RequirementsManager.getInstance().getDefaultRequirement(crewType);
        if (tipsRequirement == null) {
            return;
        }

        List<RequirementState> requirementStates = order.getRequirements();
        boolean tipsRequirementApplied = false;

        if (requirementStates != null && !requirementStates.isEmpty()) {
            for (RequirementState state : requirementStates) {
                if (state == null) {
                    continue;
                }
                if (state.getId() == tipsRequirement.getRequirementId()) {
                    if (state.getNumberValue() != null && state.getNumberValue() > 0.0) {
                        tipsRequirementApplied = true;
                    }
                    break;
                }
            }
        }

        if (!tipsRequirementApplied) {
            tipsRequirementApplied = OrderManager2.getInstance().getTipsAmount() > 0.0;
        }

        if (!tipsRequirementApplied) {
            return;
        }

        double tipsSum = 0.0;
        if (completionView != null) {
            tipsSum = completionView.getAwardAmount();
        }

        Bundle bundle = new Bundle();
        bundle.putDouble("sum", tipsSum);
        Analytics.getInstance().logEvent("on_tips_applied", bundle);
    }

    /**
     * Looks up the crew type by the order's crew group id. Null without an order.
     */
    private CrewType getCrewType() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            return CrewTypeManager.getInstance().getCrewType(crewGroupId);
        }
        return null;
    }

    private void trackBonusConfirmed() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();

        if (options != null && options.getBonusSum() > 0.0) {
            Analytics.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    /**
     * Logs the total cost and a referral code: a valid referral info comes first, then a stored
     * code, each cleared after use, else the literal "null". first_launch is logged as a string,
     * and the events are flushed at once.
     */
    private void trackOrderFinish() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putDouble("cost", options.getTotalSum());

        ReferralInfo referralInfo = ConfigManager.getInstance().getReferralInfo();
        if (referralInfo != null && referralInfo.isValid()) {
            bundle.putString("referral_code", referralInfo.getCode());
            ConfigManager.getInstance().clearReferralInfo();
        } else if (!TextUtils.isEmpty(ConfigManager.getInstance().getReferralCode())) {
            bundle.putString("referral_code", ConfigManager.getInstance().getReferralCode());
            ConfigManager.getInstance().clearReferralCode();
        } else {
            bundle.putString("referral_code", "null");
        }

        if (ConfigManager.getInstance().isFirstLaunch()) {
            bundle.putString("first_launch", "true");
        } else {
            bundle.putString("first_launch", "false");
        }

        Analytics.getInstance().logEvent("on_order_finish", bundle);
        Analytics.getInstance().flush();
    }

    private void trackPaymentDistributionOpen() {
        Analytics.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    private void logPaymentOptionsOpen() {
        Analytics.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    // ==================== Error handling ====================

    private Single getDeviceInfo() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String deviceId = paymentManager.getDeviceId(this);

        if (paymentManager.isBisysPayment() && paymentManager.getDeviceInfo() == null) {
            return paymentManager.getDeviceInfoSingle(deviceId);
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Any error when reading the order state is logged and completion is shown without fresh
     * options.
     */
    private void onPaymentError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        showCompletionView(null);
    }

    /**
     * Unlocks the tips controls and the award link, then offers a retry through the error dialog.
     */
    private void handleTipsError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setTipsProgress(false);
            completionView.setAwardLinkClickable(true);
        }

        showCancelErrorDialog();
    }

    /**
     * A family account of a simple user pays through the gate owner's id with
     * createSplitPaymentSingle. A client id of 0 or below, missing client info, or a missing order
     * falls back to a normal card payment.
     */
    private Flowable createCardSource(String accountId, double sum) {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        String holderId = clientInfo.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().createSplitPaymentSingle(holderId, accountId, sum);
                    }
                    return PaymentManager.getInstance().createCardPaymentSingleFor(accountId, sum);
                }
            }
        }

        return PaymentManager.getInstance().createCardPaymentSingleFor(accountId, sum);
    }

    /**
     * Adapters for the flatMap steps: each ignores its CardPayment argument and uses the upstream
     * emission only to trigger the next request.
     */
    private Publisher createGpayCardSource(double sum, GpayTransaction transaction) {
        return createCardSource(transaction.getCardId(), sum);
    }

    private Publisher createSberCardSource(double sum, GpayTransaction transaction) {
        return createCardSource(transaction.getCardId(), sum);
    }

    private static Publisher createCardPaymentCompletable(PaymentManager paymentManager, CreatedOrder order, CardPayment card) {
        return paymentManager.getSavedCardPaymentSingle(order, true);
    }

    private static Publisher createCardPaymentStepOne(PaymentManager paymentManager, CreatedOrder order, CardPayment card) {
        return paymentManager.getSavedCardPaymentSingle(order, true);
    }

    private static Publisher createGpayTransactionSingle(PaymentManager paymentManager, CardPayment card) {
        return paymentManager.getGpayTransactionCompletable().toFlowable();
    }

    private static Publisher createGpayPaymentSingle(PaymentManager paymentManager, CardPayment card) {
        return paymentManager.getGpayPaymentCompletable().toFlowable();
    }

    /**
     * Saves the award amount for the current order only when it is above zero.
     */
    private void saveAwardAmount() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;

        if (order != null && awardAmount > 0.0) {
            OrderManager2.getInstance().saveTipsAmount(order.getOrderId(), awardAmount);
        }
    }

    // ==================== Tips transaction handling ====================

    /**
     * Processes tips payment responses and updates the UI accordingly.
     */
    private void handleTipsTransaction(TipsTransaction response) {
        if (response == null) {
            return;
        }

        BaseTransaction.Status status = response.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            finishActivity(351);
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setTipsProgress(false);
                completionView.showTipsSuccess();
                completionView.setAwardLinkClickable(false);
            }
            saveAwardAmount();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            finishActivity(351);
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setTipsProgress(false);
                completionView.closeAwardPanel();
                completionView.setAwardLinkClickable(true);
            }
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(response.getConfirmation()) && !TextUtils.isEmpty(response.getConfirmationPath())
                    && !waitingConfirmationHandled) {
                waitingConfirmationHandled = true;
                PaymentManager.getInstance().setLastCardId(response.getConfirmationPath());
                PaymentAuthActivity.startForTips(this);
            }
            saveAwardAmount();
        } else {
            startTipsPolling(response.getPaymentId());
        }
    }

    /**
     * Handles a tips refill by Google Pay or card details. Unlike tips transactions, it closes no
     * auth screen, and WAITING_CONFIRM opens PaymentAuthActivity.start without the
     * once-per-attempt guard.
     */
    private void handleCashlessTransaction(CashlessTransaction response) {
        if (response == null) {
            return;
        }

        BaseTransaction.Status status = response.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setTipsProgress(false);
                completionView.showTipsSuccess();
                completionView.setAwardLinkClickable(false);
            }
            saveAwardAmount();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setTipsProgress(false);
                completionView.setAwardLinkClickable(true);
            }
            showCancelErrorDialog();
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(response.getConfirmation()) && !TextUtils.isEmpty(response.getConfirmationPath())) {
                PaymentManager.getInstance().setLastCardId(response.getConfirmationPath());
                PaymentAuthActivity.start(this);
            }
        } else {
            startTipsPolling(response.getPaymentId());
        }
    }

    /**
     * Finds the history item for the last followed order, hands it to the completion view and to
     * OrderFormatter, and opens history with loadOrderCache as the close callback. The history
     * button is re-enabled in every case.
     */
    private void handleOrderHistory(List<OrdersHistoryItem> historyItems) {
        if (historyItems != null && !historyItems.isEmpty()) {
            CreatedOrder createdOrder = OrderManager2.getInstance().getLastFollowedOrder();
            if (createdOrder == null) {
                return;
            }

            long orderId = createdOrder.getOrderId();
            OrdersHistoryItem model = null;
            for (OrdersHistoryItem item : historyItems) {
                if (item != null && item.getOrderId() == orderId) {
                    completionView.setCurrentHistoryItem(item);
                    model = item;
                    break;
                }
            }

            if (model != null) {
                OrderFormatter.getInstance().setSelectedItem(model);
                OrdersHistoryActivity.start(this, true, this::loadOrderCache);
            }
        }

        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    /**
     * Lets requestSplitPayment take a method reference, and callback::run adapts it to the Rx
     * completion action.
     */
    private interface Callback {
        void run();
    }

    /**
     * Saves the cash, terminal, online and bonus parts with the Google Pay flag false. Errors go
     * to onSplitPaymentError.
     */
    private void requestSplitPayment(double cash, double terminal, double online, double bonus, Callback callback) {
        Disposable disposable = PaymentManager.getInstance()
                .updateSumsAndGpay(cash, terminal, online, bonus, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::run, this::onSplitPaymentError);

        compositeDisposable.add(disposable);
    }
}
