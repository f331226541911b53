/*
 * Turns raw touch events into pinch updates. Each two-finger move stores the event time and the
 * distance between the two pointers in one shared PinchState and hands that state to the listener.
 * A lifted pointer, the final up or a cancel reports the end of the gesture.
 */
package app.ui.base;

import android.graphics.Point;
import android.view.MotionEvent;

public class PinchGestureDetector {

    private final PinchListener listener;
    /**
     * One instance is reused for every event, so a listener that keeps the reference sees later
     * values and must copy the numbers it needs.
     */
    private final PinchState state;

    public PinchGestureDetector(PinchListener listener) {
        this.listener = listener;
        state = new PinchState();
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (event != null) {
            int action = event.getActionMasked();
            // getActionMasked drops the pointer index, so ACTION_POINTER_UP matches whichever
            // pointer is lifted.
            if (event.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {
                PinchState.updateTime(state, event.getEventTime());

                Point pinch1 = new Point();
                Point pinch2 = new Point();
                try {
                    pinch1.x = (int) event.getX(0);
                    pinch1.y = (int) event.getY(0);
                    pinch2.x = (int) event.getX(1);
                    pinch2.y = (int) event.getY(1);

                    // Distance between the truncated int coordinates; for example, pointers at (0,
                    // 0) and (30, 40) give 50.
                    float distance = (float) Math.sqrt(Math.pow((double) (pinch2.x - pinch1.x), 2)
                            + Math.pow((double) (pinch2.y - pinch1.y), 2));
                    PinchState.updateDistance(state, distance);
                } catch (IllegalArgumentException e) {
                    // A failed pointer lookup still notifies the listener, but with a distance of
                    // 0.
                    PinchState.updateDistance(state, 0f);
                }

                listener.onPinchChanged(state);
                result = true;
            } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A two-finger pinch ends with a pointer-up and then an up, so this can fire twice
                // for one gesture.
                listener.onGestureEnd();
            }
        }

        // True only for two-pointer moves; all other events are reported as not consumed.
        return result;
    }

    public static class PinchState {

        private float distance;
        private long time;

        public float getDistance() {
            return distance;
        }

        public long getTime() {
            return time;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public void setTime(long time) {
            this.time = time;
        }

        static void updateDistance(PinchState state, float distance) {
            state.setDistance(distance);
        }

        static void updateTime(PinchState state, long time) {
            state.setTime(time);
        }
    }

    public interface PinchListener {
        void onPinchChanged(PinchState pinchState);
        void onGestureEnd();
    }

}
