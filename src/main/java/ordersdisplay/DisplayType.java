package ordersdisplay;

/** What the current orders screen lists: the client's taxi orders or the special transport bundles. */
public enum DisplayType {
    ORDERS,
    BUNDLES
}
