/*
 * Swaps the first child views of two containers: both containers fade out, the children change
 * places, and both fade back in. animateSwap captures the children and starts the fades. The end
 * of the destination fade triggers swapViews, which detaches, clears and re-adds the views before
 * fading in. The caller's end listener runs after the destination container's fade in.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.ALPHA;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;

public class ViewSwapAnimator {

    /**
     * Duration in ms of each fade, out and in.
     */
    private final int animationDuration = 150;

    /**
     * Each view is detached from its current parent before being added to the other container,
     * because a view can have only one parent. AddressPresentationView instances get a null
     * address and a refresh. The re-added views go after any other children, and both fades then
     * run from 0 to 1 together.
     */
    private void swapViews(View departureView, View destinationView, ViewGroup departureContainer,
                           ViewGroup destinationContainer, PropertyAnimator.AnimationEndListener endListener) {
        ((ViewGroup) departureView.getParent()).removeView(departureView);
        ((ViewGroup) destinationView.getParent()).removeView(destinationView);

        if (departureView instanceof AddressPresentationView) {
            AddressPresentationView addressPresentationView = (AddressPresentationView) departureView;
            addressPresentationView.setAddress(null);
            addressPresentationView.refresh();
        }

        if (destinationView instanceof AddressPresentationView) {
            AddressPresentationView addressPresentationView = (AddressPresentationView) destinationView;
            addressPresentationView.setAddress(null);
            addressPresentationView.refresh();
        }

        departureContainer.addView(destinationView);
        destinationContainer.addView(departureView);

        PropertyAnimator departureViewAnimator = AnimationUtils.createAnimator(departureContainer,
                ALPHA, 0, 1, animationDuration);

        PropertyAnimator destinationViewAnimator = AnimationUtils.createAnimator(destinationContainer,
                ALPHA, 0, 1, animationDuration);

        if (endListener != null) {
            destinationViewAnimator.setEndListener(endListener);
        }

        departureViewAnimator.start();

        destinationViewAnimator.start();
    }

    /**
     * Does nothing, and never calls endListener, when either container is null or empty. The
     * children are captured now, so the swap moves these views even if the containers change
     * during the fade out.
     */
    public void animateSwap(ViewGroup departureContainer, ViewGroup destinationContainer,
                            PropertyAnimator.AnimationEndListener endListener) {
        if (departureContainer == null || destinationContainer == null) {
            return;
        }

        View departureAddressPresentationView = departureContainer.getChildCount() != 0 ? departureContainer.getChildAt(0) : null;
        View destinationAddressPresentationView = destinationContainer.getChildCount() != 0 ? destinationContainer.getChildAt(0) : null;

        if (departureAddressPresentationView == null || destinationAddressPresentationView == null) {
            return;
        }

        PropertyAnimator dAnim = AnimationUtils.createAnimator(departureContainer,
                ALPHA, 1, 0, animationDuration);

        PropertyAnimator arrivalAnim = AnimationUtils.createAnimator(destinationContainer,
                ALPHA, 1, 0, animationDuration);

        arrivalAnim.setEndListener(() -> swapViews(departureAddressPresentationView, destinationAddressPresentationView,
                departureContainer, destinationContainer, endListener));

        dAnim.start();
        arrivalAnim.start();
    }
}
