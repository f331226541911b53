package mvp;

/**
 * Marks a screen's view contract: the interface a presenter drives (an activity, fragment or view
 * implements it).
 */
public interface BasePresenterView {
}
