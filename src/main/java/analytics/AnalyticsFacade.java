/*
 * Static pass-throughs that forward each tracking, queue and enable/disable call unchanged to
 * AnalyticsCore. The class is abstract, holds no state and adds no checks, so any required call
 * order is whatever AnalyticsCore enforces.
 */
package analytics;

import ea.AnalyticsCore;

/**
 * Facade для аналитики.
 */
public abstract class AnalyticsFacade {
    public static void startTracking() {
        AnalyticsCore.startTracking();
    }

    public static void stopTracking() {
        AnalyticsCore.stopTracking();
    }

    public static void pauseTracking() {
        AnalyticsCore.pauseTracking();
    }

    public static void resumeTracking() {
        AnalyticsCore.resumeTracking();
    }

    public static void sendEvent() {
        AnalyticsCore.sendEvent();
    }

    public static void flush() {
        AnalyticsCore.flush();
    }

    public static void reset() {
        AnalyticsCore.reset();
    }

    public static void enable() {
        AnalyticsCore.enable();
    }

    public static void disable() {
        AnalyticsCore.disable();
    }

    public static void clearQueue() {
        AnalyticsCore.clearQueue();
    }

    /**
     * Unlike the other methods, this one passes a fixed "finished" message to AnalyticsCore.log.
     */
    public static void logFinished() {
        AnalyticsCore.log("finished");
    }
}
