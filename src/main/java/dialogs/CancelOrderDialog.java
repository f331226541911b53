package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import sf.DialogHelper;

/**
 * Tells the client the order has been cancelled; the OK button runs the screen's confirm action.
 */
public class CancelOrderDialog extends DialogHelper {

    @Nullable
    private Runnable onConfirm;

    /** Runs when the client presses OK. */
    public void setOnConfirm(@Nullable Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cancel_order_dialog_title)
                .setMessage(R.string.cancel_order_dialog_message)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .create();
    }
}
