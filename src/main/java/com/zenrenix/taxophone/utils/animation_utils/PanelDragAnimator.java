/*
 * Drives a bottom panel through finger drags, settle animations and scripted show, hide and resize
 * transitions. It uses state inherited from BaseDragAnimator: minTop, availableHeight, lastTouchY,
 * moveDirection, finishAction and dragStarted. onDragEvent takes the touches. ACTION_DOWN sets
 * availableHeight and the touch baseline. Each ACTION_MOVE starts the drag once, then either
 * reports a crossed threshold or resizes the panel and fades the overlay and hint. ACTION_UP picks
 * a finish action, animates to a resting height and resets the gesture. The other public methods
 * set heights directly or run PropertyAnimators for slide and reveal effects, reporting through
 * DragCallback or an AnimationEndListener.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import text.ScreenUtils;
import drag.DragCallback;
import logging.ErrorLogger;
import animation.AnimationTarget;

/**
 * Анимации перетаскивания, показа и скрытия нижней панели.
 */
public class PanelDragAnimator extends BaseDragAnimator {
    /**
     * Taken from the application object rather than the constructor's context, and used for the
     * corner radius and margin dimensions.
     */
    private final Resources resources;
    protected final boolean locked = false;
    private PanelPosition currentPosition = PanelPosition.NONE;

    public PanelDragAnimator(Context context) {
        super(context);
        resources = TaxophoneApplication.getApplication().getResources();
    }

