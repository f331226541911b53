package com.zenrenix.taxophone.ui.current_orders;

import crewtypes.CrewTypeManager;

import ordersdisplay.DisplayType;

import mvp.BasePresenterView;

import orders.OrderManager2;

import presenter.ScreenPresenter;

import app.jaldato.JaldaToRepository;

public interface CurrentOrdersScreen extends BasePresenterView {

    /**
     * The owner implements this and passes it through setListener. onHandleError and isActive
     * return booleans, so every implementation must supply an answer rather than only react.
     */
    public interface CurrentOrdersListener {

        void onOpen();

        boolean onHandleError(Throwable throwable);

        void onGetNext();

        void onFinish();

        boolean isActive();

        void onRelease();

        void onRefresh();
    }

    void setOrdersData(DisplayType value);

    ScreenPresenter getPresenter();

    void showProgress();
    void hideProgress();

    String getSearchText();

    CrewTypeManager getOrderFilter();

    JaldaToRepository getOrdersSorting();

    void setListener(CurrentOrdersListener value);

    OrderManager2 getOrdersAdapter();
}
