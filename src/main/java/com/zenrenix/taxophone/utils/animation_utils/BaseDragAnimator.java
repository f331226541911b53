package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import logging.ErrorLogger;

/**
 * Shared state and helpers of the animators that move a panel or sheet with the finger: which way
 * the finger goes, how the drag is to finish when it is released, the panel's limits (the top it
 * may reach and the height it is laid out in) and the touch position of the previous event.
 */
public abstract class BaseDragAnimator {

    /** Which way the finger moved last. */
    public enum MoveDirection { NONE, MOVE_UP, MOVE_DOWN }

    /** Where the panel goes when the finger is released. */
    public enum FinishAction { UNKNOWN, MOVE_UP, MOVE_DOWN }

    /** Extra resting positions of a panel between expanded and collapsed. */
    public enum PositionState { NONE, PRE_POSITION, BOTTOM_POSITION }

    /** The screen state a menu panel is animated into. */
    public enum State { NONE, MAIN_SCREEN, PRE_SCREEN, EXPANDED, COLLAPSE }

    protected final Context context;

    protected MoveDirection moveDirection = MoveDirection.NONE;
    protected FinishAction finishAction = FinishAction.UNKNOWN;

    /** Raw Y of the previous touch event of the drag; -1 when no drag is going on. */
    protected int lastTouchY = -1;
    /** Whether the current gesture has already been reported as a started drag. */
    protected boolean dragStarted;
    /** The highest the panel's top may go (pixels from the top of its container). */
    protected int minTop;
    /** The height the panel moves in (its top at this value means fully collapsed). */
    protected int availableHeight;
    /** Set once the end of a run of finishing animations was reported. */
    protected boolean endNotified;
    /** A view faded together with the drag (darker the higher the panel), may be null. */
    @Nullable
    protected View overlayView;

    protected BaseDragAnimator(Context context) {
        this.context = context;
    }

    /**
     * Decides {@link #finishAction} from where the panel's top is when the finger is released:
     * a panel moving down still goes back up while its top is in the upper 35% of its range, a
     * panel moving up still goes back down while its top is in the lower 15%.
     */
    protected void resolveFinishAction(View panel) {
        int top = panel.getTop() - minTop;
        int range = availableHeight - minTop;
        if (moveDirection == MoveDirection.MOVE_DOWN) {
            finishAction = top < range * 0.35 ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            finishAction = top > range * 0.85 ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    /** As {@link #resolveFinishAction(View)}, for a panel moved inside the given container. */
    protected void resolveFinishAction(View container, View panel) {
        resolveFinishAction(panel);
    }

    /** Updates {@link #moveDirection} from the event's Y against {@link #lastTouchY}. */
    protected void updateMoveDirection(MotionEvent event) {
        int currentY = (int) event.getRawY();
        if (lastTouchY == -1) {
            return;
        }
        if (currentY > lastTouchY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if (currentY < lastTouchY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    /**
     * Eases a fade progress: values are kept within 0..1 and squared, so the fade starts slowly and
     * speeds up.
     */
    protected float applyCurve(float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        return clamped * clamped;
    }

    /**
     * A view tag can carry a height in pixels as a decimal string. A missing tag gives 0, and a
     * non-numeric tag is logged and also gives 0.
     */
    public int getTagHeight(View view) {
        Object tag = view.getTag();
        if (tag == null) return 0;
        try {
            return Integer.parseInt(tag.toString());
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().log(e);
        }
        return 0;
    }

    /** The view that fades with the drag, null when there is none. */
    @Nullable
    public View getTargetView() {
        return overlayView;
    }

    /** Readies a panel to be dragged: opaque, not shifted, laid out again. */
    public void prepareView(@Nullable View view) {
        if (view == null) return;
        view.setAlpha(1f);
        view.setTranslationY(0f);
        view.requestLayout();
    }
}
