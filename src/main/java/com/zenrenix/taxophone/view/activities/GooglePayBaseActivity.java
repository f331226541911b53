package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.StatusActivity;

import googlepay.PaymentsClientFactory;
import logging.ErrorLogger;
import payment.PaymentManager;

/**
 * Base of the screens that take payments: asks Google Pay for payment data (the answer comes to
 * onActivityResult under {@link #REQUEST_GOOGLE_PAY}), reads the token and card from that answer,
 * and follows the network so a payment flow can stop while the device is offline and resume
 * when it is back.
 */
public abstract class GooglePayBaseActivity extends StatusActivity {

    /** Request code of the Google Pay payment data request for the order or a refill. */
    protected static final int REQUEST_GOOGLE_PAY = 42;

    /**
     * Run by back instead of leaving the screen, once; null lets back leave the screen.
     */
    protected BaseActivity.Action pendingBackAction;

    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean connected = true;
    private Snackbar offlineBanner;

    /**
     * Shows the screen's payment options when its state allows it; runs on every resume, so
     * options chosen or cards added on other screens show on return.
     */
    protected abstract void showPaymentOptionsIfNeeded();

    @Override
    protected void onResume() {
        super.onResume();
        showPaymentOptionsIfNeeded();
    }

    @Override
    public void onBackPressed() {
        if (pendingBackAction != null) {
            BaseActivity.Action action = pendingBackAction;
            pendingBackAction = null;
            action.execute();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterConnectionListener();
        super.onDestroy();
    }

    // ==================== Google Pay ====================

    /**
     * Asks Google Pay for the order's payment: the card part when there is one, else the cash
     * part, else the total less bonus.
     */
    protected void requestGooglePayment() {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            return;
        }
        double amount = options.getCardSum() > 0.0 ? options.getCardSum()
                : options.getCashSum() > 0.0 ? options.getCashSum()
                : options.getTotalSum() - options.getBonusSum();
        requestGooglePayment(amount);
    }

    /**
     * Asks Google Pay for a payment of the amount. Nothing is asked without a configured Google
     * Pay client or for an amount that is not positive.
     */
    protected void requestGooglePayment(double amount) {
        PaymentsClientFactory factory = PaymentManager.getInstance().getClientBuilder();
        PaymentsClient client = PaymentManager.getInstance().getGooglePayClient();
        if (factory == null || client == null) {
            return;
        }
        JsonElement request = factory.createPaymentDataRequest(amount);
        if (request == null) {
            return;
        }
        AutoResolveHelper.resolveTask(client.loadPaymentData(PaymentDataRequest.fromJson(request.toString())),
                this, REQUEST_GOOGLE_PAY);
    }

    /**
     * The gateway token of Google Pay's answer (paymentMethodData.tokenizationData.token), or
     * null when there is no answer or no token in it.
     */
    protected String getToken(PaymentData paymentData) {
        JsonObject methodData = getPaymentMethodData(paymentData);
        if (methodData == null || !methodData.has("tokenizationData")
                || !methodData.get("tokenizationData").isJsonObject()) {
            return null;
        }
        JsonObject tokenizationData = methodData.getAsJsonObject("tokenizationData");
        JsonElement token = tokenizationData.get("token");
        return token == null || token.isJsonNull() ? null : token.getAsString();
    }

    /**
     * The paying card's network and last digits from Google Pay's answer
     * (paymentMethodData.info), or null when the answer has none.
     */
    protected PaymentOptions.GpayCardInfo getCardInfo(PaymentData paymentData) {
        JsonObject methodData = getPaymentMethodData(paymentData);
        if (methodData == null || !methodData.has("info") || !methodData.get("info").isJsonObject()) {
            return null;
        }
        JsonObject info = methodData.getAsJsonObject("info");
        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardNetwork = stringOrNull(info, "cardNetwork");
        cardInfo.cardDetails = stringOrNull(info, "cardDetails");
        return cardInfo;
    }

    private static JsonObject getPaymentMethodData(PaymentData paymentData) {
        if (paymentData == null || paymentData.toJson() == null) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(paymentData.toJson());
            if (!root.isJsonObject()) {
                return null;
            }
            JsonElement methodData = root.getAsJsonObject().get("paymentMethodData");
            return methodData != null && methodData.isJsonObject() ? methodData.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    private static String stringOrNull(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // ==================== Connection ====================

    /**
     * True while the device has a network connection, so the screen's order and payment
     * requests can reach the server; false from the moment the connection is lost until it is
     * back.
     */
    protected boolean isOrderOwnerValid() {
        return connected;
    }

    /**
     * Reads the connection state now and reports a change to onConnectionLost or
     * onConnectionRestored.
     */
    protected void checkConnection() {
        updateConnection(hasNetwork());
    }

    /**
     * Follows the default network from now until unregisterConnectionListener; changes arrive on
     * the main thread. Registering twice keeps the first listener.
     */
    protected void registerConnectionListener() {
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                main.post(() -> updateConnection(true));
            }

            @Override
            public void onLost(Network network) {
                main.post(() -> updateConnection(hasNetwork()));
            }
        };
        manager.registerDefaultNetworkCallback(networkCallback);
    }

    protected void unregisterConnectionListener() {
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            try {
                manager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        networkCallback = null;
    }

    private void updateConnection(boolean available) {
        if (available == connected) {
            return;
        }
        connected = available;
        if (available) {
            onConnectionRestored();
        } else {
            onConnectionLost();
        }
    }

    private boolean hasNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The connection is gone: the offline banner shows. */
    protected void onConnectionLost() {
        showOfflineBanner();
    }

    /** The connection is back: the offline banner goes. */
    protected void onConnectionRestored() {
        hideOfflineBanner();
    }

    /** A banner over the screen that stays until hideOfflineBanner. */
    protected void showOfflineBanner() {
        if (offlineBanner != null && offlineBanner.isShown()) {
            return;
        }
        View root = findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        offlineBanner = Snackbar.make(root, R.string.load_error_network_title, Snackbar.LENGTH_INDEFINITE);
        offlineBanner.show();
    }

    protected void hideOfflineBanner() {
        if (offlineBanner != null) {
            offlineBanner.dismiss();
            offlineBanner = null;
        }
    }
}
