package states;

/**
 * The screen a shared view (the payment options list, the order content) is shown on; it decides
 * which of its controls apply.
 */
public enum ViewState {
    /** The main screen, while an order is being made. */
    MAIN_SCREEN,
    /** An order already made is being edited. */
    ORDER_EDIT,
    /** The screen shown when an order is finished (paying, rating). */
    FINISH_ORDER_SCREEN
}
