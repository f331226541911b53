package transitions;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Builds the step queues the bundle status screen plays with
 * {@link sequencing.AnimationQueueRunner} when it changes what it shows: the middle sheet folds
 * away (no mode) or opens to the full height (the bundle's state, or its requirements), and the
 * shade behind the sheet fades in or out. A queue holds Runnables and Animators that run one after
 * the other.
 */
public class TransitionHelper {

    private final ViewGroup root;
    /** The system's short animation time. */
    private final long duration;

    /**
     * @param root    the screen's root layout, holding the top, middle and bottom containers and
     *                the shade
     * @param context the screen, whose resources give the animation time
     */
    public TransitionHelper(ViewGroup root, Context context) {
        this.root = root;
        this.duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Turns on the animation of the containers' content changes (a view put in or taken out
     * fades); called once the screen is first laid out, so the first content comes without it.
     */
    public void startTransitions(ViewGroup container) {
        int[] ids = {R.id.top_container, R.id.middle_container, R.id.bottom_container};
        for (int id : ids) {
            View view = container.findViewById(id);
            if (view instanceof ViewGroup && ((ViewGroup) view).getLayoutTransition() == null) {
                LayoutTransition transition = new LayoutTransition();
                transition.setDuration(duration);
                ((ViewGroup) view).setLayoutTransition(transition);
            }
        }
    }

    public Queue createEmptyQueue() {
        return new ArrayDeque<>();
    }

    /**
     * Fades the shade in (show) or out, then runs the action (when given).
     */
    public Queue createOverlayQueue(boolean show, @Nullable Runnable action) {
        ArrayDeque<Object> queue = new ArrayDeque<>();
        View overlay = root.findViewById(R.id.transparent_black_background);
        if (overlay != null) {
            if (show) {
                queue.add((Runnable) () -> {
                    if (overlay.getVisibility() != View.VISIBLE) {
                        overlay.setAlpha(0f);
                        overlay.setVisibility(View.VISIBLE);
                    }
                });
                queue.add(fade(overlay, 1f));
            } else if (overlay.getVisibility() == View.VISIBLE) {
                queue.add(fade(overlay, 0f));
            }
        }
        if (action != null) {
            queue.add(action);
        }
        return queue;
    }

    /**
     * Moves the middle sheet to what the mode needs: folded away for NONE, the full height left
     * between the top and bottom containers for STATE and ATTRS. onStart runs before the sheet
     * moves, onEnd after it settled.
     */
    public Queue createModeQueue(BundlesStatusActivity.DisplayMode mode, @Nullable Runnable onStart, @Nullable Runnable onEnd) {
        ArrayDeque<Object> queue = new ArrayDeque<>();
        if (onStart != null) {
            queue.add(onStart);
        }
        View middle = root.findViewById(R.id.middle_container);
        if (middle != null) {
            int from = Math.max(middle.getHeight(), 0);
            int to = mode == BundlesStatusActivity.DisplayMode.NONE ? 0 : fullHeight();
            if (to > 0) {
                queue.add((Runnable) () -> middle.setVisibility(View.VISIBLE));
            }
            if (from != to) {
                queue.add(height(middle, from, to));
            }
        }
        if (onEnd != null) {
            queue.add(onEnd);
        }
        return queue;
    }

    /** The root's height less the top and bottom containers. */
    private int fullHeight() {
        View top = root.findViewById(R.id.top_container);
        View bottom = root.findViewById(R.id.bottom_container);
        int height = root.getHeight();
        if (top != null) {
            height -= top.getHeight();
        }
        if (bottom != null) {
            height -= bottom.getHeight();
        }
        return Math.max(height, 0);
    }

    private Animator height(View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = (int) a.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return animator;
    }

    private Animator fade(View view, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, to);
        animator.setDuration(duration);
        return animator;
    }
}
