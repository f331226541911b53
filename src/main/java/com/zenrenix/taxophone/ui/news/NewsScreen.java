/*
 * Declares the contract for a news screen's controller. It sets a filter mode and a NewsCallback,
 * toggles progress, empty and loading states, and selects a tab by index or reports the selected
 * tab's name.
 */
package com.zenrenix.taxophone.ui.news;

import mvp.BasePresenterView;

import newsfeed.NewsCallback;

import orders.OrderManager2;

public interface NewsScreen extends BasePresenterView {

    void setNewsFilter(NewsFilter.Mode filterMode);

    OrderManager2 getNewsState();

    void showNewsList();

    void showNetworkError();

    void setNewsCallback(NewsCallback callback);

    void showProgress();
    void hideProgress();

    void setEmptyVisible(boolean isVisible);

    void setLoadingVisible(boolean isVisible);

    void setSelectedTab(int value);

    String getSelectedTabName();
}
