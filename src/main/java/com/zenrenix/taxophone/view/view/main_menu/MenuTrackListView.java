/*
 * Shows an order's route addresses in a vertical RecyclerView, lets the user reorder them by
 * dragging, and turns taps into address selection and editor or hint requests for the host. It
 * works in one of two modes set through setDisplayType. For an uncreated order it reads and writes
 * the OrderManager2 uncreated order. For a created order it works through the held UpdatedOrder.
 * onContentReady rebuilds the list for the current mode, onTrackChanged writes the reordered list
 * back, and the host hears about events through MenuTrackListListener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapters.TrackListAdapter;

import app.ui.base.OverscrollDisabledLayout;

import decorations.TopMarginDecoration;

import drag.AddressDragCallback;

import dragdrop.AddressListView;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

public class MenuTrackListView extends OverscrollDisabledLayout implements TrackListAdapter.TrackListListener, AddressListView {
    /**
     * Read once, when the class loads, through the application instance, so the application must
     * already exist by then.
     */
    private static final int TYPE_NAME_MARGIN_TOP = (int) TaxophoneApplication
            .instance().getResources().getDimension(R.dimen.type_name_margin_top);

    /**
     * A single decoration instance is shared by every MenuTrackListView.
     */
    private static final TopMarginDecoration itemDecoration = new TopMarginDecoration(TYPE_NAME_MARGIN_TOP);

    /**
     * Replaced by a fresh copy in onContentReady, and that same list object is handed to the
     * adapter and read back in onTrackChanged.
     */
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private TrackListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchHelper.Callback dragCallback;
    private MenuTrackListListener listener;
    private DisplayType displayType;
    private UpdatedOrder updatedOrder;
    private String orderState;

    public MenuTrackListView(Context context) {
        super(context);
        initViews();
    }

    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The layout is inflated straight into this view, which then acts as the adapter's item
     * listener and drag helper, while AddressDragCallback decides which moves the ItemTouchHelper
     * allows.
     */
    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_list_view, this, true);

        adapter = new TrackListAdapter(getContext());
        adapter.setListener(this);
        adapter.setDragHelper(this);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        adapter.setOnItemClickListener(this::onItemClick);

        // Kept as the base Callback type, but setDisplayType casts it back to AddressDragCallback
        // to pass the mode on.
        dragCallback = new AddressDragCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * A null crew group id is looked up as 0, and an unknown type counts as not a delivery; with
     * no UpdatedOrder the manager's default decides.
     */
    private boolean isDeliveryOrder() {
        if (updatedOrder != null) {
            int crewGroupId =
                    (updatedOrder.getCrewGroupId() != null) ? updatedOrder.getCrewGroupId() : 0;
            CrewType type = CrewTypeManager.getInstance().getCrewType(crewGroupId);

            return ((type != null) && type.isDeliveryType());
        }

        return CrewTypeManager.getInstance().isDeliveryByDefault();
    }

    /**
     * True only for rows strictly between the first and last, so with 4 addresses positions 1 and
     * 2 qualify but 0 and 3 do not.
     */
    private boolean isMiddleIndex(int i) {
        return ((addresses != null)
                && !addresses.isEmpty()
                && (i > 0) && (i < addresses.size() - 1));
    }

    /**
     * Row 0 is the first address and row n maps to arrival index n - 1, so tapping row 2 selects
     * arrival 1.
     */
    private void onItemClick(int position) {
        // In created mode, a non-editable order ignores taps on the first row.
        if ((position == 0) && (displayType == DisplayType.CREATED_ORDER) && !adapter.isOrderEditable()) {
            return;
        }

        if (position == 0) {
            if (listener != null) {
                listener.clearFocus();

                listener.resetSelection();
            }
            if ((displayType == DisplayType.CREATED_ORDER) && adapter.isOrderEditable()) {
                if (updatedOrder != null) {
                    updatedOrder.setSelectedArrivalIndex(-1);
                }

                if (listener != null) listener.resetSelection();
            }
        } else {
            // Uncreated mode selects the arrival in the manager right away, while created mode
            // records it on the UpdatedOrder through setSelectedIndex.
            if (displayType == DisplayType.UNCREATED_ORDER) {
                OrderManager2.getInstance().selectArrival(position - 1);
            } else if (displayType == DisplayType.CREATED_ORDER) {
                setSelectedIndex(position);
            }

            if (listener != null) {
                listener.clearFocus();

                // Only middle rows open the editor, and the last row shows the empty hint instead;
                // in created mode the manager selection is also made only for middle rows.
                if (isMiddleIndex(position)) {
                    if (displayType == DisplayType.CREATED_ORDER) {
                        OrderManager2.getInstance().selectArrival(position - 1);
                    }

                    listener.showAddressEditor();
                } else {
                    listener.showEmptyHint();
                }
            }
        }
    }

    private AddressBeforeCreating getEmptyDestAddress() {
        return new AddressBeforeCreating("");
    }

    /**
     * Returns null when no mode is set, no uncreated order exists, or the created order has no
     * addresses, and onContentReady then leaves the list unchanged.
     */
    private List<AddressBeforeCreating> getWorkingAddresses() {
        List<AddressBeforeCreating> addressList = null;

        if (displayType == DisplayType.UNCREATED_ORDER) {
            UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            if (order != null) {
                addressList = order.getAddresses();
            }
        } else if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                List<AddressAfterCreating> orderAddresses = updatedOrder.getAddresses();

                if ((orderAddresses != null) && !orderAddresses.isEmpty()) {
                    addressList = new ArrayList<>();
                    // Entries with a null or empty title are dropped while being converted, so if
                    // every address is dropped the result is an empty list, not null.
                    for (AddressAfterCreating address : orderAddresses) {
                        if ((address != null)
                                && (address.getTitle() != null)
                                && !address.getTitle().isEmpty()) {
                            addressList.add(new AddressBeforeCreating(address));
                        }
                    }
                }
            }
        }

        return addressList;
    }

    /**
     * Creates the UpdatedOrder on first use from the created order's id and registers it with the
     * manager; with no created order nothing is stored. Row 3 is stored as arrival index 2.
     */
    private void setSelectedIndex(int position) {
        CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();

        if (updatedOrder == null) {
            if (createdOrder != null) {
                updatedOrder = new UpdatedOrder(createdOrder.getOrderId());
                updatedOrder.setSelectedArrivalIndex(position - 1);

                OrderManager2.getInstance().setUpdatedOrder(updatedOrder);
            }
        } else {
            updatedOrder.setSelectedArrivalIndex(position - 1);

            OrderManager2.getInstance().setUpdatedOrder(updatedOrder);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        if (displayType == DisplayType.UNCREATED_ORDER) {
            itemTouchHelper.startDrag(holder);
        } else if ((displayType == DisplayType.CREATED_ORDER)
                && (holder.getLayoutPosition() != 0 || adapter.isOrderEditable())) {
            itemTouchHelper.startDrag(holder);
        }
    }

    @Override
    public void onContentReady() {
        List<AddressBeforeCreating> adrs = getWorkingAddresses();
        if (adrs == null) return;

        addresses = new ArrayList<>(adrs);
        // A created order with only a pickup address gets an empty destination slot
        if ((displayType == DisplayType.CREATED_ORDER)
                && (addresses.size() == 1)
                && OrderManager2.getInstance().isAddButtonEnabled()
                && !isDeliveryOrder()) {
            addresses.add(getEmptyDestAddress());
        }
        // The adapter gets the same list this view keeps, then a full refresh redraws every row.
        adapter.setAddresses(addresses);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAddRequested() {
        if (listener != null) listener.onAddressAdded();
    }

    /**
     * Returns false when there is no listener or the menu is not open, so the caller handles the
     * back press itself.
     */
    public boolean handleBackPress() {
        if ((listener == null) || !isOpened()) {
            return false;
        }

        listener.closeMenu();
        return true;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getOrderState() {
        return orderState;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * The mode is pushed to the adapter and the drag callback as well, so the rows and the allowed
     * drags match the order type.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        if (adapter != null) {
            adapter.setMode(displayType);
        }

        if (dragCallback != null) {
            ((AddressDragCallback) dragCallback).setMode(displayType);
        }
    }

    public void setListener(MenuTrackListListener listener) {
        this.listener = listener;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    @Override
    public void onCreatedOrderChanged() {
        if (listener != null) listener.onDataChanged();
    }

    @Override
    public void onTrackChanged() {
        // The local variable hides the field but holds the same list object.
        List<AddressBeforeCreating> addresses = getAddresses();
        if (displayType == DisplayType.UNCREATED_ORDER) {
            // Uncreated changes are saved through saveState, while created changes are only
            // recorded on the UpdatedOrder when one exists.
            OrderManager2.getInstance().getUncreatedOrder().setAddresses(addresses);
            OrderManager2.getInstance().saveState();
        } else if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setOrderAddresses(addresses);
            }
        }

        // Track state is reset to false after every change, in either mode.
        OrderManager2.getInstance().getTrackState().setValue(Boolean.FALSE);
    }

    /**
     * Chooses where addresses come from and where edits go: the manager's uncreated order or the
     * UpdatedOrder of an existing order.
     */
    public enum DisplayType {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Callbacks for the hosting screen; every call in this view checks for a null listener first.
     */
    public interface MenuTrackListListener {
        void closeMenu();

        void resetSelection();

        void onDataChanged();

        void clearFocus();

        void onAddressAdded();

        void showAddressEditor();

        void showEmptyHint();
    }
}
