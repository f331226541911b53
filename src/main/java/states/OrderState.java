package states;

/**
 * What the order content panel is showing: the list of available crews, an auto search, or the
 * state of an order already created.
 */
public enum OrderState {
    SELECTING_AVAILABLE_CREW,
    ORDER_AUTO_SEARCH,
    UPDATING_CREATED_ORDER_STATE
}
