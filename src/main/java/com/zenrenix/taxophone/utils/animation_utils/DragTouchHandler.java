/*
 * Drags a view vertically by changing its top margin, between the invoice_request_top_margin
 * dimension at the top and the screen height at the bottom, while fading a second view with that
 * position. A down event starts a VelocityTracker and records startY. Each move samples velocity,
 * notifies the listener once that dragging began, updates the direction, then either snaps at an
 * edge or shifts the view by the finger's travel. Up or cancel releases the tracker, picks a
 * finish action from fling speed or position, animates the margin to the matching edge and resets.
 * startY of -1 marks no active gesture, so after a snap or release later moves and releases are
 * ignored until the next down event.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.MARGIN_TOP;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import text.ScreenUtils;

public class DragTouchHandler {

    public interface DragListener {
        void onMovedUp();
        void onMovedDown();
        void onDragStarted();
    }


    /**
     * Raw screen Y of the last handled touch, or -1 when no gesture is in progress.
     */
    private int startY = -1;

    private VelocityTracker velocityTracker;

    /**
     * Vertical velocity in pixels per second, positive downward; kept after the tracker is
     * recycled so the release can still read it.
     */
    private float velocity;

    private BaseDragAnimator.MoveDirection moveDirection = BaseDragAnimator.MoveDirection.NONE;

    @Nullable
    private final DragTouchHandler.DragListener listener;

    /**
     * Position threshold for release: with a top margin dimension of 100 px, a view whose top lies
     * below 145 settles down, otherwise up.
     */
    private final float edgeRatio = 1.45f;

    /**
     * A release faster than this in the drag's direction settles that way regardless of position.
     */
    private final float flingVelocity = 4000f;

    private final int animationDuration = 200;

    private BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;

    private boolean dragStarted;

    //region Lifecycle
    public DragTouchHandler(@Nullable DragListener listener) {
        this.listener = listener;
    }
    //endregion

    //region Internal Methods
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Fling is checked first: moving down at 4500 px/s gives MOVE_DOWN. Moving up gives a negative
     * velocity, so its negation is compared, e.g. -4200 becomes 4200 and gives MOVE_UP. Slower
     * releases, and a direction of NONE, fall back to the view's top against the edge ratio.
     */
    private void resolveFinishAction(View footerView) {
        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN && velocity >= flingVelocity) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
            return;
        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP && -velocity >= flingVelocity) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
            return;
        }

        Resources resources = TaxophoneApplication.instance().getResources();

        float invoiceRequestViewTopMargin = resources.getDimension(R.dimen.invoice_request_top_margin);

        int top = footerView.getTop();

        if (top > invoiceRequestViewTopMargin * edgeRatio) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
        } else {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
        }
    }

    private void dragViews(View viewToAnimate, View viewToTransformAlpha, MotionEvent event) {
        moveView(viewToAnimate, event);
        updateOverlayAlpha(viewToAnimate, viewToTransformAlpha);
        startY = (int) event.getRawY();
    }

    /**
     * Alpha falls linearly from the top edge to the bottom edge, scaled by 1.25 and clamped to
     * 0..1. With screen height 2000 and top margin 200 the span is 1800, so a view top of 900
     * gives (1 - 0.5) * 1.25 = 0.625; any top up to 360 is fully opaque, and 1800 or more is fully
     * transparent.
     */
    private void updateOverlayAlpha(View viewToAnimate, View viewToTransformAlpha) {
        Resources resources = TaxophoneApplication.instance().getResources();
        int topMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
        int screenHeight = ScreenUtils.getScreenHeight();

        int bottomMargin = screenHeight - topMargin;

        int top = viewToAnimate.getTop();

        float alpha = 1f - (float) top / (float) bottomMargin;

        alpha = 1.25f * alpha;

        alpha = Math.max(0, alpha);

        alpha = Math.min(1, alpha);

        viewToTransformAlpha.setAlpha(alpha);
    }

    /**
     * Edge checks run before moving. Reaching the top while moving up, or the bottom while moving
     * down, reports the snap, releases the tracker and resets state, so the view is not moved
     * further and the release skips finishDrag. The margin is not clamped, so one move can carry
     * the view past an edge; the next move in that direction detects it.
     */
    private void handleMove(@NonNull View viewToAnimate,
                                     View viewToTransformAlpha,
                                     MotionEvent event) {
        if (startY == -1) {
            return;
        }

        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP && isAtTop(viewToAnimate)) {
            notifyUpSnapped();
            recycleVelocityTracker();
            resetDragState();
            return;
        }

        if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {
            if (isAtBottom(viewToAnimate)) {
                notifyDownSnapped();
                recycleVelocityTracker();
                resetDragState();

                return;
            }
        }

        dragViews(viewToAnimate, viewToTransformAlpha, event);
    }

    /**
     * If the view is short of the chosen edge, its margin animates there over 200 ms, the second
     * view fades to 1 or 0, and the listener is told when the margin animator ends. If the view
     * already sits at or past that edge the listener is told at once; UNKNOWN does nothing.
     */
    private void finishDrag(View viewToAnimate, View viewToTransformAlpha) {
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP && !isAtTop(viewToAnimate)) {
            int topMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin);
            PropertyAnimator propertyAnimator = AnimationUtils.createAnimator(viewToAnimate, MARGIN_TOP,
                    getTopMargin(viewToAnimate), topMargin, animationDuration);

            propertyAnimator.setEndListener(this::notifyUpFinished);

            propertyAnimator.start();
            viewToTransformAlpha.animate().alpha(1).setDuration(animationDuration).start();
        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN && !isAtBottom(viewToAnimate)) {
            PropertyAnimator propertyAnimator = AnimationUtils.createAnimator(viewToAnimate, MARGIN_TOP,
                    getTopMargin(viewToAnimate), ScreenUtils.getScreenHeight(), animationDuration);

            propertyAnimator.setEndListener(this::notifyDownFinished);

            propertyAnimator.start();
            viewToTransformAlpha.animate().alpha(0).setDuration(animationDuration).start();
        } else {
            if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
                if (listener != null) {
                    listener.onMovedUp();
                }
            } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
                if (listener != null) {
                    listener.onMovedDown();
                }
            }
        }
    }

    /**
     * The finger's travel since startY, positive downward, is added to the top margin: startY 700
     * and raw Y 730 push a margin of 400 to 430. The layout params must be MarginLayoutParams or
     * the cast throws.
     */
    private void moveView(View objectToAnimate, MotionEvent event) {
        int delta = (int) event.getRawY() - startY;

        int topMargin = getTopMargin(objectToAnimate);

        topMargin += delta;

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) objectToAnimate.getLayoutParams();

        marginLayoutParams.topMargin = topMargin;

        objectToAnimate.setLayoutParams(marginLayoutParams);

        objectToAnimate.requestLayout();
    }

    private void resetDragState() {
        startY = -1;
        dragStarted = false;
        moveDirection = BaseDragAnimator.MoveDirection.NONE;
        velocity = 0;
    }

    private int getTopMargin(View view) {
        ViewGroup.MarginLayoutParams paramsMargin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        return paramsMargin.topMargin;
    }

    /**
     * Reuses an existing tracker and clears its old samples instead of obtaining another.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }
    //endregion

    //region Support Methods
    private boolean isAtBottom(View view) {
        int screenHeight = ScreenUtils.getScreenHeight();
        int topMargin = getTopMargin(view);
        return topMargin >= screenHeight;
    }

    private boolean isAtTop(View view) {
        Resources resources = TaxophoneApplication.instance().getResources();
        int topMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
        int currentMargin = getTopMargin(view);
        return currentMargin <= topMargin;
    }
    //endregion

    //region Notify Methods
    private void notifyUpFinished() {

        if (listener != null) {
            listener.onMovedUp();
        }
    }

    private void notifyDownFinished() {
        if (listener != null) {
            listener.onMovedDown();
        }
    }

    private void notifyDownSnapped() {
        if (listener != null) {
            listener.onMovedDown();
        }
    }

    private void notifyDragStarted(DragListener listener) {
        if (!dragStarted) {
            dragStarted = true;
            if (listener != null) {
                listener.onDragStarted();
            }
        }
    }

    private void notifyUpSnapped() {
        if (listener != null) {
            listener.onMovedUp();
        }
    }
    //endregion

    //region Protected Methods
    protected void updateMoveDirection(MotionEvent event) {
        if ((int) event.getRawY() > startY) {
            moveDirection = BaseDragAnimator.MoveDirection.MOVE_DOWN;
        } else if ((int) event.getRawY() < startY) {
            moveDirection = BaseDragAnimator.MoveDirection.MOVE_UP;
        }
    }
    //endregion

    //region Public Methods
    public void onTouchEvent(@Nullable View viewToAnimate,
                             @Nullable View viewToTransformAlpha,
                             @Nullable MotionEvent event) {
        if (viewToAnimate == null || viewToTransformAlpha == null || event == null) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            obtainVelocityTracker();
            velocityTracker.addMovement(event);
            startY = (int) event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (velocityTracker != null) {
                // For a move event the action index is 0, so velocity is read for the first
                // pointer; computeCurrentVelocity(1000) gives pixels per second.
                int pointerId = event.getPointerId(event.getActionIndex());
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                velocity = velocityTracker.getYVelocity(pointerId);
            }

            // startY is -1 after a snap, so the drag-start notice is not sent again until the next
            // down event.
            if (startY != -1) {
                notifyDragStarted(listener);
            }

            updateMoveDirection(event);

            handleMove(viewToAnimate, viewToTransformAlpha, event);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // The tracker is released before the finish is resolved; resolveFinishAction reads
            // only the stored velocity.
            recycleVelocityTracker();
            if (startY != -1) {
                resolveFinishAction(viewToAnimate);
                finishDrag(viewToAnimate, viewToTransformAlpha);
            }
            resetDragState();
        }
    }
    //endregion

}
