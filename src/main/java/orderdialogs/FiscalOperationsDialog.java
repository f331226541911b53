/*
 * Shows the receipts of one history order in a list dialog and hands the picked receipt to a
 * listener. Receipts come from the order's details as maps of server fields. onCreateDialog builds
 * one label per receipt in the same order, so a tapped row's index picks the same map back. With
 * no receipts the dialog shows an empty notice instead of a list. Without an order it dismisses
 * itself at once.
 */
package orderdialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import payment.PaymentManager;
import sf.DialogHelper;

/**
 * Lists the receipts (fiscal operations) of a finished order, each with what it was for, its sum
 * and time; picking one tells the listener, which opens it.
 */
public class FiscalOperationsDialog extends DialogHelper {

    /** Told which receipt was picked (its fields as the server sent them). */
    public interface Listener {
        /**
         * Gets the same map instance the list was built from, unchanged.
         */
        void onFiscalOperationSelected(Map<String, Object> operation);
    }

    @Nullable
    private Listener listener;
    @Nullable
    private OrdersHistoryItem order;

    /** Made again by the system after a restart: without its order it closes. */
    public FiscalOperationsDialog() {
    }

    public FiscalOperationsDialog(@Nullable Listener listener, @Nullable OrdersHistoryItem order) {
        this.listener = listener;
        this.order = order;
    }

    /**
     * Never gives null: a missing order, missing details or missing receipt list each give an
     * empty list, so callers can size arrays and index without checks.
     */
    private List<Map<String, Object>> operations() {
        OrderDetails details = order != null ? order.getHistoryItemDetails() : null;
        List<Map<String, Object>> operations = details != null ? details.getFiscalOperations() : null;
        return operations != null ? operations : new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        List<Map<String, Object>> operations = operations();
        // A dialog recreated through the no-argument constructor has no order, so it is dismissed
        // with state loss allowed. The method still builds and returns a dialog, since its result
        // is annotated as non-null.
        if (order == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
        // Labels share indices with operations, so the click callback's index maps straight back
        // to the receipt it shows.
        String[] labels = new String[operations.size()];
        for (int i = 0; i < operations.size(); i++) {
            labels[i] = label(operations.get(i));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.fiscal_operations_dialog_title)
                .setNegativeButton(R.string.fiscal_operations_dialog_close, null);
        // An empty list gets the empty-notice message and no items, so the user still sees a close
        // button and a reason.
        if (labels.length == 0) {
            builder.setMessage(R.string.fiscal_operations_dialog_empty);
        } else {
            builder.setItems(labels, (dialog, which) -> {
                // The listener can be null, for instance after a recreation. A tap then only
                // closes the dialog.
                if (listener != null) {
                    listener.onFiscalOperationSelected(operations.get(which));
                }
            });
        }
        return builder.create();
    }

    /** "Payment 350.00 ₽, 2024-05-01 12:30" from the receipt's type, sum and time. */
    private String label(Map<String, Object> operation) {
        StringBuilder label = new StringBuilder();
        Object type = operation.get("type");
        // Only the exact value "refund" picks the refund text. Any other type, or a missing one,
        // is labelled as income.
        label.append(getString("refund".equals(type)
                ? R.string.fiscal_operation_refund : R.string.fiscal_operation_income));
        Object sum = operation.get("sum");
        // A sum sent as text or left out is skipped rather than parsed. For a refund of 350 at
        // time T, the label is the refund text, then " " and the formatted amount, then ", T".
        if (sum instanceof Number) {
            label.append(' ').append(PaymentManager.getInstance().formatAmount(((Number) sum).doubleValue()));
        }
        Object time = operation.get("time");
        if (time != null) {
            label.append(", ").append(time);
        }
        return label.toString();
    }
}
