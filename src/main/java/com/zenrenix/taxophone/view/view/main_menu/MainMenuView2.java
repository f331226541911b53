package com.zenrenix.taxophone.view.view.main_menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;

import java.util.ArrayList;
import java.util.List;

import app.jaldato.JaldaToRepository;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import app.jaldato.ui.JaldaToRequestView;
import app.ui.adapters.CrewTypeAdapter;
import app.ui.adapters.JaldaToAdapter;
import app.ui.adapters.MainMenuPagerAdapter;
import app.ui.adapters.StopAdapter;
import app.ui.base.OverscrollDisabledLayout;
import crewtypes.CrewTypeManager;
import events.OrderEvent;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import listeners.MainScreenListener;
import orders.OrderManager2;
import payment.PaymentManager;
import routes.RouteManager;
import types.AddressType;
import types.DisplayingType;
import types.MenuSection;

/**
 * The main screen's bottom menu: the crew types row, the tabs with the order button, and a card
 * above them that shows the step being worked on (an address, the payment and requirements pages,
 * bonuses, a promo code, special transport, the stops of a bus route). The screen sets the step
 * through setDisplayingType / dispatchOrderEvent and hears what the user does through
 * {@link MainMenuListener}; the card's expanded/collapsed state goes to {@link PanelStateListener}.
 */
