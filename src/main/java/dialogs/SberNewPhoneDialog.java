package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import config.ConfigManager;
import sf.DialogHelper;

/**
 * Asks for the phone number SberPay should confirm the payment on. The number must fit the
 * company's phone mask (see {@link ConfigManager#isPhoneValid}); until it does, the dialog stays
 * open.
 */
public class SberNewPhoneDialog extends DialogHelper {

    public interface Listener {
        /** The user gave a valid number (as typed). */
        void onPhoneEntered(String phoneNumber);

        /** The dialog went away. */
        void onDismiss();
    }

    @Nullable
    private Listener listener;
    @Nullable
    private String phoneFormat;

    /** For the framework when it restores the dialog; such a dialog has no listener and closes. */
    public SberNewPhoneDialog() {
    }

    public SberNewPhoneDialog(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** The mask shown as the hint of the number field (null: none). */
    public void setPhoneFormat(@Nullable String phoneFormat) {
        this.phoneFormat = phoneFormat;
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
        EditText phoneView = new EditText(requireContext());
        phoneView.setId(R.id.sber_new_phone_input);
        phoneView.setInputType(InputType.TYPE_CLASS_PHONE);
        if (!TextUtils.isEmpty(phoneFormat)) {
            phoneView.setHint(phoneFormat);
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sber_new_phone_dialog_title)
                .setMessage(R.string.sber_new_phone_dialog_msg)
                .setView(phoneView)
                .setPositiveButton(R.string.app_ok, null)
                .setNegativeButton(R.string.card_agreement_dialog_cancel, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String phone = phoneView.getText().toString().trim();
            if (!ConfigManager.getInstance().isPhoneValid(phone)) {
                phoneView.setError(getString(R.string.sber_new_phone_dialog_invalid));
                return;
            }
            if (listener != null) {
                listener.onPhoneEntered(phone);
            }
            dismiss();
        }));
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
