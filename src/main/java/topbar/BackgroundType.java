package topbar;

/**
 * Background of a screen's top bar.
 */
public enum BackgroundType {
    /** No background: the bar lies over the content (a map, a picture). */
    CLEAR,
    WHITE,
    GRAY,
    ACCENT,
    SECONDARY_ACCENT,
    DARK_TRANSPARENT
}
