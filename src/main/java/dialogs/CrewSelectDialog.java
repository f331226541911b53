package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import sf.DialogHelper;

/**
 * A crew the client tapped on the map: its car and driver, and a button to order this very crew.
 */
public class CrewSelectDialog extends DialogHelper {

    /** Told when the client chose to order the crew shown. */
    public interface Listener {
        void onCrewSelected(CrewInfo crew);
    }

    @Nullable
    private Listener listener;
    @Nullable
    private CrewInfo crewInfo;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setCrewInfo(@Nullable CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    /** The dialog is on the screen now. */
    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        CrewInfo crew = crewInfo;
        if (crew == null) {
            // Restored without its crew (the process was recreated): there is nothing to offer.
            dismissAllowingStateLoss();
            return new AlertDialog.Builder(requireContext()).create();
        }
        StringBuilder message = new StringBuilder(crew.getMarkModelNumber() != null ? crew.getMarkModelNumber() : "");
        String driver = crew.getDriverNameIfExists();
        if (!TextUtils.isEmpty(driver)) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(driver);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.crew_select_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.crew_select_dialog_order, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCrewSelected(crew);
                    }
                })
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }
}
