/*
 * Bottom action bar for a special-transport bundle screen, with cancel/close, call,
 * back-to-history/finish and close-attributes buttons. A caller sets the listener and display
 * type, then onContentReady picks one of three states. The ORDER state also rebuilds the
 * constraint layout so that one, two or three buttons share the width. Clicks go to
 * BottomViewListener, and cancel or finish clicks mark actionTaken. Set the listener before
 * onContentReady: the layout choice asks it for the order state and treats a missing listener as
 * an empty state.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import app.jaldato.JaldaToRepository;
import app.ui.base.OverscrollDisabledLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import java.util.List;

import orders.OrderManager2;

public class JaldaToBottomView extends OverscrollDisabledLayout {
    private ConstraintLayout rootView;
    private ConstraintLayout orderCancelButton;
    private ConstraintLayout driverCallButton;
    private ConstraintLayout backHistoryButton;
    private Button closeAttrsButton;
    private BottomViewListener listener;
    /**
     * Set only by cancel or finish clicks that reached a listener. Nothing resets it, so once true
     * it stays true for this view.
     */
    private boolean actionTaken;
    private DisplayType displayType;
    /**
     * Guards enlargePadding so the cancel icon padding grows only once, however many times
     * onContentReady runs.
     */
    private boolean cancelIconAnimated;

    public JaldaToBottomView(Context context) {
        super(context);
        initView();
    }

    /**
     * Besides hasCall, the button arrangement depends on whether OrderManager2 allows finishing
     * the bundle and whether the listener reports client_inside. A call plus a finishable
     * client_inside bundle puts the guidelines at a third and two thirds, giving three equal
     * columns. A call alone, or finish with client_inside but no call, gives two buttons centred
     * on the 25% and 75% guidelines. Every other case leaves the cancel button alone across the
     * full width.
     */
    private void applyLayoutConstraints(boolean hasCall) {
        // Must come before the constraint changes so that the move from the old layout to the new
        // one is animated on rootView.
        TransitionManager.beginDelayedTransition(rootView);
        ConstraintSet constraintSet = new ConstraintSet();
        // clone records each child's current constraints and visibility, and applyTo later writes
        // them back.
        constraintSet.clone(rootView);

        if (hasCall) {
            if (OrderManager2.getInstance().isFinishBundleAvailable()) {
                /* Получаем статус МП, если он "абонент в машине",
                 * то меняем верстку кнопок "Вернуться в история" для завершения МП.*/
                String passengerStatus = "";
                if (null != listener) {
                    passengerStatus = listener.getOrderState();
                }
                if (passengerStatus.equals("client_inside")) {
                    constraintSet.setGuidelinePercent(R.id.guideline_start, 0.333f);
                    constraintSet.setGuidelinePercent(R.id.guideline_end, 0.666f);

                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.root_view, ConstraintSet.START);
                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.guideline_start, ConstraintSet.END);

                    constraintSet.connect(R.id.driver_call_button, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                    constraintSet.connect(R.id.driver_call_button, ConstraintSet.END, R.id.guideline_end, ConstraintSet.END);

                    constraintSet.connect(R.id.back_history_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                    constraintSet.connect(R.id.back_history_button, ConstraintSet.END, R.id.root_view, ConstraintSet.END);

                    setButtonText(backHistoryButton, R.string.bundle_state_finish_bundle);
                    setButtonIcon(backHistoryButton, R.drawable.ic_confirm);

                    // Posted rather than set directly so it runs after applyTo below, which would
                    // otherwise reset the button to the visibility captured by clone.
                    backHistoryButton.post(this::showBackHistoryButton);
                } else {
                    // 2 кнопки
                    constraintSet.setGuidelinePercent(R.id.guideline_start, 0.25f);
                    constraintSet.setGuidelinePercent(R.id.guideline_end, 0.75f);

                    // Connecting both sides to the same guideline centres the button on it. With
                    // the guideline at 0.25, the cancel button sits centred at a quarter of the
                    // width.
                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.guideline_start, ConstraintSet.END);

                    constraintSet.connect(R.id.driver_call_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                    constraintSet.connect(R.id.driver_call_button, ConstraintSet.END, R.id.guideline_end, ConstraintSet.END);

                    backHistoryButton.post(this::hideBackHistoryButton);
                }
            } else {
                // 2 кнопки
                constraintSet.setGuidelinePercent(R.id.guideline_start, 0.25f);
                constraintSet.setGuidelinePercent(R.id.guideline_end, 0.75f);

                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.guideline_start, ConstraintSet.END);

                constraintSet.connect(R.id.driver_call_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                constraintSet.connect(R.id.driver_call_button, ConstraintSet.END, R.id.guideline_end, ConstraintSet.END);

                backHistoryButton.post(this::hideBackHistoryButton);
            }
        } else {
            if (OrderManager2.getInstance().isFinishBundleAvailable()) {
                /* Получаем статус МП, если он "абонент в машине",
                 * то меняем верстку кнопок "Вернуться в история" для завершения МП.*/
                String passengerStatus = "";
                if (null != listener) {
                    passengerStatus = listener.getOrderState();
                }
                if (passengerStatus.equals("client_inside")) {
                    // 2 кнопки
                    constraintSet.setGuidelinePercent(R.id.guideline_start, 0.25f);
                    constraintSet.setGuidelinePercent(R.id.guideline_end, 0.75f);

                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.guideline_start, ConstraintSet.END);
                    constraintSet.connect(R.id.back_history_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                    constraintSet.connect(R.id.back_history_button, ConstraintSet.END, R.id.guideline_end, ConstraintSet.END);

                    setButtonText(backHistoryButton, R.string.bundle_state_finish_bundle);
                    setButtonIcon(backHistoryButton, R.drawable.ic_confirm);

                    backHistoryButton.post(this::showFinishButton);
                } else {
                    // 1 кнопка
                    constraintSet.setGuidelinePercent(R.id.guideline_start, 0.0f);
                    constraintSet.setGuidelinePercent(R.id.guideline_end, 0.0f);

                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                    constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.root_view, ConstraintSet.END);

                    backHistoryButton.post(this::hideFinishButton);
                }
            } else {
                // 1 кнопка
                constraintSet.setGuidelinePercent(R.id.guideline_start, 0.0f);
                constraintSet.setGuidelinePercent(R.id.guideline_end, 0.0f);

                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.root_view, ConstraintSet.END);

                backHistoryButton.post(this::hideFinishButton);
            }
        }

        // Commits the changes from whichever branch ran in one pass, and the transition started
        // above animates them.
        constraintSet.applyTo(rootView);
        requestLayout();
    }

    /**
     * Click handlers are bound once at inflation. The finish handler sits on the back-history
     * button, so that button reports onFinish in every state, including when it reads as back to
     * history.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_bottom_view, this, true);

        findViews();
        setupCancelAction();
        setupConfirmButton();
        setupFinishAction();
    }

    private void setupConfirmButton() {
        closeAttrsButton.setText(R.string.fragment_referral_code_checked_button);
        closeAttrsButton.setOnClickListener(this::onCloseClicked);
    }

    private void findViews() {
        rootView = findViewById(R.id.root_view);
        orderCancelButton = findViewById(R.id.order_cancel_button);
        driverCallButton = findViewById(R.id.driver_call_button);
        backHistoryButton = findViewById(R.id.back_history_button);
        closeAttrsButton = findViewById(R.id.close_attrs);
    }

    /**
     * Returns true only when the bundle has at least one item and every non-null item reports
     * completion. Null entries are skipped, so [completed, null] counts as all completed, while an
     * empty list returns false.
     */
    private boolean allOrdersCompleted() {
        List<JaldaToOrder> items =  JaldaToRepository.getInstance().getCurrentBundleItems();
        if (items.isEmpty()) {
            return false;
        }
        for (JaldaToOrder order : items) {
            if ((order != null) && (!order.isOrderCompleted())) {
                return false;
            }
        }
        return true;
    }

    private void onCloseClicked(View v) {
        if (listener != null)  {
            listener.onClose();
        }
    }

    /**
     * actionTaken is set only after the listener was notified; with no listener the click does
     * nothing.
     */
    private void onCancelClicked(View v) {
        if (listener != null)  {
            listener.onCancelOrder();
            actionTaken = true;
        }
    }

    /**
     * Same rule as cancel: the finish click is dropped when no listener is set.
     */
    private void onFinishClicked(View v) {
        if (listener != null)  {
            listener.onFinish();
            actionTaken = true;
        }
    }

    private void showBackHistoryButton() {
        backHistoryButton.setVisibility(VISIBLE);
    }

    private void hideBackHistoryButton() {
        backHistoryButton.setVisibility(GONE);
    }

    private void showFinishButton() {
        backHistoryButton.setVisibility(VISIBLE);
    }

    private void hideFinishButton() {
        backHistoryButton.setVisibility(GONE);
    }

    /**
     * Handlers go on the order_button_clickable_back child, not on the button container itself. A
     * null container, handler or child is ignored.
     */
    private void setButtonClickListener(ViewGroup root, OnClickListener clickListener) {
        if ((root != null) && (clickListener != null)) {
            View button = root.findViewById(R.id.order_button_clickable_back);
            if (button != null) {
                button.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Disabling also dims the icon to 45% opacity; re-enabling restores full opacity.
     */
    private void setButtonEnabled(ViewGroup root, boolean isEnable) {
        if (root != null) {
            View button = root.findViewById(R.id.order_button_clickable_back);
            if (button != null) {
                button.setEnabled(isEnable);
            }
            ImageView imageView = root.findViewById(R.id.order_button_image);
            if (imageView != null) {
                imageView.setAlpha(isEnable ? 1.0f : 0.45f);
            }
        }
    }

    private void setButtonIcon(ViewGroup root, @DrawableRes int resId) {
        if (root != null) {
            ImageView imageView = root.findViewById(R.id.order_button_image);
            if (imageView != null) {
                imageView.setImageDrawable(BitmapUtils.getDrawable(getContext(), resId));
            }
        }
    }

    private void setCancelAction(ViewGroup root) {
        setButtonClickListener(root, this::onCancelClicked);
    }

    private void setFinishAction(ViewGroup root) {
        setButtonClickListener(root, this::onFinishClicked);
    }

    private void setupCancelAction() {
        setCancelAction(orderCancelButton);
    }

    private void setupFinishAction() {
        setFinishAction(backHistoryButton);
    }

    @Keep
    public enum DisplayType {
        ORDER,
        HISTORY,
        ATTRS
    }

    /**
     * INVISIBLE, unlike GONE, keeps the hidden buttons' space, so the close button appears without
     * the layout shifting.
     */
    private void showAttrsState() {
        closeAttrsButton.setVisibility(VISIBLE);
        backHistoryButton.setVisibility(INVISIBLE);
        driverCallButton.setVisibility(INVISIBLE);
        orderCancelButton.setVisibility(INVISIBLE);
    }
    /**
     * The back-history button gets its history text and icon back here, because the ORDER layout
     * may have turned it into a finish button.
     */
    private void showHistoryState() {
        setButtonText(backHistoryButton, R.string.renvino_menu_title);
        setButtonIcon(backHistoryButton, R.drawable.ic_back_to_history);
        backHistoryButton.setVisibility(VISIBLE);

        driverCallButton.setVisibility(INVISIBLE);
        orderCancelButton.setVisibility(INVISIBLE);
        closeAttrsButton.setVisibility(INVISIBLE);
    }

    /**
     * The cancel label switches to close when allOrdersCompleted is true. The phone check is read
     * once into hasCall, so the call button's visibility and the constraint layout agree.
     */
    private void showOrderState() {
        if (allOrdersCompleted()) {
            setCancelButtonText(R.string.special_transport_close_bundle);
        } else {
            setCancelButtonText(R.string.special_transport_cancel_bundle);
        }

        setButtonIcon(orderCancelButton, R.drawable.ic_order_cancel);
        if(!cancelIconAnimated) {
            cancelIconAnimated = true;
            // Without the flag, each pass would enlarge the padding again: 8px would become 10px,
            // then 12px.
            enlargePadding(orderCancelButton.findViewById(R.id.order_button_image));
        }
        orderCancelButton.setVisibility(VISIBLE);

        boolean hasCall = BundlesStatusActivity.BundleCallHelper.hasVtmPhone() || BundlesStatusActivity.BundleCallHelper.hasDriverPhone();
        if (hasCall) {
            driverCallButton.setVisibility(VISIBLE);
            setButtonText(driverCallButton, R.string.call_and_exit_dialog_call_btn);
            setButtonIcon(driverCallButton, R.drawable.ic_phone);
        } else {
            driverCallButton.setVisibility(INVISIBLE);
        }

        closeAttrsButton.setVisibility(INVISIBLE);
        applyLayoutConstraints(hasCall);
    }

    /**
     * Every side is set to 1.25 times the current left padding, cast down to int. For example, a
     * left padding of 10px gives 12px on all four sides.
     */
    private void enlargePadding(ImageView icon) {
        if(icon != null) {
            icon.setPadding(
                    (int) (icon.getPaddingLeft() * 1.25f),
                    (int) (icon.getPaddingLeft() * 1.25f),
                    (int) (icon.getPaddingLeft() * 1.25f),
                    (int) (icon.getPaddingLeft() * 1.25f));
            icon.requestLayout();
        }
    }

    /**
     * Shows the state for the stored displayType; with no type set, nothing changes.
     */
    @Override
    public void onContentReady() {
        if (displayType == DisplayType.ORDER) {
            showOrderState();
        } else if (displayType == DisplayType.HISTORY) {
            showHistoryState();
        } else if (displayType == DisplayType.ATTRS) {
            showAttrsState();
        }
    }

    public boolean isActionTaken() {
        return actionTaken;
    }

    /**
     * The caller supplies the call action, unlike cancel and finish, which initView wires to the
     * listener.
     */
    public void setCallDriverClickHandler(OnClickListener clickListener) {
        setButtonClickListener(driverCallButton, clickListener);
    }

    /**
     * Looks up the button_text child inside the given container. A null container or missing child
     * leaves the text unchanged.
     */
    public void setButtonText(ViewGroup root, @StringRes int resId) {
        if (root != null) {
            TextView textView = root.findViewById(R.id.button_text);
            if (textView != null) {
                textView.setText(resId);
            }
        }
    }

    public void setCancelButtonText(@StringRes int resId) {
        setButtonText(orderCancelButton, resId);
    }

    /**
     * Only stores the type; the view changes on the next onContentReady.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setDriverCallEnableState(boolean isEnable) {
        setButtonEnabled(driverCallButton, isEnable);
    }

    public void setListener(BottomViewListener listener) {
        this.listener = listener;
    }

    /**
     * getOrderState is read on each ORDER layout pass that has finishing available, and only the
     * value client_inside changes the layout.
     */
    public interface BottomViewListener {
        void onCancelOrder();
        void onFinish();
        String getOrderState();

        /**
         * Закрыть просмотр атрибутов
         */
        void onClose();
    }
}
