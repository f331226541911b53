package types;

/** A section of the main menu that the screen can open directly. */
public enum MenuSection {
    SELECTING_PAYMENT_OPTIONS,
    ADDING_PHONE,
    BECOME_DRIVER
}
