package yf;

/** Height of the main screen's top bar: the full header or the compact one. */
public enum TopBarHeightType {
    NORMAL,
    SMALL
}
