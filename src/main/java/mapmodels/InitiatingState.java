package mapmodels;

/** Whether a map view is running its first initialisation or has been initialised already. */
public enum InitiatingState {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
