package orderupdate;

/**
 * An order update sent to the server; its outcome is reported to a {@link Callback}.
 */
public final class OrderUpdateTask {

    private OrderUpdateTask() {
    }

    public interface Callback {
        /** The server applied the update. */
        void onUpdated();

        /** The server refused a value of the order. */
        void onValidationError();

        /** The server answered with a result code other than success. */
        void onStatus(int status);
    }
}
