package dialogs;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

/**
 * The dialog that offers to contact the taxi company's support (when signing in cannot go on):
 * "contact support" and "cancel"; what each does is up to the {@link Listener}.
 */
public class PaymentAuthListener {

    public interface Listener {
        /** The user chose not to contact support. */
        void onCancel();

        /** The user chose to contact support. */
        void onShare();
    }

    private final AppCompatActivity activity;
    @Nullable
    private Listener listener;
    @Nullable
    private AlertDialog dialog;

    public PaymentAuthListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** Shows the dialog (once; a second call while it is shown does nothing). */
    public void show() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.support_contact_dialog_title)
                .setMessage(R.string.support_contact_dialog_message)
                .setPositiveButton(R.string.support_contact_dialog_contact, (d, which) -> {
                    if (listener != null) listener.onShare();
                })
                .setNegativeButton(R.string.support_contact_dialog_cancel, (d, which) -> {
                    if (listener != null) listener.onCancel();
                })
                .setOnCancelListener(d -> {
                    if (listener != null) listener.onCancel();
                })
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
