package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.taxophone.R;

import sf.DialogHelper;

/**
 * Tells the client how a request to the taxi service ended (an invoice, for one): it was sent, it
 * failed, or it needs an e-mail address the client has not given yet. The listener learns which of
 * them was closed, so the screen can lead the client on (to the profile to add the address).
 */
public class ResultDialog extends DialogHelper {

    private static final String KEY_TYPE = "result_type";

    /** What the dialog tells. */
    public enum ResultType {
        REQUEST_SUCCESS,
        REQUEST_ERROR,
        NO_MAIL_ERROR
    }

    /** Told when the client closed the dialog. */
    public interface ResultListener {
        void onResultDialogClosed(ResultType type);
    }

    @Nullable
    private ResultListener listener;

    /** Used when the dialog is restored; the type then comes from its arguments. */
    public ResultDialog() {
    }

    public ResultDialog(ResultType type) {
        Bundle args = new Bundle();
        args.putString(KEY_TYPE, type.name());
        setArguments(args);
    }

    public void setListener(@Nullable ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog unless the host is going away or has saved its state (a dialog added then
     * would be lost or throw).
     */
    public void show(FragmentManager manager, @Nullable String tag, Activity host) {
        if (host == null || host.isFinishing() || manager.isStateSaved()) {
            return;
        }
        setDialogTag(tag);
        show(manager, getDialogTag());
    }

    private ResultType getType() {
        String name = getArguments() != null ? getArguments().getString(KEY_TYPE) : null;
        return name != null ? ResultType.valueOf(name) : ResultType.REQUEST_ERROR;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ResultType type = getType();
        int title;
        int message;
        switch (type) {
            case REQUEST_SUCCESS:
                title = R.string.result_dialog_success_title;
                message = R.string.result_dialog_success_message;
                break;
            case NO_MAIL_ERROR:
                title = R.string.result_dialog_no_mail_title;
                message = R.string.result_dialog_no_mail_message;
                break;
            case REQUEST_ERROR:
            default:
                title = R.string.result_dialog_error_title;
                message = R.string.result_dialog_error_message;
                break;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onResultDialogClosed(getType());
        }
    }
}
