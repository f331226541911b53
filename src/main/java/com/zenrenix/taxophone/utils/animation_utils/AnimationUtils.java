package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * Helpers for the app's view animations: property animators for margins, sizes and alpha,
 * colour transitions, show/hide fades, the pulsing placeholders shown while data loads, and the
 * main menu's panel moves.
 */
public final class AnimationUtils {

    /** Default length of the short fades and colour transitions, in milliseconds. */
    private static final int DURATION = 200;
    /** One half-cycle of a placeholder pulse, in milliseconds. */
    private static final int PLACEHOLDER_PULSE = 700;
    /** Alpha a placeholder pulses down to. */
    private static final float PLACEHOLDER_MIN_ALPHA = 0.4f;

    private AnimationUtils() {
    }

    /** View properties a {@link PropertyAnimator} can animate. */
    public enum AnimatedProperty {
        MARGIN_TOP,
        MARGIN_BOTTOM,
        MARGIN_LEFT,
        MARGIN_RIGHT,
        HEIGHT,
        WIDTH,
        ALPHA
    }

    /** Which margin of a view {@link #setMargin} sets. */
    public enum Side {
        START,
        END,
        TOP,
        BOTTOM
    }

    /**
     * A view that shows a placeholder (a grey block) in place of content that is still loading.
     */
    public static final class PlaceholderTarget {
        final View view;

        PlaceholderTarget(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }

    // ---------------------------------------------------------------- property animators

    /**
     * An animator of one property of the view from fromValue to toValue over duration ms. It is not
     * started: call start() (or reverse()).
     */
    public static AnimationRunner createAnimator(View view, AnimatedProperty property, int fromValue, int toValue, int duration) {
        return new AnimationRunner(view, property, fromValue, toValue, duration);
    }

    // ---------------------------------------------------------------- sizes and margins

