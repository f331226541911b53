/*
 * Binds order history items to rows. The adapter keeps the list it is given, or an empty one for
 * null, and getItems returns that same list, so changes to it appear once the caller notifies the
 * adapter. Each row's holder shows a date from the source time, or from the creation time when
 * that is empty, formatted when OrderFormatter can parse it. It shows the departure and, only for
 * orders with more than one address, the arrival. The sum is hidden for aborted orders, and the
 * state reads aborted, finished or the raw state, in that priority.
 */
package adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import history.OrderFormatter;
import payment.PaymentManager;
import recycler.BaseAdapter;

/**
 * The orders history list: one row an order with its date, route (from, to), sum and state; a tap
 * on a row reports its position.
 */
public class OrdersAdapter extends BaseAdapter<OrdersAdapter.OrderViewHolder> {

    private List<OrdersHistoryItem> items = new ArrayList<>();

    public List<OrdersHistoryItem> getItems() {
        return items;
    }

    /** Null shows an empty list. */
    public void setItems(List<OrdersHistoryItem> items) {
        // Replacing null with an empty list keeps getItemCount and onBindViewHolder free of null
        // checks.
        this.items = items != null ? items : new ArrayList<>();
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_orders_history, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        holder.bind(items.get(position));
        setupItemView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateView;
        private final TextView departureView;
        private final TextView arrivalView;
        private final TextView sumView;
        private final TextView stateView;

        OrderViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.orders_history_item_date);
            departureView = itemView.findViewById(R.id.orders_history_item_departure);
            arrivalView = itemView.findViewById(R.id.orders_history_item_arrival);
            sumView = itemView.findViewById(R.id.orders_history_item_sum);
            stateView = itemView.findViewById(R.id.orders_history_item_state);
        }

        void bind(OrdersHistoryItem item) {
            OrderFormatter formatter = OrderFormatter.getInstance();
            // Source time wins; an empty or null source time falls back to the creation time.
            String time = !TextUtils.isEmpty(item.getSourceTime()) ? item.getSourceTime() : item.getCreateTime();
            Date date = TextUtils.isEmpty(time) ? null : formatter.parseDate(time);
            // When parsing fails, or both times are empty, the raw string is shown as is instead
            // of a formatted header.
            dateView.setText(date != null ? formatter.formatDateHeader(date) : time);

            departureView.setText(titleOf(item.getDepartureAddress()));
            // With zero or one address the arrival stays null and its row is hidden, so a
            // single-address order shows only its departure.
            AddressAfterCreating arrival = item.getAddresses() != null && item.getAddresses().size() > 1
                    ? item.getArrivalAddress() : null;
            arrivalView.setText(titleOf(arrival));
            arrivalView.setVisibility(arrival != null ? View.VISIBLE : View.GONE);

            sumView.setText(PaymentManager.getInstance().formatAmount(item.getTotalSum()));
            // Aborted orders hide the sum while the state line still shows.
            sumView.setVisibility(item.isAborted() ? View.GONE : View.VISIBLE);

            // Aborted is checked before finished, so an item flagged as both reads as aborted.
            if (item.isAborted()) {
                stateView.setText(R.string.orders_history_state_aborted);
            } else if (item.isFinished()) {
                stateView.setText(R.string.orders_history_state_finished);
            } else {
                stateView.setText(item.getState());
            }
        }

        private static String titleOf(AddressAfterCreating address) {
            if (address == null) {
                // Null reaches setText, which leaves the view empty.
                return null;
            }
            // Departure and arrival are both formatted with the DEPARTURE address type, joined by
            // ", "; an empty result falls back to the plain title.
            String title = address.getAddressTitle(AddressAfterCreating.AddressType.DEPARTURE, ", ");
            return TextUtils.isEmpty(title) ? address.getTitle() : title;
        }
    }
}
