package callbacks;

/**
 * Answers to the dialog about an order attribute the server refused.
 */
public final class AttrErrorDialog {

    private AttrErrorDialog() {
    }

    public interface Callback {
        /** Keep the order as it is. */
        void onPrimaryAction();

        /** Open the attribute editor. */
        void onSecondaryAction();

        /** The dialog could not be shown; the message id explains why. */
        void onError(int errorMessageId);
    }
}
