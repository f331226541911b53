package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Fades a view in or out.
 */
public final class ViewAnimator {

    private static final int FADE_DURATION_MS = 250;

    private ViewAnimator() {
    }

    /**
     * Fades the view in (made visible first) or out (made invisible at the end); the listener is
     * told when the fade ends. A view already in the asked state is left alone and the listener is
     * told at once.
     */
    public static void animateVisibility(@Nullable View view, boolean visible,
                                         @Nullable AnimationRunner.AnimationEndListener listener) {
        if (view == null) {
            if (listener != null) {
                listener.onEnd();
            }
            return;
        }
        boolean shown = view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
        if (shown == visible) {
            if (listener != null) {
                listener.onEnd();
            }
            return;
        }
        view.animate().cancel();
        if (visible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(FADE_DURATION_MS)
                .withEndAction(() -> {
                    if (!visible) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onEnd();
                    }
                })
                .start();
    }
}
