/*
 * Runs the app's start-up screen: it decides whether a PIN or biometric lock must be passed, loads
 * server, city, vtm, client and order data, then routes to the next screen and usually finishes.
 * Control flows from decideStartScreen into initUi, which starts the dynamic-link lookup, the
 * location wait and the preference checks. Their results meet in startCheckPipeline, reached from
 * the default branch of routeAfterLoad, which runs after startMainFlow's load chain completes.
 * Shared state is the three BehaviorSubjects, the once-only isLoadFinished flag and per-instance
 * booleans that stop screens from opening twice. Routing reads and writes singletons such as
 * CityRepository, SessionManager, OrderManager2 and AppPrefs.
 */
package com.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.jaldato.JaldaToRepository;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProvider;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.Util;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.base.OrderClientActivity;

import city.CityRepository;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import prefs.AppPrefs;

import client.ClientManager;

import io.reactivex.rxjava3.disposables.Disposable;

import orders.OrderManager2;

import app.pin.PinInfoView;

import payment.PaymentManager;

import text.FingerprintUtils;
import text.NumberUtils;
import text.PhoneUtils;
import text.ThemeUtils;

import privitec.EmptyPriviTecException;

import analytics.Analytics;
import config.ConfigManager;
import dialogs.AlertDialogs;
import time.DateFormatter;
import location.LocationProvider;
import guides.GuidesState;
import intents.IntentHandler;
import links.LinkProvider;
import listeners.StartupListener;
import location.LocationServiceManager;
import logging.ErrorLogger;
import mapdata.MapDataProvider;
import session.SessionManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class InitialActivity extends OrderClientActivity implements StartupListener {

    /**
     * Outcome of a biometric prompt as pushed through biometricResultSubject; only SUCCESS changes
     * the screen, in handleStartupResult.
     */
    private enum StartupResult {
        SUCCESS,
        CANCEL,
        FAILURE
    }

    /**
     * Receives true once the dynamic link lookup has finished, or at once when there is no intent.
     * As a BehaviorSubject it replays that value to a gate that subscribes later.
     */
    private final BehaviorSubject startSubject = BehaviorSubject.create();
    /**
     * Receives true from finishLoading, at most once per instance because of isLoadFinished, so
     * the zipped gate in buildGateObservable can emit at most once per subscription.
     */
    private final BehaviorSubject readySubject = BehaviorSubject.create();
    /**
     * Set by the first finishLoading call; the location, timer and no-GPS paths all race to it,
     * and later calls do nothing.
     */
    private final AtomicBoolean isLoadFinished = new AtomicBoolean(false);
    /**
     * The 2-second fallback timer from startLoadingTimer; disposed when a location arrives first
     * or the activity is destroyed.
     */
    private Disposable timerSubscription;
    private BiometricPrompt biometricPrompt;
    /**
     * Carries StartupResult values from the biometric callback, which runs on biometricExecutor,
     * to the main thread through subscribeToActions.
     */
    private final BehaviorSubject biometricResultSubject = BehaviorSubject.create();
    /**
     * Single background thread on which BiometricPrompt delivers its callbacks; shut down in
     * onDestroy.
     */
    private final Executor biometricExecutor = Executors.newSingleThreadExecutor();
    private Disposable pendingSubscription;
    private Disposable loadSubscription;
    private Disposable eventSubscription;
    private Disposable cityChangeSubscription;
    private Disposable tileSubscription;

    /**
     * Stops AuthActivity from being started twice by the same instance when handleAuthResult runs
     * again.
     */
    private boolean isAuthShown;
    /**
     * True once a city comes from a departure address or LocationProvider reports one detected;
     * keeps the current city instead of detecting it again.
     */
    private boolean isCityChosen;
    /**
     * Guards openCrewOrOrderScreen so that only its first call per instance acts.
     */
    private boolean isCrewSelectionOpened;
    /**
     * Set by onBiometricSuccess after a PIN is stored, so decideStartScreen offers biometric
     * enrolment instead of the PIN screen; cleared by onBiometricChecked.
     */
    private boolean isBiometricPending;
    /**
     * Set when the user declines fingerprint while a PIN exists; makes decideStartScreen skip
     * every biometric prompt for this instance.
     */
    private boolean isFingerprintSkipped;
    /**
     * Parsed from the DEPARTURE_STRING extra in onCreate; when present it ends the location wait
     * at once, suppresses the forced city-change and vtm-selection screens, and is applied in
     * handleAuthResult.
     */
    private AddressBeforeCreating departureAddress;
    /**
     * Created only when fingerprint is available; otherwise it stays null and no prompt is built.
     */
    BiometricPrompt.AuthenticationCallback biometricCallback;

    /**
     * Starts the screen with no extras, so no push data, departure address or favorite id is
     * present.
     */
    public static void launch(Context context) {
        final Intent intent = new Intent(context, InitialActivity.class);
        context.startActivity(intent);
    }

    /**
     * Null or empty maps add nothing. Otherwise the entries are copied into a HashMap, which is
     * Serializable, under the key that handlePushExtras reads back into SessionManager.
     */
    public static void launchWithPush(Context context, Map extras) {
        final Intent intent = new Intent(context, InitialActivity.class);
        if (extras != null && !extras.isEmpty()) {
            HashMap<String, String> map = new HashMap<>(extras);
            intent.putExtra("com.zenrenix.taxophone.push_extra", map);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first so that every later check of departureAddress sees it; a malformed JSON
        // string makes Gson throw here.
        departureAddress = getDepartureAddress();

        // Map preload and tile cache clearing start in the background right away, independent of
        // the lock and load steps.
        preloadMapData();

        // Subscribed before the prompt exists, so every biometric result reaches
        // handleStartupResult on the main thread.
        subscribeToActions();
        initSessionIfNew(savedInstanceState);
        // The callback must exist before createBiometricPrompt, which passes it to the
        // BiometricPrompt constructor; swapping the two would build the prompt with a null
        // callback.
        createBiometricCallback();
        createBiometricPrompt();
        // Views are bound before decideStartScreen, which may go straight into initUi.
        bindViews();
        decideStartScreen();
    }

    private void initSessionIfNew(Bundle savedInstanceState) {
        // A null state means a fresh start rather than a recreation of the activity, so analytics
        // counts one session per real launch.
        if (savedInstanceState == null) {
            Analytics.getInstance().onSessionStart(this);
        }
    }

    private void createBiometricCallback() {
        // Without fingerprint support no callback is built and biometricCallback stays null.
        if (FingerprintUtils.isFingerprintAvailable()) {
            biometricCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Any error, including a user cancel, leaves the app locked.
                    AppPrefs.getInstance().setUnlocked(false);
                    // Only the negative button emits CANCEL; other error codes clear the unlocked
                    // flag and emit nothing.
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                            biometricPrompt != null) {
                        biometricPrompt.cancelAuthentication();
                        biometricResultSubject.onNext(StartupResult.CANCEL);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected match locks and emits FAILURE, which handleStartupResult ignores.
                    AppPrefs.getInstance().setUnlocked(false);
                    biometricResultSubject.onNext(StartupResult.FAILURE);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // Success unlocks and emits SUCCESS, which on the main thread closes the PIN
                    // screen and starts initUi.
                    AppPrefs.getInstance().setUnlocked(true);
                    biometricResultSubject.onNext(StartupResult.SUCCESS);
                }
            };
        }
    }

    private void createBiometricPrompt() {
        // androidx expects a BiometricPrompt to be constructed while the activity is being
        // created, which is why it is built from onCreate; without fingerprint support
        // biometricPrompt remains null.
        if (FingerprintUtils.isFingerprintAvailable()) {
            biometricPrompt = new BiometricPrompt(this, biometricExecutor, biometricCallback);
        }
    }

    private void bindViews() {
        // These targets are inherited fields; findViewById leaves a field null when the id is not
        // in the current layout.
        mSplashImage = findViewById(R.id.splash_image);
        mProgressBar = findViewById(R.id.progress_bar);
        mRootLayout = findViewById(R.id.container);
        topBarView = findViewById(R.id.standard_top_bar);
        flapView = findViewById(R.id.white_flap);
        loadProgressBar = findViewById(R.id.load_progress);
    }

    /**
     * Four cases. A PIN was just set: show enrolment info, then after 250 ms check biometric
     * availability without prompting. A hash is stored: show the PIN screen and optionally
     * prompt. PIN is enabled but no hash exists: show the intro. Otherwise no lock, straight to
     * the UI. With fingerprint enabled and a hash stored, the PIN branch is taken.
     * This runs again from onFingerprintDeclined and onBiometricSuccess.
     */
    private void decideStartScreen() {
        if (isBiometricPending) {
            if (FingerprintUtils.isFingerprintAvailable() && !isFingerprintSkipped) {
                openBiometricDialog(PinInfoView.InfoMode.ENROLL);
                // checkBiometric(false) never opens the prompt; after the delay it can only show
                // the not-enrolled or hardware-unavailable dialog.
                new Handler().postDelayed(this::showBiometricDialogNow, 250);
            } else {
                closePinScreen();
                initUi();
            }
        } else if (hasPhoneLogin()) {
            showPinScreen();
            if (FingerprintUtils.isFingerprintAvailable() && !isFingerprintSkipped &&
                    AppPrefs.getInstance().isFingerprintPromptEnabled()) {
                new Handler().postDelayed(this::showBiometricDialogWithPrompt, 250);
            }
        } else if (needsPhoneLogin()) {
            openBiometricDialog(PinInfoView.InfoMode.INTRO);
        } else {
            closePinScreen();
            initUi();
        }
    }

    /**
     * True only when the user is authorized, PIN is allowed and enabled, and a non-empty hash is
     * stored; needsPhoneLogin has the same preconditions but requires the hash to be null or
     * empty, so the two are never both true.
     */
    private boolean hasPhoneLogin() {
        boolean isAuthorized = ConfigManager.getInstance().isAuthorized();
        boolean result = false;
        if (isAuthorized && AppPrefs.getInstance().isPinAllowed()) {
            final String pinHash = AppPrefs.getInstance().getPinHash();
            if (AppPrefs.getInstance().isPinEnabled() && pinHash != null && !pinHash.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Example: authorized, PIN allowed and enabled, stored hash empty gives true here and false in
     * hasPhoneLogin, so decideStartScreen shows the intro.
     */
    private boolean needsPhoneLogin() {
        boolean isAuthorized = ConfigManager.getInstance().isAuthorized();
        boolean result = false;
        if (isAuthorized && AppPrefs.getInstance().isPinAllowed()) {
            final String pinHash = AppPrefs.getInstance().getPinHash();
            if (AppPrefs.getInstance().isPinEnabled() && (pinHash == null || pinHash.isEmpty())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * May run more than once per instance, from decideStartScreen, onBiometricChecked,
     * onBiometricFallback or a SUCCESS result. Push extras go into SessionManager first so that
     * later routing sees them; resolveDynamicLink and checkGpsAndLoad feed startSubject and
     * readySubject, two of the three inputs the gate in startCheckPipeline waits for.
     */
    private void initUi() {
        handlePushExtras();
        subscribeToStartup();
        initCacheStates();
        resolveDynamicLink();
        checkGpsAndLoad();
        setProgressBarColor();
        applyFavoriteAddress();
        reportAppStart();
        // The navigation bar takes the average colour of the splash drawable, the same base colour
        // computeSplashTint starts from.
        getWindow().setNavigationBarColor(BitmapUtils.getAverageColor(this, R.drawable.splash));
    }

    /**
     * Returns result code 1 to any activity that started this one for a result.
     */
    private void closeAfterStoreOpened() {
        clearBeforeExit();
        setResult(1);
        finish();
    }

    @Override
    public void startMainFlow() {
        if (isNetworkAvailable()) {
            // Load chain, in order: server check, status, city list, vtm key check, client and
            // payment data, then order observation. Each step starts only after the previous one
            // succeeds; the first error skips the rest and goes to handleLoadError. The status
            // value is not inspected by getCityListStream, which loads cities whatever it
            // receives. On completion routeAfterLoad runs on the main thread.
            Disposable d = getServerCheckStream()
                    .subscribeOn(Schedulers.io())
                    .flatMap(isServerOk -> getStatusStream((Boolean) isServerOk))
                    .flatMapCompletable(status -> getCityListStream((Boolean) status))
                    .andThen(checkVtmKey())
                    .andThen(getClientOptional())
                    .andThen(getCombinedOrderStream())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::routeAfterLoad, error -> handleLoadError((Throwable) error));

            // Kept in the inherited orderContent container rather than a field of this class.
            orderContent.add(d);
        } else {
            // Offline, no request is made; onNetworkAvailable restarts this method once a
            // connection returns.
            hideProgress();
            showNetworkError();
        }
    }

    /**
     * With the server address resources configured the server is actually checked; otherwise the
     * step reports TRUE without a request.
     */
    private Single getServerCheckStream() {
        if (isServerAddressConfigured()) {
            return CityRepository.getInstance().checkServer();
        }
        return Single.just(Boolean.TRUE);
    }

    /**
     * A healthy server short-circuits to TRUE; only a failed check triggers loadStatus.
     */
    private Single getStatusStream(boolean isServerOk) {
        if (isServerOk) {
            return Single.just(Boolean.TRUE);
        }
        return CityRepository.getInstance().loadStatus();
    }

    /**
     * A selected vtm with a null or empty key stops the load with EmptyPriviTecException. Having no
     * vtm selected passes.
     */
    private Completable checkVtmKey() {
        VtmInfo selectedVtm = CityRepository.getInstance().getCurrentVtm();
        if (selectedVtm != null && (selectedVtm.getKey() == null || selectedVtm.getKey().isEmpty())) {
            return Completable.error(new EmptyPriviTecException());
        }
        return Completable.complete();
    }

    /**
     * Orders are observed during the load only for an order-status push with an authorized user,
     * the same case in which routeAfterLoad reads active orders right after; otherwise the step
     * completes at once.
     */
    private Completable getCombinedOrderStream() {
        if (SessionManager.getInstance().isOrderStatusPush() && ConfigManager.getInstance().isAuthorized()) {
            return OrderManager2.getInstance().observeOrders();
        }
        return Completable.complete();
    }

    /**
     * Empty vtm key and API errors get their own screens. DateFormatter.FormatException matches no
     * branch, so it is neither logged nor shown and the progress bar is not hidden. Any other
     * error is logged and shown as a server error.
     */
    private void handleLoadError(Throwable error) {
        if (error instanceof EmptyPriviTecException) {
            showEmptyKeyError();
        } else if (error instanceof CityRepository.ApiErrorException) {
            ErrorLogger.getInstance().log(error);
            showUnsupportedVersion();
        } else if (!(error instanceof DateFormatter.FormatException)) {
            ErrorLogger.getInstance().log(error);
            super.showServerError(this);
        }
    }

    /**
     * Chooses one destination after the load chain. Branches are tested in order, so a required
     * city change or vtm choice wins over any push. Most branches finish the activity; the
     * history-push, foreign-account-push and single-order branches leave finishing to later code,
     * and the last branch continues into startCheckPipeline without finishing.
     */
    public void routeAfterLoad() {
        final SessionManager sessionManager = SessionManager.getInstance();
        final CityRepository cityRepository = CityRepository.getInstance();
        // Clears the unlocked flag set by the PIN or biometric step before any routing.
        AppPrefs.getInstance().setUnlocked(false);

        // Runs before the city and vtm checks below, which read the repository's state.
        cityRepository.reloadState();

        // A departure address from the intent suppresses both forced selection screens.
        if (CityRepository.getInstance().isCityChangeRequired() && departureAddress == null) {
            SelectCityActivity.launchForCityChange(this);
            finish();
        } else if (departureAddress == null
                && (isVtmChoiceAllowed() || cityRepository.hasMultipleVtms())
                && (cityRepository.needsVtmSelection() || cityRepository.isVtmExpired() || cityRepository.isVtmListChanged())) {
            // The stored vtm is reset before the selection screen opens. Example: two vtms
            // available and the current one expired, with no departure address, gives a reset and
            // SelectVtmActivity.
            CityRepository.getInstance().resetVtm();
            SelectVtmActivity.start(this);
            finish();
        } else if (sessionManager.isNewsPush()) {
            // News, cashless and bonus branches share the same tail: clear the session, fill in
            // city and vtm, send analytics, finish.
            NewsActivity.start(this, true, -1, getActionCode(), false);
            sessionManager.reset();
            loadCityAndVtm();
            resetAllCaches();
            finish();
        } else if (sessionManager.isCashlessPush() && hasCashlessHistory()) {
            BalanceDetailActivity.start(this, getAccountType(), -1);
            sessionManager.reset();
            loadCityAndVtm();
            resetAllCaches();
            finish();
        } else if (sessionManager.isBonusPush() && hasBonusHistory()) {
            BalanceDetailActivity.start(this, getAccountType(), -1);
            sessionManager.reset();
            loadCityAndVtm();
            resetAllCaches();
            finish();
        } else if (sessionManager.isHistoryPush()) {
            // The activity is not finished here; openMainAndClear is handed over as the callback
            // that opens the main screen.
            OrdersHistoryActivity.start(this, false, this::openMainAndClear);
        } else if (sessionManager.hasForeignVtm() && sessionManager.isAccountPush()) {
            // Without push data nothing is launched and the activity stays on the splash.
            if (sessionManager.getPushData() != null) {
                sessionManager.setProcessed(true);
                // Marked processed before the restart so handlePushOrDeepLink returns false for
                // this push afterwards.
                runAfterSync(() -> restartWithPushAfterSync(sessionManager, cityRepository));
            }
        } else if (sessionManager.isOrderStatusPush()) {
            sessionManager.reset();
            if (OrderManager2.getInstance().hasActiveOrders()) {
                // Combined mode opens the main screen; otherwise the first active order becomes
                // current and the crew or finish screen is chosen.
                if (OrderManager2.getInstance().isCombinedMode()) {
                    MainActivity.launch2(this);
                    loadCityAndVtm();
                    resetAllCaches();
                    finish();
                } else {
                    final List<CreatedOrder> orders = OrderManager2.getInstance().getActiveOrders();
                    // An empty list or a null first element launches nothing and leaves the
                    // activity open.
                    if (orders != null && !orders.isEmpty()) {
                        final CreatedOrder createdOrder = orders.get(0);
                        if (createdOrder != null) {
                            OrderManager2.getInstance().setCurrentOrder(
                                    createdOrder.getOrderId(),
                                    createdOrder.isCanBeCombined(),
                                    createdOrder.isPartOfCombined());
                            loadCityAndVtm();
                            resetAllCaches();
                            openCrewOrOrderScreen(
                                    false,
                                    String.valueOf(createdOrder.getOrderId()));
                        }
                    }
                }
            } else {
                MainActivity.launch2(this);
                loadCityAndVtm();
                resetAllCaches();
                finish();
            }
        } else {
            // Default path: prepare city, vtm and analytics, then wait for the startup gate.
            loadCityAndVtm();
            resetAllCaches();
            startCheckPipeline();
        }
    }

    /**
     * Only when no city is set, the first of getCities(false) is taken; an empty list leaves the
     * city null. The current vtm, possibly null, is then mirrored into AppPrefs.
     */
    private void loadCityAndVtm() {
        if (CityRepository.getInstance().getCurrentCity() == null) {
            final List<CityInfo> cities = CityRepository.getInstance().getCities(false);
            CityInfo city = null;
            if (!cities.isEmpty()) {
                city = cities.get(0);
            }
            if (city != null) {
                CityRepository.getInstance().setCurrentCity(city);
            }
        }
        final VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
        AppPrefs.getInstance().setVtm(currentVtm);
    }

    /**
     * Acts once per instance. With crew selection pending, the pending flag is cleared and
     * SelectCrewActivity opens when a crew is being created, the id is null or a created-order id,
     * or the session holds an order push; in the remaining case nothing opens but the activity
     * still finishes. With a finish pending, payment state is reset before FinishOrderActivity.
     * With neither pending nothing happens, yet the guard stays set.
     */
    private void openCrewOrOrderScreen(boolean isCrewCreating, String uuid) {
        if (!isCrewSelectionOpened) {
            isCrewSelectionOpened = true;
            if (OrderManager2.getInstance().isCrewSelectionPending()) {
                OrderManager2.getInstance().setCrewSelectionPending(false);
                if (isCrewCreating) {
                    SelectCrewActivity.launchWithCallback(this, null);
                } else if (isCreatedOrderId(uuid) || uuid == null) {
                    SelectCrewActivity.launchWithCallback(this, null);
                } else {
                    if (SessionManager.getInstance().isOrderPush()) {
                        SelectCrewActivity.launchWithCallback(this, null);
                    }
                }
                finish();
            } else if (OrderManager2.getInstance().isFinishPending()) {
                PaymentManager.getInstance().resetState();
                FinishOrderActivity.startNotReady(this);
                finish();
            }
        }
    }

    /**
     * Prepares the analytics state for order, payment, profile, map and settings before the rest
     * of startup.
     */
    private void initCacheStates() {
        final Analytics analytics = Analytics.getInstance();
        analytics.initOrderState();
        analytics.initPaymentState();
        analytics.initProfileState();
        analytics.initMapState();
        analytics.initSettingsState();
    }

    /**
     * A logout requested elsewhere is cleared first and then carried out, so each request runs
     * once.
     */
    private void resetSessionIfNeeded() {
        final ConfigManager config = ConfigManager.getInstance();
        if (config.isLogoutRequested()) {
            config.clearLogoutRequest();
            config.logout();
        }
    }

    /**
     * Returns true only when it has opened a screen for a foreign-vtm order push with a non-empty
     * id, which tells handleAuthResult to stop. An already processed session returns false at
     * once. A push for another account schedules a restart after sync but still returns false, so
     * the caller goes on routing.
     */
    private boolean handlePushOrDeepLink() {
        final SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isProcessed()) {
            return false;
        } else if (sessionManager.isAccountPush() && !sessionManager.isSameAccount()) {
            sessionManager.setProcessed(true);
            runAfterSync(() -> restartAfterAccountSync(sessionManager));
        } else if (sessionManager.hasForeignVtm() && sessionManager.isOrderPush()) {
            final String uuid = sessionManager.getOrderId();
            if (uuid != null && !uuid.isEmpty()) {
                // A non-numeric id makes Long.parseLong throw NumberFormatException.
                OrderManager2.getInstance().setCurrentOrder(
                        Long.parseLong(uuid),
                        false,
                        false);
                // Read before the push data and order id are cleared below.
                final boolean isCrewCreating = sessionManager.isCrewCreating();
                sessionManager.setPushData(null);
                sessionManager.setOrderId(null);
                openCrewOrOrderScreen(isCrewCreating, uuid);
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to the push's vtm key, drops cached data and starts a fresh InitialActivity without
     * the push.
     */
    private void restartAfterAccountSync(SessionManager sessionManager) {
        CityRepository.getInstance().setVtmKey(sessionManager.getVtmKey());
        AppPrefs.getInstance().clearCachedData();
        launch(this);
        finish();
    }

    /**
     * Like restartAfterAccountSync, but first moves to a city of the push's vtm and relaunches
     * with the same push data so the new instance can route it.
     */
    private void restartWithPushAfterSync(SessionManager sessionManager, CityRepository cityRepository) {
        selectCityForVtm(sessionManager.getVtmKey());
        cityRepository.setVtmKey(sessionManager.getVtmKey());
        AppPrefs.getInstance().clearCachedData();
        launchWithPush(this, sessionManager.getPushData());
        finish();
    }

    /**
     * Subscribes to the startup gate and then to the profile and settings readiness streams;
     * handleAuthResult runs on the main thread for each value of the last stream, and errors
     * anywhere go to handleAuthError. The singletons are captured once here and passed along.
     */
    private void startCheckPipeline() {
        final OrderManager2 orderManager = OrderManager2.getInstance();
        final JaldaToRepository transportManager = JaldaToRepository.getInstance();
        final ConfigManager config = ConfigManager.getInstance();
        final GuidesState startupState = GuidesState.getInstance();
        final Disposable d = buildGateObservable()
                .flatMap(auth -> mapFirstStep((Boolean) auth))
                .flatMap(news -> mapSecondStep((Boolean) news))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> handleAuthResult(config, transportManager, orderManager, startupState, (Boolean) success),
                        error -> handleAuthError((Throwable) error));

        orderContent.add(d);
    }

    // Emits once the preferences, the location step and the dynamic link step are all ready
    private Observable buildGateObservable() {
        // zip pairs the first value of each source, so the gate waits for all three; the two
        // BehaviorSubjects replay their last value, so one that fired before this subscription
        // still counts.
        return Observable.zip(
                AppPrefs.getInstance().observeReady(),
                readySubject,
                startSubject,
                (auth, location, biometric) -> (Boolean) auth && (Boolean) location && (Boolean) biometric);
    }

    private ObservableSource mapFirstStep(Boolean onboarding) {
        return getFirstStepStream();
    }

    private ObservableSource mapSecondStep(Boolean onboarding) {
        return getSecondStepStream();
    }

    /**
     * Authorized users wait for AppPrefs to report the profile loaded; others continue at once
     * with TRUE.
     */
    private Observable getFirstStepStream() {
        if (ConfigManager.getInstance().isAuthorized()) {
            return AppPrefs.getInstance().observeProfileLoaded();
        }
        return Observable.just(Boolean.TRUE);
    }

    /**
     * The value emitted here is what handleAuthResult receives as authSuccess; for an unauthorized
     * user it is always TRUE.
     */
    private Observable getSecondStepStream() {
        if (ConfigManager.getInstance().isAuthorized()) {
            return AppPrefs.getInstance().observeSettingsLoaded();
        }
        return Observable.just(Boolean.TRUE);
    }

    /**
     * A false value only hides the progress bar and leaves the activity open. Otherwise the checks
     * run as: unsupported version, authentication, push or deep link, order counts, then news,
     * guides, privacy policy and city handling. Apart from the early returns, every path ends by
     * releasing location services and finishing.
     */
    private void handleAuthResult(
            ConfigManager config,
            JaldaToRepository transportManager,
            OrderManager2 orderManager,
            GuidesState startupState,
            Boolean authSuccess) {
        hideProgress();

        if (authSuccess) {
            // An unsupported version stops here without finishing, leaving the version screen up.
            if (!AppPrefs.getInstance().isVersionSupported(getApplicationContext())) {
                showUnsupportedVersion();
                return;
            } else if ((config.isAuthRequired() && !config.isAuthorized()) ||
                    (config.isAuthRequired() && config.isAuthorizationExpired()) ||
                    (config.isAuthIntent(getIntent()) && config.getPhone() != null && !config.getPhone().isEmpty()) ||
                    (needsEmailEntry() && TextUtils.isEmpty(config.getPhone()))) {
                // Reached when authentication is required but missing or expired, when the intent
                // asks for auth and a phone is known, or when an email is required but missing and
                // no phone is stored. Example: email required, client email empty, phone empty
                // opens AuthActivity.
                if (!isAuthShown) {
                    isAuthShown = true;
                    AuthActivity.start(this);
                }
            } else {
                // The launch is counted only on the path past authentication.
                config.markLaunched();
                config.incrementLaunchCount();
                // Read before handlePushOrDeepLink, which clears the session's order id.
                final String uuid = SessionManager.getInstance().getOrderId();

                if (handlePushOrDeepLink()) {
                    return;
                }

                final int activeOrders = OrderManager2.getInstance().getActiveOrdersCount();
                // Bundles count only when the feature is enabled.
                final int unfinishedOrders = isBundlesEnabled() ? transportManager.getBundleItemCount() : 0;

                // Exactly one bundle, no active order and a status screen not yet shown resumes
                // that bundle.
                if (unfinishedOrders == 1 && activeOrders == 0 && !transportManager.isBundleStatusShown()) {
                    resumeOrderBundle();
                } else if (activeOrders == 1 && unfinishedOrders == 0) {
                    // Exactly one active order and no bundle: make it current, then open the crew
                    // or finish screen.
                    orderManager.setCurrentOrder(
                            ((CreatedOrder) orderManager.getActiveOrders().get(0)).getOrderId(),
                            ((CreatedOrder) orderManager.getActiveOrders().get(0)).isCanBeCombined(),
                            ((CreatedOrder) orderManager.getActiveOrders().get(0)).isPartOfCombined());
                    openCrewOrOrderScreen(
                            SessionManager.getInstance().isCrewCreating(),
                            uuid);
                } else if (activeOrders < 1 && unfinishedOrders < 1 || transportManager.isBundleStatusShown()) {
                    // Reached with no orders and no bundles, or whenever the bundle status was
                    // already shown, since && binds before ||. Example: two active orders with
                    // bundle status shown still land here; two active orders without it go to
                    // CurrentOrdersActivity.
                    hideProgress();

                    // Priority: unseen news or actions for an authorized user, then first-launch
                    // guides, then a pending privacy policy, then the departure address and city
                    // logic.
                    if ((config.hasNewNews() || config.hasNewActions()) && config.isAuthorized()) {
                        NewsActivity.start(this, true, -1, getNewsCategory(), false);
                        config.markNewsShown();
                    } else if (startupState.isGuidesEnabled() && startupState.isFirstLaunch()) {
                        GuidesActivity.start(this, true, false);
                        Analytics.getInstance().trackGuidesShown();
                    } else if (config.isAuthorized() && config.isPolicyAcceptanceRequired()) {
                        PrivacyPolicyActivity.start(this, 1);
                    } else {
                        // An intent departure address replaces the device location: it is set on
                        // the order, the last location is dropped and updates stop; if
                        // applyCreatingAddress handled a city switch, this method returns without
                        // finishing.
                        if (departureAddress != null) {
                            OrderManager2.getInstance().setDepartureAddress(departureAddress);
                            OrderManager2.getInstance().setDepartureFromIntent(true);
                            final boolean appliedDeparture = applyCreatingAddress(departureAddress);
                            LocationProvider.getInstance().clearLastLocation();
                            LocationProvider.getInstance().stopUpdates();
                            if (appliedDeparture) {
                                return;
                            }
                        }

                        // Once chosen, the city is not detected again by a later run.
                        if (!isCityChosen) {
                            isCityChosen = LocationProvider.getInstance().isCityDetected();
                        }

                        // && binds tighter: no location, or a chosen city that has not changed,
                        // keeps the current city and opens the main screen.
                        if (!isLocationAvailable() || isCityChosen && !isCityChanged()) {
                            keepCurrentCity();
                            MainActivity.launch2(this);
                        } else if (isCityDetectionEnabled()) {
                            // A detected city with a detected vtm is applied in full and the load
                            // chain restarts; the return skips finishing so the restarted flow can
                            // route again.
                            final CityInfo gpsCity = getDetectedCity();
                            if (gpsCity != null) {
                                final VtmInfo gpsVtm = getDetectedVtm();
                                if (gpsVtm != null) {
                                    CityRepository.getInstance().selectVtm(gpsVtm);
                                    CityRepository.getInstance().setSelectedCity(gpsCity);
                                    CityRepository.getInstance().setLastCity(gpsCity);
                                    CityRepository.getInstance().setCityConfirmed(true);
                                    CityRepository.getInstance().setCurrentCity(gpsCity);
                                    CityRepository.getInstance().setCurrentVtm(gpsVtm);
                                    CityRepository.getInstance().saveSelection();
                                    updateIntentState();
                                    startMainFlow();
                                    return;
                                } else if (isVtmChoiceNeeded() || isCityChanged()) {
                                    // Without a detected vtm, the selection screen opens when a
                                    // vtm choice is needed or the city differs within the same
                                    // vtm; a departure address turns off initial map positioning
                                    // first.
                                    CityRepository.getInstance().setCurrentCity(gpsCity);
                                    CityRepository.getInstance().saveSelection();
                                    if (departureAddress != null) {
                                        LocationProvider.getInstance().setInitialPositionNeeded(false);
                                    }
                                    SelectVtmActivity.startForDetectedCity(this);
                                } else {
                                    // Otherwise the detected city is accepted as is and the main
                                    // screen opens.
                                    CityRepository.getInstance().setLastCity(gpsCity);
                                    CityRepository.getInstance().setCityConfirmed(true);
                                    CityRepository.getInstance().setCurrentCity(gpsCity);
                                    MainActivity.launch2(this);
                                }
                            } else if (canSelectCity()) {
                                // Without a detected city, the user picks one when allowed and
                                // none is chosen yet.
                                if (!LocationProvider.getInstance().isCitySelected()) {
                                    if (departureAddress != null) {
                                        LocationProvider.getInstance().setInitialPositionNeeded(false);
                                    }
                                    SelectCityActivity.launch(this);
                                } else {
                                    MainActivity.launch2(this);
                                }
                            } else {
                                MainActivity.launch2(this);
                            }
                        } else {
                            MainActivity.launch2(this);
                        }
                    }
                } else {
                    // Any mix of active orders and bundles the branches above did not take shows
                    // the current orders list.
                    CurrentOrdersActivity.start(this, getLaunchSource());
                }
            }

            // Unbinds the location service if bound and tells analytics startup is over, before
            // finishing.
            releaseLocationServices();
            finish();
        }
    }

    /**
     * Token, access and account errors from AuthProvider get their own screens; anything else is a
     * server error. Every error is logged.
     */
    private void handleAuthError(Throwable error) {
        hideProgress();

        if (error instanceof AuthProvider.TokenException) {
            showTokenError();
        } else if (error instanceof AuthProvider.AccessException) {
            showAccessError();
        } else if (error instanceof AuthProvider.AccountException) {
            showAccountError();
        } else {
            showServerError(this);
        }
        ErrorLogger.getInstance().log(error);
    }

    private void hideProgress() {
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * startSubject gets true only from here or from onDynamicLinkResult. A failed lookup is
     * handled as a result with no link.
     */
    private void resolveDynamicLink() {
        final Intent intent = getIntent();
        if (intent != null) {
            // Both listeners are scoped to this activity, so they are dropped if it stops before
            // the lookup ends.
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                    .addOnSuccessListener(this, result -> onDynamicLinkResult(intent, result))
                    .addOnFailureListener(this, error -> onDynamicLinkResult(intent, null));
        } else {
            startSubject.onNext(true);
        }
    }

    private void onDynamicLinkResult(Intent intent, PendingDynamicLinkData linkResult) {
        // A Firebase link wins and its Uri is saved when present. Without one, the raw intent data
        // is URL-decoded and saved instead. In both cases a pending logout runs before the gate
        // input is released.
        if (linkResult != null) {
            final Uri deepLink = linkResult.getLink();
            if (deepLink != null) {
                saveDeepLink(deepLink);
            }
            resetSessionIfNeeded();
        } else {
            final Uri data = intent.getData();
            if (data != null) {
                saveDeepLink(decodeUri(data));
            }
            resetSessionIfNeeded();
        }
        startSubject.onNext(true);
    }

    /**
     * Returns false, letting the caller continue, when there is no address, when current city, vtm
     * or match is missing, or when the matched city equals the current one. Whenever the cities
     * differ it returns true. If the current vtm lists cities and the vtm list is non-empty, a vtm
     * containing the matched city is searched: found switches city and vtm, not found switches
     * only the city, and the load chain restarts. Otherwise it returns true with nothing changed.
     */
    private boolean applyCreatingAddress(AddressBeforeCreating departureAddress) {
        if (departureAddress != null) {
            final CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
            final VtmInfo currentVtm = CityRepository.getInstance().getCurrentVtm();
            final CityInfo matchedCity = LocationProvider.getInstance().findCity(departureAddress, false);
            if (currentVtm != null && currentCity != null && matchedCity != null && !currentCity.equals(matchedCity)) {
                final List<CityInfo> currentCities = currentVtm.getCities();
                if (currentCities != null && !currentCities.isEmpty()) {
                    final List<VtmInfo> vtms = CityRepository.getInstance().getVtmList();
                    VtmInfo matchedVtm = null;
                    if (vtms != null && !vtms.isEmpty()) {
                        // The outer loop stops at the first vtm whose city list contains the
                        // match, so list order decides ties.
                        for (VtmInfo vtm : vtms) {
                            final List<CityInfo> cities = vtm.getCities();
                            if (cities != null && !cities.isEmpty()) {
                                for (CityInfo city : cities) {
                                    if (city.equals(matchedCity)) {
                                        matchedVtm = vtm;
                                        break;
                                    }
                                }
                            }
                            if (matchedVtm != null) {
                                break;
                            }
                        }

                        if (matchedVtm != null) {
                            CityRepository.getInstance().selectVtm(matchedVtm);
                            CityRepository.getInstance().setSelectedCity(matchedCity);
                            CityRepository.getInstance().setLastCity(matchedCity);
                            CityRepository.getInstance().setCityConfirmed(true);
                            CityRepository.getInstance().setCurrentCity(matchedCity);
                            CityRepository.getInstance().setCurrentVtm(matchedVtm);
                            CityRepository.getInstance().saveSelection();
                            isCityChosen = true;
                        } else {
                            CityRepository.getInstance().setSelectedCity(matchedCity);
                            CityRepository.getInstance().setLastCity(matchedCity);
                            CityRepository.getInstance().setCityConfirmed(true);
                            CityRepository.getInstance().setCurrentCity(matchedCity);
                            CityRepository.getInstance().saveSelection();
                            isCityChosen = true;
                        }

                        updateIntentState();
                        startMainFlow();
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the city is not fixed, both cities and names exist, the trimmed names differ,
     * and the repository contains the detected city. Example: current name "A " and detected "A"
     * trim to the same name, giving false.
     */
    private boolean isCityChanged() {
        final CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
        final CityInfo gpsCity = getDetectedCity();
        boolean sameVtm = CityRepository.getInstance().containsCity(gpsCity);

        return !CityRepository.getInstance().isCityFixed() && currentCity != null && gpsCity != null &&
                currentCity.getName() != null && gpsCity.getName() != null &&
                !currentCity.getName().trim().equals(gpsCity.getName().trim()) && sameVtm;
    }

    /**
     * Reads the client found by findClientInfo; no match gives false, so the push falls through to
     * later branches of routeAfterLoad. hasBonusHistory works the same way.
     */
    private boolean hasCashlessHistory() {
        final ClientInfo clientInfo = findClientInfo();
        if (clientInfo != null) {
            return clientInfo.isUseCashlessAccountHistory();
        }
        return false;
    }

    private boolean hasBonusHistory() {
        final ClientInfo clientInfo = findClientInfo();
        if (clientInfo != null) {
            return clientInfo.isUseBonusAccountHistory();
        }
        return false;
    }

    /**
     * Matches the push's client_id against the known clients. Missing push data, no clients, a
     * missing or empty id, or an id that parses to 0 or less all give null. Example: client_id
     * "42" returns the client whose getId() is 42, if any.
     */
    private ClientInfo findClientInfo() {
        final Map<String, String> accountData = SessionManager.getInstance().getPushData();
        if (accountData == null || accountData.isEmpty()) {
            return null;
        }
        final List<ClientInfo> clientsInfo = ClientManager.getInstance().getClients();
        if (clientsInfo == null || clientsInfo.isEmpty()) {
            return null;
        }
        String clientIdStr = accountData.get("client_id");
        int clientId = -1;
        if (clientIdStr != null && !clientIdStr.isEmpty()) {
            clientId = NumberUtils.parseInt(clientIdStr);
        }
        if (clientId > 0) {
            for (ClientInfo clientInfo : clientsInfo) {
                if (clientInfo != null && clientInfo.getId() == clientId) {
                    return clientInfo;
                }
            }
        }
        return null;
    }

    /**
     * Cashless is tested first, so a push flagged as both gives 1; neither gives 0.
     */
    private int getAccountType() {
        final SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isCashlessPush()) {
            return 1;
        } else if (sessionManager.isBonusPush()) {
            return 2;
        }
        return 0;
    }

    /**
     * Example: is_action "TRUE" or "true" gives 1; any other value, a missing key or no push data
     * gives -1.
     */
    private int getActionCode() {
        final Map<String, String> accountData = SessionManager.getInstance().getPushData();
        if (accountData != null && !accountData.isEmpty()) {
            final String isAction = accountData.get("is_action");
            if (isAction != null && isAction.equalsIgnoreCase("true")) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * New news gives -1 even when actions are also new; only new actions alone give 1.
     */
    private int getNewsCategory() {
        if (ConfigManager.getInstance().hasNewNews()) {
            return -1;
        } else if (ConfigManager.getInstance().hasNewActions()) {
            return 1;
        }
        return -1;
    }

    private void releaseLocationServices() {
        if (LocationServiceManager.getInstance().isBound(this)) {
            LocationServiceManager.getInstance().unbind();
        }
        Analytics.getInstance().onStartupFinished();
    }

    /**
     * URL-decodes the whole string as UTF-8, so %2F becomes / and + becomes a space. Null or empty
     * input, or a decoding failure, which is logged, returns the original Uri.
     */
    private Uri decodeUri(Uri uri) {
        if (uri != null) {
            final String uriString = uri.toString();
            if (!uriString.isEmpty()) {
                try {
                    return Uri.parse(URLDecoder.decode(uriString, StandardCharsets.UTF_8.name()));
                } catch (Throwable throwable) {
                    ErrorLogger.getInstance().log(throwable);
                }
            }
        }
        return uri;
    }

    /**
     * The extra holds an AddressBeforeCreating as JSON; absent or empty gives null. Called in
     * onCreate and again in checkGpsAndLoad, each call parsing anew.
     */
    private AddressBeforeCreating getDepartureAddress() {
        final Intent intent = getIntent();
        if (intent == null) {
            return null;
        }

        final String departureString = intent.getStringExtra("DEPARTURE_STRING");
        if (!TextUtils.isEmpty(departureString)) {
            return new Gson().fromJson(departureString, AddressBeforeCreating.class);
        }
        return null;
    }

    private void saveDeepLink(Uri uri) {
        ConfigManager.getInstance().setDeepLink(uri);
    }

    /**
     * Bundle.getLong gives 0 for a missing key, so absence reads as 0, and -1 comes only from no
     * intent or no extras; applyFavoriteAddress ignores both.
     */
    private long getFavoriteId() {
        final Intent intent = getIntent();
        if (intent == null) {
            return -1;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return -1;
        }

        return extras.getLong("FAVORITE_ID");
    }

    private void applyFavoriteAddress() {
        final long favoriteId = getFavoriteId();
        if (favoriteId > 0L) {
            SavedAddressesProvider.getInstance().selectFavorite(favoriteId);
        }
    }

    /**
     * True when a client is loaded, its email is empty and the config requires email; feeds the
     * auth check of handleAuthResult.
     */
    private boolean needsEmailEntry() {
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && TextUtils.isEmpty(clientInfo.getEmail()) &&
                ConfigManager.getInstance().isEmailRequired();
    }

    @Override
    public void updateIntentState() {
        // Hands the launching intent to IntentHandler after a city or vtm switch, before the load
        // restarts.
        IntentHandler.getInstance().handleIntent(getIntent());
    }

    /**
     * Returns false if any address is empty, if main equals client, or if client equals demo; an
     * empty demo address falls back to the main one. Example: main A, client B, demo empty makes
     * demo A, all checks pass, true. Main A, client A gives false.
     */
    private boolean isServerAddressConfigured() {
        String mainAddress = getString(R.string.service_address);
        String clientAddress = getString(R.string.client_service_address);
        String demoAddress;
        if (!getString(R.string.demo_server_address).isEmpty()) {
            demoAddress = getString(R.string.demo_server_address);
        } else {
            demoAddress = getString(R.string.service_address);
        }

        if (TextUtils.isEmpty(mainAddress) || TextUtils.isEmpty(clientAddress) || TextUtils.isEmpty(demoAddress) ||
                mainAddress.equals(clientAddress) || clientAddress.equals(demoAddress)) {
            return false;
        }

        return true;
    }

    /**
     * Removes the stored profile photo from app-private storage; a missing file is skipped.
     */
    private void deleteProfilePhoto() {
        final String photoPath = "profile.jpg";
        final File photoFile = new File(getFilesDir(), photoPath);
        if (photoFile.exists()) {
            photoFile.delete();
        }
    }

    /**
     * Reads back the map launchWithPush stores as a HashMap<String, String> under the same key;
     * without that extra the session push data is left as it was.
     */
    private void handlePushExtras() {
        final Intent intent = getIntent();
        if (intent != null) {
            final HashMap<String, String> pushExtras =
                    (HashMap<String, String>) intent.getSerializableExtra("com.zenrenix.taxophone.push_extra");
            if (pushExtras != null) {
                SessionManager.getInstance().setPushData(pushExtras);
            }
        }
    }

    /**
     * Handles each access value: false shows a server error and hides progress, true does nothing;
     * a stream error does the same and is also logged.
     */
    private void subscribeToStartup() {
        loadSubscription = AppPrefs.getInstance().observeAccess()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isDenied -> handleAccessDenied((Boolean) isDenied),
                        error -> handleSetupError((Throwable) error));
    }

    private void handleAccessDenied(boolean isDenied) {
        if (!isDenied) {
            showServerError(this);
            hideProgress();
        }
    }

    private void handleSetupError(Throwable error) {
        showServerError(this);
        hideProgress();
        ErrorLogger.getInstance().log(error);
    }

    /**
     * loadClient's value is dropped by ignoreElement, so only its completion or error matters to
     * the load chain. Unauthorized users skip client and payment loading entirely.
     */
    private Completable getClientOptional() {
        if (ConfigManager.getInstance().isAuthorized()) {
            // The company's payment setup (ways to pay, the money format) comes with the accounts,
            // before the main screen shows them.
            return ClientManager.getInstance().loadList()
                    .flatMapCompletable(clients -> PaymentManager.getInstance().updatePaymentSettings(clients))
                    .andThen(ClientManager.getInstance().loadClient().ignoreElement());
        }
        return Completable.complete();
    }

    @Override
    public void onCloseScreen() {
        finish();
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

    @Override
    public void onRetry() {
        retryPin();
    }

    /**
     * Restarts the whole load chain from the server check.
     */
    @Override
    public void onRefresh() {
        startMainFlow();
    }

    /**
     * Checks availability and, when the sensor is ready, shows the prompt right away.
     */
    @Override
    public void onFingerprintRequested() {
        checkBiometric(true);
    }

    @Override
    public void openExternalLink() {
        // With no redirect URL nothing happens and the screen stays.
        final String url = LinkProvider.getInstance().getRedirectUrl();
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            finish();
        }
    }

    @Override
    public void openStore() {
        final PackageManager packageManager = getApplicationContext().getPackageManager();
        // Builds a market: URI for this package; resolveActivity returns null when no app handles
        // it, and then only a message is shown.
        final Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
            // Posting defers finishing to a later turn of the main looper, after startActivity has
            // returned.
            new Handler(Looper.getMainLooper()).post(this::closeAfterStoreOpened);
        } else {
            showViewMessage(findViewById(R.id.screen_root), R.string.play_market_not_exists_error_msg, false);
        }
    }

    @Override
    public void onFingerprintDeclined() {
        // With a PIN code only fingerprint is dropped and skipped for this instance. Without one,
        // PIN, hash and fingerprint are all cleared, so decideStartScreen goes straight to the UI
        // unless a biometric enrolment is pending.
        if (hasPinCode()) {
            isFingerprintSkipped = true;
            AppPrefs.getInstance().clearFingerprint();
        } else {
            AppPrefs.getInstance().setPinEnabled(false);
            AppPrefs.getInstance().clearPinHash();
            AppPrefs.getInstance().clearFingerprint();
        }
        decideStartScreen();
    }

    @Override
    public void onBiometricSuccess(String phone) {
        // Stores the entered value as the PIN and marks enrolment pending, so decideStartScreen
        // offers the fingerprint step next.
        AppPrefs.getInstance().setPinEnabled(true);
        AppPrefs.getInstance().setPin(phone);
        isBiometricPending = true;
        decideStartScreen();
    }

    @Override
    public void onBiometricFallback() {
        // && binds before ||: the UI starts when an enrolment is pending on a device with
        // fingerprint, or when fingerprint is already enabled, and fingerprint is then switched
        // on. Example: pending but no fingerprint available and fingerprint disabled shows the PIN
        // screen.
        if (isBiometricPending && FingerprintUtils.isFingerprintAvailable() || AppPrefs.getInstance().isFingerprintEnabled()) {
            AppPrefs.getInstance().setFingerprintEnabled(true);
            closePinScreen();
            initUi();
        } else {
            showPinScreen();
        }
    }

    @Override
    public void onPermissionGranted() {
        // Shows the flap and load progress, then sends a logout with the current token; on success
        // the session push state is reset and all local account data is wiped.
        showContentViews();
        subscribeCityChanges();
    }

    @Override
    public void onSessionExpired() {
        super.restartSession();
    }

    @Override
    public void onBiometricChecked(String phone) {
        // The entered value is hashed and compared case-insensitively with the stored hash; either
        // way the pending enrolment flag is cleared.
        if (Util.hash(phone).equalsIgnoreCase(AppPrefs.getInstance().getPinHash())) {
            AppPrefs.getInstance().setUnlocked(true);
            isBiometricPending = false;
            closePinScreen();
            initUi();
        } else {
            AppPrefs.getInstance().setUnlocked(false);
            isBiometricPending = false;
            restartPinInput(false);
        }
    }

    /**
     * Releases readySubject at once when a departure address exists, when location permission is
     * missing or when GPS is off. Otherwise a location request and a 2-second timer race, and
     * whichever fires first ends the wait.
     */
    private void checkGpsAndLoad() {
        if (getDepartureAddress() != null) {
            disposeTimerSubscription();
            finishLoading();
        } else if (hasLocationPermission()) {
            if (isGpsEnabled()) {
                startLocationUpdate();
                startLoadingTimer();
            } else {
                ErrorLogger.getInstance().log(getClass(), "Initial_load", "gps disabled");
                disposeTimerSubscription();
                finishLoading();
            }
        } else {
            ErrorLogger.getInstance().log(getClass(), "Initial_load", "gps disabled");
            disposeTimerSubscription();
            finishLoading();
        }
    }

    private void startLocationUpdate() {
        // With location skipped, no request is made and only the timer can end the wait.
        if (!IntentHandler.getInstance().isLocationSkipped()) {
            requestLocation(location -> onLocationReceived(location), false);
        }
    }

    private void showBiometricDialogNow() {
        checkBiometric(false);
    }

    private void showBiometricDialogWithPrompt() {
        checkBiometric(true);
    }

    /**
     * Checks weak biometrics. Only BIOMETRIC_SUCCESS with isProduction true opens the prompt. No
     * enrolled biometrics or unavailable hardware show a dialog offering settings, cancellable
     * only when isProduction is false; any other status does nothing.
     */
    private void checkBiometric(boolean isProduction) {
        final int biometricResult = BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK);
        switch (biometricResult) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                if (isProduction) {
                    final BiometricPrompt.PromptInfo promptInfo = buildBiometricInfo();
                    biometricPrompt.authenticate(promptInfo);
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                new AlertDialogs.Builder(this)
                        .setTitle(R.string.fingerprint_enroll_error_title)
                        .setMessage(R.string.fingerprint_enroll_error_msg)
                        .setPositiveButton(R.string.fingerprint_error_positive,
                                this::openBiometricSettings)
                        .setNegativeButton(R.string.app_cancel,
                                this::cancelBiometricForEnroll)
                        .setCancelable(!isProduction)
                        .show(AlertDialogs.Builder.defaultStyle());
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                new AlertDialogs.Builder(this)
                        .setTitle(R.string.fingerprint_disabled_title)
                        .setMessage(R.string.fingerprint_disabled_msg)
                        .setPositiveButton(R.string.fingerprint_error_positive,
                                this::openBiometricSettings)
                        .setNegativeButton(R.string.app_cancel,
                                this::cancelBiometricForDisabled)
                        .setCancelable(!isProduction)
                        .show(AlertDialogs.Builder.defaultStyle());
                break;
        }
    }

    /**
     * Both cancel handlers turn fingerprint login off and close the prompt if one exists.
     */
    private void cancelBiometricForEnroll() {
        AppPrefs.getInstance().setFingerprintEnabled(false);
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }

    private void cancelBiometricForDisabled() {
        AppPrefs.getInstance().setFingerprintEnabled(false);
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }

    private void openBiometricSettings() {
        // API 30 (R) and later can open biometric enrolment; older versions go to security
        // settings. Request codes 128 and 129 bring the return to onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openBiometricEnrollment();
        } else {
            openSecuritySettings();
        }
    }

    private void openBiometricEnrollment() {
        final Intent enrollIntent = ThemeUtils.canEnrollBiometrics()
                ? new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                : new Intent(Settings.ACTION_SECURITY_SETTINGS);

        startActivityForResult(enrollIntent, 128);
    }

    private void openSecuritySettings() {
        startActivityForResult(
                new Intent(Settings.ACTION_SECURITY_SETTINGS),
                129);
    }

    protected void preloadMapData() {
        final ErrorLogger logger = ErrorLogger.getInstance();
        // Preload and tile-cache clearing run one after the other on the io scheduler; success
        // does nothing and errors are only logged, so the startup gate never waits on them.
        final Disposable d = MapDataProvider.getInstance().preload()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearTileCache())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(InitialActivity::doNothing, error -> logger.log((Throwable) error));

        tileSubscription = d;
    }

    private void subscribeCityChanges() {
        // Sends a logout for the current token; on success resetPushState runs before
        // clearAppCaches, and an error is only logged, leaving local data in place.
        final Disposable d = SessionManager.getInstance().sendLogout(ConfigManager.getInstance().getAuthToken(), true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(authInfo -> resetPushState((Boolean) authInfo))
                .subscribe(success -> clearAppCaches((Boolean) success),
                        throwable -> logError((Throwable) throwable));

        cityChangeSubscription = d;
    }

    /**
     * The location value is not read; any fix ends the wait.
     */
    private void onLocationReceived(Location location) {
        onLocationObtained();
    }

    private void onLocationObtained() {
        // Logs only when this call is the one that ends the wait; the timer is cancelled either
        // way.
        if (!isLoadFinished.get()) {
            ErrorLogger.getInstance().log(getClass(),
                    "Initial_load",
                    "exit by coords obtained");
        }
        disposeTimerSubscription();
        finishLoading();
    }

    private static CompletableSource getCityListStream(Boolean status) {
        return CityRepository.getInstance().loadCities(false);
    }

    private static void resetPushState(Boolean success) {
        SessionManager.getInstance().reset();
    }

    /**
     * Wipes the token, profile, settings, card cache and payment options, falling back to cash,
     * plus PIN and fingerprint data and the profile photo; analytics is marked anonymous, then
     * onDataCleared runs.
     */
    private void clearAppCaches(boolean success) {
        ConfigManager.getInstance().clearToken();
        ConfigManager.getInstance().clearProfile();
        ConfigManager.getInstance().clearSettings();
        Analytics.getInstance().setAnonymousUser();
        AppPrefs.getInstance().clearProfile();
        PaymentManager.getInstance().clearCardCacheAll();
        PaymentManager.getInstance().clearAllPaymentOptions();
        PaymentManager.getInstance().getOptions().setUseCash();
        AppPrefs.getInstance().clearFingerprint();
        AppPrefs.getInstance().clearPin();
        AppPrefs.getInstance().clearPinHash();
        deleteProfilePhoto();
        onDataCleared();
    }

    private void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void startLoadingTimer() {
        // A 2000 ms one-shot timer; onLoadTimeout runs on the main thread when it fires.
        final Completable timerObservable = Completable
                .timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        final ErrorLogger logger = ErrorLogger.getInstance();
        final Disposable d = timerObservable.subscribe(this::onLoadTimeout,
                error -> logger.log((Throwable) error));

        timerSubscription = d;
    }

    private void disposeTimerSubscription() {
        // Disposes only a live subscription and nulls the field, so repeated calls are harmless;
        // the other dispose helpers follow the same pattern.
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    private void disposePendingSubscription() {
        if (pendingSubscription != null && !pendingSubscription.isDisposed()) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }
    }

    private void onLoadTimeout() {
        // Logs only when the timer, not a location fix, ended the wait.
        if (!isLoadFinished.get()) {
            ErrorLogger.getInstance().log(getClass(),
                    "Initial_load",
                    "exit by timer");
        }
        finishLoading();
    }

    private void finishLoading() {
        // The class lock plus the flag make the block run once even if the timer and a location
        // fix arrive together; LocationProvider is told before readySubject releases the gate.
        synchronized (InitialActivity.class) {
            if (!isLoadFinished.get()) {
                LocationProvider.getInstance().setLoadFinished(true);
                isLoadFinished.set(true);
                readySubject.onNext(true);
            }
        }
    }

    private void disposeTileSubscription() {
        if (tileSubscription != null && !tileSubscription.isDisposed()) {
            tileSubscription.dispose();
            tileSubscription = null;
        }
    }

    public void reportAppStart() {
        // The event carries an empty bundle.
        final Bundle bundle = new Bundle();

        Analytics.getInstance()
                .logEvent("on_app_start", bundle);
    }

    private void disposeLoadSubscription() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
    }

    private void setProgressBarColor() {
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        // Uses the tint from computeSplashTint as the progress bar's background.
        progressBar.setBackgroundColor(computeSplashTint());
    }

    /**
     * Dark splash colours, brightness under 127, are lightened by 0.45; others are darkened by
     * 0.65. Example: brightness 60 lightens, brightness 127 darkens.
     */
    private int computeSplashTint() {
        final int baseColor = BitmapUtils.getAverageColor(this, R.drawable.splash);
        final int luminance = BitmapUtils.getBrightness(baseColor);
        if (luminance < 127) {
            return BitmapUtils.lighten(baseColor, 0.45f);
        }
        return BitmapUtils.darken(baseColor, 0.65f);
    }

    private static void doNothing() {
    }

    private void subscribeToActions() {
        final ErrorLogger logger = ErrorLogger.getInstance();
        // Values arrive on the biometric executor thread; observeOn moves handling to the main
        // thread, where the PIN screen and views can be changed.
        eventSubscription = biometricResultSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleStartupResult((StartupResult) result),
                        error -> logger.log((Throwable) error));
    }

    private void handleStartupResult(StartupResult result) {
        // Only SUCCESS leads anywhere; CANCEL and FAILURE leave the current screen as it is.
        switch (result) {
            case SUCCESS:
                closePinScreen();
                initUi();
                break;
            default:
                break;
        }
    }

    private BiometricPrompt.PromptInfo buildBiometricInfo() {
        // BiometricPrompt requires a negative button text when device credentials are not allowed,
        // and its press arrives as ERROR_NEGATIVE_BUTTON in the callback. The title embeds the app
        // name.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(String.format(
                        getString(R.string.fingerprint_title),
                        getString(R.string.app_name)))
                .setNegativeButtonText(getText(R.string.app_cancel))
                .build();
    }

    /**
     * Callback for OrdersHistoryActivity: opens the main screen and prepares city, vtm and
     * analytics without finishing this activity.
     */
    private void openMainAndClear() {
        MainActivity.launch2(this);
        loadCityAndVtm();
        resetAllCaches();
    }

    /**
     * Sets the analytics user type from the authorization state, then sends device, version,
     * locale, city, vtm, client and auth state; every caller runs loadCityAndVtm just before, so
     * city and vtm are settled first.
     */
    private void resetAllCaches() {
        if (ConfigManager.getInstance().isAuthorized()) {
            Analytics.getInstance().setAuthorizedUser();
        } else {
            Analytics.getInstance().setAnonymousUser();
        }

        Analytics.getInstance().sendDeviceInfo();
        Analytics.getInstance().sendAppVersion();
        Analytics.getInstance().sendLocale();
        Analytics.getInstance().sendCity();
        Analytics.getInstance().sendVtm();
        Analytics.getInstance().sendClient();
        Analytics.getInstance().sendAuthState();
    }

    /**
     * Finds the first vtm with the given key; if its city list lacks the current city, its first
     * city becomes selected, last, confirmed and current. The loop stops at the first key match
     * whether or not anything changed. A null or empty key does nothing.
     */
    private void selectCityForVtm(final String vtmKey) {
        if (vtmKey != null && !vtmKey.isEmpty()) {
            final CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
            for (VtmInfo vtm : (List<VtmInfo>) CityRepository.getInstance().getVtmList()) {
                if (vtm != null && vtmKey.equals(vtm.getKey())) {
                    final List<CityInfo> cities = vtm.getCities();
                    if (cities != null && !cities.isEmpty() && !cities.contains(currentCity)) {
                        final CityInfo cityInfo = cities.get(0);
                        if (cityInfo != null) {
                            CityRepository.getInstance().setSelectedCity(cityInfo);
                            CityRepository.getInstance().setLastCity(cityInfo);
                            CityRepository.getInstance().setCityConfirmed(true);
                            CityRepository.getInstance().setCurrentCity(cityInfo);
                        }
                    }
                    break;
                }
            }
        }
    }

    private void showContentViews() {
        // Uses the views bound in bindViews during onCreate.
        flapView.setVisibility(View.VISIBLE);
        loadProgressBar.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNetworkLost() {
        // Shows the error only if no network is available at this moment.
        if (!isNetworkAvailable()) {
            showNetworkError();
        }
    }

    @Override
    protected void onNetworkAvailable() {
        // When connectivity returns, the error is hidden and the whole load chain restarts from
        // the server check.
        if (isNetworkAvailable()) {
            hideNetworkError();
            startMainFlow();
            showProgress();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Availability is checked again whenever settings return.
        if (requestCode == 128
            || requestCode == 129) {
            // isFingerprintLoginEnabled decides whether a ready sensor also opens the prompt.
            checkBiometric(isFingerprintLoginEnabled());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Network callbacks are registered only while the activity is resumed, paired with the
        // unregister in onPause.
        registerNetworkCallback();
    }

    @Override
    protected void onPause() {
        unregisterNetworkCallback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each dispose helper skips finished subscriptions; the executor cast holds because
        // biometricExecutor comes from newSingleThreadExecutor.
        disposeTimerSubscription();
        disposePendingSubscription();
        disposeLoadSubscription();
        disposeEventSubscription();
        disposeCityChangeSubscription();
        disposeTileSubscription();
        ((ExecutorService) biometricExecutor).shutdown();
        super.onDestroy();
    }

    private void disposeEventSubscription() {
        if (eventSubscription != null && !eventSubscription.isDisposed()) {
            eventSubscription.dispose();
            eventSubscription = null;
        }
    }

    private void disposeCityChangeSubscription() {
        if (cityChangeSubscription != null && !cityChangeSubscription.isDisposed()) {
            cityChangeSubscription.dispose();
            cityChangeSubscription = null;
        }
    }

    @Override
    public void onNavigateBack() {
        super.onNavigateBack();
    }

    /**
     * Takes the first non-null bundle the map yields, makes it current, uses its first address as
     * the departure, marks the status as shown and opens the bundle status screen. Once marked
     * shown, a later startup with the same single bundle takes the third order branch of
     * handleAuthResult instead of resuming again.
     */
    private void resumeOrderBundle() {
        if (!isBundlesEnabled()) {
            return;
        }

        final JaldaToRepository transportManager = JaldaToRepository.getInstance();
        final Map<OrderBundle, ?> bundles = transportManager.getBundleItemsMap();
        if (!bundles.isEmpty()) {
            for (OrderBundle bundle : bundles.keySet()) {
                if (bundle != null) {
                    transportManager.setOrderBundleId(bundle.getId());
                    transportManager.setCurrentOrderBundle(bundle);
                    final List<AddressAfterCreating> addresses = bundle.getAddresses();
                    if (addresses != null && !addresses.isEmpty()) {
                        final AddressAfterCreating firstAddress = addresses.get(0);
                        if (firstAddress != null) {
                            final AddressBeforeCreating departureAddress = new AddressBeforeCreating(firstAddress);
                            OrderManager2.getInstance().setDepartureAddress(departureAddress);
                        }
                    }
                    transportManager.setBundleStatusShown(true);
                    BundlesStatusActivity.start(this);
                    finish();
                    break;
                }
            }
        }
    }
}
