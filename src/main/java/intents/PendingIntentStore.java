package intents;

/**
 * Keeps the special-transport order and bundle an incoming intent asked to open (a notification
 * about one of the bundle's orders) until the bundle status screen takes them. Both ids are kept
 * as the text they came in; the screen clears them once read.
 */
public final class PendingIntentStore {

    private static final PendingIntentStore INSTANCE = new PendingIntentStore();

    private volatile String orderId;
    private volatile String bundleId;

    private PendingIntentStore() {
    }

    public static PendingIntentStore getInstance() {
        return INSTANCE;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    /** Forgets both ids. */
    public void clear() {
        orderId = null;
        bundleId = null;
    }
}
