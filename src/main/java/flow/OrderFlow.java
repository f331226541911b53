package flow;

/**
 * How the crew screen was entered: for an order being restored, a new order with crew selection,
 * or a new order searched for automatically.
 */
public enum OrderFlow {
    RESTORING_EXISTING_ORDER,
    CREATING_NEW_ORDER,
    CREATING_AUTO_SEARCH_ORDER
}
