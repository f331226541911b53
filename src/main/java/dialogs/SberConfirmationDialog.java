package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import config.ConfigManager;
import sf.DialogHelper;

/**
 * Tells the user that SberPay will ask to confirm the payment on the phone number of the profile,
 * and lets them confirm that number or give another one.
 */
public class SberConfirmationDialog extends DialogHelper {

    public interface Listener {
        /** The user confirmed the profile's number. */
        void onConfirmed();

        /** The user wants to give another number. */
        void onChangePhone();

        /** The dialog went away. */
        void onDismiss();
    }

    @Nullable
    private Listener listener;

    /** For the framework when it restores the dialog; such a dialog has no listener and closes. */
    public SberConfirmationDialog() {
    }

    public SberConfirmationDialog(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String phone = ConfigManager.getInstance().getPhone();
        String message = TextUtils.isEmpty(phone)
                ? getString(R.string.sber_confirmation_dialog_msg_no_phone)
                : getString(R.string.sber_confirmation_dialog_msg, ConfigManager.getInstance().formatPhone(phone));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sber_confirmation_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.sber_confirmation_dialog_confirm, (d, which) -> {
                    if (listener != null) {
                        listener.onConfirmed();
                    }
                })
                .setNegativeButton(R.string.sber_confirmation_dialog_change_phone, (d, which) -> {
                    if (listener != null) {
                        listener.onChangePhone();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
