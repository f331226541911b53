package com.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import java.util.concurrent.TimeUnit;

import app.jaldato.JaldaToRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import logging.ErrorLogger;
import orders.OrderManager2;

/**
 * Base of the order screens with the "my orders" badge: it shows how many orders the client has
 * running (active orders, and the current bundle's orders when bundles are on) and, while
 * subscribed, keeps the count current.
 */
public abstract class OrdersCounterActivity extends DialogsActivity {
    /** How often the count is read again while subscribed. */
    public static final long ORDERS_COUNTER_INTERVAL_MS = 5_000L;

    private TextView ordersCounterView;
    private Disposable ordersCounterSubscription;

    /** Binds the badge and shows the count given. */
    protected void initOrdersCounter(int count, TextView counterView) {
        ordersCounterView = counterView;
        if (counterView != null) {
            setOrdersCount(count, counterView);
        }
    }

    /** Shows the count on the view; no count (0 or less) leaves the badge empty and hidden. */
    protected void setOrdersCount(int count, TextView counterView) {
        if (count > 0) {
            counterView.setText(String.valueOf(count));
            counterView.setVisibility(View.VISIBLE);
        } else {
            counterView.setText(null);
            counterView.setVisibility(View.INVISIBLE);
        }
    }

    /** Shows the count on the bound badge. */
    protected void updateOrdersCounter(int count) {
        if (ordersCounterView != null) {
            setOrdersCount(count, ordersCounterView);
        }
    }

    /** Reads the count of running orders now and shows it. */
    protected void refreshOrdersCounter() {
        updateOrdersCounter(countRunningOrders());
    }

    /** Active orders, plus the bundle's orders when bundles are on. */
    protected int countRunningOrders() {
        int count = OrderManager2.getInstance().getActiveOrdersCount();
        if (getResources().getBoolean(R.bool.bundles_enabled)) {
            count += JaldaToRepository.getInstance().getBundleItemCount();
        }
        return count;
    }

    /** Keeps the badge current until unsubscribed (or the screen goes). */
    protected void subscribeOrdersCounter() {
        unsubscribeOrdersCounter();
        ordersCounterSubscription = Observable.interval(0L, ORDERS_COUNTER_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> refreshOrdersCounter(), ErrorLogger.getInstance()::log);
    }

    protected void unsubscribeOrdersCounter() {
        if (ordersCounterSubscription != null) {
            ordersCounterSubscription.dispose();
            ordersCounterSubscription = null;
        }
    }

    @Override
    protected void onDestroy() {
        unsubscribeOrdersCounter();
        super.onDestroy();
    }
}
