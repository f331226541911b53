/*
 * Static helpers that chain AnimationRunner animations built by AnimationUtils: alpha fades,
 * height changes and top-margin slides. Each next step, or the caller's callback, runs from the
 * previous animation's end listener. fadeOutView fades a view and then collapses it, and
 * showHeader expands a header and then fades it in. animateSwap fades the top view while sliding
 * the bottom view down off screen, and animateReveal fades one view in while sliding another up
 * from the screen bottom to a fixed margin. A null view makes each public method do nothing, so
 * its listeners never fire.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import text.ScreenUtils;

public abstract class ViewAnimations {

    /**
     * Fades from opaque to transparent over 150 ms, and only after that collapses the height,
     * passing the caller's listener along.
     */
    public static void fadeOutView(View view, AnimationRunner.AnimationEndListener animationEndListener) {
        if (view != null) {
            AnimationRunner alphaAnim = AnimationUtils.createAnimator(view, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);

            alphaAnim.setEndListener(() -> collapseHeight(view, animationEndListener));

            alphaAnim.start();
        }
    }

    /**
     * The view is made visible first so the expansion from 0 to the header_view_height dimension
     * over 150 ms can be seen; the fade-in follows when it ends.
     */
    public static void showHeader(View header, AnimationRunner.AnimationEndListener animationEndListener) {
        if (header != null) {
            AnimationUtils.prepareView(header);
            header.setVisibility(View.VISIBLE);
            int headerHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height);
            final AnimationRunner heightAnim = AnimationUtils.createAnimator(header, AnimationUtils.AnimatedProperty.HEIGHT, 0, headerHeight, 150);

            heightAnim.setEndListener(() -> {
                fadeInView(header, animationEndListener);
            });
            heightAnim.start();
        }
    }

    /**
     * Animates from the measured height down to 0 over 150 ms. Only when a listener is given is
     * the view set to GONE and the listener called at the end.
     */
    private static void collapseHeight(View view, AnimationRunner.AnimationEndListener animationEndListener) {

        int height = AnimationUtils.getViewHeight(view);
        final AnimationRunner heightAnim = AnimationUtils.createAnimator(view, AnimationUtils.AnimatedProperty.HEIGHT, height, 0, 150);
        heightAnim.start();

        if (animationEndListener != null) {
            heightAnim.setEndListener(() -> {
                view.setVisibility(View.GONE);
                animationEndListener.onEnd();
            });
        }
    }

    /**
     * Fades from 0 to 1 over 150 ms, and the caller's listener, if any, runs at the end.
     */
    private static void fadeInView(View view, AnimationRunner.AnimationEndListener animationEndListener) {
        AnimationRunner animAlpha = AnimationUtils.createAnimator(view, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
        animAlpha.start();
        if (animationEndListener != null) {
            animAlpha.setEndListener(animationEndListener);
        }
    }

    /**
     * With no swap listener nothing is hidden. Otherwise both views go GONE, and the top view is
     * left transparent before the listener runs.
     */
    private static void finishSwap(AnimationRunner.AnimationEndListener swapListener, View topView, View bottomView){
        if (swapListener != null) {
            topView.setVisibility(View.GONE);
            topView.setAlpha(0);
            bottomView.setVisibility(View.GONE);
            swapListener.onEnd();
        }
    }

    public static void animateSwap (
            View topView,
            View bottomView,
            AnimationRunner.AnimationStartListener startListener,
            AnimationRunner.AnimationEndListener swapListener
    ) {
        if (topView != null && bottomView != null) {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();

            topView.setAlpha(1f);
            topView.setVisibility(View.VISIBLE);
            // The 400 ms fade outlasts the 250 ms slide, and the swap finishes at the end of the
            // slide, not of the fade.
            final AnimationRunner animAlpha = AnimationUtils.createAnimator(topView, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 400);
            animAlpha.setInterpolator(interpolator);

            bottomView.setVisibility(View.VISIBLE);
            // Prepare top margin
            ViewGroup.MarginLayoutParams topLayoutParams = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
            // Falls back to 0 when the bottom view has no layout params.
            int startTopMargin = 0;
            if (topLayoutParams != null) {
                startTopMargin = topLayoutParams.topMargin;
            }

            // Slides the bottom view from its current top margin to the screen height, which moves
            // it off the bottom edge.
            final AnimationRunner animTopMargin = AnimationUtils.createAnimator(bottomView, AnimationUtils.AnimatedProperty.MARGIN_TOP, startTopMargin, ScreenUtils.getScreenHeight(), 250);
            if (startListener != null) {
                animTopMargin.setStartListener(startListener);
            }
            animTopMargin.setInterpolator(interpolator);
            animTopMargin.setEndListener(() -> {
                finishSwap(swapListener, topView, bottomView);
            });

            animAlpha.start();
            animTopMargin.start();
        }
    }

    public static void animateReveal (
            View contentUp,
            View contentDown,
            AnimationRunner.AnimationStartListener animationStartListener,
            AnimationRunner.AnimationEndListener endListener
    ) {
        if (contentUp != null && contentDown != null) {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
                    // Setting alpha to 0 before making the view visible means the fade-in starts
                    // from fully transparent.
                    contentUp.setAlpha(0f);
                    contentUp.setVisibility(View.VISIBLE);
                    final AnimationRunner animAlpha = AnimationUtils.createAnimator(contentUp, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 400);
                    animAlpha.setInterpolator(interpolator);

                    int topMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_extra_large_margin);
                    contentDown.setVisibility(View.VISIBLE);
                    // Slides contentDown from the screen height up to the extra_extra_large_margin
                    // dimension over 250 ms, while contentUp fades in over 400 ms.
                    final AnimationRunner animTopMargin = AnimationUtils.createAnimator(contentDown, AnimationUtils.AnimatedProperty.MARGIN_TOP, ScreenUtils.getScreenHeight(), topMargin, 250);

                    animTopMargin.setInterpolator(new AccelerateInterpolator());
                    if (animationStartListener != null) {
                        animTopMargin.setStartListener(animationStartListener);
                    }

                    // endListener is tied to the slide, so it can run before the fade has
                    // finished.
                    if (endListener != null) {
                        animTopMargin.setEndListener(endListener);
                    }

                    animAlpha.start();
                    animTopMargin.start();

        }
    }
}
