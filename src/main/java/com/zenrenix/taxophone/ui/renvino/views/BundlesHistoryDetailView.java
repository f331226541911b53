/*
 * Shows one bundle read from JaldaToRepository's history item, and writes the order being looked
 * at back to the repository as its last order, state it shares with the hosting activity.
 * showBundle keeps the non-null orders, picks the first order to show, then calls onContentReady
 * to redraw the fields, crew pager, status text, lower part and map. The lower part holds one of
 * two views, crews or requirements, chosen by displayMode and toggled by the attrs button. The map
 * is created on attach and released on detach, so map refreshes do nothing while the view is
 * detached.
 */
package com.zenrenix.taxophone.ui.renvino.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.jaldato.JaldaToRepository;
import app.jaldato.ui.RequirementListView;
import app.ui.base.OverscrollDisabledLayout;
import ixmedex.JaldaToMapController;
import text.DateUtils;

/**
 * One past bundle: a map with its work address and the track of the order looked at, its work
 * type, when it ran and for how long, its address and comment, and below either the crews of its
 * orders (one page an order) or its requirements. The bundle shown is the repository's history
 * item, the order looked at its last order.
 */
public class BundlesHistoryDetailView extends OverscrollDisabledLayout
        implements BundleCrewInfoView.OrderSelectionListener {

    /** What the lower part shows: the crews of the orders, or the requirements. */
    @Keep
    public enum DisplayMode {
        STATE,
        ATTRS
    }

    private final TextView workTypeView;
    private final TextView periodView;
    private final TextView durationView;
    private final TextView addressView;
    private final TextView commentView;
    private final Button attrsButton;
    private final ViewGroup stateContainer;
    private final ViewGroup mapContainer;
    private final BundleCrewInfoView crewInfoView;
    private final RequirementListView requirementsView;

    /**
     * Null while detached, or when createAndConfigureMap returned no map.
     */
    private OrderMapBase mapView;
    /**
     * Never null and holds only non-null orders, so loops over it can call getId and getTrack
     * directly.
     */
    private List<JaldaToOrder> orders = new ArrayList<>();
    /**
     * showItem can reset this to STATE when the bundle has no requirements.
     */
    private DisplayMode displayMode = DisplayMode.STATE;

    public BundlesHistoryDetailView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_detail_view, this, true);
        workTypeView = findViewById(R.id.bundle_history_work_type);
        periodView = findViewById(R.id.bundle_history_period);
        durationView = findViewById(R.id.bundle_history_duration);
        addressView = findViewById(R.id.bundle_history_address);
        commentView = findViewById(R.id.bundle_history_comment);
        attrsButton = findViewById(R.id.bundle_history_attrs_button);
        stateContainer = findViewById(R.id.bundle_history_state_container);
        mapContainer = findViewById(R.id.bundle_history_map_container);

        // Both lower views are built once; only one sits in the state container at a time.
        crewInfoView = new BundleCrewInfoView(context);
        crewInfoView.setListener(this);
        requirementsView = new RequirementListView(context);
        // The button flips the mode: STATE becomes ATTRS, and ATTRS becomes STATE.
        attrsButton.setOnClickListener(v -> setDisplayMode(displayMode == DisplayMode.STATE ? DisplayMode.ATTRS : DisplayMode.STATE));
    }

    /**
     * Shows the repository's history item and the orders it had; the first order with a track
     * (else the first order) becomes the one looked at.
     */
    public void showBundle(List<JaldaToOrder> bundleOrders) {
        // A new list is built rather than clearing the old one, and null orders are dropped.
        orders = new ArrayList<>();
        if (bundleOrders != null) {
            for (JaldaToOrder order : bundleOrders) {
                if (order != null) {
                    orders.add(order);
                }
            }
        }
        // Set before onContentReady, which reads the last order for the status text.
        JaldaToRepository.getInstance().setLastOrder(firstOrderToShow());
        onContentReady();
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Only the lower part and the button text change; the fields and the map are not redrawn.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        showLowerPart();
    }

    @Override
    protected void onContentReady() {
        // showItem runs before showLowerPart, because it may switch ATTRS back to STATE.
        showItem(JaldaToRepository.getInstance().getHistoryItem());
        crewInfoView.setOrders(orders);
        crewInfoView.refreshPager();
        // The page indicator shows only for two or more orders.
        crewInfoView.setIndicatorVisible(orders.size() > 1);
        JaldaToOrder lastOrder = JaldaToRepository.getInstance().getLastOrder();
        // With no last order, for example a bundle with no orders, the no-orders text is shown
        // instead of a status.
        crewInfoView.setStatusText(lastOrder != null ? JaldaToOrder.getStatusString(lastOrder.getState())
                : getContext().getString(R.string.renvino_no_orders));
        showLowerPart();
        refreshMap();
    }

    /** The order paged to becomes the one whose track the map shows. */
    @Override
    public void onOrderSelected(long orderId) {
        // An id that matches no order leaves the status and map unchanged.
        for (JaldaToOrder order : orders) {
            if (order.getId() == orderId) {
                JaldaToRepository.getInstance().setLastOrder(order);
                crewInfoView.setStatusText(JaldaToOrder.getStatusString(order.getState()));
                refreshMap();
                return;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // A new map is made on each attach and placed in the map container.
        mapView = new JaldaToMapController().createAndConfigureMap(getContext(), null);
        if (mapView != null) {
            setContainerView(R.id.bundle_history_map_container, mapView);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the map before dropping its listener and removing it; setting it to null makes
        // refreshMap skip until the next attach.
        if (mapView != null) {
            mapView.hideMarkers();
            mapView.release();
            mapView.setListener(null);
            mapContainer.removeView(mapView);
            mapView = null;
        }
        super.onDetachedFromWindow();
    }

    private void refreshMap() {
        if (mapView != null) {
            mapView.onContentReady();
        }
    }

    /**
     * Example: orders A with no track and B with a track of 3 points give B; if no order has a
     * track, A is returned; with no orders, null.
     */
    private JaldaToOrder firstOrderToShow() {
        for (JaldaToOrder order : orders) {
            // A null track and an empty track both count as no track.
            if (order.getTrack() != null && order.getTrack().length > 0) {
                return order;
            }
        }
        return orders.isEmpty() ? null : orders.get(0);
    }

    private void showItem(BundlesHistoryItem item) {
        // With no item, every field and the attrs button are hidden.
        if (item == null) {
            setTextOrHide(workTypeView, null);
            setTextOrHide(periodView, null);
            setTextOrHide(durationView, null);
            setTextOrHide(addressView, null);
            setTextOrHide(commentView, null);
            attrsButton.setVisibility(GONE);
            return;
        }
        WorkType workType = item.getOrderBundleType();
        setTextOrHide(workTypeView, workType != null && workType.getName() != null
                ? workType.getName() : getContext().getString(R.string.renvino_unknown_work_type));

        Calendar start = item.getStartTime();
        Calendar end = item.getEndTime();
        // Example: start only gives the start text; start and end give "start - end"; with no
        // start the period is hidden, even if an end exists.
        String period = start != null ? DateUtils.formatDateTime(start.getTime()) : null;
        if (period != null && end != null) {
            period = period + " - " + DateUtils.formatDateTime(end.getTime());
        }
        setTextOrHide(periodView, period);

        // A value of 0 or less hides the duration; 3 gives the plural hours string for 3.
        int hours = item.getDuration();
        setTextOrHide(durationView, hours > 0
                ? getResources().getQuantityString(R.plurals.renvino_duration_hours, hours, hours) : null);

        AddressAfterCreating address = item.getAddress();
        setTextOrHide(addressView, address != null ? address.getTmAddress() : null);
        setTextOrHide(commentView, item.getComment());

        // Null or empty requirements hide the button and force crews mode, so such a bundle never
        // shows the requirements view.
        boolean hasRequirements = item.getRequirements() != null && !item.getRequirements().isEmpty();
        attrsButton.setVisibility(hasRequirements ? VISIBLE : GONE);
        if (!hasRequirements && displayMode == DisplayMode.ATTRS) {
            displayMode = DisplayMode.STATE;
        }
    }

    /** Puts the crews or the requirements below, as the mode says. */
    private void showLowerPart() {
        View shown = displayMode == DisplayMode.ATTRS ? requirementsView : crewInfoView;
        // The container changes only when the wanted view is not already its first child, so
        // repeated calls do not re-add it.
        if (stateContainer.getChildCount() == 0 || stateContainer.getChildAt(0) != shown) {
            setContainerView(R.id.bundle_history_state_container, shown);
        }
        // The button label names the mode it will switch to.
        attrsButton.setText(displayMode == DisplayMode.ATTRS ? R.string.renvino_show_crews : R.string.special_transport_request_attrs_hint);
    }

    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        // Null or empty text leaves the view hidden, so no blank row takes space.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
