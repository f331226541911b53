/*
 * Turns a named panel state into ordered steps. createQueue queues the optional start action, then
 * a height animation from the panel's current height to the one targetHeight derives, then a fade
 * back to full opacity, then the optional end action, leaving out any step with nothing to do.
 * createHideQueue builds the opposite path, which fades content away. The only state shared
 * between calls is the root set by attachTo; targetHeight falls back on its height when the target
 * carries no full height, and on screenHeight when nothing is attached.
 */
package com.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;

import animation.AnimationTarget;

/**
 * Builds the step queues the order screen plays with {@link sequencing.AnimationQueueRunner}: a
 * queue holds Runnables and Animators that run one after the other. Panel animations change the
 * height of the target's panel to the height the named state needs.
 */
public class ComplexAnimatorController {

    private static final long DURATION = 250L;

    /**
     * Several names map to the same height in targetHeight, so choosing between them changes
     * nothing in the queue itself.
     */
    public enum Animation {
        EXPAND,
        COLLAPSE,
        SELECT,
        STATUS,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        ACCELERATE_COLLAPSE,
        CANCEL_EXPAND,
        CHAT_EXPAND,
        AUCTION_EXPAND,
        EXPAND_BOTTOM_BLOCK,
        COLLAPSE_BOTTOM_BLOCK
    }

    private final Context context;
    @Nullable
    private ViewGroup root;

    public ComplexAnimatorController(Context context) {
        this.context = context;
    }

    /** The root layout whose height bounds the expanded panels. */
    public void attachTo(ViewGroup root) {
        this.root = root;
    }

    public Queue createEmptyQueue() {
        return new ArrayDeque<>();
    }

    /**
     * Hides what is on the panel: runs the action first, fades the overlay in when showOverlay is
     * set, and fades the target's fading view out.
     */
    public Queue createHideQueue(AnimationTarget target, boolean showOverlay, @Nullable Runnable action) {
        ArrayDeque<Object> queue = new ArrayDeque<>();
        if (action != null) {
            // Queued first, so the action runs before any fade starts.
            queue.add(action);
        }
        if (showOverlay && target.overlay != null) {
            View overlay = target.overlay;
            // The overlay is made visible at zero alpha before its fade, so it does not flash at
            // full opacity for a frame.
            queue.add((Runnable) () -> {
                overlay.setAlpha(0f);
                overlay.setVisibility(View.VISIBLE);
            });
            queue.add(fade(overlay, 0f, 1f));
        }
        if (target.alphaView != null) {
            // The fade starts from the current alpha, so a view that is already partly faded does
            // not jump.
            queue.add(fade(target.alphaView, target.alphaView.getAlpha(), 0f));
        }
        return queue;
    }

    public Queue createQueue(AnimationTarget target, Animation animation) {
        return createQueue(target, animation, null, null);
    }

    /** onStart runs before the panel moves, onEnd after it settled; the fading view comes back. */
    public Queue createQueue(AnimationTarget target, Animation animation, @Nullable Runnable onStart, @Nullable Runnable onEnd) {
        ArrayDeque<Object> queue = new ArrayDeque<>();
        if (onStart != null) {
            queue.add(onStart);
        }
        if (target.panel != null) {
            // A panel not laid out yet reports 0 and grows from zero height.
            int from = Math.max(target.panel.getHeight(), 0);
            int to = targetHeight(target, animation);
            // With equal heights no step is added, so a queue for the state already shown holds
            // only the actions and the fade.
            if (from != to) {
                queue.add(height(target.panel, from, to));
            }
        }
        // The fade back is added only for a view below full opacity, for example one that
        // createHideQueue faded out.
        if (target.alphaView != null && target.alphaView.getAlpha() < 1f) {
            queue.add(fade(target.alphaView, target.alphaView.getAlpha(), 1f));
        }
        if (onEnd != null) {
            queue.add(onEnd);
        }
        return queue;
    }

    private int targetHeight(AnimationTarget target, Animation animation) {
        // Full height takes the target's own value first, then the attached root's height, then
        // screenHeight. For example, a full height of 1600 with a 200 header gives 1400 for the
        // expand states and 700 for the half states.
        int full = target.fullHeight > 0 ? target.fullHeight : root != null ? root.getHeight() : target.screenHeight;
        int headerHeight = target.header != null ? target.header.getHeight() : 0;
        int expanded = Math.max(full - headerHeight, 0);
        switch (animation) {
            case EXPAND:
            case ACCELERATE_EXPAND:
            case CANCEL_EXPAND:
            case CHAT_EXPAND:
            case AUCTION_EXPAND:
                return expanded;
            case ACCELERATE_SEMI_EXPAND:
            case EXPAND_BOTTOM_BLOCK:
                return expanded / 2;
            case SELECT:
                return target.listView != null ? target.listView.getItemHeightForSelection() : target.collapsedOffset;
            case STATUS:
                return target.listView != null ? target.listView.getItemHeightForState() : target.collapsedOffset;
            case COLLAPSE:
            case ACCELERATE_COLLAPSE:
            case COLLAPSE_BOTTOM_BLOCK:
            default:
                // A positive collapsedOffset wins; otherwise the list's info text height is used,
                // or 0 when there is no list.
                if (target.collapsedOffset > 0) {
                    return target.collapsedOffset;
                }
                return target.listView != null ? target.listView.getInfoTextHeight() : 0;
        }
    }

    private Animator height(View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        // Each frame writes the height into the layout params and sets them back, which asks for a
        // new layout; a view without params keeps its size.
        animator.addUpdateListener(a -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = (int) a.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return animator;
    }

    private Animator fade(View view, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
        animator.setDuration(DURATION);
        return animator;
    }
}
