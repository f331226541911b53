/*
 * Builds a read-only summary dialog for one history order. The title carries the order number, and
 * the message joins the route's titled addresses with arrows. A last line then says how the order
 * ended. The caller sets the order and the list's state filter before the dialog is shown. With no
 * order, only a numberless title and an empty message appear.
 */
package orderdialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.List;

import sf.DialogHelper;

/**
 * Shows an order picked in the order history: its number, its route and how it ended (finished,
 * with the time, or canceled), as the list it was picked from (its state filter) shows orders.
 */
public class OrderOptionsDialog extends DialogHelper {

    /** Which orders the history list shows (its tabs). */
    public enum StateFilter {
        FINISHED,
        CANCELED
    }

    @Nullable
    private OrdersHistoryItem order;
    /**
     * FINISHED is both the starting value and the fallback when setStateFilter gets null.
     */
    private StateFilter stateFilter = StateFilter.FINISHED;

    public void setOrder(@Nullable OrdersHistoryItem order) {
        this.order = order;
    }

    public void setStateFilter(@Nullable StateFilter stateFilter) {
        this.stateFilter = stateFilter != null ? stateFilter : StateFilter.FINISHED;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder();
        // This title stays when no order was set. The message then stays empty as well.
        String title = getString(R.string.order_options_dialog_title_no_number);
        if (order != null) {
            title = getString(R.string.order_options_dialog_title, order.getOrderId());
            // The route is read in trip order: departure, each stop in list order, then arrival.
            appendAddress(message, order.getDepartureAddress());
            List<AddressAfterCreating> stops = order.getStopsAddress();
            if (stops != null) {
                for (AddressAfterCreating stop : stops) appendAddress(message, stop);
            }
            appendAddress(message, order.getArrivalAddress());
            // The newline is added only when at least one address was written, so a route-less
            // order starts with its ending line.
            if (message.length() > 0) message.append('\n');
            // The cancelled tab or an aborted flag wins over any finish time. A finished order
            // without a time gets the plain finished text.
            if (stateFilter == StateFilter.CANCELED || order.isAborted()) {
                message.append(getString(R.string.order_options_dialog_canceled));
            } else if (!TextUtils.isEmpty(order.getFinishTime())) {
                message.append(getString(R.string.order_options_dialog_finished_at, order.getFinishTime()));
            } else {
                message.append(getString(R.string.order_options_dialog_finished));
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static void appendAddress(StringBuilder message, @Nullable AddressAfterCreating address) {
        // Null addresses and addresses with an empty title are skipped, and they leave no stray
        // arrow behind.
        if (address == null || TextUtils.isEmpty(address.getTitle())) return;
        // Arrows go only between written titles. For departure "A", no stops and arrival "B", the
        // message becomes "A → B".
        if (message.length() > 0) message.append(" \u2192 ");
        message.append(address.getTitle());
    }
}
