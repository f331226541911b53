/*
 * Turns touch events on a bottom sheet into drag feedback and a final snap, and also plays the
 * sheet's open and close animations. onTouch is the entry point: ACTION_DOWN records the content's
 * top and starts velocity tracking, and each ACTION_MOVE updates velocity, direction, the sheet's
 * top margin and alpha. ACTION_UP or ACTION_CANCEL picks a FinishAction, then either reports an
 * expand or snaps to minTop or maxTop before calling the DragCallback. Fields such as startTop,
 * lastRawY, moveDirection and isDragging carry state between the events of one gesture, and
 * resetState clears them when it ends.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import text.ScreenUtils;

public class DragSheetController {
    /**
     * Speed in pixels per second (the tracker computes per 1000 ms) at which a release counts as a
     * fling in the move direction, whatever the sheet's position.
     */
    protected final float flingVelocity = 4_000f;

    /**
     * Fractions of the minTop..maxTop range used on slow releases: moving down snaps back up
     * unless past 15% of the range, and moving up snaps down only while still beyond 85%.
     */
    protected final float upperRatio = 0.15f;
    protected final float lowerRatio = 0.85f;

    /**
     * Pixel distance from startTop within which a release is reported as onExpand instead of a
     * snap.
     */
    private final int touchSlop = 10;
    /**
     * Durations in milliseconds: animDuration for showAnimated and hideAnimated, snapDuration for
     * the snap after a drag.
     */
    private final int animDuration = 200;
    private final int snapDuration = 100;

    /**
     * Bounds for the sheet's top: minTop comes from a dimension resource, and maxTop is status bar
     * height plus screen height, which puts the top below the screen's bottom edge.
     */
    private final int minTop;
    private final int maxTop;

    private final Context context;

    /**
     * Latest vertical velocity of the tracked pointer in pixels per second; positive while moving
     * down, negative while moving up.
     */
    private float velocityY;
    private VelocityTracker velocityTracker;

    /**
     * contentView top captured on ACTION_DOWN; -1 means no gesture has started, and handleMove
     * ignores moves until it is set.
     */
    private float startTop = -1;

    private BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;

    private BaseDragAnimator.MoveDirection moveDirection = BaseDragAnimator.MoveDirection.NONE;

    /**
     * Raw Y of the previous move event, -1 before the first move; used both for direction and for
     * the per-event margin delta.
     */
    private float lastRawY = -1f;

    /**
     * handleMove sets this whenever a move leaves the content farther than touchSlop from startTop,
     * and clears it when a move brings it back. While it is set, isNearStart returns false.
     */
    private boolean reachedStart;

    /**
     * Set on the first move of a gesture, only when a DragCallback is given, so onDragStart fires
     * once; while false, determineFinishAction gives UNKNOWN.
     */
    private boolean isDragging;

    /**
     * Both bounds are computed once here, so later changes to screen size or the resource are not
     * picked up by this instance.
     */
    public DragSheetController(@NonNull final Context context) {
        this.context = context;

        minTop = computeMinTop();
        maxTop = computeMaxTop();
    }

    private void dismissSheet(@Nullable final DragCallback dragCallback) {
        if (dragCallback != null) {
            dragCallback.onDismiss();
        }
    }

    /**
     * Feeds the event to the tracker and reads the Y velocity for the pointer at the action index;
     * does nothing when no tracker is held, such as when no ACTION_DOWN came first.
     */
    private void trackVelocity(@NonNull final DragViews dragViews) {
        if (velocityTracker != null) {
            final int pointerId = dragViews.event.getPointerId(dragViews.event.getActionIndex());

            velocityTracker.addMovement(dragViews.event);
            velocityTracker.computeCurrentVelocity(1_000); // pps
            velocityY = velocityTracker.getYVelocity(pointerId);
        }
    }

    /**
     * Clears per-gesture state after a release; finishAction is left as is and is recomputed on
     * the next release.
     */
    private void resetState() {
        startTop = -1f;
        lastRawY = -1;

        reachedStart = false;

        isDragging = false;

        moveDirection = BaseDragAnimator.MoveDirection.NONE;
    }

    /**
     * Returns the tracker to the system pool; this can run before the finish is chosen because
     * velocityY already holds the value from the last move.
     */
    private void releaseTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Equal raw Y values keep the previous direction, and the first move of a gesture leaves it
     * NONE because lastRawY is still -1, so that move never shifts the sheet.
     */
    private void updateMoveDirection(@NonNull final DragViews dragViews) {
        final float rawY = dragViews.event.getRawY();

        if (lastRawY != -1f) {
            if (rawY > lastRawY) {
                moveDirection = BaseDragAnimator.MoveDirection.MOVE_DOWN;
            } else if (rawY < lastRawY) {
                moveDirection = BaseDragAnimator.MoveDirection.MOVE_UP;
            }
        }
    }

    /**
     * A fling in the move direction decides first; otherwise position does. Example with minTop
     * 100 and maxTop 2100 (range 2000): moving down with the content top at 350 gives traveled
     * 250, under 300 (15%), so it snaps back UP, while at 500 it goes DOWN. Moving up at 1800
     * gives traveled 1700, not above 1700 (85%), so it goes UP.
     */
    private void determineFinishAction(@NonNull final DragViews dragViews) {
        if (!isDragging) {
            finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN && velocityY >= flingVelocity) {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;

        } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP && velocityY <= -flingVelocity) {
            // Скорость при движении вверх отрицательная
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;

        } else {
            final int topMargin = dragViews.contentView.getTop();

            final int traveledDistance = topMargin - minTop;
            final int totalDistance = maxTop - minTop;

            if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN) {
                if (traveledDistance < totalDistance * upperRatio) {
                    finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
                } else {
                    finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
                }

            } else if (moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP) {
                if (traveledDistance > totalDistance * lowerRatio) {
                    finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
                } else {
                    finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
                }

            } else {
                // No direction was seen during the gesture, so animateFinish will do nothing.
                finishAction = BaseDragAnimator.FinishAction.UNKNOWN;
            }
        }
    }

    /**
     * Fades the sheet as it moves down: alpha is 1 at minTop and drops by the top offset divided
     * by maxTop, clamped to 0..1. With minTop 100, maxTop 2100 and top 1150, alpha = 1 - 1050/2100
     * = 0.5, and the content gets 85% of that, 0.425.
     */
    private void updateAlpha(@NonNull final DragViews dragViews) {
        float alpha = 1f - (dragViews.sheetView.getTop() - minTop) / (float) maxTop;

        alpha = Math.max(alpha, 0f);
        alpha = Math.min(alpha, 1f);

        dragViews.sheetView.setAlpha(alpha);
        dragViews.footerView.setAlpha(alpha);
        dragViews.contentView.setAlpha(alpha * 0.85f);
        dragViews.backView.setAlpha(alpha);
    }

    private void updateDrag(@NonNull final DragViews dragViews) {
        moveTopMargin(dragViews);
        updateAlpha(dragViews);
    }

    /**
     * Acts only after ACTION_DOWN set startTop. Reaching minTop while moving up calls onDismiss,
     * reaching maxTop while moving down calls onHide, and otherwise any known direction moves and
     * fades the sheet.
     */
    private void handleMove(@NonNull final DragViews dragViews,
                            @Nullable final DragCallback dragCallback) {
        if (startTop != -1f) {
            if (isPastTop(dragViews)) {
                dismissSheet(dragCallback);

            } else if (isPastBottom(dragViews)) {
                hideSheet(dragCallback);

            } else if (moveDirection != BaseDragAnimator.MoveDirection.NONE) {
                updateDrag(dragViews);
            }

            final float distanceMoved = Math.abs(dragViews.contentView.getTop() - startTop);

            reachedStart = distanceMoved > touchSlop;
        }
    }

    /**
     * Shifts the sheet's top margin by the finger's raw Y change since the last move, clamped to
     * minTop..maxTop. Example: margin 2000, change +300 and maxTop 2100 give 2300, 200 over, so
     * the change becomes 100 and the margin 2100.
     */
    private void moveTopMargin(@NonNull final DragViews dragViews) {
        if (lastRawY > -1) {
            float deltaY = dragViews.event.getRawY() - lastRawY;

            // sheetView's layout params must be MarginLayoutParams, or this cast throws
            // ClassCastException.
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dragViews.sheetView.getLayoutParams();

            final int currentTopMargin = layoutParams.topMargin;

            if (currentTopMargin + deltaY > maxTop) {
                deltaY -= currentTopMargin + deltaY - maxTop;

            } else if (currentTopMargin + deltaY < minTop) {
                deltaY += minTop - (currentTopMargin + deltaY);
            }

            // The int cast drops any fractional part of the raw Y change.
            layoutParams.topMargin = (int) (currentTopMargin + deltaY);

            dragViews.sheetView.setLayoutParams(layoutParams);
            dragViews.sheetView.requestLayout();
        }
    }

    /**
     * Snaps from the current margin to minTop then calls onDismiss, or to maxTop then onHide. When
     * the content already sits at that bound while moving toward it, the callback runs at once
     * without animating; UNKNOWN does nothing.
     */
    private void animateFinish(@NonNull final DragViews dragViews,
                               @Nullable final DragCallback dragCallback) {
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP && !isPastTop(dragViews)) {
            final PropertyAnimator animator = AnimationUtils.createAnimator(dragViews.sheetView,
                    AnimationUtils.AnimatedProperty.MARGIN_TOP,
                    getTopMargin(dragViews),
                    minTop,
                    snapDuration);

            animator.setEndListener(() -> handleDismiss(dragCallback));
            animator.start();

        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN && !isPastBottom(dragViews)) {
            final PropertyAnimator animator = AnimationUtils.createAnimator(dragViews.sheetView,
                    AnimationUtils.AnimatedProperty.MARGIN_TOP,
                    getTopMargin(dragViews),
                    maxTop,
                    snapDuration);

            animator.setEndListener(() -> handleHide(dragCallback));
            animator.start();

        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP) {
            dismissSheet(dragCallback);

        } else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN) {
            hideSheet(dragCallback);
        }
    }

    private int computeMaxTop() {
        return ScreenUtils.getStatusBarHeight(context) + ScreenUtils.getScreenHeight();
    }

    private int getTopMargin(@NonNull final DragViews dragViews) {
        return ((ViewGroup.MarginLayoutParams) dragViews.sheetView.getLayoutParams()).topMargin;
    }

    private int computeMinTop() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin);
    }

    /**
     * Reuses a tracker that is still held, clearing its old samples, so repeated ACTION_DOWN
     * events don't obtain a second one.
     */
    private void obtainTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Used by showAnimated and hideAnimated, which need no touch event; hasAllViews adds the event
     * check for onTouch.
     */
    private boolean hasRequiredViews(@Nullable final DragViews views) {
        return views != null && views.contentView != null &&
                views.backView != null && views.footerView != null;
    }

    private boolean hasAllViews(@Nullable final DragViews views) {
        return views != null && views.event != null && views.contentView != null &&
                views.backView != null && views.footerView != null;
    }

    /**
     * Both bound checks also require the matching move direction, so resting at a bound without
     * moving toward it does not count.
     */
    private boolean isPastTop(@NonNull final DragViews dragViews) {
        return dragViews.contentView.getTop() <= minTop && moveDirection == BaseDragAnimator.MoveDirection.MOVE_UP;
    }

    private boolean isPastBottom(@NonNull final DragViews dragViews) {
        return dragViews.contentView.getTop() >= maxTop && moveDirection == BaseDragAnimator.MoveDirection.MOVE_DOWN;
    }

    /**
     * Example: startTop 500 and a release with the content top at 508 is within the 10 px slop, so
     * this gives true unless the last move had set reachedStart.
     */
    private boolean isNearStart(@NonNull final DragViews dragViews) {
        if (reachedStart) {
            return false;
        }

        final float distanceMoved = Math.abs(dragViews.contentView.getTop() - startTop);

        return distanceMoved <= touchSlop;
    }

    private void handleDismiss(@Nullable final DragCallback dragCallback) {
        dismissSheet(dragCallback);
    }

    private void handleHide(@Nullable final DragCallback dragCallback) {
        hideSheet(dragCallback);
    }

    private void hideSheet(@Nullable final DragCallback dragCallback) {
        if (dragCallback != null) {
            dragCallback.onHide();
        }
    }

    private void notifyDragStart(@Nullable final DragCallback dragCallback) {
        if (!isDragging && dragCallback != null) {
            isDragging = true;
            dragCallback.onDragStart();
        }
    }

    /**
     * Fades the backdrop, sheet, footer and content from 0 to 1 while moving the sheet's top
     * margin from startMargin to endMargin, all over animDuration; endAction runs when the
     * backdrop fade ends.
     */
    public void showAnimated(@NonNull final DragViews dragViews) {
        if (hasRequiredViews(dragViews)) {
            final PropertyAnimator fadeAnimator = AnimationUtils.createAnimator(dragViews.backView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    0,
                    1,
                    animDuration);

            fadeAnimator.setEndListener(dragViews.endAction);

            final PropertyAnimator moveTopAnimator = AnimationUtils.createAnimator(dragViews.sheetView,
                    AnimationUtils.AnimatedProperty.MARGIN_TOP,
                    dragViews.startMargin,
                    dragViews.endMargin,
                    animDuration);

            final PropertyAnimator contentAlphaAnimator = AnimationUtils.createAnimator(dragViews.contentView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    0,
                    1,
                    animDuration);

            final PropertyAnimator alphaAnimator = AnimationUtils.createAnimator(dragViews.sheetView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    0,
                    1,
                    animDuration);

            final PropertyAnimator footerAlphaAnimator = AnimationUtils.createAnimator(dragViews.footerView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    0,
                    1,
                    animDuration);

            fadeAnimator.start();
            moveTopAnimator.start();
            alphaAnimator.start();
            footerAlphaAnimator.start();
            contentAlphaAnimator.start();
        }
    }

    /**
     * Plays the alphas from 1 to 0, but the margin still runs startMargin to endMargin, so the
     * caller must pass the margins for the closing direction.
     */
    public void hideAnimated(@NonNull final DragViews dragViews) {
        if (hasRequiredViews(dragViews)) {
            final PropertyAnimator footerPropertyAnimator = AnimationUtils.createAnimator(dragViews.footerView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    1,
                    0,
                    animDuration);

            final PropertyAnimator moveDownAnimator = AnimationUtils.createAnimator(dragViews.sheetView,
                    AnimationUtils.AnimatedProperty.MARGIN_TOP,
                    dragViews.startMargin,
                    dragViews.endMargin,
                    animDuration);

            final PropertyAnimator contentAlphaAnimator = AnimationUtils.createAnimator(dragViews.contentView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    1,
                    0,
                    animDuration);

            final PropertyAnimator alphaAnimator = AnimationUtils.createAnimator(dragViews.sheetView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    1,
                    0,
                    animDuration);

            final PropertyAnimator fadeAnimator = AnimationUtils.createAnimator(dragViews.backView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    1,
                    0,
                    animDuration);

            fadeAnimator.setEndListener(dragViews.endAction);

            fadeAnimator.start();
            alphaAnimator.start();
            moveDownAnimator.start();
            contentAlphaAnimator.start();
            footerPropertyAnimator.start();
        }
    }

    /**
     * Does nothing unless the views and the event are present; actions other than down, move, up
     * and cancel are ignored.
     */
    public void onTouch(@Nullable final DragViews dragViews,
                        @Nullable final DragCallback dragCallback) {
        if (hasAllViews(dragViews)) {
            if (dragViews.event.getAction() == MotionEvent.ACTION_DOWN) {
                obtainTracker();

                // Seeding the tracker with the down event gives the first move's velocity a
                // starting sample.
                velocityTracker.addMovement(dragViews.event);

                startTop = dragViews.contentView.getTop();

            } else if (dragViews.event.getAction() == MotionEvent.ACTION_MOVE) {
                trackVelocity(dragViews);

                notifyDragStart(dragCallback);

                updateMoveDirection(dragViews);

                handleMove(dragViews, dragCallback);

                // Stored after handleMove, so direction and margin change within each event are
                // measured against the previous event.
                lastRawY = dragViews.event.getRawY();

            } else if (dragViews.event.getAction() == MotionEvent.ACTION_UP ||
                    dragViews.event.getAction() == MotionEvent.ACTION_CANCEL) {
                releaseTracker();

                determineFinishAction(dragViews);

                // A release near the start is reported as onExpand and skips the snap; with no
                // callback it falls through to animateFinish.
                if (isNearStart(dragViews) && dragCallback != null) {
                    dragCallback.onExpand();

                } else {
                    animateFinish(dragViews, dragCallback);
                }

                // Runs after the snap is set up; the snap animators already hold their start and
                // target margins.
                resetState();
            }
        }
    }

    /**
     * Views and the current event that the controller reads; startMargin, endMargin and endAction
     * are read only by showAnimated and hideAnimated.
     */
    public static class DragViews {
        public View backView;
        public View sheetView;
        public View footerView;
        public View contentView;

        public int startMargin;
        public int endMargin;

        /**
         * Package-private, so code outside this package can set it only through the constructor.
         */
        MotionEvent event;

        public PropertyAnimator.AnimationEndListener endAction;

        public DragViews(@NonNull final View backView,
                         @NonNull final View sheetView,
                         @NonNull final View footerView,
                         @NonNull final View contentView,
                         final int startMargin,
                         final int endMargin,
                         @NonNull final MotionEvent event,
                         @NonNull final PropertyAnimator.AnimationEndListener endAction) {
            this.backView = backView;
            this.sheetView = sheetView;
            this.footerView = footerView;
            this.contentView = contentView;
            this.startMargin = startMargin;
            this.endMargin = endMargin;
            this.event = event;
            this.endAction = endAction;
        }
    }

    /**
     * onDismiss follows reaching or snapping to minTop, onHide follows maxTop, onExpand a release
     * near the start, and onDragStart the first move of a gesture.
     */
    public interface DragCallback {
        void onHide();
        void onExpand();
        void onDismiss();
        void onDragStart();
    }
}
