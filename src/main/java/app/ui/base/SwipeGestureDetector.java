/*
 * Abstract detector that reports one swipe direction per touch gesture. It remembers the down
 * point, and on the first move farther than the system touch slop it classifies the angle from the
 * down point to that move as up, down, left or right. A gesture that ends without passing the slop
 * reports NOT_DETECTED.
 */
package app.ui.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class SwipeGestureDetector {

    private final int touchSlop;
    private float downX, downY;
    private boolean swiping;

    public SwipeGestureDetector(Context context) {
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private float distanceFromDown(MotionEvent ev) {
        float x = ev.getX(0) - this.downX;
        float y = ev.getY(0) - this.downY;
        return (float) (0.0F + Math.sqrt(x * x + y * y));
    }

    public SwipeDirection detectDirection(float downX, float downY, float upX, float upY) {
        double angle = calculateAngle(downX, downY, upX, upY);
        return SwipeDirection.fromAngle(angle);
    }

    public double calculateAngle(float downX, float downY, float upX, float upY) {

        // Угол в градусах в диапазоне [0, 360)
        double angle = (Math.atan2(downY - upY, upX - downX) + Math.PI) * 180 / Math.PI + 180;

        return angle % 360;
    }

    public enum SwipeDirection {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT;

        public static SwipeDirection fromAngle(double angle) {
            // Each range includes its start, so exactly 45 is UP and 315 is RIGHT. Everything in
            // [135, 225) falls through to LEFT.
            if (isAngleInRange(angle, 45, 135)) {
                return SwipeDirection.UP;
            } else if (isAngleInRange(angle, 0, 45) || isAngleInRange(angle, 315, 360)) {
                return SwipeDirection.RIGHT;
            } else if (isAngleInRange(angle, 225, 315)) {
                return SwipeDirection.DOWN;
            } else {
                return SwipeDirection.LEFT;
            }
        }

        private static boolean isAngleInRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    public abstract void onSwipe(SwipeDirection direction);

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.downX = ev.getX();
                this.downY = ev.getY();
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // The swiping flag makes onSwipe run at most once per gesture, until an up or
                // cancel resets it.
                if (!this.swiping && distanceFromDown(ev) > touchSlop) {
                    this.swiping = true;

                    float upX = ev.getX();
                    float upY = ev.getY();

                    // The direction uses the point where the slop was first passed, not the point
                    // where the finger lifts.
                    onSwipe(detectDirection(this.downX, this.downY, upX, upY));
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (!this.swiping) {
                    onSwipe(SwipeDirection.NOT_DETECTED);
                }
                this.downX = 0.0F;
                this.downY = 0.0F;
                this.swiping = false;
                return false;
            }
            default:
                return false;
        }
    }

}
