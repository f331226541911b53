package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import payment.PaymentManager;
import sf.DialogHelper;

/**
 * The server recalculated the order's cost while it was being changed: the dialog shows the new
 * cost and asks whether to go on with it.
 */
public class OrderCostChangedDialog extends DialogHelper {

    public interface Listener {
        /** The client agrees to the new cost. */
        void onAccept();

        /** The client keeps the order as it was. */
        void onDecline();
    }

    private static final String COST_KEY = "cost";

    @Nullable
    private Listener listener;

    public OrderCostChangedDialog() {
    }

    /** info: the recalculated cost (null when it is not known). */
    public OrderCostChangedDialog(@Nullable OrderPreliminaryInfo info, @Nullable Listener listener) {
        this.listener = listener;
        Bundle args = new Bundle();
        OrderPreliminaryInfo.Cost cost = info != null ? info.getCostItem() : null;
        if (cost != null) {
            args.putDouble(COST_KEY, cost.getCost());
        }
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args != null && args.containsKey(COST_KEY)
                ? getString(R.string.order_cost_changed_dialog_message,
                PaymentManager.getInstance().formatPriceLabel(args.getDouble(COST_KEY)))
                : getString(R.string.order_cost_changed_dialog_message_no_cost);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_cost_changed_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> {
                    if (listener != null) {
                        listener.onAccept();
                    }
                })
                .setNegativeButton(R.string.app_no, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDecline();
                    }
                })
                .create();
    }
}
