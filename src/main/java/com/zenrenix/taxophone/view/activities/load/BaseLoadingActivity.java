package com.zenrenix.taxophone.view.activities.load;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupPrefs;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;

import java.util.List;

import app.pin.PinCodeInputView;
import app.pin.PinInfoView;
import app.pin.PinResetView;
import city.CityRepository;
import geo.LocationUtils;
import client.ClientManager;
import config.ConfigManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import listeners.StartupListener;
import location.LocationProvider;
import location.LocationServiceManager;
import prefs.AppPrefs;

/**
 * Base of the start-up screen: the splash layout and its views, the network watch (the first
 * available network starts the load), the PIN and fingerprint screens and the load error screens,
 * each of which reports to the screen through {@link StartupListener}; and the city and service
 * facts the routing reads.
 */
public abstract class BaseLoadingActivity extends LocationActivity implements StartupListener {

    protected ImageView mSplashImage;
    protected ProgressBar mProgressBar;
    /** Holds the PIN, fingerprint and error screens over the splash. */
    protected FrameLayout mRootLayout;
    protected View topBarView;
    protected View flapView;
    protected ProgressBar loadProgressBar;
    /** The screen's running loads; disposed when it goes. */
    protected final CompositeDisposable orderContent = new CompositeDisposable();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    private PinCodeInputView pinView;
    private View errorView;
    private boolean pinShown;
    private boolean mainFlowStarted;
    /** The network was gone since the load started: its return loads again. */
    private boolean networkLost;
    private boolean fixReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        rootLayout = findViewById(R.id.screen_root);
        mRootLayout = findViewById(R.id.container);
        // The position is followed while the start-up runs, for the city detection; the routing
        // lets it go when it leaves (releaseLocationServices), onDestroy otherwise.
        LocationServiceManager.getInstance().bind(this);
    }

    // region network

    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A network came up; also called once for the network present when the screen first shows. */
    protected abstract void onNetworkAvailable();

    protected abstract void onNetworkLost();

    /**
     * Watches the network while the screen is resumed. The first time a network is there and no
     * PIN screen waits, the load starts through onNetworkAvailable.
     */
    protected void registerNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The network present when the screen shows is the first load's (startFirstLoad);
                    // only a network that comes back after a loss loads again.
                    mainHandler.post(() -> {
                        if (networkLost) {
                            networkLost = false;
                            onNetworkAvailable();
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    mainHandler.post(() -> {
                        networkLost = true;
                        onNetworkLost();
                    });
                }
            };
            manager.registerDefaultNetworkCallback(networkCallback);
        }
        startFirstLoad();
    }

    protected void unregisterNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
    }

    private void startFirstLoad() {
        if (!mainFlowStarted && !pinShown && networkCallback != null) {
            mainFlowStarted = true;
            if (isNetworkAvailable()) {
                onNetworkAvailable();
            } else {
                networkLost = true;
                onNetworkLost();
            }
        }
    }

    // endregion

    // region error screens

    /**
     * Shows one error screen over the splash: its text and one button doing the given action.
     * A new one replaces the one shown.
     */
    private void showErrorScreen(@StringRes int title, @StringRes int message, @StringRes int button, Runnable action) {
        hideErrorScreen();
        errorView = LayoutInflater.from(this).inflate(R.layout.layout_load_error, mRootLayout, false);
        ((TextView) errorView.findViewById(R.id.load_error_title)).setText(title);
        ((TextView) errorView.findViewById(R.id.load_error_message)).setText(message);
        Button actionButton = errorView.findViewById(R.id.load_error_button);
        actionButton.setText(button);
        actionButton.setOnClickListener(v -> {
            hideErrorScreen();
            action.run();
        });
        mRootLayout.addView(errorView);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void hideErrorScreen() {
        if (errorView != null) {
            mRootLayout.removeView(errorView);
            errorView = null;
        }
    }

    protected void showNetworkError() {
        showErrorScreen(R.string.load_error_network_title, R.string.load_error_network_msg,
                R.string.load_error_refresh, this::onRefresh);
    }

    protected void hideNetworkError() {
        hideErrorScreen();
    }

    /** The server failed or answered what the app can't use: the user may try again. */
    protected void showServerError(Activity activity) {
        showErrorScreen(R.string.load_error_server_title, R.string.load_error_server_msg,
                R.string.load_error_refresh, this::onRefresh);
    }

    protected void showUnsupportedVersion() {
        showErrorScreen(R.string.load_error_version_title, R.string.load_error_version_msg,
                R.string.load_error_update, this::openStore);
    }

    /** The chosen service has no key: the app can't work with it. */
    protected void showEmptyKeyError() {
        showErrorScreen(R.string.load_error_key_title, R.string.load_error_key_msg,
                R.string.load_error_close, this::onCloseScreen);
    }

    /** The sign-in is no longer valid: the session starts over. */
    protected void showTokenError() {
        showErrorScreen(R.string.load_error_token_title, R.string.load_error_token_msg,
                R.string.load_error_sign_in, this::onSessionExpired);
    }

    protected void showAccessError() {
        showErrorScreen(R.string.load_error_access_title, R.string.load_error_access_msg,
                R.string.load_error_close, this::onFinishRequested);
    }

    /** The account is blocked; the company's page tells more. */
    protected void showAccountError() {
        showErrorScreen(R.string.load_error_account_title, R.string.load_error_account_msg,
                R.string.load_error_open_site, this::openExternalLink);
    }

    // endregion

    // region PIN and fingerprint

    /**
     * The PIN and fingerprint offer: INTRO offers a PIN (accepting asks for a new one twice),
     * ENROLL and FACE offer fingerprint login. Declining reports onFingerprintDeclined.
     */
    protected void openBiometricDialog(PinInfoView.InfoMode mode) {
        removePinViews();
        pinShown = true;
        PinInfoView infoView = new PinInfoView(this);
        infoView.setMode(mode);
        infoView.setListener(new PinInfoView.InfoListener() {
            @Override
            public void onPositive() {
                if (mode == PinInfoView.InfoMode.INTRO) {
                    showPinInput(PinCodeInputView.WorkMode.SET);
                } else {
                    onBiometricFallback();
                }
            }

            @Override
            public void onNegative() {
                onFingerprintDeclined();
            }
        });
        mRootLayout.addView(infoView);
        infoView.onContentReady();
    }

    /** The PIN entry that unlocks the app. */
    protected void showPinScreen() {
        showPinInput(PinCodeInputView.WorkMode.CHECK);
    }

    private void showPinInput(PinCodeInputView.WorkMode mode) {
        removePinViews();
        pinShown = true;
        pinView = new PinCodeInputView(this);
        pinView.setWorkMode(mode);
        pinView.setCanUseFingerPrint(AppPrefs.getInstance().isFingerprintEnabled());
        pinView.setListener(new PinCodeInputView.PinListener() {
            @Override
            public void onPinEntered(String pin) {
                onBiometricChecked(pin);
            }

            @Override
            public void onPinConfirmed(String pin) {
                onBiometricSuccess(pin);
            }

            @Override
            public void onRemindRequested() {
                showPinReset();
            }

            @Override
            public void onFingerprintRequested() {
                BaseLoadingActivity.this.onFingerprintRequested();
            }
        });
        mRootLayout.addView(pinView);
        pinView.onContentReady();
    }

    /** A forgotten PIN can only be dropped together with the sign-in. */
    private void showPinReset() {
        removePinViews();
        pinShown = true;
        PinResetView resetView = new PinResetView(this);
        resetView.setListener(this::onSessionExpired);
        mRootLayout.addView(resetView);
    }

    /** Removes the PIN and fingerprint screens; the load may start now. */
    protected void closePinScreen() {
        removePinViews();
        pinShown = false;
        startFirstLoad();
    }

    /** Removes the PIN and fingerprint screens without starting the load. */
    private void removePinViews() {
        for (int i = mRootLayout.getChildCount() - 1; i >= 0; i--) {
            View child = mRootLayout.getChildAt(i);
            if (child instanceof PinInfoView || child instanceof PinCodeInputView || child instanceof PinResetView) {
                mRootLayout.removeViewAt(i);
            }
        }
        pinView = null;
    }

    /** Clears the PIN typed so far. */
    protected void retryPin() {
        if (pinView != null) {
            pinView.resetPin();
        }
    }

    /** A wrong PIN: shows the error (unless showHidden) and starts the entry over. */
    protected void restartPinInput(boolean showHidden) {
        if (pinView != null) {
            pinView.showError(showHidden);
        }
    }

    protected boolean hasPinCode() {
        String hash = AppPrefs.getInstance().getPinHash();
        return AppPrefs.getInstance().isPinEnabled() && hash != null && !hash.isEmpty();
    }

    protected boolean isFingerprintLoginEnabled() {
        return AppPrefs.getInstance().isFingerprintEnabled();
    }

    // endregion

    // region session

    /** Signs out and starts the app over. */
    protected void restartSession() {
        ConfigManager.getInstance().logout();
        clearBeforeExit();
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /** Stops the screen's loads before it closes. */
    protected void clearBeforeExit() {
        orderContent.clear();
    }

    /** After the user's data was wiped: load again as a signed-out user. */
    protected void onDataCleared() {
        startMainFlow();
    }

    /** Runs the action once the client accounts are synchronised with the server (or that failed). */
    protected void runAfterSync(Runnable action) {
        orderContent.add(ClientManager.getInstance().loadList()
                .ignoreElement()
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action::run));
    }

    // endregion

    // region routing facts

    /** The company setting that the user must choose the service. */
    protected boolean isVtmChoiceAllowed() {
        return VtmGroupPrefs.isCompanyChoosingRequired();
    }

    protected boolean isCityDetectionEnabled() {
        return getResources().getBoolean(R.bool.city_detection_enabled);
    }

    /** A position fix came in during this start. */
    protected boolean isLocationAvailable() {
        return fixReceived || lastLocation() != null;
    }

    private static Location lastLocation() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? location : LocationServiceManager.getInstance().getLastLocation();
    }

    @Override
    protected void onPinPositionChanged() {
        fixReceived = true;
    }

    protected boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The city the user said they are in (in the city list), else the first city whose area holds
     * the position, among all cities; null without either (a position outside every city detects
     * none, so the routing offers the city list rather than loading again for the nearest one).
     */
    protected CityInfo getDetectedCity() {
        CityInfo chosen = CityRepository.getInstance().getDetectedCity();
        if (chosen != null) {
            return chosen;
        }
        Location location = lastLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            return null;
        }
        for (CityInfo city : CityRepository.getInstance().getCities(false)) {
            if (LocationUtils.isInCityArea(location, city, false)) {
                return city;
            }
        }
        return null;
    }

    /** The service of the detected city when exactly one serves it. */
    protected VtmInfo getDetectedVtm() {
        List<VtmInfo> vtms = CityRepository.getInstance().getVtmsByCity(getDetectedCity());
        return vtms.size() == 1 ? vtms.get(0) : null;
    }

    /** Several services serve the detected city: the user picks one. */
    protected boolean isVtmChoiceNeeded() {
        return CityRepository.getInstance().getVtmsByCity(getDetectedCity()).size() > 1;
    }

    /** There is more than one city to choose from. */
    protected boolean canSelectCity() {
        return CityRepository.getInstance().getCities(false).size() > 1;
    }

    /** The user stays in the current city: it is confirmed and stored. */
    protected void keepCurrentCity() {
        CityRepository repository = CityRepository.getInstance();
        CityInfo city = repository.getCurrentCity();
        if (city != null) {
            repository.setLastCity(city);
            repository.setCityConfirmed(true);
            repository.saveSelection();
        }
    }

    // endregion

    @Override
    protected void onDestroy() {
        if (LocationServiceManager.getInstance().isBound(this)) {
            LocationServiceManager.getInstance().unbind();
        }
        orderContent.dispose();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