public class MainMenuView2 extends OverscrollDisabledLayout implements
        MenuTabsAndButtonView.MenuListener,
        MainMenuPagerView.PagerListener,
        MainMenuView.MenuSelectRouteListener,
        MenuSelectRequirementsListView.Listener,
        MenuBonusView.BonusChangeListener,
        CrewAuctionView.AuctionListener,
        MenuComboAddressesView.AddressesListener,
        MenuTrackListView.MenuTrackListListener,
        ReferralEditTextView.BonusListener,
        ReferralEditTextView.CodeAddListener,
        CrewTypeAdapter.CrewTypeListener,
        JaldaToAdapter.Listener,
        JaldaToRequestView.JaldaToListener,
        app.jaldato.ui.RequirementListView.Listener {

    /** What the menu asks of the screen that hosts it, on top of the screen-level requests. */
    public interface MainMenuListener extends MainScreenListener {

        void onRefreshRequested();

        void onMenuClosed();

        void onSavedDepartureSelected();

        void onSavedAddressSelected();

        void onDepartureSelectionStarted();

        void onArrivalAddressSelecting();

        void onDestinationAddressSelecting();

        void onDestinationEditRequested();

        void onArrivalAddressRequested();

        void onResetToDeparture();

        void onAddressIndexSelected(AddressIndex index);

        void onAddressChanged(AddressType type, String addressText);

        void onDisplayingTypeChanged();

        void onDisplayingTypeChanged(DisplayingType displayingType);

        void onOrderCancelled();

        void onOrderNowSelected();

        void onOrderInProgress();

        void onOrderProcessingFinished();

        void onOrderAvailabilityChanged();

        void onOrderButtonStateChanged(boolean isOrderButtonEnabled);

        /** The user confirmed the order on the menu: the screen creates it. */
        void onCreateOrderRequested();

        void refreshOrderState();

        void onTaxiSelected();

        void onCrewTypeChanged();

        void onCrewTypesUpdated();

        void onCrewInfoRequested();

        void onCrewTypeAnimated(MenuTabsAndButtonView tabsAndButtonView);

        void onTabsLayoutChanged(MenuTabsAndButtonView view);

        void onMenuHeightChanged();

        void onRouteTransportRequested();

        void onRouteTransportEnabled();

        void onCostUpdateRequested();

        void loadOrderPreliminaryInfo();

        void onPaymentSelectionRequested();

        void onPaymentOptionSelected(boolean requestInvoice, boolean launchAuth);

        void onPaymentAmountChosen(double amount);

        void onPaymentCardsChanged();

        void onAddCardRequested(String url);

        void onFundsFillingRequested();

        void onFamilyRequested();

        void onPhoneAddRequested();

        void onShareLinkRequested();

        boolean checkClientEmail();

        void hideActionButton();

        void animateExpand(View eOverlay, View eInfoCard, View eOrderButton, View[] eExtraCards, View eSpecialButton,
                           View eRepeatedOrder, int overlayTop, int infoHeight,
                           AnimationRunner.AnimationEndListener animationEndListener);

        void animateMenuTransition(View eOverlay, View eInfoCard, View eOrderButton, View[] eExtraCards,
                                   View eSpecialButton, View eRepeatedOrder, int overlayBottom,
                                   AnimationRunner.AnimationEndListener animationEndListener);
    }

    /** Told when the panel has moved to a new state; animate says whether the move was animated. */
    public interface PanelStateListener {
        void onPanelStateChanged(boolean animate);
    }

    /**
     * How long a collapse waits for the screen's animation to report its end before the card is
     * put away anyway (the screen plays no animation for some crew types).
     */
    private static final long COLLAPSE_FALLBACK_MS = 400L;

    private final PublishSubject<Integer> heightMeasureSubject = PublishSubject.create();
    private final List<CrewType> routeCrewTypes = new ArrayList<>();

    private MainMenuListener listener;
    private PanelStateListener panelStateListener;

    // views
    private View overlay;
    private LinearLayout panel;
    private ProgressBar costProgress;
    private ViewGroup contentContainer;
    private TextView placeholder;
    private RecyclerView crewTypesList;
    private EditText invoiceAmountEdit;
    private ViewGroup tabsContainer;
    private MenuTabsAndButtonView tabsAndButtonView;
    private MainMenuPagerView pagerView;
    private MenuBonusView bonusView;
    private CrewAuctionView auctionView;
    private MenuComboAddressesView addressesView;
    private MenuTrackListView trackListView;
    private ReferralEditTextView referralView;
    private RecyclerView jaldaToList;
    private RecyclerView stopsList;
    private CrewTypeAdapter crewTypeAdapter;
    private JaldaToAdapter jaldaToAdapter;
    private JaldaToRequestView jaldaToRequestView;
    private app.ui.adapters.WorkTypeAdapter workTypeAdapter;
    private RecyclerView workTypeList;
    private app.jaldato.ui.RequirementListView workAttrsView;
    /** The vehicle types a bundle may add (the add button's step): the page shown is the one added. */
    private app.jaldato.ui.CrewTypeMenuView crewTypeMenuView;
    @Nullable
    private List workTypes;
    @Nullable
    private Disposable carsDisposable;
    @Nullable
    private Disposable workTypesDisposable;
    private StopAdapter stopAdapter;
    @Nullable
    private ConstraintLayout locationButton;
    @Nullable
    private ConstraintLayout backButton;

    // state
    private DisplayingType displayingType;
    private DisplayingType previousDisplayingType;
    /** Saved by pause and put back by restoreState. */
    private DisplayingType savedDisplayingType;
    private OrderEvent orderEvent = OrderEvent.NOTHING_SELECTED;
    @Nullable
    private MenuSection selectedSection;
    private AddressType editedAddressType = AddressType.DEPARTURE;
    private boolean expanded;
    private boolean collapsePending;
    private boolean hidden;
    private boolean tabsHidden;
    private boolean mainMenuLoaded;
    private boolean interactionEnabled = true;
    private boolean buttonsEnabled = true;
    private boolean loadingState;
    private boolean orderInProgress;
    private boolean costLoading;
    private boolean costLoaded;
    private boolean costError;
    private boolean indeterminateCostState;
    private boolean paymentLocked;
    private boolean auctionMode;
    private boolean needToMeasureView;
    private boolean needToUpdateList;
    private boolean needToLoadRouteTransport;
    private boolean routeTransportVisible;
    private boolean crewSelectionVisible = true;
    private boolean placeholderVisible;
    private boolean openedFromMainScreenButton;
    private boolean switchClicked;
    private boolean addressCheckEnabled = true;
    private boolean myLocationSelected;
    private int lastMeasuredHeight = -1;
    private final Runnable collapseFallback = this::finishCollapse;

    public MainMenuView2(Context context) {
        super(context);
        initViews();
    }

    // ---- set-up ----

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_menu_view, this, true);
        overlay = findViewById(R.id.main_menu_overlay);
        panel = findViewById(R.id.main_menu_panel);
        costProgress = findViewById(R.id.main_menu_cost_progress);
        contentContainer = findViewById(R.id.main_menu_content_container);
        placeholder = findViewById(R.id.main_menu_placeholder);
        crewTypesList = findViewById(R.id.main_menu_crew_types);
        invoiceAmountEdit = findViewById(R.id.main_menu_invoice_amount);
        tabsContainer = findViewById(R.id.main_menu_tabs_container);

        overlay.setOnClickListener(v -> collapse());

        crewTypeAdapter = new CrewTypeAdapter();
        crewTypeAdapter.setContext(getContext());
        crewTypeAdapter.setListener2(this);
        crewTypesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        crewTypesList.setAdapter(crewTypeAdapter);
        disableOverScroll(crewTypesList);

        tabsAndButtonView = new MenuTabsAndButtonView(getContext());
        tabsAndButtonView.setListener(this);
        tabsContainer.addView(tabsAndButtonView);

        pagerView = new MainMenuPagerView(getContext());
        pagerView.setListener(this);
        pagerView.setRequirementsListener(this);
        pagerView.setPaymentOptionsListener(this);

        bonusView = new MenuBonusView(getContext());
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);

        auctionView = new CrewAuctionView(getContext());
        auctionView.setDisplayMode(CrewAuctionView.DisplayMode.MAIN_SCREEN);
        auctionView.setListener(this);

        addressesView = new MenuComboAddressesView(getContext());
        addressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        addressesView.setListener(this);

        trackListView = new MenuTrackListView(getContext());
        trackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);

        referralView = new ReferralEditTextView(getContext(), null);
        referralView.setListener(this);
        referralView.setCodeAddListener(this);

        jaldaToAdapter = new JaldaToAdapter(getContext());
        jaldaToAdapter.setListener(this);
        jaldaToList = newList(jaldaToAdapter);

        jaldaToRequestView = new JaldaToRequestView(getContext());
        jaldaToRequestView.setListener(this);

        // The bundle request's own steps: the kind of work and its attributes.
        workTypeAdapter = new app.ui.adapters.WorkTypeAdapter(getContext());
        workTypeAdapter.setOnItemClickListener(this::onWorkTypeClicked);
        workTypeList = newList(workTypeAdapter);
        workAttrsView = new app.jaldato.ui.RequirementListView(getContext());
        workAttrsView.setListener(this);
        crewTypeMenuView = new app.jaldato.ui.CrewTypeMenuView(getContext());

        stopAdapter = new StopAdapter(getContext());
        stopsList = newList(stopAdapter);

        // Told after the layout pass, since the screen moves its own views in answer.
        panel.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                post(() -> onPanelLaidOut(bottom - top)));
    }

    private RecyclerView newList(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        disableOverScroll(list);
        return list;
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    public void setPanelStateListener(PanelStateListener listener) {
        this.panelStateListener = listener;
    }

    /**
     * Keeps the screen's "my location" button; it follows the menu: hidden while the card is open,
     * and marked while the map sits on the user's location.
     */
    public void attachLocationButton(ConstraintLayout button) {
        this.locationButton = button;
        updateAttachedButtons();
    }

    /** Keeps the screen's "back to the pre-screen" button; it is hidden while the card is open. */
    public void attachBackButton(ConstraintLayout button) {
        this.backButton = button;
        updateAttachedButtons();
    }

    private void updateAttachedButtons() {
        if (locationButton != null) {
            locationButton.setActivated(myLocationSelected);
            locationButton.setVisibility(expanded || hidden ? INVISIBLE : VISIBLE);
        }
        if (backButton != null && (expanded || hidden)) {
            backButton.setVisibility(GONE);
        }
    }

    // ---- the step shown ----

    public DisplayingType getDisplayingType() {
        return displayingType;
    }

    public DisplayingType getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    /**
     * Moves the menu to a step. The card shows the step's panel (or closes when the step has
     * none), the tabs follow, and the screen is told. Setting the step it already shows changes
     * nothing.
     */
    public void setDisplayingType(DisplayingType type) {
        if (type == null || type == displayingType) {
            return;
        }
        previousDisplayingType = displayingType;
        displayingType = type;
        if (hidden && type != DisplayingType.PRE_SCREEN) {
            showMenu();
        }
        switch (type) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                editedAddressType = AddressType.DEPARTURE;
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                editedAddressType = AddressType.ARRIVAL;
                break;
            default:
                break;
        }
        applyOrderEvent(toOrderEvent(type));
        if (listener != null) {
            listener.onDisplayingTypeChanged(type);
            listener.onDisplayingTypeChanged();
        }
    }

    /** Lays the menu out again for the step it shows and tells the screen. */
    public void updateDisplayingType() {
        if (displayingType == null) {
            // Before any step is set the menu shows nothing selected (the map then picks the departure).
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
            return;
        }
        applyOrderEvent(displayingType != null ? toOrderEvent(displayingType) : orderEvent);
        if (listener != null) {
            listener.onDisplayingTypeChanged();
        }
    }

    private static OrderEvent toOrderEvent(DisplayingType type) {
        switch (type) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                return OrderEvent.EDITING_ALL_ADDRESS;
            case SELECTING_CREW_TYPE:
                return OrderEvent.SELECTING_CREW_TYPE;
            case SELECTING_REQUIREMENTS:
                return OrderEvent.SELECTING_REQUIREMENTS;
            case SELECTING_PAYMENT_OPTIONS:
                return OrderEvent.SELECTING_PAYMENT_OPTIONS;
            case SELECTING_PRE_ORDER_TIME:
                return OrderEvent.SELECTING_PRE_ORDER_TIME;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            case BONUS_SELECT:
                return OrderEvent.BONUS_SELECT;
            case BUS_SELECTED:
                return OrderEvent.SELECTING_ROUTE;
            case AUCTION:
                return OrderEvent.AUCTION;
            case NOTHING_SELECTED:
            case PRE_SCREEN:
            default:
                return OrderEvent.NOTHING_SELECTED;
        }
    }

    /** The menu step an order step belongs to; null for steps that live in the tabs only. */
    @Nullable
    private static DisplayingType toDisplayingType(OrderEvent event) {
        switch (event) {
            case NOTHING_SELECTED:
                return DisplayingType.NOTHING_SELECTED;
            case SELECTING_CREW_TYPE:
                return DisplayingType.SELECTING_CREW_TYPE;
            case SELECTING_REQUIREMENTS:
                return DisplayingType.SELECTING_REQUIREMENTS;
            case SELECTING_PAYMENT_OPTIONS:
                return DisplayingType.SELECTING_PAYMENT_OPTIONS;
            case SELECTING_PRE_ORDER_TIME:
                return DisplayingType.SELECTING_PRE_ORDER_TIME;
            case BONUS_SELECT:
                return DisplayingType.BONUS_SELECT;
            case AUCTION:
                return DisplayingType.AUCTION;
            case SELECTING_ROUTE:
                return DisplayingType.BUS_SELECTED;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS;
            default:
                return null;
        }
    }

    /**
     * Shows an order step on the menu: the tabs switch to it and the card shows its panel. The
     * menu step follows when the order step has one.
     */
    public void dispatchOrderEvent(OrderEvent event) {
        if (event == null) {
            return;
        }
        DisplayingType type = toDisplayingType(event);
        if (type != null && type != displayingType) {
            previousDisplayingType = displayingType;
            displayingType = type;
            if (listener != null) {
                listener.onDisplayingTypeChanged(type);
            }
        }
        applyOrderEvent(event);
        if (listener != null) {
            listener.onDisplayingTypeChanged();
        }
    }

    /** Opens the order card on a step. */
    public void open(OrderEvent event) {
        selectedSection = MenuSection.ORDER;
        dispatchOrderEvent(event);
        expand();
    }

    /** Closes the payment step and goes back to the plain menu. */
    public void closePaymentOptions() {
        if (orderEvent == OrderEvent.SELECTING_PAYMENT_OPTIONS
                || displayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
            dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
        }
    }

    private void applyOrderEvent(OrderEvent event) {
        orderEvent = event;
        tabsAndButtonView.setDisplayingType(event);
        // The vehicles offered may get more types added (the tabs' add button) when the bundle may be picked by hand.
        CarsForOrderBundle offer = JaldaToRepository.getInstance().getCurrentBundle();
        boolean vehiclesAddable = event == OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                && offer != null && offer.isCanUseManualSelectMode();
        if (vehiclesAddable) {
            tabsAndButtonView.getAdditionalGroup().setVisibility(VISIBLE);
        }
        tabsAndButtonView.setAddTechButtonVisible(vehiclesAddable);
        View content = contentFor(event);
        if (content != null) {
            if (content.getParent() != contentContainer) {
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                contentContainer.removeAllViews();
                contentContainer.addView(content);
            }
            prepareContent(event);
            expand();
        } else if (expanded) {
            collapse();
        }
        tabsAndButtonView.updateAllViews();
        needToMeasureView = true;
    }

    @Nullable
    private View contentFor(OrderEvent event) {
        switch (event) {
            case EDITING_ALL_ADDRESS:
                // One address being chosen gets the address editor, the whole route the list.
                return isSelectingDeparture() || isSelectingArrival() ? addressesView : trackListView;
            case SHOW_STOPS_LIST:
            case SELECTING_ROUTE:
                return stopsList;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                return pagerView;
            case BONUS_SELECT:
                return bonusView;
            case AUCTION:
                return auctionView;
            case CODE_INPUT:
                return referralView;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return jaldaToList;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                return jaldaToRequestView;
            case SELECTING_WORK_TYPE:
                return workTypeList;
            case SELECTING_WORK_ATTRS:
                return workAttrsView;
            case ADDING_SPECIAL_TRANSPORT:
                return crewTypeMenuView;
            default:
                return null;
        }
    }

    /** Fills the panel that is about to show with the current state. */
    private void prepareContent(OrderEvent event) {
        switch (event) {
            case EDITING_ALL_ADDRESS:
                if (isSelectingDeparture() || isSelectingArrival()) {
                    addressesView.setDisplayType(comboTypeFor(editedAddressType));
                    addressesView.reloadAddresses(false);
                    addressesView.onContentReady();
                    // The editor fills its inputs only once laid out: again after this pass.
                    addressesView.post(addressesView::onContentReady);
                } else {
                    trackListView.onContentReady();
                }
                break;
            case SHOW_STOPS_LIST:
            case SELECTING_ROUTE:
                showSelectedRouteStops();
                break;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                pagerView.setWorkMode(OrderManager2.getInstance().isFullOrderMode()
                        ? MainMenuPagerView.PagerMode.FULL : MainMenuPagerView.PagerMode.FAST);
                if (needToUpdateList) {
                    pagerView.markNeedsRebuild();
                    needToUpdateList = false;
                }
                pagerView.onContentReady();
                selectPage(event);
                pagerView.onPagesShown();
                break;
            case BONUS_SELECT:
                bonusView.onContentReady();
                break;
            case AUCTION:
                auctionView.onContentReady();
                break;
            case CODE_INPUT:
                referralView.onContentReady();
                break;
            case SELECTING_WORK_TYPE:
                loadWorkTypes();
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                // Back from a step without a panel (the comment) the request is attached anew, so
                // it shows its state again as it does on each attach.
                if (!expanded) {
                    contentContainer.removeView(jaldaToRequestView);
                    contentContainer.addView(jaldaToRequestView);
                }
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                // The vehicles offered for the request as it is now (its hours may have changed).
                if (carsDisposable != null) {
                    carsDisposable.dispose();
                }
                carsDisposable = JaldaToRepository.getInstance().fetchCarsForOrder()
                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(bundle -> setJaldaToItems(((com.zenrenix.taxophone.provider.special_transport_provider
                                        .models.CarsForOrderBundle) bundle).getTransportItems()),
                                error -> logging.ErrorLogger.getInstance().log((Throwable) error));
                break;
            case SELECTING_WORK_ATTRS:
                workAttrsView.onContentReady();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                crewTypeMenuView.onContentReady();
                break;
            default:
                break;
        }
    }

    /** Payment has the adapter's current page, requirements and pre-order time the left one. */
    private void selectPage(OrderEvent event) {
        MainMenuPagerAdapter adapter = pagerView.getPagerAdapter();
        if (adapter == null) {
            return;
        }
        pagerView.setSelectedPage(event == OrderEvent.SELECTING_PAYMENT_OPTIONS ? adapter.currentPage : adapter.leftPage);
    }

    private static MenuComboAddressesView.DisplayType comboTypeFor(AddressType type) {
        return type == AddressType.ARRIVAL ? MenuComboAddressesView.DisplayType.ARRIVAL
                : MenuComboAddressesView.DisplayType.DEPARTURE;
    }

    public boolean isPreScreen() {
        return displayingType == DisplayingType.PRE_SCREEN;
    }

    public boolean isSelectingDeparture() {
        return displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS
                || displayingType == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED;
    }

    public boolean isSelectingArrival() {
        return displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS
                || displayingType == DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED;
    }

    /** True while the user is choosing a crew type or a crew. */
    public boolean isCrewSelection() {
        return displayingType == DisplayingType.SELECTING_CREW_TYPE
                || orderEvent == OrderEvent.SELECTING_CREW_TYPE || orderEvent == OrderEvent.SELECTING_CREW;
    }

    /** True when the selected crew type is a group of crew types. */
    public boolean isCrewGroupSelected() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return crewType != null && crewType.isSuperGroup();
    }

    // ---- sections ----

    @Nullable
    public MenuSection getSelectedSection() {
        return selectedSection;
    }

    /** True while a section of the menu is open over the main screen. */
    public boolean isMenuOpened() {
        return selectedSection != null;
    }

    /** True while the order card is open. */
    public boolean isOrderMode() {
        return selectedSection == MenuSection.ORDER;
    }

    public void showSection(MenuSection section) {
        selectedSection = section;
        switch (section) {
            case SELECTING_PAYMENT_OPTIONS:
                dispatchOrderEvent(OrderEvent.SELECTING_PAYMENT_OPTIONS);
                break;
            case ADDING_PHONE:
                dispatchOrderEvent(OrderEvent.ADDING_PHONE);
                break;
            case BECOME_DRIVER:
                dispatchOrderEvent(OrderEvent.PARTNER);
                break;
            case ORDER:
            default:
                break;
        }
        expand();
    }

    /** Closes the open section and goes back to the plain menu. */
    public void hideSection() {
        selectedSection = null;
        openedFromMainScreenButton = false;
        dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
        collapse();
        if (listener != null) {
            listener.onMenuClosed();
        }
    }

    // ---- addresses ----

    public void showDepartureSelection() {
        editedAddressType = AddressType.DEPARTURE;
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        showAddressEditor(MenuComboAddressesView.DisplayType.DEPARTURE);
    }

    public void showArrivalSelection() {
        editedAddressType = AddressType.ARRIVAL;
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        showAddressEditor(MenuComboAddressesView.DisplayType.ARRIVAL);
    }

    public void showStopSelection() {
        editedAddressType = AddressType.ARRIVAL;
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        showAddressEditor(MenuComboAddressesView.DisplayType.STOP);
    }

    /** A destination was added: the menu opens the address editor on it. */
    public void onDestinationAdded() {
        showArrivalSelection();
        addressesView.focusAddressInput();
    }

    /** Opens the editor on the address the user picked in the address list. */
    public void selectAddress(AddressIndex index) {
        if (index == null) {
            return;
        }
        if (index.isDeparture()) {
            showDepartureSelection();
        } else {
            OrderManager2.getInstance().selectArrival(index.getIndex());
            showArrivalSelection();
        }
    }

    /** The address input takes the focus; the editor is opened by whoever starts the choice. */
    public void focusAddress(AddressType type) {
        addressesView.focusAddressInput();
    }

    private void showAddressEditor(MenuComboAddressesView.DisplayType displayType) {
        if (orderEvent != OrderEvent.EDITING_ALL_ADDRESS || addressesView.getParent() != contentContainer) {
            applyOrderEvent(OrderEvent.EDITING_ALL_ADDRESS);
        }
        addressesView.setDisplayType(displayType);
        addressesView.reloadAddresses(false);
    }

    /** Re-reads the order's addresses into the address panels. */
    public void refreshAddresses() {
        addressesView.reloadAddresses(true);
        trackListView.onContentReady();
        tabsAndButtonView.updateAllViews();
    }

    /** Empties the address search field of the address editor. */
    public void resetSearchInput() {
        addressesView.reloadAddresses(true);
    }

    public void setAddressCheckEnabled(boolean enabled) {
        this.addressCheckEnabled = enabled;
    }

    public void setScreenHeight(int height) {
        addressesView.setScreenHeight(height);
    }

    public void setMyLocationSelected(boolean selected) {
        this.myLocationSelected = selected;
        updateAttachedButtons();
    }

    /** Location settings were switched on: the map goes to where the user is. */
    public void onLocationResolved() {
        setMyLocationSelected(true);
        if (listener != null) {
            listener.centerOnCurrentLocation();
        }
    }

    // ---- expand / collapse / visibility ----

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        if (expanded) {
            expand();
        } else {
            collapse();
        }
    }

    /** Opens the card above the tabs; the screen animates it. */
    public void expand() {
        if (expanded || contentContainer.getChildCount() == 0) {
            return;
        }
        expanded = true;
        collapsePending = false;
        ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentContainer.setLayoutParams(params);
        contentContainer.setVisibility(VISIBLE);
        int infoHeight = measureContentHeight();
        updateAttachedButtons();
        if (listener != null && isNeedToUseAnimation()) {
            listener.animateExpand(overlay, contentContainer, tabsAndButtonView.getOrderActionButton(), null,
                    tabsAndButtonView.getAuctionControlButton(), null, 0, infoHeight,
                    () -> onPanelMoved(true));
        } else {
            overlay.setVisibility(VISIBLE);
            onPanelMoved(false);
        }
    }

    /** Closes the card; the screen animates it, and the card is put away when that ends. */
    public void collapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        collapsePending = true;
        updateAttachedButtons();
        if (listener != null && isNeedToUseAnimation()) {
            listener.animateMenuTransition(overlay, contentContainer, tabsAndButtonView.getOrderActionButton(), null,
                    tabsAndButtonView.getAuctionControlButton(), null, getHeight(), this::finishCollapse);
            postDelayed(collapseFallback, COLLAPSE_FALLBACK_MS);
        } else {
            finishCollapse();
        }
    }

    private void finishCollapse() {
        if (!collapsePending || expanded) {
            return;
        }
        collapsePending = false;
        overlay.setVisibility(GONE);
        contentContainer.setVisibility(GONE);
        ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentContainer.setLayoutParams(params);
        if (tabsAndButtonView.getOrderActionButton() != null) {
            tabsAndButtonView.getOrderActionButton().setVisibility(VISIBLE);
        }
        onPanelMoved(isNeedToUseAnimation());
    }

    private int measureContentHeight() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        contentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return contentContainer.getMeasuredHeight();
    }

    private void onPanelMoved(boolean animated) {
        needToMeasureView = true;
        if (panelStateListener != null) {
            panelStateListener.onPanelStateChanged(animated);
        }
        requestLayout();
    }

    /** Hides the whole menu while the order is being sent; the next step shown brings it back. */
    public void hideMenu() {
        hidden = true;
        setVisibility(GONE);
        updateAttachedButtons();
    }

    private void showMenu() {
        hidden = false;
        setVisibility(VISIBLE);
        updateAttachedButtons();
    }

    /** The pre-screen shows the crews on the map: the card closes and the tabs go away. */
    public void hideForPreScreen() {
        setDisplayingType(DisplayingType.PRE_SCREEN);
        collapse();
        hideTabs();
    }

    /** The back-to-pre-screen button is showing: the tabs sit under it in pre-screen colours. */
    public void onBackToPreScreenShown() {
        tabsAndButtonView.setBottomBackground(true);
        if (backButton != null && !expanded) {
            backButton.setVisibility(VISIBLE);
        }
        needToMeasureView = true;
        requestLayout();
    }

    public void hideTabs() {
        tabsHidden = true;
        tabsContainer.setVisibility(GONE);
        needToMeasureView = true;
    }

    public void showTabs() {
        tabsHidden = false;
        tabsContainer.setVisibility(VISIBLE);
        tabsAndButtonView.setBottomBackground(isPreScreen());
        tabsAndButtonView.updateAllViews();
        needToMeasureView = true;
    }

    public boolean areTabsHidden() {
        return tabsHidden;
    }

    public MenuTabsAndButtonView getTabsAndButtonView() {
        return tabsAndButtonView;
    }

    /** Lays the menu out again and measures it for the screen. */
    public void updateLayout() {
        needToMeasureView = true;
        requestLayout();
        if (listener != null) {
            listener.onTabsLayoutChanged(tabsAndButtonView);
        }
    }

    /** Puts the menu back as it was before a panel moved it. */
    public void restoreLayout() {
        setTranslationY(0f);
        panel.setTranslationY(0f);
        if (!isPreScreen()) {
            showTabs();
        }
        updateLayout();
    }

    /** Sets the crew types row's visibility (it shows only when the route has a point). */
    public void setCrewSelectionVisible(boolean visible) {
        crewSelectionVisible = visible;
        updateCrewTypesVisibility();
    }

    /** While loading, a placeholder stands where the crew types will be. */
    public void setPlaceholderVisible(boolean visible) {
        placeholderVisible = visible;
        updateCrewTypesVisibility();
    }

    private void updateCrewTypesVisibility() {
        boolean hasCrewTypes = crewTypeAdapter.getItemCount() > 0;
        placeholder.setVisibility(placeholderVisible && !hasCrewTypes ? VISIBLE : GONE);
        crewTypesList.setVisibility(crewSelectionVisible && hasCrewTypes && getSingleHiddenCrewType() == null
                ? VISIBLE : GONE);
        needToMeasureView = true;
    }

    public int getCrewTypeViewHeight() {
        return crewTypesList.getVisibility() == VISIBLE ? crewTypesList.getHeight() : 0;
    }

    /** How much of the screen the menu covers from the bottom. */
    public int getChildViewsHeight() {
        if (getVisibility() != VISIBLE) {
            return 0;
        }
        int height = 0;
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                height += child.getHeight();
            }
        }
        return height;
    }

    /** Gives the menu's height each time it is measured after setNeedToMeasureView(true). */
    public PublishSubject<Integer> getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
        if (needToMeasureView) {
            requestLayout();
        }
    }

    private void onPanelLaidOut(int height) {
        if (!needToMeasureView && height == lastMeasuredHeight) {
            return;
        }
        needToMeasureView = false;
        lastMeasuredHeight = height;
        int covered = getChildViewsHeight();
        heightMeasureSubject.onNext(covered);
        if (listener != null) {
            listener.onMenuHeightChanged();
            listener.onBottomPanelLayoutChanged();
        }
    }

    // ---- interaction ----

    /** While false the menu takes no touches (a request is running). */
    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
        referralView.setInteractionEnabled(enabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !interactionEnabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !interactionEnabled || super.onTouchEvent(event);
    }

    public void setButtonsEnabled(boolean enabled) {
        this.buttonsEnabled = enabled;
        updateButtons();
    }

    /** The order button is usable unless buttons are off, something loads or the order is sent. */
    public void updateButtons() {
        boolean enabled = buttonsEnabled && !loadingState && !orderInProgress;
        tabsAndButtonView.setFooterButtonState(enabled);
        crewTypesList.setEnabled(enabled);
        if (listener != null) {
            listener.onOrderButtonStateChanged(enabled);
        }
    }

    /** Shows that an order request is running: the progress line runs and the buttons wait. */
    public void setLoadingState(boolean loading) {
        this.loadingState = loading;
        updateCostProgress();
        updateButtons();
    }

    public void setOrderInProgress(boolean inProgress) {
        this.orderInProgress = inProgress;
        tabsAndButtonView.setOrderInProgress(inProgress);
        updateButtons();
    }

    /** The order went off: the menu closes its card and goes back to the plain state. */
    public void onOrderStarted() {
        selectedSection = null;
        dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
        collapse();
        setOrderInProgress(true);
    }

    // ---- cost ----

    public void setCostLoading(boolean loading) {
        this.costLoading = loading;
        updateCostProgress();
    }

    public void setCostLoaded(boolean loaded) {
        this.costLoaded = loaded;
        if (loaded) {
            costError = false;
            crewTypeAdapter.notifyDataSetChanged();
        }
        updateCostProgress();
    }

    public void setCostError(boolean error) {
        this.costError = error;
        updateCostProgress();
    }

    /** The cost is known to change but not yet by how much: the progress line runs. */
    public void setIndeterminateCostState(boolean indeterminate) {
        this.indeterminateCostState = indeterminate;
        updateCostProgress();
    }

    /** Shows the last cost on the crew types and the tabs. */
    public void updateCost() {
        crewTypeAdapter.notifyDataSetChanged();
        tabsAndButtonView.updateAllViews();
        updateCostProgress();
    }

    /** Stops the progress line; it runs again on the next loading or indeterminate state. */
    public void hideProgressCost() {
        costProgress.setVisibility(GONE);
    }

    private void updateCostProgress() {
        boolean running = loadingState || (!costError && (costLoading || indeterminateCostState));
        costProgress.setVisibility(running ? VISIBLE : GONE);
    }

    // ---- crew types ----

    /** Fills the crew types row from the cached list (or the route's types in route mode). */
    public void updateCrewTypes() {
        List<CrewType> items = new ArrayList<>();
        if (routeTransportVisible && !routeCrewTypes.isEmpty()) {
            items.addAll(routeCrewTypes);
        } else {
            ListCrewTypes cached = CrewTypeManager.getInstance().getCrewTypes();
            if (cached != null && cached.getCrewTypes() != null) {
                items.addAll(cached.getCrewTypes());
            }
        }
        crewTypeAdapter.setItems(items);
        crewTypeAdapter.setCombinedEnabled(CrewTypeManager.getInstance().isCombined());
        CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
        if (selected != null) {
            // Only the row's mark follows the manager here; with no listener the adapter reports
            // nothing, so the screen is not told of a change it made itself.
            crewTypeAdapter.setListener2(null);
            crewTypeAdapter.selectCrewType(selected, false);
            crewTypeAdapter.setListener2(this);
        }
        crewTypeAdapter.notifyDataSetChanged();
        updateCrewTypesVisibility();
        tabsAndButtonView.updateAllViews();
    }

    public void setRouteCrewTypes(List<CrewType> crewTypes) {
        routeCrewTypes.clear();
        if (crewTypes != null) {
            routeCrewTypes.addAll(crewTypes);
        }
        if (routeTransportVisible) {
            updateCrewTypes();
        }
    }

    /** Selects a crew type on the row as if the user tapped it (the row reports it back). */
    public void selectCrewType(CrewType crewType) {
        if (crewType == null) {
            return;
        }
        crewTypeAdapter.selectCrewType(crewType, false);
        crewTypeAdapter.notifyDataSetChanged();
    }

    public void resetCrewTypes() {
        crewTypeAdapter.reset();
        crewTypeAdapter.notifyDataSetChanged();
    }

    /** The next crew type change comes from the crew types switch, which animates by itself. */
    public void setSwitchClicked(boolean switchClicked) {
        this.switchClicked = switchClicked;
    }

    /** The only crew type when there is just one and it is hidden from the row; otherwise null. */
    @Nullable
    public CrewType getSingleHiddenCrewType() {
        List items = crewTypeAdapter.getItems();
        if (items != null && items.size() == 1) {
            CrewType crewType = (CrewType) items.get(0);
            if (crewType != null && crewType.isHidden()) {
                return crewType;
            }
        }
        return null;
    }

    public void refreshCrews() {
        updateCrewTypes();
        updateCost();
    }

    public void refreshCrewList() {
        crewTypeAdapter.notifyDataSetChanged();
        updateCrewTypesVisibility();
    }

    /** The crew search started: the crew types row waits and the tabs show the crew step. */
    public void onCrewsRequested() {
        tabsAndButtonView.setDisplayingType(OrderEvent.SELECTING_CREW);
        orderEvent = OrderEvent.SELECTING_CREW;
        tabsAndButtonView.updateAllViews();
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        CrewTypeManager.getInstance().setSelectedCrewType(crewType);
        if (listener != null) {
            if (!switchClicked) {
                listener.onCrewTypeAnimated(tabsAndButtonView);
            }
            listener.onCrewTypeChanged();
        }
        switchClicked = false;
        tabsAndButtonView.updateAllViews();
    }

    @Override
    public void onCrewTypeUnselected(CrewType crewType) {
        if (listener != null) {
            listener.onCrewTypeChanged();
        }
        tabsAndButtonView.updateAllViews();
    }

    /** The row drops its old mark before a new type is marked. */
    @Override
    public void onSelectionReset() {
        crewTypeAdapter.notifyDataSetChanged();
    }

    // ---- auction ----

    public void setAuctionMode(boolean auctionMode) {
        this.auctionMode = auctionMode;
        if (auctionMode) {
            tabsAndButtonView.restoreAnimationFlag();
            tabsAndButtonView.refreshAuctionState();
        } else {
            tabsAndButtonView.hideAuctionControlLayout();
        }
    }

    public void resetAuction() {
        auctionMode = false;
        tabsAndButtonView.resetAnimationFlag();
        tabsAndButtonView.hideAuctionControlLayout();
        if (orderEvent == OrderEvent.AUCTION) {
            dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
        }
    }

    // ---- special transport ----

    public void setJaldaToItems(List<TransportItem> items) {
        jaldaToAdapter.setItems(items);
        tabsAndButtonView.updateAllViews();
    }

    /** Leaves special transport: its list empties and its step closes. */
    public void resetJaldaTo() {
        jaldaToAdapter.setItems(null);
        if (displayingType == DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS
                || orderEvent == OrderEvent.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
        }
    }

    @Override
    public void onTransportSelected(TransportItem transportItem) {
        dispatchOrderEvent(OrderEvent.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void onTransportTimeClicked(TransportItem transportItem) {
        dispatchOrderEvent(OrderEvent.SELECTING_PRE_ORDER_TIME);
    }

    // ---- route transport ----

    public void setNeedToLoadRouteTransport(boolean needToLoadRouteTransport) {
        this.needToLoadRouteTransport = needToLoadRouteTransport;
    }

    /** Shows or hides the bus route part; showing it asks the screen to load the routes once. */
    public void setRouteTransportVisible(boolean visible) {
        this.routeTransportVisible = visible;
        if (visible) {
            if (needToLoadRouteTransport && listener != null) {
                needToLoadRouteTransport = false;
                listener.onRouteTransportRequested();
            }
        } else if (orderEvent == OrderEvent.SELECTING_ROUTE || orderEvent == OrderEvent.SHOW_STOPS_LIST) {
            dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
        }
        tabsAndButtonView.updateAllViews();
    }

    /** The routes changed: the stops of the selected route are shown again. */
    public void refreshRoutes() {
        showSelectedRouteStops();
        tabsAndButtonView.updateAllViews();
    }

    /** Lists the stops of the selected route, none without one (the adapter takes no null and tells its list nothing). */
    private void showSelectedRouteStops() {
        Route route = RouteManager.getInstance().getSelectedRoute();
        stopAdapter.setStops(route != null ? route.getStops() : new ArrayList<>());
        stopAdapter.notifyDataSetChanged();
    }

    // ---- bonuses, promo code, invoice ----

    public double getComputedBonusMaxValue() {
        return bonusView.getComputedBonusMaxValue();
    }

    public void setBonusCurrent(double value) {
        bonusView.setBonusCurrent(value);
    }

    /** Stores the bonus sum the bonus panel holds into the payment. */
    public void applyBonus() {
        bonusView.refreshBonusCurrent();
        tabsAndButtonView.updateBonusFooterText();
    }

    public void markMaxBonusUsed() {
        bonusView.selectMaxUsage();
    }

    /** The bonus panel was opened by the screen's bonus button; back closes the whole menu. */
    public void setOpenedFromMainScreenButton(boolean openedFromMainScreenButton) {
        this.openedFromMainScreenButton = openedFromMainScreenButton;
    }

    @Override
    public void onBonusChanged() {
        tabsAndButtonView.updateBonusFooterText();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void onBonusSubmitted() {
        bonusView.applyRoundedValue();
        closeStep();
    }

    @Override
    public void onBonusShown() {
        dispatchOrderEvent(OrderEvent.BONUS_SELECT);
    }

    @Override
    public void onCodeRemoved() {
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void onCodeApplied() {
        closeStep();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    /** The amount typed in the invoice field; 0 when it is empty or not a number. */
    public double getInvoiceRequestValue() {
        String text = invoiceAmountEdit.getText() != null ? invoiceAmountEdit.getText().toString().trim() : "";
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void resetInvoice() {
        invoiceAmountEdit.setText(null);
        invoiceAmountEdit.setVisibility(GONE);
    }

    /** Locks the payment choice (Google Pay is being set up, or the user is not registered). */
    public void setPaymentLocked(boolean locked) {
        this.paymentLocked = locked;
        tabsAndButtonView.updateAllViews();
    }

    /** The cards or payment methods changed: the payment pages are built again. */
    public void reloadPaymentMethods() {
        pagerView.markNeedsRebuild();
        if (orderEvent == OrderEvent.SELECTING_PAYMENT_OPTIONS) {
            prepareContent(orderEvent);
        }
        tabsAndButtonView.updateAllViews();
    }

    public void reloadFamily() {
        reloadPaymentMethods();
        bonusView.onContentReady();
    }

    public void reloadClientInfo() {
        reloadPaymentMethods();
        referralView.onContentReady();
        updateCrewTypes();
    }

    public void refreshTimeZone() {
        MainMenuPagerAdapter adapter = pagerView.getPagerAdapter();
        if (adapter != null) {
            adapter.refreshMenuViews();
        }
        tabsAndButtonView.updateAllViews();
    }

    // ---- refreshing ----

    /** Builds the menu's parts for the current state; the screen calls it once content is ready. */
    @Override
    public void onContentReady() {
        if (displayingType == null) {
            displayingType = DisplayingType.NOTHING_SELECTED;
        }
        updateCrewTypes();
        prepareContent(orderEvent);
        tabsAndButtonView.updateAllViews();
        mainMenuLoaded = crewTypeAdapter.getItemCount() > 0;
        needToMeasureView = true;
        requestLayout();
    }

    public boolean isMainMenuLoaded() {
        return mainMenuLoaded;
    }

    public void refresh() {
        updateCrewTypes();
        updateCost();
        updateButtons();
    }

    /** The order changed: addresses and tabs are shown again. */
    public void update() {
        addressesView.reloadAddresses(false);
        tabsAndButtonView.updateAllViews();
        updateCrewTypesVisibility();
    }

    public void updateViews() {
        tabsAndButtonView.updateAllViews();
    }

    /** Takes the route transport mode over from the route manager and refreshes the row. */
    public void updateState() {
        boolean routeMode = RouteManager.getInstance().isRouteTransportMode();
        if (!routeMode) {
            routeCrewTypes.clear();
        }
        tabsAndButtonView.setBottomBackground(isPreScreen());
        updateCrewTypes();
    }

    public void refreshMenu() {
        refreshAddresses();
        updateCost();
    }

    public void refreshItems() {
        MainMenuPagerAdapter adapter = pagerView.getPagerAdapter();
        if (adapter != null) {
            adapter.refreshAllPages();
        }
        tabsAndButtonView.updateAllViews();
    }

    public void refreshList() {
        MainMenuPagerAdapter adapter = pagerView.getPagerAdapter();
        if (adapter != null) {
            adapter.refreshMenuViews();
        }
    }

    /** The list pages are built again the next time they show (the theme changed). */
    public void setNeedToUpdateList(boolean needToUpdateList) {
        this.needToUpdateList = needToUpdateList;
    }

    // ---- resetting ----

    /** Back to the plain menu: no step, no section, card closed. */
    public void resetState() {
        selectedSection = null;
        openedFromMainScreenButton = false;
        previousDisplayingType = displayingType;
        displayingType = DisplayingType.NOTHING_SELECTED;
        applyOrderEvent(OrderEvent.NOTHING_SELECTED);
        collapse();
    }

    /** resetState, and the menu shows again with its tabs. */
    public void resetMenu() {
        resetState();
        showMenu();
        showTabs();
        updateButtons();
    }

    /** Forgets what the last order set on the menu: auction, bonus sum, invoice, running order. */
    public void resetOrder() {
        resetAuction();
        resetInvoice();
        orderInProgress = false;
        tabsAndButtonView.setOrderInProgress(false);
        loadingState = false;
        updateCostProgress();
        updateButtons();
    }

    /** Empties the rows the menu lists (crew types, special transport). */
    public void clearMenuItems() {
        crewTypeAdapter.setItems(null);
        crewTypeAdapter.notifyDataSetChanged();
        jaldaToAdapter.setItems(null);
        mainMenuLoaded = false;
        updateCrewTypesVisibility();
    }

    // ---- lifecycle ----

    public void pause() {
        savedDisplayingType = displayingType;
        if (pagerView.getPagerAdapter() != null) {
            pagerView.pausePages();
            pagerView.onPagesHidden();
        }
    }

    public void resume() {
        if (pagerView.getPagerAdapter() != null) {
            pagerView.resumePages();
        }
        tabsAndButtonView.updateAllViews();
    }

    /** Puts back the step saved by pause. */
    public void restoreState() {
        if (savedDisplayingType != null && savedDisplayingType != displayingType) {
            setDisplayingType(savedDisplayingType);
        }
        savedDisplayingType = null;
    }

    public void releaseResources() {
        tabsAndButtonView.disposeSubscriptions();
        if (pagerView.getPagerAdapter() != null) {
            pagerView.releasePagers();
        }
        heightMeasureSubject.onComplete();
        removeCallbacks(collapseFallback);
        if (carsDisposable != null) {
            carsDisposable.dispose();
        }
        if (workTypesDisposable != null) {
            workTypesDisposable.dispose();
        }
    }

    /** Back closes what is open on the menu, innermost first; false when nothing was open. */
    public boolean handleBackPressed() {
        if (orderEvent == OrderEvent.BONUS_SELECT && bonusView.consumeBackPress()) {
            return true;
        }
        if (orderEvent == OrderEvent.EDITING_ALL_ADDRESS && trackListView.getParent() != null
                && trackListView.handleBackPress()) {
            return true;
        }
        if (pagerView.getParent() != null && pagerView.getPagerAdapter() != null && pagerView.handleBackPressed()) {
            return true;
        }
        if (jaldaToRequestView.getParent() != null && jaldaToRequestView.handleBack()) {
            return true;
        }
        if (selectedSection != null) {
            hideSection();
            return true;
        }
        if (expanded || orderEvent != OrderEvent.NOTHING_SELECTED) {
            closeStep();
            return true;
        }
        return false;
    }

    /**
     * Leaves the step the card shows: back to the plain menu, or the whole menu closes when the
     * panel was opened by the screen's button.
     */
    private void closeStep() {
        if (openedFromMainScreenButton) {
            hideSection();
        } else {
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
            dispatchOrderEvent(OrderEvent.NOTHING_SELECTED);
        }
    }

    // ---- JaldaToRequestView.JaldaToListener ----

    /** A row of the bundle request asks for its own step (work type, attributes, comment). */
    @Override
    public void onStepSelected(OrderEvent stage) {
        dispatchOrderEvent(stage);
    }

    /** The kinds of work the client may book, loaded once and kept by the repository. */
    private void loadWorkTypes() {
        if (workTypesDisposable != null) {
            workTypesDisposable.dispose();
        }
        workTypesDisposable = JaldaToRepository.getInstance().getWorkTypes()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(types -> {
                    workTypes = (List) types;
                    workTypeAdapter.setItems(workTypes);
                    workTypeAdapter.notifyDataSetChanged();
                }, error -> logging.ErrorLogger.getInstance().log((Throwable) error));
    }

    /** A kind of work chosen: it becomes the request's, with its own hours and attributes. */
    private void onWorkTypeClicked(int position) {
        if (workTypes != null && position < workTypes.size()) {
            JaldaToRepository.getInstance().setSelectedWorkType(
                    (com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType) workTypes.get(position));
            workTypeAdapter.notifyDataSetChanged();
        }
    }

    /** The attributes' step goes back to the request. */
    @Override
    public void onSelectionRequested(OrderEvent requestState) {
        dispatchOrderEvent(requestState);
    }

    /** The bundle request is closed with back: the menu goes back to its plain state. */
    @Override
    public void onConfirmed() {
        closeStep();
    }

    // ---- MenuTabsAndButtonView.MenuListener ----

    @Override
    public void confirmInvoiceAmount() {
        if (invoiceAmountEdit.getVisibility() != VISIBLE) {
            invoiceAmountEdit.setVisibility(VISIBLE);
            invoiceAmountEdit.requestFocus();
            showKeyboard(invoiceAmountEdit);
            return;
        }
        hideKeyboard(invoiceAmountEdit);
        if (listener != null) {
            listener.onPaymentAmountChosen(getInvoiceRequestValue());
        }
    }

    @Override
    public void openOrderDetailsPartner() {
        CrewType crewType = OrderManager2.getInstance().isSuperGroupSelected()
                ? CrewTypeManager.getInstance().getParentCrewType() : CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType == null || TextUtils.isEmpty(crewType.getLinkToPartnerSite())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crewType.getLinkToPartnerSite()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onShowMessage(R.string.main_menu_no_browser);
            }
        }
    }

    @Override
    public void openRouteEditor() {
        dispatchOrderEvent(OrderEvent.SELECTING_ROUTE);
        if (listener != null) {
            listener.onRouteTransportRequested();
        }
    }

    @Override
    public void submitCodeInput() {
        closeStep();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void openAuctionControl() {
        setAuctionMode(true);
        dispatchOrderEvent(OrderEvent.AUCTION);
    }

    @Override
    public void confirmComment() {
        closeStep();
        if (listener != null) {
            listener.refreshOrderState();
        }
    }

    @Override
    public void clearJaldaTo() {
        resetJaldaTo();
    }

    @Override
    public void openFinalStep() {
        requestOrder();
    }

    @Override
    public boolean isAuctionReady() {
        return auctionMode && auctionView.isValidOrEmpty();
    }

    @Override
    public void setCrewTypesEnabled(boolean crewTypesEnabled) {
        crewTypesList.setEnabled(crewTypesEnabled);
        crewTypesList.setAlpha(crewTypesEnabled ? 1f : 0.5f);
    }

    /** The footer on the auction step is its "Done": the price typed is the order's; elsewhere it opens the step. */
    @Override
    public void openAuction() {
        if (orderEvent == OrderEvent.AUCTION) {
            onAmountChanged(auctionView.getValue());
            closeStep();
        } else {
            openAuctionControl();
        }
    }

    // ---- CrewAuctionView.AuctionListener ----

    /** The client's price for the selected crew type; 0 drops it, and the order is not an auction one. */
    @Override
    public void onAmountChanged(double value) {
        PaymentManager.getInstance().setAuction(value > 0);
        PaymentManager.getInstance().setAuctionCost(value);
        tabsAndButtonView.refreshAuctionState();
    }

    @Override
    public void onErrorStateChanged(boolean isError) {
        tabsAndButtonView.updateAllViews();
    }

    /** Back to the tariff: the price is dropped and the step closes. */
    @Override
    public void onCleared() {
        closeStep();
    }

    /** Special transport can be ordered at once once its list has loaded. */
    @Override
    public boolean isFastOrderAvailable() {
        return jaldaToAdapter.getItemCount() > 0 || JaldaToRepository.getInstance().getCurrentBundle() != null;
    }

    @Override
    public void openFastModeEditor() {
        dispatchOrderEvent(OrderEvent.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void showDisplayingType(OrderEvent newType) {
        dispatchOrderEvent(newType);
    }

    @Override
    public void openEditorCancel() {
        closeStep();
    }

    @Override
    public void refreshDisplay() {
        needToMeasureView = true;
        requestLayout();
    }

    @Override
    public void openCombinedOrder() {
        dispatchOrderEvent(OrderEvent.SELECTING_CREW_TYPE);
        if (listener != null) {
            listener.onCrewInfoRequested();
        }
    }

    @Override
    public void openCrewStep() {
        requestOrder();
    }

    @Override
    public void openCarsRequest() {
        dispatchOrderEvent(OrderEvent.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        // A request without its kind of work or hours is not sent: the client is told what is missing.
        int missing = jaldaToRequestView.getValidationErrorRes();
        if (missing != -1) {
            android.widget.Toast.makeText(getContext(), missing, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        requestOrder();
    }

    @Override
    public void prepareJaldaTo() {
        // The footer of the add step: the vehicle type of the page shown joins the bundle.
        crewTypeMenuView.clearSelectedCrewType();
    }

    @Override
    public void openFullModeEditor() {
        dispatchOrderEvent(OrderEvent.EDITING_ALL_ADDRESS);
    }

    /** The footer's "Done" on the bonus step (its only caller): the sum chosen is kept and the step closes. */
    @Override
    public void openBonusEditor() {
        onBonusSubmitted();
    }

    @Override
    public void setPagerState(boolean enabled) {
        pagerView.setScrollable(enabled);
    }

    @Override
    public void confirmAddressEditing() {
        if (addressesView.commitSelection()) {
            closeStep();
        }
    }

    @Override
    public void confirmPhone() {
        closeStep();
        if (listener != null) {
            listener.onPhoneAddRequested();
        }
    }

    @Override
    public boolean isPaymentReady() {
        return !paymentLocked && !costError;
    }

    @Override
    public void openMyOrders() {
        if (listener != null) {
            listener.openCurrentOrders();
        }
    }

    /** The user confirmed the order: the buttons wait and the screen creates it. */
    private void requestOrder() {
        if (listener == null || orderInProgress) {
            return;
        }
        setButtonsEnabled(false);
        listener.onCreateOrderRequested();
    }

    // ---- MainMenuPagerView.PagerListener ----

    @Override
    public void onPageSelected(int currentPage) {
        tabsAndButtonView.updateAllViews();
    }

    @Override
    public void onBackPressed() {
        closeStep();
    }

    // ---- MainMenuView.MenuSelectRouteListener (the payment page) ----

    @Override
    public void onOptionsChanged() {
        tabsAndButtonView.updateAllViews();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void setLoading(boolean state) {
        setLoadingState(state);
    }

    /** The page's bonus row opens the bonus panel. */
    @Override
    public void onBonusClick() {
        dispatchOrderEvent(OrderEvent.BONUS_SELECT);
    }

    @Override
    public void openAuthorization(String url) {
        if (listener != null) {
            listener.onAddCardRequested(url);
        }
    }

    @Override
    public void onAddCard() {
        if (listener != null) {
            listener.onAddCardRequested(null);
        }
    }

    /** The page's promo code row opens the code input. */
    @Override
    public void onCodesClick() {
        dispatchOrderEvent(OrderEvent.CODE_INPUT);
    }

    @Override
    public void onFamilyAccountEdit() {
        if (listener != null) {
            listener.onFamilyRequested();
        }
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        onOptionsChanged();
    }

    @Override
    public void onFinishOrderChanged() {
        tabsAndButtonView.updateAllViews();
    }

    @Override
    public void onRefillBalance() {
        if (listener != null) {
            listener.onFundsFillingRequested();
        }
    }

    // ---- MenuSelectRequirementsListView.Listener ----

    @Override
    public void onPrev() {
        MainMenuPagerAdapter adapter = pagerView.getPagerAdapter();
        if (adapter != null) {
            pagerView.setSelectedPage(adapter.currentPage);
        }
    }

    @Override
    public void onNext() {
        closeStep();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
        // A list that can scroll keeps the vertical swipes; the pager keeps the sideways ones only
        // while the list is at rest.
        pagerView.setScrollable(!canScrollDown && !canScrollUp);
    }

    @Override
    public void onRequirementsUpdated() {
        tabsAndButtonView.updateAllViews();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    // ---- MenuComboAddressesView.AddressesListener ----

    @Override
    public void onAddressChosen() {
        if (listener != null) {
            listener.onAddressChanged(editedAddressType, addressTitle(editedAddressType));
            // The route changed: its cost (and the route the map draws) is reckoned anew.
            listener.loadOrderPreliminaryInfo();
            if (addressCheckEnabled && editedAddressType == AddressType.DEPARTURE) {
                listener.onSavedDepartureSelected();
            }
        }
        tabsAndButtonView.updateAllViews();
    }

    @Override
    public void onProceedToOrder() {
        closeStep();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void onQueryChanged(AddressType direction, String query) {
        editedAddressType = direction != null ? direction : editedAddressType;
        if (listener != null && TextUtils.isEmpty(query)) {
            listener.onAddressChanged(editedAddressType, query);
        }
    }

    @Override
    public void onCloseRequested() {
        closeStep();
    }

    @Override
    public void onShowMapView() {
        collapse();
        if (listener != null) {
            if (editedAddressType == AddressType.ARRIVAL) {
                listener.onArrivalAddressSelecting();
            } else {
                listener.onDepartureSelectionStarted();
            }
        }
    }

    @Override
    public void onAddressRemoved() {
        // The addresses view's favourite button: the favourites open; MainActivity hears of a change (457).
        com.zenrenix.taxophone.ui.favorite.FavoriteActivity.startForResult(getContext());
        refreshAddresses();
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void onCityResolved(CityInfo cityInfo) {
        if (listener != null) {
            listener.onRefreshRequested();
        }
    }

    @Nullable
    private static String addressTitle(AddressType type) {
        OrderManager2 orderManager = OrderManager2.getInstance();
        AddressBeforeCreating address = type == AddressType.ARRIVAL
                ? orderManager.getFirstDestinationAddress() : orderManager.getDepartureAddress();
        return address != null ? address.getTitle() : null;
    }

    // ---- MenuTrackListView.MenuTrackListListener ----

    @Override
    public void closeMenu() {
        closeStep();
    }

    @Override
    public void resetSelection() {
        if (listener != null) {
            listener.onAddressIndexSelected(new AddressIndex(AddressType.DEPARTURE, 0));
        }
    }

    @Override
    public void onDataChanged() {
        if (listener != null) {
            listener.onCostUpdateRequested();
        }
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        hideKeyboard(this);
    }

    @Override
    public void onAddressAdded() {
        if (listener != null) {
            listener.onDestinationEditRequested();
        }
    }

    @Override
    public void showAddressEditor() {
        if (listener != null) {
            listener.onAddressIndexSelected(new AddressIndex(AddressType.ARRIVAL,
                    OrderManager2.getInstance().getSelectedStopIndex()));
        }
    }

    @Override
    public void showEmptyHint() {
        if (listener != null) {
            listener.onShowMessage(R.string.main_menu_route_empty);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(collapseFallback);
        super.onDetachedFromWindow();
    }
}
