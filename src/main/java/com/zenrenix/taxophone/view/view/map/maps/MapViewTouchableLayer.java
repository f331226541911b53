/*
 * Sits over a map and hands touch events to a TouchListener. When long presses are enabled, it
 * also recognises taps and long presses itself. A down schedules a one-second long-press check,
 * and moving beyond the 20-pixel slop, lifting or cancelling withdraws it. While that check is
 * pending, or after it has fired, events are held back from the listener. When forwarding begins,
 * a synthetic ACTION_DOWN comes first, plus a synthetic second-pointer down for multi-touch. With
 * map interaction disabled, every event is swallowed.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

import text.ScreenUtils;

public class MapViewTouchableLayer extends OverscrollDisabledLayout {
    /**
     * Read once when the class loads, so it is not refreshed by rotation or resizing.
     */
    private static final int screenWidth = ScreenUtils.getScreenWidth();

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    public void onContentReady() {
        // The touch listener is set only if layout has already happened; otherwise this call
        // attaches nothing.
        if (isViewLaidOut()) {
            attachTouchListener();
        }
    }
    private View touchView;
    private TouchListener listener;
    private boolean longPressable;
    /**
     * Stays -1 until the first down of a long-press-enabled gesture records the wall-clock time.
     */
    private long downTime = -1;
    private int lastAction = -1;
    private double downX;
    private double downY;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    private boolean longPressScheduled;
    private boolean longPressTriggered;
    private boolean downDispatched;
    private boolean secondPointerDispatched;
    private boolean mapUserInteractionEnabled;

    public void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_map_view_touchable_layer, this, true);
        touchView = findViewById(R.id.map_view_touchable_layer);
    }

    /**
     * lastAction holds the previous event's action, because it is written only after an event has
     * been handled.
     */
    public boolean isCancelAfterDown(MotionEvent event) {
        return lastAction == MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Applies only to ACTION_DOWN on Android 10 and later. Example: with screenWidth 1080 and a
     * raw X of 1020, deltaRight is 60, which is under 80, so the touch counts as an edge touch.
     */
    public boolean isGestureEdgeTouch(MotionEvent event) {
        final int GESTURE_EDGE = 80;
        if (event.getAction() == MotionEvent.ACTION_DOWN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            float x = event.getRawX();
            float deltaRight = screenWidth - x;
            return (x < GESTURE_EDGE || deltaRight < GESTURE_EDGE);
        }

        return false;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        // When the R.bool.interactable resource is true, interaction stays enabled whatever the
        // argument says.
        this.mapUserInteractionEnabled = enabled || getResources().getBoolean(R.bool.interactable);
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    /** While the user may not interact with the map, a touch down is not handled as a drag. */
    public boolean isDownBlocked() {
        return !mapUserInteractionEnabled;
    }

    public boolean isLongPressTriggered() {
        return longPressTriggered;
    }

    public boolean isLongPressPending() {
        // Pending means both handler and runnable are set; cancelPendingLongPress and
        // fireLongPress both clear them.
        return longPressHandler != null && longPressRunnable != null;
    }

    private void attachTouchListener() {
        touchView.setOnTouchListener((v, event) -> handleTouch(v, event));
    }

    private boolean handleTouch(View view, MotionEvent event) {
        // Disabled path: it still calls performClick and records lastAction, but forwards nothing
        // and detects no gestures.
        if (!mapUserInteractionEnabled) {
            // TODO: Подумать над необходимостью обработки нажатий при disabled взаимодействии
            view.performClick();
            lastAction = event.getAction();
            return true;
        }

        if (!longPressable) {
            // Without long-press support, every event goes straight to the listener and no
            // synthetic events are sent.
            dispatchToListener(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    cancelPendingLongPress();
                    // If this up counts as a tap, the early return below means the up is never
                    // forwarded, performClick is not called and lastAction is not updated.
                    boolean tapped = handleTapUp(event);
                    downX = -1d;
                    downY = -1d;

                    if (tapped) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleTouchMove(event);
                    break;
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    longPressTriggered = false;
                    downDispatched = false;
                    secondPointerDispatched = false;
                    downX = event.getX();
                    downY = event.getY();
                    // The down position equals the event position, so it passes the slop test and
                    // schedules the long press.
                    handleTouchMove(event);
                    break;
            }

            // For about a second after a still down, nothing reaches the listener. Once a move
            // cancels the long press, forwarding starts; after a long press has fired, events are
            // held back until the next down.
            if (!isLongPressPending() && !longPressTriggered) {
                // Перед первым передаваемым событием слушателю отправляется ACTION_DOWN
                if (!downDispatched) {
                    downDispatched = true;
                    int previousAction = event.getAction();
                    // The same MotionEvent has its action rewritten temporarily and then restored,
                    // so the caller's event is left unchanged.
                    event.setAction(MotionEvent.ACTION_DOWN);
                    dispatchToListener(event);
                    event.setAction(previousAction);
                }
                // Если пальцев больше одного, а событие второго пальца не приходило, отправляем его искусственно
                if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN){
                    secondPointerDispatched = true;
                } else if (event.getPointerCount() > 1 && !secondPointerDispatched) {
                    int previousAction = event.getAction();
                    event.setAction(MotionEvent.ACTION_POINTER_2_DOWN);
                    dispatchToListener(event);
                    event.setAction(previousAction);
                }

                dispatchToListener(event);
            }
        }
        view.performClick();

        lastAction = event.getAction();
        return true;
    }

    private void handleTouchMove(MotionEvent event) {
        // Moving beyond the slop cancels the long press. Staying inside it schedules one only when
        // none is pending, because scheduleLongPress checks this.
        if (!isWithinTapSlop(event)) {
            cancelPendingLongPress();
        } else {
            scheduleLongPress(event);
        }
    }

    private void scheduleLongPress(MotionEvent event) {
        if (longPressHandler == null && longPressRunnable == null) {
            longPressScheduled = true;
            longPressHandler = new Handler();
            // The event is copied because the framework reuses the original after dispatch, and
            // the runnable reads it a second later.
            final MotionEvent pressEvent = MotionEvent.obtain(event);
            longPressRunnable = () -> fireLongPress(pressEvent);
            longPressHandler.postDelayed(longPressRunnable, 1000L);
        }
    }

    private void cancelPendingLongPress() {
        if (longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
            longPressRunnable = null;
        }
        longPressScheduled = false;
    }

    private void fireLongPress(MotionEvent event) {
        // It fires only if the press is still scheduled, a listener is set and a single pointer is
        // down. The state is cleared afterwards in every case, so the next down can schedule
        // again.
        if (longPressScheduled && listener != null) {
            if (event.getPointerCount() == 1) {
                listener.onLongPress(event);
                longPressTriggered = true;
            }
        }

        longPressHandler = null;
        longPressRunnable = null;
        longPressScheduled = false;
    }

    private boolean handleTapUp(MotionEvent event) {
        // A tap is an up or cancel within 200 ms of the down, less than 20 px off on each axis,
        // with a single pointer. Example: down at (100,100) and up at (115,90) after 150 ms counts
        // as a tap.
        boolean timeout = System.currentTimeMillis() - downTime <= 200L;
        boolean slop = Math.abs(downX - event.getX()) < 20.0
                && Math.abs(downY - event.getY()) < 20.0
                && event.getPointerCount() == 1;

        if (timeout && slop) {
            if (listener != null) {
                listener.onTap(event);
            }
        }

        return timeout && slop;
    }

    private void dispatchToListener(MotionEvent event) {
        if (listener != null) {
            listener.onTouchDispatch(event);
        }
    }

    private boolean isWithinTapSlop(MotionEvent event) {
        // A down coordinate of exactly 0 makes any event count as inside the slop. After an up,
        // the coordinates are -1, so they are compared normally.
        return downX == 0d || downY == 0d ||
                (Math.abs(downX - event.getX()) < 20.0
                        && Math.abs(downY - event.getY()) < 20.0
                        && event.getPointerCount() == 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the delayed runnable so that no long press fires after the view has left the
        // window.
        cancelPendingLongPress();
        super.onDetachedFromWindow();
    }

    /**
     * Receives forwarded raw events, plus the taps and long presses recognised when long presses
     * are enabled.
     */
    public interface TouchListener {
        void onTouchDispatch(MotionEvent event);
        void onTap(MotionEvent event);
        void onLongPress(MotionEvent event);
    }
}
