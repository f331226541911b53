package com.zenrenix.taxophone.view.activities.base;

import android.os.Handler;
import android.os.Looper;

import analytics.Analytics;
import config.ConfigManager;
import payment.PaymentManager;

/**
 * Base of the main screen: while the screen is registered for them it checks the client's orders
 * every {@link #ORDER_CHECK_INTERVAL_MS} ms ({@link #checkOrders()}), and it tells the screen when
 * it is ready and when it comes back after a pause.
 */
public abstract class OrderChecksActivity extends LocationActivity {

    public static final long ORDER_CHECK_INTERVAL_MS = 30_000L;

    private final Handler orderCheckHandler = new Handler(Looper.getMainLooper());
    private boolean orderCheckRunning;
    private boolean orderChecksRegistered;
    private boolean registeredBefore;
    private boolean screenReadyNotified;

    private final Runnable orderCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkOrders();
            if (orderCheckRunning) {
                orderCheckHandler.postDelayed(this, ORDER_CHECK_INTERVAL_MS);
            }
        }
    };

    /** One check of the client's orders. */
    protected abstract void checkOrders();

    /** Called once, the first time the screen has focus while resumed. */
    protected abstract void onScreenReady();

    /** Called when the order checks are registered again after the screen was paused. */
    protected abstract void onResumeRetry();

    protected boolean isOrderCheckRunning() {
        return orderCheckRunning;
    }

    /** Runs a check now and then every interval, until stopped. */
    protected void startOrderChecks() {
        if (orderCheckRunning) {
            return;
        }
        orderCheckRunning = true;
        orderCheckHandler.post(orderCheckRunnable);
    }

    protected void stopOrderChecks() {
        orderCheckRunning = false;
        orderCheckHandler.removeCallbacks(orderCheckRunnable);
    }

    protected void resumeOrderChecks() {
        startOrderChecks();
    }

    protected void pauseOrderChecks() {
        stopOrderChecks();
    }

    /** Starts the checks for a resumed screen; a later registration also retries what the pause stopped. */
    protected void registerOrderChecks() {
        if (orderChecksRegistered) {
            return;
        }
        orderChecksRegistered = true;
        resumeOrderChecks();
        if (registeredBefore) {
            onResumeRetry();
        }
        registeredBefore = true;
    }

    protected void unregisterOrderChecks() {
        if (!orderChecksRegistered) {
            return;
        }
        orderChecksRegistered = false;
        pauseOrderChecks();
    }

    /** The screen's content left the window: the order checks stop until it is registered again. */
    public void onDetachedFromScreen() {
        unregisterOrderChecks();
    }

    /** The client opened the payment choice. */
    public void onPaymentSelectionRequested() {
        Analytics.getInstance().onPaymentOptionsShown();
    }

    /** The client's cards changed: the card data kept for the followed order may be stale. */
    public void onPaymentCardsChanged() {
        PaymentManager.getInstance().clearOrderCardData();
    }

    /** The server was switched or reset: its settings are loaded again. */
    public void onBackendReset() {
        ConfigManager.getInstance().clearSettings();
    }

    /** The screen is resumed and has the window's focus. */
    protected boolean isScreenActive() {
        return isResumed() && hasWindowFocus() && !isFinishing();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !screenReadyNotified && isResumed()) {
            screenReadyNotified = true;
            onScreenReady();
        }
    }

    @Override
    protected void onDestroy() {
        stopOrderChecks();
        super.onDestroy();
    }
}
