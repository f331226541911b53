/*
 * Declares the contract for a screen that tops up an account. It takes an OrderStage, an amount as
 * text and a Google Pay card, and loads cards and submits the funds. Its FundsFillingListener
 * hears card choice, typed text, a preset amount, cancel and finish.
 */
package com.zenrenix.taxophone.ui.funds_filling;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import logging.ErrorLogger;

import mvp.BasePresenterView;

import payment.PaymentManager;

import presenter.ScreenPresenter;

public interface FundsFillingScreen extends BasePresenterView {

    void refresh();

    enum OrderStage {
        UNCREATED_ORDER, CREATED_ORDER, ORDER_EDIT;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    ScreenPresenter getPresenter();
    void setFundsListener(FundsFillingListener listener);

    void setOrderStage(OrderStage stage);
    void setAmount(String amount);

    void submitFunds();

    void showPaymentProgress();
    void hideProgress();

    void setGpayCard(PaymentOptions.GpayCardInfo card);
    void loadCards();

    ErrorLogger getPaymentHelper();
    PaymentManager getAccountProvider();

    public interface FundsFillingListener {
        void onCancel();
        void onFinish();

        void onCardSelected(CommonCard card);
        void onTextEntered(String input);
        /**
         * The amount arrives here as an int but setAmount takes a String, so implementations must
         * convert between the two forms.
         */
        void onAmountSelected(int amount);
    }
}
