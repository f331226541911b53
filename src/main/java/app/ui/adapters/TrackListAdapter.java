/*
 * Shows an order's addresses as RecyclerView rows, with the departure first, stops in between and
 * the arrival last; rows can be dragged to reorder and removed. It works in two modes: for an
 * uncreated order, removing and dragging are always on. For a created order, the departure and the
 * buttons depend on flags from OrderManager2. The drag helper calls onItemMove and onItemDismiss
 * through TrackEditListener, while row buttons call onRemoveClick or onAddClick. Each change edits
 * the shared addresses list in place, notifies RecyclerView, and reports to TrackListListener and
 * Analytics. Every bind recomputes a row's role, button, drag handle and interactivity from its
 * position and the list contents.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.AddressPresentationView.AddressType;
import com.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import com.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView.DisplayMode;
import com.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView.WorkMode;
import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView.DisplayType;

import java.util.List;

import recycler.BaseAdapter;
import dragdrop.AddressListView;
import dragdrop.ItemTouchViewHolder;
import dragdrop.TrackEditListener;
import orders.OrderManager;
import orders.OrderManager2;

/**
 * Track list adapter with drag'n'drop mechanism and remove allowed.
 * Supports uncreated and created track list changing.
 */
public class TrackListAdapter extends BaseAdapter implements TrackEditListener {

    /**
     * The same list the caller passed to setAddresses and gets back from getAddressList; edits
     * here change the caller's list. Index 0 is the departure and the last index is the arrival.
     */
    private List<AddressBeforeCreating> addresses;

    /**
     * Optional; every call site checks for null before using it.
     */
    private TrackListAdapter.TrackListListener listener;

    /**
     * Must be set before the user touches a drag handle, because onDragTouch calls it directly.
     */
    private AddressListView dragHelper;

    /**
     * Created lazily by the first onItemSelected, then shared by every holder for the highlighted
     * row.
     */
    private Drawable background;

    /**
     * Read when each holder is constructed and again on every bind.
     */
    private DisplayType mode = DisplayType.UNCREATED_ORDER;

    private Context context;

    private void notifyRemovedFromTrack() {
        // Logged with an empty Bundle; it carries the event name only.
        Analytics.getInstance().logEvent("on_stop_remove_from_track", new Bundle());
    }

