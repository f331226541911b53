package types;

/**
 * What the main menu is showing: the step of building an order that the user is at. The main
 * screen sets it on the menu and the menu lays out its panels for it.
 */
public enum DisplayingType {
    NOTHING_SELECTED,
    PRE_SCREEN,
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_DEPARTURE_FROM_SUGGESTED,
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_ARRIVAL_FROM_SUGGESTED,
    SELECTING_CREW_TYPE,
    SELECTING_REQUIREMENTS,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_PRE_ORDER_TIME,
    SELECTING_SPECIAL_TRANSPORT_OPTIONS,
    BONUS_SELECT,
    BUS_SELECTED,
    AUCTION
}
