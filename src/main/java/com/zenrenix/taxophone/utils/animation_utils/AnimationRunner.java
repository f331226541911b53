package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * A {@link PropertyAnimator} as handed out by {@link AnimationUtils#createAnimator}: one int-valued
 * view property animated from one value to another, started with {@link #start()} and turned back
 * with {@link #reverse()}. Its listener types are the ones the animation helpers and screens pass
 * around; they are PropertyAnimator listeners, so either kind can be given to the animator.
 */
public class AnimationRunner extends PropertyAnimator {

    AnimationRunner(View view, AnimationUtils.AnimatedProperty property, int fromValue, int toValue, int duration) {
        super(view, property, fromValue, toValue, duration);
    }

    /** Called when a run of the animation begins. */
    public interface AnimationStartListener extends PropertyAnimator.AnimationStartListener {
    }

    /** Called when a run of the animation ends (also after a cancel). */
    public interface AnimationEndListener extends PropertyAnimator.AnimationEndListener {
    }
}
