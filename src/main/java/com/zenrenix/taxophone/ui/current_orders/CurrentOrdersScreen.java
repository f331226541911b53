package com.zenrenix.taxophone.ui.current_orders;

import crewtypes.CrewTypeManager;

import ordersdisplay.DisplayType;
import ordersdisplay.OrdersView;

import mvp.BasePresenterView;

import orders.OrderManager2;

import presenter.ScreenPresenter;

import app.jaldato.JaldaToRepository;

public interface CurrentOrdersScreen extends BasePresenterView {

    /**
     * The owner implements this and passes it through setListener. handleError and canLoadMore
     * return booleans, so every implementation must supply an answer rather than only react.
     */
    public interface CurrentOrdersListener {

        void onOpen();

        boolean handleError(Throwable throwable);

        void onStartSync();

        void onFinish();

        boolean canLoadMore();

        void onStopSync();

        void onRefresh();

        void onSelect();

        void onRetry();

        void onOrderAction(long orderId, boolean checked, boolean action);

        void onOrderActionAlt(long orderId, boolean checked, boolean action);
    }

    void setOrdersData(DisplayType value);

    ScreenPresenter getPresenter();

    void showProgress();
    void hideProgress();

    String getSearchText();

    CrewTypeManager getOrderFilter();

    JaldaToRepository getOrdersSorting();

    void setListener(CurrentOrdersListener value);

    void attachView(OrdersView view);

    void detachView();

    /** Keeps the orders fresh while the screen shows them. */
    void subscribe();

    void unsubscribe();

    void loadOrders();

    void refreshOrders();

    OrderManager2 getOrdersAdapter();
}
