/*
 * Holds the departure address row and, under it, the arrival address rows. It sizes itself to a
 * collapsed 60dp with only departure shown, or an expanded 120dp when the order manager reports an
 * arrival address. Resizing happens either at once, by writing layout heights onto the container,
 * this view and sometimes its parent, or through the Listener's animateExpand and animateCollapse,
 * whose end callbacks attach or detach this view as the arrival rows' listener. Events from both
 * address views are passed on to the outer Listener, and setDisplayingType tells the
 * saved-addresses provider which address type is being picked.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.animation_utils.AnimationRunner;

import text.ScreenUtils;

import app.ui.base.OverscrollDisabledLayout;

import app.ui.address.AddressDisplayingType;
import types.AddressType;
import types.DisplayingType;

import orders.OrderManager2;

import analytics.Analytics;

import app.jaldato.JaldaToRepository;

import crewtypes.CrewTypeManager;

/**
 * As the arrival rows' listener, this view is registered only while they are shown; collapsing
 * removes it so their callbacks stop arriving.
 */
public class MenuAddressesView extends OverscrollDisabledLayout implements ArrivalAddressViews.Listener {

    private LinearLayout addressesContainer;
    private AddressView departureAddressView;
    private ArrivalAddressViews arrivalAddressViews;
    /**
     * Must be set through setDisplayingType before setLoading is called, since setLoading calls
     * equals on it.
     */
    private DisplayingType displayingType;
    /**
     * When true, onContentReady skips the immediate expand or collapse and leaves the sizing to
     * adjustHeight's animations.
     */
    private boolean needAnimation = false;

    @Nullable private Listener listener;

    public MenuAddressesView(Context context) {
        super(context);
        initViews();
    }

    private void updateAddressesState(boolean aEnterFromOutOfFocus) {
        // Only the departure row is refreshed here; arrival rows are refreshed or reset separately
        // by the callers.
        departureAddressView.onContentReady();
    }

    private void collapseView() {
        final ArrivalAddressViews lArrivalAddressViews = arrivalAddressViews;
        if (lArrivalAddressViews != null) {
            lArrivalAddressViews.setVisibility(GONE);
            lArrivalAddressViews.setListener(null);
        }
        // The collapsed height of 60dp is converted to pixels once and written to the container,
        // this view and its parent, so that no outer view keeps an expanded height.
        final int lHeight = ScreenUtils.dpToPxInt(60);
        final LinearLayout lAddressesContainer = addressesContainer;
        if (lAddressesContainer != null) {
            final ViewGroup.LayoutParams lParams = lAddressesContainer.getLayoutParams();
            lParams.height = lHeight;
            lAddressesContainer.setLayoutParams(lParams);
        }
        final ViewGroup.LayoutParams lParams = getLayoutParams();
        if (lParams != null) {
            lParams.height = lHeight;
            setLayoutParams(lParams);
            requestLayout();
        }

        final ViewParent lParent = getParent();
        // Unlike expandView, collapsing always resizes a ViewGroup parent, whatever the listener
        // answers for isExpandable.
        if (lParent instanceof ViewGroup) {
            final ViewGroup lParentView = (ViewGroup) lParent;
            final ViewGroup.LayoutParams lParentParams = lParentView.getLayoutParams();
            if (lParentParams != null) {
                lParentParams.height = lHeight;
                lParentView.setLayoutParams(lParentParams);
                lParentView.requestLayout();
            }
        }
    }

    private void initViews() {
        final LayoutInflater lInflater = LayoutInflater.from(getContext());
        final View lView = lInflater.inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);
        addressesContainer = lView.findViewById(R.id.addresses);

        departureAddressView = lView.findViewById(R.id.departure_address_view);
        departureAddressView.setDisplayingType(AddressDisplayingType.DEPARTURE);

        arrivalAddressViews = lView.findViewById(R.id.arrival_address_views);

