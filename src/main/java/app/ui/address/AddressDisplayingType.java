package app.ui.address;

/**
 * Where an address row is shown: the departure field, an arrival field, a stop, or a suggestion
 * list.
 */
public enum AddressDisplayingType {
    DEPARTURE,
    ARRIVAL,
    SUGGESTED,
    /** A stop between the departure and the destination. */
    STOP
}
