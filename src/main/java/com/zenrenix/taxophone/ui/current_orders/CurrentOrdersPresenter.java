/*
 * Keeps the current orders list on screen in one of two modes set by setOrdersData: ORDERS loads
 * the orders through OrderManager2, and BUNDLES shows one row for the current bundle from
 * JaldaToRepository. subscribe starts a timer that calls loadOrders every 15 seconds on the main
 * thread until unsubscribe or detachView. After each order load it tells the listener to start
 * syncing when any order isn't finished and to stop otherwise. A tap on an order makes it the
 * current order in OrderManager2, then calls the listener's onRefresh for a finished order or
 * onSelect for any other. Errors go to the listener first and are logged only if it doesn't handle
 * them.
 */
package com.zenrenix.taxophone.ui.current_orders;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;
import app.jaldato.JaldaToRepository;
import crewtypes.CrewTypeManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import orders.OrderManager2;
import ordersdisplay.DisplayType;
import ordersdisplay.OrdersView;
import presenter.ScreenPresenter;

/**
 * Drives the current orders screen: loads the client's orders still going on (or shows the
 * special transport bundle going on) and keeps them fresh while subscribed; a tap opens the order
 * (its crew screen, or its finish screen once finished), "new order" opens the main screen.
 */
public class CurrentOrdersPresenter implements CurrentOrdersScreen {

    /** How often the orders are reloaded while subscribed. */
    private static final long REFRESH_SECONDS = 15;

    private final Context context;
    /**
     * Holds at most the one running order load, since loadOrders clears it before adding.
     */
    private final CompositeDisposable loads = new CompositeDisposable();
    /**
     * Null or disposed while no periodic reload runs.
     */
    private Disposable refresher;
    private OrdersView view;
    private CurrentOrdersListener listener;
    private DisplayType displayType = DisplayType.ORDERS;
    /**
     * The list that click positions index into; showOrders refills it on every load.
     */
    private final List<CreatedOrder> orders = new ArrayList<>();

    public CurrentOrdersPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(CurrentOrdersListener value) {
        listener = value;
    }

    @Override
    public void setOrdersData(DisplayType value) {
        // A null mode falls back to ORDERS.
        displayType = value != null ? value : DisplayType.ORDERS;
    }

    @Override
    public void attachView(OrdersView view) {
        this.view = view;
        // Only ORDERS mode gets a new-order handler; BUNDLES passes null.
        view.setNewOrderHandler(displayType == DisplayType.ORDERS ? () -> {
            if (listener != null) {
                listener.onOpen();
            }
        } : null);
    }

    @Override
    public void detachView() {
        // Stops the timer as well as any load in flight before the view is dropped.
        unsubscribe();
        loads.clear();
        view = null;
    }

    @Override
    public void subscribe() {
        // The guard stops repeated subscribe calls from stacking timers. The first tick comes only
        // after 15 seconds, so an immediate load needs its own loadOrders call.
        if (refresher == null || refresher.isDisposed()) {
            refresher = Flowable.interval(REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> loadOrders(), this::onError);
        }
    }

    @Override
    public void unsubscribe() {
        if (refresher != null) {
            refresher.dispose();
            refresher = null;
        }
    }

    @Override
    public void loadOrders() {
        // Bundles come straight from the repository without a request, so this returns at once.
        if (displayType == DisplayType.BUNDLES) {
            showBundles();
            return;
        }
        // Drops the previous request so two answers can't both redraw the list.
        loads.clear();
        // showOrders reads the orders back from OrderManager2 rather than from what this call
        // emits.
        loads.add(OrderManager2.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrders, this::onError));
    }

    @Override
    public void refreshOrders() {
        showProgress();
        loadOrders();
    }

    private void showOrders() {
        hideProgress();
        // Cleared and refilled so click positions match the list the view just got.
        orders.clear();
        List<CreatedOrder> current = OrderManager2.getInstance().getOrders();
        if (current != null) {
            orders.addAll(current);
        }
        if (view != null) {
            // The view gets its own copy, so a later clear of orders doesn't change what it shows.
            view.showOrders(new ArrayList<Order>(orders), this::onOrderClicked);
        }
        boolean going = false;
        for (CreatedOrder order : orders) {
            // A null state counts as still going: for states "finished" and null, going ends true
            // and sync starts.
            going |= order.getState() == null || !"finished".equals(order.getState());
        }
        if (listener != null) {
            if (going) {
                listener.onStartSync();
            } else {
                listener.onStopSync();
            }
        }
    }

    private void showBundles() {
        hideProgress();
        OrderBundle bundle = JaldaToRepository.getInstance().getCurrentOrderBundle();
        List<String> rows = new ArrayList<>();
        if (bundle != null) {
            // One row with the bundle's id and its state name, or an empty state when it has none;
            // no bundle means an empty list.
            rows.add(context.getString(R.string.current_orders_bundle_row, bundle.getId(),
                    bundle.getState() != null ? bundle.getState().name() : ""));
        }
        if (view != null) {
            // A tap on any bundle row calls onRetry, whatever the position.
            view.showBundles(rows, position -> {
                if (listener != null) {
                    listener.onRetry();
                }
            });
        }
    }

    private void onOrderClicked(int position) {
        // Positions outside the current list, such as taps on a list that a reload has since
        // replaced, are ignored.
        if (position < 0 || position >= orders.size()) {
            return;
        }
        CreatedOrder order = orders.get(position);
        // Sets the current order before notifying the listener, so the next screen reads this
        // order.
        OrderManager2.getInstance().setCurrentOrder(order.getOrderId(), order.isCanBeCombined(), order.isPartOfCombined());
        if (listener != null) {
            if ("finished".equals(order.getState())) {
                listener.onRefresh();
            } else {
                listener.onSelect();
            }
        }
    }

    private void onError(Throwable error) {
        hideProgress();
        // Logged only when there is no listener or it returns false.
        if (listener == null || !listener.handleError(error)) {
            logging.ErrorLogger.getInstance().log(error);
        }
    }

    @Override
    public ScreenPresenter getPresenter() {
        return Analytics.getInstance();
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.setLoading(true);
        }
    }

    @Override
    public void hideProgress() {
        if (view != null) {
            view.setLoading(false);
        }
    }

    /** The screen's title. */
    @Override
    public String getSearchText() {
        // BUNDLES mode gets the bundle title; ORDERS gets the orders title.
        return context.getString(displayType == DisplayType.BUNDLES
                ? R.string.current_orders_bundles_title : R.string.current_orders_title);
    }

    @Override
    public CrewTypeManager getOrderFilter() {
        return CrewTypeManager.getInstance();
    }

    @Override
    public JaldaToRepository getOrdersSorting() {
        return JaldaToRepository.getInstance();
    }

    @Override
    public OrderManager2 getOrdersAdapter() {
        return OrderManager2.getInstance();
    }
}
