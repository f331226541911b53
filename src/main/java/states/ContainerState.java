package states;

/**
 * How far the order panel of the crew selection screen is opened.
 */
public enum ContainerState {
    COLLAPSED,
    STATUS,
    SELECTION,
    EXPANDED,
    MAXIMIZED
}
