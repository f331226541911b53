/*
 * Sets a view's height at once or with a 150 ms height animation, paired with an alpha change to 1
 * for a positive target or 0 for zero, then calls the end listener. When the view already has the
 * target height, it only calls the listener.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ViewHeightAnimator {
    public void animateHeight(@NonNull final View view,
                              final int height,
                              final boolean anim,
                              @Nullable final PropertyAnimator.AnimationEndListener animationEndListener) {
        final int viewHeight = view.getHeight();

        if (viewHeight == height) {
            // Никаких анимаций не требуется
            if (animationEndListener != null) {
                animationEndListener.onEnd();
            }

            return;
        }

        // The listener is attached to the height animator, so it runs when that animation ends,
        // not right away.
        if (anim) {
            final PropertyAnimator animator = AnimationUtils.createAnimator(view,
                    AnimationUtils.AnimatedProperty.HEIGHT,
                    view.getHeight(),
                    height,
                    150);

            if (animationEndListener != null) {
                animator.setEndListener(animationEndListener);
            }

            // The start alpha is the current alpha cast to int, so a partial alpha such as 0.5
            // starts from 0.
            final PropertyAnimator alphaAnimator = AnimationUtils.createAnimator(view,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    (int) view.getAlpha(),
                    height > 0 ? 1 : 0,
                    150);

            animator.start();
            alphaAnimator.start();

        } else {
            // Without layout params neither height nor alpha changes, but the listener is still
            // called.
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.height = height;

                view.setLayoutParams(layoutParams);

                view.setAlpha(height > 0 ? 1 : 0);
            }

            if (animationEndListener != null) {
                animationEndListener.onEnd();
            }
        }
    }
}
