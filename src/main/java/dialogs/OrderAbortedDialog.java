package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import sf.DialogHelper;

/**
 * Tells the client the order was aborted (by the dispatcher or the driver), with the reason the
 * server gave; the OK button runs the screen's confirm action.
 */
public class OrderAbortedDialog extends DialogHelper {

    private static final String ABORT_REASON_KEY = "abort_reason";

    @Nullable
    private Runnable onConfirmListener;

    /** The reason shown under the title; empty or null shows the general text. */
    public void setAbortReason(@Nullable String reason) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putString(ABORT_REASON_KEY, reason);
        setArguments(args);
    }

    public void setOnConfirmListener(@Nullable Runnable onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String reason = getArguments() != null ? getArguments().getString(ABORT_REASON_KEY) : null;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_aborted_dialog_title)
                .setMessage(TextUtils.isEmpty(reason) ? getString(R.string.order_aborted_dialog_message) : reason)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (onConfirmListener != null) {
                        onConfirmListener.run();
                    }
                })
                .create();
    }
}
