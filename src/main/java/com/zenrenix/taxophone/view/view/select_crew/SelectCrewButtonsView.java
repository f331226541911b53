/*
 * Shows the row of cancel, auto-search and confirm buttons used while choosing a crew, and turns
 * taps into OrderManager2 changes, analytics events and ButtonsListener calls. Confirm starts
 * hidden and transparent. It appears through refreshConfirmButton when OrderManager2 holds a
 * selected crew, or through setConfirmVisible. Two guidelines set the horizontal span of the row:
 * narrower when exactly two buttons are visible, wider otherwise. Click handlers are attached only
 * when canControlOrder holds at bind time. Confirm and auto-search are bound in the constructor;
 * cancel is bound, and all labels are set, only in onContentReady.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.base.ConstrainedTextView;

import analytics.Analytics;

import resources.ColorResolver;

import config.AppConfig;

import dialogs.AlertDialogs;

import logging.ErrorLogger;

import orders.OrderManager2;

import app.ui.base.OverscrollDisabledLayout;

public class SelectCrewButtonsView extends OverscrollDisabledLayout {

    private ConstraintLayout rootLayout;
    private ConstraintLayout cancelButton;
    private ConstraintLayout confirmButton;
    private ConstraintLayout autoSearchButton;
    private Guideline startGuideline;
    private Guideline endGuideline;

    private ButtonsListener listener;

    private void updateGuidelines() {
        // The guideline changes below are wrapped in a transition on the root.
        TransitionManager.beginDelayedTransition(rootLayout, new AutoTransition().setDuration(500L));

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();
        float newPercent = getStartGuidelinePercent();
        // Layout params are only rewritten when the percent actually changes, so repeated calls
        // with the same button count do not trigger a relayout.
        if (params.guidePercent != newPercent) {
            params.guidePercent = newPercent;
            startGuideline.setLayoutParams(params);
        }
        params = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();
        newPercent = getEndGuidelinePercent();
        if (params.guidePercent != newPercent) {
            params.guidePercent = newPercent;
            endGuideline.setLayoutParams(params);
        }
        TransitionManager.endTransitions(rootLayout);
    }

    private void bindCancelButton() {
        View clickable = cancelButton.findViewById(R.id.order_button_clickable_back);
        // Ownership is checked only once, when the handler is bound. A button that was not bound
        // stays without a click handler even if ownership changes later.
        if (clickable != null && canControlOrder()) {
            clickable.setOnClickListener(v -> onCancelClick(v));
        }
    }

    private void bindAutoSearchButton() {
        View clickable = autoSearchButton.findViewById(R.id.order_button_clickable_back);
        if (clickable != null && canControlOrder()) {
            clickable.setOnClickListener(v -> onAutoSearchButtonClick(v));
        }
    }

    private void bindConfirmButton() {
        View clickable = confirmButton.findViewById(R.id.order_button_clickable_back);
        if (clickable != null && canControlOrder()) {
            clickable.setOnClickListener(v -> onConfirmClick(v));
        }
    }

    private void setCancelButtonText() {
        if (cancelButton != null) {
            ConstrainedTextView buttonTextView = (ConstrainedTextView) cancelButton.findViewById(R.id.button_text);
            if (buttonTextView != null) {
                String cancelButtonText = getResources().getString(R.string.available_crews_status_cancel_order_dialog_title);
                // The label is lowercased and passed to setLimitedText instead of setText.
                buttonTextView.setLimitedText(cancelButtonText.toLowerCase());
            }
        }
    }

    private void setConfirmButtonText() {
        if (confirmButton != null) {
            ConstrainedTextView buttonTextView = (ConstrainedTextView) confirmButton.findViewById(R.id.button_text);
            if (buttonTextView != null) {
                String confirmButtonText = getResources().getString(R.string.bottom_view_confirm_bnt_txt);
                buttonTextView.setLimitedText(confirmButtonText.toLowerCase());
            }
        }
    }

    private void setAutoSearchButtonText() {
        if (autoSearchButton != null) {
            ConstrainedTextView buttonTextView = (ConstrainedTextView) autoSearchButton.findViewById(R.id.button_text);
            if (buttonTextView != null) {
                String autoSearchButtonText = getResources().getString(R.string.select_crew_view_auto_search_button);
                buttonTextView.setLimitedText(autoSearchButtonText.toLowerCase());
            }
        }
    }

    private void setButtonIcons() {
        if (autoSearchButton != null) {
            ImageView iconView = autoSearchButton.findViewById(R.id.order_button_image);
            if (iconView != null) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_auto_search));
            }
        }

        if (cancelButton != null) {
            ImageView iconView = cancelButton.findViewById(R.id.order_button_image);
            if (iconView != null) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_order_cancel));
                // Only the cancel icon gets its padding enlarged.
                enlargePadding(iconView);
            }
        }

        if (confirmButton != null) {
            ImageView iconView = confirmButton.findViewById(R.id.order_button_image);
            if (iconView != null) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_confirm));
            }
        }
    }

    private void enlargePadding(ImageView icon) {
        // Each side is scaled and truncated. Example: 8px becomes 10 and 10px becomes 12 (12.5
        // truncated). Each call compounds the growth; only setButtonIcons calls it, once from the
        // constructor.
        double scale = 1.25;
        int newLeftPadding = (int) (icon.getPaddingLeft() * scale);
        int newTopPadding = (int) (icon.getPaddingTop() * scale);
        int newRightPadding = (int) (icon.getPaddingRight() * scale);
        int newBottomPadding = (int) (icon.getPaddingBottom() * scale);
        icon.setPadding(newLeftPadding, newTopPadding, newRightPadding, newBottomPadding);
        icon.requestLayout();
    }

    private float getStartGuidelinePercent() {
        float threePartLineLeftGuidePercentVal = 0.07f;
        float fourPartLineLeftGuidePercentVal = 0.12f;
        // Example: cancel and auto-search visible with confirm gone gives two buttons, so 0.12 is
        // used here and 0.88 at the end. One or three visible buttons use 0.07 and 0.93.
        return areBothButtonsVisible() ? fourPartLineLeftGuidePercentVal : threePartLineLeftGuidePercentVal;
    }

    private float getEndGuidelinePercent() {
        float threePartLineRightGuidePercentVal = 0.93f;
        float fourPartLineRightGuidePercentVal = 0.88f;
        return areBothButtonsVisible() ? fourPartLineRightGuidePercentVal : threePartLineRightGuidePercentVal;
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root);
        cancelButton = findViewById(R.id.cancel_order_button);
        confirmButton = findViewById(R.id.confirm_button);
        // Confirm is hidden and fully transparent from the start. setConfirmVisible resets the
        // alpha to 1 when showing it.
        confirmButton.setVisibility(GONE);
        confirmButton.setAlpha(0);
        autoSearchButton = findViewById(R.id.auto_search_button);
        startGuideline = findViewById(R.id.guideline_0);
        endGuideline = findViewById(R.id.guideline_1);
    }

    /**
     * With no created order this returns true, so the buttons are usable before an order exists.
     */
    private boolean canControlOrder() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            return order.isOrderOwner();
        } else {
            return true;
        }
    }

    // True when exactly two of the three buttons are shown
    private boolean areBothButtonsVisible() {
        int visibleButtonsCount = 0;
        if (confirmButton.getVisibility() == VISIBLE) {
            visibleButtonsCount++;
        }
        if (autoSearchButton.getVisibility() == VISIBLE) {
            visibleButtonsCount++;
        }
        if (cancelButton.getVisibility() == VISIBLE) {
            visibleButtonsCount++;
        }
        return visibleButtonsCount == 2;
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);

        findViews();
        setButtonIcons();
        bindConfirmButton();
        bindAutoSearchButton();
    }

    private void onAutoSearchButtonClick(View v) {
        performAutoSearch();
    }

    /**
     * Public so the action can run without a tap. Clearing the selection source, the analytics
     * event and clearing the selected crew happen even when no listener is set.
     * finishCrewSelection and onAutoSearch run only when one is set.
     */
    public void performAutoSearch() {
        Analytics.getInstance().clearSelectionSource();
        trackAutoSearch();
        OrderManager2.getInstance().setSelectedCrew(null);
        if (listener != null) {
            OrderManager2.getInstance().finishCrewSelection();
            listener.onAutoSearch();
        }
    }

    private void onCancelClick(View v) {
        if (listener != null) {
            // A successful request is reported to the listener as onConfirmCompleted; a failure
            // shows a dialog and logs the error.
            listener.executeRequest(() -> onCancelSuccess(), error -> onCancelError(error));
        }
    }

    private void onCancelSuccess() {
        listener.onConfirmCompleted();
    }

    private void onCancelError(Throwable error) {
        showCancelErrorDialog();
        ErrorLogger.getInstance().log(error);
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            // Selection is finished and the confirmed flag saved before the listener is told, so
            // the listener sees the updated state.
            OrderManager2.getInstance().finishCrewSelection();
            AppConfig.getInstance().setCrewConfirmed(true);
            listener.onCrewConfirmed();
        }
        // The selection source and the confirm event are logged even when no listener is set.
        Analytics.getInstance().setSelectionSource("by_call_button");
        trackConfirm();
    }

    private void trackAutoSearch() {
        Bundle bundle = new Bundle();
        // The event is logged with an empty bundle.
        Analytics.getInstance().logEvent("on_auto_search", bundle);
    }

    private void trackConfirm() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_crew_confirm", bundle);
    }

    /**
     * Has no effect on buttons that are GONE or INVISIBLE. A disabled button gets alpha 0.4, a
     * plain background shape instead of the selector, and the primary text colour.
     */
    private void setButtonEnabled(ConstraintLayout button, boolean enabled) {
        if (button.getVisibility() == VISIBLE) {
            button.setAlpha(enabled ? 1.0f : 0.4f);
            button.setEnabled(enabled);
            button.setClickable(enabled);
            View clickableBack = button.findViewById(R.id.order_button_clickable_back);
            if (clickableBack != null) {
                clickableBack.setEnabled(enabled);
                clickableBack.setClickable(enabled);
                int selectorBack = enabled ? R.drawable.selector_round_button : R.drawable.shape_round_button;
                clickableBack.setBackgroundResource(selectorBack);
            }
            ConstrainedTextView buttonTextView = button.findViewById(R.id.button_text);
            if (buttonTextView != null) {
                if (enabled) {
                    buttonTextView.setTextColor(ColorResolver.resolve(getContext(), R.color.order_state_buttons));
                } else {
                    buttonTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                }
            }
        }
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

    public SelectCrewButtonsView(Context context) {
        super(context);
        initView();
    }

    @Override
    public void onContentReady() {
        // Labels and the cancel handler are applied here rather than in the constructor. The
        // guidelines are then set for the current button count.
        setCancelButtonText();
        setConfirmButtonText();
        setAutoSearchButtonText();
        bindCancelButton();
        updateGuidelines();
    }

    public void refreshConfirmButton() {
        CrewInfo crew = OrderManager2.getInstance().getSelectedCrew();
        boolean needShow = crew != null;
        // updateGuidelines is passed to the animation helper, so the span follows the new button
        // count.
        AnimationUtils2.animateVisibility(confirmButton, needShow, () -> updateGuidelines());
    }

    public void setListener(ButtonsListener listener) {
        this.listener = listener;
    }

    public void setConfirmVisible(boolean visible) {
        // The alpha is reset first because findViews leaves confirm at 0.
        confirmButton.setAlpha(1f);
        confirmButton.setVisibility(visible ? VISIBLE : GONE);
        updateGuidelines();
        boolean isOrderOwner = canControlOrder();
        // Cancel and auto-search are enabled or dimmed by ownership; the confirm button is left as
        // it is.
        setButtonEnabled(cancelButton, isOrderOwner);
        setButtonEnabled(autoSearchButton, isOrderOwner);
    }

    public interface ButtonsListener {
        void onAutoSearch();

        void onCrewConfirmed();

        /**
         * Used by the cancel button: the implementer runs the request and calls back success or
         * error.
         */
        void executeRequest(OrderStatusView.Callback success, OrderStatusView.ErrorCallback error);

        void onConfirmCompleted();
    }
}
