package com.zenrenix.taxophone.ui.balance_detail;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import mvp.BasePresenterView;

import presenter.ScreenPresenter;

public interface BalanceDetailScreen extends BasePresenterView {

    enum BalanceType {
        USUAL, CASHLESS, BONUS;

        /**
         * entries is built once from values(), so it follows declaration order; reordering the
         * constants changes their ordinals and that order.
         */
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    void setBalanceType(BalanceType value);
    BalanceType getBalanceType();

    void setSelectedPosition(int position);

    ScreenPresenter getPresenter();

    void refresh();

    int getItemCount();
}
