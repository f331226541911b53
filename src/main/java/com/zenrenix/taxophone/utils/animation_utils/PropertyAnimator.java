/*
 * Animates one int-valued view property (alpha, a margin, height or width) between two values with
 * a ValueAnimator, writing each frame into the view. start plays fromValue to toValue, and reverse
 * plays toValue to fromValue in 75% of the time; while a run is active, calling either one only
 * records pendingState. When a run ends, the end listener fires and, if pendingState asks for the
 * other direction, that run begins, so quick toggles play out in turn instead of cutting each
 * other off. The constructor is package-private, so instances are created inside this package, as
 * AnimationUtils.createAnimator does.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Простой класс для анимирования свойств {@link View}
 */
public class PropertyAnimator implements
        Animator.AnimatorListener {
    private final View view;
    private final AnimationUtils.AnimatedProperty property;
    private final int fromValue;
    private final int toValue;
    private final int duration;

    private AnimationEndListener endListener;
    private AnimationStartListener startListener;
    private Interpolator interpolator;

    /**
     * Replaced on every new start or reverse; cancel acts on whichever one is current.
     */
    private ValueAnimator animator;

    private static final Interpolator linearInterpolator = new LinearInterpolator();

    /**
     * Set in onAnimationStart and cleared in onAnimationEnd; while set, start and reverse only
     * update pendingState instead of building a new animator.
     */
    private boolean running;

    public enum AnimationState {
        ANIMATED,
        REVERSED
    }

    /**
     * Текущее состояние анимации. {@link #start()} переводит состояние {@link AnimationState#ANIMATED}
     * а {@link #reverse()} переводит состояние {@link AnimationState#REVERSED}
     */
    private AnimationState state;

    /**
     * Указывает следующее состояние, в которое будет переведена анимация после ее завершения.
     * Изначально равен null
     */
    private AnimationState pendingState;

    /**
     * Направление анимации: прямое (fromValue -> toValue) или обратное (toValue -> fromValue).
     */
    private boolean forward = true;

    PropertyAnimator(final View view,
                     final AnimationUtils.AnimatedProperty property,
                     final int fromValue,
                     final int toValue,
                     final int duration) {
        this.view = view;
        this.property = property;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.duration = duration;
    }

    /**
     * Returns without change when the view is null, or, for properties other than alpha, when its
     * layout params are null. requestLayout runs on every frame so each new value takes effect.
     */
    private void applyValue(final float value) {
        if (view == null) {
            return;
        }

        // Alpha is set directly, so it works even when the view has no layout params.
        if (property.equals(AnimationUtils.AnimatedProperty.ALPHA)) {
            view.setAlpha(value);
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams == null) {
            return;
        }

        // Layout params of any other type are left untouched, so HEIGHT and WIDTH also need
        // MarginLayoutParams. Values are rounded to whole pixels, e.g. 99.6 becomes 100.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;

            if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_TOP)) {
                marginLayoutParams.topMargin = Math.round(value);

            } else if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_BOTTOM)) {
                marginLayoutParams.bottomMargin = Math.round(value);

            } else if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_LEFT)) {
                marginLayoutParams.leftMargin = Math.round(value);

            } else if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_RIGHT)) {
                marginLayoutParams.rightMargin = Math.round(value);

            } else if (property.equals(AnimationUtils.AnimatedProperty.HEIGHT)) {
                marginLayoutParams.height = Math.round(value);

            } else if (property.equals(AnimationUtils.AnimatedProperty.WIDTH)) {
                marginLayoutParams.width = Math.round(value);

            } else if (property.equals(AnimationUtils.AnimatedProperty.ALPHA)) {
                view.setAlpha(value);
            }

            view.requestLayout();
        }
    }

    private void onForwardUpdate(final ValueAnimator animation) {
        // Frame values arrive as Float because the animator is built with ofFloat.
        final float value = (float) animation.getAnimatedValue();

        applyValue(value);
    }

    private void onReverseUpdate(final ValueAnimator animation) {
        final float value = (float) animation.getAnimatedValue();

        applyValue(value);
    }

    /**
     * Whether or not a run is active, pendingState becomes ANIMATED, so calling start during a
     * reverse plays forward once the reverse ends. A null interpolator falls back to linear.
     */
    public void start() {
        if (!running) {
            forward = true;
            state = AnimationState.ANIMATED;

            animator = ValueAnimator.ofFloat(fromValue, toValue);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator == null ? linearInterpolator : interpolator);
            animator.addUpdateListener(this::onForwardUpdate);
            animator.addListener(this);
            animator.start();
        }

        pendingState = AnimationState.ANIMATED;
    }

    /**
     * Always linear, with the duration cut to 75% and truncated, e.g. 200 ms becomes 150 ms.
     */
    public void reverse() {
        if (!running) {
            forward = false;
            state = AnimationState.REVERSED;

            animator = ValueAnimator.ofFloat(toValue, fromValue);
            animator.setDuration((int) (duration * 0.75));
            animator.setInterpolator(linearInterpolator);
            animator.addUpdateListener(this::onReverseUpdate);
            animator.addListener(this);
            animator.start();
        }

        pendingState = AnimationState.REVERSED;
    }

    /**
     * Возвращает имя идентификатора представления без префикса пакета
     */
    public String getViewName(@NonNull final View view) {
        int id = view.getId();

        if (id == View.NO_ID) {
            return "no-id";
        }

        try {
            return view.getResources().getResourceName(id)
                    .replace("com.example.client:id/", "");
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }

    public void setEndListener(@Nullable final AnimationEndListener listener) {
        this.endListener = listener;
    }

    public void setInterpolator(@NonNull final Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setStartListener(@Nullable final AnimationStartListener startListener) {
        this.startListener = startListener;
    }

    /**
     * Acts only on a running animator. ValueAnimator.cancel also delivers onAnimationEnd, so the
     * end listener still runs and a queued opposite run may start.
     */
    public void cancel() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        running = true;

        if (startListener != null) {
            startListener.start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        running = false;

        if (endListener != null) {
            endListener.onEnd();
        }

        if (state.equals(AnimationState.ANIMATED) && pendingState != null && pendingState.equals(AnimationState.REVERSED)) {
            // После завершения анимации в прямом направлении анимация была вызвана в обратном направлении
            reverse();

        } else if (state.equals(AnimationState.REVERSED) && pendingState != null && pendingState.equals(AnimationState.ANIMATED)) {
            // После завершения анимации в обратном направлении анимация была вызвана в прямом направлении
            start();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Property ");

        if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_TOP)) {
            stringBuilder.append("MARGIN_TOP");

        } else if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_BOTTOM)) {
            stringBuilder.append("MARGIN_BOTTOM");

        } else if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_LEFT)) {
            stringBuilder.append("MARGIN_LEFT");

        } else if (property.equals(AnimationUtils.AnimatedProperty.MARGIN_RIGHT)) {
            stringBuilder.append("MARGIN_RIGHT");

        } else if (property.equals(AnimationUtils.AnimatedProperty.HEIGHT)) {
            stringBuilder.append("HEIGHT");

        } else if (property.equals(AnimationUtils.AnimatedProperty.WIDTH)) {
            stringBuilder.append("WIDTH");

        } else if (property.equals(AnimationUtils.AnimatedProperty.ALPHA)) {
            stringBuilder.append("ALPHA");
        }

        if (view != null) {
            stringBuilder.append(" view ").append(view.getClass().getSimpleName()).append(" id ").append(getViewName(view));
        }

        stringBuilder.append(" fromValue ").append(fromValue).append(" toValue ").append(toValue);

        return stringBuilder.toString();
    }

    public interface AnimationStartListener {
        void start();
    }

    public interface AnimationEndListener {
        void onEnd();
    }
}
