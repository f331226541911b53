package com.zenrenix.taxophone.view.activities;

import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.jaldato.JaldaToRepository;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapView2;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import payment.PaymentManager;

import city.CityRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.SingleSource;

import dialogs.BottomDialog;
import dialogs.FundsCallbackHolder;
import dialogs.ListenerContract;
import dialogs.PaymentAuthListener;
import dialogs.SelectionHolder;

import config.AppConfig;

import routes.RouteManager;

import types.AddressType;
import types.DisplayingType;
import mapmodels.MarkerInfo;
import events.OrderEvent;
import display.StopMarkerInfo;

import orders.OrderManager2;

import crewtypes.CrewTypeManager;
import config.ConfigManager;
import promo.PromoCodeManager;
import client.ClientManager;
import logging.ErrorLogger;
import text.ArrayUtils;
import permissions.PermissionListener;

public class MainActivity extends OrderChecksActivity implements MainMenuView2.MainMenuListener, MapView2.MapListener, MapViewTouchableLayer.MapTouchListener, ListenerContract.ContractListener, PaymentAuthListener.Callback, PermissionListener, BottomDialog.DismissListener, SelectionHolder.SelectionListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {

	//МЕНЮ
	private MainMenuView2 mainMenu;
	private ConstraintLayout bottomPanel;
	private ConstraintLayout backToPreScreenLayout;
	private ConstraintLayout bonusesLayout;

	//КАРТА
	private MapView2 mapView;
	private PinView pinView;
	/**
	 * Static, shared across instances of this activity.
	 */
	private static RouteInfo pendingRouteInfo;
	private boolean isOrderCreated;
	private CrewTypesSwitch crewTypesSwitch;
	/**
	 * Static, shared across instances of this activity, and checked before any routing to the
	 * pre-screen.
	 */
	private static boolean autoRouteBlocked;
	private boolean isCrewListShown = false;
	private TextView availableCrewsCountView;

	private View badgeView;
	private TextView costTextView;

	private BottomDialog activeDialog;
	private io.reactivex.rxjava3.disposables.Disposable addressDisposable;
	private io.reactivex.rxjava3.disposables.Disposable departureDisposable;
	private io.reactivex.rxjava3.disposables.Disposable addressRequest;
	private boolean canGeocodeFromMap;
	private Handler geocodeHandler;
	private Runnable geocodeRunnable;
	private Runnable pendingRunnable;
	private Runnable pendingRunnable2;
	private io.reactivex.rxjava3.disposables.Disposable crewDisposable;

	private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

	private FrameLayout fragmentContainer;

	private void setAvailableCrewsButtonBottom(int margin) {
		if (!isOrderSectionVisible()) {
			return;
		}

		// The whole root layout is cloned so that applyTo keeps every other constraint and only
		// this bottom margin changes.
		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(rootLayout);
		constraintSet.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
		constraintSet.applyTo(rootLayout);
	}

	private void disposeRouteSubscriptions() {
		// Fields are nulled after the call, so calling this again does nothing.
		if (addressRequest != null) {
			addressRequest.dispose();
			addressRequest = null;
		}
		if (crewDisposable != null) {
			crewDisposable.dispose();
			crewDisposable = null;
		}
	}