    public TrackListAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses;
    }

    public void setMode(DisplayType mode) {
        this.mode = mode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the helper which starts item dragging on touch.
     *
     * @param dragHelper Special view for drag'n'drop processing.
     */
    public void setDragHelper(AddressListView dragHelper) {
        this.dragHelper = dragHelper;
    }

    /**
     * In uncreated mode any position is removed. In created mode a stop or the arrival (position
     * above 0) is always removed, and the departure only when isOrderEditable. For example, a
     * swipe at position 0 on a created order with canUpdateOrder false leaves the list and views
     * untouched.
     */
    @Override
    public void onItemDismiss(int position) {
        // Uncreated order mode just removes address.
        if (mode == DisplayType.UNCREATED_ORDER) {
            addresses.remove(position);
            // Notified after the list shrinks so that getItemCount already matches what
            // RecyclerView expects.
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                // In this mode the named event is logged only when a listener exists, while
                // logStopRemoved below is always logged.
                notifyRemovedFromTrack();
            }
            Analytics.getInstance().logStopRemoved();
        }
        // We can remove departure address if order is editable
        else if (mode == DisplayType.CREATED_ORDER && (position > 0 || isOrderEditable())) {
            addresses.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                // Created-order removals also report onCreatedOrderChanged.
                listener.onCreatedOrderChanged();
            }
            Analytics.getInstance().logStopRemoved();
        }
    }

    /**
     * Moves an address while it is dragged.
     * Departure address could be moved in a created order only if order is editable.
     *
     * @param fromPosition Drag start position.
     * @param toPosition   Drag end position (moved over).
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the element by adjacent swaps so that the rows between shift by one place. For
        // example, in [A,B,C,D] a move from 0 to 2 gives swap(0,1) then [B,A,C,D], and swap(1,2)
        // then [B,C,A,D].
        if (mode == DisplayType.UNCREATED_ORDER) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    java.util.Collections.swap(addresses, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    java.util.Collections.swap(addresses, i, i - 1);
                }
            }

            Analytics.getInstance().logStopMoved();

            // One notifyItemMoved with the original indexes describes the whole chain of swaps
            // above.
            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                listener.onTrackChanged();
                Analytics.getInstance().logEvent("on_stop_move_from_track", new Bundle());
            }
        } else if (mode == DisplayType.CREATED_ORDER && (fromPosition != 0 && toPosition != 0 || isOrderEditable())) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    java.util.Collections.swap(addresses, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    java.util.Collections.swap(addresses, i, i - 1);
                }
            }

            Analytics.getInstance().logStopMoved();

            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                // Unlike dismissal, a move in created mode reports only onTrackChanged.
                listener.onTrackChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        if (addresses != null)
            return addresses.size();

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TrackViewHolder.
        bindAddress((TrackViewHolder) holder, position);
    }

    /**
     * Editability comes solely from OrderManager2.canUpdateOrder. It guards departure removal, the
     * departure drag handle and any move touching position 0.
     */
    public boolean isOrderEditable() {
        OrderManager orderManager = OrderManager.getInstance();
        return OrderManager2.getInstance().canUpdateOrder();
    }

    public List<AddressBeforeCreating> getAddressList() {
        return addresses;
    }

    /**
     * Bind address item to address view
     *
     * @param holder Track address view holder.
     * @param position Current position.
     */
    public void bindAddress(TrackViewHolder holder, int position) {
        // Requires setAddresses to have been called and position to be within range.
        AddressBeforeCreating address = addresses.get(position);
        holder.bind(address, position);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false);

        TrackViewHolder holder = new TrackViewHolder(v);
        return holder;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        private final CompoundSimpleTextView addressView;
        private final ImageButton removeButton;
        private final View backgroundView;
        private final View rootView;

        public TrackViewHolder(View view) {
            super(view);
            addressView = (CompoundSimpleTextView) view.findViewById(R.id.address_item);
            addressView.setDisplayMode(DisplayMode.TRACK_LIST);
            // The mode is read once here, so a holder keeps the work mode that was current when it
            // was created, even if setMode is called later.
            if (mode == DisplayType.CREATED_ORDER) {
                addressView.setWorkMode(WorkMode.CREATED_ORDER);
            } else if (mode == DisplayType.UNCREATED_ORDER) {
                addressView.setWorkMode(WorkMode.UNCREATED_ORDER);
            }
            removeButton = (ImageButton) view.findViewById(R.id.action_button);
            rootView = view.findViewById(R.id.root);
            backgroundView = view.findViewById(R.id.background);
        }

        private Drawable createSelectedBackground() {
            final Resources resources = TaxophoneApplication.instance().getResources();
            final Drawable background = ResourcesCompat.getDrawable(resources,
                    R.drawable.track_address_selected_background, null);
            if (background != null) {
                // Alpha 30 out of 255 gives a faint tint. Because holders share the drawable, the
                // alpha applies wherever it is shown.
                background.setAlpha(30);
                return background;
            }

            // Returns null when the resource cannot be loaded; onItemSelected then leaves the
            // background unchanged.
            return null;
        }

        @Override
        public void onItemClear() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            // Handler() uses the calling thread's looper. After 250 ms it rebinds every row so
            // that role icons, stop indexes and captured click positions match the new order.
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        @Override
        public void onItemSelected() {
            if (background == null) {
                background = createSelectedBackground();
            }

            if (background != null) {
                backgroundView.setBackground(background);
            }
        }

        /**
         * Enables remove button. Dims it when disabled.
         *
         * @param enabled Whether button will be enabled.
         */
        private void setRemoveEnabled(boolean enabled) {
            if (enabled) {
                removeButton.setEnabled(true);
                removeButton.setAlpha(1f);
            } else {
                removeButton.setEnabled(false);
                // A disabled button is dimmed to 40 % opacity as well as made unclickable.
                removeButton.setAlpha(0.4f);
            }
        }

        private boolean isStopPosition(int position) {
            // Any positive position is a stop or the arrival; 0 is the departure.
            return position > 0;
        }

        private View.OnClickListener createAddClickListener() {
            return (view) -> onAddClick(view);
        }

        private View.OnClickListener createRemoveClickListener(int position) {
            // Captures the position at bind time, which is why onRemoveClick checks it against the
            // list bounds again.
            return (view) -> onRemoveClick(position, view);
        }

        /**
         * Updates action button state, visibility and click handler.
         *
         * @param position Address position.
         */
        private void updateButtons(final int position) {
            final boolean isProcessingOrder = OrderManager2.getInstance().isOrderInProgress();
            final boolean canAddStop = OrderManager2.getInstance().isAddButtonEnabled();

            // Uncreated order
            if (mode == DisplayType.UNCREATED_ORDER) {
                setRemoveEnabled(true);
                removeButton.setVisibility(View.VISIBLE);
            }
            // Created order
            else if (mode == DisplayType.CREATED_ORDER) {
                // Empty last address of an order that is not processing
                if (!isProcessingOrder && canAddStop &&
                        addresses != null && addresses.get(addresses.size() - 1).isEmptyAddress() &&
                        position == addresses.size() - 1) {
                    // A created order that is not in progress, can add stops, and has an empty
                    // arrival hides the arrival's button entirely.
                    removeButton.setVisibility(View.GONE);
                    setRemoveEnabled(false);
                    removeButton.setOnClickListener(null);

                }
                // Stop deletion is allowed
                else if (OrderManager2.getInstance().isAddressEditEnabled()) {

                    // Enabled only for a filled, non-departure row.
                    setRemoveEnabled(isFilledStop(position));

                    // INVISIBLE keeps the departure row's layout width, whereas GONE would
                    // collapse it.
                    removeButton.setVisibility(isStopPosition(position) ? View.VISIBLE : View.INVISIBLE);
                } else {
                    setRemoveEnabled(false);
                    removeButton.setVisibility(View.GONE);
                }
            }

            // Last address adds a stop, other addresses are removed
            if (position > 0) {
                // Add stop button
                if (position == addresses.size() - 1) {
                    removeButton.setOnClickListener(createAddClickListener());
                } else {
                    removeButton.setOnClickListener(createRemoveClickListener(position));
                }
            } else {
                removeButton.setOnClickListener(createRemoveClickListener(position));
            }
        }

        private void bindAddressType(AddressBeforeCreating address, int position) {
            // Binds address to corresponding view.
            addressView.setInitialAddress(address);
            // Position 0 is checked first, so a single-address list shows as a departure, and the
            // stop index equals the position (the first stop is 1).
            if (position == 0) /* Departure */ {
                addressView.setAddressType(AddressType.DEPARTURE);
                removeButton.setImageDrawable(BitmapUtils.getTintedSelector(context, R.drawable.ic_remove_addr, R.color.auth_view_toolbar_action_color, R.color.favorite_search_back_color));
            } else if (position == addresses.size() - 1) /* Arrival */ {
                addressView.setAddressType(AddressType.ARRIVAL);

                // Only the arrival gets the add icon; the departure and stops get the remove icon.
                removeButton.setImageDrawable(BitmapUtils.getTintedSelector(context, R.drawable.icon_add, R.color.accent, R.color.accent_darken));
            } else /* Stops */ {
                addressView.setAddressType(AddressType.STOP);
                addressView.setStopIndex(position);
                removeButton.setImageDrawable(BitmapUtils.getTintedSelector(context, R.drawable.ic_remove_addr, R.color.auth_view_toolbar_action_color, R.color.favorite_search_back_color));
            }
        }

        private void updateInteractable(int position) {
            // Disable interactable for departure.
            if (position == 0 && mode == DisplayType.CREATED_ORDER && !OrderManager2.getInstance().canUpdateOrder()) {
                addressView.applyDisabledStyle();
            } else {
                addressView.setInteractable(true);
            }
        }

        /**
         * In created mode, the first branch hides the empty arrival of an editable two-address
         * order. The departure's handle shows only when the arrival is filled and the order is
         * editable, and it is hidden for a single address. Other rows show a handle only once the
         * arrival is filled. For example, in [A,B,empty] all three handles are hidden.
         */
        private void updateDraggable(final AddressBeforeCreating address, final int position) {
            // Allow drag when track is shown with uncreated order.
            // For created order - drag depends on filled arrival and order editability.
            final boolean isProcessingOrder = OrderManager2.getInstance().isOrderInProgress();
            final boolean canAddStop = OrderManager2.getInstance().isAddButtonEnabled();
            if (mode == DisplayType.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (mode == DisplayType.CREATED_ORDER) {
                // Empty arrival of an editable two-address track
                if (!isProcessingOrder && canAddStop &&
                        addresses != null && addresses.get(addresses.size() - 1).isEmptyAddress() &&
                        position == addresses.size() - 1 && isOrderEditable() && addresses.size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                }
                // Start position - also check start is editable
                else if (position == 0) {
                    // Hide drag for a single address.
                    if (addresses != null && addresses.size() == 1) {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    } else if (addresses != null && !addresses.get(addresses.size() - 1).isEmptyAddress()) {
                        addressView.getDraggableView().setEnabled(isOrderEditable());
                        addressView.getDraggableView().setVisibility(isOrderEditable() ? View.VISIBLE : View.GONE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                }
                // Do not show drag view until track is filled with address.
                else if (addresses != null && !addresses.get(addresses.size() - 1).isEmptyAddress()) {
                    addressView.getDraggableView().setEnabled(true);
                    addressView.getDraggableView().setVisibility(View.VISIBLE);
                } else {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                }
            }

            // In both modes there is a common logic for start drag event
            addressView.getDraggableView().setOnTouchListener(this::onDragTouch);
        }

        private boolean isFilledStop(int position) {
            if (addresses == null) return false;
            // Out-of-range positions and a missing list count as not filled, and position 0 never
            // counts.
            if (position < 0 || position >= addresses.size()) return false;

            AddressBeforeCreating address = addresses.get(position);

            // We only check stop addresses.
            return position > 0 && address != null && !address.isEmptyAddress();
        }

        private void onAddClick(View view) {
            if (listener != null) {
                listener.onAddRequested();
            }
        }

        private void onRemoveClick(int position, View view) {
            // The bound check guards against a position captured before the list changed, and it
            // never removes the departure. Unlike onItemDismiss, this path rebinds every row and
            // logs the named event whether or not a listener exists.
            if (position > 0 && position < addresses.size()) {
                addresses.remove(position);

                notifyDataSetChanged();
                if (listener != null) {
                    listener.onTrackChanged();

                    if (mode == DisplayType.CREATED_ORDER) {
                        // onCreatedOrderChanged is reported only for created orders.
                        listener.onCreatedOrderChanged();
                    }
                }
                notifyRemovedFromTrack();

                Analytics.getInstance().logStopRemoved();
            }
        }

        private boolean onDragTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Starts the drag on the first contact.
                dragHelper.onStartDrag(this);
            }
            // Returns false so that the touch is not consumed and the view keeps its normal
            // handling.
            return false;
        }

        void bind(final AddressBeforeCreating address, final int position) {
            // A null entry returns early, leaving whatever a recycled row showed before.
            if (address == null) return;

            // Address binding.
            bindAddressType(address, position);

            // Button status.
            updateButtons(position);

            // Drag status
            updateDraggable(address, position);

            // The row reports clicks with its position.
            setupItemView(rootView, position);

            // Update interact.
            updateInteractable(position);

            // Start update for icons.
            addressView.updateIcons();
        }
    }

    /**
     * onAddRequested comes from the arrival's add button. onTrackChanged follows a removal or
     * move, and onCreatedOrderChanged follows a removal from a created order.
     */
    public interface TrackListListener {
        void onAddRequested();
        void onCreatedOrderChanged();
        void onTrackChanged();
    }
}