    public static void setHeight(@Nullable View view, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /** The laid-out height, or the last measured height when the view has not been laid out; 0 for null. */
    public static int getViewHeight(@Nullable View view) {
        if (view == null) return 0;
        return view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    }

    /** The height of a visible view; 0 for a null view or one that is not VISIBLE. */
    public static int getVisibleHeight(@Nullable View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return 0;
        return getViewHeight(view);
    }

    /** The height of the view's parent, 0 when it has none. */
    public static int getParentHeight(@Nullable View view) {
        if (view == null) return 0;
        ViewParent parent = view.getParent();
        return parent instanceof View ? ((View) parent).getHeight() : 0;
    }

    /**
     * Measures the view with its content height (wrap_content) at its parent's width (or its own
     * width when it has no laid-out parent) and returns that height. A GONE view measures 0.
     */
    public static int measureHeight(@Nullable View view) {
        if (view == null || view.getVisibility() == View.GONE) return 0;
        int width = view.getWidth();
        ViewParent parent = view.getParent();
        if (parent instanceof View && ((View) parent).getWidth() > 0) {
            View p = (View) parent;
            width = p.getWidth() - p.getPaddingLeft() - p.getPaddingRight();
        }
        if (width <= 0) {
            width = view.getResources().getDisplayMetrics().widthPixels;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight();
    }

    /** Height of a stack of three blocks (a tab group, the crew type row and an extra gap). */
    public static int addHeights(int first, int second, int extra) {
        return Math.max(0, first) + Math.max(0, second) + extra;
    }

    /**
     * Bottom offset of the panels above the menu: the tabs group and the crew type row; the margin
     * is added only when there is something to clear.
     */
    public static int calculateMenuOffset(int tabsHeight, int crewTypeHeight, int margin) {
        int height = Math.max(0, tabsHeight) + Math.max(0, crewTypeHeight);
        return height > 0 ? height + margin : 0;
    }

    public static void setMargin(@Nullable View view, int margin, Side side) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (side) {
            case START:
                params.setMarginStart(margin);
                params.leftMargin = margin;
                break;
            case END:
                params.setMarginEnd(margin);
                params.rightMargin = margin;
                break;
            case TOP:
                params.topMargin = margin;
                break;
            case BOTTOM:
                params.bottomMargin = margin;
                break;
        }
        view.setLayoutParams(params);
    }

    /** Sets the horizontal bias of a view placed in a ConstraintLayout (0 = start, 1 = end). */
    public static void setBias(@Nullable View view, float bias) {
        if (view == null || !(view.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.horizontalBias = bias;
        view.setLayoutParams(params);
    }

    public static void setLayerType(@Nullable View view, int layerType) {
        if (view != null) {
            view.setLayerType(layerType, null);
        }
    }

    // ---------------------------------------------------------------- state resets

    /** Readies a view to grow from nothing: no running animation, full alpha, zero height. */
    public static void prepareView(@Nullable View view) {
        if (view == null) return;
        clearAnimation(view);
        view.setAlpha(1f);
        setHeight(view, 0);
    }

    /** Readies a collapsed view for an expand: its height starts at 0 and its content is laid out. */
    public static void prepareForExpand(@Nullable View view) {
        if (view == null) return;
        setHeight(view, 0);
        view.requestLayout();
    }

    /** Puts a view back to rest: no animation, opaque, not moved or scaled. */
    public static void resetView(@Nullable View view) {
        if (view == null) return;
        clearAnimation(view);
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    /** Cancels the view's running animations and leaves it where they stopped. */
    public static void clearAnimation(@Nullable View view) {
        if (view == null) return;
        view.animate().cancel();
        view.clearAnimation();
    }

    /** Cancels the view's animations and any placeholder pulse on it, showing it opaque again. */
    public static void stopAnimation(@Nullable View view) {
        if (view == null) return;
        clearAnimation(view);
        Object tag = view.getTag(R.id.tag_placeholder_pulse);
        if (tag instanceof ValueAnimator) {
            ((ValueAnimator) tag).cancel();
            view.setTag(R.id.tag_placeholder_pulse, null);
        }
        view.setAlpha(1f);
    }

    // ---------------------------------------------------------------- fades

    /** Fades the alpha from its current value to the given one. */
    public static void animateAlpha(@Nullable View view, float alpha) {
        if (view == null) return;
        view.animate().cancel();
        view.animate().alpha(alpha).setDuration(DURATION).start();
    }

    /** Fades a view in from transparent without changing its visibility. */
    public static void fadeIn(@Nullable View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    /** Makes the view VISIBLE and fades it in. */
    public static void show(@Nullable View view) {
        if (view == null) return;
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(DURATION).setListener(null).start();
    }

    /** Fades the view out and then makes it GONE. */
    public static void hide(@Nullable View view) {
        if (view == null) return;
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                if (!canceled) {
                    view.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    /**
     * Shows (VISIBLE, fade in) or hides (fade out, then INVISIBLE) the view: a hidden view keeps
     * its place in the layout, so the views around it do not move. onEnd runs when the fade is over.
     */
    public static void setVisibleAnimated(@Nullable View view, boolean visible, @Nullable Runnable onEnd) {
        fadeVisibility(view, visible, View.INVISIBLE, onEnd);
    }

    static void fadeVisibility(@Nullable final View view, final boolean visible, final int hiddenState,
                               @Nullable final Runnable onEnd) {
        if (view == null) {
            if (onEnd != null) onEnd.run();
            return;
        }
        boolean shown = view.getVisibility() == View.VISIBLE;
        view.animate().cancel();
        if (visible == shown && (!visible || view.getAlpha() == 1f)) {
            if (onEnd != null) onEnd.run();
            return;
        }
        if (visible) {
            if (!shown) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
        }
        view.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    private boolean canceled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        canceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        if (canceled) return;
                        if (!visible) {
                            view.setVisibility(hiddenState);
                            view.setAlpha(1f);
                        }
                        if (onEnd != null) onEnd.run();
                    }
                })
                .start();
    }

    /** A short fade and slide in from below, for a line whose content has just been filled in. */
    public static void animateView(@Nullable View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(view.getResources().getDisplayMetrics().density * 8);
        view.animate().alpha(1f).translationY(0f).setDuration(DURATION).start();
    }

    /** The view appears by fading in while growing from 95% to its full size. */
    public static void animateAppearance(@Nullable View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setAlpha(0f);
        view.setScaleX(0.95f);
        view.setScaleY(0.95f);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    /**
     * Shakes the view sideways: it moves by shiftDp dp, to the other side and back to rest, to draw
     * attention to it.
     */
    public static void animateShift(@Nullable View view, int shiftDp) {
        if (view == null) return;
        float shift = shiftDp * view.getResources().getDisplayMetrics().density;
        view.animate().cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, shift, -shift, shift / 2, 0f);
        animator.setDuration(DURATION * 2L);
        animator.addUpdateListener(a -> view.setTranslationX((float) a.getAnimatedValue()));
        animator.start();
    }

    /** Slides the view vertically to the given offset (pixels, positive is down). */
    public static void animatePosition(@Nullable View view, int offset) {
        if (view == null) return;
        view.animate().cancel();
        view.animate().translationY(offset).setDuration(DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    // ---------------------------------------------------------------- colours

    public static void animateTextColor(@Nullable TextView view, @ColorInt int fromColor, @ColorInt int toColor) {
        if (view == null) return;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> view.setTextColor((int) a.getAnimatedValue()));
        animator.start();
    }

    /**
     * Tints the view's background from one colour to another, keeping the background's shape
     * (rounded tab, circle); a view without a background gets a plain colour.
     */
    public static void animateBackground(@Nullable View view, @ColorInt int fromColor, @ColorInt int toColor) {
        if (view == null) return;
        if (view.getBackground() == null) {
            animateBackgroundColor(view, fromColor, toColor);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> view.setBackgroundTintList(ColorStateList.valueOf((int) a.getAnimatedValue())));
        animator.start();
    }

    /** Replaces the view's background with a plain colour going from one colour to another. */
    public static void animateBackgroundColor(@Nullable View view, @ColorInt int fromColor, @ColorInt int toColor) {
        if (view == null) return;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }

    // ---------------------------------------------------------------- placeholders

    /** A placeholder on a view (an image, a text line, a tab block), as it is. */
    public static PlaceholderTarget wrapForPlaceholder(View view) {
        return new PlaceholderTarget(view);
    }

    /**
     * A placeholder made ready to pulse: its content (picture or text) removed so only the
     * placeholder colour shows, any earlier pulse stopped, and the view visible.
     */
    public static PlaceholderTarget preparePlaceholder(@Nullable View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(null);
        }
        if (view != null) {
            stopAnimation(view);
            view.setVisibility(View.VISIBLE);
        }
        return new PlaceholderTarget(view);
    }

    /** Paints the placeholder with the colour (no pulse). */
    public static void setPlaceholderColor(Context context, PlaceholderTarget target, @ColorRes int colorRes) {
        if (target == null || target.view == null) return;
        int color = ContextCompat.getColor(context, colorRes);
        if (target.view instanceof ImageView) {
            ((ImageView) target.view).setImageDrawable(new ColorDrawable(color));
        } else {
            target.view.setBackgroundColor(color);
        }
    }

    /** Paints the placeholder and starts its pulse; it runs until the view is detached or stopped. */
    public static void animatePlaceholder(Context context, PlaceholderTarget target, @ColorRes int colorRes) {
        createPlaceholderAnimator(context, target, colorRes);
    }

    /**
     * Paints the placeholder and starts its pulse (alpha going down and up again without end);
     * returns the running animator so the caller can cancel it. Null for a target without a view.
     */
    @Nullable
    public static ValueAnimator createPlaceholderAnimator(Context context, PlaceholderTarget target, @ColorRes int colorRes) {
        if (target == null || target.view == null) return null;
        final View view = target.view;
        setPlaceholderColor(context, target, colorRes);
        Object old = view.getTag(R.id.tag_placeholder_pulse);
        if (old instanceof ValueAnimator) {
            ((ValueAnimator) old).cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(1f, PLACEHOLDER_MIN_ALPHA);
        animator.setDuration(PLACEHOLDER_PULSE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> view.setAlpha((float) a.getAnimatedValue()));
        final View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                animator.cancel();
            }
        };
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.removeOnAttachStateChangeListener(detach);
                view.setAlpha(1f);
            }
        });
        view.setTag(R.id.tag_placeholder_pulse, animator);
        view.addOnAttachStateChangeListener(detach);
        animator.start();
        return animator;
    }

