/*
 * Builds the view where a rider picks an amount and a payment method after a trip. The amount
 * lives in the tips Requirement, loaded from the last followed order's crew type. A TextWatcher
 * normalises typed text, clamps it to the requirement's min and max, writes the parsed value back
 * into the requirement and reports validity to the PaymentListener. The plus and minus buttons
 * step that value and rewrite the text, which sends it through the watcher again. onContentReady
 * rebuilds the payment rows from PaymentManager state. The selectedPayment key decides which row
 * is drawn active, and click handlers replace it and rebuild or notify the listener.
 */
package com.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.view.BaseSberPaymentView;
import com.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import app.ui.adapters.RequirementsAdapter2;
import app.requirements.RequirementsManager;

import text.AmountFormatter;
import text.DistanceUtils;
import text.NumberUtils;
import text.SpanUtils;
import text.ThemeUtils;

import payment.PaymentManager;

import resources.ColorResolver;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import client.ClientManager;

import orders.OrderManager2;

/**
 * Calls such as isFamilyAccount, checkCardAgreement, isSberPayAvailable, notifyPermissionResult
 * and the two dialog methods are inherited, since none is declared in this class.
 */
public class AwardView extends BaseSberPaymentView
{
    /**
     * Matches text made only of two or more ASCII zeros, such as 00 or 000, which onTextChanged
     * collapses to 0. A single 0 does not match.
     */
    private final Pattern zeroPattern = Pattern.compile("^0{2,}$");

    /**
     * Matches zeros followed only by digits 1 to 9, so 007 gives group 7. A remainder that itself
     * holds a zero, as in 0105, does not match and is left as typed.
     */
    private final Pattern leadingZerosPattern = Pattern.compile("^0+([1-9]+)$");

    /**
     * Reads the digit count from a price format that starts with %. and a number, so %.2f plus any
     * suffix gives group 2. A format with text before the percent sign does not match.
     */
    private final Pattern decimalCountPattern = Pattern.compile("^%.(\\d+)f.*");

    /**
     * Used with matches(), so it only fits text that ends in a dot after an earlier dot. For 12.5.
     * the lazy group captures 12.5, and the watcher keeps only that group.
     */
    private final Pattern decimalPattern = Pattern.compile("^(.+?\\..+)\\.");

    /**
     * Read once at construction. The watcher swaps this separator for a dot before parsing and
     * swaps it back for display.
     */
    private final String decimalSeparator = NumberUtils.getDecimalSeparator();

    /**
     * Used by setAmountTextDecimal for values that have no fraction digits.
     */
    private final DecimalFormat decimalFormat = DistanceUtils.createIntegerFormat();

    /**
     * Its minimum fraction digits are reset to 0 before each use in setAmountTextDecimal.
     */
    private final DecimalFormat fractionFormat = DistanceUtils.createDecimalFormat();

    private LinearLayout cardsContainer;

    private View minusButton;

    private View plusButton;

    private ImageView transferConfirmedImage;

    private TextView transferConfirmedMessage;

    private View whiteFlap;

    private ProgressBar progressBar;

    private AccelerationAttrNumber amountView;

    private NestedScrollView scroller;

    private PaymentOptionsItemView addCardItem;

    private PaymentOptionsItemView googlePayItem;

    private PaymentOptionsItemView sberPayItem;

    private PaymentOptionsItemView sbpItem;

    /**
     * May be null, and every call through it checks for that first.
     */
    private PaymentListener listener;

    /**
     * Stays null when there is no last followed order. The step buttons are then never wired, and
     * typed amounts are not stored anywhere.
     */
    private Requirement tips;

    /**
     * Kept in a field so the watcher can detach and reattach itself around its own setText calls.
     */
    private TextWatcher amountWatcher;

    /**
     * Read only on the Arabic-locale path of onTextChanged, to skip the nested callback caused by
     * its own setText.
     */
    private boolean isUpdatingText;

    /**
     * Cleared on each rebuild. bindCardItem styles a row only when this list is non-empty.
     */
    private final ArrayList<PaymentOptionsItemView> cardItems = new ArrayList<>();

    /**
     * Built in a field initializer, which runs after the superclass constructor, so getContext()
     * already works here. One instance is reused by every showUpdatingCards call.
     */
    private final PaymentOptionsItemView updatingItem = new PaymentOptionsItemView(getContext());

    /**
     * When false, card, googlePayItem, add-card and step-button clicks do nothing. The sberPayItem
     * and sbpItem handlers still change PaymentManager flags and restyle rows before they check
     * it.
     */
    private boolean listElementsClickable = true;

    /**
     * An empty key means nothing is chosen yet. bindCardItem and bindGooglePayItem replace an
     * empty or update key with the first row they bind.
     */
    private PaymentSelection selectedPayment = new PaymentSelection("");

    public AwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Creates one row per stored card. It adds the row to cardItems before binding, because
     * bindCardItem skips styling while that list is empty.
     */
    private void addCardItem(CardForStorage card, String fee, boolean isSberPay) {
        PaymentOptionsItemView cardItem = new PaymentOptionsItemView(getContext());
        cardItem.setClickListener(view -> {
            onCardSelected(card, isSberPay, view);
        });
        cardItem.setTitle(card.getNumber());
        // The check is a string comparison, so a fee of 1.5 shows the commission line while 0 or
        // an empty fee hides it.
        if (!TextUtils.isEmpty(fee) && !fee.equals("0")) {
            cardItem.setComment(String.format(getContext().getString(R.string.select_payment_options_card_commission), fee));
        }
        cardItem.setRemoveCardImageVisibility(false);
        cardItems.add(cardItem);
        cardsContainer.addView(cardItem);
        bindCardItem(cardItem, card);
    }

