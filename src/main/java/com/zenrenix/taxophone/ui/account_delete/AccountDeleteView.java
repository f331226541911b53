/*
 * Declares view operations for account deletion: showing a confirmation and setting up a
 * TopBarView with a back Action. Keyboard events (submit, show or hide with the affected View, and
 * button visibility) are forwarded to one KeyboardListener.
 */
package com.zenrenix.taxophone.ui.account_delete;

import android.view.View;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.Analytics;
import actions.Action;
import mvp.BasePresenterView;

public interface AccountDeleteView extends BasePresenterView {

    void showConfirmation();
    void setKeyboardListener(KeyboardListener keyboardListener);
    void setupTopBar(TopBarView topBar, Action onBackAction);
    Analytics getRouter();

    interface KeyboardListener {
        void onSubmit();

        void updateButtons(boolean isVisibleButton, boolean isVisibleSystemButton);

        void onHideKeyboard(View textView);

        void onShowKeyboard(View textView);
    }

}
