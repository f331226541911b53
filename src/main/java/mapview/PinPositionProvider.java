package mapview;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import app.ui.base.GestureLayout;
import app.ui.base.PinchGestureDetector;

/**
 * Follows the touches on the map under the pin and tells its listener of double taps, of
 * double-tap-and-slide zooms (quick scale) and of the end of each gesture.
 */
public class PinPositionProvider {

    /** The span a quick scale starts from; sliding the finger down adds to it. */
    private static final float QUICK_SCALE_BASE_SPAN = 200f;
    private static final float SLOP_DP = 8f;

    private final float slop = SLOP_DP * Resources.getSystem().getDisplayMetrics().density;
    private final long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    private final PinchGestureDetector.PinchState state = new PinchGestureDetector.PinchState();

    @Nullable
    private GestureLayout.Listener listener;
    private long lastUpTime;
    private float lastUpX;
    private float lastUpY;
    private float downY;
    private boolean secondTap;
    private boolean quickScaling;

    public void setListener(@Nullable GestureLayout.Listener listener) {
        this.listener = listener;
    }

    public void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTap = event.getEventTime() - lastUpTime <= doubleTapTimeout
                        && Math.hypot(event.getX() - lastUpX, event.getY() - lastUpY) <= slop * 4;
                quickScaling = false;
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (secondTap && (quickScaling || Math.abs(event.getY() - downY) > slop)) {
                    quickScaling = true;
                    state.setDistance(QUICK_SCALE_BASE_SPAN + event.getY() - downY);
                    state.setTime(event.getEventTime());
                    if (listener != null) {
                        listener.onQuickScale(state);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (secondTap && !quickScaling && listener != null) {
                    listener.onDoubleTap();
                }
                // A finished double tap does not start another one.
                lastUpTime = secondTap ? 0 : event.getEventTime();
                lastUpX = event.getX();
                lastUpY = event.getY();
                secondTap = false;
                quickScaling = false;
                if (listener != null) {
                    listener.onGestureEnd();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
    }

    /** Forgets the gesture in progress (a second finger or the system took the touch). */
    public void cancel() {
        boolean inGesture = secondTap || quickScaling;
        secondTap = false;
        quickScaling = false;
        lastUpTime = 0;
        if (inGesture && listener != null) {
            listener.onGestureEnd();
        }
    }
}
