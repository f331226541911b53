package sf;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs: a {@link DialogFragment} that knows the tag it is shown under, so a
 * screen can show it ({@code show(fragmentManager, getDialogTag())}) and later close it by that tag.
 */
public abstract class DialogHelper extends DialogFragment {

    private String dialogTag;

    /** The tag the dialog is shown under (its class name unless one was set). */
    @NonNull
    public String getDialogTag() {
        return dialogTag != null ? dialogTag : getClass().getName();
    }

    public void setDialogTag(String dialogTag) {
        this.dialogTag = dialogTag;
    }

    /**
     * Closes the dialog shown under the tag, if there is one. Does nothing after the screen's state
     * was saved (the dialog is then closed with the screen).
     */
    public static void dismiss(@NonNull FragmentManager fragmentManager, String tag) {
        if (fragmentManager.isStateSaved()) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }
}
