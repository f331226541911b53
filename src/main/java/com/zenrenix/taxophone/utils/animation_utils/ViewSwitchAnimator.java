package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Switches the messages of a vertical container: the current view (the first child) slides up and
 * fades out while the next one (the second child) slides into its place and fades in; then the
 * old view moves to the end of the container, so the new one is the first child.
 */
public class ViewSwitchAnimator {

    /** Told when a switch starts and when it ends. */
    public interface SwitchListener {
        void onSwitchStarted();

        void onSwitchFinished();
    }

    private final TimeInterpolator interpolator;
    private final long startDelay;
    private final long duration;
    private final SwitchListener listener;
    private AnimatorSet running;

    public ViewSwitchAnimator(TimeInterpolator interpolator, long startDelay, long duration, SwitchListener listener) {
        this.interpolator = interpolator;
        this.startDelay = startDelay;
        this.duration = duration;
        this.listener = listener;
    }

    /**
     * Switches from {@code current} to the view after it in {@code container}. Nothing happens
     * when there is no current view or no next view; a switch still running is finished first.
     */
    public void animate(final View current, final ViewGroup container) {
        if (current == null || container == null || container.indexOfChild(current) < 0) {
            return;
        }
        int index = container.indexOfChild(current);
        final View next = container.getChildAt(index + 1);
        if (next == null) {
            return;
        }
        if (running != null) {
            running.end();
        }
        float shift = current.getHeight();
        next.setAlpha(0f);
        next.setTranslationY(0f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(current, View.TRANSLATION_Y, 0f, -shift),
                ObjectAnimator.ofFloat(current, View.ALPHA, current.getAlpha(), 0f),
                ObjectAnimator.ofFloat(next, View.TRANSLATION_Y, 0f, -shift),
                ObjectAnimator.ofFloat(next, View.ALPHA, 0f, 1f));
        set.setInterpolator(interpolator);
        set.setStartDelay(startDelay);
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onSwitchStarted();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                running = null;
                container.removeView(current);
                current.setTranslationY(0f);
                current.setAlpha(1f);
                next.setTranslationY(0f);
                container.addView(current);
                if (listener != null) {
                    listener.onSwitchFinished();
                }
            }
        });
        running = set;
        set.start();
    }
}
