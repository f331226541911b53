/*
 * Shows an editable bid amount for an auction-priced ride, with minus and plus step buttons, a
 * min/max hint, and an info line that turns red when the amount falls outside the current crew
 * type's auction bounds. Which crew type, default amount and auction cost are used depends on
 * displayMode: MAIN_SCREEN reads the selected crew type and the payment manager, SELECT_CREW reads
 * the created order and the payment options. Every text change runs one text watcher, which
 * resizes the font, recomputes the minus-button and error state, and, while tracking is on and a
 * listener is set, stores the parsed amount in currentAmount. onContentReady reads displayMode, so
 * setDisplayMode has to come first for mode-specific values; it then fills the field, shows or
 * hides controls and validates.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;

import text.AmountFormatter;
import text.DistanceUtils;
import text.NumberUtils;
import text.SpanUtils;

import payment.PaymentManager;

import app.ui.base.OverscrollDisabledLayout;

import logging.ErrorLogger;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

import java.text.DecimalFormat;
import java.text.ParseException;

public class CrewAuctionView extends OverscrollDisabledLayout {
    /**
     * Static, so every instance shares this one DecimalFormat; it is handed to each
     * AmountFormatter built here.
     */
    public static final DecimalFormat format = DistanceUtils.createDecimalFormat();
    /**
     * Null until the first programmatic set or tracked text change; stepAmount treats null as 0.
     */
    @Nullable
    private Double currentAmount;
    /**
     * In UNKNOWN mode getCurrentCrewType returns null, so stepping, hints and validation do
     * nothing until a real mode is set.
     */
    private DisplayMode displayMode = DisplayMode.UNKNOWN;
    private TextView titleView;
    private EditText amountEdit;
    private TextView hintView;
    private View minusButton;
    private View plusButton;
    private TextView infoView;
    private FrameLayout draggableContainer;
    private TextView backToTariffView;
    // Cleared while the amount is set programmatically so the text watcher does not track it
    private boolean textWatcherEnabled = true;
    @Nullable
    private AuctionListener listener;
    /**
     * Mirrors the last setErrorState call and is read by isValidOrEmpty.
     */
    private boolean validState = true;

    public CrewAuctionView(Context context) {
        super(context);
        init();
    }

    /**
     * On Done, drops focus and hides the keyboard. It returns true for every action id, so each
     * editor action is reported as handled.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                amountEdit.clearFocus();
                hideKeyboard(v);
                break;
        }
        return true;
    }

    /**
     * Does nothing while order editing is locked. Otherwise the listener receives onAmountChanged
     * twice, first with the crew cost from resetToCrewCost and then with 0, followed by onCleared.
     */
    private void onBackToTariffClick(View v) {
        if (!OrderManager2.getInstance().isOrderEditLocked()) {
            resetToCrewCost();
            if (listener != null) {
                listener.onAmountChanged(0);
            }

            notifyListenerReset();
        }
    }

    private void onMinusClick(View v) {
        clearInputFocus();
        amountEdit.clearFocus();
        stepAmount(StepDirection.SUBTRACTION);
    }

    private void onPlusClick(View v) {
        clearInputFocus();
        amountEdit.clearFocus();
        stepAmount(StepDirection.ADDITION);
    }

    /**
     * Moves the amount by the crew type's step, clamping at 0 from below but not capping at the
     * maximum. With step 50, min 200 and max 1000: minus from 120 gives 70, which is below min and
     * shows the error; plus from 980 gives 1030, which is above max. Without a crew type nothing
     * happens.
     */
    private void stepAmount(StepDirection direction) {
        CrewType crewType = getCurrentCrewType();
        if (crewType != null) {
            double minCost = crewType.getMinAuctionCost();
            double maxCost = crewType.getMaxAuctionCost();
            double step = crewType.getAuctionCostStep();

            // A null amount counts as 0, so the first plus from an empty field yields exactly one
            // step.
            Double currentValue = currentAmount != null ? currentAmount : 0.0;
            double newValue = direction == StepDirection.ADDITION ? currentValue + step : currentValue - step;
            newValue = Math.max(0, newValue);

            // After the clamp this branch is hit only at exactly 0, where a further minus is
            // impossible, so the minus button is disabled.
            if (newValue <= 0) {
                setErrorState(false);
                setInfo(false);
                applyButtonState(minusButton, true);
            } else if (newValue < minCost) {
                setErrorState(true);
                setInfo(true);
                applyButtonState(minusButton, false);
            } else if (newValue > maxCost) {
                setErrorState(true);
                setInfo(true);
                applyButtonState(minusButton, false);
            } else {
                setErrorState(false);
                setInfo(false);
                applyButtonState(minusButton, false);
            }

            // The string from getAmountFormat is used as the format pattern. setText runs the text
            // watcher, whose afterTextChanged recomputes button and error state from the parsed
            // text.
            String pattern = PaymentManager.getInstance().getAmountFormat();
            amountEdit.setText(String.format(pattern, newValue));
        }
    }

    private void setupAmountInput() {
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The title is re-set on every keystroke.
                titleView.setText(getHeader());
                // Tracking needs a listener and is off while set or clearAmount write the text, so
                // programmatic writes do not overwrite currentAmount from the parsed text.
                if (listener != null && textWatcherEnabled) {
                    currentAmount = getValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int length = text.length();
                float textSize;

                // Shrinks the font with length: more than 16 characters uses the extra-small size,
                // 11 to 16 the small size, otherwise the normal size. For example, "1 234 567,89"
                // has 12 characters and gets the small size.
                if (length > 16) {
                    textSize = getResources().getDimension(R.dimen.auction_amount_text_size_extra_small);
                } else if (length > 10) {
                    textSize = getResources().getDimension(R.dimen.auction_amount_text_size_small);
                } else {
                    textSize = getResources().getDimension(R.dimen.auction_amount_text_size);
                }

                // getDimension returns pixels, hence COMPLEX_UNIT_PX. The int cast drops any
                // fraction.
                amountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);

                CrewType currentCrewType = getCurrentCrewType();
                if (currentCrewType != null) {
                    double minCost = currentCrewType.getMinAuctionCost();
                    double maxCost = currentCrewType.getMaxAuctionCost();
                    double amount = getValue();

                    // getValue returns 0 for empty, unparsable or non-positive text, so in all
                    // those cases minus is disabled.
                    applyButtonState(minusButton, amount <= 0);

                    // A bound of 0 or below counts as absent. With min 200 and max 0, an amount of
                    // 5000 is valid and 150 is too low.
                    boolean tooHigh = amount > maxCost && maxCost > 0;
                    boolean tooLow = amount < minCost && minCost > 0;
                    boolean invalid = tooHigh || tooLow;

                    setErrorState(invalid);
                    setInfo(invalid);
                }
            }
        });

        amountEdit.setOnEditorActionListener((v, id, event) -> onEditorAction(v, id, event));
    }

    private void setupBackToTariffClick() {
        backToTariffView.setOnClickListener(v -> onBackToTariffClick(v));
    }

    /**
     * Uses the preliminary cost for the selected crew type when both the preliminary info and the
     * crew type exist, otherwise the default amount. A negative amount leaves the text unchanged,
     * but the listener still receives it.
     */
    private void resetToCrewCost() {
        OrderPreliminaryInfo info = OrderManager2.getInstance().getPreliminaryInfo();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        double amount = info != null && type != null
                ? info.getCostForCrewGroup(type).getCost()
                : getDefaultRequestAmount();

        if (amount >= 0) {
            AmountFormatter parser = new AmountFormatter(format, PaymentManager.getInstance().getCardCount());
            String rawAmount = String.valueOf(amount);
            parser.format(rawAmount, amount);
            String formatted = parser.format(rawAmount, amount);
            amountEdit.setText(formatted);
        }

        if (listener != null) {
            listener.onAmountChanged(amount);
        }
    }

    /**
     * Same formatting as resetToCrewCost, but without notifying the listener directly. The text
     * watcher still runs on setText.
     */
    private void resetToDefaultAmount() {
        double amount = getDefaultRequestAmount();
        if (amount >= 0) {
            AmountFormatter parser = new AmountFormatter(format, PaymentManager.getInstance().getCardCount());
            String rawAmount = String.valueOf(amount);
            parser.format(rawAmount, amount);
            String formatted = parser.format(rawAmount, amount);
            amountEdit.setText(formatted);
        }
    }

    /**
     * Both backgrounds are tinted selectors built from the accent and accent_darken colors.
     */
    private void setupStepButtons() {
        minusButton.setBackground(
                BitmapUtils.getTintedSelector(
                        getContext(),
                        R.drawable.ic_sub_value,
                        R.color.accent,
                        R.color.accent_darken
                )
        );
        minusButton.setOnClickListener(this::onMinusClick);

        plusButton.setBackground(
                BitmapUtils.getTintedSelector(
                        getContext(),
                        R.drawable.ic_add_value,
                        R.color.accent,
                        R.color.accent_darken)
        );
        plusButton.setOnClickListener(this::onPlusClick);
    }

    /**
     * Disabled means 45% alpha and not enabled, focusable or clickable. A null button is ignored.
     */
    private void applyButtonState(View button, boolean isDisabled) {
        if (button != null) {
            if (isDisabled) {
                button.setAlpha(0.45f);
                button.setEnabled(false);
                button.setFocusable(false);
                button.setClickable(false);
            } else {
                button.setAlpha(1f);
                button.setEnabled(true);
                button.setFocusable(true);
                button.setClickable(true);
            }
        }
    }

    /**
     * In SELECT_CREW the payment options' total sum is preferred, falling back to the auction cost
     * when no options exist. Every other mode uses the auction cost.
     */
    private double getAuctionCost() {
        if (displayMode == DisplayMode.SELECT_CREW) {
            PaymentOptions options = PaymentManager.getInstance().getOptions();
            return options != null
                    ? options.getTotalSum()
                    : PaymentManager.getInstance().getAuctionCost();
        }

        return PaymentManager.getInstance().getAuctionCost();
    }

    /**
     * MAIN_SCREEN gives the selected crew type, and SELECT_CREW gives the crew type whose id
     * matches the created order's group id. The result is null when there is no created order or
     * in UNKNOWN mode.
     */
    @Nullable
    private CrewType getCurrentCrewType() {
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            return CrewTypeManager.getInstance().getSelectedCrewType();
        }

        if (displayMode == DisplayMode.SELECT_CREW) {
            CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                int selectedGroupId = createdOrder.getCrewGroupId();
                CrewTypeManager crewTypeRepo = CrewTypeManager.getInstance();
                return crewTypeRepo.getCrewType(selectedGroupId);
            }
        }

        return null;
    }

    /**
     * MAIN_SCREEN uses the auction cost when it is positive, else getMinValue, which is at least
     * 0. Other modes use the payment options' total sum.
     */
    private double getDefaultRequestAmount() {
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            double amount = PaymentManager.getInstance().getAuctionCost();
            if (amount > 0) {
                return amount;
            }

            return getMinValue();
        }

        return PaymentManager.getInstance().getOptions().getTotalSum();
    }

    private String getHeader() {
        return SpanUtils.applyStyle(getResources().getString(R.string.auction_your_price_msg));
    }

    /**
     * Joins the min and max labels, including only the bounds above 0, each formatted with the
     * payment manager's amount pattern. With min 200 and max 0 only the min label remains, and
     * trim removes the dangling space. The result is null when neither bound is set or there is no
     * crew type.
     */
    private String getHint() {
        CrewType crewType = getCurrentCrewType();
        if (crewType != null) {
            double minCost = crewType.getMinAuctionCost();
            double maxCost = crewType.getMaxAuctionCost();
            String amountFormat = PaymentManager.getInstance().getAmountFormat();

            String minHintLabel = minCost > 0
                    ? String.format(getResources().getString(R.string.auction_min_hint), String.format(amountFormat, minCost))
                    : "";

            String maxHintLabel = maxCost > 0
                    ? String.format(getResources().getString(R.string.auction_max_hint), String.format(amountFormat, maxCost))
                    : "";

            String hint = String.format("%s %s", minHintLabel, maxHintLabel).trim();
            if (!hint.isEmpty()) {
                return hint;
            }
        }

        return null;
    }

    /**
     * Same checks as the text watcher's afterTextChanged, run on demand from onContentReady.
     */
    private void updateValidation() {
        CrewType currentCrewType = getCurrentCrewType();
        if (currentCrewType != null) {
            double minCost = currentCrewType.getMinAuctionCost();
            double maxCost = currentCrewType.getMaxAuctionCost();
            double amount = getValue();

            applyButtonState(minusButton, amount <= 0);

            boolean tooHigh = amount > maxCost && maxCost > 0;
            boolean tooLow = amount < minCost && minCost > 0;
            boolean invalid = tooHigh || tooLow;

            setErrorState(invalid);
            setInfo(invalid);
        }
    }

    private void notifyListenerReset() {
        if (listener != null) {
            listener.onCleared();
        }
    }

    public void clearInputFocus() {
        hideKeyboard(amountEdit);
        amountEdit.clearFocus();
    }

    /**
     * Inflation must precede bindViews because findViewById searches the inflated children;
     * listeners are attached only after binding.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_amnt_view, this, true);

        bindViews();
        setupAmountInput();
        setupStepButtons();
        setupBackToTariffClick();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        amountEdit = findViewById(R.id.request_view_amnt);
        hintView = findViewById(R.id.request_view_hint);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);
        minusButton = findViewById(R.id.auction_amount_minus);
        plusButton = findViewById(R.id.auction_amount_plus);
        infoView = findViewById(R.id.auction_info);
        // Hidden until the first setInfo call, which always makes it visible.
        infoView.setVisibility(View.GONE);
        draggableContainer = findViewById(R.id.draggable_container);
        backToTariffView = findViewById(R.id.back_to_tariff);
        backToTariffView.setText(R.string.auction_back_to_tariff);
        backToTariffView.setPaintFlags(backToTariffView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Returns the payment manager's isAuction flag; when it is false, onContentReady resets the
     * field to the default amount.
     */
    private boolean hasEnoughBalance() {
        return PaymentManager.getInstance().isAuction();
    }

    /**
     * Disables tracking while writing, then stores the exact value itself. The text watcher runs
     * synchronously inside setText, so re-enabling afterwards is enough. afterTextChanged does not
     * check the flag and still validates.
     */
    private void set(double value) {
        textWatcherEnabled = false;

        int cardCount = PaymentManager.getInstance().getCardCount();
        AmountFormatter parser = new AmountFormatter(format, cardCount);
        String rawAmount = String.valueOf(value);
        parser.format(rawAmount, value);
        String formatted = parser.format(rawAmount, value);
        amountEdit.setText(formatted);

        this.currentAmount = value;

        textWatcherEnabled = true;
    }

    /**
     * Switches the underline tint and text color between the error color and the normal colors.
     * The listener hears an error only when the field is not empty, so an empty field in error
     * reports false.
     */
    private void setErrorState(boolean isError) {
        ColorStateList backgroundTint;
        int textColor;

        if (isError) {
            backgroundTint = ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(), R.color.error_mark_color)
            );
            amountEdit.setBackgroundTintList(backgroundTint);
            textColor = ContextCompat.getColor(getContext(), R.color.error_mark_color);
            amountEdit.setTextColor(textColor);
            validState = false;
        } else {
            backgroundTint = ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(), R.color.accent)
            );
            amountEdit.setBackgroundTintList(backgroundTint);
            textColor = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);
            amountEdit.setTextColor(textColor);
            validState = true;
        }

        if (listener != null) {
            boolean emptyValue = isAmountEmpty();
            listener.onErrorStateChanged(isError && !emptyValue);
        }
    }

    /**
     * Error shows the cost error message in the error color, otherwise the auction description.
     * Both cases make the info line visible.
     */
    private void setInfo(boolean isError) {
        if (isError) {
            infoView.setText(R.string.auction_cost_error_msg);
            infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
        } else {
            infoView.setText(R.string.auction_view_desc);
            infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }

        infoView.setVisibility(View.VISIBLE);
    }

    /**
     * Null text counts as not empty.
     */
    private boolean isAmountEmpty() {
        boolean isAmountEmpty = amountEdit.getText() != null &&
                amountEdit.getText().toString().isEmpty();
        return isAmountEmpty;
    }

    /**
     * Step buttons are shown only when the crew type has a positive step.
     */
    private boolean isStepAvailable() {
        CrewType crewType = getCurrentCrewType();
        return crewType != null && crewType.getAuctionCostStep() > 0;
    }

    public boolean isDragEnabled() {
        return true;
    }

    /**
     * Runs in order: control visibility, title and hint; sync to the auction cost; fall back to
     * the default; reformat the text with the amount pattern; step-button visibility; validation.
     */
    @Override
    public void onContentReady() {
        boolean hideBackToTariffButton =
                OrderManager2.getInstance().isOrderEditLocked() || displayMode != DisplayMode.MAIN_SCREEN;
        backToTariffView.setVisibility(hideBackToTariffButton ? View.GONE : View.VISIBLE);

        boolean hideDraggableContainer = displayMode != DisplayMode.SELECT_CREW;
        draggableContainer.setVisibility(hideDraggableContainer ? View.GONE : View.VISIBLE);

        titleView.setText(getHeader());
        hintView.setText(getHint());

        double value = getValue();
        double auctionCost = getAuctionCost();
        // Exact double comparison. A positive cost that differs from the parsed value replaces it,
        // and currentAmount is updated.
        if (value != auctionCost && auctionCost > 0) {
            set(auctionCost);
        }

        if (isAmountEmpty() || !hasEnoughBalance()) {
            resetToDefaultAmount();
        }

        String pattern = PaymentManager.getInstance().getAmountFormat();

        // Only the exact text "0" is swapped for the minimum. With min cost 150, "0" becomes 150
        // in the amount pattern; any other text is re-rendered from its parsed value.
        if (amountEdit.getText() != null && amountEdit.getText().toString().equals("0")) {
            amountEdit.setText(String.format(pattern, getMinValue()));
        } else {
            amountEdit.setText(String.format(pattern, getValue()));
        }

        if (isStepAvailable()) {
            minusButton.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.VISIBLE);
        } else {
            minusButton.setVisibility(View.GONE);
            plusButton.setVisibility(View.GONE);
        }

        updateValidation();
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    public View getEditView() {
        return amountEdit;
    }

    /**
     * Non-positive minimum costs are clamped to 0.
     */
    public double getMinValue() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        double approxMinCost = orderManager.getMinCost();
        return approxMinCost > 0 ? approxMinCost : 0;
    }

    /**
     * Parses with the separators from NumberUtils, so with space grouping and comma decimal "1
     * 250,50" gives 1250.5. Empty text, null text, non-positive values and parse failures all give
     * 0; parse failures are also logged.
     */
    public double getValue() {
        if (amountEdit.getText() != null) {
            String enteredAmount = amountEdit.getText().toString();

            if (!enteredAmount.isEmpty()) {
                char groupingSeparator = NumberUtils.getGroupingSeparator().charAt(0);
                char decimalSeparator = NumberUtils.getDecimalSeparator().charAt(0);

                try {
                    Number number = NumberUtils.parseNumber(enteredAmount, decimalSeparator, groupingSeparator);
                    if (number != null) {
                        double auctionValueRaw = number.doubleValue();

                        if (auctionValueRaw > 0) {
                            return auctionValueRaw;
                        }
                    }
                } catch (ParseException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }

        return 0;
    }

    /**
     * With tracking off, currentAmount keeps its previous value. afterTextChanged still runs and
     * validates the empty field as 0.
     */
    public void clearAmount() {
        textWatcherEnabled = false;
        amountEdit.setText(null);
        textWatcherEnabled = true;
    }

    public void setDisplayMode(DisplayMode pagerMode) {
        this.displayMode = pagerMode;
    }

    public void setListener(@Nullable AuctionListener listener) {
        this.listener = listener;
    }

    /**
     * An empty field counts as acceptable even when the last validation failed.
     */
    public boolean isValidOrEmpty() {
        return this.validState || isAmountEmpty();
    }

    private enum StepDirection {
        ADDITION,
        SUBTRACTION
    }

    /**
     * onAmountChanged comes from resetToCrewCost and the back-to-tariff click, onErrorStateChanged
     * from every setErrorState call, and onCleared after the back-to-tariff click.
     */
    public interface AuctionListener {
        void onAmountChanged(double value);

        void onErrorStateChanged(boolean isError);

        void onCleared();
    }

    public enum DisplayMode {
        MAIN_SCREEN,
        SELECT_CREW,
        UNKNOWN
    }
}