    // ---------------------------------------------------------------- pin address bubble

    /**
     * Closes the pin's address bubble: the texts, progress and pencil fade out and the pin narrows
     * from fromWidth to toWidth; then they are hidden and the listener is told.
     */
    public static void animateHideAddress(final View background, final View title, final View subtitle,
                                          final View progress, final View pencil, final View pinRoot,
                                          int fromWidth, int toWidth,
                                          @Nullable final PropertyAnimator.AnimationEndListener listener) {
        final View[] faded = {background, title, subtitle, progress, pencil};
        for (View v : faded) {
            if (v != null) v.animate().alpha(0f).setDuration(DURATION).start();
        }
        AnimationRunner width = createAnimator(pinRoot, AnimatedProperty.WIDTH, fromWidth, toWidth, DURATION);
        width.setEndListener(() -> {
            for (View v : faded) {
                if (v != null) {
                    v.setVisibility(View.GONE);
                    v.setAlpha(1f);
                }
            }
            if (listener != null) listener.onEnd();
        });
        width.start();
    }

    /**
     * Opens the pin's address bubble: the pin widens from fromWidth to toWidth, then the background
     * and texts fade in and the listener is told.
     */
    public static void animateShowAddress(final View background, final View title, final View subtitle,
                                          final View pinRoot, int fromWidth, int toWidth,
                                          @Nullable final PropertyAnimator.AnimationEndListener listener) {
        final View[] faded = {background, title, subtitle};
        for (View v : faded) {
            if (v != null) {
                v.setAlpha(0f);
                v.setVisibility(View.VISIBLE);
            }
        }
        AnimationRunner width = createAnimator(pinRoot, AnimatedProperty.WIDTH, fromWidth, toWidth, DURATION);
        width.setEndListener(() -> {
            for (View v : faded) {
                if (v != null) v.animate().alpha(1f).setDuration(DURATION).start();
            }
            if (listener != null) listener.onEnd();
        });
        width.start();
    }

