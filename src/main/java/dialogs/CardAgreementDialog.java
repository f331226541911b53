package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import sf.DialogHelper;

/**
 * Asks the user to accept the terms of linking a card through SberPay before the card flow goes
 * on. When the card needs the bank's authorization, the authorization path given with
 * {@link #setAuthorizationPath} is handed to the listener once the terms are accepted.
 */
public class CardAgreementDialog extends DialogHelper {

    public interface Listener {
        /** The user accepted the terms. */
        void onAgreementAccepted();

        /** The terms were accepted and the card needs the bank's authorization at the path. */
        void onAuthorizationRequested(String path);

        /** The flow can't go on; the message (a string resource) tells why. */
        void onError(int message);

        /** The dialog went away, after either choice. */
        void onDismiss();
    }

    @Nullable
    private Listener listener;
    @Nullable
    private String authorizationPath;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setAuthorizationPath(@Nullable String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.card_agreement_dialog_padding);
        content.setPadding(padding, padding, padding, 0);

        TextView text = new TextView(requireContext());
        text.setText(R.string.card_agreement_dialog_text);
        content.addView(text);

        CheckBox acceptBox = new CheckBox(requireContext());
        acceptBox.setId(R.id.card_agreement_accept);
        acceptBox.setText(R.string.card_agreement_dialog_accept);
        content.addView(acceptBox);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_agreement_dialog_title)
                .setView(content)
                .setPositiveButton(R.string.card_agreement_dialog_continue, null)
                .setNegativeButton(R.string.card_agreement_dialog_cancel, null)
                .create();
        // The terms must be ticked; until then the dialog stays open and tells so.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!acceptBox.isChecked()) {
                if (listener != null) {
                    listener.onError(R.string.card_agreement_dialog_not_accepted);
                }
                return;
            }
            if (listener != null) {
                listener.onAgreementAccepted();
                if (!TextUtils.isEmpty(authorizationPath)) {
                    listener.onAuthorizationRequested(authorizationPath);
                }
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
