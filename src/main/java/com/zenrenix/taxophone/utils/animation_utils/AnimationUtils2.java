package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Show/hide and move helpers for panels and single views; the callbacks run when the change is
 * complete.
 */
public final class AnimationUtils2 {

    private static final int DURATION = 200;

    private AnimationUtils2() {
    }

    /**
     * Shows (VISIBLE, fade in) or hides (fade out, then GONE) the view; onEnd runs once the view is
     * in its new state.
     */
    public static void animateVisibility(@Nullable View view, boolean visible, @Nullable Runnable onEnd) {
        AnimationUtils.fadeVisibility(view, visible, View.GONE, onEnd);
    }

    /** Makes the view VISIBLE or GONE at once (no animation), then runs onEnd. */
    public static void visibleOrGone(@Nullable View view, boolean visible, @Nullable Runnable onEnd) {
        if (view != null) {
            view.animate().cancel();
            view.setAlpha(1f);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (onEnd != null) onEnd.run();
    }

    /** Stops the view's running fade or move where it is. */
    public static void cancelAnimation(@Nullable View view) {
        if (view != null) {
            view.animate().cancel();
            view.clearAnimation();
        }
    }

    /** Slides the view down by offset pixels (out of the way of the panel below it). */
    public static void translateDown(@Nullable View view, int offset) {
        if (view == null) return;
        view.animate().cancel();
        view.animate().translationY(offset).setDuration(DURATION).start();
    }

    /** Moves the view back up to rest with its bottom margin at offset pixels. */
    public static void moveToBottomOffset(@Nullable View view, int offset) {
        if (view == null) return;
        view.animate().cancel();
        view.animate().translationY(0f).setDuration(DURATION).start();
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            int from = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
            if (from != offset) {
                AnimationUtils.createAnimator(view, AnimationUtils.AnimatedProperty.MARGIN_BOTTOM, from, offset, DURATION).start();
            }
        }
    }

    /**
     * Brings a status line in (slides up from below while fading in, VISIBLE) or takes it out
     * (slides down while fading out, then GONE); onEnd runs at the end.
     */
    public static void animateStatus(@Nullable final TextView statusView, final boolean show, @Nullable final Runnable onEnd) {
        if (statusView == null) {
            if (onEnd != null) onEnd.run();
            return;
        }
        float shift = statusView.getResources().getDisplayMetrics().density * 16;
        statusView.animate().cancel();
        if (show) {
            statusView.setAlpha(0f);
            statusView.setTranslationY(shift);
            statusView.setVisibility(View.VISIBLE);
        }
        statusView.animate()
                .alpha(show ? 1f : 0f)
                .translationY(show ? 0f : shift)
                .setDuration(DURATION)
                .withEndAction(() -> {
                    if (!show) {
                        statusView.setVisibility(View.GONE);
                        statusView.setTranslationY(0f);
                        statusView.setAlpha(1f);
                    }
                    if (onEnd != null) onEnd.run();
                })
                .start();
    }
}
