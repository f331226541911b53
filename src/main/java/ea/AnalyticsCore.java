package ea;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own analytics core: a tracking session (stopped, running or paused), an on/off
 * switch and a queue of recorded entries that {@link #flush()} hands to the log. Entries are
 * recorded only while the core is enabled and a session runs.
 */
public final class AnalyticsCore {

    private static final String TAG = "AnalyticsCore";

    private enum State { STOPPED, RUNNING, PAUSED }

    private static final Object LOCK = new Object();
    private static final List<String> queue = new ArrayList<>();
    private static State state = State.STOPPED;
    private static boolean enabled = true;
    private static long sessionStart;
    private static int sentCount;

    private AnalyticsCore() {
    }

    public static void startTracking() {
        synchronized (LOCK) {
            if (state == State.STOPPED) {
                sessionStart = System.currentTimeMillis();
                state = State.RUNNING;
                record("session_start");
            }
        }
    }

    /** Ends the session; what is still queued is flushed first. */
    public static void stopTracking() {
        synchronized (LOCK) {
            if (state != State.STOPPED) {
                state = State.RUNNING;
                record("session_end " + (System.currentTimeMillis() - sessionStart) + "ms");
                flush();
                state = State.STOPPED;
            }
        }
    }

    public static void pauseTracking() {
        synchronized (LOCK) {
            if (state == State.RUNNING) {
                state = State.PAUSED;
            }
        }
    }

    public static void resumeTracking() {
        synchronized (LOCK) {
            if (state == State.PAUSED) {
                state = State.RUNNING;
            }
        }
    }

    /** Records one event of the running session. */
    public static void sendEvent() {
        synchronized (LOCK) {
            record("event");
        }
    }

    /** Hands every queued entry to the log and empties the queue. */
    public static void flush() {
        synchronized (LOCK) {
            for (String entry : queue) {
                Log.i(TAG, entry);
                sentCount++;
            }
            queue.clear();
        }
    }

    /** Drops the queue and the session and counters: the core is as after start-up. */
    public static void reset() {
        synchronized (LOCK) {
            queue.clear();
            state = State.STOPPED;
            sessionStart = 0;
            sentCount = 0;
        }
    }

    public static void enable() {
        synchronized (LOCK) {
            enabled = true;
        }
    }

    /** Stops recording; entries already queued stay until flushed or cleared. */
    public static void disable() {
        synchronized (LOCK) {
            enabled = false;
        }
    }

    public static void clearQueue() {
        synchronized (LOCK) {
            queue.clear();
        }
    }

    public static void log(String message) {
        synchronized (LOCK) {
            record(message);
        }
    }

    private static void record(String entry) {
        if (enabled && state == State.RUNNING) {
            queue.add(System.currentTimeMillis() + " " + entry);
        }
    }
}
