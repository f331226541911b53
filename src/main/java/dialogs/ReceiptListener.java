package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.taxophone.R;

import sf.DialogHelper;

/**
 * The hint shown while no crew takes the order: with accelerations available it offers to raise
 * the price (ACCELERATE), otherwise to cancel the order (CANCEL). The choice goes to the
 * {@link ReceiptCallback}.
 */
public class ReceiptListener extends DialogHelper {

    public enum Mode {
        ACCELERATE,
        CANCEL
    }

    /** Whether the order's crew type has accelerations the client can add. */
    public enum AccelerationState {
        ACCELERATION_USED,
        ACCELERATION_NOT_USED
    }

    public interface ReceiptCallback {
        void onAccelerate();

        void onCancelRequested();
    }

    private static final String MODE_KEY = "mode";

    @Nullable
    private ReceiptCallback callback;

    public ReceiptListener() {
    }

    public ReceiptListener(@NonNull Mode mode) {
        Bundle args = new Bundle();
        args.putString(MODE_KEY, mode.name());
        setArguments(args);
    }

    public void setCallback(@Nullable ReceiptCallback callback) {
        this.callback = callback;
    }

    /** Shows the hint unless one is already shown under the tag, or the screen's state is saved. */
    public void showDialog(@NonNull FragmentManager fragmentManager, String tag) {
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }
        setDialogTag(tag);
        show(fragmentManager, tag);
    }

    private Mode getMode() {
        String mode = getArguments() != null ? getArguments().getString(MODE_KEY) : null;
        return mode != null ? Mode.valueOf(mode) : Mode.CANCEL;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        boolean accelerate = getMode() == Mode.ACCELERATE;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.receipt_hint_title)
                .setMessage(accelerate ? R.string.receipt_hint_accelerate_message : R.string.receipt_hint_cancel_message)
                .setPositiveButton(accelerate ? R.string.receipt_hint_accelerate_button : R.string.receipt_hint_cancel_button,
                        (dialog, which) -> {
                            if (callback == null) {
                                return;
                            }
                            if (accelerate) {
                                callback.onAccelerate();
                            } else {
                                callback.onCancelRequested();
                            }
                        })
                .setNegativeButton(R.string.receipt_hint_wait_button, null)
                .create();
    }
}
