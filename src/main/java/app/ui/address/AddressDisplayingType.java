package app.ui.address;

/**
 * Where an address row is shown: the departure field, an arrival field, or a suggestion list.
 */
public enum AddressDisplayingType {
    DEPARTURE,
    ARRIVAL,
    SUGGESTED
}