    /**
     * A cards limit of 0 means no limit. With a limit of 3 and 3 stored cards, this returns false.
     */
    private boolean canAddCard() {
        final PaymentManager manager = PaymentManager.getInstance();
        return isPaymentCardsAvailable() && (manager.getCardsLimit() == 0
                || manager.getStoredCardCount() < manager.getCardsLimit());
    }

    /**
     * Card rows, including the sberPayItem and sbpItem rows, are shown only when this holds (see
     * refreshPaymentItems).
     */
    private boolean isPaymentCardsAvailable() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.isCardPaymentEnabled() && !paymentManager.isCashlessDisabled();
    }

    private boolean isGooglePayAvailable() {
        return PaymentManager.getInstance().isGooglePayEnabled();
    }

    /**
     * No-op when sberPayItem is null, for example for a family account or before the row is
     * created. Enabled draws the logo at alpha 255; disabled draws it at 75 of 255 and makes the
     * row unclickable.
     */
    private void updateSberPayItem(boolean enabled) {
        if (sberPayItem != null) {
            sberPayItem.setTitle(R.string.add_sber_pay);
            final Drawable sberIcon = ColorResolver.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);
            if (enabled) {
                if (sberIcon != null) {
                    // mutate() stops the alpha change from reaching other drawables loaded from
                    // the same resource.
                    final Drawable enabledDrawable = sberIcon.mutate();
                    enabledDrawable.setAlpha(255);
                    sberPayItem.setIconDrawable(enabledDrawable, true, true);
                }
                sberPayItem.setActiveTitle(true);
                sberPayItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                sberPayItem.setClickable(true);
            } else {
                if (sberIcon != null) {
                    final Drawable disabledDrawable = sberIcon.mutate();
                    disabledDrawable.setAlpha(75);
                    sberPayItem.setIconDrawable(disabledDrawable, true, true);
                }
                sberPayItem.setActiveTitle(false);
                final Drawable disabledSberIcon = BitmapUtils.getTintedDrawable(
                        getContext(), R.drawable.ic_sberpay_logo_04, R.color.footer_button_view_disabled_color);
                sberPayItem.setCheckIcon(disabledSberIcon);
                sberPayItem.setClickable(false);
            }
        }
    }

    /**
     * Same pattern as updateSberPayItem, applied to sbpItem with the SBP logo.
     */
    private void updateSbpItem(boolean enabled) {
        if (sbpItem != null) {
            sbpItem.setTitle(R.string.add_sbp_pay);
            Drawable sbpIcon = ColorResolver.getDrawable(getContext(), R.drawable.ic_sbp);
            if (enabled) {
                if (sbpIcon != null) {
                    final Drawable enabledDrawable = sbpIcon.mutate();
                    enabledDrawable.setAlpha(255);
                    sbpItem.setIconDrawable(enabledDrawable, true, true);
                }
                sbpItem.setActiveTitle(true);
                sbpItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                sbpItem.setClickable(true);
            } else {
                if (sbpIcon != null) {
                    final Drawable disabledDrawable = sbpIcon.mutate();
                    disabledDrawable.setAlpha(75);
                    sbpItem.setIconDrawable(disabledDrawable, true, true);
                }
                sbpItem.setActiveTitle(false);
                final Drawable disabledSbpIcon = BitmapUtils.getTintedDrawable(
                        getContext(),
                        R.drawable.ic_sbp,
                        R.color.footer_button_view_disabled_color);
                sbpItem.setCheckIcon(disabledSbpIcon);
                sbpItem.setClickable(false);
            }
        }
    }

    /**
     * Every setText below that runs while the watcher is attached re-enters these callbacks. That
     * is why most rewrites are wrapped in remove and add calls on amountWatcher.
     */
    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txt = s.toString();

                // The nested call runs on the localised text, and the outer call then continues
                // with the original txt.
                if (ThemeUtils.isArabicLocale()) {
                    // setText below re-enters this callback; the nested call is skipped
                    if (isUpdatingText) {
                        isUpdatingText = false;
                        return;
                    } else {
                        isUpdatingText = true;
                        String currentFormat = NumberUtils.localizeDigits(txt);
                        amountView.getEditText().setText(currentFormat);
                    }
                }

                // Both checks run on the text as typed and only recognise ASCII zeros. After each
                // rewrite the cursor is moved to the end.
                Matcher zeroMatcher = zeroPattern.matcher(txt);
                Matcher leadingZerosMatcher = leadingZerosPattern.matcher(txt);
                if (zeroMatcher.matches()) {
                    amountView.getEditText().removeTextChangedListener(amountWatcher);
                    amountView.getEditText().setText("0");
                    amountView.getEditText().addTextChangedListener(amountWatcher);
                    amountView.getEditText().setSelection(amountView.getEditText().length());
                } else if (leadingZerosMatcher.matches() && leadingZerosMatcher.groupCount() == 1) {
                    amountView.getEditText().removeTextChangedListener(amountWatcher);
                    String number = leadingZerosMatcher.group(1);
                    amountView.getEditText().setText(number);
                    amountView.getEditText().addTextChangedListener(amountWatcher);
                    amountView.getEditText().setSelection(amountView.getEditText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString();
                if (!txt.isEmpty()) {

                    // A requirement bound of 0 or less counts as unset. The minimum then falls
                    // back to 0 and the maximum to Integer.MAX_VALUE.
                    double min = tips != null && tips.getValue() != null &&
                            tips.getValue().getTypeNumMinValue() > 0 ? tips.getValue().getTypeNumMinValue() : 0;
                    double max = tips != null && tips.getValue() != null &&
                            tips.getValue().getTypeNumMaxValue() > 0 ? tips.getValue().getTypeNumMaxValue() : Integer.MAX_VALUE;
                    // Derived from the price format, for example 2 for %.2f and 0 when the format
                    // has no %.Nf prefix.
                    double maxDecimals = getMaxDecimals();

                    // The watcher stays detached for every normalising setText up to the reattach
                    // after the number branches.
                    amountView.getEditText().removeTextChangedListener(amountWatcher);
                    // Turns the locale separator into a dot. With non-default numerals, (?U) makes
                    // \D skip Unicode digits, so every other character becomes a dot. For example,
                    // ١٢٫٥ becomes ١٢.٥.
                    if (!ThemeUtils.isDefaultNumerals()) {
                        if (!decimalSeparator.equals(".")) {
                            String str = txt.replaceAll("(?U)[\\D]", ".");
                            txt = str;
                        }
                    } else {
                        if (!decimalSeparator.equals(".")) {
                            txt = txt.replace(decimalSeparator, ".");
                        }
                    }
                    // When the text starts with the Arabic-Indic zero, every such zero in the
                    // string is removed, so ٠٥ becomes ٥.
                    if (ThemeUtils.isArabicLocale() && txt.startsWith("٠")) {
                        txt = txt.replace("٠", "");
                    }
                    if (txt.contains(".")) {
                        try {
                            // replace works on every occurrence, so 12..5 becomes 12.5.
                            if (txt.contains("..")) {
                                txt = txt.replace("..", ".");
                            }
                            // With a zero-decimal price format, a trailing dot is dropped, so 12.
                            // becomes 12.
                            if (maxDecimals == 0.0 && txt.endsWith(".")) {
                                txt = txt.substring(0, txt.length() - 1);
                            }
                            // Drops one trailing character once the fraction is longer than
                            // allowed. With maxDecimals 2, 12.345 has a three-character fraction
                            // and becomes 12.34.
                            if (maxDecimals > 0.0 && (txt.substring(txt.indexOf(".") + 1).length() >= maxDecimals + 1)) {
                                txt = txt.substring(0, txt.length() - 1);
                            }
                            Matcher decimalMatcher = decimalPattern.matcher(txt);
                            if (decimalMatcher.matches() && decimalMatcher.groupCount() == 1) {
                                String firstPart = decimalMatcher.group(1);
                                txt = firstPart;
                            }
                            // Rounded to two places only for the range check. The displayed text
                            // keeps what was typed.
                            double decimalValueStr = 0;
                            if (ThemeUtils.isDefaultNumerals()) {
                                decimalValueStr = NumberUtils.round(Double.parseDouble(txt != null ? txt : ""), 2);
                            } else {
                                decimalValueStr = NumberUtils.round(Double.parseDouble(NumberUtils.toLatinDigits(txt)), 2);
                            }
                            if (ThemeUtils.isArabicLocale()) {
                                txt = NumberUtils.localizeDigits(txt);
                            }
                            // Out-of-range values are replaced by the bound, formatted with the
                            // price format. With a %.2f format and a max of 500, typing 600.5
                            // shows 500 with two decimals.
                            if (decimalValueStr < min) {
                                String format = String.format(PaymentManager.getInstance().getPriceFormat(), min);
                                amountView.getEditText().setText(format);
                            } else if (decimalValueStr > max) {
                                String format = String.format(PaymentManager.getInstance().getPriceFormat(), max);
                                amountView.getEditText().setText(format);
                            } else if (!decimalSeparator.equals(".")) {
                                if (txt != null) {
                                    String str = txt.replaceAll("\\.", decimalSeparator);
                                    amountView.getEditText().setText(str);
                                } else {
                                    amountView.getEditText().setText(txt);
                                }

                            } else {
                                amountView.getEditText().setText(txt);
                            }
                        } catch (NumberFormatException | NullPointerException e) {
                            amountView.getEditText().setText("");
                        }
                    } else {

                        // txt can only be empty here after Arabic-Indic zeros were stripped, for
                        // example ٠ alone, and it then falls back to 0 in local digits.
                        String editText = "0";
                        if (txt.isEmpty()) {
                            if (ThemeUtils.isArabicLocale()) {
                                editText = NumberUtils.localizeDigits("0");
                            }
                        } else {
                            editText = txt;
                        }

                        try {
                            // Integer.parseInt accepts any Unicode decimal digit, so ١٢ parses to
                            // 12. A value above the int range, such as 99999999999, throws, and
                            // the field is cleared and the error logged.
                            int number = Integer.parseInt(editText.replaceAll("\\s", ""));
                            if (number < min) {
                                String format = String.format(PaymentManager.getInstance().getPriceFormat(), min);
                                amountView.getEditText().setText(format);
                            } else if (number > max) {
                                String format = String.format(PaymentManager.getInstance().getPriceFormat(), max);
                                amountView.getEditText().setText(format);
                            } else if (ThemeUtils.isDefaultNumerals()) {
                                amountView.getEditText().setText(String.valueOf(number));
                            } else {
                                amountView.getEditText().setText(NumberUtils.localizeDigits(editText));
                            }
                        } catch (NumberFormatException | NullPointerException e) {
                            amountView.getEditText().setText("");
                            ErrorLogger.getInstance().log(e);
                        }
                    }

                    amountView.getEditText().addTextChangedListener(amountWatcher);

                } else {
                    // This setText runs with the watcher attached, so the callbacks fire again on
                    // 0 and pass through the integer branch.
                    amountView.getEditText().setText("0"); //empty amount is shown as zero
                }
                if ((amountView.getEditText().getText() != null) && (!amountView.getEditText().getText().toString().isEmpty())) {
                    amountView.getEditText().setSelection(amountView.getEditText().getText().length()); //always put cursor in end of sequence
                }

                // Stores the displayed amount back into the requirement, so getTipsValue and
                // isAmountValid see it. With default numerals 12,5 parses as 12.5. A parse failure
                // is logged and leaves the stored value unchanged.
                try {
                    String textToParse = amountView.getEditText().getText().toString();

                    double value;

                    if (!textToParse.isEmpty()) {
                        if (ThemeUtils.isDefaultNumerals()) {
                            value = Double.parseDouble(textToParse.replace(",", "."));
                        } else {
                            value = Double.parseDouble(NumberUtils.toLatinDigits(textToParse.replace("٫", ".")));
                        }
                    } else {
                        value = 0;
                    }
                    if (tips != null && tips.getValue() != null) {
                        tips.getValue().setCurrentValue(value);
                    }
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().log(e);
                }

                // The action button is refreshed only while a listener is set and the view is
                // shown.
                if (listener != null && isShown()) {
                    listener.setActionButtonEnabled(isAmountValid());
                }
            }
        };
    }

    private void initView()
    {
        // Inflation must come before findViews, and loadTips must come before setupAmountButton,
        // which wires the buttons only if tips is already non-null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_award_view, this, true);
        loadTips();
        findViews();

        setupAmountInput();

        // The requirement object is captured here, so a later change to the tips field does not
        // reach the buttons.
        setupAmountButton(plusButton, amountView.getEditText(), RequirementsAdapter2.StepDirection.ADD, tips, decimalSeparator);
        setupAmountButton(minusButton, amountView.getEditText(), RequirementsAdapter2.StepDirection.SUB, tips, decimalSeparator);
    }

    /**
     * Requires several PaymentManager checks and the inherited availability and agreement checks.
     * When they pass, the row is created enabled and appended to the list.
     */
    private void addSberPayItem() {
        // For a family member paying from the owner's account the field is nulled and the update
        // methods become no-ops.
        if (isFamilyAccount(false)) {
            sberPayItem = null;
            return;
        }

        final PaymentManager manager = PaymentManager.getInstance();
        if (manager.isSberPayAvailable() && !manager.isSberPayUnavailable() && isSberPayAvailable() && checkCardAgreement()) {
            sberPayItem = new PaymentOptionsItemView(getContext());
            updateSberPayItem(true);
            // sbpItem here is whatever the previous build left, or null. addSbpItem recreates it
            // right after this call in refreshPaymentItems.
            updateSbpItem(true);
            sberPayItem.setClickListener(f -> onSberPayClick(manager, f));
            sberPayItem.setRemoveCardImageVisibility(false);
            sberPayItem.setRippleNoShadow();
            cardsContainer.addView(sberPayItem);
        }
    }

    /**
     * Uses the same family-account rule as addSberPayItem. It also requires SBP to be both enabled
     * and available and the inherited isSberPayAvailable check to pass.
     */
    private void addSbpItem() {
        if (isFamilyAccount(false)) {
            sbpItem = null;
            return;
        }
        final PaymentManager manager = PaymentManager.getInstance();
        if (manager.isSbpEnabled() && manager.isSbpAvailable() && isSberPayAvailable()) {
            sbpItem = new PaymentOptionsItemView(getContext());
            updateSbpItem(true);
            sbpItem.setClickListener(f -> onSbpClick(manager, f));
            sbpItem.setRemoveCardImageVisibility(false);
            sbpItem.setRippleNoShadow();
            cardsContainer.addView(sbpItem);
        }
    }

    /**
     * If any argument is null, no click listener is set and the button does nothing.
     */
    private void setupAmountButton(View button, EditText amount, RequirementsAdapter2.StepDirection stepDirection, final Requirement tips, final String decimalSeparator) {
        if (button != null && amount != null && stepDirection != null && tips != null && tips.getValue() != null) {
            button.setOnClickListener(f -> onAmountButtonClick(tips, stepDirection, amount, decimalSeparator, f));
        }
    }

    /**
     * The watcher is stored in its field before it is attached, so it can later detach itself by
     * reference.
     */
    private void setupAmountInput() {
        amountView.setAttrName(getResources().getString(R.string.award_amount_hint));
        amountWatcher = createAmountWatcher();
        amountView.getEditText().addTextChangedListener(amountWatcher);
        transferConfirmedMessage.setText(R.string.award_success_msg);
    }

    private void findViews()
    {
        amountView = findViewById(R.id.award_view_award);
        cardsContainer = findViewById(R.id.award_view_cards_container);
        // The minus and plus buttons are looked up inside amountView rather than in this layout.
        minusButton = amountView.findViewById(R.id.value_minus);
        plusButton = amountView.findViewById(R.id.value_plus);
        transferConfirmedImage = findViewById(R.id.transfer_confirmed_img);
        transferConfirmedMessage = findViewById(R.id.transfer_confirmed_img_msg);
        scroller = findViewById(R.id.payment_options_list_scroller);
        whiteFlap = findViewById(R.id.white_flap);
        progressBar = findViewById(R.id.load_progress);
    }

    private void loadTips()
    {
        // The trip's order: a finished one is no longer the current order when this screen opens.
        final CreatedOrder currentOrder = OrderManager2.getInstance().getLastFollowedOrder();
        // With no order, tips stays null. Otherwise the order's crew group id selects the crew
        // type whose default requirement is used.
        if (currentOrder != null) {
            final int currentOrderCrewGroupId = currentOrder.getCrewGroupId();
            final CrewType crewType = CrewTypeManager.getInstance().getCrewType(currentOrderCrewGroupId);
            tips = RequirementsManager.getInstance().getDefaultRequirement(crewType);
        }
    }

    /**
     * Needs non-blank text, at least one stored card or a sberPayItem/sbpItem option, and a stored
     * value above 0. For example, text 0 stores 0.0 and gives false.
     */
    private boolean isAmountValid() {
        if (TextUtils.isEmpty(amountView.getEditText().getText().toString().trim())) {
            return false;
        }

        final boolean isSberPayOrSbpAvailable = PaymentManager.getInstance().hasSberPayOrSbp();
        final List<CardForStorage> cards = PaymentManager.getInstance().getStoredCards();
        if ((cards != null && !cards.isEmpty()) || isSberPayOrSbpAvailable) {
            return tips != null && tips.getValue().getDecimalValue() > 0.0D;
        }
        return false;
    }

    /**
     * Ignored while the list is not clickable. The new selection is keyed by card id, with its
     * selected flag set to the card's isSberPay value, and the full rebuild redraws every row's
     * active state.
     */
    private void onCardSelected(final CardForStorage card, final boolean isSberPay, final View view) {
        if (!listElementsClickable) return;
        selectedPayment = new PaymentSelection(card.getCardId());
        selectedPayment.setSelected(isSberPay);
        refreshPaymentItems();
    }

    /**
     * Runs as the animation end listener from getEndListener and re-enables the sberPayItem and
     * add-card rows.
     */
    private void resetItemsState() {
        updateSberPayItem(true);
        updateAddCardItem(true);
    }

    /**
     * Runs as the animation start listener from getStartListener and tells the listener that no
     * payment id is chosen.
     */
    private void notifySelectionCleared() {
        if (listener != null) {
            listener.onPaymentSelected(null);
        }
    }

    /**
     * The manager flags are set before the limit check, so they stay changed even when the limit
     * error is shown. A limit of 0 means no limit.
     */
    private void onSberPayClick(PaymentManager manager, View view) {
        manager.setSbpEnabled(false);
        manager.setBankCardEnabled(true);

        int environment_cards = manager.getCardsLimit();
        if (environment_cards != 0 && manager.getStoredCardCount() >= environment_cards) {
            notifyPermissionResult(R.string.activity_add_card_limit);
            return;
        }

        updateSberPayItem(false);
        updateAddCardItem(false);
        updateSbpItem(false);
        // On the push path, the inherited dialogs get the start listener, which clears the
        // selection, and the end listener, which re-enables the rows.
        if (manager.isPushPaymentAvailable()) {
            updateSberPayItem(false);
            updateAddCardItem(false);

            if (manager.isOtpRequired()) {
                showCardAgreementDialog(getStartListener(), getEndListener());
            } else {
                showSberConfirmationDialog(getStartListener(), getEndListener());
            }

        } else {
            // Without push payment, this behaves like the add-card click: it selects add_card when
            // the limit allows, or shows the limit error.
            manager.setBankCardEnabled(true);
            updateSberPayItem(false);
            updateAddCardItem(false);

            if (listElementsClickable) {
                if (canAddCard()) {
                    selectedPayment = new PaymentSelection("add_card");
                    if (listener != null) {
                        listener.onPaymentSelected(null);
                    }
                } else {
                    showCardLimitError();
                }
            }
        }
    }

    /**
     * Mirrors onSberPayClick, with the flags reversed and without the push-payment dialog path.
     */
    private void onSbpClick(PaymentManager manager, View view) {
        manager.setBankCardEnabled(false);
        manager.setSbpEnabled(true);

        int environment_cards = manager.getCardsLimit();
        if (environment_cards != 0 && manager.getStoredCardCount() >= environment_cards) {
            notifyPermissionResult(R.string.activity_add_card_limit);
            return;
        }

        updateSbpItem(false);
        updateAddCardItem(false);
        if (listElementsClickable) {
            if (canAddCard()) {
                selectedPayment = new PaymentSelection("add_card");
                if (listener != null) {
                    listener.onPaymentSelected(null);
                }
            } else {
                showCardLimitError();
            }
        }
    }

    /**
     * Decimal values step by the increment, floored at 0. A result outside the requirement's min
     * and max snaps to the bound in the step's direction. For example, with current 90, increment
     * 20 and max 100, ADD gives 110, which is stored as 100.
     */
    private void onAmountButtonClick(final Requirement tips, final RequirementsAdapter2.StepDirection stepDirection, final EditText amount, final String decimalSeparator, final View view) {
        if (listElementsClickable) {

            if (tips.getValue().isDecimalValue()) {
                final double currentValue = tips.getValue().getDecimalValue();
                final double maxValue = tips.getValue().getTypeNumMaxValue();
                final double minValue = tips.getValue().getTypeNumMinValue();
                final double increment = tips.getValue().getTypeNumIncrement();
                final float nextValue = Math.max(0, (float) (stepDirection == RequirementsAdapter2.StepDirection.ADD ? currentValue + increment : currentValue - increment));
                if (nextValue > maxValue || nextValue < minValue) {
                    if (stepDirection == RequirementsAdapter2.StepDirection.ADD) {
                        tips.getValue().setCurrentValue(maxValue);
                    } else {
                        tips.getValue().setCurrentValue(minValue);
                    }
                } else {
                    tips.getValue().setCurrentValue(nextValue);
                }
                // The setText inside runs the amount watcher, which re-parses the text, stores the
                // value again and refreshes the action button.
                setAmountTextDecimal(amount, tips);
            } else {
                // On the integer path, the bounds and increment are cast to long. With current 5,
                // increment 10 and min 1, SUB gives max(0, -5) = 0, which is below 1 and is stored
                // as 1.
                final long currentValue = tips.getValue().getNumberValue();
                final long maxValue = (long) tips.getValue().getTypeNumMaxValue();
                final long minValue = (long) tips.getValue().getTypeNumMinValue();
                final long increment = (long) tips.getValue().getTypeNumIncrement();
                final long nextValue = Math.max(0, stepDirection == RequirementsAdapter2.StepDirection.ADD ? currentValue + increment : currentValue - increment);
                if (nextValue > maxValue || nextValue < minValue) {
                    if (stepDirection == RequirementsAdapter2.StepDirection.ADD) {
                        tips.getValue().setCurrentValue(maxValue);
                    } else {
                        tips.getValue().setCurrentValue(minValue);
                    }
                } else {
                    tips.getValue().setCurrentValue(nextValue);
                }
                setAmountTextWithSeparator(tips, amount, decimalSeparator);
            }
        }
    }

    /**
     * FOCUS_DOWN scrolls the list to its last child.
     */
    private void scrollToBottom() {
        scroller.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The bank-card flag is cleared even when the click is then ignored. This path does not
     * rebuild the rows.
     */
    private void onAddCardClick(View view)
    {
        PaymentManager.getInstance().setBankCardEnabled(false);
        if (listElementsClickable) {
            if (canAddCard()) {
                selectedPayment = new PaymentSelection("add_card");
                if (listener != null) {
                    listener.onPaymentSelected(null);
                }
            } else {
                showCardLimitError();
            }
        }
    }

    /**
     * The rebuild redraws googlePayItem as active and every card row as dimmed.
     */
    private void onGooglePayClick(View view) {
        if (listElementsClickable) {
            selectedPayment = new PaymentSelection("google_pay");
            refreshPaymentItems();
        }
    }

    /**
     * Decimal values are written via their float string, and the dot is changed to the locale
     * separator when that separator is not a dot. For example, 12.5 shows as 12,5. Integer values
     * are written as plain digits.
     */
    private void setAmountTextWithSeparator(Requirement tips, EditText amountEdit, String decimalSeparator) {
        final Requirement.Value value = tips.getValue();
        if (value != null) {
            if (value.isDecimalValue()) {
                String tmp = String.valueOf((float)value.getDecimalValue());
                if (!TextUtils.isEmpty(tmp) && !tmp.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                    String str = tmp.replaceAll("[.]", decimalSeparator);
                    int indexOfSeparator = str.indexOf(decimalSeparator);
                    String substring = str.substring(indexOfSeparator + 1);
                    int diff = value.getTypeNumFracLen() - indexOfSeparator;
                    int fractLen = substring.length();
                    if (fractLen < value.getTypeNumFracLen()) {
                        str += SpanUtils.repeat("0", diff);
                    }
                    amountEdit.setText(str);
                } else {
                    amountEdit.setText(tmp);
                }
            } else {
                amountEdit.setText(String.valueOf(value.getNumberValue()));
            }
        }
    }

    /**
     * The guard checks the tips field, not the parameter. Fraction values go through
     * AmountFormatter with the fraction format; when NumberUtils reports no fraction digits, the
     * value is truncated to int and shown with the integer format.
     */
    private void setAmountTextDecimal(EditText amountEdit, Requirement tipRequirement) {
        if (tips == null || tips.getValue() == null) {
            return;
        }
        final Requirement.Value value = tipRequirement.getValue();
        if (value != null) {
            if (value.isDecimalValue()) {
                if (tips.getValue().isDecimalValue()) {
                    float currentFloatValue = (float)value.getDecimalValue();
                    String currentFloatStr = String.valueOf(currentFloatValue);
                    int digits = NumberUtils.getFractionDigits(currentFloatValue);
                    if (digits > 0) {
                        fractionFormat.setMinimumFractionDigits(0);
                        AmountFormatter formatter = new AmountFormatter(fractionFormat, digits);
                        amountEdit.setText(formatter.format(currentFloatStr, currentFloatValue));
                    } else {
                        amountEdit.setText(decimalFormat.format((int)currentFloatValue));
                    }
                } else {
                    amountEdit.setText(String.valueOf(tips.getValue().getNumberValue()));
                }
            } else {
                amountEdit.setText(String.valueOf(value.getNumberValue()));
            }
        }
    }

    /**
     * A whole positive amount uses %d with Locale.US, so 150.0 shows as 150. A fractional one uses
     * the price format, and anything else shows 0. The watcher then processes this text.
     */
    private void updateAmountText() {
        if (tips != null) {
            final Requirement.Value value = tips.getValue();
            if (value != null) {
                double amount = value.getDecimalValue();
                if (amount > 0.0) {
                    int amountInt = (int) amount;
                    if (amount - amountInt == 0) {
                        amountView.getEditText().setText(String.format(Locale.US, "%d", amountInt));
                    } else {
                        String amountStr = PaymentManager.getInstance().getPriceFormat();
                        amountView.getEditText().setText(String.format(amountStr, amount));
                    }
                    return;
                }
            }
        }
        amountView.getEditText().setText("0");
    }

    /**
     * Recreated on each rebuild and always starts in the enabled style.
     */
    private void addAddCardItem()
    {
        addCardItem = new PaymentOptionsItemView(getContext());
        addCardItem.setClickListener(this::onAddCardClick);
        addCardItem.setRemoveCardImageVisibility(false);
        addCardItem.setRippleNoShadow();
        cardsContainer.addView(addCardItem);
        updateAddCardItem(true);
    }

    /**
     * Goes through the listener, so nothing is shown when no listener is set.
     */
    private void showCardLimitError()
    {
        if (listener != null) {
            listener.showError(R.string.activity_add_card_limit);
        }
    }

    /**
     * Every card gets the same commission text from PaymentManager.
     */
    private void addCardItems()
    {
        cardItems.clear();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final List<CardForStorage> cards = paymentManager.getStoredCards();
        if (cards != null && !cards.isEmpty()) {
            for (CardForStorage card : cards) {
                addCardItem(card, paymentManager.getCommissionRateText(), card.isSberPayCard());
            }
        }
    }

    /**
     * For %.2f this returns 2.0. An empty format, a non-matching one such as %d, or an unparsable
     * count returns 0.0.
     */
    private double getMaxDecimals() {
        final String displayFormat = PaymentManager.getInstance().getPriceFormat();
        String formatStr = "";
        if (!displayFormat.isEmpty()) {
            Matcher decimalCountMatcher = decimalCountPattern.matcher(displayFormat);
            if (decimalCountMatcher.matches() && decimalCountMatcher.groupCount() == 1) {
                formatStr = decimalCountMatcher.group(1);
                if (formatStr != null && !formatStr.isEmpty()) {
                    try {
                        return Double.parseDouble(formatStr);
                    } catch (NumberFormatException e) {
                        ErrorLogger.getInstance().log(e);
                    }
                }
            }
        }
        return 0.0;
    }

    /**
     * Bound before it is added, so with an empty or update key this row takes the selection first.
     */
    private void addGooglePayItem() {
        googlePayItem = new PaymentOptionsItemView(getContext());
        googlePayItem.setTitle("Google Pay");
        googlePayItem.setRemoveCardImageVisibility(false);
        googlePayItem.setClickListener(this::onGooglePayClick);
        bindGooglePayItem();
        cardsContainer.addView(googlePayItem);
    }

    /**
     * Rebuilt from scratch in this order: googlePayItem, sberPayItem, sbpItem, stored cards,
     * add-card. removeAllViews also drops the updating placeholder. With an empty key, the first
     * bound row claims the selection: googlePayItem when available, otherwise the first stored
     * card.
     */
    private void refreshPaymentItems() {
        cardsContainer.removeAllViews();
        if (isGooglePayAvailable()) {
            addGooglePayItem();
        }
        if (isPaymentCardsAvailable()) {
            addSberPayItem();
            addSbpItem();
            addCardItems();
            addAddCardItem();
        }
        cardsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The emptiness guard always passes when called from addCardItem, which adds the row first. A
     * row is active only when the selected key equals its card id. Inactive rows get tinted icons,
     * an empty radio icon and 35% alpha.
     */
    private void bindCardItem(PaymentOptionsItemView cardItem, CardForStorage card) {
        if (!cardItems.isEmpty()) {
            if (selectedPayment.getKey().equals("") || selectedPayment.getKey().equals("update")) {
                selectedPayment = new PaymentSelection(card.getCardId());
                selectedPayment.setSelected(card.isSberPayCard());
            }
            boolean active = selectedPayment.getKey().equals(card.getCardId());
            // The brand checks run in order (Visa, MasterCard, isSberPayCard, isSbp), and the
            // generic card icon is used when none of them match.
            if (card.isBrandVisa()) {
                cardItem.setIconDrawable(active ? ContextCompat.getDrawable(getContext(), R.drawable.ic_visa) :
                        BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_visa, R.color.icon_disabled_color), false, false);
            } else if (card.isBrandMasterCard()) {
                cardItem.setIconDrawable(active ? ContextCompat.getDrawable(getContext(), R.drawable.ic_mastercard) :
                        BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_mastercard, R.color.icon_disabled_color), false, false);
            } else if (card.isSberPayCard()) {
                cardItem.setIconDrawable(active ? ContextCompat.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04) :
                        BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color), false, false);
            } else if (card.isSbp()) {
                cardItem.setIconDrawable(active ? ContextCompat.getDrawable(getContext(), R.drawable.ic_sbp) :
                        BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sbp, R.color.icon_disabled_color), false, false);
            } else {
                cardItem.setIconDrawable(active ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card) :
                        BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
            }

            if (card.isSbp()) {
                cardItem.setTitle(String.format(getContext().getString(R.string.sbp_payment_option_title), card.getNumber()).trim());
            } else {
                cardItem.setTitle(card.getNumber());
            }

            cardItem.setCheckIcon(active ?
                    BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            cardItem.setAlpha(active ? 1.0f : 0.35f);
        }
    }

    /**
     * No-op until addGooglePayItem has created the row. Inactive rows get a recoloured mark and
     * 35% alpha.
     */
    private void bindGooglePayItem() {
        if (googlePayItem != null) {
            if (selectedPayment.getKey().equals("") || selectedPayment.getKey().equals("update")) {
                selectedPayment = new PaymentSelection("google_pay");
            }
            boolean active = selectedPayment.getKey().equals("google_pay");
            googlePayItem.setActiveTitle(active);
            Drawable checkIcon =  active ?
                    BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
            googlePayItem.setCheckIcon(checkIcon);
            Drawable imagePayDrawable =  active ?
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) :
                    BitmapUtils.getRecoloredDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));
            googlePayItem.setIconDrawable(imagePayDrawable, true, false);
            googlePayItem.setAlpha(active ? 1.0f : 0.35f);
        }
    }

    /**
     * No-op before the first rebuild creates addCardItem. Disabled rows get tinted icons and stop
     * taking clicks.
     */
    public void updateAddCardItem(boolean enabled) {
        if (addCardItem != null) {
            if (enabled) {
                addCardItem.setTitle(R.string.select_payment_options_add_card);
                addCardItem.setIconDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_card), false, false);
                addCardItem.setActiveTitle(true);
                addCardItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                addCardItem.setClickable(true);
            } else {
                Drawable disabledAddCardIcon = BitmapUtils.getTintedDrawable(
                        getContext(),
                        R.drawable.ic_add_card,
                        R.color.icon_disabled_color);

                addCardItem.setIconDrawable(disabledAddCardIcon, false, false);
                addCardItem.setActiveTitle(false);
                Drawable disabledAddCardCheckIcon = BitmapUtils.getTintedDrawable(
                        getContext(),
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color);
                addCardItem.setCheckIcon(disabledAddCardCheckIcon);
                addCardItem.setClickable(false);
            }
        }
    }

    /**
     * The white flap is shown and hidden together with the progress bar.
     */
    public void setProgressVisible(final boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        whiteFlap.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Setting the update key lets the next rebuild hand the selection to its first bound row. The
     * placeholder is appended only if it is not already a child.
     */
    public void showUpdatingCards() {

        selectedPayment = new PaymentSelection("update");

        Drawable disabledAddCardIcon = BitmapUtils.getTintedDrawable(
                getContext(),
                R.drawable.ic_bank_card,
                R.color.icon_disabled_color);
        updatingItem.setIconDrawable(disabledAddCardIcon, false, false);
        updatingItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingItem.setActiveTitle(false);
        updatingItem.setCardProgress(true);
        updatingItem.setRemoveCardImageVisibility(false);
        updatingItem.setVisibility(View.VISIBLE);
        if (cardsContainer.indexOfChild(updatingItem) == -1) {
            cardsContainer.addView(updatingItem);
        }
    }

    /**
     * Resets only the stored value. The text field keeps its current text until something rewrites
     * it.
     */
    public void resetTipsValue() {
        if (tips != null) {
            if (tips.getValue() != null) {
                final double value = 0.0D;
                tips.getValue().setCurrentValue(value);
            }
        }
    }

    /**
     * Rebuilds the rows, refreshes the button state, and then writes the amount text, which runs
     * the watcher and refreshes the button again.
     */
    @Override
    public void onContentReady() {
        amountView.onContentReady();
        refreshPaymentItems();
        if (listener != null && isShown()) {
            listener.setActionButtonEnabled(isAmountValid());
        }
        updateAmountText();
    }

    /**
     * Posted on the scroller with a 500 ms delay.
     */
    public void scrollToBottomDelayed()
    {
        scroller.postDelayed(this::scrollToBottom, 500);
    }

    /**
     * Clamps a negative stored value to 0, unlike getTipsValue, which returns it unchanged.
     */
    public double getAwardAmount() {
        if (tips != null) {
            Requirement.Value value = tips.getValue();
            if (value != null) {
                return Math.max(value.getDecimalValue(), 0);
            }
        }
        return 0;
    }

    public PropertyAnimator.AnimationEndListener getEndListener() {
        return this::resetItemsState;
    }

    /**
     * Looks for the client whose id matches the last followed order's client id, iterating over a
     * copy of the list. With no order, an id of 0 or less, or no match, it returns the default
     * client.
     */
    @Override
    protected ClientInfo getSelectedClientInfo() {
        ClientInfo clientInfo = null;
        final CreatedOrder currentOrder = OrderManager2.getInstance().getLastFollowedOrder();
        if (currentOrder != null) {
            final int selectedClientId = currentOrder.getClientId();
            if (selectedClientId > 0) {
                final List<ClientInfo> clients = ClientManager.getInstance().getClients();
                if (clients != null && !clients.isEmpty()) {
                    ArrayList<ClientInfo> clientInfos = new ArrayList<>(clients);
                    for (ClientInfo currentClientInfo : clientInfos) {
                        if (currentClientInfo != null) {
                            if (currentClientInfo.getId() == selectedClientId) {
                                clientInfo = currentClientInfo;
                                return clientInfo;
                            }
                        }
                    }
                }
            }
        }
        clientInfo = ClientManager.getInstance().getDefaultClient();
        return clientInfo;
    }

    /**
     * Returns the live selection object, not a copy.
     */
    public PaymentSelection getSelectedPaymentItem() {
        return selectedPayment;
    }

    public PropertyAnimator.AnimationEndListener getStartListener() {
        return this::notifySelectionCleared;
    }

    public Requirement getTips() {
        return tips;
    }

    public double getTipsValue() {
        if (tips != null) {
            final Requirement.Value value = tips.getValue();
            if (value != null) {
                return value.getDecimalValue();
            }
        }
        return 0;
    }

    /**
     * Hides the amount input and the payment list, shows the confirmation image and message, and
     * starts the image's animation if its drawable is Animatable.
     */
    public void showTransferConfirmed()
    {
        amountView.setVisibility(View.GONE);
        scroller.setVisibility(View.GONE);
        cardsContainer.setVisibility(GONE);
        transferConfirmedImage.setVisibility(VISIBLE);
        transferConfirmedMessage.setVisibility(VISIBLE);

        if (transferConfirmedImage.getDrawable() instanceof Animatable)
        {
            ((Animatable) (transferConfirmedImage.getDrawable())).start();
        }
    }

    /**
     * Reverses the visibility changes made by showTransferConfirmed.
     */
    public void hideTransferConfirmed() {
        amountView.setVisibility(View.VISIBLE);
        scroller.setVisibility(View.VISIBLE);
        cardsContainer.setVisibility(View.VISIBLE);
        transferConfirmedImage.setVisibility(View.GONE);
        transferConfirmedMessage.setVisibility(View.GONE);
    }

    /**
     * Checked by the click handlers and by onAmountButtonClick.
     */
    public void setListElementsClickable(boolean listElementsClickable) {
        this.listElementsClickable = listElementsClickable;
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    /**
     * Keys used by this view: a card id, add_card, google_pay, update, and the empty string. The
     * selected flag is set only from a card's isSberPay value.
     */
    public static class PaymentSelection {
        private final String key;
        private boolean selected;

        public PaymentSelection(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(final boolean status) {
            this.selected = status;
        }
    }

    /**
     * Every call to it in this view first checks that a listener is set.
     */
    public interface PaymentListener {

        /**
         * Receives a string resource id, here the card-limit message.
         */
        void showError(int code);

        /**
         * Every call in this view passes null.
         */
        void onPaymentSelected(String paymentId);

        /**
         * Receives the result of isAmountValid.
         */
        void setActionButtonEnabled(boolean enabled);
    }
}
