/*
 * Shows the fare summary for an order: a header with the amount to pay and a payment icon, and a
 * collapsible detail panel with total cost, one or two payment split rows, card commission, bonus,
 * trip time and distance. Amounts come from the PaymentOptions passed to
 * setLastLoadedPaymentOptions, or from the payment manager's current options when none were
 * passed, combined with the created order and the client list held by the manager singletons. init
 * inflates the layout, binds the views, applies the details switch, collapses the panel and fills
 * it. onContentReady refills the header and all sections. A one-shot layout listener records the
 * panel's full height and the draggable container's top, which outside code reads to drive
 * dragging.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import payment.PaymentManager;

import java.util.List;

import client.ClientManager;

import app.ui.base.OverscrollDisabledLayout;

import orders.OrderManager2;

import history.OrderFormatter;

import logging.ErrorLogger;

import city.CityRepository;

import resources.ColorResolver;

/**
 * Extends OverscrollDisabledLayout, which calls onContentReady at the end of this file to trigger
 * a full rebind.
 */
public class NewOrderStatisticsView extends OverscrollDisabledLayout {

    /**
     * When this is null, a tap on the info button only disables the button, even if a history item
     * is set, because the null check wraps both branches of the click handler.
     */
    @Nullable
    private StatisticsListener listener;

    /**
     * Set to true by setupDetailCollapse and otherwise changed only through setCollapsed. This
     * class never updates it from an animation.
     */
    private boolean collapsed;
    private View statisticsRoot;
    private TextView titleText;
    private ImageView infoButton;
    private ImageView paymentIcon;
    private ImageView secondaryPaymentIcon;
    private TextView costText;
    private TextView fullCostText;
    private ConstraintLayout detailContainer;
    private TextView totalCostLabel;
    private TextView totalCostValue;
    private TextView bonusCostLabel;
    private TextView bonusCostValue;
    private TextView paymentTypeLabel;
    private TextView paymentTypeValue;
    private TextView paymentType2LineLabel;
    private TextView paymentType2LineValue;
    private TextView paymentTypeNameLabel;
    private TextView timeLabel;
    private TextView timeValue;
    private TextView distanceLabel;
    private TextView distanceValue;
    private FrameLayout draggableContainer;
    private TextView commissionLabel;
    private TextView commissionValue;
    /**
     * Full measured height of the detail panel, taken on the first global layout. It stays 0 until
     * then and is not re-measured when the content later changes.
     */
    private int maxSize;
    /**
     * Top of the draggable container relative to its parent, captured once on the first global
     * layout; 0 before that.
     */
    private int draggableTop;
    /**
     * When set, the info button opens order history for this item instead of calling the listener.
     */
    @Nullable
    private OrdersHistoryItem currentHistoryItem;
    // When statistics details are disabled, only the header of the view is shown
    private final boolean hideDetails = !OrderManager2.getInstance().isStatisticsDetailsEnabled();
    /**
     * Takes precedence over the payment manager's options in getPaymentOptions. While it is null,
     * the manager's current options are used.
     */
    @Nullable
    private PaymentOptions lastLoadedPaymentOptions;

    /**
     * Two-argument constructor only, so the view can be created by layout inflation from XML.
     */
    public NewOrderStatisticsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Order matters: every later step dereferences fields that bindViews sets. updateVisibility
     * first shows or hides everything according to the details switch, and the binders that run
     * afterwards hide the rows that have no amount.
     */
    private void init() {
        // Inflates with this view as the parent and attaches, so the layout's children become
        // direct children of this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_new_statistics, this, true);
        bindViews();
        updateVisibility();
        setupLayoutListener();
        setupDetailCollapse();
        setupClickListeners();
    }

