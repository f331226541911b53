package com.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.Analytics;
import client.ClientManager;
import funds.payment.options.BaseGooglePayActivity;
import funds.payment.options.FundsFillingDependencies;
import funds.payment.options.FundsFillingInjector;
import funds.payment.options.FundsFillingView;
import funds.payment.options.PaymentItem;
import funds.payment.options.PaymentOptionsView;
import kotlin.Unit;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import text.IntentLauncher;

/**
 * Tops up the client's cashless account: by Google Pay, a stored card, or a card added on the
 * way. The caller's listener hears when the account was topped up and the screen closed.
 */
public class FundsFillingActivity extends BaseGooglePayActivity implements FundsFillingScreen.FundsFillingListener {

    /** The request code under which the card screen answers (see AddCardActivity). */
    private static final int REQUEST_ADD_CARD = 421;

    /**
     * Told once the screen closes after a top-up. Kept statically (it can't go in the intent), so
     * only the latest start's listener is kept.
     */
    private static BaseActivity.FinishListener finishListener;

    // Set by FundsFillingInjector.
    public FundsFillingScreen fundsFillingScreen;
    public FundsFillingView fundsFillingView;

    private FundsFillingPresenter presenter;
    private boolean filled;

    /**
     * Opens the screen for the order in hand: being made, made, or being edited. The listener is
     * told when the account was topped up.
     */
    public static void start(Context context, BaseActivity.FinishListener listener) {
        finishListener = listener;
        context.startActivity(new Intent(context, FundsFillingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds_filling);
        injectDependencies();

        presenter.setFundsListener(this);
        presenter.setOrderStage(currentStage());
        attachViewById(R.id.content_container, (View) fundsFillingView);

        View shadow = findViewById(R.id.funds_filling_shadow);
        ProgressBar progress = findViewById(R.id.funds_filling_transfer_progress);
        TextView message = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingView.bindItemViews(shadow, progress, message);
        fundsFillingView.showPaymentActionListener(view -> {
            onActionClicked();
            return Unit.INSTANCE;
        });

        presenter.attachView(fundsFillingView);
        TopBarView topBarView = findViewById(R.id.standard_top_bar);
        presenter.start(topBarView);
    }

    private void injectDependencies() {
        presenter = new FundsFillingPresenter(this);
        FundsFillingDependencies.setAnalyticsDependency(presenter, Analytics.getInstance());
        FundsFillingDependencies.setClientManagerDependency(presenter, ClientManager.getInstance());
        FundsFillingDependencies.setBillingDependency(presenter, ErrorLogger.getInstance());
        FundsFillingDependencies.setOrderManagerDependency(presenter, OrderManager2.getInstance());
        FundsFillingDependencies.setPaymentManagerDependency(presenter, PaymentManager.getInstance());
        FundsFillingInjector.setFundsFillingModel(this, presenter);
        FundsFillingInjector.setFundsFillingView(this, new PaymentOptionsView(this));
    }

    private static FundsFillingScreen.OrderStage currentStage() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        if (orderManager.isOrderEditMode()) {
            return FundsFillingScreen.OrderStage.ORDER_EDIT;
        }
        return orderManager.getCreatedOrder() != null
                ? FundsFillingScreen.OrderStage.CREATED_ORDER : FundsFillingScreen.OrderStage.UNCREATED_ORDER;
    }

    /** The cards are read again on every return, so a card added meanwhile shows. */
    @Override
    protected void showPaymentOptionsIfNeeded() {
        if (!filled) {
            fundsFillingScreen.loadCards();
        }
    }

    /** Google Pay first asks for payment data; the other ways go straight to the top-up. */
    private void onActionClicked() {
        PaymentItem item = fundsFillingView.getSelectedPaymentItem();
        if (!filled && item != null && "google_pay".equals(item.getId())) {
            fundsFillingScreen.showPaymentProgress();
            requestGooglePayment(presenter.getTypedAmount());
        } else {
            fundsFillingScreen.submitFunds();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_PAY) {
            PaymentData paymentData = resultCode == RESULT_OK ? PaymentData.getFromIntent(data) : null;
            String token = getToken(paymentData);
            if (!TextUtils.isEmpty(token) && PaymentManager.getInstance().getOptions() != null) {
                PaymentManager.getInstance().getOptions().setgPayToken(token);
                fundsFillingScreen.setGpayCard(getCardInfo(paymentData));
                fundsFillingScreen.submitFunds();
            } else {
                fundsFillingScreen.hideProgress();
            }
        } else if (requestCode == REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            fundsFillingScreen.loadCards();
        }
    }

    // ==================== FundsFillingScreen.FundsFillingListener ====================

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onFinish() {
        finish();
    }

    /** A card registered for SberPay or SBP: the bank's app confirms it, else the card screen. */
    @Override
    public void onCardSelected(CommonCard card) {
        CardForGate gate = card instanceof CardForGate ? (CardForGate) card : null;
        if (gate != null && gate.needToOpenSBOL() && !TextUtils.isEmpty(gate.getAuthorizationPath())) {
            IntentLauncher.openUrl(this, gate.getAuthorizationPath(), ErrorLogger.getInstance());
            PaymentManager.getInstance().setBonusApplied(true);
        } else {
            AddCardActivity.startWithAuthPath(this, gate != null ? gate.getAuthorizationPath() : null);
        }
    }

    /** A new card: the card screen, at the bank's authorization page when there is one. */
    @Override
    public void onTextEntered(String input) {
        AddCardActivity.startWithAuthPath(this, input);
    }

    /** The account got the amount; the caller hears of it when the screen closes. */
    @Override
    public void onAmountSelected(int amount) {
        filled = true;
        Bundle params = new Bundle();
        params.putInt("sum", amount);
        Analytics.getInstance().logEvent("on_funds_filled", params);
    }

    @Override
    public void finish() {
        BaseActivity.FinishListener listener = finishListener;
        finishListener = null;
        if (filled && listener != null) {
            listener.onFinished();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
