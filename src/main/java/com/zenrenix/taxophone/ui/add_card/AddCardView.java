/*
 * Declares the view a presenter uses to check and submit a card form, show progress or an error,
 * open another screen and close itself. CardType names three kinds, including NONE. Card outcomes
 * reach the presenter through one CardActionListener as finish, cancel or added.
 */
package com.zenrenix.taxophone.ui.add_card;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import actions.Action;
import mvp.BasePresenterView;
import dialogs.CardAuthDialog;

public interface AddCardView extends BasePresenterView {
    boolean isFormFilled();

    void showProgress();

    void setupTopBar(TopBarView topBar, Action onBackAction);

    void close();

    void openScreen(AppCompatActivity activity, Class clazz);

    void showError(String error);

    boolean isValid();

    void setCardListener(CardActionListener listener);

    CardAuthDialog.PaymentType getPaymentType();

    boolean isLoading();

    enum CardType {
        TYPE_WEB,
        TYPE_APP,

        NONE
    }

    interface CardActionListener {
        void onFinish();
        void onCancel();
        void onCardAdded();
    }
}
