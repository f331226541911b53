package com.zenrenix.taxophone.ui.family;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import logging.ErrorLogger;

import mvp.BasePresenterView;

import payment.PaymentManager;

import prefs.AppPrefs;

import presenter.ScreenPresenter;

public interface FamilyScreen extends BasePresenterView {

    /**
     * This listener has two abstract methods, so it cannot be a lambda. Implementers must handle
     * both card selection and entered text.
     */
    public interface CardSelectionListener {
        void onCardSelected(CommonCard card);

        void onTextEntered(String value);
    }

    void attachView(FamilyView view);

    void detachView();

    /** Loads the family: its members, the ways members may pay, the push settings. */
    void loadMembers();

    /** The app's settings (card addition pending while the card screen is open). */
    AppPrefs preferences();

    void clearSelection();

    void updateMembers();

    ScreenPresenter getPresenter();

    void dismissDialog();

    void setCardListener(CardSelectionListener value);

    ErrorLogger getPaymentHelper();

    PaymentManager getMemberProvider();

    boolean isMemberListEmpty();
}
