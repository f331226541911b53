package types;

/** A section of the main menu that the screen can open directly. */
public enum MenuSection {
    /** The order card: the steps of making an order (payment, requirements, comment...). */
    ORDER,
    SELECTING_PAYMENT_OPTIONS,
    ADDING_PHONE,
    BECOME_DRIVER
}
