/*
 * Renders a trip summary (time, distance, cost) and an invoice breakdown of up to five title/value
 * line pairs, for either the current order or an order history entry. The display type string
 * picks the data source: "payment" and "completion" read the PaymentManager and OrderManager2
 * singletons, and "history" reads the OrdersHistoryItem set on the view. onContentReady drives
 * each redraw. It sets the title and text sizes, fills the trip summary, builds an InvoiceParams
 * snapshot through getInvoiceParams, hands it to InvoiceRenderer, and then applies background and
 * padding. setCurrentHistoryItem triggers a redraw but setCurrentDisplayType does not, so the
 * display type should be set first.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

import payment.PaymentManager;

import client.ClientManager;

import orders.OrderManager2;

import java.util.List;

/**
 * Compound view that inflates its own layout in the constructor and looks up every line view once.
 * The same views are reused across renders, so each render path must reset the visibility, text,
 * height and margins that an earlier render left behind.
 */
public class OrderStatisticsView extends OverscrollDisabledLayout {

    /**
     * Inner container found by id inside the inflated layout; only this view gets the
     * mode-dependent background and padding.
     */
    private View root;
    private TextView title;
    private TextView time;
    private TextView cost;
    private TextView distance;
    /**
     * Extra amount views used by the card layouts: payment12 serves as the amount view beside
     * lines one and two in the no-bonus layout, and payment23 beside lines two and three in the
     * bonus layout.
     */
    private TextView payment12LineValue;
    private TextView payment23LineValue;
    /**
     * Five title/value line pairs. Lines one to three hold the main invoice rows, line four holds
     * the card commission in the bonus layout, and line five holds the bonus sum.
     */
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;
    private TextView fourLineText;
    private TextView fiveLineText;
    private TextView firstLineValue;
    private TextView secondLineValue;
    private TextView thirdLineValue;
    private TextView fourLineValue;
    private TextView fiveLineValue;

    private OrdersHistoryItem historyItem;
    /**
     * One of "payment", "completion" or "history"; any other value shows only the trip summary
     * with lines one to three hidden.
     */
    private String displayType = "payment";

    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Only stores the mode; nothing is redrawn until onContentReady runs, for example through
     * setCurrentHistoryItem.
     */
    public void setCurrentDisplayType(String currentType) {
        this.displayType = currentType;
    }

    /**
     * Stores the item and redraws at once, so the display type must already be set. A null item in
     * history mode leaves the trip summary and invoice rows as they were.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
        onContentReady();
    }

    /**
     * Cost text for the trip summary in the live modes. An insufficient payment hold makes the
     * plain total price label win in every mode. Otherwise amount format, when enabled, shows the
     * total through formatAmount, and the remaining case falls to getNonHoldCostAmountValue, which
     * may include the card commission.
     */
    private String getAmountString() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (displayType.equals("completion")) {
            if (paymentManager.getOptions().isHoldInsufficient()){
                return paymentManager.formatPriceLabel(paymentManager.getTotalSum());
            }
        } else {
            if (paymentManager.getOptions().isHoldInsufficient()){
                return paymentManager.formatPriceLabel(paymentManager.getTotalSum());
            }
        }

