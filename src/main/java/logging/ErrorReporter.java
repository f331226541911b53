package logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Sends handled (non-fatal) errors to crash reporting. ErrorLogger writes errors to the log and
 * hands them on here; code that only needs the report calls this directly.
 */
public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable error) {
        if (error == null) {
            return;
        }
        FirebaseCrashlytics.getInstance().recordException(error);
    }
}
