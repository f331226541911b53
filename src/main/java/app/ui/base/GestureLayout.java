package app.ui.base;

/**
 * The one-finger gestures a map handles itself, as the map's touch tracker reports them.
 */
public final class GestureLayout {

    private GestureLayout() {
    }

    public interface Listener {

        /** The finger left the screen: the gesture is over. */
        void onGestureEnd();

        /** Two quick taps at one place (the map zooms in there). */
        void onDoubleTap();

        /**
         * A tap followed by a second touch that slides up or down (the map zooms with it). The
         * state's distance grows as the finger slides down; it is reused for every report.
         */
        void onQuickScale(PinchGestureDetector.PinchState state);
    }
}
