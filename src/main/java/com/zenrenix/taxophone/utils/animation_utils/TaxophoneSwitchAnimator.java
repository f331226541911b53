package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;

/**
 * Moves the thumb of a {@link TaxophoneSwitchView} along its track: at the start of the track when
 * unchecked, at the end when checked. Taps animate it across; drags make it follow the finger and,
 * on release, settle on the nearer side.
 */
public class TaxophoneSwitchAnimator {

    private static final int DURATION = 150;

    private final View trackView;
    private final View thumbView;
    private final int thumbSize;

    /** Raw x of the last touch event of a drag, NaN when no drag is running. */
    private float lastTouchX = Float.NaN;

    public TaxophoneSwitchAnimator(View trackView, View thumbView, int thumbSize) {
        this.trackView = trackView;
        this.thumbView = thumbView;
        this.thumbSize = thumbSize;
    }

    /** Thumb offset at the checked end of the track. */
    private float checkedOffset() {
        int width = trackView.getWidth() > 0 ? trackView.getWidth() : trackView.getMeasuredWidth();
        return Math.max(0, width - thumbSize);
    }

    /** Puts the thumb at the checked end at once, then runs onDone. */
    public void showChecked(@Nullable Runnable onDone) {
        place(true, onDone);
    }

    /** Puts the thumb at the unchecked start at once, then runs onDone. */
    public void showUnchecked(@Nullable Runnable onDone) {
        place(false, onDone);
    }

    private void place(final boolean checked, @Nullable final Runnable onDone) {
        thumbView.animate().cancel();
        if (checked && trackView.getWidth() == 0) {
            // Not laid out yet: the end of the track is known only after layout.
            trackView.post(() -> thumbView.setTranslationX(checkedOffset()));
        } else {
            thumbView.setTranslationX(checked ? checkedOffset() : 0f);
        }
        if (onDone != null) onDone.run();
    }

    public void animateToChecked(@Nullable Runnable onDone) {
        slide(checkedOffset(), onDone);
    }

    public void animateToUnchecked(@Nullable Runnable onDone) {
        slide(0f, onDone);
    }

    private void slide(float target, @Nullable final Runnable onDone) {
        thumbView.animate().cancel();
        thumbView.animate()
                .translationX(target)
                .setDuration(DURATION)
                .withEndAction(() -> {
                    if (onDone != null) onDone.run();
                })
                .start();
    }

    /**
     * Follows a drag: the first event starts it (the listener hears onStartDrag), moves shift the
     * thumb within the track, and the release (up or cancel) slides the thumb to the nearer end and
     * reports which one it reached.
     */
    public void handleTouch(MotionEvent event, final TaxophoneSwitchView.DragFinishListener listener) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getRawX();
                thumbView.animate().cancel();
                listener.onStartDrag();
                break;

            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(lastTouchX)) {
                    lastTouchX = event.getRawX();
                    listener.onStartDrag();
                    break;
                }
                float x = thumbView.getTranslationX() + (event.getRawX() - lastTouchX);
                thumbView.setTranslationX(Math.max(0f, Math.min(checkedOffset(), x)));
                lastTouchX = event.getRawX();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastTouchX = Float.NaN;
                if (thumbView.getTranslationX() >= checkedOffset() / 2f) {
                    slide(checkedOffset(), listener::onFinishToChecked);
                } else {
                    slide(0f, listener::onFinishToUnchecked);
                }
                break;
        }
    }
}