        if(OrderManager2.getInstance().useAmountFormat()){
            return paymentManager.formatAmount(paymentManager.getTotalSum());
        } else {
            return getNonHoldCostAmountValue();
        }
    }

    /**
     * Shows the total with commission only in "payment" or "completion" mode, and only when the
     * card is in use or some of the sum goes to the card. For example, "payment" mode with cardSum
     * 300 shows getTotalWithCommission, while any other mode, or cardSum 0 with no card in use,
     * shows getTotalSum.
     */
    private String getNonHoldCostAmountValue(){
        PaymentManager paymentManager = PaymentManager.getInstance();
        if(!(displayType.equals("completion") || displayType.equals("payment"))
                || !(paymentManager.getOptions().useCard() || paymentManager.getOptions().getCardSum() > 0)) {
            return paymentManager.formatPriceLabel(paymentManager.getTotalSum());
        } else {
            return paymentManager.formatPriceLabel(paymentManager.getTotalWithCommission());
        }
    }

    /**
     * Row title for the cashless part: a payer name such as "Work" becomes "Work:", and a null or
     * empty name gives the generic cashless string.
     */
    private String formatPaymentLabel(String paySystemName){
        if(!TextUtils.isEmpty(paySystemName)) {
            return paySystemName + ":";
        } else {
            return getResources().getString(R.string.order_statistics_cashless);
        }
    }

    private OrdersHistoryItem getHistoryItem() {
        return historyItem;
    }

    /**
     * Private accessors the inner renderer uses to reach the views bound in bindViews; each
     * returns null if the layout lacks that id.
     */
    private TextView getPayment12LineValue() {
        return payment12LineValue;
    }

    private TextView getPayment23LineValue() {
        return payment23LineValue;
    }

    private TextView getSecondLineValue() {
        return secondLineValue;
    }

    private TextView getThirdLineText() {
        return thirdLineText;
    }

    private TextView getThirdLineValue() {
        return thirdLineValue;
    }

    private TextView getFourLineValue() {
        return fourLineValue;
    }

    private TextView getFourLineText() {
        return fourLineText;
    }

    private TextView getFiveLineValue() {
        return fiveLineValue;
    }

    private TextView getFiveLineText() {
        return fiveLineText;
    }

    private TextView getFirstLineText() {
        return firstLineText;
    }

    private TextView getFirstLineValue() {
        return firstLineValue;
    }

    private TextView getSecondLineText() {
        return secondLineText;
    }



    /**
     * Snapshots the amounts, payer name and pay system to render, taken from the live singletons
     * or from the history item depending on the mode. Returns null only in history mode when no
     * item is set. An unrecognised mode yields all sums zero, with no name and no pay system.
     */
    private InvoiceParams getInvoiceParams() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The zero defaults matter because the renderer branches on each sum being above zero, so
        // fields left untouched simply skip their rows.
        double bonusSum = 0, cashSum = 0, cashlessSum = 0, cardSum = 0,  cardCommission = 0;
        String clientName = null;
        OrdersHistoryItem.PaySystem paySystem = null;
        if (displayType.equals("completion") || displayType.equals("payment")) {
            PaymentOptions paymentOptions = paymentManager.getOptions();
            bonusSum = paymentOptions.getBonusSum();
            cashSum = paymentOptions.getCashSum();
            cashlessSum = paymentOptions.getCashlessSum();
            cardSum = paymentOptions.getCardSum();
            cardCommission = paymentOptions.getCardCommission();
            // The payer name comes from the created order; with no created order it stays null,
            // which formatPaymentLabel turns into the generic cashless label.
            CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
            clientName = createdOrder != null ? createdOrder.getClientName() : null;
            // The first matching check wins, so SberPay takes precedence over card, Google Pay, QR
            // and SBP. If no check matches, paySystem stays null, and getPaySystemLabel then shows
            // the generic card label.
            if (paymentOptions.isSberPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            } else if (paymentOptions.isCardPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (paymentOptions.isGooglePaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (paymentOptions.isQrPaymentSystem()) {
            paySystem = OrdersHistoryItem.PaySystem.QR;
            } else if (paymentOptions.isSbpPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.SBP_PAY;
            }
        } else if (displayType.equals("history")) {
            if (historyItem == null) {
                return null;
            } else {
                // Card commission is never read in this branch, so it stays 0 for history orders.
                // Missing payment options leave every sum at zero.
                OrderHistoryPaymentOptions options = historyItem.getPaymentOptions();
                if (options != null) {
                    bonusSum = options.getBonusSum();
                    cashSum = options.getCashSum();
                    cashlessSum = options.getCashlessSum();
                    cardSum = options.getCardSum();
                }
                clientName = historyItem.getClientName();
                // Same precedence as the live branch, except that Apple Pay is recognised here and
                // only here.
                if (historyItem.isSberPayUsed()) {
                    paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
                } else if (historyItem.isCardPayUsed()) {
                    paySystem = OrdersHistoryItem.PaySystem.CARD;
                } else if (historyItem.isGooglePayUsed()){
                    paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
                } else if (historyItem.isApplePayUsed()){
                    paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
                } else if (historyItem.isQrPayUsed()){
                    paySystem = OrdersHistoryItem.PaySystem.QR;
                } else if (historyItem.isSbpPayUsed()){
                    paySystem = OrdersHistoryItem.PaySystem.SBP_PAY;
                }
            }
        }


        return new InvoiceParams(bonusSum, cashSum, cashlessSum, cardSum, cardCommission, clientName, paySystem);
    }

    /**
     * Mutable holder passed from getInvoiceParams to InvoiceRenderer.render; paySystem and
     * clientName may be null.
     */
    public static class InvoiceParams {
        public double bonusSum;
        public double cashSum;
        public double cashlessSum;
        public double cardSum;
        public double cardCommission;
        public String clientName;
        public OrdersHistoryItem.PaySystem paySystem;
        public InvoiceParams(double bonusSum, double cashSum, double cashlessSum, double cardSum, double cardCommission, String clientName, OrdersHistoryItem.PaySystem paySystem) {
            this.bonusSum = bonusSum;
            this.cashSum = cashSum;
            this.cashlessSum = cashlessSum;
            this.cardSum = cardSum;
            this.cardCommission = cardCommission;
            this.clientName = clientName;
            this.paySystem = paySystem;

        }
    }

    /**
     * Gives a title and its value the same visibility, so a row is never half shown.
     */
    private void setPairVisibility(TextView title, TextView value, int visibility){
        title.setVisibility(visibility);
        value.setVisibility(visibility);
    }

    /**
     * The root field receives the inner statistics container, not the inflated view passed in.
     * Every later lookup relies on these ids being present in layout_order_statistics.
     */
    private void bindViews(View root) {
        this.root = root.findViewById(R.id.statistics_root);
        this.title = root.findViewById(R.id.order_statistics_title);
        this.time = root.findViewById(R.id.order_statistics_time);
        this.cost = root.findViewById(R.id.order_statistics_cost);
        this.distance = root.findViewById(R.id.order_statistics_distance);
        this.payment12LineValue = root.findViewById(R.id.payment_1_2_line_value);
        this.payment23LineValue = root.findViewById(R.id.payment_2_3_line_value);
        this.firstLineText = root.findViewById(R.id.order_statistics_first_line_text);
        this.secondLineText = root.findViewById(R.id.order_statistics_second_line_text);
        this.thirdLineText = root.findViewById(R.id.order_statistics_third_line_text);
        this.fourLineText = root.findViewById(R.id.order_statistics_four_line_text);
        this.fiveLineText = root.findViewById(R.id.order_statistics_five_line_text);
        this.firstLineValue = root.findViewById(R.id.order_statistics_first_line_value);
        this.secondLineValue = root.findViewById(R.id.order_statistics_second_line_value);
        this.thirdLineValue = root.findViewById(R.id.order_statistics_third_line_value);
        this.fourLineValue = root.findViewById(R.id.order_statistics_four_line_value);
        this.fiveLineValue = root.findViewById(R.id.order_statistics_five_line_value);

    }

    /**
     * Hides lines one to three only. Lines four and five and the two payment amount views keep
     * whatever state the last render left.
     */
    private void hideLinePairs() {
        setPairVisibility(firstLineText, firstLineValue, GONE);
        setPairVisibility(secondLineText, secondLineValue, GONE);
        setPairVisibility(thirdLineText, thirdLineValue, GONE);
    }

    private void initView() {
        // With attachToRoot true, the layout's children are added to this view and inflate returns
        // this view, so bindViews searches the newly added children.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics, this, true);
        bindViews(root);
    }

    /**
     * Non-static helper that writes InvoiceParams into the outer view's line pairs. It holds no
     * state of its own and is created afresh for each render. The bonus and no-bonus layouts use
     * the rows differently, so each path sets and clears the rows it owns.
     */
    private class InvoiceRenderer {

        private void setTopMargin(View view, int margin) {
            if (view != null) {
                // Assumes the parent gives this view margin-aware layout params. The new top
                // margin takes effect through setLayoutParams and the layout request.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.topMargin = margin;
                }
                view.setLayoutParams(layoutParams);
                view.requestLayout();
            }
        }

        /**
         * Title for the card amount row. It is empty when nothing went to the card. Otherwise it
         * reads Google Pay, Apple Pay, the QR string, or the generic card string for any other or
         * null pay system.
         */
        private String getPaySystemLabel(InvoiceParams p) {
            if (p.cardSum > 0) {
                return p.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY ? "Google Pay:" : p.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY ? "Apple Pay:" : p.paySystem == OrdersHistoryItem.PaySystem.QR ? getResources().getString(R.string.select_payment_options_qr) : getResources().getString(R.string.order_statistics_card);
            }
            return "";
        }

        /**
         * Linear search by id that skips null entries; a null or empty list, or no match, gives
         * null.
         */
        private ClientInfo findClientInfo(List<ClientInfo> list, int clientId) {
            if (list != null && !list.isEmpty()) {
                for (ClientInfo clientInfo : list) {
                    if (clientInfo != null && clientInfo.getId() == clientId) {
                        return clientInfo;
                    }
                }
            }
            return null;
        }

        /**
         * With a history item, the label is family for family owners and members and individual
         * otherwise, with no client lookup. Without one, it resolves the created order's client
         * through ClientManager. A client id of zero or below, or no created order, gives an empty
         * label, which setThreeRows and setRowsWithCommission then hide.
         */
        private String getOrderClientTypeLabel() {
            if (getHistoryItem() != null) {
                if (getHistoryItem().isFamilyOwnerOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                }
                if (getHistoryItem().isFamilyMemberOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                }
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            } else {
                CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
                if (createdOrder != null) {
                    int clientId = createdOrder.getClientId();
                    if (clientId > 0) {
                        return getClientTypeText(findClientInfo(ClientManager.getInstance().getClients(), clientId));
                    }
                }
            }
            return "";
        }

        /**
         * Entity is checked before family, so an entity client is never labelled family; a null
         * client gives empty text.
         */
        private String getClientTypeText(ClientInfo clientInfo) {
            if (clientInfo != null) {
                if (clientInfo.isEntityClientType()) {
                    return getResources().getString(R.string.activity_balance_item_client_type_entity);
                }
                if (clientInfo.isFamilyAccountForSimpleUser()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                }
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
            return "";
        }

        /**
         * Unlike getOrderClientTypeLabel, the history path here does look up the client, using the
         * id from the loaded order details. Missing details or an id at or below zero gives null,
         * which sends renderWithoutBonus to its single-line cashless layout.
         */
        private ClientInfo findHistoryClientInfo() {
            if (getHistoryItem() != null) {
                OrderDetails historyItemDetails = getHistoryItem().getHistoryItemDetails();
                if (historyItemDetails != null) {
                    int clientId = historyItemDetails.getClientId();
                    if (clientId > 0) {
                        return findClientInfo(ClientManager.getInstance().getClients(), clientId);
                    }
                }
            } else {
                CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
                if (createdOrder != null) {
                    int clientId = createdOrder.getClientId();
                    if (clientId > 0) {
                        return findClientInfo(ClientManager.getInstance().getClients(), clientId);
                    }
                }
            }
            return null;
        }

        /**
         * Line setters: the Res variants resolve the title from a string resource and the others
         * take text as is. None of them changes visibility.
         */
        private void setFirstLineRes(int stringRes, String value) {
            setTextPair(getFirstLineText(), getFirstLineValue(), getResources().getString(stringRes), value);
        }

        private void setFirstLine(String title, String value) {
            setTextPair(OrderStatisticsView.this.getFirstLineText(), getFirstLineValue(), title, value);
        }

        private void setSecondLineRes(int stringRes, String value) {
            setTextPair(getSecondLineText(), getSecondLineValue(), getResources().getString(stringRes), value);
        }

        private void setSecondLine(String title, String value) {
            setTextPair(getSecondLineText(), getSecondLineValue(), title, value);
        }

        private void setThirdLineRes(int stringRes, String value) {
            setTextPair(getThirdLineText(), getThirdLineValue(), getResources().getString(stringRes), value);
        }

        private void setThirdLine(String title, String value) {
            setTextPair(getThirdLineText(), getThirdLineValue(), title, value);
        }

        private void setFiveLine(String title, String value) {
            setTextPair(getFiveLineText(), getFiveLineValue(), title, value);
        }

        private void setFourLine(String title, String value) {
            setTextPair(getFourLineText(), getFourLineValue(), title, value);
        }

        /**
         * Shows each of the three views only when its text is non-empty, then hides the line two
         * and line three values. The rows then read as client type, pay system label and the
         * amount in the third view. For example, an empty client type label hides the first view,
         * while the pay system label and amount still appear.
         */
        private void setThreeRows(TextView title1, TextView title2, TextView titleTv3,  String title, String title2Str, String title3Str) {

            boolean isTitleEmpty = TextUtils.isEmpty(title);
            title1.setVisibility(isTitleEmpty ? GONE : VISIBLE);

            boolean title2StrIsEmpty = TextUtils.isEmpty(title2Str);
            title2.setVisibility(title2StrIsEmpty ? GONE : VISIBLE);

            boolean title3StrIsEmpty = TextUtils.isEmpty(title3Str);
            titleTv3.setVisibility(title3StrIsEmpty ? GONE : VISIBLE);

            title1.setText(title);
            title2.setText(title2Str);
            titleTv3.setText(title3Str);
            getSecondLineValue().setVisibility(GONE);
            getThirdLineValue().setVisibility(GONE);
        }

        /**
         * Works like setThreeRows but hides the line one and line two values instead. It hides the
         * line three pair only when the commission is exactly zero, which leaves that line free
         * for the commission row the caller may fill next.
         */
        private void setRowsWithCommission(TextView title1, TextView title2, TextView titleTv3,   String title, String title2Str, String title3Str, double comission) {
            boolean isTitleEmpty = TextUtils.isEmpty(title);
            title1.setVisibility(isTitleEmpty ? GONE : VISIBLE);

            boolean title2StrIsEmpty = TextUtils.isEmpty(title2Str);
            title2.setVisibility(title2StrIsEmpty ? GONE : VISIBLE);

            boolean title3StrIsEmpty = TextUtils.isEmpty(title3Str);
            titleTv3.setVisibility(title3StrIsEmpty ? GONE : VISIBLE);

            title1.setText(title);
            title2.setText(title2Str);
            titleTv3.setText(title3Str);

            if (comission == 0) {
                getThirdLineText().setVisibility(GONE);
            }
            getFirstLineValue().setVisibility(GONE);
            getSecondLineValue().setVisibility(GONE);
            if (comission == 0 ) {
                getThirdLineValue().setVisibility(GONE);
            }

        }

        private void setTextPair(TextView title, TextView value, String titleStr, String valueStr) {
            title.setText(titleStr);
            value.setText(valueStr);
        }

        /**
         * Layout for orders with a bonus. Line five carries the bonus sum, line one stays VISIBLE
         * but is collapsed to zero height, and the rest of the payment goes into lines two to
         * four. Branches are checked in order: card, then cash plus cashless, then cashless alone,
         * then cash or nothing. A positive card sum therefore always decides the layout.
         */
        private void renderWithBonus(InvoiceParams p) {
            PaymentManager paymentManager = PaymentManager.getInstance();


            // The bonus uses the raw amount format string rather than the price label; with a
            // format of "%.2f", a bonus of 50 would show as 50.00.
            setFiveLine(getResources().getString(R.string.order_statistics_bonuses), String.format(paymentManager.getAmountFormat(), p.bonusSum));
            getFirstLineText().setVisibility(VISIBLE);
            getFirstLineValue().setVisibility(VISIBLE);
            // Zero height hides line one without removing it; renderWithoutBonus restores the
            // normal height on a later render.
            getFirstLineValue().setHeight(0);
            getFirstLineText().setHeight(0);

            getFiveLineText().setVisibility(VISIBLE);
            getFiveLineValue().setVisibility(VISIBLE);
            if (p.cardSum > 0) {
                final boolean isSberPay = p.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY;
                final boolean isSbpPay = p.paySystem == OrdersHistoryItem.PaySystem.SBP_PAY;

                // SberPay and SBP put a single labelled amount on line two and hide line three and
                // the payment23 value; every other card system uses the three-row layout.
                if (isSberPay) {
                    getPayment23LineValue().setVisibility(GONE);
                    getThirdLineText().setVisibility(GONE);
                    getThirdLineValue().setVisibility(GONE);
                    setSecondLine("SberPay", paymentManager.formatPriceLabel(p.cardSum));

                } else if (isSbpPay) {
                    String sbp = getContext().getString(R.string.sbp_payment_option_title);
                    CardForStorage sbpCard = paymentManager.getOptions().getSbpCard();
                    // The SBP title is a format string filled with the stored SBP card number, or
                    // with an empty string when none is stored; trim removes any surrounding
                    // whitespace, for example when the number is empty.
                    String sbpCutName = String.format(sbp, sbpCard != null ? sbpCard.getNumber() : "").trim();
                    getPayment23LineValue().setVisibility(GONE);
                    getThirdLineText().setVisibility(GONE);
                    getThirdLineValue().setVisibility(GONE);
                    setSecondLine(sbpCutName, paymentManager.formatPriceLabel(p.cardSum));
                }else {
                    // Line three text is made visible before setThreeRows, which hides it again
                    // only if the pay system label is empty.
                    getThirdLineText().setVisibility(VISIBLE);
                    getPayment12LineValue().setVisibility(GONE);
                    getPayment23LineValue().setVisibility(VISIBLE);
                    setThreeRows(getSecondLineText(), getThirdLineText(), getPayment23LineValue(), getOrderClientTypeLabel(), getPaySystemLabel(p), paymentManager.formatPriceLabel(p.cardSum));
                }

                // In this layout the commission goes on line four with a small top margin. When
                // there is no commission the margin is reset to 0, because the view is reused
                // across renders.
                if (p.cardCommission > 0) {
                    getFourLineText().setVisibility(VISIBLE);
                    getFourLineValue().setVisibility(VISIBLE);
                    setFourLine(getResources().getString(R.string.order_statistics_card_commission), paymentManager.formatPriceLabel(p.cardCommission));
                    setTopMargin(getFourLineText(),(int) getResources().getDimension(R.dimen.smallest_margin));
                } else {
                    getFourLineText().setVisibility(GONE);
                    getFourLineValue().setVisibility(GONE);
                    setTopMargin(getFourLineText(),0);
                }
            } else if (p.cashSum > 0 && p.cashlessSum > 0) {
                // Cash goes on line two and cashless on line three under the payer label; line
                // four is cleared so no earlier commission remains.
                setSecondLineRes(R.string.order_statistics_cash, paymentManager.formatPriceLabel(p.cashSum));
                setThirdLine(formatPaymentLabel(p.clientName), paymentManager.formatPriceLabel(p.cashlessSum));
                getFourLineText().setText(null);
                getFourLineValue().setText(null);
                getFourLineText().setVisibility(GONE);
                getFourLineValue().setVisibility(GONE);
                setTopMargin(getFourLineText(),0);
            } else if (p.cashlessSum > 0) {
                // BONUS WITH CASHLESS
                setSecondLine(formatPaymentLabel(p.clientName), paymentManager.formatPriceLabel(p.cashlessSum));
                getPayment12LineValue().setVisibility(View.GONE);

                getThirdLineText().setText(null);
                getThirdLineValue().setText(null);
                getThirdLineText().setVisibility(View.GONE);
                getThirdLineValue().setVisibility(View.GONE);
                getPayment23LineValue().setText(null);
                getFourLineText().setText(null);
                getFourLineValue().setText(null);
                getFourLineText().setVisibility(View.GONE);
                getFourLineValue().setVisibility(View.GONE);
                setTopMargin(getFourLineText(),0);
            } else {
                // Cash-only payments are titled as QR when the QR pay system is set. With no cash
                // either, line two gets null texts, and the bonus row is the only one filled.
                if (p.cashSum > 0) {
                    if (p.paySystem == OrdersHistoryItem.PaySystem.QR) {
                        setSecondLineRes(R.string.select_payment_options_qr, paymentManager.formatPriceLabel(p.cashSum));
                    } else {
                        setSecondLineRes(R.string.order_statistics_cash, paymentManager.formatPriceLabel(p.cashSum));
                    }
                } else {
                    setSecondLine(null, null);
                    setPairVisibility(getThirdLineText(), getThirdLineValue(),INVISIBLE);
                }
                // Lines three and four are cleared as well as hidden, so no stale text from an
                // earlier render is left in the reused views.
                getThirdLineText().setText(null);
                getThirdLineValue().setText(null);

                getThirdLineText().setVisibility(GONE);
                getThirdLineValue().setVisibility(GONE);
                getPayment23LineValue().setText(null);
                getFourLineText().setText(null);
                getFourLineValue().setText(null);
                getFourLineText().setVisibility(GONE);
                getFourLineValue().setVisibility(GONE);
                setTopMargin(getFourLineText(),0);
            }
        }

        /**
         * Layout for orders without a bonus. Line five and both payment amount views are cleared,
         * and line one regains its normal height after any bonus render collapsed it and is
         * animated in. The payment then goes into lines one to three, with branches in the same
         * order as renderWithBonus.
         */
        private void renderWithoutBonus(InvoiceParams p) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            // Resets the line two top margin so spacing from an earlier render does not carry
            // over.
            setTopMargin(getSecondLineText(),0);
            getFiveLineText().setVisibility(GONE);
            getFiveLineValue().setVisibility(GONE);
            getFiveLineText().setText(null);
            getFiveLineValue().setText(null);
            getPayment12LineValue().setText(null);
            getPayment23LineValue().setText(null);
            getFirstLineText().setHeight((int) getResources().getDimension(R.dimen.normal_margin));
            getFirstLineValue().setHeight((int) getResources().getDimension(R.dimen.normal_margin));
            AnimationUtils.animateView(getFirstLineText());
            AnimationUtils.animateView(getFirstLineValue());

            if (p.cardSum > 0) {
                // SberPay and SBP take line one alone. Line two is set INVISIBLE so it keeps its
                // space, and line three is removed.
                if (p.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {
                    if (OrderManager2.getInstance().useAmountFormat()) {
                        setFirstLine("SberPay", paymentManager.formatAmount(p.cashlessSum));
                    } else {
                        setFirstLine("SberPay", paymentManager.formatPriceLabel(p.cardSum));
                    }
                    getSecondLineText().setVisibility(View.INVISIBLE);
                    getSecondLineValue().setVisibility(View.INVISIBLE);
                    getThirdLineText().setVisibility(GONE);
                    getThirdLineValue().setVisibility(GONE);

                } else if (p.paySystem == OrdersHistoryItem.PaySystem.SBP_PAY) {
                    String sbp = getContext().getString(R.string.sbp_payment_option_title);
                    CardForStorage sbpCard = paymentManager.getOptions().getSbpCard();
                    String sbpCutName = String.format(sbp, sbpCard != null ? sbpCard.getNumber() : "").trim();
                    if (OrderManager2.getInstance().useAmountFormat()) {
                        setFirstLine(sbpCutName, paymentManager.formatAmount(p.cashlessSum));
                    } else {
                        setFirstLine(sbpCutName, paymentManager.formatPriceLabel(p.cardSum));
                    }
                    getSecondLineText().setVisibility(View.INVISIBLE);
                    getSecondLineValue().setVisibility(View.INVISIBLE);
                    getThirdLineText().setVisibility(GONE);
                    getThirdLineValue().setVisibility(GONE);
                } else {
                    // Other card systems put the client type on line one, the pay system label on
                    // line two, and the card sum in payment12. Line three survives only for a
                    // non-zero commission, which is filled just below.
                    setRowsWithCommission(getFirstLineText(), getSecondLineText(), getPayment12LineValue(), getOrderClientTypeLabel(), getPaySystemLabel(p), paymentManager.formatPriceLabel(p.cardSum), p.cardCommission);
                }
                if (p.cardCommission > 0) {
                    setThirdLineRes(R.string.order_statistics_card_commission, paymentManager.formatPriceLabel(p.cardCommission));
                }
            } else if (p.cashSum > 0 && p.cashlessSum > 0) {
                // Amount format shows both sums through formatAmount instead of price labels; the
                // titles stay the same.
                if (OrderManager2.getInstance().useAmountFormat()) {
                    String cash = paymentManager.formatAmount(p.cashSum);
                    setFirstLine(getResources().getString(R.string.order_statistics_cash), cash);

                    String cashless = paymentManager.formatAmount(p.cashlessSum);
                    setSecondLine(formatPaymentLabel(p.clientName), cashless);
                } else {
                    setFirstLineRes(R.string.order_statistics_cash, paymentManager.formatPriceLabel(p.cashSum));
                    setSecondLine(formatPaymentLabel(p.clientName), paymentManager.formatPriceLabel(p.cashlessSum));
                }
            } else if (p.cashlessSum > 0) {
                // When the client resolves, this uses the three-view layout with the client's type
                // text. The name is passed raw, so a null or empty name hides that view. Otherwise
                // a single line is titled by formatPaymentLabel.
                ClientInfo clientInfo = findHistoryClientInfo();
                if (clientInfo != null) {
                    String cash = "";
                    if(OrderManager2.getInstance().useAmountFormat()) {
                         cash = paymentManager.formatAmount(p.cashlessSum);
                    } else {
                        cash = paymentManager.formatPriceLabel(p.cashlessSum);
                    }
                    setRowsWithCommission(getFirstLineText(), getSecondLineText(), getPayment12LineValue(),
                            getClientTypeText(clientInfo), p.clientName, cash, p.cardCommission);

                } else {
                    if (OrderManager2.getInstance().useAmountFormat()) {
                        String cash = paymentManager.formatAmount(p.cashlessSum);
                        setFirstLine(formatPaymentLabel(p.clientName), cash);
                    } else {
                        setFirstLine(formatPaymentLabel(p.clientName), paymentManager.formatPriceLabel(p.cashlessSum));
                    }
                }
            } else {
                // With cash, line one shows it (titled QR for QR payments), line two is held as
                // invisible space, and line three is removed. With no cash, no line text is
                // written here, and the rows keep whatever text they already had.
                getPayment12LineValue().setVisibility(View.GONE);
                if (p.cashSum > 0) {
                    if (p.paySystem == OrdersHistoryItem.PaySystem.QR) {
                        setFirstLineRes(R.string.select_payment_options_qr, paymentManager.formatPriceLabel(p.cashSum));
                    } else {
                        setFirstLineRes(R.string.order_statistics_cash, paymentManager.formatPriceLabel(p.cashSum));
                    }
                    setPairVisibility(getSecondLineText(), getSecondLineValue(),INVISIBLE);
                    setPairVisibility(getThirdLineText(), getThirdLineValue(),GONE);
                }
            }
        }

        /**
         * Entry point: null params draw nothing, a bonus sum above zero picks the bonus layout,
         * and zero or less picks the plain one.
         */
        void render(InvoiceParams p) {
            if (p == null) {
                return;
            }
            if (p.bonusSum > 0) {
                renderWithBonus(p);
            } else {
                renderWithoutBonus(p);
            }
        }
    }

    /**
     * Cost is blanked when OrderManager2 reports the cost as hidden, while time and distance are
     * always written.
     */
    private void bindTripSummary(String time, String distance, String cost) {
        this.time.setText(time);
        if(OrderManager2.getInstance().isCostVisible()) {
            this.cost.setText(cost);
        } else {
            this.cost.setText(null);
        }

        this.distance.setText(distance);
    }

    /**
     * Lines one to three are made visible before rendering, so each render path only has to hide
     * what it does not use. Null params or a hidden cost hide these lines instead, matching the
     * blank cost set in bindTripSummary.
     */
    private void showInvoiceParams() {
        InvoiceParams invoiceParams = getInvoiceParams();
        if (invoiceParams != null && OrderManager2.getInstance().isCostVisible()) {
            setPairVisibility(getFirstLineText(), getFirstLineValue(),VISIBLE);
            setPairVisibility(getSecondLineText(), getSecondLineValue(),VISIBLE);
            setPairVisibility(getThirdLineText(), getThirdLineValue(),VISIBLE);
            InvoiceRenderer invoiceRender = new InvoiceRenderer();
            invoiceRender.render(invoiceParams);
        } else {
            hideLinePairs();
        }
    }
    /**
     * Runs after rendering because the history bottom padding reads line three. A visible,
     * non-empty third-line value gets medium padding and anything else gets small padding. An
     * unrecognised mode leaves the background and padding unchanged.
     */
    private void applyBackground() {
        switch (displayType) {
            case "payment":
            case "completion":
                root.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bottom_sided_rect_shadow_background));
                root.setPadding((int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.smallest_margin),
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        (int) getResources().getDimension(R.dimen.small_margin));
                break;
            case "history":
                root.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_corners_background));
                root.setPadding((int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) getResources().getDimension(R.dimen.small_margin),
                        (int) getResources().getDimension(R.dimen.large_icon_size),
                        (int) (thirdLineValue.getVisibility() == VISIBLE && !thirdLineValue.getText().equals("") ? getResources().getDimension(R.dimen.medium_margin) : getResources().getDimension(R.dimen.small_margin)));
                break;

        }
    }

    /**
     * getDimension already returns pixels, so sizes are applied in COMPLEX_UNIT_PX to avoid
     * scaling twice; the int cast drops any fraction. History entries use the secondary text size
     * and the live modes use the medium size.
     */
    private void applyTextSize(boolean isHistoryItem) {
        int textSize = (int) (isHistoryItem ? getResources().getDimension(R.dimen.secondary_text_size) : getResources().getDimension(R.dimen.medium_text_size));
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getFirstLineText().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getSecondLineText().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getThirdLineText().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getFourLineText().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getFiveLineText().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getFirstLineValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getSecondLineValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getThirdLineValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getFourLineValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
        getFiveLineValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
    }

    /**
     * Redraws the whole view for the current mode and is called by setCurrentHistoryItem. The two
     * live modes differ only in title text. History mode fills the summary and invoice only once
     * the item's details are loaded and carry payment options. Any other mode shows only the trip
     * summary. applyBackground runs last in every case.
     */
    @Override
    public void onContentReady() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        switch (displayType) {
            case "payment":

                title.setVisibility(VISIBLE);
                title.setText(R.string.finish_order_payment_options_title);
                applyTextSize(false);
                bindTripSummary(orderManager.getTripTimeText(), orderManager.getTripDistanceText(), getAmountString());
                showInvoiceParams();
                break;

            case "completion":
                title.setVisibility(VISIBLE);
                title.setText(R.string.order_state_finished_desc);
                applyTextSize(false);
                bindTripSummary(orderManager.getTripTimeText(), orderManager.getTripDistanceText(), getAmountString());
                showInvoiceParams();
                break;

            case "history":
                title.setVisibility(View.GONE);
                title.setText(null);
                applyTextSize(true);
                if (historyItem != null) {
                    // Before the details load there is nothing to show, so the trip summary and
                    // invoice rows keep their previous content.
                    if (historyItem.isDetailsLoaded()) {
                        OrderHistoryPaymentOptions paymentOptions = historyItem.getPaymentOptions();
                        if (paymentOptions != null) {
                            PaymentManager paymentManager = PaymentManager.getInstance();
                            // History cost comes from the item's own total, not from
                            // PaymentManager, so the hold and commission rules of getAmountString
                            // do not apply here.
                            double price = paymentOptions.getTotalSum();
                            if(OrderManager2.getInstance().useAmountFormat()) {
                                String sum = PaymentManager.getInstance().formatAmount(price);
                                bindTripSummary(paymentOptions.getTripTimeText(), paymentOptions.getTripDistanceText(), sum);
                            } else {
                                bindTripSummary(paymentOptions.getTripTimeText(), paymentOptions.getTripDistanceText(), paymentManager.formatPriceLabel(price));
                            }
                            showInvoiceParams();
                        }
                    }
                }
                break;
            // Unrecognised mode: live trip summary only, with the title and text sizes left as
            // they were.
            default:
                bindTripSummary(orderManager.getTripTimeText(), orderManager.getTripDistanceText(), getAmountString());
                hideLinePairs();
        }
        applyBackground();
    }

}
