/*
 * Lets the user put bonus points toward a taxi order's payment, in one of three modes: an order
 * not yet created, a created order, or an edit of an order's payment options. The mode set through
 * setDisplayMode decides where state lives. Uncreated and created orders use the shared
 * PaymentManager options, while edit mode uses the PaymentOptionsForEdit given to
 * setPaymentOptions, and each mode looks up client limits in its own way. onContentReady rebuilds
 * the widgets from that state; after that the switch, the two usage radio items and the numeric
 * field write the bonus sum back through setBonusCurrent and notify the BonusChangeListener. The
 * usable maximum is the smaller of the client's bonus limit and the order cost, cut down to a
 * multiple of the rounding step; typed values are clamped to it while typing and snapped to the
 * step on Done or detach.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import analytics.Analytics;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.view.CustomRadioButtonItemView;

import text.NumberUtils;
import text.SpanUtils;
import text.ThemeUtils;

import payment.PaymentManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import client.ClientManager;

import crewtypes.CrewTypeManager;

import app.ui.base.OverscrollDisabledLayout;

import orders.OrderManager2;

import locale.LocaleManager;

import logging.ErrorLogger;

import io.reactivex.rxjava3.disposables.Disposable;

public class MenuBonusView extends OverscrollDisabledLayout {
    /**
     * Used with matches(), so it hits only text made entirely of two or more zeros, such as "00"
     * or "000", but not "0" or "007"; onTextChanged turns such text into a single "0".
     */
    private static final Pattern LEADING_ZEROS_PATTERN = Pattern.compile("^0{2,}$");
    /**
     * Read once when the class is initialised, so every instance shares the separator that was
     * current at that moment.
     */
    private static final String DECIMAL_SEPARATOR = NumberUtils.getDecimalSeparator();
    /**
     * Used with matches(), so the whole text must end in a second dot after a number with a
     * fractional part, e.g. "1.5." matches and group 1 keeps "1.5"; "1.5" does not match.
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("^(.+?\\..+)\\.");

    /**
     * Only used in edit mode; while it is null, isEditOrderMode is false even with EDIT_ORDER set.
     */
    private PaymentOptionsForEdit paymentOptions;

    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
    /**
     * Starts true and is cleared on the first reported typed change; nothing here sets it back, so
     * the input analytics event fires at most once per view instance.
     */
    private boolean inputEventPending = true;

    private Disposable subscription;
    /**
     * May be null; every call site checks before notifying.
     */
    private BonusChangeListener listener;

    private ConstraintLayout rootLayout;
    private TextView stepHintView;
    private TextView maxHintView;
    private TextView minLimitMsgView;
    private TextView minLimitValueView;

    private TextView titleView;

    private ImageView iconView;
    private TextView bonusTitleView;
    private TextView countView;
    private SwitchCompat switchView;

    private CustomRadioButtonItemView maxUsageRadio;
    private CustomRadioButtonItemView customUsageRadio;

    private EditText selectedValueEdit;

    /**
     * Created once in ensureValueWatcher; it is removed and re-added around programmatic setText
     * calls so those writes do not re-enter afterTextChanged.
     */
    private TextWatcher valueTextWatcher;

    /**
     * Both constructors inflate the layout and wire the widgets through initView; no bonus state
     * is read until onContentReady.
     */
    public MenuBonusView(Context context) {
        super(context);
        initView();
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * With EDIT_ORDER but no options set, this and the other mode checks are all false, so
     * getWorkPaymentOptions returns null and most handlers return early.
     */
    private boolean isEditOrderMode() {
        return paymentOptions != null && (displayMode == DisplayMode.EDIT_ORDER);
    }

    private boolean isUncreatedOrderMode() {
        return displayMode == DisplayMode.UNCREATED_ORDER;
    }

    private boolean isCreatedOrderMode() {
        return displayMode == DisplayMode.CREATED_ORDER;
    }

    /**
     * False when no client info is found for the current mode, which hides the whole bonus block
     * in updateSelectTitle.
     */
    private boolean hasWorkableBonuses() {
        final ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            return clientInfo.canWorkWithBonuses();
        }
        return false;
    }

    /**
     * Only the IME Done action is consumed: it snaps the typed value to the rounding step and
     * returns true; other actions return false and keep default handling.
     */
    private boolean onValueEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyRoundedValue();
            result = true;
        }
        return result;
    }

    /**
     * Switching off clears the cashless and bonus selection in PaymentManager, empties the field,
     * zeroes the sum and hides the controls. Switching on marks cashless selected, writes the
     * computed maximum, reveals the controls when the balance is viewable, logs analytics and
     * selects max usage.
     */
    private void onBonusSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        final PaymentOptions options = getWorkPaymentOptions();
        if (options == null) {
            return;
        }
        options.setUseBonus(isChecked);
        if (!isChecked) {
            PaymentManager.getInstance().setCashlessSelected(false);
            PaymentManager.getInstance().setBonusSelected(false);
            // The text watcher is attached here, so clearing the field runs afterTextChanged with
            // an empty string; in edit mode that alone writes 0 through setBonusCurrent.
            selectedValueEdit.setText(null);
            setBonusCurrent(0.0);
            options.setUseBonus(false);
            options.setUseBonusMax(false);
            options.setBonusSum(0.0);
            hideBonusViews();

        } else {
            PaymentManager.getInstance().setCashlessSelected(true);
            setBonusCurrent(getComputedBonusMaxValue());
            if (canViewBalance()) {
                applyMaxBonusValue();
                updateUsageVisibility();
                updateBonusHints();
            }
            reportBonusChecked();
            // Runs even when the balance is hidden, so turning bonuses on always selects max
            // usage, which also hides and disables the value field.
            this.selectMaxUsage();
        }
        // The inputs follow the switch's enabled state only when the balance can be viewed;
        // otherwise their enabled state is left as it was.
        if (canViewBalance()) {
            selectedValueEdit.setEnabled(isChecked);
            maxUsageRadio.setEnabled(isChecked);
            customUsageRadio.setEnabled(isChecked);
        }
        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    private void hideValueKeyboard() {
        hideKeyboard(selectedValueEdit);
    }

    /**
     * A click on the bonus title flips the switch, and with the listener attached that runs
     * onBonusSwitchChanged; clicks are ignored while the switch is hidden or disabled.
     */
    private void toggleSwitch(View view) {
        if (switchView.getVisibility() == VISIBLE && switchView.isEnabled()) {
            switchView.setChecked(!switchView.isChecked());
        }
    }

    /**
     * Called 500 ms after custom usage is picked, so the keyboard toggle and focus happen after
     * the field has been made visible.
     */
    private void focusValueInput() {
        toggleKeyboard();
        selectedValueEdit.requestFocus();
    }

    /**
     * The Bundle is empty; only the event name is logged.
     */
    private void reportInputChangeOnce() {
        if (inputEventPending) {
            inputEventPending = false;

            final Bundle params = new Bundle();
            final Analytics analytics = Analytics.getInstance();
            analytics.logEvent("on_bonus_change_by_input", params);
        }
    }

    private void reportBonusChecked() {
        final Bundle params = new Bundle();
        final Analytics analytics = Analytics.getInstance();
        analytics.logEvent("on_bonus_checked", params);
    }

    /**
     * Fills the count and the field with the maximum when the user is logged in and may view the
     * balance; otherwise it clears both and zeroes the sum.
     */
    private void applyMaxBonusValue() {
        final PaymentOptions options = getWorkPaymentOptions();
        if (ClientManager.getInstance().isLoggedIn() && canViewBalance()) {
            updateBonusCountText();
            countView.setVisibility(VISIBLE);
            if (options != null) {
                // Outside edit mode the stored value is the maximum times 100, e.g. 150 becomes
                // 15000. The setText below then runs the attached watcher, which parses "150" back
                // from the field and writes it through setBonusCurrent.
                double v = getComputedBonusMaxValue() * (isEditOrderMode() ? 1 : 100);
                setBonusCurrent(v);
                selectedValueEdit.setText(formatBonusValue(getComputedBonusMaxValue()));
            }
        } else {
            countView.setText(null);
            // INVISIBLE keeps the count's space in the layout, unlike the GONE used in
            // updateSelectTitle.
            countView.setVisibility(INVISIBLE);
            selectedValueEdit.setText(null);
            if (options != null) setBonusCurrent(0.0);
        }
    }

    /**
     * Checks the custom radio, shows the field only when the balance is viewable and pre-fills it;
     * the attached watcher then writes the field's value through setBonusCurrent.
     */
    private void selectCustomUsage() {
        customUsageRadio.setChecked(true);
        maxUsageRadio.setChecked(false);
        maxUsageRadio.onContentReady();
        customUsageRadio.onContentReady();
        selectedValueEdit.setVisibility(canViewBalance() ? VISIBLE : GONE);
        selectedValueEdit.setEnabled(true);
        final double maxValue = getComputedBonusMaxValue();
        if (isUncreatedOrderMode()) {
            selectedValueEdit.setText(formatBonusValue(maxValue));
            if (listener != null) listener.onBonusChanged();
        } else if (isCreatedOrderMode()) {
            // A corrected sum of -1 or lower falls back to the computed maximum as the starting
            // value.
            double bonus = PaymentManager.getInstance().getCorrectedBonusSum();
            if (bonus > -1) {
                selectedValueEdit.setText(formatBonusValue(bonus));
            } else {
                selectedValueEdit.setText(formatBonusValue(maxValue));
            }
        } else if (isEditOrderMode()) {
            // In edit mode picking custom usage clears useBonus and useBonusMax while keeping the
            // maximum as the sum, so hasUsableBonus still holds through the positive sum.
            paymentOptions.setUseBonus(false);
            paymentOptions.setBonusSum(maxValue);
            paymentOptions.setUseBonusMax(false);
            notifySumChanged();
            double bonus = PaymentManager.getInstance().getCorrectedBonusSum();
            if (bonus > -1) {
                selectedValueEdit.setText(formatBonusValue(bonus));
            } else {
                selectedValueEdit.setText(formatBonusValue(maxValue));
            }
            if (listener != null) listener.onBonusChanged();
        }
        (new Handler()).postDelayed(this::focusValueInput, 500);
        // For a created order the stored usage flags are saved as false, the opposite of what
        // selectMaxUsage saves.
        if (isCreatedOrderMode()) {
            PaymentManager.getInstance().saveBonusUsage(false);
            PaymentManager.getInstance().saveUseCard(false);
        }


    }

    /**
     * Called from updateSelectTitle while the watcher is detached, so this text is not parsed back
     * into the sum. The value is rounded to 2 places; in edit mode a positive sum is shown even
     * when useBonus is off.
     */
    private void restoreValueText() {
        if (ClientManager.getInstance().isLoggedIn()) {
            final PaymentOptions options = getWorkPaymentOptions();
            if (options == null) return;
            if (options.useBonus()) {
                final double value = NumberUtils.round(getCurrentBonusValue(), 2);
                selectedValueEdit.setText(formatBonusValue(value));
            } else {
                if (isEditOrderMode() && options.getBonusSum() > 0) {
                    final double value = NumberUtils.round(getCurrentBonusValue(), 2);
                    selectedValueEdit.setText(formatBonusValue(value));
                } else {
                    selectedValueEdit.setText(null);
                }
            }
        }
    }

    /**
     * Flags changes on PaymentManager's shared options, not on the edit options. Bonus is always
     * flagged, plus either the cashless or the cash sum depending on the edit options'
     * useCashless.
     */
    private void notifySumChanged() {
        if (paymentOptions != null) {
            PaymentManager.getInstance().getOptions().setBonusSumChanged();
            if (paymentOptions.useCashless()) {
                PaymentManager.getInstance().getOptions().setCashlessSumChanged();
            } else {
                PaymentManager.getInstance().getOptions().setCashSumChanged();
            }

        }
    }

    /**
     * The step hint shows only with a positive rounding step that the client has turned on. The
     * max hint shows only with a positive limit and useBonusMax. The amount is coloured at the
     * first place its formatted text occurs in the resource string.
     */
    private void updateBonusHints() {
        final ClientInfo clientInfo = getClientInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (clientInfo != null && canViewBalance()) {
            double bonusRounding = clientInfo.getBonusSumRounding();
            String formatableResult = String.format(paymentManager.getAmountFormat(), bonusRounding);
            String formatString = String.format(getResources().getString(R.string.bonus_slider_step_hint), formatableResult);

            if (bonusRounding > 0 && clientInfo.isUseBonusSumRounding()) {
                int start = formatString.indexOf(formatableResult);
                int end = start + formatableResult.length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                stepHintView.setText(SpanUtils.colorize(formatString, start, end, color));
                stepHintView.setVisibility(VISIBLE);
            } else {
                stepHintView.setText(null);
                stepHintView.setVisibility(GONE);
            }
            double maxHintValue = clientInfo.getBonusMax();
            if (maxHintValue > 0 && clientInfo.useBonusMax()) {
                formatableResult = String.format(paymentManager.getAmountFormat(), maxHintValue);
                formatString = String.format(getResources().getString(R.string.activity_balance_bonus_max), formatableResult);
                int start = formatString.indexOf(formatableResult);
                int end = start + formatableResult.length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHintView.setText(SpanUtils.colorize(formatString, start, end, color));
                maxHintView.setVisibility(VISIBLE);
                // Re-anchors the max hint below the value field; updateMinLimitState anchors it
                // below the min-limit value instead, so the last of the two to run decides where
                // it sits.
                final ConstraintSet constraints = new ConstraintSet();
                constraints.clone(rootLayout);
                int margin = (int) getResources().getDimension(R.dimen.bonus_hint_margin);
                constraints.connect(maxHintView.getId(), ConstraintSet.TOP,
                        selectedValueEdit.getId(), ConstraintSet.BOTTOM, margin);
                constraints.applyTo(rootLayout);
            } else {
                maxHintView.setText(null);
                maxHintView.setVisibility(GONE);
            }
        } else {
            maxHintView.setText(null);
            maxHintView.setVisibility(GONE);
            stepHintView.setText(null);
            stepHintView.setVisibility(GONE);
        }


    }

    /**
     * The section heading is hidden when the view's context is one of these two activities and
     * shown everywhere else.
     */
    private void bindBonusState() {
        titleView.setText(R.string.select_payment_options_bonus);

        if (getContext() instanceof PaymentOptionsActivity || getContext() instanceof FinishOrderActivity)
            titleView.setVisibility(GONE);
        else
            titleView.setVisibility(VISIBLE);
    }

    /**
     * Rebuilds the whole block from the payment options. Without workable bonuses it hides the
     * controls and shows the min-limit state; with them it sets the switch, restores the text and
     * picks a usage radio for the current mode.
     */
    private void updateSelectTitle() {
        Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(drawable);
        bonusTitleView.setText(R.string.main_menu_bonus_title);
        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        if (hasWorkableBonuses()) {
            final PaymentOptions options = getWorkPaymentOptions();
            if (options == null) return;
            // A positive sum counts as enabled even when useBonus is false, so an order saved with
            // a custom sum shows the switch on.
            final boolean checked = options.useBonus() || options.getBonusSum() > 0;
            switchView.setVisibility(VISIBLE);
            // The switch listener and watcher are detached while the stored state is pushed into
            // the widgets, so restoring does not fire onBonusSwitchChanged or reparse the text.
            switchView.setOnCheckedChangeListener(null);
            selectedValueEdit.removeTextChangedListener(valueTextWatcher);
            switchView.setChecked(checked);

            bonusTitleView.setVisibility(VISIBLE);
            selectedValueEdit.setEnabled(checked);
            maxUsageRadio.setEnabled(checked);
            customUsageRadio.setEnabled(checked);

            restoreValueText();
            if (checked) updateBonusHints();
            // They are reattached before the mode branches below, so selectMaxUsage and
            // selectCustomUsage called there do write state and their setText calls do run the
            // watcher.
            switchView.setOnCheckedChangeListener(getOnCheckedChangeListener());
            selectedValueEdit.addTextChangedListener(valueTextWatcher);
            refreshValueVisibility();
            hideMinLimitViews();
            if (isCreatedOrderMode()) {
                if (PaymentManager.getInstance().isOrderPaymentCompleted()) {
                    // Max usage is chosen for a paid order if any of these holds: auto-pay, total
                    // equals bonus sum, total equals client max, or bonus sum equals client max.
                    // All are exact double comparisons; otherwise custom usage is chosen.
                    if (PaymentManager.getInstance().isOrderAutoPay()
                            || options.getTotalSum() == options.getBonusSum()
                            || options.getTotalSum() == getBonusMaxValue()
                            || options.getBonusSum() == getBonusMaxValue()

                    ) {
                        maxUsageRadio.setChecked(true);
                        selectMaxUsage();
                    } else {
                        customUsageRadio.setChecked(true);
                        selectCustomUsage();
                    }
                } else {
                    customUsageRadio.setChecked(true);
                    selectCustomUsage();
                }
            } else if (isUncreatedOrderMode()) {
                if (OrderManager2.getInstance().isPreliminaryCostReady() && hasWorkableBonuses()) {
                    // In uncreated mode a zero sum with bonuses on means max usage, which matches
                    // selectMaxUsage resetting the sum to 0. When the switch is off, neither
                    // branch runs and the radios keep their state.
                    if (checked && options.getBonusSum() == 0) {
                        maxUsageRadio.setChecked(true);
                        customUsageRadio.setChecked(false);
                        selectedValueEdit.setVisibility(GONE);
                    } else if (checked && options.getBonusSum() != 0) {
                        customUsageRadio.setChecked(true);
                        maxUsageRadio.setChecked(false);
                        selectedValueEdit.setVisibility(VISIBLE);
                    }

                } else {
                    // Until the preliminary cost is ready there is no maximum to base usage on, so
                    // both radios and the field are unchecked and hidden.
                    maxUsageRadio.setChecked(false);
                    customUsageRadio.setChecked(false);
                    selectedValueEdit.setVisibility(GONE);
                    customUsageRadio.setVisibility(GONE);
                    maxUsageRadio.setVisibility(GONE);
                    selectedValueEdit.setVisibility(GONE);
                }


            } else if (isEditOrderMode() && hasWorkableBonuses()) {
                // Edit mode reads the stored useBonusMax flag instead of a zero sum to pick max
                // usage.
                if (checked && options.isUseBonusMax()) {
                    maxUsageRadio.setChecked(true);
                    customUsageRadio.setChecked(false);
                    selectedValueEdit.setVisibility(GONE);
                } else if (checked && options.getBonusSum() != 0) {
                    customUsageRadio.setChecked(true);
                    maxUsageRadio.setChecked(false);
                    selectedValueEdit.setVisibility(VISIBLE);
                }
            }
            if (checked) {
                maxUsageRadio.onContentReady();
                customUsageRadio.onContentReady();
            }
        } else {

            bonusTitleView.setVisibility(GONE);
            switchView.setVisibility(GONE);
            customUsageRadio.setVisibility(GONE);
            maxUsageRadio.setVisibility(GONE);
            selectedValueEdit.setVisibility(GONE);
            maxHintView.setVisibility(GONE);
            stepHintView.setVisibility(GONE);

            updateMinLimitState();

        }
        // The balance count depends only on the balance permission, so it can show even when
        // bonuses cannot be used.
        if (canViewBalance()) {
            updateBonusCountText();
            countView.setVisibility(VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(GONE);
        }
    }

    /**
     * Smaller of the balance and the per-order limit, e.g. balance 300 and limit 200 gives 200; 0
     * when no client info is found.
     */
    private double getBonusMaxValue() {
        final ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusValue(), clientInfo.getBonusMaxValue());
        }
        return 0.0;
    }

    /**
     * Defaults to a step of 1.0 when no client info is found.
     */
    private double getBonusSumRounding() {
        final ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            return clientInfo.getBonusSumRounding();
        }
        return 1.0;
    }

    private double getBonusTotalCount() {
        final ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            return clientInfo.getBonusValue();
        }
        return 0.0;
    }

    /**
     * An uncreated order uses the logged-in client's info. The other modes look the client up by
     * the created order's id, giving null when there is no created order or the id is 0 or less.
     */
    private ClientInfo getClientInfo() {
        if (isUncreatedOrderMode()) {
            return ClientManager.getInstance().getClientInfo();
        } else {
            final OrderManager2 om = OrderManager2.getInstance();
            final CreatedOrder order = om.getCreatedOrder();
            if (order != null) {
                final int clientId = order.getClientId();
                if (clientId > 0) {
                    return ClientManager.getInstance().getClientInfo(clientId);
                }
            }
        }
        return null;
    }

    /**
     * With the balance viewable this only reveals controls, and only after the preliminary cost is
     * ready; it never hides the field when custom is unchecked. Without the balance it hides them
     * all.
     */
    private void updateUsageVisibility() {
        if (canViewBalance()) {
            if (OrderManager2.getInstance().isPreliminaryCostReady()) {
                if (customUsageRadio.isChecked()) selectedValueEdit.setVisibility(VISIBLE);
                maxUsageRadio.setVisibility(VISIBLE);
                customUsageRadio.setVisibility(VISIBLE);
                stepHintView.setVisibility(VISIBLE);
            }
        } else {
            selectedValueEdit.setVisibility(GONE);
            maxUsageRadio.setVisibility(GONE);
            customUsageRadio.setVisibility(GONE);
            stepHintView.setVisibility(GONE);
        }
    }

    /**
     * Runs only when bonuses cannot be used. With a nonzero left value and a positive balance it
     * shows the gap between them, e.g. balance 80 and left 100 shows 20 plus a hint for 100;
     * balance 150 and left 100 shows 50. Otherwise it shows the no-bonus text. Nothing changes
     * without client info.
     */
    private void updateMinLimitState() {
        final ClientInfo clientInfo = getClientInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (clientInfo != null) {
            double bonusLeftValue = clientInfo.getBonusLeftValue();
            double bonusValue = clientInfo.getBonusValue();
            if (bonusLeftValue != 0 && !(bonusValue <= 0)) {
                minLimitMsgView.setText(R.string.bonus_min_limit_msg);
                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                if (bonusValue > bonusLeftValue) {
                    String valueString = String.format(paymentManager.getAmountFormat(), bonusValue - bonusLeftValue);
                    String infoString = String.format(getResources().getString(R.string.bonus_min_limit_value), valueString);
                    minLimitValueView.setText(infoString);
                } else {
                    String valueString = String.format(paymentManager.getAmountFormat(), bonusLeftValue - bonusValue);
                    String infoString = String.format(getResources().getString(R.string.bonus_min_limit_value), valueString);
                    minLimitValueView.setText(infoString);
                    valueString = String.format(paymentManager.getAmountFormat(), bonusLeftValue);
                    infoString = String.format(getResources().getString(R.string.bonus_left_msg), valueString);
                    int start = infoString.indexOf(valueString);
                    int end = start + valueString.length();
                    int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                    maxHintView.setText(SpanUtils.colorize(infoString, start, end, color));
                    maxHintView.setVisibility(VISIBLE);

                    final ConstraintSet constraints = new ConstraintSet();
                    constraints.clone(rootLayout);
                    int margin = (int) getResources().getDimension(R.dimen.bonus_hint_margin);
                    constraints.connect(maxHintView.getId(), ConstraintSet.TOP,
                            minLimitValueView.getId(), ConstraintSet.BOTTOM, margin);
                    constraints.applyTo(rootLayout);
                }
                minLimitMsgView.setVisibility(VISIBLE);
                minLimitValueView.setVisibility(VISIBLE);
                // The icon and count switch to the muted history colour here; updateSelectTitle
                // sets them back to accent colours on each rebuild.
                Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.order_history_text_color);
                iconView.setImageDrawable(drawable);
                countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
            } else {
                minLimitValueView.setText(R.string.no_bonus_str);
                minLimitValueView.setVisibility(VISIBLE);
                final int color = ContextCompat.getColor(getContext(), R.color.order_history_header_text_color);
                minLimitValueView.setTextColor(color);
                // INVISIBLE keeps the message's space, so the no-bonus text stays in the same
                // place.
                minLimitMsgView.setVisibility(INVISIBLE);
                minLimitMsgView.setVisibility(INVISIBLE);
                maxHintView.setVisibility(GONE);
            }
        }
    }

    /**
     * Called on every rebuild with workable bonuses, so the min-limit views show only in the
     * branch that calls updateMinLimitState.
     */
    private void hideMinLimitViews() {
        minLimitMsgView.setVisibility(GONE);
        minLimitValueView.setVisibility(GONE);
    }

    /**
     * Rounds the balance to 2 places; String.format without a locale uses the device's default
     * format locale, unlike formatBonusValue.
     */
    private void updateBonusCountText() {
        countView.setText(String.format(PaymentManager.getInstance().getAmountFormat(), NumberUtils.round(getBonusTotalCount(), 2)));
    }

    /**
     * Shows the usage controls only when bonuses are in use for the current mode and hides them
     * otherwise.
     */
    private void refreshValueVisibility() {
        if (hasUsableBonus()) {
            updateUsageVisibility();
        } else {
            hideBonusViews();
        }
    }

    /**
     * An uncreated order needs useBonus set; created and edit modes also accept a positive sum
     * with useBonus off, as left by custom usage in edit mode.
     */
    private boolean hasUsableBonus() {

        final PaymentOptions options = getWorkPaymentOptions();
        if (options == null) return false;

        if (isUncreatedOrderMode()) {
            return options.useBonus();
        } else if (isCreatedOrderMode()) {
            return options.useBonus() || options.getBonusSum() > 0;
        } else if (isEditOrderMode()) {
            return paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0;
        }

        return false;
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return this::onValueEditorAction;
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return this::onBonusSwitchChanged;
    }

    /**
     * Cost for the selected crew type from the preliminary estimate; 0 when the estimate is not
     * ready or either the estimate or the crew type is missing.
     */
    private double getPreCost() {
        if (OrderManager2.getInstance().isPreliminaryCostReady()) {
            final OrderPreliminaryInfo preliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
            final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (preliminaryInfo != null && crewType != null) {
                return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
            }
        }
        return 0;
    }

    /**
     * Snaps the current sum to the client's rounding step r, capped by the computed maximum M.
     * Paths that give 0 also clear useBonus unless the max radio is checked. With no step the sum
     * is only capped by M.
     */
    private double getRoundedBonusValue() {
        final ClientInfo clientInfo = getClientInfo();
        final PaymentOptions options = getWorkPaymentOptions();
        if (clientInfo != null && options != null) {
            if (options.useBonus() || options.getBonusSum() > 0) {
                final BigDecimal bonusInputValue = BigDecimal.valueOf(getCurrentBonusValue());
                final BigDecimal roundingValue = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
                if (roundingValue.doubleValue() > 0) {
                    final BigDecimal maxValue = BigDecimal.valueOf(getComputedBonusMaxValue());
                    final RoundingMode mode = RoundingMode.HALF_UP;
                    // The quotient is divided at the input's scale with HALF_UP, then intValue
                    // drops the fraction. E.g. 127.0 / 10.0 gives 12.7, so the multiplier is 12,
                    // the remainder is 7.0 and the midpoint is 5.0.
                    final int multiplier = bonusInputValue.divide(roundingValue, mode).intValue();
                    final BigDecimal remainder = bonusInputValue.remainder(roundingValue);
                    final BigDecimal mid = roundingValue.divide(BigDecimal.valueOf(2), mode);

                    if (remainder.doubleValue() != 0) {
                        // At or above the midpoint it rounds up, e.g. 127 becomes 130 when M is
                        // 200. If that exceeds M it tries one step less than the multiplier, but
                        // never below one step, and returns 0 when even that is over M.
                        if (remainder.doubleValue() >= mid.doubleValue()) {
                            BigDecimal result = roundingValue.multiply(BigDecimal.valueOf(multiplier + 1));
                            if (result.doubleValue() > maxValue.doubleValue()) {
                                result = roundingValue.multiply(BigDecimal.valueOf(Math.max(multiplier - 1, 1)));
                                if (result.doubleValue() > maxValue.doubleValue()) {
                                    if (!maxUsageRadio.isChecked()) options.setUseBonus(false);
                                    return 0.0;
                                } else {
                                    return result.doubleValue();
                                }
                            } else {
                                return result.doubleValue();
                            }
                        } else {
                            // Below the midpoint it rounds down but to at least one step, e.g. 123
                            // becomes 120, and 3 with a step of 10 becomes 10; a result over M
                            // gives 0.
                            BigDecimal result = roundingValue.multiply(BigDecimal.valueOf(Math.max(multiplier, 1)));
                            if (result.doubleValue() > maxValue.doubleValue()) {
                                if (!maxUsageRadio.isChecked()) options.setUseBonus(false);
                                return 0.0;
                            } else {
                                return result.doubleValue();
                            }
                        }
                    } else {
                        // An exact multiple is returned unchanged and is not compared with M; a
                        // zero input falls through to return 0.
                        if (multiplier == 0) {
                            if (!maxUsageRadio.isChecked()) options.setUseBonus(false);
                        } else {
                            if (multiplier > 0 && remainder.doubleValue() == 0)
                                return bonusInputValue.doubleValue();
                        }
                    }
                } else {
                    if (bonusInputValue.doubleValue() != 0) {
                        return Math.min(bonusInputValue.doubleValue(), getComputedBonusMaxValue());
                    } else {
                        if (!maxUsageRadio.isChecked()) options.setUseBonus(false);
                    }
                }


            }
        }
        return 0.0;
    }

    /**
     * Must run after the layout has been inflated; every other method uses these fields without
     * null checks.
     */
    private void bindViews() {
        rootLayout = (ConstraintLayout) findViewById(R.id.bonus_root_view);
        titleView = (TextView) findViewById(R.id.view_title);
        iconView = (ImageView) findViewById(R.id.bonus_icon);
        bonusTitleView = (TextView) findViewById(R.id.bonus_title);
        countView = (TextView) findViewById(R.id.bonus_count);
        switchView = (SwitchCompat) findViewById(R.id.bonus_switch);
        selectedValueEdit = (EditText) findViewById(R.id.bonus_selected_value);
        stepHintView = (TextView) findViewById(R.id.bonus_step_hint);
        maxHintView = (TextView) findViewById(R.id.bonus_max_hint);
        minLimitMsgView = (TextView) findViewById(R.id.bonus_min_limit_msg);
        minLimitValueView = (TextView) findViewById(R.id.bonus_min_limit_value);


        maxUsageRadio = (CustomRadioButtonItemView) findViewById(R.id.bonus_view_max_usage);
        customUsageRadio = (CustomRadioButtonItemView) findViewById(R.id.bonus_view_custom_usage);

    }

    /**
     * Leaves the min-limit views untouched; they have their own hide method.
     */
    private void hideBonusViews() {
        selectedValueEdit.setVisibility(GONE);
        maxUsageRadio.setVisibility(GONE);
        customUsageRadio.setVisibility(GONE);
        stepHintView.setVisibility(GONE);
        maxHintView.setVisibility(GONE);
        stepHintView.setVisibility(GONE);
    }

    /**
     * Uses the app's chosen locale from LocaleManager, so the separator in the field matches that
     * locale.
     */
    private String formatBonusValue(double value){
        return String.format(
                LocaleManager.getInstance().getLocale(),
                PaymentManager.getInstance().getAmountFormat(),
                value);
    }

    /**
     * The layout must be inflated before bindViews. The watcher is only created here;
     * updateSelectTitle or applyRoundedValue attaches it later, so the field's text is not
     * processed before the first content rebuild.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);
        bindViews();
        ensureValueWatcher();
        setupTitleClick();
        setupMaxUsageRadio();
        setupCustomUsageRadio();
        setupValueInput();
    }

    /**
     * Both radios start unchecked and disabled; the switch handler and updateSelectTitle enable
     * them when bonuses are on.
     */
    private void setupCustomUsageRadio() {
        customUsageRadio.setTitle(R.string.bonus_custom_usage_title);
        customUsageRadio.setChecked(false);
        customUsageRadio.setEnabled(false);
        customUsageRadio.setListener(this::selectCustomUsage);
    }

    private void setupMaxUsageRadio() {
        maxUsageRadio.setTitle(R.string.bonus_max_usage_title);
        maxUsageRadio.setChecked(false);
        maxUsageRadio.setEnabled(false);
        maxUsageRadio.setListener(this::selectMaxUsage);
    }

    private void setupTitleClick() {
        bonusTitleView.setOnClickListener(this::toggleSwitch);
    }

    /**
     * Long-press is turned off. Keys are limited to digits plus the locale separator, or plus both
     * '.' and ',' when the locale separator is not used. The field stays hidden until a usage mode
     * shows it.
     */
    private void setupValueInput() {
        selectedValueEdit.setLongClickable(false);
        if (ThemeUtils.isLocaleSeparatorUsed()) {
            selectedValueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + DECIMAL_SEPARATOR));
        } else {
            selectedValueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        }
        selectedValueEdit.setOnEditorActionListener(getKeActionListener());
        selectedValueEdit.setVisibility(GONE);
    }

    private void ensureValueWatcher() {
        if (valueTextWatcher == null) {
            valueTextWatcher = getCurrentValueTextWatcher();
        }
    }

    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Normalises the separator to '.', trims extra input, clamps to 0 through the computed
            // maximum, writes the cleaned text back and stores the value. The watcher is detached
            // for the rewrite, so its own setText calls do not recurse.
            @Override
            public void afterTextChanged(final Editable s) {
                String resultValue = s.toString();
                if (!resultValue.isEmpty()) {
                    double bonusMaxValue = getComputedBonusMaxValue();
                    int precision = PaymentManager.getInstance().getPaymentMethodHint();

                    selectedValueEdit.removeTextChangedListener(valueTextWatcher);
                    // Conversion is skipped only when the locale separator is used and it already
                    // is '.'. Without the locale separator any character that is not a digit or a
                    // dot becomes a dot, e.g. "12,5" becomes "12.5".
                    if (!DECIMAL_SEPARATOR.equals(".") || !ThemeUtils.isLocaleSeparatorUsed()) {
                        if (ThemeUtils.isLocaleSeparatorUsed()) {
                            resultValue = resultValue.replaceAll(DECIMAL_SEPARATOR, ".");
                        } else {
                            resultValue = resultValue.replaceAll("[^\\d.]", ".");
                        }
                    }
                    if (resultValue.contains(".")) {
                        try {
                            // Each non-overlapping pair of dots becomes one, e.g. "1..5" becomes
                            // "1.5".
                            if (resultValue.contains("..")) {
                                resultValue = resultValue.replace("..", ".");
                            }
                            // With zero decimal places a trailing dot is dropped, e.g. "12."
                            // becomes "12".
                            if (precision == 0 && resultValue.endsWith(".")) {
                                resultValue = resultValue.substring(0, resultValue.length() - 1);
                            }
                            // Drops one character once the fraction is longer than the precision,
                            // e.g. with precision 2, "12.345" becomes "12.34"; typing adds one
                            // character at a time, so one cut is enough.
                            if (precision > 0 && resultValue.substring(resultValue.indexOf(".") + 1).length() >= precision + 1) {
                                resultValue = resultValue.substring(0, resultValue.length() - 1);
                            }
                            Matcher m = DECIMAL_PATTERN.matcher(resultValue);
                            if (m.matches() && m.groupCount() == 1) {
                                resultValue = m.group(1);
                            }

                            if (resultValue == null) resultValue = "";
                            final double val = NumberUtils.round(Double.parseDouble(NumberUtils.toParsableNumber(resultValue)), 2);
                            // Values over the maximum are replaced by the maximum and negative
                            // ones by zero; any value in range keeps the text as typed, converted
                            // back to the display separator.
                            if (val > bonusMaxValue) {
                                selectedValueEdit.setText(String.format(LocaleManager.getInstance().getLocale(), PaymentManager.getInstance().getAmountFormat(),bonusMaxValue));
                                setBonusCurrent(bonusMaxValue);
                            } else if (val < 0) {
                                selectedValueEdit.setText(String.format(LocaleManager.getInstance().getLocale(), PaymentManager.getInstance().getAmountFormat(),0.0));
                                setBonusCurrent(0.0);
                            } else {
                                setBonusCurrent(val);
                                if (ThemeUtils.isLocaleSeparatorUsed()) {
                                    String formatedString = NumberUtils.formatNumberText(resultValue);
                                    selectedValueEdit.setText(formatedString.replaceAll("\\.", DECIMAL_SEPARATOR));
                                } else if (!DECIMAL_SEPARATOR.equals(".")) {
                                    selectedValueEdit.setText(resultValue.replaceAll("\\.", DECIMAL_SEPARATOR));
                                } else {
                                    selectedValueEdit.setText(resultValue);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                            selectedValueEdit.setText("");
                        }
                    } else {
                        try {
                            // No dot means a whole number. Rewriting it with %d drops leading
                            // zeros, e.g. "007" shows as "7". Input too large for an int throws
                            // and empties the field.
                            int val = Integer.parseInt(resultValue);
                            if (val > bonusMaxValue) {
                                selectedValueEdit.setText(String.format(LocaleManager.getInstance().getLocale(), PaymentManager.getInstance().getAmountFormat(), bonusMaxValue));
                                setBonusCurrent(bonusMaxValue);
                            }
                            else if (val < 0) {
                                selectedValueEdit.setText(String.format(LocaleManager.getInstance().getLocale(), PaymentManager.getInstance().getAmountFormat(), 0.0));
                                setBonusCurrent(0);
                            } else {
                                String formattedValue = String.format(LocaleManager.getInstance().getLocale(), "%d", val);
                                selectedValueEdit.setText(formattedValue);
                                setBonusCurrent(val);
                            }
                            // Puts the cursor at the end and re-shows the keyboard after 500 ms,
                            // since setText moves the cursor.
                            if (isAttachedToWindow()) {
                                selectedValueEdit.setSelection(selectedValueEdit.getText().length());
                                selectedValueEdit.postDelayed(() -> {
                                    showKeyboard(selectedValueEdit);
                                }, 500);
                            }
                        } catch (NumberFormatException e) {
                            selectedValueEdit.setText("");
                        }
                    }

                    selectedValueEdit.addTextChangedListener(valueTextWatcher);
                    // Only focused edits count as user input for the analytics event; the
                    // programmatic pre-fills happen without focus.
                    if (selectedValueEdit.hasFocus()) {
                        reportInputChangeOnce();
                    }
                } else {
                    // Empty text zeroes the sum only in edit mode; other modes keep the previous
                    // sum.
                    if (isEditOrderMode()) setBonusCurrent(0.0);
                }
                if (selectedValueEdit.getText() != null && selectedValueEdit.getText().length() > 0) { // Установка курсора в конец
                    if (isAttachedToWindow()) {
                        selectedValueEdit.setSelection(selectedValueEdit.getText().length());
                        selectedValueEdit.postDelayed(() -> {
                            showKeyboard(selectedValueEdit);
                        }, 500);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String transformedString = s.toString();
                Matcher result = LEADING_ZEROS_PATTERN.matcher(transformedString);
                if (result.matches()) {
                    selectedValueEdit.removeTextChangedListener(valueTextWatcher);
                    selectedValueEdit.setText("0");
                    selectedValueEdit.addTextChangedListener(valueTextWatcher);
                }
            }
        };
    }

    /**
     * The caller should skip its default back handling when this returns true. That happens only
     * when a listener is set and the soft keyboard is visible, and the listener is told the value
     * was submitted.
     */
    public boolean consumeBackPress() {
        if (listener != null && isKeyboardShown()) {
            listener.onBonusSubmitted();
            return true;
        }
        return false;
    }

    /**
     * Skipped in edit mode while the switch is off. The watcher is detached so the formatted
     * rounded value is not reparsed and clamped again; the value is formatted with the default
     * locale, unlike formatBonusValue.
     */
    public void applyRoundedValue() {
        if (isEditOrderMode() && !switchView.isChecked()) return;

        selectedValueEdit.removeTextChangedListener(valueTextWatcher);
        final double roundedValue = getRoundedBonusValue();
        selectedValueEdit.setText(String.format(PaymentManager.getInstance().getAmountFormat(), roundedValue));
        setBonusCurrent(roundedValue);
        hideKeyboard(selectedValueEdit);
        selectedValueEdit.clearFocus();
        selectedValueEdit.addTextChangedListener(valueTextWatcher);
    }

    /**
     * Recomputes the stored sum after limits such as cost or tariff change: the full maximum under
     * max usage, otherwise the typed sum snapped to the step.
     */
    public void refreshBonusCurrent() {
        if (isEditOrderMode() && !switchView.isChecked()) return;

        final PaymentOptions options = getWorkPaymentOptions();
        if (options != null && options.useBonus()) {
            if (maxUsageRadio.isChecked()) {
                setBonusCurrent(getComputedBonusMaxValue());
            } else {
                setBonusCurrent(getRoundedBonusValue());
            }
        }
    }

    /**
     * Public so callers can force max usage. In an uncreated order the sum is reset to 0, the
     * state updateSelectTitle reads back as max usage. A created order limits the sum to the
     * maximum and saves both usage flags as true. Edit mode stores the maximum and sets
     * useBonusMax.
     */
    public void selectMaxUsage() {
        maxUsageRadio.setChecked(true);
        customUsageRadio.setChecked(false);
        customUsageRadio.onContentReady();
        maxUsageRadio.onContentReady();
        selectedValueEdit.setVisibility(GONE);
        selectedValueEdit.setEnabled(false);
        hideKeyboard(selectedValueEdit);
        if (isUncreatedOrderMode()) {
            PaymentManager.getInstance().setBonusUsed(true);
            PaymentManager.getInstance().setBonusSum(0);
            if (listener != null) listener.onBonusChanged();
        } else if (isCreatedOrderMode()) {
            PaymentManager.getInstance().setBonusUsed(true);
            PaymentManager.getInstance().limitBonusSum(getComputedBonusMaxValue());
            PaymentManager.getInstance().saveBonusUsage(true);
            PaymentManager.getInstance().saveUseCard(true);
        } else if (this.isEditOrderMode()) {
            paymentOptions.setUseBonus(true);
            paymentOptions.setBonusSum(getComputedBonusMaxValue());
            paymentOptions.setUseBonusMax(true);
            if (listener != null) listener.onBonusChanged();
        }
    }

    /**
     * Does nothing while the view is not VISIBLE, so callers must make it visible before this
     * refresh.
     */
    @Override
    public void onContentReady() {
        if (this.getVisibility() == View.VISIBLE) {
            updateSelectTitle();
            bindBonusState();
        }
    }

    /**
     * In an uncreated order the cost is the auction cost when bidding, otherwise the preliminary
     * estimate. The maximum is min(cost, limit) trimmed to the step, e.g. cost 437, limit 500 and
     * step 10 give 430. In the other modes it is min(limit, total) trimmed and capped by the total
     * again, with the step taken from the order's client info.
     */
    public double getComputedBonusMaxValue() {
        if (isUncreatedOrderMode()) {
            final boolean option = PaymentManager.getInstance().isAuction();
            final double auctionSum = PaymentManager.getInstance().getAuctionCost();
            final BigDecimal preCost = BigDecimal.valueOf(option ? auctionSum : getPreCost());
            final BigDecimal maxValue = BigDecimal.valueOf(Math.min(preCost.doubleValue(), getBonusMaxValue()));
            final BigDecimal roundingValue = BigDecimal.valueOf(getBonusSumRounding());
            if (roundingValue.doubleValue() > 0) {
                final BigDecimal remainder = maxValue.remainder(roundingValue);
                return maxValue.subtract(remainder).doubleValue();
            } else return BigDecimal.valueOf(maxValue.doubleValue()).doubleValue();
        } else if (isCreatedOrderMode() || isEditOrderMode()) {
            final PaymentOptions options = getWorkPaymentOptions();
            if (options != null) {
                final ClientInfo ci = OrderManager2.getInstance().getOrderClientInfo();
                if (ci != null) {
                    final BigDecimal roundingValue = BigDecimal.valueOf(ci.getBonusSumRounding());
                    final BigDecimal totalSum = BigDecimal.valueOf(options.getTotalSum());
                    final BigDecimal maxValue = BigDecimal.valueOf(Math.min(getBonusMaxValue(), options.getTotalSum()));
                    if (roundingValue.doubleValue() > 0) {
                        final BigDecimal remainder = maxValue.remainder(roundingValue);
                        return Math.min(totalSum.doubleValue(), maxValue.subtract(remainder).doubleValue());
                    } else
                        return BigDecimal.valueOf(Math.min(totalSum.doubleValue(), maxValue.doubleValue())).doubleValue();
                }
            }
        }
        return 0.0;
    }

    /**
     * Each mode reads a different store: the plain sum, the corrected sum of a created order, or
     * the edit options' sum.
     */
    public double getCurrentBonusValue() {
        if (isUncreatedOrderMode()) {
            return PaymentManager.getInstance().getBonusSum();
        } else if (isCreatedOrderMode()) {
            return PaymentManager.getInstance().getCorrectedBonusSum();
        } else if (isEditOrderMode()) {
            return paymentOptions.getBonusSum();
        }
        return 0.0;
    }

    /**
     * Uncreated and created orders share PaymentManager's options, so changes here are visible to
     * any other code using that manager.
     */
    private PaymentOptions getWorkPaymentOptions() {
        if (isUncreatedOrderMode() || isCreatedOrderMode()) {
            return PaymentManager.getInstance().getOptions();
        } else if (isEditOrderMode()) {
            return paymentOptions;
        }
        return null;
    }

    /**
     * False when no client info is found for the current mode, which hides balances and usage
     * controls.
     */
    private boolean canViewBalance() {
        final ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) return clientInfo.isTaxophoneCanViewBalance();
        return false;
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Commits the snapped value before the view goes away; the rounding can also clear useBonus
     * when the result is 0 and max usage is not checked.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(selectedValueEdit);
        setBonusCurrent(getRoundedBonusValue());
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * The delay gives pending focus or keyboard posts from the watcher, which also wait 500 ms, a
     * chance to run first.
     */
    public void scheduleHideKeyboard() {
        selectedValueEdit.postDelayed(this::hideValueKeyboard, 500);
    }


    /**
     * An uncreated order stores the sum and notifies. A created order only limits the sum, with no
     * listener call. Edit mode stores the sum, flags the change, keeps useBonus on under max usage
     * and notifies before rebalancing the other payment sums.
     */
    public void setBonusCurrent(double value) {
        if (isUncreatedOrderMode()) {
            PaymentManager.getInstance().setBonusSum(value);
            if (listener != null) listener.onBonusChanged();
        } else if (isCreatedOrderMode()) {
            PaymentManager.getInstance().limitBonusSum(value);
        } else if (isEditOrderMode()) {
            paymentOptions.setBonusSum(value);
            notifySumChanged();
            if(maxUsageRadio.isChecked()){
                paymentOptions.setUseBonus(true);
            }
            if (listener != null) listener.onBonusChanged();
            // When nothing at all would pay for the order, the whole total moves to cashless or
            // cash by the client's preference.
            if (!paymentOptions.useBonus() && paymentOptions.getBonusSum() == 0 && paymentOptions.getCashSum() == 0 && paymentOptions.getCashlessSum() == 0 && paymentOptions.getCardSum() == 0) {
                if (paymentOptions.isClientUseCashless()) {
                    paymentOptions.setCashlessSum(paymentOptions.getTotalSum());
                } else {
                    paymentOptions.setCashSum(paymentOptions.getTotalSum());
                }

            }
            // A bonus equal to the total, compared exactly, zeroes the cash, cashless and card
            // sums so bonus pays it all.
            if (value == paymentOptions.getTotalSum()) {
                paymentOptions.setCashSum(0.0);
                paymentOptions.setCashlessSum(0.0);
                paymentOptions.setCardSum(0.0);

            }
        }
    }

    /**
     * Only stores the mode; nothing is rebuilt until onContentReady runs.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(BonusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Edit mode takes effect only once these options are set and the mode is EDIT_ORDER.
     */
    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    /**
     * onBonusChanged follows changes to the sum or the usage choice; onBonusSubmitted comes only
     * from consumeBackPress.
     */
    public interface BonusChangeListener {

        void onBonusChanged();

        void onBonusSubmitted();

    }

    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
        EDIT_ORDER
    }

    /** The soft keyboard is open over the window this view is in. */
    private boolean isKeyboardShown() {
        // Insets are null when the view is not attached, which counts as the keyboard being
        // hidden.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }
}