	/**
	 * The map from the previous step is not read. Prices are loaded for the bundle id the
	 * repository currently holds.
	 */
	private static SingleSource requestCrewPrices(JaldaToRepository repository,
										  Map map) {
		return repository.loadOrderDetails(repository.getOrderBundleId()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
	}

	private void refreshIfPending() {
		// A refresh runs when the order manager asks for one or when canGeocodeFromMap is set. The
		// flag is cleared before refreshScreen, so one set flag triggers only one refresh.
		if (!OrderManager2.getInstance().needsRefresh() && !canGeocodeFromMap) {
			return;
		}
		canGeocodeFromMap = false;
		refreshScreen();
	}

	private org.reactivestreams.Publisher subscribeWithTimeout(io.reactivex.rxjava3.core.Flowable observable) {
		return observable.filter(error -> handleOrderSubmissionError(this, (Throwable) error))
				 .delay(3000L, TimeUnit.MILLISECONDS);
	}

	private boolean canUseBonusPayment() {
		OrderManager2 orderManager = OrderManager2.getInstance();
		if (!orderManager.hasPaymentMethod() || !orderManager.allowsBonuses()) {
			if (!isJaldaToAllowed()) {
				return false;
			}
		}
		return true;
	}

	private void resetToNothingSelected() {
		if (mainMenu != null) {
			mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
		}

		if (mapView != null) {
			mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
			mapView.selectAddressType(AddressType.DEPARTURE);
		}

		if (pinView != null) {
			pinView.setPoint(0);
		}
	}

	private void disposeAddressSubscription() {
		if (addressDisposable != null) {
			addressDisposable.dispose();
			addressDisposable = null;
		}
	}

	/**
	 * When there is no VTM info, or its city list is empty, the selected city is returned
	 * unchanged. Otherwise the equal instance from the VTM list is returned, and failing that, the
	 * one from getCities(false).
	 */
	private CityInfo findMatchingCity(CityInfo selected) {
		VtmInfo vtm = CityRepository.getInstance().getVtmInfo();
		if (vtm == null) {
			return selected;
		}

		List vCities = vtm.getCities();
		if (vCities != null && !vCities.isEmpty()) {
			for (CityInfo city : (List<CityInfo>) vCities) {
				if (city != null && city.equals(selected)) {
					return city;
				}
			}
			List cities = CityRepository.getInstance().getCities(false);

			for (CityInfo city : (List<CityInfo>) cities) {
				if (city != null && city.equals(selected)) {
					return city;
				}
			}
		}

		return selected;
	}

	private void resetMainMenu() {
		mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
		mainMenu.refresh();
		mainMenu.setInteractionEnabled(true);
	}

	private void resetPinView() {
		pinView.setGeocodeInProgress(false);
		pinView.refresh();
		pinView.hideProgress();
		geocodeHandler = null;
		geocodeRunnable = null;
	}


	private void resetPinViewWhenReady() {
		// The pin is reset only if it is animating at the time of the call. Otherwise nothing
		// happens.
		if (pinView.isAnimating()) {
			pinView.runAfterAnimation(() -> resetPinView());
		}
	}

	private SingleSource createOrderObservable(PaymentManager manager,
			OrderForCreatingResponse response) {
		return manager.submitOrder()
				.retryWhen(errors -> handleNoRoutesError(this, (io.reactivex.rxjava3.core.Flowable) errors))
				.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
	}

	private boolean hasUsableCrewTypes() {
		ListCrewTypes listCrewTypes = getCrewTypesWithFallback();
		// Usable means the fallback list is non-empty and is not exactly one special-transport
		// type. [special] gives false, while [hidden default, special] or [regular] gives true. A
		// single null entry also counts as usable.
		return listCrewTypes != null
				&& !ArrayUtils.isEmptyList(listCrewTypes.getCrewTypes())
				&& (listCrewTypes.getCrewTypes().size() != 1
				|| listCrewTypes.getCrewTypes().get(0) == null
				|| !((CrewType) listCrewTypes.getCrewTypes().get(0)).isJaldaTo());
	}

	private void startSelectingDeparture() {
		if (mainMenu != null) {
			mainMenu.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
		}

		if (mapView != null) {
			mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
			mapView.selectAddressType(AddressType.DEPARTURE);
		}

		if (pinView != null) {
			pinView.setPoint(0);
		}
	}

	private void disposeDepartureSubscription() {
		if (departureDisposable != null) {
			departureDisposable.dispose();
			departureDisposable = null;
		}
	}

	private PropertyAnimator.AnimationEndListener createShowContentCallback(View finalMenuContent, View viewToShow, PropertyAnimator.AnimationEndListener initialCallback) {
		return () -> {
			showContentView(initialCallback, viewToShow, finalMenuContent);
		};
	}

	private void finishSwitchingCity(List cities) {
		if (mainMenu != null) {
			// The menu reset waits 1000 ms. The crew setup and onOrderStarted below run at once.
			new Handler().postDelayed(() -> resetMainMenu(), 1000);
		}
		finishCrewSelectionSetup();
		mainMenu.onOrderStarted();
	}

	private void enableMainMenuInteraction() {
		if (mainMenu != null) {
			mainMenu.setInteractionEnabled(true);
		}
	}

	private void applyMaxBonus() {
		if (mainMenu != null && PaymentManager.getInstance().getOptions() != null) {
			// The current bonus is set to the computed maximum before applyBonus, and only then
			// marked as max-used.
			double bonusSum = mainMenu.getComputedBonusMaxValue();
			mainMenu.setBonusCurrent(bonusSum);
			mainMenu.applyBonus();
			mainMenu.markMaxBonusUsed();
			mainMenu.refresh();
		}
	}

	private void routeToNextScreen() {
		// Required bus selection is checked first and overrides any promo state or locked route.
		if (CrewTypeManager.getInstance().isBusSelectionRequired()) {
			showBusSelection();
			return;
		}
		if (autoRouteBlocked || PromoCodeManager.getInstance().isPromoActive() || PromoCodeManager.getInstance().isPromoPending()) {
			resetAddressSelection();
			return;
		}
		if (OrderManager2.getInstance().isPreScreenEnabled()) {
			// The pre-screen opens only when no promo is active, no route or crew is locked and
			// special transport is inactive.
			if (PromoCodeManager.getInstance().isPromoActive()
					|| CrewTypeManager.getInstance().hasLockedRoute()
					|| CrewTypeManager.getInstance().hasLockedCrew()
					|| JaldaToRepository.getInstance().isActive()) {
				resetAddressSelection();
				return;
			}
			showPreScreen();
			return;
		}
		resetAddressSelection();
	}

	//обновление блока бонусов
	private void updateBonusesPanel() {
		if(bonusesLayout == null){
			return;
		}
		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
		if(!isBonusAvailable()){
			AnimationUtils2.animateVisibility(bonusesLayout,false,null);
		} else{
			AnimationUtils2.animateVisibility(bonusesLayout,true,null);
			View root = bonusesLayout.findViewById(R.id.bonuses_clickable);
			TaxophoneSwitchView switchView = bonusesLayout.findViewById(R.id.taxophone_checkbox_switch);
			View hint2 =  bonusesLayout.findViewById(R.id.bonuses_back);
			double current = clientInfo != null ? clientInfo.getBonusValue() : 0.0;
			TextView label = bonusesLayout.findViewById(R.id.bonuses_title);
			// setFirstBaselineToTopHeight exists only from API 28.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				label.setFirstBaselineToTopHeight(0);
			}
			root.setOnClickListener(view -> {
				openBonuses(view);
			});
			PaymentManager paymentManager = PaymentManager.getInstance();
			// The switch is disabled when the remaining bonus is in use and exceeds the bonus
			// value, or when the bonus value is zero or less. A null client takes the enabled
			// branch and shows 0.0.
			if ((clientInfo != null && clientInfo.useBonusLeft() && clientInfo.getBonusLeft() > clientInfo.getBonusValue()) || clientInfo != null && clientInfo.getBonusValue() <=0.0) {
				switchView.setEnabled(false);
				switchView.setClickable(false);
				hint2.setEnabled(false);
				hint2.setClickable(false);
				updateBonusesStyle(false);
				switchView.setOnCheckedChangeListener(null);
				if(clientInfo!=null && clientInfo.isTaxophoneCanViewBalance()) {
					label.setText(String.format(paymentManager.getMerchantKey(), current));
					label.setVisibility(View.VISIBLE);
				} else{
					label.setText(null);
					label.setVisibility(View.GONE);
				}
				setBonusesLayoutMode(true);
			} else {
				switchView.setEnabled(true);
				switchView.setClickable(true);
				hint2.setEnabled(true);
				hint2.setClickable(true);
				updateBonusesStyle(true);
				if(clientInfo!=null && clientInfo.isTaxophoneCanViewBalance()) {
					label.setText(String.format(paymentManager.getMerchantKey(), current));
					label.setVisibility(View.VISIBLE);
				} else{
					label.setText(null);
					label.setVisibility(View.GONE);
				}
				switchView.setChecked(hasBonusPayment());
				switchView.setOnCheckedChangeListener(checked -> {
					applyBonusState(paymentManager,checked);
				});
				setBonusesLayoutMode(false);
			}
		}
	}

