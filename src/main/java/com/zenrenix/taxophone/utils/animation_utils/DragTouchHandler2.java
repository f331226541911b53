/*
 * Turns a stream of touch events into live height and alpha changes for a collapsible content
 * view, then settles it at the collapsed or expanded height when the finger lifts. onTouch is the
 * single entry point. ACTION_DOWN records the raw Y. Each ACTION_MOVE picks a direction, fires
 * onDragStarted once per gesture and resizes by the Y change since the previous event. ACTION_UP
 * or ACTION_CANCEL chooses a finish action and either animates or reports the end. The Y baseline,
 * started flag, direction and finish action are fields shared across calls, so interleaving two
 * gestures on one instance would mix their baselines.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import drag.DragCallback;

public class DragTouchHandler2 {
    /**
     * Raw screen Y of the previous DOWN or MOVE event, and -1 between gestures.
     */
    protected int startY = -1;
    protected boolean started;
    protected boolean hasMoved;
    protected boolean cancelled;
    protected BaseDragAnimator.MoveDirection moveDirection = BaseDragAnimator.MoveDirection.NONE;
    protected BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
    /**
     * Shadow alpha that the collapse animation ends on, which stays 0 unless setBaseAlpha is
     * called.
     */
    private float baseAlpha = 0;

    protected DragCallback listener;

    public DragTouchHandler2() {
    }

    /**
     * Every phase reads content and shadow, so both are required. A positive expandedHeight also
     * keeps the division in updateAlpha away from zero.
     */
    private boolean isValidEventData(DragParams data) {
        return data != null
                && data.event != null
                && data.expandedHeight > 0
                && data.content != null
                && data.header != null
                && data.shadow != null;
    }

    private void computeFinishAction(DragParams data) {
        // The threshold is half the gap between the two heights, compared against the raw content
        // height. With expanded 600 and collapsed 200 it is 200, so a height of 150 settles up and
        // 300 settles down.
        int threshold = (data.expandedHeight - data.collapsedHeight) / 2;

        if (data.content.getHeight() < threshold) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
        } else {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
        }
    }

    /**
     * dY is positive when the finger moved down since the last event, so MOVE_DOWN grows the
     * content and MOVE_UP shrinks it. Once a limit is reached the height is pinned there and alpha
     * is set to 1 or 0 instead of being derived.
     */
    private void applyDragMove(DragParams data, int dY) {
        int currentHeight = data.content.getHeight();

        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {
            if (currentHeight < data.expandedHeight) {
                adjustHeight(data, dY);
                // -1 tells updateAlpha to derive alpha from the current height.
                updateAlpha(data, -1);
            } else {
                setHeightClamped(data.content, data.expandedHeight);
                updateAlpha(data, 1);
            }
        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP) {
            if (currentHeight > data.collapsedHeight) {
                adjustHeight(data, dY);
                updateAlpha(data, -1);
            } else {
                setHeightClamped(data.content, data.collapsedHeight);
                updateAlpha(data, 0);
            }
        }
    }

    private void finishDrag(DragParams data) {
        // The animation runs only when the content is short of its target. Otherwise the listener
        // is told at once: MOVE_UP reports onMovedDown and MOVE_DOWN reports onMovedUp, the same
        // calls the animation end listeners make.
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN && data.content.getHeight() < data.expandedHeight) {
            PropertyAnimator animator = AnimationUtils.createAnimator(data.content, AnimationUtils.AnimatedProperty.HEIGHT, data.content.getHeight(), data.expandedHeight, 150);
            animator.setEndListener(this::onExpandEnd);
            animator.start();

            data.content.animate().alpha(1f).setDuration(150L).start();
            data.shadow.animate().alpha(1f).setDuration(150L).start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP && data.content.getHeight() > data.collapsedHeight) {
            PropertyAnimator animator = AnimationUtils.createAnimator(data.content, AnimationUtils.AnimatedProperty.HEIGHT, data.content.getHeight(), data.collapsedHeight, 150);
            animator.setEndListener(this::onCollapseEnd);
            animator.start();

            data.content.animate().alpha(0f).setDuration(150L).start();
            // The shadow fades to baseAlpha rather than 0, so it can stay partly visible when
            // collapsed.
            data.shadow.animate().alpha(baseAlpha).setDuration(150L).start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
            if (listener != null) listener.onMovedDown();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
            if (listener != null) listener.onMovedUp();
        }
    }

    private void onExpandEnd() {
        if (listener != null) listener.onMovedUp();
    }

    private void onCollapseEnd() {
        if (listener != null) listener.onMovedDown();
    }

    private void setHeightClamped(View view, int height) {
        AnimationUtils.setHeight(view, Math.max(0, height));
    }

    private void adjustHeight(DragParams data, int dY) {
        ViewGroup.LayoutParams params = data.content.getLayoutParams();
        // The new height is relative to the current layout-params value and is floored at 0.
        // requestLayout makes it take effect on the next layout pass.
        params.height = Math.max(params.height + dY, 0);
        data.content.setLayoutParams(params);
        data.content.requestLayout();
    }

    private void updateAlpha(DragParams data, float alpha) {
        // Any alpha of 0 or above is applied as given to both views. A negative value means derive
        // it as height over expandedHeight, so 300 of 600 gives 0.5, and a zero height gives 0.
        if (alpha >= 0) {
            data.content.setAlpha(alpha);
            data.shadow.setAlpha(alpha);
        } else if (data.content.getHeight() > 0) {
            alpha = data.content.getHeight() / (float) data.expandedHeight;
            data.content.setAlpha(Math.max(alpha, 0));
            data.shadow.setAlpha(Math.max(alpha, 0));
        } else {
            data.content.setAlpha(0);
            data.shadow.setAlpha(0);
        }
    }

    protected void updateMoveDirection(MotionEvent event) {
        int currentY = (int) event.getRawY();

        // An unchanged Y leaves the previous direction in place.
        if (currentY > startY) {
            moveDirection = BaseDragAnimator.MoveDirection.MOVE_DOWN;
        } else if (currentY < startY) {
            moveDirection = BaseDragAnimator.MoveDirection.MOVE_UP;
        }
    }

    public void onTouch(DragParams data) {
        if (!isValidEventData(data)) return;

        if (data.event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = (int) data.event.getRawY();
        } else if (data.event.getAction() == MotionEvent.ACTION_MOVE) {
            updateMoveDirection(data.event);

            startDrag();
            // startY is re-based after every move, so dY is only the step since the previous
            // event, not the distance since DOWN.
            int dY = (int) data.event.getRawY() - startY;
            applyDragMove(data, dY);

            startY = (int) data.event.getRawY();
        } else if (data.event.getAction() == MotionEvent.ACTION_UP || data.event.getAction() == MotionEvent.ACTION_CANCEL) {
            computeFinishAction(data);
            finishDrag(data);
            // Clearing started lets the next gesture fire onDragStarted again. moveDirection is
            // left as it was.
            started = false;
            startY = -1;
        }
    }

    protected void startDrag() {
        // The body runs once per gesture, on the first MOVE after a reset.
        if (!started) {
            started = true;

            if (listener != null) {
                listener.onDragStarted();
            }

            hasMoved = false;
            cancelled = false;
        }
    }

    public void setBaseAlpha(float baseAlpha) {
        this.baseAlpha = baseAlpha;
    }

    public void setListener(DragCallback listener) {
        this.listener = listener;
    }

    public static class DragParams {
        public final MotionEvent event;
        public final int topPos;
        public final int anchorPos;
        public final int collapsedHeight;
        public final int expandedHeight;
        public final View content;
        public final View header;
        public final View shadow;
        public final DragPosition position;

        public DragParams(MotionEvent event,
                          int topPos,
                          int collapsedHeight,
                          int expandedHeight,
                          View content,
                          View header,
                          View shadow,
                          DragPosition position) {
            this.event = event;
            this.topPos = topPos;
            // For any position other than TOP_POSITION the anchor comes from header.getTop(), so
            // header must be non-null when building those.
            if(position == DragPosition.TOP_POSITION) {
                this.anchorPos = topPos + expandedHeight;
            } else {
                this.anchorPos = header.getTop();
            }
            this.collapsedHeight = collapsedHeight;
            this.expandedHeight = expandedHeight;
            this.content = content;
            this.header = header;
            this.shadow = shadow;
            this.position = position;
        }
    }

    public enum DragPosition {
        TOP_POSITION,
        BOTTOM_POSITION,
        NONE
    }
}
