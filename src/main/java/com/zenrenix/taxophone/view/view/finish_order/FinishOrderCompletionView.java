package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.order_finish.AwardView;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.OverscrollDisabledLayout;
import config.ConfigManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import photos.PhotoSelection;

/**
 * The finish screen once the order is paid: the trip's statistics, the rating, the photos chosen
 * for the feedback, the tips panel (an award for the driver, paid by a stored card, Google Pay or
 * SberPay) and the button that closes the order. Requests go to the screen through
 * {@link Listener}.
 */
public class FinishOrderCompletionView extends OverscrollDisabledLayout
        implements NewOrderStatisticsView.StatisticsListener, AwardView.PaymentListener {

    /** What the view shows below the statistics. */
    public enum DisplayMode {
        /** The rating, the photos and the award link. */
        STATISTICS,
        /** The tips panel. */
        AWARD
    }

    public interface Listener {
        /** The photo at the path is to be shown; with openHistory the chosen photos come back. */
        void openMediaViewer(String token, boolean openHistory);

        /** Google Pay is to be asked for the tips amount. */
        void requestGPayLoad();

        /** The tips are to be paid by the stored card with the key. */
        void onTipsSubmitted(double tipsSum, String cardUseKey);

        /** The order's history entry is to be opened (details, feedback). */
        void onRequestHistory();

        /** The message (a string resource) is to be shown. */
        void showErrorResId(int resId);

        /** A low rating: the user is offered to say why; saveAction opens the comment. */
        void showNegativeFeedbackDialog(BaseActivity.Action saveAction);

        /** An input opened: the window should resize above the keyboard. */
        void adjustSoftInputForOrder();

        /** The input closed: the window pans again. */
        void setSoftInputAdjustPan();

        /** The order is done with and the screen is to close. */
        void onOrderFinishedAndExit();

        /** The tips are to be paid by SberPay on the number given. */
        void onCardAddedWithAmount(double amount, String cardDetails);

        /** A card is to be added first; the path is the bank's authorization page, or null. */
        void onAddCardRequested(String accountId);
    }

    /** Ratings up to this many stars count as negative. */
    private static final int NEGATIVE_RATING = 3;

    private final NestedScrollView scrollView;
    private final LinearLayout scrollContent;
    private final NewOrderStatisticsView statisticsView;
    private final View feedbackGroup;
    private final RatingBar ratingBar;
    private final LinearLayout photosContainer;
    private final TextView awardLink;
    private final AwardView awardView;
    private final TextView tipsSuccessView;
    private final TextView cancelLink;
    private final ProgressBar cancelProgress;
    private final TextView cancelledView;
    private final Button actionButton;
    private final ProgressBar actionProgress;
    private final Button doneButton;

    private Listener listener;
    private DisplayMode displayMode = DisplayMode.STATISTICS;
    private boolean cancelRequested;
    private boolean tipsPaid;
    private List<String> mediaItems = new ArrayList<>();
    private Disposable cancelSubscription;

    public FinishOrderCompletionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_finish_order_completion, this, true);
        scrollView = findViewById(R.id.finish_completion_scroll);
        scrollContent = findViewById(R.id.finish_completion_content);
        statisticsView = findViewById(R.id.finish_completion_statistics);
        feedbackGroup = findViewById(R.id.finish_completion_feedback);
        ratingBar = findViewById(R.id.finish_completion_rating);
        photosContainer = findViewById(R.id.finish_completion_photos);
        awardLink = findViewById(R.id.finish_completion_award_link);
        awardView = findViewById(R.id.finish_completion_award);
        tipsSuccessView = findViewById(R.id.finish_completion_tips_success);
        cancelLink = findViewById(R.id.finish_completion_cancel_link);
        cancelProgress = findViewById(R.id.finish_completion_cancel_progress);
        cancelledView = findViewById(R.id.finish_completion_cancelled);
        actionButton = findViewById(R.id.finish_completion_action_button);
        actionProgress = findViewById(R.id.finish_completion_action_progress);
        doneButton = findViewById(R.id.finish_completion_done_button);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLastLoadedPaymentOptions(PaymentOptions options) {
        statisticsView.setLastLoadedPaymentOptions(options);
    }

    /**
     * Binds the statistics, the rating, the photos, the award link and the buttons. The listener
     * and the options must be set first.
     */
    public void initContent() {
        statisticsView.setListener(this);
        statisticsView.setHistoryButtonEnabled(Boolean.FALSE);
        awardView.setListener(this);

        ratingBar.setRating(Math.max(OrderManager2.getInstance().getFeedbackRating(), 0));
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser) {
                onRated(Math.round(rating));
            }
        });
        feedbackGroup.setVisibility(OrderManager2.getInstance().isFeedbackEnabled() ? VISIBLE : GONE);
        setMediaItems(PhotoSelection.getInstance().getSelectedImages());

        awardLink.setOnClickListener(v -> setDisplayMode(DisplayMode.AWARD));
        awardLink.setVisibility(awardView.getTips() != null ? VISIBLE : GONE);

        cancelLink.setOnClickListener(v -> requestCancel());
        cancelLink.setVisibility(canCancelOrder() ? VISIBLE : GONE);
        cancelProgress.setVisibility(GONE);
        cancelledView.setVisibility(GONE);

        actionButton.setOnClickListener(v -> onActionClick());
        doneButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOrderFinishedAndExit();
            }
        });
        setActionButtonInProgress(false);
        setDisplayMode(DisplayMode.STATISTICS);
    }

    @Override
    protected void onContentReady() {
        if (displayMode == DisplayMode.AWARD) {
            awardView.onContentReady();
        }
    }

    // ==================== Display mode ====================

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        boolean award = mode == DisplayMode.AWARD;
        awardView.setVisibility(award && !tipsPaid ? VISIBLE : GONE);
        awardLink.setVisibility(!award && !tipsPaid && awardView.getTips() != null ? VISIBLE : GONE);
        actionButton.setVisibility(award && !tipsPaid ? VISIBLE : GONE);
        if (award) {
            awardView.hideTransferConfirmed();
            awardView.onContentReady();
            if (listener != null) {
                listener.adjustSoftInputForOrder();
            }
        } else if (listener != null) {
            listener.setSoftInputAdjustPan();
        }
    }

    public boolean isAwardPanelShown() {
        return displayMode == DisplayMode.AWARD;
    }

    public void closeAwardPanel() {
        setDisplayMode(DisplayMode.STATISTICS);
    }

    /** Scrolls so the view shows; a view outside the scrolled content scrolls to the bottom. */
    public void scrollToView(View target) {
        if (target != null && target != this && isInScrollContent(target)) {
            int top = 0;
            View view = target;
            while (view != scrollContent) {
                top += view.getTop();
                view = (View) view.getParent();
            }
            final int scrollTo = top;
            scrollView.post(() -> scrollView.smoothScrollTo(0, scrollTo));
        } else {
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    private boolean isInScrollContent(View view) {
        Object parent = view.getParent();
        while (parent instanceof View) {
            if (parent == scrollContent) {
                return true;
            }
            parent = ((View) parent).getParent();
        }
        return false;
    }

    // ==================== Statistics ====================

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        statisticsView.setCurrentHistoryItem(item);
    }

    public void setHistoryButtonEnabled(Boolean enabled) {
        statisticsView.setHistoryButtonEnabled(enabled);
    }

    /** Rebinds the statistics with the current options, whose card commission may have changed. */
    public void updateCommission() {
        statisticsView.setLastLoadedPaymentOptions(PaymentManager.getInstance().getOptions());
        statisticsView.onContentReady();
    }

    @Override
    public void onStatisticsAction() {
        if (listener != null) {
            listener.onRequestHistory();
        }
    }

    // ==================== Rating and photos ====================

    private void onRated(int rating) {
        OrderManager2.getInstance().saveRating(rating);
        OrderManager2.getInstance().markFeedbackChanged(true);
        if (rating > 0 && rating <= NEGATIVE_RATING && listener != null) {
            // The comment is written in the order's history entry.
            listener.showNegativeFeedbackDialog(this::onStatisticsAction);
        }
    }

    /** The photos chosen for the feedback, as thumbnails; a tap shows the photo. */
    public void setMediaItems(List mediaItems) {
        this.mediaItems = new ArrayList<>();
        if (mediaItems != null) {
            for (Object item : mediaItems) {
                if (item instanceof String && !TextUtils.isEmpty((String) item)) {
                    this.mediaItems.add((String) item);
                }
            }
        }
        photosContainer.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.finish_completion_photo_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.finish_completion_photo_margin);
        for (String path : this.mediaItems) {
            ImageView photo = new ImageView(getContext());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bitmap = PhotoSelection.getInstance().loadBitmap(path);
            if (bitmap != null) {
                photo.setImageBitmap(bitmap);
            } else {
                photo.setImageResource(R.drawable.finish_completion_photo_placeholder);
            }
            photo.setOnClickListener(v -> {
                if (listener != null) {
                    listener.openMediaViewer(path, true);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(margin);
            photosContainer.addView(photo, params);
        }
        photosContainer.setVisibility(this.mediaItems.isEmpty() ? GONE : VISIBLE);
    }

    // ==================== Tips ====================

    public double getAwardAmount() {
        return awardView.getAwardAmount();
    }

    public void setAwardLinkClickable(boolean clickable) {
        awardLink.setEnabled(clickable);
        awardLink.setClickable(clickable);
    }

    public void setTipsProgress(boolean inProgress) {
        awardView.setProgressVisible(inProgress);
    }

    public void setListElementsClickable(boolean clickable) {
        awardView.setListElementsClickable(clickable);
    }

    /** The tips went through: the confirmation shows and the panel can't be paid again. */
    public void showTipsSuccess() {
        tipsPaid = true;
        awardView.setVisibility(VISIBLE);
        awardView.showTransferConfirmed();
        actionButton.setVisibility(GONE);
        awardLink.setVisibility(GONE);
        tipsSuccessView.setVisibility(VISIBLE);
    }

    /** The panel back to choosing an amount and a way to pay, after a failed payment. */
    public void refreshAward() {
        tipsPaid = false;
        tipsSuccessView.setVisibility(GONE);
        awardView.hideTransferConfirmed();
        awardView.onContentReady();
        setActionButtonEnabled(true);
        setActionButtonInProgress(false);
    }

    public void setActionButtonEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }

    public void setActionButtonInProgress(boolean inProgress) {
        actionProgress.setVisibility(inProgress ? VISIBLE : GONE);
        actionButton.setText(inProgress ? "" : getContext().getString(R.string.finish_completion_pay_tips));
    }

    /**
     * Pays the tips the way chosen in the panel: Google Pay, a stored card, or a new card (by
     * SberPay when it is on, else through the add-card screen).
     */
    private void onActionClick() {
        AwardView.PaymentSelection selection = awardView.getSelectedPaymentItem();
        double amount = awardView.getAwardAmount();
        if (listener == null) {
            return;
        }
        if (amount <= 0.0) {
            listener.showErrorResId(R.string.finish_completion_tips_amount_error);
            return;
        }
        String key = selection != null ? selection.getKey() : null;
        if (TextUtils.isEmpty(key) || "update".equals(key)) {
            listener.showErrorResId(R.string.finish_completion_tips_payment_error);
        } else if ("google_pay".equals(key)) {
            listener.requestGPayLoad();
        } else if ("add_card".equals(key)) {
            if (PaymentManager.getInstance().isBankCardEnabled()) {
                String phone = PaymentManager.getInstance().getOrderNote();
                listener.onCardAddedWithAmount(amount, TextUtils.isEmpty(phone) ? ConfigManager.getInstance().getPhone() : phone);
            } else {
                listener.onAddCardRequested(null);
            }
        } else {
            listener.onTipsSubmitted(amount, key);
        }
    }

    @Override
    public void showError(int code) {
        if (listener != null) {
            listener.showErrorResId(code);
        }
    }

    /** A new card or none was picked; the button stays usable while an amount is set. */
    @Override
    public void onPaymentSelected(String paymentId) {
        setActionButtonEnabled(awardView.getAwardAmount() > 0.0);
    }

    // ==================== Cancel ====================

    /** The order can still be cancelled while its payment is not yet made. */
    private boolean canCancelOrder() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        return order != null && !order.isStateFinished() && !order.isStateCancelled()
                && !PaymentManager.getInstance().isOrderPaid();
    }

    private void requestCancel() {
        if (cancelRequested) {
            return;
        }
        cancelRequested = true;
        showCancelProgress();
        disposeCancel();
        cancelSubscription = OrderManager2.getInstance().cancelCreatedOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCancelSent, this::onCancelFailed);
    }

    /** The server took the request; the order's state, read back with it, tells the outcome. */
    private void onCancelSent() {
        hideCancelProgress();
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null && order.isStateCancelled()) {
            onOrderCancelled();
        }
    }

    private void onCancelFailed(Throwable error) {
        ErrorLogger.getInstance().log(error);
        cancelRequested = false;
        hideCancelProgress();
        if (listener != null) {
            listener.showErrorResId(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /** Whether the user asked to cancel the order and its outcome is awaited. */
    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void showCancelProgress() {
        cancelProgress.setVisibility(VISIBLE);
        cancelLink.setEnabled(false);
    }

    public void hideCancelProgress() {
        cancelProgress.setVisibility(GONE);
        cancelLink.setEnabled(true);
    }

    /** The order is cancelled: the cancel link, the tips and the rating go, and it says so. */
    public void onOrderCancelled() {
        cancelRequested = false;
        setDisplayMode(DisplayMode.STATISTICS);
        cancelLink.setVisibility(GONE);
        cancelledView.setVisibility(VISIBLE);
        feedbackGroup.setVisibility(GONE);
        awardLink.setVisibility(GONE);
    }

    private void disposeCancel() {
        if (cancelSubscription != null) {
            cancelSubscription.dispose();
            cancelSubscription = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        disposeCancel();
        super.onDetachedFromWindow();
    }
}
