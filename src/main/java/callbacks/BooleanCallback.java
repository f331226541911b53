package callbacks;

/**
 * A handler called with the value the user picked or confirmed (an image path, a language, an entered
 * name). Kotlin callers use it as {@code handler?.invoke(value)}.
 */
public interface BooleanCallback {

    void invoke(String value);
}
