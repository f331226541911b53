package states;

/**
 * Tabs of the crew list: nearest crews, best rated crews, favourite crews.
 */
public enum TabType {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