    // ---------------------------------------------------------------- main menu panels

    private static void moveBottomMargin(@Nullable View view, int margin) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        int from = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
        if (from != margin) {
            createAnimator(view, AnimatedProperty.MARGIN_BOTTOM, from, margin, DURATION).start();
        }
    }

    /**
     * After the crew type changed the menu's height may change: the panels above it (the bottom
     * panel and, when given, the back-to-pre-screen panel) move to the new offset and the tabs group
     * fades in.
     */
    public static void animateCrewTypeChange(View tabsAndButtons, View bottomPanel, @Nullable View backPanel, int offset) {
        moveBottomMargin(bottomPanel, offset);
        moveBottomMargin(backPanel, offset);
        if (tabsAndButtons != null && tabsAndButtons.getAlpha() < 1f) {
            tabsAndButtons.animate().alpha(1f).setDuration(DURATION).start();
        }
    }

    /**
     * After the menu tabs changed their layout, the panels above the menu follow to the offset; in
     * the special transport mode the tabs are not shown, so the panels go down to the offset without
     * the tabs' height.
     */
    public static void animateMenuTabs(View tabs, View bottomPanel, @Nullable View backPanel,
                                       boolean specialTransportActive, int offset) {
        int target = offset;
        if (specialTransportActive && tabs != null) {
            target = Math.max(0, offset - getVisibleHeight(tabs));
        }
        moveBottomMargin(bottomPanel, target);
        moveBottomMargin(backPanel, target);
    }