    /**
     * Each id must exist in the inflated layout; a missing id leaves a null field and fails on its
     * first use, for example in the setPaintFlags call.
     */
    private void bindViews() {
        statisticsRoot = findViewById(R.id.statistics_root);
        titleText = (TextView) findViewById(R.id.statistics_title);
        infoButton = (ImageView) findViewById(R.id.statistics_info);
        paymentIcon = (ImageView) findViewById(R.id.statistics_icon);
        secondaryPaymentIcon = (ImageView) findViewById(R.id.statistics_icon_2);
        costText = (TextView) findViewById(R.id.statistics_cost);
        fullCostText = (TextView) findViewById(R.id.statistics_full_cost);
        // Strike-through for the full cost
        fullCostText.setPaintFlags(fullCostText.getPaintFlags() | 16);
        detailContainer = (ConstraintLayout) findViewById(R.id.statistics_detail_container);
        totalCostLabel = (TextView) findViewById(R.id.statistics_total_cost_lable);
        totalCostValue = (TextView) findViewById(R.id.statistics_total_cost_value);
        bonusCostLabel = (TextView) findViewById(R.id.statistics_bonus_cost_lable);
        bonusCostValue = (TextView) findViewById(R.id.statistics_bonus_cost_value);
        paymentTypeLabel = (TextView) findViewById(R.id.statistics_payment_type_lable);
        paymentTypeValue = (TextView) findViewById(R.id.statistics_payment_type_value);
        paymentType2LineLabel = (TextView) findViewById(R.id.statistics_payment_type_2_line_lable);
        paymentType2LineLabel.setVisibility(8);
        paymentType2LineValue = (TextView) findViewById(R.id.statistics_payment_type_2_line_value);
        paymentType2LineValue.setVisibility(8);
        paymentTypeNameLabel = (TextView) findViewById(R.id.statistics_payment_type_name_lable);
        paymentTypeNameLabel.setVisibility(8);
        timeLabel = (TextView) findViewById(R.id.statistics_time_lable);
        timeValue = (TextView) findViewById(R.id.statistics_time_value);
        distanceLabel = (TextView) findViewById(R.id.statistics_dist_lable);
        distanceValue = (TextView) findViewById(R.id.statistics_dist_value);
        draggableContainer = (FrameLayout) findViewById(R.id.statistics_draggable_container);
        commissionLabel = (TextView) findViewById(R.id.statistics_payment_comm_lable);
        commissionValue = (TextView) findViewById(R.id.statistics_comm_value);
    }

