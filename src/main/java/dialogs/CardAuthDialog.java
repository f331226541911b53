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

import sf.DialogHelper;

/**
 * Confirms a card by the amount the bank held on it: the user looks the amount up (in the bank's
 * app or SMS) and types it in; the {@link Listener} sends it to the server.
 */
public class CardAuthDialog extends DialogHelper {

    /** Which card is being confirmed; it decides how the request is worded. */
    public enum PaymentType {
        /** A bank card. */
        CARD,
        /** A Sber card paid through SberPay. */
        SBER
    }

    public interface Listener {
        /** The user entered the held amount (as typed, e.g. "1.23"). */
        void onCardPaymentConfirmed(String confirmationValue);

        /** The user gave up confirming the card. */
        void onCardAuthCancelled();

        /** The dialog went away (after either of the above). */
        void onDialogHidden();
    }

    @Nullable
    private Listener listener;
    private PaymentType paymentType = PaymentType.CARD;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setPaymentType(@Nullable PaymentType paymentType) {
        this.paymentType = paymentType != null ? paymentType : PaymentType.CARD;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        EditText amountView = new EditText(requireContext());
        amountView.setId(R.id.card_auth_amount);
        amountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountView.setHint(R.string.card_auth_dialog_hint);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_auth_dialog_title)
                .setMessage(paymentType == PaymentType.SBER
                        ? R.string.card_auth_dialog_message_sber
                        : R.string.card_auth_dialog_message_card)
                .setView(amountView)
                .setPositiveButton(R.string.card_auth_dialog_confirm, null)
                .setNegativeButton(R.string.card_auth_dialog_cancel, (d, which) -> {
                    if (listener != null) listener.onCardAuthCancelled();
                })
                .create();
        // An empty amount keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = amountView.getText().toString().trim().replace(',', '.');
            if (TextUtils.isEmpty(value)) {
                amountView.setError(getString(R.string.card_auth_dialog_empty));
                return;
            }
            if (listener != null) listener.onCardPaymentConfirmed(value);
            dismiss();
        }));
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onCardAuthCancelled();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onDialogHidden();
    }
}