        // The listener is still null at this point, so the expand or collapse in
        // updateLayoutHeight cannot resize the parent on the expand path.
        updateAddressesState(true);
        bindAddressClickListeners();
        updateLayoutHeight();
    }

    private void bindAddressClickListeners() {
        departureAddressView.setOnAddressClickListener(this::onDepartureAddressClick);
        departureAddressView.setOnEntranceClickListener(this::onEntranceClick);
    }

    private void onDepartureAddressClick(View aView) {
        updateAddressesState(true);
        // Editing the departure sends the arrival rows back to their starting state before the
        // outer listener is told.
        arrivalAddressViews.resetState();
        if (listener != null) {
            listener.onDepartureEdit();
        }
        Analytics.getInstance().logEvent("on_departure_edit", new Bundle());
    }

    private void onEntranceClick(View aView) {
        if (listener != null) {
            listener.onEntranceClick();
        }
    }

    private void attachArrivalListener() {
        arrivalAddressViews.setListener(this);
    }

    private void detachArrivalListener() {
        arrivalAddressViews.setListener(null);
    }

    /**
     * Arrival addresses need the order manager to allow them and a crew type outside a super
     * group. One of these must also hold: a delivery crew, a partner crew with a further step, or
     * special transport that is both on and usable by the client. With no crew type selected, only the
     * special-transport route remains.
     */
    private boolean canShowArrivalAddresses() {
        final JaldaToRepository lJaldaToRepository = JaldaToRepository.getInstance();
        final CrewType lCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        final boolean lIsDeliveryCrew = (lCrewType != null) && lCrewType.isDeliveryType();
        final boolean lIsPartnerCrown = (lCrewType != null) && lCrewType.isPartnerType() &&
                OrderManager2.getInstance().hasNextStep();
        final boolean lIsInSuperGroup = (lCrewType != null) && lCrewType.isInSuperGroup();

        return OrderManager2.getInstance().isArrivalEnabled() && !lIsInSuperGroup &&
                (lIsDeliveryCrew || lIsPartnerCrown || (
                        lJaldaToRepository.isActive() && lJaldaToRepository.canUseJaldaTo()));
    }

    private void expandView() {
        final ArrivalAddressViews lArrivalAddressViews = arrivalAddressViews;
        if (lArrivalAddressViews != null) {
            lArrivalAddressViews.setListener(this);
            lArrivalAddressViews.setVisibility(VISIBLE);
        }
        final LinearLayout lAddressesContainer = addressesContainer;
        if (lAddressesContainer != null) {
            final ViewGroup.LayoutParams lParams = lAddressesContainer.getLayoutParams();
            lParams.height = ScreenUtils.dpToPxInt(120);
            lAddressesContainer.setLayoutParams(lParams);
        }
        final ViewGroup.LayoutParams lParams = getLayoutParams();
        if (lParams != null) {
            lParams.height = ScreenUtils.dpToPxInt(120);
            setLayoutParams(lParams);
            requestLayout();
        }
        // The parent is grown to 120dp only when a listener is set and reports itself expandable;
        // otherwise it keeps its current height.
        final boolean lShouldAdjustParents = (listener != null) && listener.isExpandable();

        if (lShouldAdjustParents) {
            final ViewParent lParent = getParent();
            if (lParent instanceof ViewGroup) {
                final ViewGroup lParentView = (ViewGroup) lParent;
                final ViewGroup.LayoutParams lParentParams = lParentView.getLayoutParams();

                if (lParentParams != null) {
                    lParentParams.height = ScreenUtils.dpToPxInt(120);
                    lParentView.setLayoutParams(lParentParams);
                    lParentView.requestLayout();
                }
            }
        }
    }

    @Override
    public void onListenerDeparture() {
        if (listener != null) {
            listener.onListenerDeparture();
        }
    }

    @Override
    public void onListenerReset() {
        updateAddressesState(false);
        if (listener != null) {
            listener.onListenerReset();
        }
    }

    @Override
    public void onContentReady() {
        // Without animation the size snaps to match the order at once; with animation this step is
        // skipped and adjustHeight does the resizing.
        if (!needAnimation) {
            if (OrderManager2.getInstance().hasArrivalAddress()) {
                expandView();
            } else collapseView();
        }
        if (isViewLaidOut()) {
            if (arrivalAddressViews != null) arrivalAddressViews.onContentReady();
            if (departureAddressView != null) departureAddressView.onContentReady();
            // When laid out, the container height follows the measured departure row rather than
            // the fixed dp values: a 150px row gives 300px with an arrival address and 150px
            // without.
            if ((departureAddressView != null) && (arrivalAddressViews != null)) {
                final int lHeight = departureAddressView.getMeasuredHeight();
                // A height of 0 means the row has not been measured yet, so the container is left
                // alone until a later call.
                if (lHeight != 0 && (addressesContainer != null)) {
                    final ViewGroup.LayoutParams lParams = addressesContainer.getLayoutParams();
                    final boolean lHasArrivalAdress = OrderManager2.getInstance().hasArrivalAddress();
                    lParams.height = lHasArrivalAdress ? 2 * lHeight : lHeight;
                    addressesContainer.setLayoutParams(lParams);
                    addressesContainer.requestLayout();
                }
            }
        }
    }

    /**
     * Switches at once between the expanded and collapsed size from the order's arrival address,
     * with no animation.
     */
    public void updateLayoutHeight() {
        if (OrderManager2.getInstance().hasArrivalAddress()) {
            expandView();
        } else collapseView();
    }

    public void setLoading(boolean aLoading) {
        // The loading indicator goes to the departure row while a departure is being picked, and
        // to the arrival rows in every other displaying type.
        if (displayingType.equals(DisplayingType.SELECTING_DEPARTURE_ADDRESS)) {
            departureAddressView.setLoadingIndicator(aLoading);
        } else {
            arrivalAddressViews.setLoadingIndicator(aLoading);
        }
    }

    public void refreshDeparture() {
        if (departureAddressView != null) departureAddressView.onContentReady();
    }

    @Override
    public void onListenerCancel() {
        // A cancel from the arrival rows reaches the outer listener as onListenerDeparture, the
        // same callback as a departure event.
        if (listener != null) {
            listener.onListenerDeparture();
        }
    }

    public void adjustHeight() {
        // Resizing here depends on the listener to run the animations, so without one the height
        // is left unchanged.
        final boolean lShouldAdjust = listener != null;
        if (!lShouldAdjust) {
            return;
        }
        if (OrderManager2.getInstance().hasArrivalAddress()) {
            final int lMeasuredHeight = getMeasuredHeight();
            final int lToHeight = ScreenUtils.dpToPxInt(120);

            // Expanding is animated only when the view is shorter than 120dp; the arrival listener
            // is attached when the animation ends, so arrival callbacks start only once the rows
            // are fully shown.
            if (lMeasuredHeight < lToHeight) {
                if (listener != null) {
                    listener.animateExpand(arrivalAddressViews, addressesContainer, this,
                            departureAddressView.getDividers(),
                            ScreenUtils.dpToPxInt(60),
                            ScreenUtils.dpToPxInt(120),
                            this::attachArrivalListener);
                }
            }
        } else {
            final int lMeasuredHeight = getMeasuredHeight();
            final int lToHeight = ScreenUtils.dpToPxInt(60);

            // Collapsing starts only when the view is taller than 60dp; the animated collapse is
            // used only when arrival addresses could still be shown, and any other case collapses
            // at once with no animation.
            if (lMeasuredHeight > lToHeight) {
                if (listener != null) {
                    if (canShowArrivalAddresses()) {
                        listener.animateCollapse(arrivalAddressViews, addressesContainer, this,
                                departureAddressView.getDividers(),
                                ScreenUtils.dpToPxInt(60),
                                this::detachArrivalListener);
                    } else {
                        collapseView();
                    }
                }
            }
        }
    }

    @Override
    public void onListenerSelect() {
        if (listener != null) {
            listener.onListenerSelect();
        }
    }

    public void setDisplayingType(DisplayingType aAddressSelectionState) {
        // The provider's address type is set first, so saved addresses offered to the user match
        // the side now being picked.
        displayingType = aAddressSelectionState;

        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS: {
                SavedAddressesProvider.getInstance().setAddressType(AddressType.DEPARTURE);
                updateAddressesState(true);
                // Picking a departure resets the arrival rows, while picking an arrival refreshes
                // them; both cases clear the departure row's loading indicator.
                arrivalAddressViews.resetState();
                departureAddressView.setLoadingIndicator(false);

                break;
            }
            case SELECTING_ARRIVAL_ADDRESS: {
                SavedAddressesProvider.getInstance().setAddressType(AddressType.ARRIVAL);
                updateAddressesState(false);
                arrivalAddressViews.onContentReady();
                departureAddressView.setLoadingIndicator(false);

                break;
            }
            // Any other displaying type only updates the stored field.
            default:
                break;
        }
    }

    public void setListener(@Nullable Listener aListener) {
        listener = aListener;
    }

    public interface Listener {
        void onListenerDeparture();
        void onDepartureEdit();
        void onListenerReset();
        void onListenerSelect();
        void onListenerClose();
        void onEntranceClick();
        boolean isExpandable();
        /**
         * Implementations receive both heights in pixels and call aEndListener, when given, after
         * the animation finishes.
         */
        void animateExpand(final View aSecondPanel, final View aLayout, final View aParent, final View[] aDividers,
                           final int aCollapsedHeight, final int aExpandedHeight, @Nullable final AnimationRunner.AnimationEndListener aEndListener);
        void animateCollapse(final View aSecondPanel, final View aLayout, final View aParent, final View[] aDividers,
                             final int aCollapsedHeight, @Nullable final AnimationRunner.AnimationEndListener aEndListener);
    }

    /**
     * Read by onContentReady, so it must be set before that call to take effect on it.
     */
    public void setNeedAnimation(boolean aNeedAnimation) {
        needAnimation = aNeedAnimation;
    }

    @Override
    public void onListenerClose() {
        // Closing from the arrival rows refreshes the departure row before the outer listener is
        // told.
        updateAddressesState(false);
        if (listener != null) {
            listener.onListenerClose();
        }
    }
}
