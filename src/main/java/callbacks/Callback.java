package callbacks;

/**
 * A parameterless click or completion handler. Kotlin callers use it as {@code handler?.invoke()}.
 */
public interface Callback {

    void invoke();
}