    public PanelPosition getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(PanelPosition currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Reads a height stored as the view's tag, so a tag of "240" yields 240. A null tag gives 0,
     * and a tag whose text isn't an integer is logged and also gives 0.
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

    /// ************************************** Drag handling **************************************///

    /**
     * Определяет, дотянута ли панель при движении вверх до верхней границы.
     **/
    public boolean isPastExpandThreshold(AnimationTarget data) {
        // Screen Y grows downward, so dY is positive when the finger has moved up since lastTouchY.
        // This is true only while moving up and once the top minus dY reaches minTop or above
        // it.
        int dY = lastTouchY - (int) data.event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP && minTop >= data.panel.getTop() - dY;
    }

    public boolean isPastCollapseThreshold(AnimationTarget data) {
        int dY = lastTouchY - (int) data.event.getRawY();
        // Mirror of the expand check: true only while moving down and once the top minus dY reaches
        // availableHeight or below it.
        return moveDirection == MoveDirection.MOVE_DOWN && availableHeight <= data.panel.getTop() - dY;
    }

    public void resolveFinishAction(View panel) {
        int currentTop = panel.getTop();
        // The top's offset from minTop is compared with fractions of the span. With availableHeight
        // 1000 and minTop 200 the range is 800. Moving down settles up only if top < 480, and moving
        // up settles down only if top > 880.
        int range = availableHeight - minTop;
        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (currentTop - minTop < (range * 0.35)) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (currentTop - minTop > (range * 0.85)) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            // With no direction since the last reset the action is UNKNOWN, and animateFinish then
            // does nothing.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    public void onDragEvent(AnimationTarget data, @Nullable DragCallback callback) {
        // Every touch phase needs the event plus container, panel, overlay, listView and header,
        // so if any is missing the event is dropped entirely.
        if (!hasTouchViews(data)) return;

        switch (data.event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // availableHeight is recomputed at each DOWN, so a gesture's thresholds and finish
                // ranges follow the content as it was when the finger landed.
                availableHeight = computeTargetHeight(data);
                lastTouchY = (int) data.event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // beginDrag runs before the direction update, so onDragStarted fires on the first
                // MOVE even if that event carries no Y change.
                beginDrag(callback);
                updateMoveDirection(data.event);
                handleDragMove(data, callback);
                break;

            case MotionEvent.ACTION_UP:
                // finishAction must be resolved before animateFinish reads it. The reset
                // afterwards makes the next MOVE start a new drag and fire onDragStarted again.
                resolveFinishAction(data.panel);
                animateFinish(data, callback);
                lastTouchY = -1;
                dragStarted = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    /**
     * Обрабатывает drag-движение панели: если достигнуты пороги collapse/expand — вызывает
     * соответствующие коллбэки, иначе обновляет размер панели.
     */
    private void handleDragMove(AnimationTarget data, @Nullable DragCallback callback) {
        // lastTouchY is -1 until an ACTION_DOWN has been seen, so moves without a preceding DOWN are
        // ignored.
        if (lastTouchY == -1) return;

        // Past either threshold only the callback fires. The panel isn't resized and lastTouchY isn't
        // re-based, so dY keeps accumulating.
        if (isPastExpandThreshold(data)) {
            // Crossing the top limit while moving up reports onMovedDown. The next branch reports
            // onMovedUp for the bottom limit while moving down.
            notifyCollapsed(callback);
        } else if (isPastCollapseThreshold(data)) {
            notifyExpandedFromDrag(callback);
        } else {
            updateDrag(data);
        }
    }

    /**
     * Изменяет высоту панели и прозрачность overlay/hint по ходу перетаскивания.
     */
    private void updateDrag(AnimationTarget data) {
        // resizeByDrag computes its own dY from lastTouchY, so it must run before lastTouchY is
        // re-based below.
        resizeByDrag(data);
        updateAlphaForDrag(data);
        // Re-basing lastTouchY after each resize makes the next dY an increment since the previous
        // MOVE, not since DOWN.
        lastTouchY = (int) data.event.getRawY();
    }

    /**
     * Плавная настройка alpha overlay и hint в зависимости от прогресса перетаскивания.
     */
    private void updateAlphaForDrag(AnimationTarget data) {
        // базовый прогресс: 0 = вся панель свёрнута, 1 = развёрнута
        float rawProgress = (float) minTop / (float) data.panel.getTop();
        // The value is clamped to [0, 1]. With minTop 200 and top 800 the progress is 0.25.
        // Any top below minTop gives 1.
        float expandedProgress = Math.max(rawProgress, 0f);
        expandedProgress = Math.min(expandedProgress, 1f);

        // alpha для hintView (плавно)
        float collapsedProgress = 1f - expandedProgress;
        // Both drag directions use collapsedProgress. The unclamped rawProgress is used only when
        // the direction is NONE.
        float btnAlpha;
        if (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN) {
            btnAlpha = collapsedProgress;
        } else {
            btnAlpha = rawProgress;
        }
        btnAlpha = applyCurve(btnAlpha);

        // применяем к overlay
        data.overlay.setAlpha(expandedProgress);
        if (data.overlay.getVisibility() != View.VISIBLE) {
            data.overlay.setVisibility(View.VISIBLE);
        }

        // hint
        if (data.hintView != null) {
            if (data.hintView.getVisibility() != View.VISIBLE) {
                data.hintView.setVisibility(View.VISIBLE);
            }
            data.hintView.setAlpha(btnAlpha);

            if (data.hintView != null) {
                // For either drag direction this replaces the curved alpha set just above. Moving
                // up scales collapsedProgress by 0.45, so top 800 with minTop 200 gives 0.75 ×
                // 0.45 ≈ 0.34. Moving down reaches full alpha once expandedProgress hits 0.85.
                if (moveDirection == MoveDirection.MOVE_UP) {
                    float t = collapsedProgress * 0.45f;
                    t = Math.max(t, 0f);
                    t = Math.min(t, 1f);
                    data.hintView.setAlpha(t);
                } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                    float t = expandedProgress / 0.85f;
                    t = Math.max(t, 0f);
                    t = Math.min(t, 1f);
                    data.hintView.setAlpha(t);
                }
            }
        }
    }

    /**
     * Изменяет высоту нижней панели при ручном перемещении пальцем.
     */
    private void resizeByDrag(AnimationTarget data) {
        // Starts from the larger of the measured and laid-out heights. dY is positive when the
        // finger moved up, so a 30 px upward move adds 30 to the height, floored at 0.
        int newHeight = Math.max(data.panel.getMeasuredHeight(), data.panel.getHeight());
        int dY = lastTouchY - (int) data.event.getRawY();
        newHeight += dY;

        newHeight = Math.max(newHeight, 0);

        ViewGroup.LayoutParams p = data.panel.getLayoutParams();
        p.height = newHeight;
        data.panel.setLayoutParams(p);

        data.panel.requestLayout();
    }

    /**
     * Анимирует завершение drag-жеста.
     */
    private void animateFinish(AnimationTarget data, @Nullable DragCallback callback) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        // The threshold checks compare the UP event's Y with lastTouchY, so a release already past
        // a limit skips the animation and only reports through the callback.
        if (finishAction == FinishAction.MOVE_UP && !isPastExpandThreshold(data)) {
            // <========= > Animate height to full expand list
            int end = availableHeight - minTop;
            end += !data.roundedCorners ? 0 : cornerRadius;
            int start = data.panel.getHeight();
            // The panel only grows here. If it is already at or past the target, onMovedDown is
            // reported at once, the same call the animation end makes.
            if (start < end) {
                PropertyAnimator animator = new PropertyAnimator(data.panel, AnimationUtils.AnimatedProperty.HEIGHT, start, end, 100);
                animator.setEndListener(() -> notifyCollapsedLater(callback));
                animator.start();

                // alpha anim
                data.overlay.animate().alpha(1f).setDuration(100L).start();
            } else if (callback != null) {
                callback.onMovedDown();
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !isPastCollapseThreshold(data)) {
            // <========= > Animate height to show item
            int end = data.selected ? data.listView.getItemHeightForState() : data.listView.getInfoTextHeight();
            int start = data.panel.getHeight();
            // The panel only shrinks here. If it is already at or below the target, onMovedUp is
            // reported directly.
            if (start > end) {
                PropertyAnimator animator = new PropertyAnimator(data.panel, AnimationUtils.AnimatedProperty.HEIGHT, start, end, 100);
                animator.setEndListener(() -> notifyExpanded(callback));
                animator.start();

                // alpha anim
                data.overlay.animate().alpha(0f).setDuration(100L).start();
            } else if (callback != null) {
                callback.onMovedUp();
            }
        } else if (finishAction == FinishAction.MOVE_UP) {
            if (callback != null) {
                callback.onMovedDown();
            }
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (callback != null) {
                callback.onMovedUp();
            }
        }
    }

    private static void notifyCollapsedLater(@Nullable DragCallback callback) {
        if (callback != null) {
            callback.onMovedDown();
        }
    }

    private static void notifyExpanded(@Nullable DragCallback callback) {
        if (callback != null) {
            callback.onMovedUp();
        }
    }

    private void notifyExpandedFromDrag(@Nullable DragCallback callback) {
        if (callback != null) {
            callback.onMovedUp();
        }
    }

    private void beginDrag(@Nullable DragCallback callback) {
        if (!dragStarted) {
            dragStarted = true;
            if (callback != null) {
                callback.onDragStarted();
            }
        }
    }

    private void notifyCollapsed(@Nullable DragCallback callback) {
        if (callback != null) {
            callback.onMovedDown();
        }
    }

    /**
     * Panel and header bottom margins run from 0 to minus the screen height while the overlay
     * fades from 1 to 0, all over 200 ms with acceleration. Only the overlay animator carries the
     * end listener, through hideAndFinish.
     */
    public void slideOut(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        PropertyAnimator translatePanel = AnimationUtils.createAnimator(data.panel, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(), 200);
        translatePanel.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator translateHeader = AnimationUtils.createAnimator(data.header, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(), 200);
        translateHeader.setInterpolator(new AccelerateInterpolator());

        // The overlay is snapped to full opacity and shown first, so the fade always starts from a
        // visible 1.
        if (data.overlay.getAlpha() != 1f) {
            data.overlay.setAlpha(1f);
        }
        if (data.overlay.getVisibility() != View.VISIBLE) {
            data.overlay.setVisibility(View.VISIBLE);
        }
        PropertyAnimator alphaAnim = AnimationUtils.createAnimator(data.overlay, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        alphaAnim.setEndListener(() -> hideAndFinish(data, endListener));
        alphaAnim.setInterpolator(new AccelerateInterpolator());

        // Start animations
        translatePanel.start();
        translateHeader.start();
        alphaAnim.start();
    }

    private static void hideAndFinish(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        data.overlay.setVisibility(View.GONE);
        // Alpha goes back to 1 while the overlay is GONE, leaving it opaque the next time it is
        // made visible.
        data.overlay.setAlpha(1f);
        if (endListener != null) endListener.onEnd();
    }

    /**
     * Reverse of slideOut: margins run from minus the screen height to 0 and the overlay fades in
     * from 0. The end listener is attached directly to the alpha animator.
     */
    public void slideIn(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        PropertyAnimator translatePanel = AnimationUtils.createAnimator(data.panel, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0, 200);
        translatePanel.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator translateHeader = AnimationUtils.createAnimator(data.header, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0, 200);
        translateHeader.setInterpolator(new AccelerateInterpolator());

        if (data.overlay.getAlpha() != 0f) {
            data.overlay.setAlpha(0f);
        }
        if (data.overlay.getVisibility() != View.VISIBLE) {
            data.overlay.setVisibility(View.VISIBLE);
        }
        PropertyAnimator alphaAnim = AnimationUtils.createAnimator(data.overlay, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        alphaAnim.setInterpolator(new AccelerateInterpolator());
        if (endListener != null) alphaAnim.setEndListener(endListener);

        // Start animations
        translatePanel.start();
        translateHeader.start();
        alphaAnim.start();
    }

    public void collapseToItem(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        if (!hasBasicViews(data)) return;

        // An expanded or selected target rests at the item height, and any other at the info-text
        // height. The height is set without animation and the listener is called synchronously.
        int finishHeight = data.expanded || data.selected ? data.listView.getItemHeight() : data.listView.getInfoTextHeight();
        AnimationUtils.setHeight(data.panel, finishHeight);
        data.overlay.setVisibility(View.GONE);

        if (endListener != null) endListener.onEnd();
    }

    public void collapseToInfoText(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        if (!hasBasicViews(data)) return;

        int finishHeight = data.listView.getInfoTextHeight();
        AnimationUtils.setHeight(data.panel, finishHeight);
        data.overlay.setVisibility(View.GONE);

        if (endListener != null) endListener.onEnd();
    }

    public void collapseWithOffset(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        if (!hasBasicViews(data)) return;

        // The height is the difference of the two offsets, so expandedOffset 900 and
        // collapsedOffset 300 give 600.
        int finishHeight = data.expandedOffset - data.collapsedOffset;

        AnimationUtils.setHeight(data.panel, finishHeight);
        data.overlay.setVisibility(View.GONE);

        if (endListener != null) endListener.onEnd();
    }

    public void showExpanded(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        if (!hasBasicViews(data)) return;

        // With container 1800, minTop 200 and header 120, the height is 1480.
        int finishHeight = data.container.getMeasuredHeight() - minTop - data.header.getMeasuredHeight();
        AnimationUtils.setHeight(data.panel, finishHeight);
        data.overlay.setVisibility(View.VISIBLE);
        data.overlay.setAlpha(1f);
        if (endListener != null) endListener.onEnd();
    }

    public void animateHeightReveal(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        PropertyAnimator show = AnimationUtils.createAnimator(data.content, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        // Both this and the alpha animator target content. Its height shrinks from the corner
        // radius to 0 while the panel grows by that radius, and only the panel animator reports
        // the end.
        PropertyAnimator animateHeader = AnimationUtils.createAnimator(data.content, AnimationUtils.AnimatedProperty.HEIGHT, cornerRadius, 0, 200);
        PropertyAnimator animatePanel = AnimationUtils.createAnimator(data.panel, AnimationUtils.AnimatedProperty.HEIGHT, data.panel.getHeight(), data.panel.getHeight() + cornerRadius, 200);
        if (endListener != null) animatePanel.setEndListener(endListener);
        show.start();
        animateHeader.start();
        animatePanel.start();
    }

    public void revealWithAnimation(AnimationTarget data, @Nullable PropertyAnimator.AnimationEndListener endListener) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        // Content is made visible at alpha 0 before animating, so it fades in rather than
        // appearing at once.
        data.content.setAlpha(0);
        data.content.setVisibility(View.VISIBLE);
        PropertyAnimator show = AnimationUtils.createAnimator(data.content, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        // Content grows from 0 to the corner radius, the reverse of animateHeightReveal.
        PropertyAnimator animateHeader = AnimationUtils.createAnimator(data.content, AnimationUtils.AnimatedProperty.HEIGHT, 0, cornerRadius, 200);
        // This local shadows the field. With a full height set the panel animates from its height to the
        // same height.
        int availableHeight = data.fullHeight > 0
                ? data.panel.getHeight()
                : data.panel.getHeight() - cornerRadius;
        PropertyAnimator animatePanel = AnimationUtils.createAnimator(data.panel, AnimationUtils.AnimatedProperty.HEIGHT, data.panel.getHeight(), availableHeight, 200);
        if (endListener != null) animatePanel.setEndListener(endListener);

        show.start();
        animateHeader.start();
        animatePanel.start();
    }

    private boolean hasTouchViews(AnimationTarget data) {
        return data != null
                && data.event != null
                && data.container != null
                && data.panel != null
                && data.overlay != null
                && data.listView != null
                && data.header != null;
    }

    /**
     * A null view gives 0. Otherwise the larger of the measured height and the tag height is used,
     * so a view measured at 0 with tag 240 gives 240.
     */
    private int measureHeight(View view) {
        if (view == null) return 0;
        return Math.max(view.getMeasuredHeight(), getTagHeight(view));
    }

    /**
     * Returns the container's measured height, minus the panel's resting height for the current
     * mode, minus the larger of the header height and extraHeight. With items in mode "new",
     * container 1800, info text 200, header 120, extraHeight 100 and no margin, the result is 1800
     * - 200 - 120 = 1480.
     */
    private int computeTargetHeight(AnimationTarget data) {
        int topHeight, bottomHeight;
        // mode is null-checked before equals, so a null mode falls through to the later branches.
        // Only the first two branches read the header through measureHeight and its tag.
        if (data.hasItems && data.mode != null && data.mode.equals("new")) {
            topHeight = data.container.getMeasuredHeight()
                    - data.listView.getInfoTextHeight();
            bottomHeight = Math.max(measureHeight(data.header), data.extraHeight) + (int) (data.hasMargin ? resources.getDimension(R.dimen.medium_margin) : 0);

        } else if (data.hasItems) {
            topHeight = data.container.getMeasuredHeight()
                    - (data.selected ? data.listView.getItemHeightForState() : data.listView.getItemHeightForSelection());
            bottomHeight = Math.max(measureHeight(data.header), data.extraHeight);
        } else {
            topHeight = data.container.getMeasuredHeight()
                    - data.listView.getInfoTextHeight();
            bottomHeight = Math.max(data.header.getMeasuredHeight(), data.extraHeight);
        }

        return topHeight - bottomHeight;
    }

    /**
     * The same checks as hasTouchViews minus the event, for the operations that take no touch
     * input.
     */
    private boolean hasBasicViews(AnimationTarget data) {
        return data != null
                && data.container != null
                && data.panel != null
                && data.overlay != null
                && data.listView != null
                && data.header != null;
    }

    public enum PanelPosition {
        TOP, BOTTOM, NONE
    }

}