    /**
     * Opens the expanded order card: the overlay slides down to overlayTop and fades in, the info
     * card grows to infoHeight, the order button, extra cards and optional buttons fade in, and the
     * panels above the menu move to menuHeight. The listener is told when the card has grown.
     */
    public static void expand(View overlay, View infoCard, View orderButton, @Nullable View[] extraCards,
                              @Nullable View specialButton, @Nullable View repeatedOrder,
                              View bottomPanel, @Nullable View backPanel,
                              int overlayTop, int infoHeight, int menuHeight,
                              @Nullable AnimationRunner.AnimationEndListener endListener) {
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            int fromTop = overlay.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).topMargin : 0;
            createAnimator(overlay, AnimatedProperty.MARGIN_TOP, fromTop, overlayTop, DURATION).start();
            createAnimator(overlay, AnimatedProperty.ALPHA, 0, 1, DURATION).start();
        }
        fadeVisibility(orderButton, true, View.GONE, null);
        fadeVisibility(specialButton, true, View.GONE, null);
        fadeVisibility(repeatedOrder, true, View.GONE, null);
        if (extraCards != null) {
            for (View card : extraCards) fadeVisibility(card, true, View.GONE, null);
        }
        moveBottomMargin(bottomPanel, menuHeight);
        moveBottomMargin(backPanel, menuHeight);
        if (infoCard != null) {
            infoCard.setVisibility(View.VISIBLE);
            AnimationRunner grow = createAnimator(infoCard, AnimatedProperty.HEIGHT, getViewHeight(infoCard), infoHeight, DURATION);
            if (endListener != null) grow.setEndListener(endListener);
            grow.start();
        } else if (endListener != null) {
            endListener.onEnd();
        }
    }

    /**
     * Closes the expanded order card: the overlay moves to overlayBottom and fades out, the info
     * card shrinks to nothing, the order button, extra cards and optional buttons fade out, the menu
     * tabs come back and the panels above the menu move to menuHeight. The listener is told when the
     * card has shrunk.
     */
    public static void collapse(View overlay, View infoCard, View orderButton, @Nullable View[] extraCards,
                                @Nullable View specialButton, @Nullable View repeatedOrder,
                                View bottomPanel, @Nullable View backPanel, @Nullable View menuTabs,
                                int overlayBottom, int menuHeight,
                                @Nullable AnimationRunner.AnimationEndListener endListener) {
        if (overlay != null) {
            int fromTop = overlay.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).topMargin : 0;
            createAnimator(overlay, AnimatedProperty.MARGIN_TOP, fromTop, overlayBottom, DURATION).start();
            fadeVisibility(overlay, false, View.GONE, null);
        }
        fadeVisibility(orderButton, false, View.GONE, null);
        fadeVisibility(specialButton, false, View.GONE, null);
        fadeVisibility(repeatedOrder, false, View.GONE, null);
        if (extraCards != null) {
            for (View card : extraCards) fadeVisibility(card, false, View.GONE, null);
        }
        fadeVisibility(menuTabs, true, View.GONE, null);
        moveBottomMargin(bottomPanel, menuHeight);
        moveBottomMargin(backPanel, menuHeight);
        if (infoCard != null) {
            AnimationRunner shrink = createAnimator(infoCard, AnimatedProperty.HEIGHT, getViewHeight(infoCard), 0, DURATION);
            if (endListener != null) shrink.setEndListener(endListener);
            shrink.start();
        } else if (endListener != null) {
            endListener.onEnd();
        }
    }

    /** Shrinks the view's height to 0 and then makes it GONE. */
    public static void collapse(@Nullable final View view) {
        if (view == null) return;
        AnimationRunner shrink = createAnimator(view, AnimatedProperty.HEIGHT, getViewHeight(view), 0, DURATION);
        shrink.setEndListener(() -> view.setVisibility(View.GONE));
        shrink.start();
    }
}
