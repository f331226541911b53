package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;

import listeners.MainScreenListener;
import types.AddressType;
import types.DisplayingType;

/**
 * The main screen's bottom menu: address, crew type, payment and cost panels. It reports what the
 * user does through {@link MainMenuListener} (the screen implements it) and the panel's
 * expanded/collapsed state through {@link PanelStateListener}.
 */
public class MainMenuView2 extends FrameLayout {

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

    private MainMenuListener listener;
    private PanelStateListener panelStateListener;

    public MainMenuView2(Context context) {
        super(context);
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    public void setPanelStateListener(PanelStateListener listener) {
        this.panelStateListener = listener;
    }
}
