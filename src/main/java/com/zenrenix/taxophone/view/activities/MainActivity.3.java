package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import accounts.AccountSettings;
import cities.CityManager;
import clients.ClientInfoManager;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewSelectionEvent;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import crewtypes.CrewTypesManager;

import dialogs.AddressDialog;
import dialogs.ChoiceDialog;
import dialogs.ConfirmDialog;
import dialogs.ListDialog;

import types.AddressType;
import types.DisplayingType;
import viewstate.MarkersDisplayingType;
import enums.SelectionState;

import geocoding.GeocodingSettings;

import text.ArrayUtils;
import text.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import location.MapPositionManager;

import logging.ErrorLogger;

import orders.OrderManager;

import payment.PaymentManager;

import promo.PromoCodeManager;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import referral.ReferralConfig;

import repositories.ListDataOrTimeoutRepository;

import app.requirements.RequirementsManager;

import screens.ScreenListener;

import selection.PendingSelection;

import settings.AppSettings;

import app.jaldato.JaldaToRepository;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import org.reactivestreams.Publisher;

/**
 * Контроллер основного экрана приложения.
 */
public class MainActivity extends OrderChecksActivity
        implements MainMenuView.Listener, BaseMapView.Listener, MapViewTouchableLayer.TouchListener,
        ChoiceDialog.Listener, ConfirmDialog.Listener, ScreenListener,
        ListDialog.Listener, AddressDialog.Listener, GpsStateChangeReceiver.Listener, CrewTypesSwitch.Listener {

    private MainMenuView menuView;
    private BaseMapView mapView;
    private PinView pinView;
    private View selectorView;

    /**
     * Container for bonuses layout.
     */
    private ConstraintLayout bonusesLayout;

    private FrameLayout mapContainer;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean animating;
    private boolean arrivalAnimationScheduled = false;
    private boolean menuLocked;

    private boolean firstStart;
    private boolean cityCenterShown;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;

    private static boolean preScreenRequested;

    private Disposable heightMeasureDisposable;

    private GpsStateChangeReceiver gpsStateReceiver;

    public static boolean checkRetryableError(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    public static MaybeSource mapFlagToCompletable(Boolean flag) {
        return toCompletableResult(flag);
    }

    public static CompletableSource mapPendingPayments(PaymentManager paymentManager, List list) {
        return processPendingPayments(paymentManager, list);
    }

    public static void handleLoadError(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
    }

    /**
     * Переключает нижнее меню в состояние, соответствующее изменению заказа.
     */
    private void onOrderChanged(CrewSelectionEvent event) {
        // Only the first matching change flag decides the new state, checked in this order: crew
        // type, pre-order time, payment, departure, arrival, comment. Changes are cleared only
        // when the menu exists, so with a null menu they stay pending.
        if (menuView != null) {
            updateMenu(event);
            if (event.isCrewTypeChanged()) {
                // A crew type change with no requirements leaves the current selection state as it
                // is.
                CrewType type = CrewTypesManager.getInstance().findCrewType(event.getCrewTypeId());
                List requirements = RequirementsManager.getInstance().getRequirements(type);
                if (requirements != null && !requirements.isEmpty()) {
                    if (menuView != null) menuView.setSelectionState(SelectionState.SELECTING_REQUIREMENTS);
                }
            } else if (event.isPreOrderTimeChanged()) {
                if (OrderManager.getInstance().isPreOrderTimeRequired()) {
                    if (menuView != null) menuView.setSelectionState(SelectionState.SELECTING_PRE_ORDER_TIME);
                } else {
                    if (menuView != null) menuView.setSelectionState(SelectionState.NOTHING_SELECTED);
                }
            } else if (event.isPaymentChanged()) {
                if (menuView != null) menuView.setSelectionState(SelectionState.NOTHING_SELECTED);
            } else if (event.isDepartureChanged()) {
                if (menuView != null) menuView.setSelectionState(SelectionState.NOTHING_SELECTED);
            } else if (event.isArrivalChanged()) {
                if (menuView != null) menuView.setSelectionState(SelectionState.NOTHING_SELECTED);
            } else if (event.isCommentChanged()) {
                if (menuView != null) menuView.setSelectionState(SelectionState.NOTHING_SELECTED);
            }
            OrderManager.getInstance().clearChanges();
        }
    }

    private void checkOrders() {
        // The guards run in order and any one ends the check silently. The user must be
        // authorized; crew types must be loaded unless balance is enabled; and no special
        // transport may be active.
        if (!AppSettings.getInstance().isAuthorized()) return;

        if (!AccountSettings.getInstance().isBalanceEnabled() && !CrewTypesManager.getInstance().hasLoadedCrewTypes()) return;

        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        if (jaldaToRepository.isActive()) return;

        String cityUUID = CityManager.getInstance().getCurrentCityUuid();
        setBadgeVisibleForCount((int) ListDataOrTimeoutRepository.getInstance().getCacheAge(cityUUID));

        // Which load runs depends on whether the order section is visible; the two never both run
        // here.
        if (isOrderSectionVisible()) {
            observeCreatedOrders();
        } else {
            loadSavedAddresses();
        }
    }

    private void moveToCityCenter() {
        CityInfo info = CityManager.getInstance().getCurrentCity();
        if (info != null) {
            CityInfo.CityCircle circle = info.getCityCircle();
            if (circle != null && circle.centerExists()) {
                MapGeoPosition cityCenter = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
                // The map moves to the city center only on first start or when location is
                // unavailable. cityCenterShown is set only when that move actually happens. Having
                // no current city, or a city without a center, leaves the map unchanged.
                final boolean moveToCity = firstStart || isLocationUnavailable();
                if (moveToCity) {
                    cityCenterShown = true;
                    MapPositionManager.getInstance().setFollowMyLocation(false);
                    moveMapTo(cityCenter);
                }
            }
        }
    }

    /**
     * Передаёт событие касания контейнеру карты.
     *
     * @param motionEvent событие
     */
    private void dispatchToMapContainer(MotionEvent motionEvent) {
        mapContainer.dispatchTouchEvent(motionEvent);
    }

    private void stopPinAnimation() {
        pinView.stopAnimation();
    }

    private void refreshMenu() {
        menuView.refresh();
    }

    private void hidePinAfterPreScreen() {
        pinView.hidePin(this::onPinHidden);
    }

    private void applyPendingChanges() {
        // A selection reset takes precedence over any pending event. The pending departure and
        // arrival are cleared first so resetSelection does not restore them.
        CrewSelectionEvent event = OrderManager.getInstance().getPendingChanges();
        if (shouldResetSelection()) {
            PendingSelection.getInstance().setDepartureAddress(null);
            PendingSelection.getInstance().setArrivalAddress(null);
            resetSelection();
        } else if (event != null && !event.isEmpty()) {
            onOrderChanged(event);
        } else {
            showDefaultState();
        }
    }

    private void onPreScreenClicked(View view) {
        OrderManager orderManager = OrderManager.getInstance();
        // Used only while the pre-screen is active. The map recenters on the departure only when
        // the departure has coordinates, and the pin is hidden only after its visibility animation
        // ends.
        if (orderManager.isPreScreenActive()) {
            if (menuView != null) menuView.hideForPreScreen();
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                mapView.clearRoute();
                AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
                if (departure != null && departure.withCoordinates()) {
                    MapGeoPosition position = new MapGeoPosition(departure.getLatitude(), departure.getLongitude());
                    mapView.moveTo(position, true);
                }
            }
            ViewAnimator.animateVisibility(pinView, true, this::hidePinAfterPreScreen);
        }
    }

    private void animatePinVisibility() {
        OrderManager orderManager = OrderManager.getInstance();
        ViewAnimator.animateVisibility(pinView, orderManager.hasDepartureAddress(), null);
    }

    private void unlockMenu() {
        menuLocked = false;
    }

    private void updateBonusesConstraints(boolean isLoyaltyTabShowing) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(bonusesLayout);
        if (isLoyaltyTabShowing) {
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END, R.id.bonuses_button, ConstraintSet.END, 0);
        } else {
            // getDimension returns pixels as a float, and the cast drops the fraction; for
            // example, 4.5 becomes 4. When the loyalty tab is shown, the margin is 0 against the
            // button's end.
            int marginDp = (int) getResources().getDimension(R.dimen.smallest_margin);
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END, R.id.barrier, ConstraintSet.START, marginDp);
        }
        constraintSet.applyTo(bonusesLayout);
        // The new constraints are applied first; the layout request then makes them take effect on
        // the next pass.
        bonusesLayout.requestLayout();
    }

    /**
     * Активирует реферальный код, если клиент ещё не использовал ни одного.
     */
    private void checkReferralCode() {
        if (!AppSettings.getInstance().isAuthorized()) return;

        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info == null) return;

        String usedCode = PromoCodeManager.getInstance().getUsedPromoCode();
        ReferralConfig referralConfig = AppSettings.getInstance().getReferralConfig();
        boolean restricted = AppSettings.getInstance().isRestricted();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        // The referral code is activated only when all of these hold: no promo code has been used,
        // the client may use referral codes, has not used another user's code, and has no sharing
        // code, the config is enabled, and the app is not restricted. Failures are logged and
        // never shown to the user.
        if ((usedCode == null || usedCode.isEmpty()) && canUseReferralCodes && !info.isRefCodeFromUsersUsed()
                && (info.getRefCodeForSharing() == null || info.getRefCodeForSharing().isEmpty()) && referralConfig != null
                && referralConfig.isEnabled() && !restricted) {
            Single single = PromoCodeManager.getInstance().activateReferralCode(referralConfig.getCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer consumer = given -> handlePromoCodeResponse(this, (CodeResponse) given);
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            Disposable disposable = single.subscribe(consumer, given -> errorLogger.log((Throwable) given));
            disposables.add(disposable);
        }
    }

    private void subscribeToMenuHeight() {
        Observable observable = menuView.getHeightMeasureSubject()
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = given -> handleHeightMeasured(this, (Integer) given);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        // The handle is kept in its own field as well as in the shared container, so this one
        // subscription can be reached separately.
        heightMeasureDisposable = observable.subscribe(consumer, given -> errorLogger.log((Throwable) given));
        disposables.add(heightMeasureDisposable);
    }

    public static void handleHeightMeasured(MainActivity mainActivity, Integer num) {
        mainActivity.applyBottomPadding(num);
    }

    public static HashMap combineCustomization(Customization customization, TaxiCompanyTimestamped taxiCompanyTimestamped, Boolean bool) {
        return buildCustomizationMap(customization, taxiCompanyTimestamped, bool);
    }

    private void setSelectorEnabled(boolean show) {
        if (selectorView != null) {
            selectorView.setEnabled(show);
            selectorView.setClickable(show);
            selectorView.setFocusable(show);

            View countrySelector = (View) selectorView.getParent();
            if (countrySelector != null) {
                // When disabled, the parent is dimmed to 65% opacity; when enabled, it returns to
                // full opacity.
                countrySelector.setAlpha(show ? 1f : 0.65f);
                countrySelector.setEnabled(!show);
                countrySelector.setClickable(!show);
                countrySelector.setFocusable(!show);
            }
        }
    }

    private void showPinIfHidden() {
        if (pinView != null) {
            boolean shown = pinView.isPinShown();
            if (!shown) {
                pinView.showPin(false);
            }
        }
    }

    private void updatePinState() {
        if (isPreScreenShown()) {
            if (pinView != null) {
                pinView.startBouncing();
            }
        } else {
            if (isPreScreenShown()) {
                if (pinView != null) {
                    pinView.hideAnimated(false, this::animatePinVisibility);
                }
            }
        }
    }

    /**
     * Вызов платежного меню.
     */
    private void onPaymentOptionsClicked(View view) {
        if (menuView != null) menuView.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
    }

    private void moveMapToPosition(MapGeoPosition cityCenter) {
        // Positions without coordinates, and calls made with no map, are ignored.
        if (mapView != null && cityCenter != null && cityCenter.withCoordinates()) {
            mapView.moveTo(cityCenter, true);
        }
    }

    private void showArrivalSelection() {
        if (menuView != null) {
            menuView.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.showAddressMarker(AddressType.ARRIVAL);
        }

        if (pinView != null) {
            // Index 1 matches the arrival address type set on the map just above.
            pinView.setPoint(1);
        }
    }

    private void subscribeToRoutePositions() {
        Observable observable = OrderManager.getInstance().getRoutePositionsSubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = given -> handleRoutePositions(this, (MapGeoPosition[]) given);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = observable.subscribe(consumer, given -> errorLogger.log((Throwable) given));
        disposables.add(disposable);
    }

    public static AddressBeforeCreating mapSuggestionsToAddress(GeoPosition position, List suggestedAddresses) {
        return createAddressFromSuggestion(position, suggestedAddresses);
    }

    /**
     * Оставляет подсказки без координат и подсказки в пределах радиуса поиска от текущей позиции.
     */
    private List filterByRadius(List geoSuggestions, GeoPosition currentPos) {
        // With no usable current position, or with a null or empty list, the input list itself is
        // returned unfiltered. Otherwise a new list is built: null entries are dropped, and
        // entries without coordinates are always kept.
        if (currentPos == null || !currentPos.withCoordinates() || geoSuggestions == null || geoSuggestions.isEmpty()) return geoSuggestions;

        double radius = GeocodingSettings.getInstance().getSearchRadius();
        List<SuggestedAddress> suggestions = new ArrayList<>();
        for (SuggestedAddress suggestedAddress : (List<SuggestedAddress>) geoSuggestions) {
            if (suggestedAddress == null) continue;

            if (!suggestedAddress.withCoordinates()) {
                suggestions.add(suggestedAddress);
                continue;
            }

            // The distance is multiplied by 1000 before the comparison with the search radius. For
            // example, a result of 0.8 becomes 800 and is kept when the radius is 800 or more,
            // since the bound is inclusive.
            double distance = GeoUtils.distance(currentPos.getLatitude(), currentPos.getLongitude(),
                    suggestedAddress.getLatitude(), suggestedAddress.getLongitude()) * 1000d;

            if (distance <= radius) suggestions.add(suggestedAddress);
        }

        return suggestions;
    }

    private void onMenuClicked(View view) {

        // Nothing happens without a menu or when expansion is not allowed.
        if (menuView == null || !canExpandMenu()) {
            return;
        }

        menuView.expand();

        if (isPreScreenShown()) {

            // The pin check is posted 250 ms after expanding the menu and runs on this thread's
            // looper. It re-shows the pin only if it was hidden by then.
            new Handler().postDelayed(this::showPinIfHidden, 250L);

        }
    }

    private void resetPinState() {
        // Clearing the handler and runnable drops the last references to the pending geocode step.
        pinView.setGeocodeInProgress(false);
        pinView.stopAnimation();

        pinView.resetState();
        geocodeHandler = null;
        geocodeRunnable = null;
    }

    private static SingleSource loadPaymentStatus(String orderId, GpayTransaction transaction) {

        return PaymentManager.getInstance()
                .fetchPaymentStatus(orderId);
    }

    private boolean isOnlyJaldaTo() {
        ListCrewTypes crewTypes = CrewTypesManager.getInstance().getCrewTypes();
        // True only for exactly one loaded crew type that is special transport, and only when the
        // switch is enabled and a special transport type resolves.
        if (crewTypes != null && !ArrayUtils.isEmpty(crewTypes.getCrewTypes()) && crewTypes.getCrewTypes().size() == 1) {
            CrewType crewType = (CrewType) crewTypes.getCrewTypes().get(0);
            return crewType != null && crewType.isJaldaTo() && isCrewTypesSwitchEnabled()
                    && CrewTypesManager.getInstance().getJaldaToType(null) != null;
        }
        return false;
    }

    private void updateBonusesVisibility() {
        if (bonusesLayout != null) {
            bonusesLayout.setVisibility(AppSettings.getInstance().isAuthorized()
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    private void subscribeToVtmInfo() {
        Observable observable = CityManager.getInstance().getVtmInfoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer consumer = given -> handleVtmInfo(this, (VtmInfo) given);
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = observable.subscribe(consumer, given -> errorLogger.log((Throwable) given));
        disposables.add(disposable);
    }

    public static Publisher applyTimeout(MainActivity mainActivity, Flowable flowable) {
        return mainActivity.subscribeWithTimeout(flowable);
    }

    public static boolean checkOrderError(MainActivity mainActivity, Throwable e1) {
        return isOrderError(mainActivity, e1);
    }

    public static void handlePromoCodeResponse(MainActivity mainActivity, CodeResponse response) {
        mainActivity.onPromoCodeResponse(response);
    }

    public static boolean checkHandledOrderError(MainActivity mainActivity, Throwable e1) {
        return shouldHandleOrderError(mainActivity, e1);
    }

    private List filterNormalCrews(List crewsList) {
        // Null or empty input is returned as is. Otherwise, null crews and crews whose group has
        // no known or normal crew type are dropped.
        if (ArrayUtils.isEmpty(crewsList)) return crewsList;

        List<CrewInfo> crews = new ArrayList<>();
        for (CrewInfo crewInfo : (List<CrewInfo>) crewsList) {
            if (crewInfo == null) continue;

            CrewType crewType = CrewTypesManager.getInstance().getCrewType(crewInfo.getCrewGroupId());
            if (crewType == null || !crewType.isNormalType()) continue;

            crews.add(crewInfo);
        }

        return crews;
    }

    private void onPinClicked(View view) {
        openAddressSelection();
    }

    private void hidePinAndReset() {
        if (pinView.isPinShown()) {
            // Geocoding is cancelled before the hide starts. The geocode handler and runnable are
            // cleared only once the hide completes; a pin that is not shown is left untouched.
            cancelGeocoding();
            pinView.hidePin(this::resetPinState);
        }
    }

    private static SingleSource registerDevice(DeviceInfo data) {
        return OrderManager.getInstance().registerPaymentDevice()
                .subscribeOn(Schedulers.io());
    }

    private boolean isOnlyHiddenCrewType() {
        // This checks the full crew type list rather than the filtered one. It is true only when
        // that list holds exactly one type and the type is hidden.
        ListCrewTypes types = CrewTypesManager.getInstance().getAllCrewTypes();
        boolean onlyHidden = false;
        if (types != null) {
            List<CrewType> crewTypes = types.getCrewTypes();
            if (crewTypes != null && crewTypes.size() == 1) {
                CrewType type = crewTypes.get(0);
                if (type != null && type.isHidden()) {
                    onlyHidden = true;
                }
            }
        }
        return onlyHidden;
    }

    private void updateBonusesAppearance(boolean active) {
        if (bonusesLayout != null) {
            TextView titleView = (TextView) bonusesLayout.findViewById(R.id.bonuses_title);
            // setFirstBaselineToTopHeight exists only from API 28, so older devices keep the
            // default title offset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                titleView.setFirstBaselineToTopHeight(0);
            }
            ImageView iconView = (ImageView) bonusesLayout.findViewById(R.id.bonus_icon);
            // The icon and title switch together: accent and info colors when active, the history
            // header color for both when inactive.
            if (active) {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main, R.color.accent));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
            } else {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main,
                        R.color.order_history_header_text_color));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
            }
        }
    }

    private void scheduleStartupAction() {
        // The startup action runs once after a 1000 ms delay; any error is logged only.
        Completable completable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Action action = this::onStartupDelayFinished;
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        Disposable disposable = completable.subscribe(action, given -> errorLogger.log((Throwable) given));
        disposables.add(disposable);
    }

    public static void handleIgnoredError(Throwable error) {
        logIgnoredError(error);
    }

    private List filterBySelectedCrewType(List crewsList) {

        CrewType crewType = getSelectedCrewType();
        // With no selected crew type, the list is returned unfiltered. Otherwise only crews whose
        // group id equals the selected type id are kept.
        if (crewsList == null || crewsList.isEmpty() || crewType == null) return crewsList;

        List<CrewInfo> crews = new ArrayList<>();
        for (CrewInfo crewInfo : (List<CrewInfo>) crewsList) {
            if (crewInfo == null) continue;
            if (crewInfo.getCrewGroupId() != crewType.getCrewTypeId()) continue;
            crews.add(crewInfo);
        }

        return crews;

    }

    private void onCurrentOrdersClicked(View view) {
        // The badge is reset before leaving, so it is already cleared when the user comes back.
        OrderManager.getInstance().resetOrdersBadge();
        CurrentOrdersActivity.start(this, getOrdersLaunchSource());
    }

    private void resetPinAfterGeocoding() {
        pinView.setGeocodeInProgress(false);
        pinView.stopAnimation();

        pinView.resetState();
        geocodeHandler = null;
        geocodeRunnable = null;
    }

    private void checkOrderResponse(OrderForCreatingResponse response) throws OrderForCreatingResponse.DriverBusyException,
            OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {

        // Each listed response code shows its dialog before throwing, so the user sees it even if
        // the caller swallows the exception. Any code not listed returns normally, and the caller
        // treats that as success.
        if (response.code == 135) {

            // Incorrect attributes are applied and the route is cleared before throwing. The
            // exception carries the response data only when route info is present; otherwise it
            // carries just the message.
            OrderManager.getInstance().applyIncorrectAttributes(response);
            if (mapView != null) mapView.clearRoute();

            if (response.data != null && response.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(response.data.message, response.data);
            } else if (response.data != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(response.data.message);
            }

        } else if (response.code == 140) {
            // Codes 140 and 122 both end in InsufficientFundsException. They differ only in the
            // first flag passed to the dialog (true for 140, false for 122).
            showInsufficientFundsDialog(true, isCardPayment(), false, getPaymentDialogMode());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (response.code == 122) {
            showInsufficientFundsDialog(false, isCardPayment(), false, getPaymentDialogMode());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (response.code == 112) {
            showDriverBusyDialog();
            throw new OrderForCreatingResponse.DriverBusyException();
        }

    }

    private boolean isPermissionsMissing() {
        int sdk = Build.VERSION.SDK_INT;
        boolean locationPermission1Granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationPermission2Granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean writeExternalStoragePermissionGranted = sdk >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean readExternalStoragePermissionGranted = sdk >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean readImagesPermissionGranted = sdk < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // On API 33 and above, both storage permissions count as granted. Missing location or
        // storage permissions matter only when location is required.
        return (isLocationRequired() && (!locationPermission1Granted || !locationPermission2Granted || !writeExternalStoragePermissionGranted || !readExternalStoragePermissionGranted)) || !readImagesPermissionGranted;
    }

    /**
     * Bus selection uses the departure point (index 0) and hides the pin, while the address marker
     * stays visible on the map.
     */
    private void showBusSelection() {
        if (menuView != null) menuView.setDisplayingType(DisplayingType.BUS_SELECTED);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.showAddressMarker(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    private void unregisterGpsReceiver() {
        // With no registered receiver there is nothing to unregister.
        if (gpsStateReceiver == null) return;
        unregisterReceiver(gpsStateReceiver);
    }

    public static Publisher applyPaymentTimeout(MainActivity mainActivity, Flowable flowable) {
        return mainActivity.withPaymentTimeout(flowable);
    }

    public static void handlePreliminaryInfo(MainActivity mainActivity, OrderPreliminaryInfo orderPreliminaryInfo) {
        mainActivity.onPreliminaryInfo2(orderPreliminaryInfo);
    }

    private void finishWithSettingsResult() {
        // Order state is cleared before the result is set and the activity finishes.
        clearOrderState();
        setResult(1);
        finish();
    }

    private static SingleSource loadBundleMap(JaldaToRepository jaldaToRepository, CreateOrderBundleResponse bundle) {
        return jaldaToRepository.fetchBundleMap()
                .subscribeOn(Schedulers.io());
    }

    private void hidePinAfterGeocoding() {
        if (pinView.isPinShown()) {
            // Same order as hidePinAndReset: cancel first, reset after the hide completes.
            cancelGeocoding();
            pinView.hidePin(this::resetPinAfterGeocoding);
        }
    }

    private static boolean isHandledNetworkError(MainActivity activity, Throwable error) {
        return activity.handleNetworkError(error);
    }

    private boolean shouldShowPreScreen() {
        OrderManager orderManager = OrderManager.getInstance();
        // preScreenRequested is static, so a request survives into later instances of this
        // activity within the same process.
        return orderManager.isPreScreenActive() && (isDepartureSelecting() || preScreenRequested);
    }

}
