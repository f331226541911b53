package events;

/**
 * Names of analytics events logged by the screens.
 */
public final class AnalyticsEvent {
    /** Logged with the screen's class each time a screen comes to the front. */
    public static final String SCREEN_OPENED = "screen_opened";

    private AnalyticsEvent() {
    }
}
