package com.zenrenix.taxophone.ui.balance_detail;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import mvp.BasePresenterView;

import analytics.Analytics;

import pd.BalanceDetailView;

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

    /** The client whose balance is shown; -1 for the current one. */
    void setClientId(int clientId);
    int getClientId();

    void attachView(BalanceDetailView view);
    void detachView();

    /** Sets the view up for the balance type: its tabs and the tab chosen first. */
    void initialize();

    /** Loads the account and the chosen balance's operations. */
    void load();

    Analytics getPresenter();

    void refresh();

    int getItemCount();
}
