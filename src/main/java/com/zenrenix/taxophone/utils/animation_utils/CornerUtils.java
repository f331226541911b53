package com.zenrenix.taxophone.utils.animation_utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounds the top corners of a view (the bottom sheet of the order screens).
 */
public final class CornerUtils {

    private CornerUtils() {
    }

    public static void applyCornerRadius(View view, int radius) {
        if (view == null) {
            return;
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The rectangle reaches one radius below the view, so only the top corners show
                // rounded.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight() + radius, radius);
            }
        });
        view.setClipToOutline(true);
    }
}
