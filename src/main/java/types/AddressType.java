package types;

/**
 * Which address of an order is being chosen or shown (on the map, in the address fields).
 */
public enum AddressType {
    /** No address is being chosen. */
    NONE,
    /** The pickup point. */
    DEPARTURE,
    /** The pickup point with its entrance being chosen (the map zooms to it). */
    DEPARTURE_ENTRANCE_IN_FOCUS,
    /** The destination (or the stop being edited). */
    ARRIVAL
}
