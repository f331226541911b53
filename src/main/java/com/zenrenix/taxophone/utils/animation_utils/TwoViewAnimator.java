/*
 * Expands and collapses two views together, with an optional footer. expandViews shows the views
 * at zero alpha, grows the first view's height from 0 to its measured height capped at three
 * quarters of the screen, and fades everything in. collapseViews shrinks the first view to 0 and
 * fades all of them out, and each faded view is set to GONE with its alpha back at 1. Both use the
 * 200 ms duration and an accelerate interpolator, and the caller's end listener is tied to the
 * height animation.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTransporterInfoView;

import text.ScreenUtils;

public class TwoViewAnimator {
    private final View firstView;
    private final View secondView;
    private final int duration = 200;

    public TwoViewAnimator(View firstView, View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;
    }

    /**
     * Example: on a 2000 px screen, a first view measuring 1800 px gives 1500; one measuring 900
     * px gives 900.
     */
    private int computeTargetHeight() {
        final float screenHeight = ScreenUtils.getScreenHeight();

        final int firstViewHeight = measureHeight(firstView);

        if (firstViewHeight > (screenHeight * 0.75f)) {
            return (int) (screenHeight * 0.75f);
        }

        return firstViewHeight;
    }

    /**
     * Alpha returns to 1 after GONE, so a later plain setVisibility(VISIBLE) shows the view
     * opaque.
     */
    private void hideFirstView() {
        firstView.setVisibility(View.GONE);
        firstView.setAlpha(1.0f);
    }

    private void hideSecondView() {
        secondView.setVisibility(View.GONE);
        secondView.setAlpha(1.0f);
    }

    private static void hideView(@NonNull final View view) {
        view.setVisibility(View.GONE);
        view.setAlpha(1.0f);
    }

    /**
     * Uses the same 75% threshold as computeTargetHeight, so it is true exactly when the target
     * height gets capped.
     */
    private boolean isFirstViewTall() {
        final int firstViewHeight = measureHeight(firstView);

        return firstViewHeight > (ScreenUtils.getScreenHeight() * 0.75f);
    }

    /**
     * Measures with a 3000 px AT_MOST bound on both axes, so taller content reports at most 3000;
     * a null view gives 0. Each call re-measures the view.
     */
    public int measureHeight(@Nullable final View view) {
        if (view != null) {
            view.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));

            return view.getMeasuredHeight();
        }

        return 0;
    }

    /**
     * Анимированно скрывает представления
     */
    public void collapseViews(@Nullable final View footerView,
                              @NonNull final PropertyAnimator.AnimationEndListener endListener) {
        // One interpolator instance is shared by all the animators of this collapse.
        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Starts from the current laid-out height; the caller's end listener runs when this height
        // animation ends.
        final PropertyAnimator collapseFirstAnimator = AnimationUtils.createAnimator(firstView,
                AnimationUtils.AnimatedProperty.HEIGHT,
                firstView.getHeight(),
                0,
                duration);

        collapseFirstAnimator.setEndListener(endListener);
        collapseFirstAnimator.setInterpolator(interpolator);

        final PropertyAnimator hideFirstAnimator = AnimationUtils.createAnimator(firstView,
                AnimationUtils.AnimatedProperty.ALPHA,
                1,
                0,
                duration);

        hideFirstAnimator.setInterpolator(interpolator);
        hideFirstAnimator.setEndListener(this::hideFirstView);

        final PropertyAnimator hideSecondAnimator = AnimationUtils.createAnimator(secondView,
                AnimationUtils.AnimatedProperty.ALPHA,
                1,
                0,
                duration);

        hideSecondAnimator.setInterpolator(interpolator);
        hideSecondAnimator.setEndListener(this::hideSecondView);

        PropertyAnimator hideFooterAnimator = null;

        if (footerView != null) {
            hideFooterAnimator = AnimationUtils.createAnimator(footerView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    1,
                    0,
                    duration);

            hideFooterAnimator.setInterpolator(interpolator);
            hideFooterAnimator.setEndListener(() -> hideView(footerView));
        }

        collapseFirstAnimator.start();
        hideFirstAnimator.start();
        hideSecondAnimator.start();

        if (hideFooterAnimator != null) {
            hideFooterAnimator.start();
        }
    }

    public void expandViews(@Nullable final View footerView,
                            final int footerMaxHeight,
                            @NonNull final PropertyAnimator.AnimationEndListener endListener) {
        AnimationUtils.prepareForExpand(firstView);
        // Alpha is zeroed before VISIBLE so the view does not flash at full opacity before its
        // fade starts.
        firstView.setAlpha(0f);

        firstView.setVisibility(View.VISIBLE);

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Measured after the view becomes visible; the cast on the next statement requires
        // firstView to be an OrdersHistoryTransporterInfoView, or it throws ClassCastException.
        final boolean tallDetail = isFirstViewTall();

        ((OrdersHistoryTransporterInfoView) firstView).setFitsScreen(!tallDetail);

        secondView.setAlpha(0f);

        if (footerView != null) {
            footerView.setAlpha(0f);
        }

        secondView.setVisibility(View.VISIBLE);

        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }

        // Height grows from 0 to the capped measured height, and the caller's end listener fires
        // when it finishes.
        final PropertyAnimator expandFirstAnimator = AnimationUtils.createAnimator(firstView,
                AnimationUtils.AnimatedProperty.HEIGHT,
                0,
                computeTargetHeight(),
                duration);

        expandFirstAnimator.setEndListener(endListener);
        expandFirstAnimator.setInterpolator(interpolator);

        final PropertyAnimator showSecondAnimator = AnimationUtils.createAnimator(secondView,
                AnimationUtils.AnimatedProperty.ALPHA,
                0,
                1,
                duration);

        showSecondAnimator.setInterpolator(interpolator);

        final PropertyAnimator showFirstAnimator = AnimationUtils.createAnimator(firstView,
                AnimationUtils.AnimatedProperty.ALPHA,
                0,
                1,
                duration);

        showFirstAnimator.setInterpolator(interpolator);

        PropertyAnimator showFooterAnimator = null;

        if (footerView != null) {
            showFooterAnimator = AnimationUtils.createAnimator(footerView,
                    AnimationUtils.AnimatedProperty.ALPHA,
                    0,
                    1,
                    duration);

            showFooterAnimator.setInterpolator(interpolator);
        }

        expandFirstAnimator.start();
        showSecondAnimator.start();
        showFirstAnimator.start();

        if (showFooterAnimator != null) {
            showFooterAnimator.start();
        }
    }
}
