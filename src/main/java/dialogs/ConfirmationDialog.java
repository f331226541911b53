package dialogs;

/**
 * A yes/no question the order screen asks (e.g. whether to keep waiting for a crew); the screen
 * builds the dialog itself and reports the answer through {@link Listener}.
 */
public interface ConfirmationDialog {

    interface Listener {
        /** The client answered yes. */
        void onConfirm();

        /** The client answered no. */
        void onCancel();
    }
}
