/*
 * Static helpers that animate views through layout parameters and alpha, using PropertyAnimator
 * from AnimationUtils, plus a ValueAnimator for ConstraintLayout guide percentages.
 * slideInFromBottom and slideOutDown move a view's top margin between the screen height and the
 * invoice_request_top_margin dimension while fading a companion view. fadeInAndShift and
 * fadeOutAndShift fade one view, slide another's left margin and move a guideline, reporting
 * completion when the guideline animation ends. Every helper except revealWidth runs for 150 ms.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.ALPHA;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.MARGIN_LEFT;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.MARGIN_TOP;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.WIDTH;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import text.ScreenUtils;

public abstract class ViewAnimationUtils {

    private static final int VIEW_OFFSET_DURATION = 150;

    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * The margin and alpha animators share one duration and start together; the end listener is
     * attached only to the fade, so it runs when the companion view reaches 0 alpha.
     */
    public static void slideOutDown(View objectToAnimate, View observableView, PropertyAnimator.AnimationEndListener endListener) {
        PropertyAnimator propertyAnimator = AnimationUtils.createAnimator(objectToAnimate,
                MARGIN_TOP, getTopMargin(objectToAnimate), ScreenUtils.getScreenHeight(), VIEW_OFFSET_DURATION);
        PropertyAnimator observablePropertyAnimator = AnimationUtils.createAnimator(observableView, ALPHA, 1, 0, VIEW_OFFSET_DURATION);

        if (endListener != null) {
            observablePropertyAnimator.setEndListener(endListener);
        }

        propertyAnimator.start();
        observablePropertyAnimator.start();
    }

    /**
     * The start listener runs synchronously before any layout change. The view is hidden, its top
     * margin set to the screen height so it starts below the visible area, then shown and animated
     * up to the top margin dimension while the companion fades in; the end listener follows the
     * fade.
     */
    public static void slideInFromBottom(View objectToAnimate, View observableView, PropertyAnimator.AnimationStartListener startListener, PropertyAnimator.AnimationEndListener endListener) {
        Resources resources = TaxophoneApplication.instance().getResources();

        if (startListener != null) {
            startListener.start();
        }

        objectToAnimate.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) objectToAnimate.getLayoutParams();
        lp.topMargin = ScreenUtils.getScreenHeight();
        objectToAnimate.setLayoutParams(lp);
        objectToAnimate.setVisibility(View.VISIBLE);
        PropertyAnimator propertyAnimator = AnimationUtils.createAnimator(objectToAnimate,
                MARGIN_TOP, ScreenUtils.getScreenHeight(), (int) resources.getDimension(R.dimen.invoice_request_top_margin), VIEW_OFFSET_DURATION);

        PropertyAnimator observablePropertyAnimator = AnimationUtils.createAnimator(observableView, ALPHA, 0, 1, VIEW_OFFSET_DURATION);

        if (endListener != null) {
            observablePropertyAnimator.setEndListener(endListener);
        }

        propertyAnimator.start();
        observablePropertyAnimator.start();
    }

    /**
     * Makes the view visible and returns a width animator from 0 to the screen width over 3000 ms;
     * the animator is not started here.
     */
    public static PropertyAnimator revealWidth(View view) {
        view.setVisibility(View.VISIBLE);
        AnimationUtils.setLayerType(view, View.LAYER_TYPE_NONE);
        PropertyAnimator widthAnimation = AnimationUtils.createAnimator(view, WIDTH, 0, ScreenUtils.getScreenWidth(), 3000);
        widthAnimation.setEndListener(() -> finishWidthReveal(view, widthAnimation));
        return widthAnimation;
    }

    private static void finishWidthReveal(View view, PropertyAnimator widthAnimation) {
        AnimationUtils.setLayerType(view, View.LAYER_TYPE_NONE);
        widthAnimation.start();
    }

    /**
     * viewToFade's alpha is set to 0 before it becomes visible, so it does not appear at full
     * opacity for a frame. The biased view's left margin moves to nano_margin and viewToAnimate's
     * guide percent moves to 0.5; endListener follows the guide animation only.
     */
    public static void fadeInAndShift(View biasedView, View viewToFade, View viewToAnimate, PropertyAnimator.AnimationEndListener endListener) {
        viewToFade.setAlpha(0);
        viewToFade.setVisibility(View.VISIBLE);
        Resources resources = TaxophoneApplication.instance().getResources();
        PropertyAnimator animator = AnimationUtils.createAnimator(viewToFade, ALPHA, 0, 1, VIEW_OFFSET_DURATION);
        PropertyAnimator secondAnimator = AnimationUtils.createAnimator(biasedView, MARGIN_LEFT,
                getLeftMargin(biasedView),
                (int) resources.getDimension(R.dimen.nano_margin), VIEW_OFFSET_DURATION);
        animator.start();
        secondAnimator.start();
        animateBias(getBias(viewToAnimate), 0.5f, viewToAnimate, endListener);
    }

    /**
     * Reverses fadeInAndShift: fade to 0, left margin to normal_margin, guide percent to 0.
     * viewToFade stays VISIBLE at zero alpha.
     */
    public static void fadeOutAndShift(View biasedView, View viewToFade, View viewToAnimate, PropertyAnimator.AnimationEndListener endListener) {
        Resources resources = TaxophoneApplication.instance().getResources();
        PropertyAnimator animator = AnimationUtils.createAnimator(viewToFade, ALPHA, 1, 0, VIEW_OFFSET_DURATION);
        PropertyAnimator secondAnimator = AnimationUtils.createAnimator(biasedView, MARGIN_LEFT,
                getLeftMargin(biasedView),
                (int) resources.getDimension(R.dimen.normal_margin), VIEW_OFFSET_DURATION);
        animator.start();
        secondAnimator.start();
        animateBias(getBias(viewToAnimate), 0, viewToAnimate, endListener);
    }

    /**
     * The accelerate interpolator keeps progress within 0..1, so setBias only receives values
     * between startBias and endBias, which pass its range check when both ends lie in 0..1.
     */
    private static void animateBias(float startBias, float endBias, View viewToAnimate, PropertyAnimator.AnimationEndListener endListener) {
        ValueAnimator animation = ValueAnimator.ofFloat(startBias, endBias);
        animation.setDuration(VIEW_OFFSET_DURATION);
        animation.setInterpolator(accelerateInterpolator);
        animation.addUpdateListener(animator -> onBiasUpdate(viewToAnimate, animator));
        animation.addListener(createEndListener(endListener));
        animation.start();
    }

    @NonNull
    private static Animator.AnimatorListener createEndListener(PropertyAnimator.AnimationEndListener endListener) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (endListener != null) {
                    endListener.onEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    private static void onBiasUpdate(View viewToAnimate, ValueAnimator animator) {
        float biasValue = (Float) animator.getAnimatedValue();
        setBias(biasValue, viewToAnimate);
    }

    /**
     * Reads guidePercent, the fraction a ConstraintLayout guideline uses; any other params give 0,
     * so animations on such views start from 0.
     */
    public static float getBias(View viewToAnimate) {
        ViewGroup.LayoutParams layoutParams = viewToAnimate.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            return ((ConstraintLayout.LayoutParams) layoutParams).guidePercent;
        }
        return 0;
    }

    /**
     * Values outside 0..1 and views without ConstraintLayout params are ignored.
     */
    private static void setBias(float bias, View viewToAnimate) {
        if (bias >= 0 && bias <= 1) {
            ViewGroup.LayoutParams layoutParams = viewToAnimate.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) layoutParams).guidePercent = bias;
                viewToAnimate.setLayoutParams(layoutParams);
                viewToAnimate.requestLayout();
            }
        }
    }

    /**
     * The layout params must be MarginLayoutParams, otherwise the cast throws ClassCastException.
     */
    private static int getTopMargin(View view) {
        ViewGroup.MarginLayoutParams paramsMargin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return paramsMargin.topMargin;
    }

    private static int getLeftMargin(View view) {
        ViewGroup.MarginLayoutParams paramsMargin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return paramsMargin.leftMargin;
    }
}
