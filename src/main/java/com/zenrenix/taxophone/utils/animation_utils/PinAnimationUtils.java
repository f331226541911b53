package com.zenrenix.taxophone.utils.animation_utils;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.view.view.PinView;

import types.AddressType;

/**
 * Animations of the map pin when the address it stands for changes.
 */
public final class PinAnimationUtils {

    private PinAnimationUtils() {
    }

    /**
     * The pin switches to the address type being chosen (arrival, or the pickup point for any other
     * type): a shown address bubble folds, the pin takes the new point and address, and the bubble
     * opens again. The listener is told when the pin is done.
     */
    public static void animateAddressChange(@Nullable PinView pin, @Nullable AddressType type,
                                            @Nullable PinView.AnimationEndListener listener) {
        if (pin == null) {
            if (listener != null) {
                listener.onAnimationEnd();
            }
            return;
        }
        final int point = type == AddressType.ARRIVAL ? 1 : 0;
        if (pin.isAddressShown()) {
            pin.hideAddressWithListener(true, () -> {
                pin.setPoint(point);
                pin.onContentReady();
                pin.showAddress(listener);
            });
        } else {
            pin.setPoint(point);
            pin.onContentReady();
            if (listener != null) {
                listener.onAnimationEnd();
            }
        }
    }
}
