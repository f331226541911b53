package types;

/**
 * What the map shows: which markers (crews, addresses, the driver) and how they are arranged.
 */
public enum MapMode {
    /** Crews around the pickup point on the main screen. */
    MAIN_SCREEN_CREWS,
    /** Crews on the pre-screen (before the order menu opens). */
    PRE_SCREEN_CREWS,
    /** Bus stops and routes of the bus crew types. */
    STOPS_BUSES_ADDRESSES,
    /** The pickup point and the crews that can take the order. */
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    /** Ripples around the pickup point while a crew is being searched for. */
    RIPPLE_ANIMATION,
    /** The assigned crew on its way to the pickup point. */
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    /** The assigned crew taking the client to the destination. */
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    /** The work address and the technician assigned to it. */
    WORK_ADDRESS_WITH_ASSIGNED_TECH,
    /** Only the driver's position (the driver location screen). */
    DRIVER_LOCATION,
    /** The small map of the chat with the driver. */
    CHAT,
    /** The route of an order being edited. */
    ORDER_EDIT,
    /** Routes of past orders. */
    ORDERS_HISTORY,
    /** The route of one past order. */
    ORDERS_HISTORY_DETAIL,
    /** The route of a past special transport order. */
    SPECIAL_TRANSPORT_HISTORY
}
