package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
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

    /**
     * Run once when back leaves the screen: the screen sets it right before it hands back to the
     * default handling, e.g. to drop the state it showed.
     */
    protected Runnable backPressedAction;

    private ConnectivityManager.NetworkCallback connectionCallback;
    private boolean connectionLost;

    @Override
    public void onBackPressed() {
        Runnable action = backPressedAction;
        backPressedAction = null;
        if (action != null) {
            action.run();
        }
        super.onBackPressed();
    }

    /**
     * The connection came back while the screen is shown: the screen starts its server
     * subscriptions again. By default the orders badge, when it is kept current, is read again.
     */
    public void onResumeSubscriptions() {
        if (ordersCounterSubscription != null) {
            subscribeOrdersCounter();
        }
    }

    /** Watches the connection while the screen is shown, to resume subscriptions when it is back. */
    private void watchConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null || connectionCallback != null) {
            return;
        }
        connectionLost = false;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                connectionLost = true;
            }

            @Override
            public void onAvailable(Network network) {
                if (connectionLost) {
                    connectionLost = false;
                    runOnUiThread(() -> {
                        if (isScreenResumed()) {
                            onResumeSubscriptions();
                        }
                    });
                }
            }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
            connectionCallback = callback;
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    private void unwatchConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && connectionCallback != null) {
            try {
                manager.unregisterNetworkCallback(connectionCallback);
            } catch (RuntimeException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        connectionCallback = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        watchConnection();
    }

    @Override
    protected void onPause() {
        unwatchConnection();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unsubscribeOrdersCounter();
        super.onDestroy();
    }
}
