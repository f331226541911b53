/*
 * Keeps one lazily created shared instance whose running flag and start time are read and written
 * only under that instance's lock.
 */
package tracking;

/**
 * Following of the order's crew on the way; stopped when the screen leaves the order.
 */
public class TrackingService {

    private static TrackingService instance;

    private boolean running;
    private long startedAt;

    public static synchronized TrackingService getInstance() {
        if (instance == null) {
            instance = new TrackingService();
        }
        return instance;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        // Only a switch from stopped to running stamps startedAt, so repeated true calls keep the
        // first start time.
        if (running && !this.running) {
            startedAt = System.currentTimeMillis();
        }
        this.running = running;
    }

    public synchronized long getStartedAt() {
        return startedAt;
    }

    /**
     * Unlike setRunning(false), this also clears startedAt to 0.
     */
    public synchronized void stop() {
        running = false;
        startedAt = 0L;
    }
}