	private PropertyAnimator.AnimationEndListener createShowContentOnlyCallback(final View viewToHide, final View viewToShow, final PropertyAnimator.AnimationEndListener callback) {
		return () -> {
			showContentViewOnly(callback, viewToShow, viewToHide);
		};
	}

	//обабатчик ошибок экипажей
	private void handleCrewError(Throwable error) {
		// Only the exact message resets special transport. A message starting with "attr error" is
		// shown as it is. Anything else, including a null message, is treated as no crews.
		if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
			showTransportUnavailableDialog();

			mainMenu.resetJaldaTo();
			mainMenu.setInteractionEnabled(true);
		} else {
			if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
				showErrorDialog(error.getMessage());
			} else {
				onCrewsNotAvailable();
			}
		}
	}

	private void refreshCrewFromSettings() {
		selectCrewType(CrewTypeManager.getInstance().getSelectedCrewType());
	}

	private void hideMenuSection() {
		if (mainMenu != null) {
			mainMenu.hideSection();
		}
	}

	/**
	 * The options end with both bonus flags off and a zero sum. applyBonus and refresh run after
	 * the options are changed, so the menu reads the cleared values.
	 */
	private void resetBonusUsage() {
		PaymentOptions options = PaymentManager.getInstance().getOptions();
		if (options != null && mainMenu != null) {
			options.setUseBonus(true);
			mainMenu.setBonusCurrent(0.0);
			options.setUseBonus(false);
			options.setUseBonusMax(false);
			options.setBonusSum(0.0);
			mainMenu.applyBonus();
			mainMenu.refresh();
		}
	}

	private void setBadgeVisibleForCount(int count) {
		// A zero or negative count hides the badge.
		if (count > 0) {
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	// обновлени свитчера или его скрытие если нет других кнопок спец
	private void updateCrewTypesSwitch() {
		if (!ConfigManager.getInstance().isCrewSwitchEnabled()) {
			crewTypesSwitch.setVisibility(View.GONE);
			return;
		}

		CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

		boolean hasSpecial = crewTypeManager.isJaldaToEnabled() && isJaldaToAllowed();
		boolean hasBus = clientInfo != null && clientInfo.isUseRouteTransport();
		// hasUsual is forced true whenever special is off. With no special and no bus the count is
		// 1, so the switch hides. With only bus it is 2, so the switch shows.
		boolean hasUsual = hasUsableCrewTypes() || !hasSpecial;

		int visibleCount = 0;
		if (hasSpecial) {
			visibleCount++;
		}
		if (hasBus) {
			visibleCount++;
		}
		if (hasUsual) {
			visibleCount++;
		}

		// Fewer than two options hide the switch. Its selection and flags are set only on the
		// branch that shows it.
		if (visibleCount < 2) {
			crewTypesSwitch.setVisibility(View.GONE);
		} else {
			CrewTypesSwitch.SwitchMode selected = selectedCrewTypeMode();
			crewTypesSwitch.setSelection(selected);
			crewTypesSwitch.setShowSpec(hasSpecial);
			crewTypesSwitch.setShowBus(hasBus);
			crewTypesSwitch.setShowUsual(hasUsual);
			crewTypesSwitch.setVisibility(View.VISIBLE);
			crewTypesSwitch.refresh();

			// Once the switch has been shown, selectedCrewTypeMode returns BUS in bus mode even
			// when bus selection is still required.
			isOrderCreated = true;
		}
	}

	//выбор режима
	private CrewTypesSwitch.SwitchMode selectedCrewTypeMode() {
		// Bus mode is checked before special transport, so it wins when both are on.
		if(CrewTypeManager.getInstance().isBusMode()) {
			if (isOrderCreated || !CrewTypeManager.getInstance().isBusSelectionRequired()) {
				return CrewTypesSwitch.SwitchMode.BUS;
			}
			else{
				return CrewTypesSwitch.SwitchMode.AUTO;
			}
		}else if(JaldaToRepository.getInstance().isActive()){
			return CrewTypesSwitch.SwitchMode.SPECIAL;
		}else{
			return CrewTypesSwitch.SwitchMode.AUTO;
		}
	}

	private void loadCrewOptions(final boolean jaldaToAvailable) {
		// Nothing is requested when special transport is unavailable. The steps run in this order:
		// create the order, send the bundle orders, then load prices, each starting after the
		// previous one.
		if (jaldaToAvailable) {
			final JaldaToRepository repository = JaldaToRepository.getInstance();
			io.reactivex.rxjava3.disposables.Disposable disposable = repository.createOrder().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
					.flatMap(response -> sendBundleOrders(repository, (CreateOrderBundleResponse) response))
					.flatMap(crewGroups -> requestCrewPrices(repository, (Map) crewGroups))
					.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(costResult -> onCrewPricesLoaded(this, (List) costResult),
							error -> onCrewOptionsError(this, (Throwable) error));
			// This is kept with the screen's other subscriptions rather than in a field of its
			// own.
			disposables.add(disposable);
		}
	}

	private void refreshPinView() {
		pinView.refresh();
	}

	//обновляем главное меню
	private void refreshMainMenuAfterDelay() {
		if (mainMenu != null) {
			mainMenu.refreshCrews();
		}
	}

	private void finishCrewSelectionSetup() {
		OrderManager2.getInstance().setOrderInProgress(true);
		resetToDepartureSelection();
		logCreateOrderClick();
		// Special transport is marked active before the status screen starts, and its data is
		// flagged as not loaded after it.
		JaldaToRepository.getInstance().setActive(true);
		BundlesStatusActivity.start3(this);
		JaldaToRepository.getInstance().setDataLoaded(false);

		if (mapView != null) {
			mapView.setTrackingEnabled(true);
		}
	}

	private void geocodeFromPosition(MapGeoPosition position) {
		if (mapView != null) {
			mapView.setCanGeocodeFromCurrentPosition(true);
			TimeUnit unit = TimeUnit.MILLISECONDS;
			// геокодирование выполняется с задержкой 300 мс до и после начала
			io.reactivex.rxjava3.core.Completable timer = io.reactivex.rxjava3.core.Completable.timer(300L, unit).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> startGeocoding(position)).delay(300L, unit)
					.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
			io.reactivex.rxjava3.functions.Action onComplete = () -> finishGeocoding(position);
			io.reactivex.rxjava3.disposables.Disposable disposable = timer.subscribe(onComplete, ErrorLogger.getInstance()::log);
			disposables.add(disposable);
		}
	}

	private void updateAvailableCrewsCount() {
		if (isOrderSectionVisible()) {
			List crews = filterCrews(AppConfig.getInstance().getAvailableCrews());
			if (crews != null) {
				if (shouldGroupCrews()) {
					List groupedCrews = groupCrews(crews);
					availableCrewsCountView.setText(String.valueOf(groupedCrews.size()));
				} else {
					availableCrewsCountView.setText(String.valueOf(crews.size()));
				}
				// Padding follows the ungrouped count even when the grouped count is displayed.
				// For example, 12 crews in 3 groups show "3" with the narrower micro padding.
				if (crews.size() < 10) {
					int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
					availableCrewsCountView.setPadding(padding, 0, padding, 0);
				} else {
					int padding = (int) getResources().getDimension(R.dimen.micro_margin);
					availableCrewsCountView.setPadding(padding, 0, padding, 0);
				}
			} else {
				// A null list shows "0" and keeps the previous padding.
				availableCrewsCountView.setText("0");
			}
		}
	}

	private ListCrewTypes getCrewTypesWithFallback() {
		// A null list is returned unchanged. A non-null empty list becomes one FakeCrewType with
		// the same timestamp, so callers never get an empty non-null list.
		ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
		if (types != null) {
			if (ArrayUtils.isEmptyList(types.getCrewTypes())) {
				ArrayList<CrewType> list = new ArrayList<>();
				list.add(new FakeCrewType());
				return new ListCrewTypes(types.getTimestamp(), list);
			}
			// A lone special-transport type gets the hidden default type placed before it, but
			// only when special transport is allowed. This gives a two-entry list, which
			// hasUsableCrewTypes then accepts.
			if (types.getCrewTypes().size() == 1) {
				CrewType type = (CrewType) types.getCrewTypes().get(0);
				if (type != null && type.isJaldaTo() && isJaldaToAllowed()) {
					CrewType defaultType = CrewTypeManager.getInstance().getDefaultCrewType(null);
					if (defaultType != null && defaultType.isHidden()) {
						ArrayList<CrewType> list = new ArrayList<>();
						list.add(defaultType);
						list.add(type);
						return new ListCrewTypes(types.getTimestamp(), list);
					}
				}
			}
		}
		return types;
	}

	/**
	 * The Boolean argument is not read.
	 */
	private static MaybeSource observeCrews(Boolean value) {
		return AppConfig.getInstance().getCrewsSubject().toMaybe();
	}

	private void refreshPinIfPreScreen() {
		// The pin refresh is deferred until its animation ends, and only on the map with
		// pre-screen enabled and a departure set.
		if (isMapShown() && OrderManager2.getInstance().isPreScreenEnabled() && OrderManager2.getInstance().getDeparture() != null) {
			pinView.runAfterAnimation(() -> refreshPinView());
		}
	}

	/**
	 * The Boolean argument is not read.
	 */
	private void onCrewSearchStarted(Boolean started) {
		OrderManager2.getInstance().setOrderInProgress(true);
		mainMenu.setInteractionEnabled(true);
		OrderManager2.getInstance().setEditingAddress(false);
		if (activeDialog != null) {
			activeDialog.dismiss();
		}
		resetSearchPanel();
		OrderManager2.getInstance().clearPendingOrder();
		logCreateOrderClick();
		AppConfig.getInstance().setCrewsRequested(true);
		if (mapView != null) {
			mapView.setTrackingEnabled(true);
		}
		if (mainMenu != null) {
			mainMenu.onCrewsRequested();
		}
		SelectCrewActivity.start(this, () -> enableMainMenuInteraction(), () -> hideMenuSection());
		// Crews in the menu are refreshed 1000 ms after the selection screen is started.
		new Handler().postDelayed(() -> refreshMainMenuAfterDelay(), 1000L);
	}

	//обработка выбора остановки на карте
	private void handleStopSelected(MarkerInfo marker) {
		if (marker != null) {
			try {
				// A marker that is not a StopMarkerInfo throws here and is only logged. A null
				// marker or an unknown stop id does nothing.
				StopMarkerInfo stopMarker = (StopMarkerInfo) marker;
				Stop stop = RouteManager.getInstance().findStop(stopMarker.getStopId());
				if (stop != null) {
					RouteManager.getInstance().selectStop(stop);
					if (mainMenu != null) {
						mainMenu.handleEvent(OrderEvent.SHOW_STOPS_LIST);
					}
				}
			} catch (ClassCastException e) {
				ErrorLogger.getInstance().log(e);
			}
		}
	}

	//обновление типа меню и центрирование карты
	private void updateDisplayingState() {
		if (hasDisplayedOrder()) {
			// With a displayed order, the menu type changes only when the map view exists.
			if (mapView != null) {
				if (OrderManager2.getInstance().isPreScreenEnabled()) {
					mainMenu.setDisplayingType(DisplayingType.PRE_SCREEN);
				} else {
					mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
				}
				mapView.refresh();
			}
		} else {
			routeToNextScreen();
		}
	}

	//анимация основного меню
	private void animateBottomMargin(int margin) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
		// Without layout params, neither panel is animated.
		if (layoutParams != null) {
			PropertyAnimator p1 = AnimationUtils.animate(
					bottomPanel, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
					layoutParams.bottomMargin, margin, 100
			);
			// The back-to-pre-screen panel follows the bottom panel only while the order menu is
			// active with the pre-screen enabled. Both use the same 100 ms and target margin.
			if (isOrderMenuActive() && OrderManager2.getInstance().isPreScreenEnabled()) {
				ViewGroup.MarginLayoutParams backParams =
						(ViewGroup.MarginLayoutParams) backToPreScreenLayout.getLayoutParams();
				PropertyAnimator p2 = AnimationUtils.animate(
						backToPreScreenLayout, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
						backParams.bottomMargin, margin, 100
				);
				p2.start2();
			}
			p1.start2();
		}
	}

	private FundsCallbackHolder.Listener createFundsFillingListener() {
		return new FundsCallbackHolder.Listener() {
			@Override
			public void onConfirm() {
				// Both outcomes clear the pending funds request. Only confirming opens funds
				// filling.
				OrderManager2.getInstance().setPendingFundsRequest(null);
				FundsFillingActivity.start(MainActivity.this, null);
			}

			@Override
			public void onCancel() {
				OrderManager2.getInstance().setPendingFundsRequest(null);
			}
		};
	}

	/**
	 * The list argument is not read. Crews are loaded afresh.
	 */
	private MaybeSource reloadCrews(List list) {
		return loadCrews();
	}

	private void applyCrewTypeScreen(CrewType type) {
		// Delivery types open delivery selection. Every other type goes back to departure
		// selection with nothing selected.
		if (type.isDeliveryType()) {
			showDeliverySelection();
		} else {
			resetToNothingSelected();
		}
	}

	//обработка ошибкок при расчете заказа СПЕЦ
	private void onIncorrectRouteAttr(OrderForCreatingResponse.IncorrectAttrException error) {
		// pendingRouteInfo is static, so it is shared by every instance of this activity and
		// outlives this one.
		pendingRouteInfo = error.getData().getRouteInfo();
		crewTypesSwitch.resetSelection();
	}

	private void onCrewTypeChanged(Pair pair) {
		// Changes are ignored while a route is being built.
		if (pair == null || RouteManager.getInstance().isBuildingRoute()) return;
		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

		// pair.first is looked up as the new crew type and pair.second as the previous one.
		CrewType selectedCrew = CrewTypeManager.getInstance().getCrewType((Integer) pair.first);
		// -100 означает тип экипажа клиента
		CrewType previousCrew = ((Integer) pair.second == -100)
				? CrewTypeManager.getInstance().getClientCrewType(clientInfo)
				: CrewTypeManager.getInstance().getCrewType((Integer) pair.second);

		// If either type cannot be found, nothing changes.
		if (selectedCrew == null || previousCrew == null) return;
		// Only a switch from a non-bus type into a bus type clears the bus route. Bus to bus and
		// bus to other keep it.
		if (selectedCrew.isBusType() && !previousCrew.isBusType()) {
			OrderManager2.getInstance().clearBusRoute();
			updatePinVisibility2();
			if (mainMenu != null) {
				mainMenu.refresh();
			}
		}
	}
}
