package events;

/** The step of making an order that the main screen shows: what the client is choosing or editing now. */
public enum OrderEvent {
    NOTHING_SELECTED,
    EDITING_ALL_ADDRESS,
    SELECTING_ROUTE,
    SHOW_STOPS_LIST,
    SELECTING_CREW_TYPE,
    SELECTING_CREW,
    SELECTING_REQUIREMENTS,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_PRE_ORDER_TIME,
    ADDING_COMMENT,
    ADDING_PHONE,
    CODE_INPUT,
    BONUS_SELECT,
    AUCTION,
    PARTNER,
    FRAME_PARTNER,
    SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
    SELECTING_SPECIAL_TRANSPORT_REQUEST,
    ADDING_SPECIAL_TRANSPORT,
    SELECTING_WORK_TYPE,
    SELECTING_WORK_ATTRS,
    SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT,
    /** The entrance of the departure is asked for before the order. */
    ADDING_ENTRANCE,
    /** The amount of an invoice for topping up the account is asked for. */
    INVOICE_AMOUNT,
    /** A route transport (bus) crew type is picked. */
    BUS_SELECTED
}
