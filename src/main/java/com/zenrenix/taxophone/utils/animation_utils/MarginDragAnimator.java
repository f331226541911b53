/*
 * Turns a vertical touch drag into changes of a content view's top layout margin, between a
 * minimum top and the screen height, while fading an overlay view in step with the position.
 * onTouch2 is the entry point, and each event arrives wrapped in a DragState. On DOWN it records
 * the start position. On MOVE it shifts the margin by the finger's travel since the last event and
 * tracks velocity. On UP or CANCEL it picks a finish direction and animates the margin the rest of
 * the way. The started, hasMoved and cancelled flags are shared across these steps and guard the
 * listener's start, moved-up and moved-down callbacks against repeat calls until startDrag, reset
 * or the end of a touch clears them.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import text.ScreenUtils;

public class MarginDragAnimator extends DragTouchHandler2 {

    /**
     * Created on DOWN, fed every MOVE, and recycled and nulled on UP or CANCEL, so a MOVE without
     * a preceding DOWN skips velocity tracking.
     */
    private VelocityTracker velocityTracker;
    /**
     * Vertical speed in pixels per second from the last MOVE. Its absolute value compared with
     * 2000 decides fling handling and the 50 or 150 ms finish duration.
     */
    private float velocity;

    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    /**
     * The cast requires the view's layout params to be MarginLayoutParams; any other type throws
     * ClassCastException.
     */
    private int getViewTopMargin(View v) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return params.topMargin;
    }

    private int getStateTopMargin(DragState state) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) state.contentView.getLayoutParams();
        return params.topMargin;
    }

    /**
     * Reuses an existing tracker by clearing it, so samples from an earlier gesture don't mix into
     * this one.
     */
    private void resetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    public DragState createState(int minTop, MotionEvent event, View contentView, View contentOverlayView) {
        return new DragState(minTop, event, contentView, contentOverlayView);
    }

    private boolean isTouchEnded(DragState state) {
        return state != null && (state.event.getAction() == MotionEvent.ACTION_UP || state.event.getAction() == MotionEvent.ACTION_CANCEL);
    }

    private boolean isTouchMoving(DragState state) {
        return state != null && state.event.getAction() == MotionEvent.ACTION_MOVE;
    }

    private boolean isTouchDown(DragState state) {
        return state != null && state.event.getAction() == MotionEvent.ACTION_DOWN;
    }

    private static void hideContent(DragState state) {
        state.overlayView.setVisibility(View.GONE);
    }

    /**
     * Fires onMovedDown at most once until cancelled is cleared again, and ends the started phase
     * so the next MOVE calls startDrag anew.
     */
    private void onDownFinished() {
        if (!cancelled) {
            cancelled = true;

            if (listener != null) {
                listener.onMovedDown();
            }

            started = false;
        }
    }

    /**
     * Same one-shot pattern for onMovedUp, guarded by hasMoved instead of cancelled.
     */
    private void onUpFinished() {
        if (!hasMoved) {
            hasMoved = true;

            if (listener != null) {
                listener.onMovedUp();
            }

            started = false;
        }
    }

    /**
     * Pushes the content to the bottom by setting its top margin to the screen height, the same
     * value as DragState.maxTop.
     */
    private void setMarginToMax(DragState state) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) state.contentView.getLayoutParams();
        params.topMargin = ScreenUtils.getScreenHeight();
        state.contentView.setLayoutParams(params);
        state.contentView.requestLayout();
    }

    private void setMarginToMin(DragState state) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) state.contentView.getLayoutParams();
        params.topMargin = state.minTop;
        state.contentView.setLayoutParams(params);
        state.contentView.requestLayout();
    }

    /**
     * Shifts the margin by yOffset but never below 0; e.g. margin 10 with offset -30 gives 0, not
     * -20.
     */
    private void offsetMargin(DragState state, int yOffset) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) state.contentView.getLayoutParams();
        params.topMargin = Math.max(params.topMargin + yOffset, 0);
        state.contentView.setLayoutParams(params);
        state.contentView.requestLayout();
    }

    /**
     * Alpha falls linearly from 1 at minTop to 0 at maxTop, using the view's current Y; e.g.
     * minTop 200, maxTop 2000 and y 1100 give 1 - 900/1800 = 0.5.
     */
    private void updateAlpha(DragState state) {
        if (state.overlayView.getAlpha() >= 0) {
            float y = state.contentView.getY();
            float alpha = 1 - ((float) ((int) y - state.minTop)) / (state.maxTop - state.minTop);
            state.overlayView.setAlpha(alpha);
        }
    }

    @Override
    protected void startDrag() {
        // Only the first MOVE of a gesture notifies onDragStarted and clears the hasMoved and
        // cancelled guards; later MOVEs pass straight through.
        if (!started) {
            started = true;

            if (listener != null) {
                listener.onDragStarted();
            }

            hasMoved = false;
            cancelled = false;
        }

    }

    private boolean isValid(DragState state) {
        return state != null && state.event != null && state.contentView != null && state.overlayView != null;
    }

    /**
     * Returns to the idle state; startY -1 marks that no touch position has been recorded yet.
     */
    public void reset() {
        started = false;
        hasMoved = false;
        cancelled = false;
        startY = -1;
        velocity = 0f;
    }

    // A fast downward fling, or a position past the first quarter of the range, finishes downwards
    private void computeFinishAction2(DragState state) {
        float y = state.contentView.getY();
        // Position 0 means the content is at minTop and 1 means it is at the screen height; e.g.
        // minTop 200, maxTop 2000 and y 650 give 450/1800 = 0.25, which already counts as
        // MOVE_DOWN.
        float position = ((float) ((int) y - state.minTop)) / (state.maxTop - state.minTop);
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {
            // A downward fling of 2000 pixels per second or more finishes downwards whatever the
            // position.
            if (Math.abs(velocity) >= 2000) {
                finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
            } else {
                if (position < 0.25f) {
                    finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
                } else {
                    finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
                }
            }
        } else {
            // When not moving down, velocity is ignored and only the quarter threshold decides.
            if (position < 0.25f) {
                finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
            } else {
                finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
            }
        }
    }

    private void onDragMoved(DragState state, int yOffset) {
        // curTop is the margin this move would produce, tested before anything is applied.
        final int curTop = getStateTopMargin(state) + yOffset;
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {
            // Moving down, any target outside minTop up to maxTop minus one snaps to the maximum
            // and reports the downward finish; e.g. maxTop 2000, margin 1980 and offset 30 give
            // 2010, so the margin is set to 2000.
            if (curTop < state.maxTop && curTop >= state.minTop) {
                offsetMargin(state, yOffset);
                updateAlpha(state);
            } else {
                setMarginToMax(state);
                updateAlpha(state);
                onDownFinished();
            }
        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP) {
            // Moving up, the lower bound is strict, so landing exactly on minTop already snaps
            // there and reports the upward finish.
            if (curTop < state.maxTop && curTop > state.minTop) {
                offsetMargin(state, yOffset);
                updateAlpha(state);
            } else {
                setMarginToMin(state);
                updateAlpha(state);
                onUpFinished();
            }
        }
    }

    public void onTouch2(DragState state) {
        // Events missing the MotionEvent, the content view or the overlay are dropped without
        // touching any state.
        if (!isValid(state)) return;

        if (isTouchDown(state)) {
            // Raw screen Y is used so the measured travel does not change as the content view
            // moves under the finger.
            startY = (int) state.event.getRawY();
            resetVelocityTracker();
            velocityTracker.addMovement(state.event);
        } else if (isTouchMoving(state)) {
            if (velocityTracker != null) {
                // Velocity is read for the pointer at the action index, and
                // computeCurrentVelocity(1000) yields pixels per second.
                int pointerId = state.event.getPointerId(state.event.getActionIndex());
                velocityTracker.addMovement(state.event);
                velocityTracker.computeCurrentVelocity(1000);
                velocity = velocityTracker.getYVelocity(pointerId);
            }

            // Covers a MOVE that arrives without a DOWN or after reset; the first offset is then
            // 0.
            if (startY == -1) {
                startY = (int) state.event.getRawY();
            }

            updateMoveDirection(state.event);
            startDrag();
            // The offset is incremental, measured from the previous event rather than the gesture
            // start; e.g. a last raw Y of 500 and a current one of 520 move the margin down by 20.
            onDragMoved(state, (int) state.event.getRawY() - startY);

            startY = (int) state.event.getRawY();
        } else if (isTouchEnded(state)){
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }

            // The finish uses the velocity from the last MOVE, before it is zeroed below.
            computeFinishAction2(state);
            animateFinish(state);
            // For any finish other than MOVE_DOWN, onMovedUp is reported here straight away, while
            // the animation is still running.
            if (finishAction != BaseDragAnimator.FinishAction.MOVE_DOWN) {
                onUpFinished();
            }
            // Clearing the gesture state here lets the next DOWN start fresh even while the finish
            // animation is still running.
            started = false;
            hasMoved = false;
            cancelled = false;
            startY = -1;
            velocity = 0f;
        }
    }

    private void animateFinish(DragState state) {
        // Flings finish in 50 ms and other releases in 150 ms.
        final int animDuration = Math.abs(velocity) >= 2000 ? 50 : 150;
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
            int curTop = getViewTopMargin(state.contentView);
            // Content already at or above minTop needs no animation, so only the callback runs.
            if (curTop > state.minTop) {
                AnimationRunner animator = AnimationUtils.createAnimator(
                        state.contentView,
                        AnimationUtils.AnimatedProperty.MARGIN_TOP,
                        curTop,
                        state.minTop,
                        animDuration
                );

                animator.setInterpolator(interpolator);

                // The end of the margin animation, not of the overlay fade, triggers the callback.
                animator.setEndListener(() -> onUpFinished());

                state.overlayView.animate()
                        .alpha(1f).setDuration(animDuration)
                        .start();

                animator.start();
            } else {
                onUpFinished();
            }
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
            View content = state.contentView;
            AnimationRunner animator = AnimationUtils.createAnimator(
                    content,
                    AnimationUtils.AnimatedProperty.MARGIN_TOP,
                    getViewTopMargin(content),
                    state.maxTop,
                    animDuration
            );

            animator.setInterpolator(interpolator);

            animator.setEndListener(() -> onDownFinished());

            // The overlay fades to transparent and is then set to GONE.
            state.overlayView.animate()
                    .alpha(0f).setDuration(animDuration)
                    .withEndAction(() -> hideContent(state))
                    .start();
            animator.start();
        }
    }

    /**
     * Immutable snapshot of one touch event and the views it moves. maxTop is fixed to the screen
     * height when the state is created.
     */
    public static class DragState{

        public final MotionEvent event;

        public final View contentView;
        public final View overlayView;

        public final int minTop;
        public final int maxTop;

        public DragState(int minTop, MotionEvent event, View contentView, View contentOverlayView) {
            this.minTop = minTop;
            this.event = event;
            this.contentView = contentView;
            this.overlayView = contentOverlayView;
            this.maxTop = ScreenUtils.getScreenHeight();
        }
    }

}
