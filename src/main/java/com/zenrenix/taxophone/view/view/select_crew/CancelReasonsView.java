/*
 * Shows the list of order cancellation reasons, lets the user pick one row or type a free-text
 * reason, and submits the cancellation through a ReasonsListener. The constructor inflates and
 * wires the views. Once content is ready, or after the first post following attach when not yet
 * laid out, it asks the listener to fetch reasons; on success the list is read from
 * CancelReasonRepository into the adapter. Row taps, touches on the text field and each edit
 * re-evaluate whether the submit button may be used. On submit, the chosen reason is written onto
 * OrderManager2's created order before the listener's cancelOrder runs, and success is reported to
 * the CloseListener. The listener must be set before content is ready, or no reasons are fetched.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.AccelerationView;

import java.util.List;

import app.ui.adapters.CancelReasonAdapter;

import dialogs.AlertDialogs;

import logging.ErrorLogger;

import orders.OrderManager2;

import cancelreasons.CancelReasonRepository;

import app.ui.base.OverscrollDisabledLayout;

import states.CancelState;

public class CancelReasonsView extends OverscrollDisabledLayout {

    private RecyclerView reasonsRecycler;
    private TextView titleView;
    private EditText customReasonInput;
    private FooterButtonView closeButton;
    /**
     * Shared with the adapter; which reason is chosen lives in each element's selected flag rather
     * than in a separate index.
     */
    private List<OrderCancelReason> reasons;
    private CancelReasonAdapter adapter;
    private ReasonsListener listener;
    private CloseListener closeListener;
    /**
     * Only stored here and returned to callers; nothing in this class reads it.
     */
    private CancelState cancelState;
    /**
     * Starts HIDDEN and is only stored and returned, never read inside this class.
     */
    private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;

    /**
     * findViews must run first because every later setup step dereferences the fields it fills.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_cancel_reason_list, this, true);

        findViews();
        setupCustomReasonInput();
        setupCloseButton();
        setupScrollListener();
        setupTitle();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        reasonsRecycler = findViewById(R.id.cancel_reasons_recycler);
        customReasonInput = findViewById(R.id.custom_cancel_reason);
        closeButton = findViewById(R.id.cancel_reasons_close_button);
    }

    private void setupTitle() {
        titleView.setText(R.string.order_cancel_reasons_title);
        titleView.setVisibility(View.VISIBLE);
    }

    private void setupScrollListener() {
        reasonsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // A list that cannot scroll at all is reported as scrollable down
                    boolean canActualScrollDown = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onScrollChanged(canActualScrollDown, canScrollUp);
                }
            }
        });
    }

    private void setupCustomReasonInput() {
        customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        // The handler returns false, so the EditText still gets the touch and takes focus and the
        // cursor as usual.
        customReasonInput.setOnTouchListener((view, motionEvent) -> onCustomReasonTouch(view, motionEvent));
        customReasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so typing the first non-blank character or clearing the
                // field toggles the submit button at once.
                updateButtonState();
            }
        });
    }

    private void setupCloseButton() {
        closeButton.setText(R.string.fragment_referral_code_checked_button);
        // At this point reasons is still null, so the button starts usable only if a reason is not
        // required or the field already has text.
        updateButtonState();
        closeButton.setClickListener(v -> onCloseClick(v));
    }

    private boolean hasSelectedReason() {
        if (reasons == null || reasons.isEmpty()) {
            return false;
        }
        for (OrderCancelReason reason : reasons) {
            // Null entries are skipped rather than failing.
            if (reason != null && reason.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCustomReason() {
        // Trimmed, so a field holding only spaces does not count as a reason.
        String customReason = customReasonInput.getText().toString().trim();
        return !TextUtils.isEmpty(customReason);
    }

    private boolean canSubmitCancel() {
        // Example: the repository requires a reason, no row is selected and the field holds "  ":
        // all three terms are false and the button is disabled.
        return !CancelReasonRepository.getInstance().isReasonRequired() || hasSelectedReason() || hasCustomReason();
    }

    private void updateButtonState() {
        boolean canSubmitCancel = canSubmitCancel();
        // Both the button's disabled look and the view's enabled flag are kept in step from the
        // same value.
        closeButton.setButtonDisabled(!canSubmitCancel);
        closeButton.setEnabled(canSubmitCancel);
    }

    private boolean onCustomReasonTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // NO_POSITION matches no index, so every row is deselected before the user types a
            // custom reason.
            setSelectedOrderCancelReason(RecyclerView.NO_POSITION);
            customReasonInput.setTextColor(getResources().getColor(R.color.custom_cancel_reason_color));
            view.performClick();
        }
        return false;
    }

    private void onCloseClick(View v) {
        // The reason is written onto the order before cancelOrder is called, so the listener's
        // request sees it.
        closeButton.setInProgress(true);
        applyCancelReason();
        triggerCancelRequest();
        hideKeyboard(customReasonInput);
    }

    /**
     * A selected row wins over typed text. If neither exists, or there is no created order, the
     * order's reason is left unchanged.
     */
    private void applyCancelReason() {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            return;
        }

        OrderCancelReason selectedReason = getSelectedReason();
        if (selectedReason != null && selectedReason.isSelected()) {
            createdOrder.setOrderCancelReason(selectedReason);
            return;
        }

        String customReasonTxt = customReasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(customReasonTxt)) {
            // A new reason object that carries only the typed text.
            OrderCancelReason customCancelReason = new OrderCancelReason();
            customCancelReason.setCustomReason(customReasonTxt);
            createdOrder.setOrderCancelReason(customCancelReason);
        }
    }

    private OrderCancelReason getSelectedReason() {
        if (reasons == null) {
            return null;
        }
        for (OrderCancelReason cancelReason : reasons) {
            if (cancelReason.isSelected()) {
                return cancelReason;
            }
        }
        return null;
    }

    private void triggerCancelRequest() {
        if (listener != null) {
            listener.cancelOrder(() -> onCancelSuccess(), error -> onCancelError(error));
        }
    }

    private void onCancelSuccess() {
        closeButton.setInProgress(false);
        if (closeListener != null) {
            closeListener.onClose(true);
        }
    }

    private void onCancelError(Throwable error) {
        closeButton.setInProgress(false);
        ErrorLogger.getInstance().log(error);
        showCancelErrorDialog();
    }

    private void showCancelErrorDialog() {
        // The context must be a DialogsActivity, or the cast throws.
        new AlertDialogs.Builder((DialogsActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AlertDialogs.Builder.defaultStyle());
    }

    private void loadCancelReasons() {
        // The fetch callback carries no data; the list is read back from the repository.
        reasons = CancelReasonRepository.getInstance().getReasons();
        setupAdapter();
        setupRecyclerView();
        updateButtonState();
    }

    private void setupAdapter() {
        adapter = new CancelReasonAdapter(getContext());
        // Row taps pass the adapter position to the same selection routine the text field uses.
        adapter.setOnItemClickListener(this::setSelectedOrderCancelReason);
        adapter.setReasons(reasons);
    }

    private void setupRecyclerView() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter != null) {
            reasonsRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Example: three reasons and position 1, so only element 1 is flagged. For NO_POSITION all are
     * cleared and the text field's styling is left alone. Any non-negative position greys the
     * custom text and drops its focus, but the text stays in the field. A non-null reasons list
     * means loadCancelReasons also built the adapter used below.
     */
    private void setSelectedOrderCancelReason(int position) {
        if (reasons == null) {
            return;
        }
        int count = reasons.size();
        for (int iterator = 0; iterator < count; iterator++) {
            reasons.get(iterator).setSelected(iterator == position);
        }
        if (position != RecyclerView.NO_POSITION) {
            customReasonInput.clearFocus();
            customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }
        adapter.setReasons(reasons);
        adapter.notifyDataSetChanged();
        hideKeyboard(customReasonInput);
        updateButtonState();
    }

    /**
     * Used only as the error callback of the reasons fetch; the failure is logged and the list
     * stays empty.
     */
    private static void handleError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    public CancelReasonsView(Context context) {
        super(context);
        initView();
    }

    @Override
    protected void onContentReady() {
        requestCancelReasons();
    }

    private void requestCancelReasons() {
        if (listener != null) {
            listener.fetchCancelReasons(() -> loadCancelReasons(), error -> handleError(error));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The panel is attached before its first layout, which skips onContentReady: the reasons
        // are asked for once the attach has been laid out.
        if (!isViewLaidOut()) {
            post(this::requestCancelReasons);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The keyboard is hidden before detaching so it is not left open over the next screen.
        hideKeyboard(customReasonInput);
        super.onDetachedFromWindow();
    }

    public void setListener(ReasonsListener listener) {
        this.listener = listener;
    }

    public void setMargin(int bottomValue) {
        // Sets bottom padding on the inner root, not a margin.
        findViewById(R.id.root_view).setPadding(0, 0, 0, bottomValue);
    }

    /**
     * Does nothing before the first load. Selection flags on the current objects are cleared
     * before reloading, so objects the repository hands back again come back unselected. The typed
     * text is not touched.
     */
    public void refreshReasons() {
        if (reasons == null || adapter == null) {
            return;
        }
        int itemCount = reasons.size();
        for (int i = 0; i < itemCount; i++) {
            reasons.get(i).setSelected(false);
        }
        reasons = CancelReasonRepository.getInstance().getReasons();
        adapter.setReasons(reasons);
        adapter.notifyDataSetChanged();
        updateButtonState();
    }

    public void setCancelState(CancelState cancelState) {
        this.cancelState = cancelState;
    }

    public CancelState getCancelState() {
        return cancelState;
    }

    public void setViewCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setDisplayState(AccelerationView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    public interface CloseListener {
        void onClose(boolean cancelOrder);
    }

    public interface ReasonsListener {
        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);

        /**
         * Both callbacks are invoked by the implementer: success closes the panel with true, error
         * logs and shows a dialog.
         */
        void cancelOrder(OrderStatusView.Callback success, OrderStatusView.ErrorCallback error);

        void fetchCancelReasons(OrderStatusView.Callback success, OrderStatusView.ErrorCallback error);
    }
}
