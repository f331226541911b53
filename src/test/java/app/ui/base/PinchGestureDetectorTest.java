/*
 * Feeds synthetic two-pointer MotionEvents into PinchGestureDetector and records what its listener
 * reports: the last pinch distance in distance[0] and the number of gesture ends in ends[0].
 * Single-element arrays let the anonymous listener, built when the test instance is created, write
 * values the tests then read back.
 */
package app.ui.base;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A two-finger pinch: the distance between the fingers, and its end when a finger lifts. */
@RunWith(RobolectricTestRunner.class)
public class PinchGestureDetectorTest {
    /**
     * Starts at -1 so that a missing callback can be told apart from a real distance, which is
     * never negative.
     */
    private final float[] distance = {-1f};
    private final int[] ends = {0};
    private final PinchGestureDetector detector = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {
        @Override
        public void onPinchChanged(PinchGestureDetector.PinchState pinchState) {
            distance[0] = pinchState.getDistance();
        }

        @Override
        public void onGestureEnd() {
            ends[0]++;
        }
    });

    /** Two fingers with the given pointer ids at (0,0) and (30,40). */
    private static MotionEvent twoFingers(int action, int firstId, int secondId) {
        // The first pointer keeps the default coordinates (0,0) and the second is set to (30,40),
        // so the distance between them is 50.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        int[] ids = {firstId, secondId};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        coords[1].x = 30;
        coords[1].y = 40;
        // The arguments are down time 0, event time 100, pointer count 2, the arrays, meta and
        // button state 0, x and y precision 1, then device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 100, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void fingersPutDownAgainGiveTheirDistance() {
        // A finger was lifted and put down again, so the pointer ids are 1 and 2, not 0 and 1.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 1, 2));
        // sqrt(30² + 40²) = sqrt(900 + 1600) = sqrt(2500) = 50, within the 0.01 tolerance. The
        // result must not depend on the pointer ids being 0 and 1.
        assertEquals(50f, distance[0], 0.01f);
    }

    @Test
    public void liftingTheSecondFingerEndsTheGesture() {
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 0, 1));
        // A pointer-up action carries the lifted pointer's index in the bits above
        // ACTION_POINTER_INDEX_SHIFT. 1 << shift gives index 1, the second finger, so one end is
        // expected.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1));
        assertEquals(1, ends[0]);
    }
}
