package tasks;

/**
 * A pending piece of work (a timer, a delayed callback) that its owner can cancel before it runs.
 */
public interface CancelableTask {

    void cancel();

    boolean isCanceled();
}
