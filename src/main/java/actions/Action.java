package actions;

/**
 * A parameterless action handed to a view or screen (a back press, a top bar click, ...).
 */
public interface Action {

    void call();
}
