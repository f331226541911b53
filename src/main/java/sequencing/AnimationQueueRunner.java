package sequencing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Plays two queues of animation steps side by side (for example the panel that comes in and the
 * one that goes out); the steps of each queue play one after another, and the end listener is told
 * once both queues are done.
 * <p>
 * A queue holds {@link Step}s, framework {@link Animator}s (started and waited for) and
 * {@link Runnable}s (run at once). A null queue counts as empty.
 */
public class AnimationQueueRunner {

    /** One step of a queue: it does its work and calls onDone when finished. */
    public interface Step {
        void run(Runnable onDone);
    }

    /** A pair of queues waiting for the running pair to finish. */
    private static final class Job {
        final Queue first;
        final Queue second;
        final PropertyAnimator.AnimationEndListener listener;

        Job(Queue first, Queue second, PropertyAnimator.AnimationEndListener listener) {
            this.first = first;
            this.second = second;
            this.listener = listener;
        }
    }

    private final ArrayDeque<Job> waiting = new ArrayDeque<>();
    /** Bumped by {@link #run}: steps of an older run that finish later are ignored. */
    private int generation;
    private boolean running;
    private final List<Animator> runningAnimators = new ArrayList<>();

    /**
     * Plays the two queues now: whatever was playing or waiting is dropped (running framework
     * animators are cancelled).
     */
    public void run(@Nullable Queue first, @Nullable Queue second,
                    @Nullable PropertyAnimator.AnimationEndListener listener) {
        waiting.clear();
        generation++;
        for (Animator animator : new ArrayList<>(runningAnimators)) {
            animator.cancel();
        }
        runningAnimators.clear();
        start(new Job(first, second, listener));
    }

    /** Plays the two queues after the pair that is playing now (and any waiting before them). */
    public void enqueue(@Nullable Queue first, @Nullable Queue second,
                        @Nullable PropertyAnimator.AnimationEndListener listener) {
        Job job = new Job(first, second, listener);
        if (running) {
            waiting.add(job);
        } else {
            start(job);
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void start(final Job job) {
        running = true;
        final int myGeneration = generation;
        final int[] pending = {2};
        Runnable oneDone = () -> {
            if (myGeneration != generation) return;
            pending[0]--;
            if (pending[0] == 0) {
                finish(job);
            }
        };
        playNext(copy(job.first), oneDone, myGeneration);
        playNext(copy(job.second), oneDone, myGeneration);
    }

    private void finish(Job job) {
        final int myGeneration = generation;
        if (job.listener != null) {
            job.listener.onEnd();
        }
        // The listener may have started a new run; only go on with the waiting pairs otherwise.
        if (myGeneration != generation) return;
        if (waiting.isEmpty()) {
            running = false;
        } else {
            start(waiting.poll());
        }
    }

    private static ArrayDeque<Object> copy(@Nullable Queue queue) {
        ArrayDeque<Object> steps = new ArrayDeque<>();
        if (queue != null) {
            for (Object step : queue) {
                if (step != null) steps.add(step);
            }
        }
        return steps;
    }

    private void playNext(final ArrayDeque<Object> steps, final Runnable onQueueDone, final int myGeneration) {
        if (myGeneration != generation) return;
        Object step = steps.poll();
        if (step == null) {
            onQueueDone.run();
            return;
        }
        final Runnable next = () -> playNext(steps, onQueueDone, myGeneration);
        if (step instanceof Step) {
            ((Step) step).run(next);
        } else if (step instanceof Animator) {
            final Animator animator = (Animator) step;
            runningAnimators.add(animator);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.removeListener(this);
                    runningAnimators.remove(animation);
                    next.run();
                }
            });
            animator.start();
        } else if (step instanceof Runnable) {
            ((Runnable) step).run();
            next.run();
        } else {
            throw new IllegalArgumentException("Not an animation step: " + step.getClass().getName());
        }
    }
}