    /**
     * Replaces any previous listener; passing null turns off the fallback action of the info
     * button.
     */
    public void setListener(@Nullable StatisticsListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the options; nothing is rebound here, so new values appear at the next
     * onContentReady.
     */
    public void setLastLoadedPaymentOptions(@Nullable PaymentOptions payments) {
        lastLoadedPaymentOptions = payments;
    }

    public View getDetailView() {
        return detailContainer;
    }

    public int getDraggableTop() {
        return draggableTop;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Returns 0 until the first global layout has run.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * The detail panel collapses completely, so its minimum height is 0.
     */
    public int getMinSize() {
        return 0;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Records the flag only; it neither animates nor changes the visibility of the panel.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setCurrentHistoryItem(@Nullable OrdersHistoryItem item) {
        currentHistoryItem = item;
    }

    /**
     * Sets clickable, focusable and enabled together, so a disabled button ignores taps and
     * keyboard focus as well as looking disabled.
     */
    public void setHistoryButtonEnabled(Boolean enabled) {
        infoButton.setClickable(enabled);
        infoButton.setFocusable(enabled);
        infoButton.setEnabled(enabled);
    }

    /**
     * The listener removes itself on its first call, so the sizes are captured exactly once.
     * setupDetailCollapse has already collapsed the panel by then, which is why the height comes
     * from AnimationUtils.measureHeight rather than from the panel's current height.
     */
    private void setupLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                maxSize = AnimationUtils.measureHeight(detailContainer);
                draggableTop = draggableContainer.getTop();
            }
        });
    }

    /**
     * The panel starts collapsed. The header and the sections are then bound once from the data
     * available at construction time.
     */
    private void setupDetailCollapse() {
        AnimationUtils.collapse(detailContainer);
        collapsed = true;
        bindPaymentInfo();
        bindAllSections();
    }

    private void setupClickListeners() {
        infoButton.setOnClickListener(view -> onHistoryButtonClick(view));
    }

    private void enableHistoryButton() {
        setHistoryButtonEnabled(true);
    }

    /**
     * The button is disabled first so that repeated taps cannot start the history screen twice.
     * With a history item, the item is stored as the formatter's selection before the activity
     * starts, and the button comes back after one second. Without an item, the listener is called
     * and the button stays disabled until someone calls setHistoryButtonEnabled(true).
     */
    private void onHistoryButtonClick(View view) {
        setHistoryButtonEnabled(false);
        if (listener != null) {
            if (currentHistoryItem != null) {
                OrderFormatter.getInstance().setSelectedItem(currentHistoryItem);
                // The boolean argument is always true here, because currentHistoryItem was checked
                // to be non-null just above.
                OrdersHistoryActivity.start(getContext(), (currentHistoryItem != null ? 1 : 0) != 0, null);
                // A Handler created without a looper posts to the calling thread's looper, which
                // for a click callback is the main thread. The 1000 ms delay re-enables the
                // button.
                new Handler().postDelayed(() -> enableHistoryButton(), 1000L);
            } else {
                listener.onStatisticsAction();
            }
        }
    }

    /**
     * Sets the header. When details are disabled, only the title and the info icon are set. With a
     * bonus, costText shows what is left to pay and fullCostText shows the whole trip cost struck
     * through. For example, with total 500, commission 0, bonus 100 and cash 400, the header shows
     * 400 with 500 struck through.
     */
    private void bindPaymentInfo() {
        infoButton.setImageResource(R.drawable.tariff_info_selector);
        titleText.setText(R.string.statistics_title_text);
        if (!hideDetails) {
            String fullCost = getWithBonusCost();
            String tripCost = getTripCost();
            if (hasBonusPayment()) {
                costText.setText(fullCost);
                fullCostText.setText(tripCost);
                fullCostText.setVisibility(View.VISIBLE);
            } else {
                costText.setText(tripCost);
                fullCostText.setText((CharSequence) null);
                // This replaces the text set two lines above, so without a bonus the header shows
                // getTotalOrderCost, not getTripCost.
                costText.setText(getTotalOrderCost());
                fullCostText.setVisibility(View.GONE);
            }
            // When the order payment is reported active, the icon is drawn in the secondary slot.
            // The primary icon is made INVISIBLE so it keeps its space, while in the other branch
            // the secondary icon is removed with GONE.
            if (isGooglePayPayment()) {
                secondaryPaymentIcon.setImageDrawable(getPaymentOptionImageRes());
                secondaryPaymentIcon.setVisibility(View.VISIBLE);
                paymentIcon.setVisibility(View.INVISIBLE);
            } else {
                paymentIcon.setImageDrawable(getPaymentOptionImageRes());
                paymentIcon.setVisibility(View.VISIBLE);
                secondaryPaymentIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires a strictly positive bonus sum; a missing options object counts as no bonus.
     */
    private boolean hasBonusPayment() {
        PaymentOptions options = getPaymentOptions();
        return options != null && options.getBonusSum() > 0.0d;
    }

    /**
     * True only when a created order exists and the payment manager reports an active payment for
     * its id. Without an order the result is false.
     */
    private boolean isGooglePayPayment() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            return PaymentManager.getInstance().isOrderPaymentActive(order.getOrderId());
        }
        return false;
    }

    /**
     * Requires both the payment-system flag and a positive card sum, so a flag on an order with no
     * card part yields false. The two checks below follow the same rule.
     */
    private boolean isQrPayment() {
        PaymentOptions options = getPaymentOptions();
        return options != null && options.isQrPaymentSystem() && options.getCardSum() > 0.0d;
    }

    private boolean isSberPayPayment() {
        PaymentOptions options = getPaymentOptions();
        return options != null && options.isSberPaymentSystem() && options.getCardSum() > 0.0d;
    }

    private boolean isSbpPayment() {
        PaymentOptions options = getPaymentOptions();
        return options != null && options.isSbpPaymentSystem() && options.getCardSum() > 0.0d;
    }

    /**
     * bindPaymentSection must run before bindTime, because bindTime picks its top margin from the
     * subtitle visibility that the payment section sets.
     */
    private void bindAllSections() {
        bindTotalCost();
        bindPaymentSection();
        bindCommissionRow();
        bindBonusRow();
        bindTime();
        bindDistance();
    }

    /**
     * The total includes the card commission; an empty string is shown when no options are
     * available.
     */
    private void bindTotalCost() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    /**
     * Formats the bonus with the manager's amount format through String.format in the default
     * locale, not through formatMoney. A zero or missing bonus clears and hides both views.
     */
    private void bindBonusRow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = getPaymentOptions();
        if (options != null && options.getBonusSum() > 0.0d) {
            bonusCostLabel.setText(R.string.select_payment_options_bonus);
            bonusCostValue.setText(String.format(paymentManager.getAmountFormat(), Double.valueOf(options.getBonusSum())));
            bonusCostLabel.setVisibility(View.VISIBLE);
            bonusCostValue.setVisibility(View.VISIBLE);
            return;
        }
        bonusCostLabel.setText((CharSequence) null);
        bonusCostValue.setText((CharSequence) null);
        bonusCostLabel.setVisibility(View.GONE);
        bonusCostValue.setVisibility(View.GONE);
    }

    /**
     * Shows the commission with the manager's price format only when it is strictly positive;
     * otherwise clears and hides the row.
     */
    private void bindCommissionRow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = getPaymentOptions();
        if (options != null && options.getCardCommission() > 0.0d) {
            commissionLabel.setText(R.string.order_statistics_card_commission);
            commissionValue.setText(String.format(paymentManager.getPriceFormat(), Double.valueOf(options.getCardCommission())));
            commissionLabel.setVisibility(View.VISIBLE);
            commissionValue.setVisibility(View.VISIBLE);
            return;
        }
        commissionLabel.setText((CharSequence) null);
        commissionValue.setText((CharSequence) null);
        commissionLabel.setVisibility(View.GONE);
        commissionValue.setVisibility(View.GONE);
    }

    /**
     * Picks the rows by priority: cashless first, then cash, then card. For cashless 300 and cash
     * 200, the main row shows the client title with 300 and the second row shows cash 200. For
     * cash 200 and card 300, the main row shows cash 200 and the second row shows the card title
     * with 300. With no options, no row is touched.
     */
    private void bindPaymentSection() {
        PaymentOptions options = getPaymentOptions();
        if (options != null) {
            double cashSum = options.getCashSum();
            double cashlessSum = options.getCashlessSum();
            double cardSum = options.getCardSum();
            if (cashlessSum > 0.0d) {
                bindPaymentRow(getTitle(), getSubtitle(), cashlessSum);
                if (cashSum > 0.0d) {
                    bindSecondaryPaymentRow(getResources().getString(R.string.statistics_cash_text), cashSum);
                    return;
                }
                return;
            }
            if (cashSum > 0.0d) {
                bindPaymentRow(getTitle(), getSubtitle(), cashSum);
                if (cashlessSum > 0.0d) {
                    bindSecondaryPaymentRow(getClientTypeTitle(getClientInfoFromOrder()), cashlessSum);
                    return;
                } else if (cardSum > 0.0d) {
                    bindSecondaryPaymentRow(getCardTitle(), cardSum);
                    return;
                } else {
                    return;
                }
            }
            // In the two wallet-style card cases the main row is hidden and only the second row is
            // shown, holding the card amount under a fixed label or a formatted one.
            if (cardSum > 0.0d) {
                if (isSberPayPayment()) {
                    paymentTypeLabel.setVisibility(View.GONE);
                    paymentTypeValue.setVisibility(View.GONE);
                    bindSecondaryPaymentRow("SberPay", cardSum);
                    return;
                } else if (isSbpPayment()) {
                    paymentTypeLabel.setVisibility(View.GONE);
                    paymentTypeValue.setVisibility(View.GONE);
                    String sbpStringResource = getContext().getString(R.string.sbp_payment_option_title);
                    CardForStorage card = findStoredCard(getSelectedCardId());
                    // An empty number is used when no stored card matches, and trim removes the
                    // space the format string would otherwise leave.
                    String cardNumber = card != null ? card.getNumber() : "";
                    bindSecondaryPaymentRow(String.format(sbpStringResource, cardNumber).trim(), cardSum);
                    return;
                } else {
                    bindPaymentRow(getTitle(), getSubtitle(), cardSum);
                    if (cashSum > 0.0d) {
                        bindSecondaryPaymentRow(getResources().getString(R.string.statistics_cash_text), cashSum);
                        return;
                    }
                    return;
                }
            }
            // No sum is positive, so the null label and zero value make bindPrimaryPaymentRow hide
            // the main row, and the subtitle is hidden too.
            bindPrimaryPaymentRow(null, 0.0d);
            paymentTypeNameLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Compares card ids case-insensitively and returns the first match, skipping null entries. A
     * null or empty id, or an empty card list, gives null.
     */
    @Nullable
    private CardForStorage findStoredCard(@Nullable String cardId) {
        if (cardId != null && !cardId.isEmpty()) {
            List<CardForStorage> cards = PaymentManager.getInstance().getStoredCards();
            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage card : cards) {
                    if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                        return card;
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Checks run in order: an active order payment gets a fixed label, then QR, then the generic
     * card string.
     */
    private String getCardTitle() {
        return isGooglePayPayment() ? "Google Pay:" : isQrPayment() ? getResources().getString(R.string.select_payment_options_qr) : getResources().getString(R.string.order_statistics_card);
    }

    /**
     * Matches the order's client id against the manager's client list. When there is no order, no
     * list, or no match, it falls back to the manager's current client info, so the result may not
     * be the order's own client.
     */
    @Nullable
    private ClientInfo getClientInfoFromOrder() {
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (order != null) {
            int clientId = order.getClientId();
            List<ClientInfo> clients = ClientManager.getInstance().getClients();
            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo client : clients) {
                    if (client != null && client.getId() == clientId) {
                        return client;
                    }
                }
                return ClientManager.getInstance().getClientInfo();
            }
            return ClientManager.getInstance().getClientInfo();
        }
        return ClientManager.getInstance().getClientInfo();
    }

    /**
     * Entity clients are checked before family simple users; any other client gets the individual
     * label. A null client gives an empty string.
     */
    private String getClientTypeTitle(@Nullable ClientInfo client) {
        if (client != null) {
            return client.isEntityClientType() ? getResources().getString(R.string.activity_balance_item_client_type_entity) : client.isFamilyAccountForSimpleUser() ? getResources().getString(R.string.nav_item_favorites_family_msg) : getResources().getString(R.string.activity_balance_item_client_type_individual);
        }
        return "";
    }

    /**
     * Returns null unless options, client and order are all present. For every account type, a
     * positive non-QR card sum gives the generic card subtitle, and otherwise a positive cashless
     * sum gives a name. Cash-only orders fall through to null, which makes bindPaymentRow hide the
     * subtitle.
     */
    private String getSubtitle() {
        ClientInfo client = getClientInfoFromOrder();
        PaymentOptions options = getPaymentOptions();
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        if (options != null && client != null && order != null) {
            if (client.isEntityClientType()) {
                if (options.getCardSum() > 0.0d && !options.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }
                if (options.getCashlessSum() > 0.0d) {
                    return client.getName();
                }
            } else if (client.isFamilyAccountForSuperUser()) {
                if (options.getCardSum() > 0.0d && !options.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }
                if (options.getCashlessSum() > 0.0d) {
                    // A normal order or the family owner's own order shows the client's name. Any
                    // other order joins the order's client name and customer with a space.
                    return order.isNormalOrder() || order.isFamilyOwnerOrder() ? client.getName() : String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
                }
            } else if (client.isFamilyAccountForSimpleUser()) {
                if (options.getCardSum() > 0.0d && !options.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }
                if (options.getCashlessSum() > 0.0d) {
                    return order.isFamilyMemberOrder() ? String.format("%1$s %2$s", order.getClientName(), order.getCustomer()) : client.getName();
                }
            } else if (options.getCardSum() > 0.0d && !options.isQrPaymentSystem()) {
                return getResources().getString(R.string.order_statistics_card_new);
            } else {
                if (options.getCashlessSum() > 0.0d) {
                    return client.getName();
                }
            }
        }
        return null;
    }

    /**
     * Id 0 is treated as no resource. A missing resource is logged and mapped to null instead of
     * being thrown.
     */
    @Nullable
    private Drawable getDrawableById(int id) {
        if (id != 0) {
            try {
                return ResourcesCompat.getDrawable(getContext().getResources(), id, null);
            } catch (Resources.NotFoundException e) {
                ErrorLogger.getInstance().log(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Splits first on whether a bonus is present. With a bonus, a cashless part gives a client
     * icon; otherwise card, wallet, QR, card-use and cash checks follow in that order. Without a
     * bonus, cash wins, then cashless, then card. A null result clears the ImageView it is set on.
     */
    @Nullable
    private Drawable getPaymentOptionImageRes() {
        PaymentOptions options = getPaymentOptions();
        if (options != null) {
            if (options.getBonusSum() > 0.0d) {
                if (options.getCashlessSum() > 0.0d) {
                    ClientInfo client = getClientInfoFromOrder();
                    if (client == null) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                    }
                    if (client.isEntityClientType()) {
                        // A cashless order with no cash part gets the business icon; any cash part
                        // switches to the cash icon. For example, cashless 300 and cash 0 gives
                        // the business icon.
                        return options.getCashSum() == 0.0d ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    } else if (client.isPersonalAccount() || client.isFamilyAccountForSimpleUser() || client.isFamilyAccountForSuperUser()) {
                        return options.getCashSum() == 0.0d ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    }
                } else {
                    if (options.getCardSum() > 0.0d) {
                        CardForStorage card = findStoredCard(getSelectedCardId());
                        if (card == null) {
                            // When the global stored cards hold no match, the cards owned by the
                            // order's client payment gate owner are searched.
                            card = findStoredCardForClient(getSelectedCardId(), getClientInfoFromOrder());
                        }
                        if (card != null) {
                            if (!isQrPayment()) {
                                // Card brand checks come first, then the two wallet-style payment
                                // flags, and then the generic card icon.
                                return card.isBrandVisa() ? getDrawableById(R.drawable.ic_visa) : card.isBrandMasterCard() ? getDrawableById(R.drawable.ic_mastercard) : isSberPayPayment() ? getDrawableById(R.drawable.ic_sberpay_logo_04) : isSbpPayment() ? getDrawableById(R.drawable.ic_sbp) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                            }
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                        }
                        return isQrPayment() ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                    }
                    // Reached with a bonus but no cashless and no card part; here the options' own
                    // payment-system flag is used, not the order payment state.
                    if (options.isGooglePaymentSystem()) {
                        return ColorResolver.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    }
                    if (isQrPayment()) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                    }
                    if (options.useCard()) {
                        CardForStorage card = findStoredCard(getSelectedCardId());
                        if (card != null) {
                            return card.isBrandVisa() ? getDrawableById(R.drawable.ic_visa) : card.isBrandMasterCard() ? getDrawableById(R.drawable.ic_mastercard) : isSberPayPayment() ? getDrawableById(R.drawable.ic_sberpay_logo_04) : isSbpPayment() ? getDrawableById(R.drawable.ic_sbp) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                        }
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                    }
                    // Falls back to the cash icon unless the options mark the payment as
                    // implicitly cashless, in which case a client icon is chosen.
                    if (!options.isCashlessImplicit()) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    }
                    ClientInfo client = getClientInfoFromOrder();
                    if (client != null) {
                        return client.isEntityClientType() ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                    }
                }
            } else if (options.getCashSum() > 0.0d) {
                // Without a bonus, any positive cash sum decides the icon, even if card or
                // cashless parts are also positive.
                return isQrPayment() ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
            } else {
                if (options.getCashlessSum() > 0.0d) {
                    ClientInfo client2 = getClientInfoFromOrder();
                    if (client2 == null) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                    }
                    if (client2.isEntityClientType()) {
                        return options.getCashSum() == 0.0d ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    } else if (client2.isPersonalAccount() || client2.isFamilyAccountForSimpleUser() || client2.isFamilyAccountForSuperUser()) {
                        return options.getCashSum() == 0.0d ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    }
                } else if (options.getCardSum() > 0.0d) {
                    // The order-payment, QR and wallet checks run before the stored card lookup,
                    // so a brand icon appears only when none of them matched.
                    if (isGooglePayPayment()) {
                        return ColorResolver.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    }
                    if (isQrPayment()) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                    }
                    if (isSberPayPayment()) {
                        return getDrawableById(R.drawable.ic_sberpay_logo_04);
                    }
                    if (isSbpPayment()) {
                        return getDrawableById(R.drawable.ic_sbp);
                    }
                    CardForStorage card = findStoredCard(getSelectedCardId());
                    if (card == null) {
                        card = findStoredCardForClient(getSelectedCardId(), getClientInfoFromOrder());
                    }
                    if (card != null) {
                        return card.isBrandVisa() ? getDrawableById(R.drawable.ic_visa) : card.isBrandMasterCard() ? getDrawableById(R.drawable.ic_mastercard) : isSberPayPayment() ? getDrawableById(R.drawable.ic_sberpay_logo_04) : isSbpPayment() ? getDrawableById(R.drawable.ic_sbp) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                    }
                    return isQrPayment() ? BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr) : BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                }
            }
        }
        return null;
    }

    @Nullable
    private PaymentOptions getPaymentOptions() {
        PaymentOptions paymentOptions = lastLoadedPaymentOptions;
        return paymentOptions != null ? paymentOptions : PaymentManager.getInstance().getOptions();
    }

    /**
     * Needs a created order and a non-empty profile id. The card saved for the order, keyed by the
     * order id as a string and the profile id, is preferred. When none is found, the value from
     * getOrderPaymentStatus for the same order is used as the card id.
     */
    @Nullable
    private String getSelectedCardId() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = OrderManager2.getInstance().getCreatedOrder();
        String profileId = CityRepository.getInstance().getProfileId();
        if (order == null || profileId == null || profileId.isEmpty()) {
            return null;
        }
        String orderCardId = paymentManager.getOrderCardId(String.valueOf(order.getOrderId()), profileId);
        if (orderCardId == null || orderCardId.isEmpty()) {
            return paymentManager.getOrderPaymentStatus(order.getOrderId());
        }
        return orderCardId;
    }

    /**
     * Returns null without options or a client. When a cashless or card part is positive, the QR
     * flag is checked on its own, with no card-sum condition, before the account-type labels;
     * otherwise the cash label is returned.
     */
    private String getTitle() {
        PaymentOptions options = getPaymentOptions();
        ClientInfo client = getClientInfoFromOrder();
        if (options == null || client == null) {
            return null;
        }
        if (options.getCashlessSum() > 0.0d || options.getCardSum() > 0.0d) {
            if (options.isQrPaymentSystem()) {
                return getResources().getString(R.string.select_payment_options_qr);
            }
            if (client.isEntityClientType()) {
                return getResources().getString(R.string.activity_balance_item_client_type_entity);
            }
            if (client.isFamilyAccountForSuperUser()) {
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
            return client.isFamilyAccountForSimpleUser() ? getResources().getString(R.string.nav_item_favorites_family_msg) : getResources().getString(R.string.activity_balance_item_client_type_individual);
        }
        return getResources().getString(R.string.statistics_cash_text);
    }

    /**
     * Shows cash plus commission only when cash is mixed with a cashless or card part; otherwise
     * total plus commission. For total 500, cash 200, card 300 and commission 15, the result is
     * 215; with cash 0 it would be 515.
     */
    private String getTotalOrderCost() {
        PaymentOptions options = getPaymentOptions();
        if (options != null) {
            double totalSum = options.getTotalSum();
            double cardSum = options.getCardSum();
            double cashSum = options.getCashSum();
            double cashlessSum = options.getCashlessSum();
            double cardCommission = options.getCardCommission();
            return (cashSum <= 0.0d || (cashlessSum <= 0.0d && cardSum <= 0.0d)) ? formatMoney(totalSum + cardCommission) : formatMoney(cashSum + cardCommission);
        }
        return "";
    }

    private String getTripCost() {
        PaymentOptions options = getPaymentOptions();
        if (options != null) {
            return formatMoney(options.getTotalSum() + options.getCardCommission());
        }
        return "";
    }

    /**
     * Uses the first positive part among cash, cashless and card, adding the commission. For bonus
     * 100, card 400 and commission 10, with no cash or cashless part, the result is 410. Without a
     * bonus, or with no positive part, it formats 0.
     */
    private String getWithBonusCost() {
        PaymentOptions options = getPaymentOptions();
        if (options != null && options.getBonusSum() > 0.0d) {
            double cashSum = options.getCashSum();
            double cashlessSum = options.getCashlessSum();
            double cardSum = options.getCardSum();
            double cardCommission = options.getCardCommission();
            return cashSum > 0.0d ? formatMoney(cashSum + cardCommission) : cashlessSum > 0.0d ? formatMoney(cashlessSum + cardCommission) : cardSum > 0.0d ? formatMoney(cardSum + cardCommission) : formatMoney(0.0d);
        }
        return formatMoney(0.0d);
    }

    /**
     * The cast requires the label's layout params to be margin params. The top margin depends on
     * whether the payment subtitle is visible, so this runs after bindPaymentSection; the value
     * view is asked to lay out again as well.
     */
    private void bindTime() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) timeLabel.getLayoutParams();
        if (paymentTypeNameLabel.getVisibility() == View.VISIBLE) {
            if (layoutParams != null) {
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
                timeLabel.setLayoutParams(layoutParams);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            }
        } else if (layoutParams != null) {
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
            timeLabel.setLayoutParams(layoutParams);
            timeLabel.requestLayout();
            timeValue.requestLayout();
        }
        timeLabel.setText(R.string.requirements_views_pre_order_time);
        timeValue.setText(OrderManager2.getInstance().getTripTimeText());
    }

    /**
     * The distance text comes ready-formatted from the order manager.
     */
    private void bindDistance() {
        distanceLabel.setText(R.string.statistics_dist_text);
        distanceValue.setText(OrderManager2.getInstance().getTripDistanceText());
    }

    /**
     * Same case-insensitive first-match search as findStoredCard, but over the cards of the
     * client's payment gate owner. A null or empty id or a null client gives null.
     */
    @Nullable
    private CardForStorage findStoredCardForClient(@Nullable String cardId, @Nullable ClientInfo client) {
        if (cardId != null && !cardId.isEmpty() && client != null) {
            List<CardForStorage> cards = PaymentManager.getInstance().getCardsForOwner(client.getPaymentGateOwnerId());
            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage card : cards) {
                    if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                        return card;
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * The order manager's setting chooses between the payment manager's amount formatter and its
     * price-label formatter.
     */
    private String formatMoney(double amount) {
        return OrderManager2.getInstance().useAmountFormat() ? PaymentManager.getInstance().formatAmount(amount) : PaymentManager.getInstance().formatPriceLabel(amount);
    }

    /**
     * Hidden when details are disabled, or when the label is null and the value is exactly zero.
     * Otherwise a null label is set as is, next to the formatted value.
     */
    private void bindPrimaryPaymentRow(@Nullable String label, double value) {
        if (hideDetails || (label == null && value == 0.0d)) {
            paymentTypeLabel.setVisibility(View.GONE);
            paymentTypeValue.setVisibility(View.GONE);
            return;
        }
        paymentTypeLabel.setText(label);
        paymentTypeValue.setText(formatMoney(value));
        paymentTypeLabel.setVisibility(View.VISIBLE);
        paymentTypeValue.setVisibility(View.VISIBLE);
    }

    /**
     * Follows the same hide rule as the main row, applied to the second payment line.
     */
    private void bindSecondaryPaymentRow(@Nullable String label, double value) {
        if (hideDetails || (label == null && value == 0.0d)) {
            paymentType2LineLabel.setVisibility(View.GONE);
            paymentType2LineValue.setVisibility(View.GONE);
            return;
        }
        paymentType2LineLabel.setText(label);
        paymentType2LineValue.setText(formatMoney(value));
        paymentType2LineLabel.setVisibility(View.VISIBLE);
        paymentType2LineValue.setVisibility(View.VISIBLE);
    }

    /**
     * When details are disabled, only the subtitle is cleared, since updateVisibility has already
     * hidden the label and value. An empty label is made INVISIBLE so it keeps its space; an empty
     * subtitle is removed with GONE.
     */
    private void bindPaymentRow(@Nullable String label, @Nullable String subtitle, double value) {
        if (hideDetails) {
            paymentTypeNameLabel.setText((CharSequence) null);
            paymentTypeNameLabel.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(label)) {
            paymentTypeLabel.setText(label);
            paymentTypeLabel.setVisibility(View.VISIBLE);
        } else {
            paymentTypeLabel.setText((CharSequence) null);
            paymentTypeLabel.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(subtitle)) {
            paymentTypeNameLabel.setText(subtitle);
            paymentTypeNameLabel.setVisibility(View.VISIBLE);
        } else {
            paymentTypeNameLabel.setText((CharSequence) null);
            paymentTypeNameLabel.setVisibility(View.GONE);
        }
        paymentTypeValue.setText(formatMoney(value));
        paymentTypeValue.setVisibility(View.VISIBLE);
    }

    /**
     * With details enabled every view starts VISIBLE, and the binders later hide the rows that
     * have no amount. With details disabled they are all GONE, and the root gets a white
     * background.
     */
    private void updateVisibility() {
        paymentIcon.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        secondaryPaymentIcon.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        costText.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        fullCostText.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        detailContainer.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        totalCostLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        totalCostValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        bonusCostLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        bonusCostValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        paymentTypeLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        paymentTypeValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        paymentTypeNameLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        timeLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        timeValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        distanceLabel.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        distanceValue.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        draggableContainer.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        if (hideDetails) {
            statisticsRoot.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    @Override
    protected void onContentReady() {
        bindPaymentInfo();
        bindAllSections();
    }

    /**
     * Called when the info button is tapped and no history item has been set.
     */
    public interface StatisticsListener {
        void onStatisticsAction();
    }

}
