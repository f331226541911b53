/*
 * Resizes the content view of a bottom sheet as the user drags its handle, fades a scrim with the
 * handle position, and on release animates the content to full height or to zero. Touch events
 * arrive through onTouchEvent. A down event measures the room available and records the finger
 * position. Each move notifies the callback once that dragging began, updates the direction, then
 * either reports a crossed top or bottom threshold or resizes the content by the finger's travel.
 * An up event picks a finish action and runs finishDrag before clearing the gesture state. The
 * inherited fields lastTouchY, moveDirection, dragStarted, availableHeight and minTop carry that
 * state between events, and lastTouchY of -1 marks no active gesture.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.HEIGHT;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import drag.DragCallback;
import dragevents.DragEventHolder;

public class BottomSheetDragAnimator extends BaseDragAnimator {

    private final Resources resources = TaxophoneApplication.instance().getResources();

    private final int smallMargin = (int) resources.getDimension(R.dimen.small_margin);

    /**
     * Handle height measured on the first down event and kept until resetCachedHeight; a measured
     * 0 leaves it unset, so the next down event measures again.
     */
    private int cachedHandleHeight;

    public BottomSheetDragAnimator(Context context) {
        super(context);
    }

    public void resetCachedHeight() {
        cachedHandleHeight = 0;
    }

    /**
     * Chooses where the sheet settles from the handle's top and the last direction, comparing the
     * top against fractions of availableHeight minus minTop. With 1000 and 200 that span is 800,
     * so a downward drag ending above 280 springs back up, and an upward drag ending below 680
     * falls back down. No direction gives UNKNOWN, for which finishDrag does nothing.
     */
    @Override
    protected void resolveFinishAction(View viewToAnimate) {
        int currentViewTop = viewToAnimate.getTop();

        int realAvailableHeight = availableHeight - minTop;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (currentViewTop < realAvailableHeight * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (currentViewTop > realAvailableHeight * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    public void clearViewAnimation(View viewToAnimate) {
        if (viewToAnimate != null) {
            AnimationUtils.clearAnimation(viewToAnimate);
        }
    }

    //sets the view height to the available height minus the min top value
    public void applyFullHeight(View baseContentLayout) {
        if (baseContentLayout != null) {
            AnimationUtils.setHeight(baseContentLayout, availableHeight - minTop);
        }
    }

    public void onTouchEvent(DragEventHolder holder, DragCallback callback) {
        if (!isHolderValid(holder)) return;

        switch (holder.event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                availableHeight = computeAvailableHeight(holder);
                // Raw Y is in screen coordinates, so the finger's travel is not affected by the
                // sheet resizing under it.
                lastTouchY = (int) holder.event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                notifyDragStarted(callback);
                updateMoveDirection(holder.event);
                handleMove(holder, callback);
                break;
            case MotionEvent.ACTION_UP:
                resolveFinishAction(holder.handle);
                finishDrag(holder, callback);
                // With lastTouchY back at -1, handleMove ignores later move events until the next
                // down event sets it again.
                lastTouchY = -1;
                dragStarted = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    /**
     * Room for the content is the container height minus the handle and footer heights, e.g. 1600
     * - 100 - 200 = 1300. Measured sizes are used, so the views must already have been measured.
     */
    private int computeAvailableHeight(DragEventHolder holder) {
        if (cachedHandleHeight == 0) {
            cachedHandleHeight = holder.handle.getMeasuredHeight();
        }

        int headerSize = cachedHandleHeight;

        return holder.container.getMeasuredHeight() - headerSize - holder.footer.getMeasuredHeight();
    }

    /**
     * Every holder field read by this class must be present except scrim, which updateOverlayAlpha
     * checks on its own.
     */
    private boolean isHolderValid(DragEventHolder holder) {
        return holder != null &&
                holder.event != null && holder.container != null
                && holder.handle != null && holder.header != null
                && holder.content != null && holder.footer != null;
    }

    /**
     * Past the top or bottom threshold the content is left as it is and only the callback is told;
     * otherwise the content follows the finger. lastTouchY advances only in onDragMove, so after a
     * threshold hit later moves still measure from the last resized position.
     */
    private void handleMove(DragEventHolder holder, DragCallback callback) {
        if (lastTouchY == -1) {
            return;
        }

        if (isPastTopThreshold(holder)) {
            notifyDragCancelled(callback);
        } else if (isPastBottomThreshold(holder)) {
            notifyDragCollapsed(callback);
        } else {
            onDragMove(holder);
        }
    }

    private void notifyDragStarted(DragCallback callback) {
        if (!dragStarted) {
            dragStarted = true;
            if (callback != null) {
                callback.onDragStarted();
            }
        }
    }

    private void notifyDragCollapsed(DragCallback callback) {
        if (callback != null) {
            callback.onMovedDown();
        }
    }

    private void notifyDragCancelled(DragCallback callback) {
        if (callback != null) {
            callback.onMovedUp();
        }
    }

    private void onDragMove(DragEventHolder holder) {
        resizeHeight(holder);
        updateOverlayAlpha(holder);
        lastTouchY = (int) holder.event.getRawY();
    }

    /**
     * Alpha is minTop divided by the handle's top, clamped to 0..1: minTop 200 with the handle at
     * 400 gives 0.5, rising to 1 as the handle reaches minTop. The scrim is made visible before
     * its alpha is set; the overlay view fades only while moving down.
     */
    private void updateOverlayAlpha(DragEventHolder holder) {
        int maxValue = minTop;

        int maxDynamicValue = holder.handle.getTop();

        float alpha = (float) maxValue / maxDynamicValue;

        alpha = Math.max(alpha, 0);
        alpha = Math.min(alpha, 1);

        if (holder.scrim != null) {
            if (holder.scrim.getVisibility() != View.VISIBLE) {
                holder.scrim.setVisibility(View.VISIBLE);
            }
            holder.scrim.setAlpha(alpha);
        }

        if (overlayView != null && moveDirection == MoveDirection.MOVE_DOWN) {
            overlayView.setAlpha(alpha);
        }
    }

    /**
     * Grows the content by the finger's upward travel since the last move: lastTouchY 900 and raw
     * Y 880 give diff 20, so a height of 500 becomes 520. A downward move shrinks it, never below
     * 0. The larger of the measured and laid-out heights is the starting value.
     */
    private void resizeHeight(DragEventHolder holder) {
        int contentViewHeight = Math.max(holder.content.getMeasuredHeight(), holder.content.getHeight());

        int diff = lastTouchY - (int) holder.event.getRawY();

        contentViewHeight = contentViewHeight + diff;

        contentViewHeight = Math.max(contentViewHeight, 0);

        ViewGroup.LayoutParams layoutParams = holder.content.getLayoutParams();
        layoutParams.height = contentViewHeight;

        holder.content.setLayoutParams(layoutParams);
        holder.content.requestLayout();
    }

    /**
     * On MOVE_UP the content grows over 100 ms to availableHeight minus minTop and onMovedUp
     * follows the animation; if it is already that tall the callback is called at once. On
     * MOVE_DOWN it shrinks to 0 unless it is already within smallMargin, in which case any
     * animation on it is cleared and onMovedDown is called at once. A drag that ends past the
     * matching threshold returns without animating or notifying.
     */
    private void finishDrag(DragEventHolder holder, DragCallback dragCallback) {
        if (finishAction == FinishAction.MOVE_UP) {
            if (isPastTopThreshold(holder)) {
                return;
            }

            int currentHeight = holder.content.getHeight();

            int expectedHeight = availableHeight - minTop;

            if (currentHeight < expectedHeight) {
                PropertyAnimator animator = new PropertyAnimator(holder.content, HEIGHT,
                        currentHeight, expectedHeight, 100);
                animator.setEndListener(() -> notifyHeightRestored(dragCallback));
                animator.start();
            } else {
                if (dragCallback != null) {
                    dragCallback.onMovedUp();
                }
            }
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (isPastBottomThreshold(holder)) {
                return;
            }

            int currentHeight = holder.content.getHeight();

            if (currentHeight > getSmallMargin()) {
                PropertyAnimator animator = new PropertyAnimator(holder.content, HEIGHT,
                        currentHeight, 0, 100);
                animator.setEndListener(() -> notifyHeightCollapsed(dragCallback));
                animator.start();
            } else {
                clearViewAnimation(holder.content);
                if (dragCallback != null) {
                    dragCallback.onMovedDown();
                }
            }
        }
    }

    public int getSmallMargin() {
        return smallMargin;
    }

    /**
     * delta projects the handle's top after the current move. With availableHeight 1300, top 1290
     * and the finger 20 px lower than lastTouchY, delta is -20 and 1290 + 20 = 1310, so a downward
     * move counts as past the bottom.
     */
    public boolean isPastBottomThreshold(DragEventHolder holder) {
        int delta = lastTouchY - (int) holder.event.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN && availableHeight <= holder.handle.getTop() - delta;
    }

    /**
     * The same projection is checked against minTop for upward moves: top 210 with the finger 15
     * px higher gives 195, which is at or above the sheet's top when minTop is 200.
     */
    public boolean isPastTopThreshold(DragEventHolder holder) {
        int delta = lastTouchY - (int) holder.event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP && minTop >= holder.handle.getTop() - delta;
    }

    private static void notifyHeightRestored(DragCallback callback) {
        if (callback != null) {
            callback.onMovedUp();
        }
    }

    private static void notifyHeightCollapsed(DragCallback callback) {
        if (callback != null) {
            callback.onMovedDown();
        }
    }
}
