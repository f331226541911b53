package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;

import app.ui.base.OverscrollDisabledLayout;
import client.ClientManager;
import payment.PaymentManager;
import states.ViewState;

/**
 * The finish screen's payment step: the order's total, the list of ways to pay, the bonus panel
 * that splits the total, the invoice link for company accounts, and the pay button. Choices go to
 * the screen through {@link Listener}.
 */
public class FinishOrderPaymentOptionsView extends OverscrollDisabledLayout
        implements PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.BonusChangeListener {

    public interface Listener {
        /** The bonus panel opened. */
        void onBonusSelected();

        /** The bonus panel closed by itself (its value was submitted). */
        void hideTopBar();

        /** The pay button was tapped. */
        void onPayClicked();

        /** A card is to be added; the path is the bank's authorization page, or null. */
        void onAddCardRequested(String accountId);

        /** The cashless account is to be topped up. */
        void openFundsFilling();

        /** The bonus panel gave a new split of the total. */
        void onSplitPaymentRequested(double cash, double terminal, double online, double bonus);

        /** A way to pay was picked in the list. */
        void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type);

        /** The invoice sheet is to be shown. */
        void showInvoiceWithAnimation();
    }

    private final TextView totalView;
    private final PaymentOptionsListView paymentsList;
    private final MenuBonusView bonusView;
    private final TextView qrHintView;
    private final TextView invoiceLinkView;
    private final View payDivider;
    private final Button payButton;
    private final ProgressBar loadingView;
    private final TextView loadErrorView;

    private Listener listener;
    private boolean qrMode;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_finish_order_payment_options, this, true);
        totalView = findViewById(R.id.finish_payment_total);
        paymentsList = findViewById(R.id.finish_payment_list);
        bonusView = findViewById(R.id.finish_payment_bonus);
        qrHintView = findViewById(R.id.finish_payment_qr_hint);
        invoiceLinkView = findViewById(R.id.finish_payment_invoice_link);
        payDivider = findViewById(R.id.finish_payment_pay_divider);
        payButton = findViewById(R.id.finish_payment_pay_button);
        loadingView = findViewById(R.id.finish_payment_loading);
        loadErrorView = findViewById(R.id.finish_payment_load_error);

        // The list must know its screen before it is attached: it loads cards and balances by it.
        paymentsList.setViewState(ViewState.FINISH_ORDER_SCREEN);
        paymentsList.setListener(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        bonusView.setListener(this);
        bonusView.setVisibility(GONE);

        payButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPayClicked();
            }
        });
        invoiceLinkView.setOnClickListener(v -> {
            if (listener != null) {
                listener.showInvoiceWithAnimation();
            }
        });
        updateButtons();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onContentReady() {
        updateOptions();
    }

    /** Rebuilds the list from the current options, then the total and the buttons. */
    public void updateOptions() {
        paymentsList.onContentReady();
        if (bonusView.getVisibility() == VISIBLE) {
            bonusView.onContentReady();
        }
        updateButtons();
    }

    /**
     * The total, the pay button (its amount, shown unless QR mode is on), the QR hint, and the
     * invoice link (a company account paying from its cashless balance).
     */
    public void updateButtons() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();
        if (options == null) {
            payButton.setVisibility(GONE);
            invoiceLinkView.setVisibility(GONE);
            return;
        }
        totalView.setText(getContext().getString(R.string.finish_payment_total,
                paymentManager.formatPriceLabel(options.getTotalSum())));

        double toPay = options.getCardSum() > 0.0 ? options.getCardSum()
                : Math.max(options.getTotalSum() - (options.useBonus() ? options.getBonusSum() : 0.0), 0.0);
        boolean bankPayment = options.useCard() || options.useGooglePay() || options.useSberPay()
                || options.useSbpPay();
        payButton.setText(bankPayment
                ? getContext().getString(R.string.finish_payment_pay_button, paymentManager.formatPriceLabel(toPay))
                : getContext().getString(R.string.finish_payment_confirm_button));
        payButton.setVisibility(qrMode ? GONE : VISIBLE);
        qrHintView.setVisibility(qrMode ? VISIBLE : GONE);

        ClientInfo client = ClientManager.getInstance().getClientInfo();
        invoiceLinkView.setVisibility(client != null && client.isEntityClientType() && options.useCashless()
                ? VISIBLE : GONE);
    }

    /** Reloads the stored cards, so a card added meanwhile shows. */
    public void reloadCards() {
        paymentsList.startAddingCard();
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }

    /** QR mode: the client pays by the driver's QR code, so the pay button gives way to a hint. */
    public void setQrMode(boolean qrMode) {
        this.qrMode = qrMode;
        updateButtons();
    }

    /** The client's accounts are loading: the list waits. */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        loadErrorView.setVisibility(GONE);
        paymentsList.setEnabled(false);
        payButton.setEnabled(false);
    }

    public void onClientsLoaded() {
        loadingView.setVisibility(GONE);
        loadErrorView.setVisibility(GONE);
        paymentsList.setEnabled(true);
        payButton.setEnabled(true);
        paymentsList.setUserDataLoadComplete(true);
        updateOptions();
    }

    /** The accounts could not be loaded: the list stays as it was and says so. */
    public void onClientsLoadFailed() {
        loadingView.setVisibility(GONE);
        loadErrorView.setVisibility(VISIBLE);
        paymentsList.setEnabled(true);
        payButton.setEnabled(true);
    }

    public boolean isBonusPanelShown() {
        return bonusView.getVisibility() == VISIBLE;
    }

    public void hideBonusPanel() {
        bonusView.setVisibility(GONE);
        paymentsList.setVisibility(VISIBLE);
        payButton.setVisibility(qrMode ? GONE : VISIBLE);
        updateOptions();
    }

    private void showBonusPanel() {
        bonusView.setVisibility(VISIBLE);
        paymentsList.setVisibility(GONE);
        payButton.setVisibility(GONE);
        bonusView.onContentReady();
    }

    // ==================== PaymentOptionsListView.PaymentOptionsListener ====================

    @Override
    public void onOptionsChanged() {
        updateButtons();
    }

    @Override
    public void setLoading(boolean state) {
        loadingView.setVisibility(state ? VISIBLE : GONE);
    }

    @Override
    public void onBonusClick() {
        showBonusPanel();
        if (listener != null) {
            listener.onBonusSelected();
        }
    }

    /**
     * The divider over the pay button shows while the list has more below it, so the button reads
     * as lying over the list.
     */
    @Override
    public void onScrollStateChanged(boolean top, boolean bottom) {
        payDivider.setVisibility(top ? VISIBLE : INVISIBLE);
    }

    @Override
    public void openAuthorization(String url) {
        if (listener != null) {
            listener.onAddCardRequested(url);
        }
    }

    @Override
    public void onAddCard() {
        if (listener != null) {
            listener.onAddCardRequested(null);
        }
    }

    /**
     * The list shows the promo row on the main screen only (see PaymentOptionsListView), so no
     * codes screen opens from here; the buttons are refreshed as after any tap on the list.
     */
    @Override
    public void onCodesClick() {
        updateButtons();
    }

    /** The family screen opens; the options are read again when it closes. */
    @Override
    public void onFamilyAccountEdit() {
        FamilyActivity.start(getContext(), this::updateOptions);
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        updateButtons();
        if (listener != null) {
            listener.onPaymentTypeSelected(type);
        }
    }

    @Override
    public void onFinishOrderChanged() {
        updateButtons();
    }

    @Override
    public void onRefillBalance() {
        if (listener != null) {
            listener.openFundsFilling();
        }
    }

    // ==================== MenuBonusView.BonusChangeListener ====================

    @Override
    public void onBonusChanged() {
        updateButtons();
    }

    /**
     * The bonus value is final: the panel closes and the total is split into the bonus part and
     * the rest, the rest going to the chosen way to pay (cash, the cashless account, or online).
     */
    @Override
    public void onBonusSubmitted() {
        bonusView.applyRoundedValue();
        bonusView.refreshBonusCurrent();
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        hideBonusPanel();
        if (listener == null) {
            return;
        }
        listener.hideTopBar();
        if (options == null) {
            return;
        }
        double bonus = options.useBonus() ? bonusView.getCurrentBonusValue() : 0.0;
        double rest = Math.max(options.getTotalSum() - bonus, 0.0);
        double cash = 0.0;
        double terminal = 0.0;
        double online = 0.0;
        if (options.useCash()) {
            cash = rest;
        } else if (options.useCashless()) {
            terminal = rest;
        } else {
            online = rest;
        }
        listener.onSplitPaymentRequested(cash, terminal, online, bonus);
    }
}
